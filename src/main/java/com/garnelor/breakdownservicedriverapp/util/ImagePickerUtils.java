package com.garnelor.breakdownservicedriverapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an image chooser covering gallery and camera apps. It decodes the chosen images into
 * bitmaps no larger than IMAGE_SIZE on either side and turns them upright.
 */
public final class ImagePickerUtils {

    // Maximum width or height of a decoded picked image.
    private static final int IMAGE_SIZE = 560;

    // Start the extended Picker intent.
    public static void startImagePicker(Activity activity, String title, int code, boolean multiple) {
        // The result comes back with this request code. getPickedImages only handles codes 234,
        // 345 and 346.
        activity.startActivityForResult(createPickerIntent(activity, title, multiple), code);
    }

    /**
     * Check if the app has been granted the camera permission.
     *
     * @return If the permission is granted.
     */
    private static boolean hasCameraPermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get the orientation of the image from the content provider's orientation column.
     *
     * @return the orientation of the image.
     */
    private static int getExifOrientationFromUri(Context context, Uri uri) {
        Cursor cursor = null;
        // Reads the MediaStore orientation column. A failed query, an empty cursor or a missing
        // column all give 0.
        String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        int orientation = 0;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    orientation = cursor.getInt(cursor.getColumnIndex(projection[0]));
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return orientation;
    }

