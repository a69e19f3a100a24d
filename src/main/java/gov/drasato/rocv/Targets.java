/*
 * Serves three read-only tables through a content provider, turning each URI path into a table
 * name through its index in TABLES. onCreate only makes the open helper. The database file is
 * built on the first getReadableDatabase call, when the helper runs the SQL asset statement by
 * statement. getType derives a directory MIME type from the same table lookup, and insert, update
 * and delete always throw.
 */
package gov.drasato.rocv;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Read-only provider of the vehicle data: tables targets, images and cues. The data ships as the
 * SQL text asset targets.sql and is loaded into the provider's database on first use.
 */
public class Targets extends ContentProvider {

    public static final String AUTHORITY = "gov.drasato.rocv.targets";
    public static final Uri TARGETS_URI = Uri.parse("content://" + AUTHORITY + "/targets");
    public static final Uri IMAGES_URI = Uri.parse("content://" + AUTHORITY + "/images");
    public static final Uri CUES_URI = Uri.parse("content://" + AUTHORITY + "/cues");

    private static final String DATA_ASSET = "targets.sql";
    /**
     * Each name's array index is also its UriMatcher code, so table() can turn a match straight
     * back into a name. Adding a name here also registers its URI.
     */
    private static final String[] TABLES = { "targets", "images", "cues" };

    /**
     * The root code is NO_MATCH, so any URI whose path isn't registered matches as -1.
     */
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            sMatcher.addURI(AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens lazily, so nothing is read from the asset until the first query
        // asks for the database.
        mHelper = new TargetsDBOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // groupBy and having are always null. An unregistered URI makes table() throw
        // IllegalArgumentException.
        return mHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Example: TARGETS_URI gives vnd.android.cursor.dir/vnd.gov.drasato.rocv.targets.
        return "vnd.android.cursor.dir/vnd.gov.drasato.rocv." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Targets is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Targets is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Targets is read-only");
    }

    private static String table(Uri uri) {
        // The match is on authority and exact path, so a path with extra segments such as
        // targets/5 gives NO_MATCH.
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    /** Creates the database from the SQL asset, one statement per line ending in ';'. */
    private static class TargetsDBOpenHelper extends SQLiteOpenHelper {
        private final Context mContext;

        TargetsDBOpenHelper(Context context) {
            // At version 1 with an empty onUpgrade, onCreate runs only when targets.db doesn't
            // exist yet; after that the file is reused as it is.
            super(context, "targets.db", null, 1);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // The asset is decoded as UTF-8 whatever the platform default is.
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        mContext.getAssets().open(DATA_ASSET), "UTF-8"));
                // Lines are collected until one whose trimmed text ends in ';', so a statement may
                // span lines. The newline kept after each line stops words on adjacent lines from
                // running together.
                StringBuilder statement = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    statement.append(line).append('\n');
                    // Text after the last ';' in the asset is never executed.
                    if (line.trim().endsWith(";")) {
                        db.execSQL(statement.toString());
                        statement.setLength(0);
                    }
                }
                in.close();
            } catch (IOException e) {
                // The read error is rethrown unchecked, so the database open fails, and so does
                // the query that triggered it.
                throw new RuntimeException("Cannot read " + DATA_ASSET, e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The data has only one version.
        }
    }
}
