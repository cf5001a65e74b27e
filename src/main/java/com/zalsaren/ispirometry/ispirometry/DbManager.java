/*
 * Wraps a DbHelper to store and query spirometry trials in the tblTrial table. saveTrial adds a
 * row, delete, deleteAll and updateTrialNote change rows, and the other methods run queries and
 * hand back a Cursor or a count. Write methods report failure as false; the Cursor getters return
 * null when a SQLiteException is thrown and leave closing the Cursor to the caller. Some getters
 * move the Cursor to its first row and others leave it before the first row.
 */
package com.zalsaren.ispirometry.ispirometry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DbManager {

    /**
     * Created once in the constructor; every method opens its database through it.
     */
    private DbHelper dbhelper;


    public DbManager(Context context) {
        dbhelper = new DbHelper(context);
    }


    /**
     * Stores one trial stamped with the current local time, plus the patient, device and version
     * values held by MainActivity; those must all be set before calling. Returns false if the row
     * was not stored.
     */
    public boolean saveTrial(float FVC, float FEV1, float FEV6,  float FEV1_FVC,
                          float FEF2575, float PEF, Integer Quality, String Note) {
        Date currentTime = Calendar.getInstance().getTime();
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The zero-padded, fixed-width pattern makes stored timestamps sort as text in time order,
        // so "09:05:00" sorts before "10:00:00". The max/min, DESC ordering and between queries
        // below rely on this.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        ContentValues trialValues = new ContentValues();

        trialValues.put("dateTimeSession", s.format(currentTime));
        trialValues.put("fvc", FVC);
        trialValues.put("fev1", FEV1);
        trialValues.put("fev6", FEV6);
        trialValues.put("fev1_fvc", FEV1_FVC);
        trialValues.put("fef2575", FEF2575);
        trialValues.put("pef", PEF);
        trialValues.put("note", Note);
        trialValues.put("symptoms",Note);
        trialValues.put("deviceID", MainActivity.myDevice.getName());
        trialValues.put("quality", Quality);

        trialValues.put("name", MainActivity.myPatient.getFirstName());
        // Uses the same pattern as the session time, so the stored birth date also carries a time
        // part.
        trialValues.put("birthDate", s.format(MainActivity.myPatient.getBirthdate()));
        trialValues.put("origin", MainActivity.myPatient.getEthnicCode());
        trialValues.put("weight", MainActivity.myPatient.getWeigth());
        trialValues.put("height", MainActivity.myPatient.getHeigth());
        trialValues.put("gender", MainActivity.myPatient.getGender());

        trialValues.put("fwVersionCsr", MainActivity.fwVersion);
        trialValues.put("swVersionDevice", MainActivity.swVersion);
        trialValues.put("appVersion", MainActivity.mA.getVersion());
        // Insert the new row
        try {
            // insert returns the new row id, or -1 on failure, which is turned into the boolean
            // result.
            return db.insert(
                    "tblTrial",
                    null,
                    trialValues) != -1;
        } catch (SQLiteException e) {
            return false;
        }
    }

    public boolean deleteAll() {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        try {
            // A null where clause removes every row and returns how many were removed.
            int res = db.delete("tblTrial",
                    null, null);
            // The sequence is reset only when rows were removed, so an already empty table gives
            // false even though nothing failed.
            if (res > 0) {
                // Reset the autoincrement counter of the table
                db.execSQL("delete from sqlite_sequence where name='tblTrial'");
                return true;
            }
        } catch (SQLiteException e) {
        }
        // Reached when no row was removed or when a SQLiteException was caught.
        return false;
    }

    public boolean delete(long id) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        try {
            // res is 0 when no row has this _id, which gives false.
            int res = db.delete("tblTrial",
                    "_id=?", new String[]{Long.toString(id)});
            if (res > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLiteException e) {
            return false;
        }
    }

    public Cursor getFirstAndLastTestDate() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Returns one row; on an empty table both maxData and minData are null. The Cursor is
            // returned before that row, so the caller must move it first.
            String query = "select max(dateTimeSession) maxData, min(dateTimeSession) minData from tblTrial";
            Cursor c = db.rawQuery(query, null);
            Log.d("tabella ", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    public Cursor getTrialsCursor() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // All trials, newest first, with the Cursor before the first row.
            Cursor c = db.query(
                    "tblTrial", null, null, null, null, null,
                    "dateTimeSession DESC");
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }


    public Cursor getTrialsCursor(Date start, Date stop, boolean grater) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Selects whole days from start to stop inclusive, compared as text. For the same
            // start and stop day, rows from "… 00:00:00" up to the "… 24:00:00" bound match, and
            // any stored hour (00 to 23) sorts below 24.
            Cursor c = db.query(
                    "tblTrial", null, "dateTimeSession between '" + s.format(start) + " 00:00:00' and '" + s.format(stop) + " 24:00:00'", null, null, null,
                    "dateTimeSession DESC");
            Log.d("tabella ", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    public Cursor getTrialsCursor(Date start, Date stop) {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Same day range as the overload above, but with no ORDER BY, so rows come in whatever
            // order SQLite returns them.
            Cursor c = db.query(
                    "tblTrial", null, "dateTimeSession between '" + s.format(start) + " 00:00:00' and '" + s.format(stop) + " 24:00:00'", null, null, null,
                    null);
            Log.d("tabella ", DatabaseUtils.dumpCursorToString(c));


            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    public int getNumRecord() {
        Cursor c;
        // Starting at 0 means a caught SQLiteException yields a count of 0. Unlike the getters,
        // this method closes its own Cursor.
        int rec = 0;
        String strSQL = "select count(*) as rec from tblTrial";
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            c = db.rawQuery(strSQL, null);
            c.moveToFirst();
            rec = c.getInt(0);
            c.close();
            return rec;
        } catch (SQLiteException e) {
            return rec;
        }
    }

    public Cursor getTrialRowCursor(int id) {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Matches rows whose _id equals id. The Cursor is returned before the first row.
            Cursor c = db.query(
                    "tblTrial", null, "_id=" + "'" + id + "'", null, null, null, null);
            Log.d("tab_getTrialRowCursor", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    public Cursor getFirstTrialRowCursor() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Without ORDER BY this is whichever row SQLite reads first. On an empty table
            // moveToFirst fails and the Cursor is empty.
            String query = "select * from tblTrial limit 1";
            Cursor c = db.rawQuery(query, null);
            Log.d("tab_getTrialRowCursor", DatabaseUtils.dumpCursorToString(c));
            c.moveToFirst();
            return c;
        } catch (SQLiteException e) {

            return null;
        }
    }

    public Cursor getBestTrialRowCursor() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Highest quality wins, and ties go to the larger fev1 + fvc. A quality 5 row with 3.0
            // + 4.0 = 7.0 beats one with 2.5 + 4.2 = 6.7, and any quality 5 row beats every
            // quality 4 row.
            String query = "select * from tblTrial order by quality DESC, fev1 + fvc DESC limit 1";
            Cursor c= db.rawQuery(query, null);
            c.moveToFirst();
            Log.d("tab_getTrialRowCursor", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }


    public Cursor getAcceptableTrialRowCursorByFEV1() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Only trials with quality 4 or more, positioned on the one with the largest fev1. The
            // Cursor is empty if no trial qualifies.
            String query = "select * from tblTrial where quality >= 4 order by fev1 DESC";
            Cursor c= db.rawQuery(query, null);
            c.moveToFirst();
            Log.d("tab_getAcceptableTrial", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }


    public Cursor getAcceptableTrialRowCursorByFEV6() {
        try {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // Same filter as the FEV1 variant, ordered by fev6 instead.
            String query = "select * from tblTrial where quality >= 4 order by fev6 DESC";
            Cursor c= db.rawQuery(query, null);
            c.moveToFirst();
            Log.d("tab_getAcceptableTrial", DatabaseUtils.dumpCursorToString(c));
            return c;
        } catch (SQLiteException e) {
            return null;
        }
    }

    public boolean updateTrialNote(long idTrial, String note, String symptoms) {
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("note", note );
        cv.put("symptoms", symptoms );
        // Returns true when at least one row changed. This method does not catch SQLiteException,
        // so errors reach the caller.
        return db.update("tblTrial", cv, "_id="+idTrial, null) > 0;

    }

}
