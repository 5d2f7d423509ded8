/*
 * Glide-based helpers that display, preload or synchronously fetch images, plus a JPEG/Base64
 * encoder for local files. The encoder reads the file's EXIF orientation to size and rotate the
 * image first. URLs passed to preloadImage and loadBitmapSync go through FormatUtils.normalizeUrl.
 */
package com.garnelor.breakdownservicedriverapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class ImageLoadUtils {

    public static void loadImage(ImageView imageView, String url) {
        // The request is tied to the view's context lifecycle.
        Glide.with(imageView.getContext()).load(url).into(imageView);
    }

    @SuppressWarnings("deprecation")
    private static int getFileRotation(Context context, File file) {
        InputStream input = null;
        int rotationAngle = 0;
        try {
            input = context.getContentResolver().openInputStream(Uri.fromFile(file));
            ExifInterface ei;
            // Above API 23, EXIF is read from the stream; otherwise it is read by file path.
            if (Build.VERSION.SDK_INT > 23) {
                ei = new ExifInterface(input);
            } else {
                context.getContentResolver().notifyChange(Uri.fromFile(file), null);
                ei = new ExifInterface(file.getPath());
            }
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are mapped; normal, flipped or transposed
            // orientations, and read errors, give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationAngle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationAngle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationAngle = 270;
                    break;
            }
        } catch (IOException ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        return rotationAngle;
    }

    public static void loadImageWithFragment(Fragment fragment, ImageView imageView, String url) {
        // Bound to the fragment's lifecycle. DiskCacheStrategy.ALL caches both the original and
        // the circle-cropped result.
        RequestBuilder<Drawable> requestBuilder = Glide.with(fragment).load(url)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        requestBuilder = requestBuilder.apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
        requestBuilder.into(imageView);
    }

    public static String encodeImageToBase64(Context context, File imageFile) {
        // The full-size decode is used only to measure; the limit below is checked against the
        // rotated dimensions.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Get image rotation degrees from file.
        int degrees = getFileRotation(context, imageFile);
        // The image size after rotation.
        int rotatedWidth, rotatedHeight;
        if (degrees == 90 || degrees == 270) {
            rotatedWidth = bitmap.getHeight();
            rotatedHeight = bitmap.getWidth();
        } else {
            rotatedWidth = bitmap.getWidth();
            rotatedHeight = bitmap.getHeight();
        }
        final int MAX_SIZE_IN_PIXEL = 760;
        if (rotatedWidth > MAX_SIZE_IN_PIXEL || rotatedHeight > MAX_SIZE_IN_PIXEL) {
            float widthRatio = ((float) rotatedWidth) / ((float) MAX_SIZE_IN_PIXEL);
            float heightRatio = ((float) rotatedHeight) / ((float) MAX_SIZE_IN_PIXEL);
            float maxRatio = Math.max(widthRatio, heightRatio);
            // Create the bitmap from file.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The ratio is truncated, and the decoder rounds a sample size down to a power of two.
            // For example, 3000x2000 gives a ratio of 3.95 and an inSampleSize of 3, which decodes
            // at 2, giving 1500x1000. A ratio below 2 gives 1, so no downsampling.
            options.inSampleSize = (int) maxRatio;
            bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }
        // Rotate image based on EXIF
        if (degrees > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            try {
                // Filtering smooths the rotated pixels; if memory runs out, the unrotated bitmap
                // is encoded instead.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError ignored) {
            }
        }
        // Quality 100 gives the largest JPEG. The bitmap is recycled right after, so it must not
        // be used later.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        bitmap.recycle();
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    public static void preloadImage(Context context, String url) {
        RequestBuilder<Bitmap> futureBuilder = Glide.with(context).asBitmap();
        futureBuilder.load(FormatUtils.normalizeUrl(url));
        futureBuilder = futureBuilder.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL);
        // submit without a target just runs the load, filling Glide's caches for later get or load
        // calls.
        futureBuilder.submit();
    }

    public static Bitmap loadBitmapSync(Context context, String url) {
        Bitmap bitmap;
        try {
            RequestBuilder<Bitmap> builder = Glide.with(context).asBitmap();
            builder.load(FormatUtils.normalizeUrl(url));
            // Blocks the calling thread until Glide finishes.
            bitmap = builder.submit().get();
        } catch (ExecutionException e) {
            // Load failures and interruptions both return null, so callers must handle a missing
            // bitmap.
            bitmap = null;
            e.printStackTrace();
        } catch (InterruptedException e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

}
