/*
 * Fills a list view with discovered Connect SDK devices. Each row shows the device's friendly
 * name, or its model name when the friendly name is empty, plus the names of its connected
 * services. Row views are recycled through a holder kept in the view tag, so inflation and view
 * lookups happen once per row view.
 */
package com.jallaza.remotec.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.google.common.base.Strings;
import com.jallaza.remotec.R;

public class DiscoveryAdapter extends ArrayAdapter {

    public DiscoveryAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Casts the stored item, so every item added to this adapter must be a ConnectableDevice or
     * this throws ClassCastException.
     */
    public ConnectableDevice getDevice(int position) {
        return ((ConnectableDevice) super.getItem(position));
    }

    @Override
    public Object getItem(int position) {
        return getDevice(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.connectable_listitem,
                    parent, false);

            holder = new ViewHolder();

            holder.brand = convertView.findViewById(R.id.brand);
            holder.serviceName = (TextView) convertView.findViewById(R.id.service_name);
            holder.friendlyName = (TextView) convertView.findViewById(R.id.friendly_name);

            convertView.setTag(holder);
        } else {
            // Recycled rows were created by the branch above, so their tag is always a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        ConnectableDevice device = getDevice(position);
        String name = device.getFriendlyName();

        if (Strings.isNullOrEmpty(name))
            name = device.getModelName();

        holder.friendlyName.setText(name);

        holder.serviceName.setText(device.getConnectedServiceNames());

        return convertView;
    }

    static class ViewHolder {
        public View brand;
        public TextView friendlyName;
        public TextView serviceName;
    }
}
