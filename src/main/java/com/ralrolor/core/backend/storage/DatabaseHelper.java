/*
 * Creates and upgrades the SQLite database that ConnectionsDBAdapter uses, through the
 * SQLiteOpenHelper callbacks. On a fresh install onCreate builds the connections table with every
 * column. When an existing database has an older version, onUpgrade tries to add the cursor,
 * matrix, resolution and SSH columns one statement at a time. Both callbacks are triggered by the
 * adapter's getWritableDatabase call rather than called directly.
 */
package com.ralrolor.core.backend.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper class.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Port is a text column and bpp defaults to 16; SSH port and SSH usage default to 0, which the
     * adapter reads as SSH off.
     */
    private static final String CREATE_TABLE_LOGIN_HOSTS = "create table connections (" +
            "_id integer primary key autoincrement, " +
            "name text not null, " +
            "host text key not null, " +
            "port text not null, " +
            "password text, " +
            "mode integer, " +
            "description text not null, " +
            "encoder integer, " +
            "allow_jpeg integer, " +
            "copy_rect integer, " +
            "cursor_position_x real, " +
            "cursor_position_y real, " +
            "ssh_host text, " +
            "ssh_port int default 0, " +
            "ssh_username text, " +
            "ssh_password text, " +
            "ssh_fingerprint text, " +
            "ssh_usage int default 0, " +
            " matrix_0 real, " +
            " matrix_1 real, " +
            " matrix_2 real, " +
            " matrix_3 real, " +
            " matrix_4 real, " +
            " matrix_5 real, " +
            " matrix_6 real, " +
            " matrix_7 real, " +
            " matrix_8 real, " +
            "resolution_width integer, " +
            "resolution_height integer, " +
            "last_touched_date text, " +
            "bpp integer not null default 16" +
            ");";

    public static final String DATABASE_NAME = "rippledb";

    /**
     * Raising this number makes the next open run onUpgrade with the old and new version numbers.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Each statement adds one column, and they run in order and independently, so a column that
     * already exists fails only its own statement.
     */
    private static final String[] ALTER_TABLE_WITH_VIEW_POSITION_FIELDS= {"alter table connections add column cursor_position_x real;",
            "alter table connections add column cursor_position_y real;",
            "alter table connections add column matrix_0 real;",
            "alter table connections add column matrix_1 real;",
            "alter table connections add column matrix_2 real;",
            "alter table connections add column matrix_3 real;",
            "alter table connections add column matrix_4 real;",
            "alter table connections add column matrix_5 real;",
            "alter table connections add column matrix_6 real;",
            "alter table connections add column matrix_7 real;",
            "alter table connections add column matrix_8 real;",
            " alter table connections add column resolution_width integer;",
            " alter table connections add column resolution_height integer;",
            " alter table connections add column ssh_host text;",
            " alter table connections add column ssh_port int default 0;",
            " alter table connections add column ssh_username text;",
            " alter table connections add column ssh_password text;",
            " alter table connections add column ssh_fingerprint text;",
            " alter table connections add column ssh_usage int default 0;"
    };

    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            // A failure here is logged rather than thrown.
            sqLiteDatabase.execSQL(CREATE_TABLE_LOGIN_HOSTS);
        } catch (SQLiteException e) {
            Log.e("SQLiteException", "Error during table creation: ", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Log.w(this.getClass().getName(), "Upgrade db from " + oldVersion + " to " + newVersion);
        // Every statement runs whatever the old version is, so a database from any earlier version
        // ends up with all the listed columns; the version numbers are only logged.
        for (String upgradeDbCommand : ALTER_TABLE_WITH_VIEW_POSITION_FIELDS) {
            try {
                sqLiteDatabase.execSQL(upgradeDbCommand);
            } catch (Exception e) {
                // columns that already exist make the command fail; such failures are ignored
            }
        }
    }
}
