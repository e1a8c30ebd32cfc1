package tv.renvalio.android.misc;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Helpers for picked images: the file behind a Uri and a small decode for previews.
 */
public class FileUtils {

    /**
     * Longest side a preview decoded by decodeFile may keep, in pixels (it may end up to half
     * of this after the power-of-two scaling).
     */
    private static final int PREVIEW_SIZE = 200;

    /**
     * The file path behind uri: a file:// Uri gives its path, a content:// Uri the DATA column of
     * the media store. Null when the path cannot be found.
     */
    public static String getPath(Uri uri, Context context) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                return cursor.getString(columnIndex);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Decodes file scaled down by a power of two until both sides are at most PREVIEW_SIZE. Null
     * when the file is missing or not an image.
     */
    public static Bitmap decodeFile(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);

        int scale = 1;
        while (bounds.outWidth / scale > PREVIEW_SIZE || bounds.outHeight / scale > PREVIEW_SIZE) {
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
