/*
 * Lists the apps reported by a connected TV. Each row shows the app name and an icon fetched
 * through the shared Universal Image Loader, drawn with rounded corners. Items are Connect SDK
 * AppInfo objects, and both getItem and getAppInfo return them. getView reads the icon URL from
 * the app's raw JSON, strips the backslash escapes and passes it to the loader. Unlike
 * BeamContentsAdapter, this constructor does not initialize the loader singleton itself.
 */
package com.jallaza.remotec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.connectsdk.core.AppInfo;
import com.google.common.base.Strings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaza.remotec.R;

import org.json.JSONObject;

/**
 * TV 앱 목록을 표시하기 위한 Adapter.<br/>
 */
public class TvAppAdapter extends ArrayAdapter {

	static class ViewHolder {
		public TextView	name;
		public ImageView icon;
	}

	private final ImageLoader			imageLoader;
	private final DisplayImageOptions	displayOptions;

	@Override
	public Object getItem(int position) {
		return getAppInfo(position);
	}

	public TvAppAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		imageLoader = ImageLoader.getInstance();

		Resources resources = context.getResources();
		// The image_decodesize dimension is converted to pixels and truncated to an int.
		int decodeSize = (int) resources.getDimension(R.dimen.image_decodesize);
		
		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).displayer(new FadeInBitmapDisplayer(100))
				.displayer(new RoundedBitmapDisplayer(decodeSize/2, decodeSize/25))
				.build();
	}

	public AppInfo getAppInfo(int index) {
		return (AppInfo) super.getItem(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.fragment_tvapp, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.tvapp_name);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.tvapp_icon);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row still shows the previous app's icon, so it is reset to the download
			// placeholder before the new load starts.
			viewHolder.icon.setImageResource(R.drawable.ic_get_app_white_24dp);
		}

		AppInfo item = getAppInfo(position);
		// The name is set right away, while the icon arrives asynchronously through the loader.
		viewHolder.name.setText(item.getName());

		JSONObject info = item.getRawData();
		// Stays null when getRawData returns null; a raw object without an icon key gives an empty
		// string instead.
		String icon = null;
		if (info != null) {
			icon = info.optString("icon", "");
		}

		if (!Strings.isNullOrEmpty(icon)) {
			// Removes JSON escape backslashes from the URL, so a value such as a\/b.png becomes
			// a/b.png.
			icon = icon.replace("\\", "");
		}

		imageLoader.displayImage(icon, viewHolder.icon, displayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingCancelled(String uri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
		});

		return convertView;
	}

}
