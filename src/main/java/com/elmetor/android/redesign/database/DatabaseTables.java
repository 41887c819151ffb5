/*
 * Names the single locker table and its columns as string constants. DatabaseHelper's table
 * creation, upgrade, query and mapping code all use these constants, so each name is written in
 * one place.
 */
package com.elmetor.android.redesign.database;

public class DatabaseTables {

    /**
     * Table name definitions
     */
    public interface TABLES {
    	String LOCKER_DATA = "locker_data";
    }

    /**
     * Column names of locker_data. For the SDK version pair the constant name differs from the
     * stored name: SDKVERSION_MAJOR is stored as version_major.
     */
    public interface LockerDataColumns {
        /**
         * The autoincrement primary key, filled in by the database; getContentValues never writes
         * it.
         */
        String ID = "_id";
        /**
         * The UNIQUE key that lookups, deletes and replacing inserts match on.
         */
        String ITEM_ID = "itemId";
        String RELEASE_ID = "release_id";
        String TITLE = "title";
        String UUID = "uuid";
        String ICON_IMAGE = "icon_image";
        String LIST_IMAGE = "list_image";
        String TYPE = "type";
        String PBW_FILE = "pbw_file";
        String HREF = "href";
        String AUTHOR = "author";
        String DESCRIPTION = "description";
        String LOCKER_IMAGE = "locker_image";
        String PREVIEW_IMAGE = "preview_image";
        String SCREENSHOT_IMAGE = "screenshot_image";
        String DEVELOPER_ID = "developer_id";
        String SDKVERSION_MAJOR = "version_major";
        String SDKVERSION_MINOR = "version_minor";
        String VERSION = "version";
        String HAS_COMPANION_APP = "has_companion_app";
        String COMPANION_ID = "companion_id";
        String COMPANION_NAME = "companion_name";
        String COMPANION_ICON = "companion_icon";
        String COMPANION_URL = "companion_url";
        String ADD_LINK = "add_link";
        String REMOVE_LINK = "remove_link";
    }
}
