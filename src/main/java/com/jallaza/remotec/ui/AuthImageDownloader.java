/*
 * Passes the connect and read timeouts, in milliseconds, unchanged to BaseImageDownloader and adds
 * no download behaviour of its own.
 */
package com.jallaza.remotec.ui;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image downloader of the app's ImageLoader.
 */
public class AuthImageDownloader extends BaseImageDownloader {
    public AuthImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }
}
