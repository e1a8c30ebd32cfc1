package tv.renvalio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store: one SQLite database holding the settings table that Setting describes
 * (a name and a serialized value per row). Reads are synchronous and may run on the main thread.
 */
public class DataMgr {

    private static final String DATABASE_NAME = "ocher.db";

    private static final int DATABASE_VERSION = 1;

    private static DataMgr instance;

    private final SQLiteOpenHelper helper;

    private DataMgr(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTable(db, Setting.TABLE_NAME, Setting.COLUMNS, Setting.COLUMNS_TYPE,
                        Setting.INDEX_COLUMNS);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Called once from Application.onCreate; a later call closes the store and opens the one of
     * the given application afresh.
     */
    public static synchronized void init(Context context) {
        if (instance != null) {
            instance.helper.close();
        }
        instance = new DataMgr(context.getApplicationContext());
    }

    public static synchronized DataMgr getInstance() {
        return instance;
    }

    /**
     * The setting stored under name, or null when there is none.
     */
    public Setting getSetting(String name) {
        Cursor cursor = helper.getReadableDatabase().query(Setting.TABLE_NAME, Setting.COLUMNS,
                Setting._NAME + " = ?", new String[] { name }, null, null, null);
        try {
            return cursor.moveToFirst() ? Setting.fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the setting, replacing the value of a setting with the same name.
     */
    public synchronized void updateSetting(Setting setting) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int updated = db.update(Setting.TABLE_NAME, setting.toUpdateContentValues(),
                Setting._NAME + " = ?", new String[] { setting.getName() });
        if (updated == 0) {
            db.insert(Setting.TABLE_NAME, null, setting.toContentValues());
        }
    }

    public synchronized void removeSetting(String name) {
        helper.getWritableDatabase().delete(Setting.TABLE_NAME, Setting._NAME + " = ?",
                new String[] { name });
    }

    private static void createTable(SQLiteDatabase db, String table, String[] columns,
            String[] columnTypes, String[][] indexColumns) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(columns[i]).append(' ').append(columnTypes[i]);
        }
        sql.append(')');
        db.execSQL(sql.toString());

        for (String[] index : indexColumns) {
            StringBuilder indexName = new StringBuilder(table);
            StringBuilder indexSql = new StringBuilder();
            for (int i = 0; i < index.length; i++) {
                indexName.append('_').append(index[i]);
                if (i > 0) {
                    indexSql.append(", ");
                }
                indexSql.append(index[i]);
            }
            db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + "_index ON " + table + " ("
                    + indexSql + ")");
        }
    }
}
