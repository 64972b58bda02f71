package com.norletia.tnsgadai.others;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files behind the Uris that the picker and the cropper hand back.
 */
public class FileUtils {

    /**
     * The file of a file: Uri, or a copy in the cache of what a content: Uri holds.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) return null;
        // A Uri with no scheme is treated as a plain path, the same as file:.
        if ("file".equalsIgnoreCase(uri.getScheme()) || uri.getScheme() == null) {
            return new File(uri.getPath());
        }
        // Each copy goes to a new cache file named by the current time in milliseconds.
        File out = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } catch (Exception e) {
            // Any failure to open or copy gives null, the same answer as a null uri.
            return null;
        }
        return out;
    }

    /**
     * Orders files by name, case ignored (FileUtilsComparator).
     */
    static int compareByName(File f1, File f2) {
        // toLowerCase uses the default locale.
        return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
    }
}
