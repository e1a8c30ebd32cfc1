package tv.renvalio.android.data;

import android.content.Context;

import java.io.File;

/**
 * Clears the app's caches for the settings screen's "clear cache" button. Runs on a worker thread.
 * Databases and preferences are left alone, so the signed-in user and the settings stay.
 */
public class DataCleanMgr {

    /**
     * Deletes the app's internal cache and, when there is one, its external cache. The cache
     * folders themselves stay.
     */
    public static void cleanApplicationData(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
        deleteFilesByDirectory(context.getExternalCacheDir());
    }

    /**
     * Deletes everything inside directory, sub-folders included, and keeps directory. Does
     * nothing when directory is null or not a folder.
     */
    public static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            file.delete();
        }
    }
}
