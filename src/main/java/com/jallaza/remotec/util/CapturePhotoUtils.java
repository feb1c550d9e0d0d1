package com.jallaza.remotec.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public class CapturePhotoUtils {
    /**
     * Stores the bitmap as a JPEG in the phone's image collection; returns its content uri, or
     * null when it could not be stored.
     */
    public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
        return MediaStore.Images.Media.insertImage(cr, source, title, description);
    }
}
