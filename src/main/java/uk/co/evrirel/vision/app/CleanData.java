package uk.co.evrirel.vision.app;

import android.content.Context;
import android.content.pm.PackageManager;

import com.j256.ormlite.table.TableUtils;

import org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.sql.SQLException;

import uk.co.evrirel.vision.model.Data;
import uk.co.evrirel.vision.model.brochure.Brochure;
import uk.co.evrirel.vision.model.persistence.DatabaseHelper;
import uk.co.evrirel.vision.util.LogUtils;

/**
 * Drops the cached content when the app version changes. ImageLoader never fetches a file again
 * once it is on disk, so this is how content from an older version gets refreshed.
 */
public class CleanData {

    private static final String TAG = CleanData.class.getSimpleName();
    private static final String APP_VERSION = "APP_VERSION";

    /**
     * Clears the downloaded files (everything in the external cache directory), the brochure
     * table and the stored brochure listing, then remembers the installed version.
     */
    public static void cleanDataIfIsNewAppVersion(Context context) {
        int version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "Could not read the app version", e);
            return;
        }
        if (ApplicationPreferences.getPreferences().getInt(APP_VERSION, -1) == version) {
            return;
        }

        try {
            FileUtils.cleanDirectory(context.getExternalCacheDir());
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "Could not delete the cached files", e);
        }
        try {
            TableUtils.clearTable(new DatabaseHelper(context).getConnectionSource(), Brochure.class);
        } catch (SQLException e) {
            LogUtils.LOGE(TAG, "Could not clear the brochure table", e);
        }
        // An empty listing counts as none stored.
        Data.getInstance().saveBrochureList("");

        ApplicationPreferences.getPreferences().edit().putInt(APP_VERSION, version).commit();
    }
}
