package com.jallaza.remotec.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.jallaza.remotec.R;

/**
 * Beam Contents Fragment의 이미지 목록을 표시하기 위한 Adapter.<br/>
 */
public class BeamContentsAdapter extends ArrayAdapter {

	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView thumb;
		public TextView	label;
	}

	private final ImageLoader							imageLoader;
	private DisplayImageOptions							displayOptions;

	@Override
	public void add(Object object) {
		// Any object that is not a String fails this cast with a ClassCastException.
		addPath((String) object);
	}

	@Override
	public Object getItem(int position) {
		// getFilePath calls super.getItem, so this override does not recurse into itself.
		return getFilePath(position);
	}

	public BeamContentsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		imageLoader = ImageLoader.getInstance();

		// The loader is one instance for the whole process, so only the first adapter to get here
		// sets its configuration, including the AuthImageDownloader.
		if (imageLoader.isInited() == false) {
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
					.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
					.defaultDisplayImageOptions(defaultOptions).imageDownloader(new AuthImageDownloader(context, 5000, 200000)).build();

			imageLoader.init(config);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes each file at one eighth of its width and height, so a 4000x3000 photo comes out
		// at 500x375.
		options.inSampleSize = 8;

		displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).decodingOptions(options).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	public String getFilePath(int index) {
		return (String) super.getItem(index);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.fragment_beam_contents_item, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.thumb = (ImageView) convertView.findViewById(R.id.beam_contents_thumb);
			viewHolder.label = (TextView) convertView.findViewById(R.id.image_name);
			// The label rides in the thumbnail's tag because the loading callback only receives
			// the ImageView.
			viewHolder.thumb.setTag(viewHolder.label);

			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String item = String.format("file://%s", getFilePath(position));

		imageLoader.displayImage(item, viewHolder.thumb, displayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {

				if (view instanceof ImageView) {
					ImageView imageView = (ImageView) view;

					imageView.setImageBitmap(loadedImage);
				}

				Object tag = view.getTag();

				if ((tag != null) && (tag instanceof TextView)) {
					
					((TextView) tag).setVisibility(View.VISIBLE);
					
					int index = uri.lastIndexOf("/");
					int indexEnd = Math.min(uri.length() - 1, index + 1);

					if (index != -1) {
						((TextView) tag).setText(uri.substring(indexEnd));
					}
					else {
						((TextView) tag).setText(uri);
					}
				}
			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
		});

		return convertView;
	}

	public void addPath(String object) {
		super.add(object);
	}
}
