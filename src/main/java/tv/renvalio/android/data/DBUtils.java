package tv.renvalio.android.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reading and writing table columns. Objects are stored as BLOBs in Java serialization form.
 */
public class DBUtils {

    private DBUtils() {
    }

    public static String getStringFromCursor(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The object serialized in the column, or null when the column is NULL or its bytes no
     * longer read back (for example a class that changed since it was stored).
     */
    public static Object getObjectFromCursor(Cursor cursor, String column) {
        byte[] bytes = cursor.getBlob(cursor.getColumnIndexOrThrow(column));
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void putNotNull(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Stores value serialized as a BLOB; null is stored as NULL. The value (and all it refers to)
     * must be Serializable.
     */
    public static void putObject(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            values.put(key, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize the value of " + key, e);
        }
    }
}
