// Stand-in for uCrop (com.yalantis.ucrop): the crop screen. It reads the source image (turned upright
// by its EXIF orientation), keeps the largest centred part of the asked aspect ratio, scales it down
// to the maximum size, writes it as JPEG to the destination Uri and returns RESULT_OK with that Uri
// (RESULT_CANCELED if the image can't be read or written), written from the app's calls.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    private static final String TAG = UCropActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri destination = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Crops at once, with no screen, unlike uCrop, where the user moves the frame and confirms
        // it.
        try {
            Bitmap cropped = crop(source,
                    in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            OutputStream out = openOutput(destination);
            try {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("JPEG not written");
            } finally {
                out.close();
            }
            Intent result = new Intent();
            result.putExtra(UCrop.EXTRA_OUTPUT_URI, destination);
            // uCrop also returns the crop's aspect ratio, size and offsets; only the Uri is
            // returned here.
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            Log.e(TAG, "crop failed", e);
            Toast.makeText(this, "Gambar tidak dapat diproses", Toast.LENGTH_SHORT).show();
            // uCrop reports a failure as UCrop.RESULT_ERROR (96) with the error in the Intent, not
            // as RESULT_CANCELED.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap crop(Uri source, float ratioX, float ratioY, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream is = openInput(source);
        try {
            BitmapFactory.decodeStream(is, null, bounds);
        } finally {
            is.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not an image: " + source);

        int degrees = 0;
        is = openInput(source);
        try {
            degrees = new ExifInterface(is).getRotationDegrees();
        } catch (IOException e) {
            // no EXIF: keep the image as it is
        } finally {
            is.close();
        }
        boolean turned = degrees == 90 || degrees == 270;
        int w = turned ? bounds.outHeight : bounds.outWidth;
        int h = turned ? bounds.outWidth : bounds.outHeight;

        // decode at the largest power-of-two reduction that still leaves enough pixels
        int[] part = part(w, h, ratioX, ratioY);
        float scale = scale(part[0], part[1], maxWidth, maxHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (scale * options.inSampleSize * 2 <= 1) options.inSampleSize *= 2;
        is = openInput(source);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            is.close();
        }
        if (bitmap == null) throw new IOException("not decoded: " + source);

        if (degrees != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        }
        w = bitmap.getWidth();
        h = bitmap.getHeight();
        part = part(w, h, ratioX, ratioY);
        scale = scale(part[0], part[1], maxWidth, maxHeight);
        Matrix resize = new Matrix();
        resize.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, (w - part[0]) / 2, (h - part[1]) / 2, part[0], part[1], resize, true);
    }

    /** Width and height of the largest part of a w x h image with the ratio x:y (all of it if none). */
    private static int[] part(int w, int h, float x, float y) {
        int cw = w, ch = h;
        if (x > 0 && y > 0) {
            if (w * y > h * x) cw = Math.max(1, Math.round(h * x / y));
            else ch = Math.max(1, Math.round(w * y / x));
        }
        return new int[]{cw, ch};
    }

    /** Factor (at most 1) that fits a w x h image into maxWidth x maxHeight (0 = no limit). */
    private static float scale(int w, int h, int maxWidth, int maxHeight) {
        float scale = 1f;
        if (maxWidth > 0) scale = Math.min(scale, (float) maxWidth / w);
        if (maxHeight > 0) scale = Math.min(scale, (float) maxHeight / h);
        return scale;
    }

    private InputStream openInput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileInputStream(new File(uri.getPath()));
        InputStream is = getContentResolver().openInputStream(uri);
        if (is == null) throw new IOException("cannot open " + uri);
        return is;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return new FileOutputStream(new File(uri.getPath()));
        OutputStream os = getContentResolver().openOutputStream(uri);
        if (os == null) throw new IOException("cannot write " + uri);
        return os;
    }
}
