/*
 * Keeps a local SQLite copy of locker items, one row per item in a single table, and converts
 * between rows and item objects. Callers share one helper obtained through getInstance, and each
 * data method obtains the writable database itself, so callers need no open or close sequence.
 * Writes go from an item through getContentValues into replaceOrThrow, and reads come back from a
 * cursor through getBaseItemFromCursor as new items. addLockerData replaces the whole table with a
 * new set, while the single-item methods add, look up or delete one row keyed by item id or uuid.
 * onCreate builds the version 9 schema, and onUpgrade either rebuilds a table older than version 8
 * or adds columns to a version 8 table.
 */
package com.elmetor.android.redesign.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetor.android.redesign.database.DatabaseTables.TABLES;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.redesign.model.LockerData;
import com.elmetor.android.util.DebugUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Database helper : use this class to access the database
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String LOG_TAG = "PebbleDB";

    private final static String DATABASE_NAME = "pebble.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, and onUpgrade
     * acts only on old versions up to 8, so a new version needs its own matching step there.
     */
    private final static int DATABASE_VERSION = 9;

    private static final String CREATE_TABLE = "CREATE TABLE ";

    /**
     * These fragments carry their own surrounding spaces so plain concatenation gives valid SQL,
     * e.g. "ALTER TABLE locker_data ADD COLUMN version TEXT".
     */
    private static final String ALTER_TABLE = "ALTER TABLE ";

    private static final String ADD_COLUMN = " ADD COLUMN ";

    /**
     * Shared instance built on the first getInstance call; later calls reuse it and ignore the
     * context they pass.
     */
    private static DatabaseHelper mInstance;

    /**
     * Matches rows whose itemId equals the single bound argument; itemId is UNIQUE, so at most one
     * row matches.
     */
    private static final String SELECTION_LOCKER_ITEM_BY_ITEM_ID = DatabaseTables.LockerDataColumns.ITEM_ID + " = ? ";

    /**
     * Uses LIKE rather than =, so the bound uuid acts as a pattern: % and _ in it work as
     * wildcards, and ASCII letters match regardless of case.
     */
    private static final String SELECTION_LOCKER_ITEM_BY_UUID = DatabaseTables.LockerDataColumns.UUID + " LIKE ? ";

    /**
     * Constructor should be private to prevent direct instantiation. Make call to static method "getInstance()" instead.
     */
    private DatabaseHelper(Context context) {
        // Passes a null cursor factory, so the platform's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table is built inside a transaction; if createLockerDataTable throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the statement back.
        sqLiteDatabase.beginTransaction();
        try {
        	createLockerDataTable(sqLiteDatabase);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Builds one CREATE TABLE statement that covers every constant in LockerDataColumns. The
     * UNIQUE constraint on itemId is what lets replaceOrThrow overwrite an existing row for the
     * same item, and COLLATE NOCASE on uuid makes uuid comparisons ignore letter case. Apart from
     * _id, has_companion_app is the only INTEGER column, and it holds the 0 or 1 flag written by
     * getContentValues.
     */
    private static void createLockerDataTable(SQLiteDatabase sqLiteDatabase) {
    	StringBuilder lockerData = new StringBuilder();
        lockerData.append(CREATE_TABLE).append(TABLES.LOCKER_DATA).append(" (").append
        (DatabaseTables.LockerDataColumns.ID).append
                (" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(DatabaseTables.LockerDataColumns.ITEM_ID).append(" TEXT").append(" UNIQUE,")
                .append(DatabaseTables.LockerDataColumns.RELEASE_ID).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.TITLE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.UUID).append(" TEXT COLLATE NOCASE,")
                .append(DatabaseTables.LockerDataColumns.ICON_IMAGE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.LIST_IMAGE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.TYPE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.PBW_FILE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.HREF).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.AUTHOR).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.DESCRIPTION).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.LOCKER_IMAGE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.PREVIEW_IMAGE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.SCREENSHOT_IMAGE).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.DEVELOPER_ID).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.SDKVERSION_MAJOR).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.SDKVERSION_MINOR).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.VERSION).append(" TEXT,")
                .append(DatabaseTables.LockerDataColumns.HAS_COMPANION_APP).append(" INTEGER,")
                .append(DatabaseTables.LockerDataColumns.COMPANION_ID).append(" TEXT,")
				.append(DatabaseTables.LockerDataColumns.COMPANION_NAME).append(" TEXT,")
				.append(DatabaseTables.LockerDataColumns.COMPANION_ICON).append(" TEXT,")
				.append(DatabaseTables.LockerDataColumns.COMPANION_URL).append(" TEXT,")
				.append(DatabaseTables.LockerDataColumns.ADD_LINK).append(" TEXT,")
				.append(DatabaseTables.LockerDataColumns.REMOVE_LINK).append(" TEXT);");
        sqLiteDatabase.execSQL(lockerData.toString());
    }

    
    /**
     * Adds the three version columns to an existing table with ALTER TABLE ADD COLUMN, which keeps
     * current rows and leaves NULL in the new columns. SQLite adds one column per ALTER TABLE, so
     * each column needs its own statement.
     */
    private static void upgrade_v9_add_analytics_columns(SQLiteDatabase sqLiteDatabase) {
    	DebugUtils.dlog(LOG_TAG, "upgrade_v9_add_analytics_columns");
    	
    	String addVerMajor = ALTER_TABLE + TABLES.LOCKER_DATA + ADD_COLUMN + DatabaseTables.LockerDataColumns.SDKVERSION_MAJOR + " TEXT";
    	sqLiteDatabase.execSQL(addVerMajor);
    	
    	String addVerMinor = ALTER_TABLE + TABLES.LOCKER_DATA + ADD_COLUMN + DatabaseTables.LockerDataColumns.SDKVERSION_MINOR + " TEXT";
    	sqLiteDatabase.execSQL(addVerMinor);
    	
    	String addVer = ALTER_TABLE + TABLES.LOCKER_DATA + ADD_COLUMN + DatabaseTables.LockerDataColumns.VERSION + " TEXT;";
    	sqLiteDatabase.execSQL(addVer);
    }
    
    
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        DebugUtils.dlog(LOG_TAG, String.format("Upgrading database from - OLD Version = [%d] to NEW Version = [%d]", oldVersion, newVersion));
        
        /* If user is too old... wipe db and rebuild */
        if (oldVersion < 8) {
        	DebugUtils.dlog(LOG_TAG, "pre-v9; wipe database and re-create..");
        	// Dropping the table discards every stored locker row; onCreate then rebuilds it with
        	// the full version 9 schema, so no column steps are needed. Example: oldVersion 7
        	// drops, re-creates and returns before the switch.
        	sqLiteDatabase.beginTransaction();
        	try {
        		sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLES.LOCKER_DATA);
                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                sqLiteDatabase.endTransaction();
            }
        	
        	onCreate(sqLiteDatabase); /* re-create */
        	return;
        }

        int upgradeVersion = oldVersion;
        
        // With DATABASE_VERSION 9 and the early return above, only oldVersion 8 reaches this
        // switch, and its case adds the three version columns. Cases break instead of falling
        // through, so each case performs exactly one step.
        switch (upgradeVersion) {
            case 8:
                upgrade_v9_add_analytics_columns(sqLiteDatabase);
                break;
            default:
                break;
        }
    }

    /**
     * Gets the database instance singleton API that returns an instance of the database
     *
     * @param context Context required to instantiate DatabaseHelper
     * @return Returns the static singleton instance of the DatabaseHelper object
     */
    public static DatabaseHelper getInstance(Context context) {
        // Only the first call's context is kept; the database file itself is opened later, by the
        // first getWritableDatabase call.
        if (mInstance == null) {
            mInstance = new DatabaseHelper(context);
        }
        return mInstance;
    }

    /** Locker Data - API **/

    /**
     * Add's the locker data for the current user
     *
     * @param lockerData
     */
    public void addLockerData(LockerData lockerData) {
        // A null argument leaves the table untouched. Otherwise the table is emptied first, so a
        // non-null object whose applications is null leaves the table empty. The delete and the
        // bulk insert run in separate transactions, so an insert that fails leaves the table
        // already cleared.
        if (lockerData != null) {
            // Delete eisting data
            deleteTableData(DatabaseTables.TABLES.LOCKER_DATA);

            if (lockerData.applications != null) {
                // Add Locker Data
                final ContentValues[] valuesList = prepareLockerData(lockerData.applications);
                // Bulk Insert Data into DB
                bulkInsertInternal(DatabaseTables.TABLES.LOCKER_DATA, valuesList);
            }
        }
    }

    /**
     * Inserts one item, or replaces the existing row when one with the same itemId is present.
     * Returns true only when insertItem reports a row id other than -1; a null item, an
     * unavailable database or a constraint failure all give false.
     */
    public boolean addLockerDataItem(BaseItem item) {
        if (item != null) {
            final ContentValues values = getContentValues(item);
            final long rowId = insertItem(TABLES.LOCKER_DATA, values);
            if(rowId > -1) {
            	return true;
            }
        }
        return false;
    }
    
    /**
     * Maps the single row whose itemId equals itemId to a new BaseItem, or returns null when no
     * row matches or the database is unavailable. The writable database is used even for this
     * read.
     */
    public BaseItem getLockerDataItem(final String itemId) {
        BaseItem baseItem = null;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "getLockerDataItem - DB NULL");
        } else {
            final Cursor cursor = db.query(TABLES.LOCKER_DATA, null, SELECTION_LOCKER_ITEM_BY_ITEM_ID, new String[] {
                itemId
            }, null, null, null);
            // moveToFirst is false on an empty result, which leaves baseItem null.
            if (cursor.moveToFirst()) {
                baseItem = getBaseItemFromCursor(cursor);
            }
            cursor.close();
        }
        return baseItem;
    }
    
    /**
     * Does the same lookup by uuid through the LIKE selection; if the pattern matches several
     * rows, only the first row the cursor yields is returned.
     */
    public BaseItem getLockerDataItemByAppUUID(final String appUUID) {
        BaseItem baseItem = null;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "getLockerDataItem - DB NULL");
        } else {
            final Cursor cursor = db.query(TABLES.LOCKER_DATA, null, SELECTION_LOCKER_ITEM_BY_UUID, new String[] {appUUID}, null, null, null);
            if (cursor.moveToFirst()) {
                baseItem = getBaseItemFromCursor(cursor);
            }
            cursor.close();
        }
        return baseItem;
    }
    
    /**
     * Deletes the row carrying the item's id and reports whether any row was removed; a missing
     * row simply gives false. item must be non-null, since item.id is read without a check.
     */
    public boolean removeLockerDataItem(final BaseItem item) {
        boolean removed = false;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "removeLockerDataItem - DB NULL");
        } else {
            int res = db.delete(TABLES.LOCKER_DATA, SELECTION_LOCKER_ITEM_BY_ITEM_ID, new String[]{item.id});
            if(res > 0) {
            	removed = true;
            }
        }
        return removed;
    }

    /**
     * Returns the same list as getLockerItems, under another name.
     */
    public List<BaseItem> getApps() {
        return getLockerItems();
    }

    /**
     * Returns every stored item in the reverse of the cursor order. The result is an empty list
     * for an empty table and null when the database is unavailable. The query has no ORDER BY, so
     * the order being reversed is whatever SQLite returns.
     */
    public List<BaseItem> getLockerItems() {
        List<BaseItem> lockerItems = null;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "getLockerItems - DB NULL");
        } else {
            
            Cursor cursor = db.query(DatabaseTables.TABLES.LOCKER_DATA, null, null, null, null, null, null);
            lockerItems = getBaseItemsList(cursor);
            Collections.reverse(lockerItems);
            cursor.close();
        }
        return lockerItems;
    }

    /**
     * Walks the cursor from its first row to its last and maps each row; an empty cursor gives an
     * empty list. The caller still owns the cursor and closes it.
     */
    private List<BaseItem> getBaseItemsList(Cursor cursor) {
        List<BaseItem> lockerItems = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                lockerItems.add(getBaseItemFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        return lockerItems;
    }

    /**
     * Maps the current cursor row back to a new BaseItem column by column, the inverse of
     * getContentValues. Columns are looked up by name, so the cursor must include all of them, as
     * the all-columns projection used by every caller here does.
     */
    private BaseItem getBaseItemFromCursor(Cursor cursor) {
        BaseItem baseItem = new BaseItem();
        baseItem.id = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.ITEM_ID));
        baseItem.release_id = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.RELEASE_ID));
        baseItem.title = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.TITLE));
        baseItem.uuid = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.UUID));
        baseItem.type = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.TYPE));
        baseItem.icon_image = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.ICON_IMAGE));
        baseItem.list_image = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.LIST_IMAGE));
        baseItem.pbw_file = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.PBW_FILE));
        baseItem.href = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.HREF));
        baseItem.author = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.AUTHOR));
        baseItem.description = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.DESCRIPTION));
        baseItem.locker_image = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.LOCKER_IMAGE));
        baseItem.preview_image = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.PREVIEW_IMAGE));
        baseItem.screenshot_image = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.SCREENSHOT_IMAGE));
        baseItem.developer_id = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.DEVELOPER_ID));
        baseItem.versionMajor = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.SDKVERSION_MAJOR));
        baseItem.versionMinor = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.SDKVERSION_MINOR));
        baseItem.version = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.VERSION));
        // A new Links object is always attached, even when both link columns are NULL.
        baseItem.links = new BaseItem.Links();
        baseItem.links.add = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.ADD_LINK));
        baseItem.links.remove = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.REMOVE_LINK));
        // Only a stored flag of exactly 1 builds a Companion; any other value leaves
        // android_companion as BaseItem sets it and skips the four companion columns.
        boolean hasCompanion = cursor.getInt(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.HAS_COMPANION_APP)) == 1;
        if (hasCompanion) {
        	BaseItem.Companion companion = new BaseItem.Companion();
			companion.id = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.COMPANION_ID)); 
			companion.name = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.COMPANION_NAME));
			companion.icon = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.COMPANION_ICON));
			companion.url = cursor.getString(cursor.getColumnIndex(DatabaseTables.LockerDataColumns.COMPANION_URL));
			baseItem.android_companion = companion;
        }
        return baseItem;
    }

    /**
     * Removes every row of the named table without an explicit transaction; a null whereClause
     * makes delete match all rows.
     */
    private void deleteTableData(final String tableName) {
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "deleteTableData - DB NULL");
        } else {
            db.delete(tableName, null, null);
        }
    }

    /**
     * Empties locker_data inside a transaction that is committed only when the delete completes.
     */
    public void resetDatabaseTables() {
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "resetDatabaseTables - DB NULL");
        } else {
            db.beginTransaction();
            try {
                db.delete(TABLES.LOCKER_DATA, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes all rows in one transaction, using replace so that a row whose itemId already exists
     * overwrites the old one. A constraint failure on one row is logged and skipped, and the
     * remaining rows are still committed. Returns the number of rows attempted, not the number
     * written: 3 values with one failure return 3 while only 2 rows are stored. A return of -1
     * means the database was unavailable.
     */
    private int bulkInsertInternal(final String tableName, final ContentValues[] valuesList) {
        int numValues = -1;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "bulkInsertInternal - DB NULL");
        } else {
            db.beginTransaction();
            numValues = valuesList.length;
            try {
                for (int i = 0; i < numValues; i++) {
                    try {
                        // replaceOrThrow throws SQLiteConstraintException instead of returning -1,
                        // and the inner catch turns that into one skipped row.
                        db.replaceOrThrow(tableName, null, valuesList[i]);
                    } catch (final SQLiteConstraintException e) {
                        DebugUtils.wlog(LOG_TAG, "SQLiteConstraintException in bulkInsertInternal - Duplicated insert");
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return numValues;
    }

    /**
     * Writes one row in its own transaction and returns the new row id. On a constraint failure
     * the transaction is never marked successful, so endTransaction rolls it back and -1 is
     * returned; -1 also signals an unavailable database.
     */
    private long insertItem(final String tableName, final ContentValues contentValues) {
        long rowId = -1;
        final SQLiteDatabase db = getWritableDatabase();
        if (db == null) {
            DebugUtils.elog(LOG_TAG, "insertItem - DB NULL");
        } else {
            db.beginTransaction();
            try {
                // A REPLACE that collides on itemId deletes the old row and inserts a new one, so
                // the returned row id and _id differ from those of the old row.
                rowId = db.replaceOrThrow(tableName, null, contentValues);
                db.setTransactionSuccessful();
            } catch (final SQLiteConstraintException e) {
                DebugUtils.wlog(LOG_TAG, "SQLiteConstraintException in insertItem - Duplicated insert");
            } finally {
                db.endTransaction();
            }
        }
        return rowId;
    }

    /**
     * Converts the array element by element, keeping its order and length; an empty array gives an
     * empty result, and bulkInsertInternal then commits an empty transaction.
     */
    private ContentValues[] prepareLockerData(final BaseItem[] baseItemArray) {
        final int numValues = baseItemArray.length;
        final ContentValues[] valuesList = new ContentValues[numValues];
        for (int i = 0; i < numValues; i++) {
            valuesList[i] = getContentValues(baseItemArray[i]);
        }
        return valuesList;
    }

    /**
     * Flattens one item into the locker_data column values. _id is left out so the database
     * assigns it. item.links is read without a check, so every stored item must carry a Links
     * object.
     */
    private ContentValues getContentValues(final BaseItem item) {
        ContentValues values = new ContentValues();
        values.put(DatabaseTables.LockerDataColumns.ITEM_ID, item.id);
        values.put(DatabaseTables.LockerDataColumns.RELEASE_ID, item.release_id);
        values.put(DatabaseTables.LockerDataColumns.TITLE, item.title);
        values.put(DatabaseTables.LockerDataColumns.UUID, item.uuid);
        values.put(DatabaseTables.LockerDataColumns.ICON_IMAGE, item.icon_image);
        values.put(DatabaseTables.LockerDataColumns.LIST_IMAGE, item.list_image);
        values.put(DatabaseTables.LockerDataColumns.TYPE, item.type);
        values.put(DatabaseTables.LockerDataColumns.PBW_FILE, item.pbw_file);
        values.put(DatabaseTables.LockerDataColumns.HREF, item.href);
        values.put(DatabaseTables.LockerDataColumns.AUTHOR, item.author);
        values.put(DatabaseTables.LockerDataColumns.DESCRIPTION, item.description);
        values.put(DatabaseTables.LockerDataColumns.LOCKER_IMAGE, item.locker_image);
        values.put(DatabaseTables.LockerDataColumns.PREVIEW_IMAGE, item.preview_image);
        values.put(DatabaseTables.LockerDataColumns.SCREENSHOT_IMAGE, item.screenshot_image);
        values.put(DatabaseTables.LockerDataColumns.DEVELOPER_ID, item.developer_id);
        values.put(DatabaseTables.LockerDataColumns.SDKVERSION_MAJOR, item.versionMajor);
        values.put(DatabaseTables.LockerDataColumns.SDKVERSION_MINOR, item.versionMinor);
        values.put(DatabaseTables.LockerDataColumns.VERSION, item.version);
        values.put(DatabaseTables.LockerDataColumns.ADD_LINK, item.links.add);
        values.put(DatabaseTables.LockerDataColumns.REMOVE_LINK, item.links.remove);
        // The flag is written as 1 together with the four companion fields, or as 0 with those
        // fields left out, which leaves them NULL in the new row. getBaseItemFromCursor reads
        // those fields only when the flag is 1.
        if (item.android_companion != null) {
            values.put(DatabaseTables.LockerDataColumns.HAS_COMPANION_APP, 1);
            values.put(DatabaseTables.LockerDataColumns.COMPANION_ID, item.android_companion.id);
            values.put(DatabaseTables.LockerDataColumns.COMPANION_NAME, item.android_companion.name);
            values.put(DatabaseTables.LockerDataColumns.COMPANION_ICON, item.android_companion.icon);
            values.put(DatabaseTables.LockerDataColumns.COMPANION_URL, item.android_companion.url);
        } else {
            values.put(DatabaseTables.LockerDataColumns.HAS_COMPANION_APP, 0);
        }
        return values;
    }
}
