// Stand-in for the remote configuration client library: the SQLite store of the configurations,
// one row per app configuration id in table "configuration".
package com.amazonaws.mobileconnectors.remoteconfiguration.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.amazonaws.mobileconnectors.remoteconfiguration.Configuration;

public class ConfigurationDbHelper extends SQLiteOpenHelper {
    /** The columns of table "configuration". */
    public static final String[] COLUMNS = {"app_configuration_id", "configuration"};

    public ConfigurationDbHelper(Context context) {
        super(context.getApplicationContext(), "remote_configuration.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE configuration (app_configuration_id TEXT PRIMARY KEY, configuration TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Reads the cursor's current row. */
    public Configuration readConfiguration(Cursor cursor) {
        return new Configuration(cursor.getString(cursor.getColumnIndexOrThrow(COLUMNS[1])));
    }

    /** The stored configuration of the id, or null. */
    public synchronized Configuration read(String appConfigurationId) {
        try (Cursor cursor = getWritableDatabase().query("configuration", COLUMNS, "app_configuration_id = ?",
                new String[] {appConfigurationId}, null, null, null)) {
            return cursor.moveToFirst() ? readConfiguration(cursor) : null;
        } finally {
            close();
        }
    }

    public synchronized void write(String appConfigurationId, String json) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS[0], appConfigurationId);
        values.put(COLUMNS[1], json);
        try {
            getWritableDatabase().insertWithOnConflict("configuration", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            close();
        }
    }
}
