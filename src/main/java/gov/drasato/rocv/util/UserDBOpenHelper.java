/*
 * Creates the sets table and seeds it with one protected default set. That set's items are every
 * vehicle hash from the Targets provider, in long_name order. The items string comes from
 * VehicleSet.joinItems, and the row's hash comes from VehicleSet.genHash over the set's name,
 * author and that same items string. The Targets provider is read through the content resolver
 * while the user database is still being created.
 */
package gov.drasato.rocv.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gov.drasato.rocv.Targets;
import gov.drasato.rocv.VehicleSet;

import java.util.ArrayList;
import java.util.Date;

/**
 * Opens the user database, creating table sets with one protected default set that holds every
 * vehicle of the Targets provider.
 */
public class UserDBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "user.db";
    /**
     * Raising this number would run the empty onUpgrade and leave the existing schema as it is.
     */
    private static final int DB_VERSION = 1;
    private static final String DEFAULT_SET_NAME = "All Vehicles";
    private static final String DEFAULT_SET_AUTHOR = "ROCV";
    private static final String DEFAULT_SET_NOTE = "Every vehicle in the library";

    private final Context mContext;

    public UserDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The last_* columns hold -1 until a challenge result is recorded.
        db.execSQL("CREATE TABLE sets ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, "
                + "author TEXT, "
                + "note TEXT, "
                + "protect INTEGER NOT NULL DEFAULT 0, "
                + "items TEXT NOT NULL DEFAULT '', "
                + "date_created TEXT, "
                + "hash TEXT, "
                + "last_vd_total INTEGER NOT NULL DEFAULT -1, "
                + "last_vd_correct INTEGER NOT NULL DEFAULT -1, "
                + "last_vd_length INTEGER NOT NULL DEFAULT -1, "
                + "last_tc_total INTEGER NOT NULL DEFAULT -1, "
                + "last_tc_correct INTEGER NOT NULL DEFAULT -1, "
                + "last_tc_length INTEGER NOT NULL DEFAULT -1, "
                + "last_tc_time_limit INTEGER NOT NULL DEFAULT -1)");

        ArrayList<String> hashes = new ArrayList<String>();
        // Only the hash column is read. The resolver goes through the Targets provider, which
        // builds its own database first if it has never been opened.
        Cursor cur = mContext.getContentResolver().query(Targets.TARGETS_URI,
                new String[] { "hash" }, null, null, "long_name ASC");
        // If the provider returns no rows, the list stays empty and the default set stores
        // whatever joinItems makes of an empty list.
        while (cur.moveToNext()) {
            hashes.add(cur.getString(0));
        }
        cur.close();

        String items = VehicleSet.joinItems(hashes);
        ContentValues values = new ContentValues();
        values.put("name", DEFAULT_SET_NAME);
        values.put("author", DEFAULT_SET_AUTHOR);
        values.put("note", DEFAULT_SET_NOTE);
        // protect=1 marks only this seeded row; rows inserted without a value get the column
        // default of 0.
        values.put("protect", 1);
        values.put("items", items);
        // A new DBDateFormat per call formats the current local time as yyyy-MM-dd HH:mm:ss.
        values.put("date_created", DBDateFormat.getDBInstance().format(new Date()));
        // genHash receives exactly the items string stored in the row, so the stored hash covers
        // this row's contents.
        values.put("hash", VehicleSet.genHash(DEFAULT_SET_NAME, DEFAULT_SET_AUTHOR, items));
        db.insert("sets", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version of the schema exists.
    }
}
