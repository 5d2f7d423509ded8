// Stand-in for EasyImage's EasyImageConfiguration (pl.aprilapps.easyphotopicker): the picker's
// settings, kept in the app's default SharedPreferences as the library keeps them.
package pl.aprilapps.easyphotopicker;

import android.content.Context;
import android.preference.PreferenceManager;

public class EasyImageConfiguration {

    static final String KEY_FOLDER_NAME = "pl.aprilapps.folder_name";
    static final String KEY_ALLOW_MULTIPLE = "pl.aprilapps.easyimage.allow_multiple";

    private final Context context;

    EasyImageConfiguration(Context context) {
        this.context = context.getApplicationContext();
    }

    public EasyImageConfiguration setImagesFolderName(String folderName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_FOLDER_NAME, folderName).commit();
        return this;
    }

    /** Lets the gallery return more than one image. */
    public EasyImageConfiguration setAllowMultiplePickInGallery(boolean allowMultiple) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple).commit();
        return this;
    }
}
