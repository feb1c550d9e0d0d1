/*
 * Turns a content uri into a real file path by copying its bytes into the app's cache directory.
 */
package com.jallaza.remotec.util;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PathUtil {
    /**
     * Copies the picked content into the cache dir as a file with the given extension and returns
     * the file's absolute path; null when it can't be read or copied.
     */
    public static String getPath(Context context, Uri uri, String extension, boolean isVideo) {
        if (uri == null || extension == null) {
            return null;
        }
        // Example: a last segment "My photo.jpeg" with extension "jpg" and isVideo false loses its
        // extension, has the space replaced, and becomes image_My_photo.jpg in the cache.
        String name = uri.getLastPathSegment();
        if (name == null) {
            name = Integer.toHexString(uri.toString().hashCode());
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name that only starts with a dot, such as ".nomedia", whole;
        // it becomes "_nomedia".
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        name = name.replaceAll("[^A-Za-z0-9_-]", "_");
        // The same source name maps to the same cache file, so a later copy overwrites an earlier
        // one.
        File file = new File(context.getCacheDir(), (isVideo ? "video_" : "image_") + name + "." + extension);

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            ByteStreams.copy(in, out);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            // Removes a partly written copy so no truncated file is left under that name.
            file.delete();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