    /**
     * Create a chooser intent to select the source to get image from.<br/>
     * The source can be camera's (ACTION_IMAGE_CAPTURE) or gallery's (ACTION_PICK).<br/>
     * All possible chooser intents are examined by creating explicit intents and resolving them.<br/>
     * All the resolved intents are added as initial intents to the chooser to be safe that all
     * possible intents are added to chooser.
     *
     * @param allowMultiple if multi support is wanted.
     * @param title         the title to use for the chooser UI
     * @return chooser intent for image source selection or null if no activity resolves the intents.
     */
    private static Intent createPickerIntent(Context context, String title, boolean allowMultiple) {
        Intent chooserIntent = null;
        List<Intent> intentList = new ArrayList<>();
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // EXTRA_ALLOW_MULTIPLE exists from API 18 only, so older devices always get single
        // selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        }
        // Each app that handles the pick intent gets its own explicit copy of it.
        intentList = addResolvedIntents(context, intentList, pickIntent);
        // The camera is offered when CAMERA is not declared in the manifest, or when it is
        // declared and granted. Android refuses ACTION_IMAGE_CAPTURE from an app that declares
        // CAMERA without holding it.
        if (!hasPermission(context, Manifest.permission.CAMERA) || hasCameraPermission(context)) {
            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePhotoIntent.putExtra("return-data", true);
            // The camera writes into the fixed temp file, which getPickedImages reads back later.
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getFileUri(context, getTempImageFile(context)));
            intentList = addResolvedIntents(context, intentList, takePhotoIntent);
        }
        if (intentList.size() > 0) {
            // The last resolved intent becomes the chooser's main target and the rest become
            // initial intents, so each resolved app appears once. An empty list yields null.
            chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
        }
        return chooserIntent;
    }

    /**
     * Add all possible chooser intents to the received list
     *
     * @param intents          - list to add intents to
     * @param intentToResolve- intent to resolve and to add to the list
     */
    private static List<Intent> addResolvedIntents(Context context, List<Intent> intents, Intent intentToResolve) {
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intentToResolve, 0);
        for (ResolveInfo res : resolveInfoList) {
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(intentToResolve);
            intent.setPackage(packageName);
            intents.add(intent);
        }
        return intents;
    }

    /**
     * Check if there is a permission in the application manifest.
     *
     * @param context    the context to use for permission checking
     * @param permission the permission to check
     * @return if permission is specified in the application manifest
     */
    private static boolean hasPermission(Context context, String permission) {
        // Checks only whether the permission is declared in the manifest, not whether it is
        // granted. A lookup failure gives false.
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] permissions = packageInfo.requestedPermissions;
                if (permissions == null) {
                    return false;
                }
                if (permissions.length > 0) {
                    return Arrays.asList(permissions).contains(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handle the Activity's result.
     */
    public static List<Bitmap> getPickedImages(Context context, int requestCode, int resultCode, Intent data) {
        List<Bitmap> images = new ArrayList<>();
        // Any other result code or request code yields an empty list.
        if (resultCode == Activity.RESULT_OK && (requestCode == 234 || requestCode == 345 || requestCode == 346)) {
            // Any unexpected exception returns the bitmaps decoded so far.
            try {
                final boolean isCamera;
                File tempFile = getTempImageFile(context);
                // A result with neither ClipData nor a data Uri, or one whose data Uri is the temp
                // file's Uri, is treated as a camera capture.
                if (data != null && (data.getClipData() != null || data.getData() != null && !data.getData().toString().contains(getFileUri(context, tempFile).toString()))) {
                    isCamera = false;
                } else {
                    isCamera = true;
                }
                // Camera images take their rotation from EXIF. Gallery images take it from the
                // MediaStore column.
                if (isCamera) {
                    Uri outputFileUri = getFileUri(context, tempFile);
                    int rotation = getRotationDegrees(context, outputFileUri, isCamera);
                    Bitmap bitmap = null;
                    try {
                        bitmap = decodeSampledBitmap(context, outputFileUri, IMAGE_SIZE, rotation);
                    } catch (IOException ignored) {
                    }
                    if (bitmap != null)
                        images.add(bitmap);
                } else if (data.getClipData() != null) {
                    // Multiple selection arrives as ClipData. Items that fail to decode are
                    // skipped, so the list can be shorter than the selection.
                    ClipData mClipData = data.getClipData();
                    for (int i = 0; i < mClipData.getItemCount(); i++) {
                        Uri outputFileUri = mClipData.getItemAt(i).getUri();
                        int rotation = getRotationDegrees(context, outputFileUri, isCamera);
                        Bitmap bitmap = null;
                        try {
                            bitmap = decodeSampledBitmap(context, outputFileUri, IMAGE_SIZE, rotation);
                        } catch (IOException ignored) {
                        }
                        if (bitmap != null)
                            images.add(bitmap);
                    }
                } else if (data.getData() != null) {
                    Uri outputFileUri = data.getData();
                    int rotation = getRotationDegrees(context, outputFileUri, isCamera);
                    Bitmap bitmap = null;
                    try {
                        bitmap = decodeSampledBitmap(context, outputFileUri, IMAGE_SIZE, rotation);
                    } catch (IOException ignored) {
                    }
                    if (bitmap != null)
                        images.add(bitmap);
                }
            } catch (final Exception ignored) {
            }
        }
        return images;
    }

    /**
     * Get a file to write camera capture images into.
     *
     * @return the file for temporary storing image data.
     */
    private static File getTempImageFile(Context context) {
        // The file name is always the same, so each capture overwrites the previous one.
        return new File(context.getExternalCacheDir(), "tempImage");
    }

    /**
     * Get the amount of degrees needed to rotate the image.
     *
     * @param imageUri the image Uri.
     * @param isCamera is camera or gallery image
     * @return the Degrees.
     */
    private static int getRotationDegrees(Context context, Uri imageUri, boolean isCamera) {
        int rotation;
        if (isCamera) {
            rotation = getExifRotation(context, imageUri);
        } else {
            rotation = getExifOrientationFromUri(context, imageUri);
        }
        return rotation;
    }

    /**
     * Get the rotation of the image from its EXIF data.
     *
     * @param imageUri the URI of the image.
     * @return the angle of rotation.
     */
    private static int getExifRotation(Context context, Uri imageUri) {
        InputStream input = null;
        int rotationAngle = 0;
        try {
            input = context.getContentResolver().openInputStream(imageUri);
            ExifInterface ei;
            // Above API 23 EXIF is read from the stream. Otherwise getFileUri produced a file Uri,
            // so its path is the file on disk.
            if (Build.VERSION.SDK_INT > 23) {
                ei = new ExifInterface(input);
            } else {
                context.getContentResolver().notifyChange(imageUri, null);
                ei = new ExifInterface(imageUri.getPath());
            }
            // Only the three pure rotations are mapped. Flipped, transposed or unknown
            // orientations give 0, as does a read failure.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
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

    /**
     * Decode bitmap from stream using sampling to get bitmap with the requested limit.
     *
     * @param context   the context to use for retrieving the stream from Uri.
     * @param uri       the URI to retrieve bitmap stream from.
     * @param maxSize   the size limit of the bitmap (width or height)
     * @param rotation  the angle we should rotate the image.
     * @return the decoded bitmap.
     * @throws IOException if opening the stream failed.
     */
    private static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxSize, int rotation) throws IOException {
        InputStream stream;
        stream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels. The stream is then
        // reopened for the real decode because it cannot be rewound.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        stream = null;
        // The image size after rotation.
        int rotatedWidth, rotatedHeight;
        // Width and height are swapped for 90 and 270 so the size limit applies to the upright
        // image.
        if (rotation == 90 || rotation == 270) {
            rotatedWidth = options.outHeight;
            rotatedHeight = options.outWidth;
        } else {
            rotatedWidth = options.outWidth;
            rotatedHeight = options.outHeight;
        }
        Bitmap srcBitmap;
        if (rotatedWidth > maxSize || rotatedHeight > maxSize) {
            float widthRatio = ((float) rotatedWidth) / ((float) maxSize);
            float heightRatio = ((float) rotatedHeight) / ((float) maxSize);
            float maxRatio = Math.max(widthRatio, heightRatio);
            // Create the bitmap from file.
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            stream = context.getContentResolver().openInputStream(uri);
            // The decoder rounds the sample size down to a power of two, so the ratio is rounded
            // up to one. For example, 2000x1500 with maxSize 560 gives a ratio of 3.57, used as 4,
            // giving 500x375.
            options2.inSampleSize = Integer.highestOneBit((int) Math.ceil(maxRatio) * 2 - 1);
            srcBitmap = BitmapFactory.decodeStream(stream, null, options2);
        } else {
            stream = context.getContentResolver().openInputStream(uri);
            srcBitmap = BitmapFactory.decodeStream(stream);
        }
        stream.close();
        stream = null;
        // Rotation builds a second full bitmap. If that runs out of memory, the unrotated bitmap
        // is returned.
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            try {
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                        srcBitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError ignored) {
            }
        }
        return srcBitmap;
    }

    private static Uri getFileUri(Context context, File file) {
       // Above API 23 a FileProvider content Uri is used, because file Uris cannot be handed to
       // other apps there. The authority must match the provider declared in the manifest.
       return android.os.Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(context,
               "com.garnelor.breakdownservicedriverapp.provider", file) : Uri.fromFile(file);
    }

}
