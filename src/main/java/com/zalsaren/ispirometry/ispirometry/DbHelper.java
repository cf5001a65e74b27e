package com.zalsaren.ispirometry.ispirometry;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the trial database for DbManager. tblTrial holds one row per saved trial; _id is
 * AUTOINCREMENT so that deleteAll can restart it through sqlite_sequence.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "trials.db";
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table tblTrial ("
                + "_id integer primary key autoincrement, "
                + "dateTimeSession text, "
                + "fvc real, fev1 real, fev6 real, fev1_fvc real, fef2575 real, pef real, "
                + "quality integer, note text, symptoms text, deviceID text, "
                + "name text, birthDate text, origin integer, weight real, height real, gender integer, "
                + "fwVersionCsr text, swVersionDevice text, appVersion text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
