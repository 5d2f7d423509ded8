// Stand-in for EasyImage (pl.aprilapps.easyphotopicker): openChooserWithGallery starts a chooser
// (gallery pick, with a camera capture into a file in the app's cache) for result;
// handleActivityResult turns that result into files in the app's cache for the callbacks.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyImage {

    public enum ImageSource {
        GALLERY, CAMERA_IMAGE
    }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    /** The library's own request code for its chooser. */
    static final int REQ_SOURCE_CHOOSER = 7460;

    private static final String KEY_TYPE = "pl.aprilapps.easyphotopicker.type";
    private static final String KEY_CAMERA_FILE = "pl.aprilapps.easyphotopicker.last_photo";

    private EasyImage() {
    }

    public static EasyImageConfiguration configuration(Context context) {
        return new EasyImageConfiguration(context);
    }

    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit().putInt(KEY_TYPE, type).remove(KEY_CAMERA_FILE);

        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        if (prefs.getBoolean(EasyImageConfiguration.KEY_ALLOW_MULTIPLE, false)) {
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(gallery, chooserTitle);

        try {
            File photo = File.createTempFile("ei_", ".jpg", tempDirectory(activity));
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uriFor(activity, photo));
            camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
            editor.putString(KEY_CAMERA_FILE, photo.getAbsolutePath());
        } catch (IOException e) {
            // without a file for the camera, the chooser offers the gallery only
        }
        editor.commit();
        activity.startActivityForResult(chooser, REQ_SOURCE_CHOOSER);
    }

    /** Acts on results for the chooser's request code only. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            Callbacks callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int type = prefs.getInt(KEY_TYPE, 0);
        String cameraPath = prefs.getString(KEY_CAMERA_FILE, null);
        prefs.edit().remove(KEY_CAMERA_FILE).commit();
        File cameraFile = cameraPath != null ? new File(cameraPath) : null;

        boolean gallery = data != null && (data.getData() != null || data.getClipData() != null);
        ImageSource source = gallery ? ImageSource.GALLERY : ImageSource.CAMERA_IMAGE;
        if (resultCode != Activity.RESULT_OK) {
            deleteIfEmpty(cameraFile);
            callbacks.onCanceled(source, type);
            return;
        }
        if (gallery) {
            deleteIfEmpty(cameraFile);
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    if (clip.getItemAt(i).getUri() != null) {
                        uris.add(clip.getItemAt(i).getUri());
                    }
                }
            }
            if (uris.isEmpty()) {
                uris.add(data.getData());
            }
            List<File> files = new ArrayList<>();
            try {
                for (Uri uri : uris) {
                    files.add(copyToCache(activity, uri));
                }
            } catch (Exception e) {
                callbacks.onImagePickerError(e, source, type);
                return;
            }
            callbacks.onImagesPicked(files, source, type);
        } else if (cameraFile != null && cameraFile.length() > 0) {
            callbacks.onImagesPicked(Collections.singletonList(cameraFile), source, type);
        } else {
            deleteIfEmpty(cameraFile);
            callbacks.onImagePickerError(new IllegalStateException("Unable to get the picture returned from camera"),
                    source, type);
        }
    }

    private static File tempDirectory(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "EasyImage");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /** A content Uri from the app's FileProvider when it has one, else a file Uri. */
    private static Uri uriFor(Context context, File file) {
        try {
            ProviderInfo[] providers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    if (FileProvider.class.getName().equals(provider.name)) {
                        return FileProvider.getUriForFile(context, provider.authority.split(";")[0], file);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            // falls back to a file Uri
        }
        return Uri.fromFile(file);
    }

    private static File copyToCache(Context context, Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = File.createTempFile("ei_", "." + (extension != null ? extension : "jpg"), tempDirectory(context));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    private static void deleteIfEmpty(File file) {
        if (file != null && file.length() == 0) {
            file.delete();
        }
    }
}
