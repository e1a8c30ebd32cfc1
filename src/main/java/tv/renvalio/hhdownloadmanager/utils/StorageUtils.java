package tv.renvalio.hhdownloadmanager.utils;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class StorageUtils {

	/**
	 * True when external storage is mounted, read-only or not.
	 */
	public static boolean isSDCardPresent() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True only when external storage is mounted for writing.
	 */
	public static boolean isSdCardWrittenable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the folder with any missing parents. An existing folder is left as it is.
	 */
	public static void mkdir(String path) throws IOException {
		final File file = new File(path);
		if (!file.exists() && !file.mkdirs() && !file.isDirectory())
			throw new IOException("cannot create folder " + path);
	}
}
