package tv.renvalio.android.misc;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * External storage helpers: the app's folder on the SD card, free and total space, folder sizes
 * and readable byte counts.
 */
public class StorageUtils {

    /**
     * The app's folder on the SD card. Downloads go below it.
     */
    public static final String FILE_ROOT = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/HHMovie";

    /**
     * Below this much free space (10 MB) nothing more is saved.
     */
    private static final long LOW_STORAGE_THRESHOLD = 10L * 1024 * 1024;

    private static final long KB = 1024;
    private static final long MB = 1024 * KB;
    private static final long GB = 1024 * MB;

    /**
     * True when the SD card is mounted writable and has more than 10 MB free.
     */
    public static boolean checkAvailableStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getSDAvailableSize() > LOW_STORAGE_THRESHOLD;
    }

    /**
     * The last path segment of url, without any query or fragment. For example,
     * "http://img.example/a/b.jpg?imageView2/1" gives "b.jpg".
     */
    public static String getFileNameFromUrl(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Total size of the SD card in bytes.
     */
    @SuppressWarnings("deprecation")
    public static long getSDTotalSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getBlockSize() * stat.getBlockCount();
    }

    /**
     * Free space on the SD card in bytes, as far as the app may use it.
     */
    @SuppressWarnings("deprecation")
    public static long getSDAvailableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getBlockSize() * stat.getAvailableBlocks();
    }

    /**
     * The size in bytes of all files below dir. A missing dir gives 0; a plain file gives its own
     * length.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += getDirSize(file);
            }
        }
        return size;
    }

    /**
     * A readable form of size such as "1.5GB", "12.3MB", "512KB" or "100B". A size of 0 or less
     * (unknown) gives defaultValue.
     */
    public static String size(long size, String defaultValue) {
        if (size <= 0) {
            return defaultValue;
        }
        DecimalFormat format = new DecimalFormat("#.#");
        if (size >= GB) {
            return format.format((double) size / GB) + "GB";
        } else if (size >= MB) {
            return format.format((double) size / MB) + "MB";
        } else if (size >= KB) {
            return format.format((double) size / KB) + "KB";
        }
        return size + "B";
    }

    /**
     * Creates path with any missing parents. Throws IOException when it cannot be created.
     */
    public static void mkdir(String path) throws IOException {
        File file = new File(path);
        if (!file.exists() && !file.mkdirs()) {
            throw new IOException("Cannot create directory " + path);
        }
    }
}
