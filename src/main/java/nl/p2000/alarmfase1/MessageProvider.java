/*
 * Keeps the app's calls in one SQLite table behind a ContentProvider. Every URI maps to that same
 * table, so only the selection and projection decide which rows are affected. DataProviderHelper
 * creates the table the first time the database opens and rebuilds it when the version changes.
 * Each write goes through the writable database and then notifies the URI it was given. query
 * registers its cursor on its URI, so loaders that observe that URI reload after a write.
 */
package nl.p2000.alarmfase1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the calls in the message table that MessageModel describes. Every change notifies
 * MESSAGE_TABLE_CONTENTURI, so the list's loader reloads.
 */
public class MessageProvider extends ContentProvider {
    /**
     * Created in onCreate. The database file itself is only opened on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper mHelper;

    private static class DataProviderHelper extends SQLiteOpenHelper {
        DataProviderHelper(Context context) {
            super(context, MessageModel.DATABASE_NAME, null, MessageModel.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // MESSAGE_ID is UNIQUE ON CONFLICT REPLACE, so inserting a call whose id is already
            // stored deletes the old row and writes a new one. The new row gets a new ROW_ID, and
            // READ_COLUMN goes back to its default 0 unless the values set it.
            db.execSQL("CREATE TABLE " + MessageModel.MESSAGE_TABLE_NAME + " ("
                    + MessageModel.ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MessageModel.MESSAGE_ID + " INTEGER UNIQUE ON CONFLICT REPLACE, "
                    + MessageModel.DATE_COLUMN + " TEXT, "
                    + MessageModel.MESSAGE_COLUMN + " TEXT, "
                    + MessageModel.SERVICE_COLUMN + " TEXT, "
                    + MessageModel.SERVICE_URL_COLUMN + " TEXT, "
                    + MessageModel.PLACE_COLUMN + " TEXT, "
                    + MessageModel.ADDRESS_COLUMN + " TEXT, "
                    + MessageModel.LATITUDE_COLUMN + " REAL, "
                    + MessageModel.LONGITUDE_COLUMN + " REAL, "
                    + MessageModel.STREETVIEW_COLUMN + " INTEGER, "
                    + MessageModel.REGION_COLUMN + " TEXT, "
                    + MessageModel.ZIPCODE_COLUMN + " TEXT, "
                    + MessageModel.PRIO_COLUMN + " INTEGER, "
                    + MessageModel.URL_COLUMN + " TEXT, "
                    + MessageModel.CAPCODES_COLUMN + " TEXT, "
                    + MessageModel.CAPCODES_NAMES_COLUMN + " TEXT, "
                    + MessageModel.READ_COLUMN + " INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards every stored call; onCreate then builds the empty table
            // from the current columns.
            db.execSQL("DROP TABLE IF EXISTS " + MessageModel.MESSAGE_TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DataProviderHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same directory MIME type is returned whatever the URI, matching the single table.
        return "vnd.android.cursor.dir/vnd." + MessageModel.AUTHORITY + "." + MessageModel.MESSAGE_TABLE_NAME;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The uri is not used to choose a table or rows; grouping and having are always null.
        Cursor cursor = mHelper.getReadableDatabase().query(MessageModel.MESSAGE_TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the URI that was queried, so notifyChange on that same URI from any
        // write method below makes it report a change.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        long id = mHelper.getWritableDatabase().insert(MessageModel.MESSAGE_TABLE_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The appended id is SQLite's row id, not MESSAGE_ID. A failed insert returns null, but
        // observers are still notified.
        return id == -1 ? null : Uri.withAppendedPath(uri, Long.toString(id));
    }

    /**
     * Inserts all rows in one transaction and notifies once.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        // One transaction for the whole batch: the inserts are committed together instead of one
        // at a time.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A failing row returns -1 and is only left out of the count, and the batch still
                // commits. For example, three values with one failure give 2.
                if (db.insert(MessageModel.MESSAGE_TABLE_NAME, null, value) != -1) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Notifies only after endTransaction, so observers reload once and see the whole batch.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(MessageModel.MESSAGE_TABLE_NAME, values, selection, selectionArgs);
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(MessageModel.MESSAGE_TABLE_NAME, selection, selectionArgs);
        // Notifies even when count is 0, like update.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
