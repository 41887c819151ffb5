/*
 * Keeps per-app settings, keyed by app UUID, as three JSON records in the platform preferences: a
 * system record (check UUID, record version, enabled flag, launch-on-message choice), user-space
 * settings split into an any-version record and one record per app version, and a local-storage
 * record. Instances live in a process-wide map, and nearly every static helper goes through
 * tryLoad. tryLoad returns the cached instance or reads the stored records, falling back to
 * defaults and writing them back when the system record is missing or fails its checks. Each
 * helper then changes the in-memory JSONObject and saves that record at once through the matching
 * modifyStored method. The zero-valued NullUuid names a system-global entry that uses the same
 * path.
 */
package com.elmetor.android.util;

import com.elmetor.android.PebbleApplication;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * One instance per app UUID is held in the shared map by tryLoad, and each instance owns the
 * in-memory copies of that app's three kinds of record.
 */
public final class JsAppPersistentSettings {

    /**
     * Prefix of the system-record preference key; formKeystring appends the app UUID string
     * directly after it.
     */
    public static final String MASTER_PREF_KEY = "JsAppPersistentSettings_" ;
    /**
     * Subkeys 19 to 22 are the fields of the system record; tryLoad accepts a stored record only
     * if it has both "v" and "u".
     */
    public static final String JSON_SUBKEY_VERSION = "v" ;
    public static final String JSON_SUBKEY_CHKUUID = "u" ;
    public static final String JSON_SUBKEY_ENABLED = "enabled" ;
    public static final String JSON_SUBKEY_LAUNCHONMESSAGE = "lom" ;
    /**
     * Prefix of the user-space keys; formAppUserSpaceKeystring appends the UUID, an underscore and
     * a version string or "*".
     */
    public static final String JSON_MASTER_USERSPACE_KEY = "app_settings_storage" ;
    /**
     * Prefix of the local-storage key, followed directly by the UUID; local storage has no version
     * part.
     */
    public static final String JSON_MASTER_LOCAL_STORAGE_KEY = "hls_" ;
    /**
     * Version marker meaning the any-version record; tryLoad and
     * loadAppUserSpaceSpecificVersionSettings compare it ignoring case.
     */
    public static final String JSON_USERSPACE_VALUE_VERSIONANY = "*" ;
    /**
     * Written under "v" in every default record built here; queryRecordVersion reads it back.
     */
    public static final int MY_VER = 1 ;
    /**
     * UUID used as the key of the system-global entry; defaultSettings gives it
     * defaultSystemGlobalSettings instead of per-app defaults.
     */
    public static final UUID NullUuid = new UUID( (long) 0, (long) 0 ) ;

    /**
     * The setters store these constants in the system record, and queryLaunchOnMessage maps the
     * stored text back with valueOf, so values match by constant name. _INVALID_ is only returned
     * by queryAppLaunchOnMessage when tryLoad gives no instance.
     */
    public enum LaunchOnMessageSettingE { _INVALID_, NotDeclared, Yes, No } ;

    /**
     * System record in memory; the instance methods treat null as not yet loaded and call load()
     * first.
     */
    private JSONObject mCurrentSystemSettings = null ;
    private Lock mAccessLock = new ReentrantLock() ;
    /**
     * Null only for instances made by the public no-arg constructor; the load helpers then read
     * nothing.
     */
    private final UUID mJsAppUuid ;
    private JSONObject mCurrentAppUserSpaceSettingsAnyVersion = null ; // the "any version" user space settings
    /**
     * Keys are version strings as passed in, such as "3"; entries are added only when a specific
     * version is loaded or written.
     */
    private Map<String,JSONObject> mCurrentAppUserSpaceSettingsPerVersion = null ; // the version specific user space settings
    private JSONObject mCurrentAppLocalStorage = null ; // local storage, not split by version

    /**
     * Holder class, so the shared map is created when allJsAppPersistentSettingsRef is first
     * called.
     */
    private static class AllJsAppPersistentSettingsRef {
        /**
         * A plain HashMap; puts in tryLoad, the size read in tryLoadMultiple and the loop in
         * queryAllEnabled all synchronize on this map object.
         */
        public static Map<UUID,JsAppPersistentSettings> INST = new HashMap<UUID,JsAppPersistentSettings>() ;
    }

    /**
     * Returns the shared map itself, which callers also use as the lock object for changing or
     * walking it.
     */
    public static Map<UUID,JsAppPersistentSettings> allJsAppPersistentSettingsRef() {
        return AllJsAppPersistentSettingsRef.INST ;
    }

    /**
     * Leaves the UUID, the records and the per-version map null, so an instance built this way
     * only gains records through load().
     */
    public JsAppPersistentSettings() {
        this.mCurrentSystemSettings = null ;
        this.mJsAppUuid = null ;
        this.mCurrentAppUserSpaceSettingsAnyVersion = null ;
        this.mCurrentAppUserSpaceSettingsPerVersion = null ;
        return ;
    }

    /**
     * Called only from tryLoad, which supplies the system record. Null user-space and
     * local-storage records become empty objects so the static helpers can read them directly. The
     * per-version map field is still null at this point, so each instance starts with a new, empty
     * map.
     */
    private JsAppPersistentSettings( UUID jsAppUuid, JSONObject fromSystemPrefs, JSONObject anyVersionSettings, JSONObject localStorage ) {
        this.mCurrentSystemSettings = fromSystemPrefs ;
        this.mJsAppUuid = jsAppUuid ;
        this.mCurrentAppUserSpaceSettingsAnyVersion = ( anyVersionSettings != null ? anyVersionSettings : new JSONObject() ) ;
        this.mCurrentAppLocalStorage = ( localStorage != null ? localStorage : new JSONObject() ) ;
        if( this.mCurrentAppUserSpaceSettingsPerVersion == null ) {
            this.mCurrentAppUserSpaceSettingsPerVersion = new HashMap<String, JSONObject>() ;
        }
        return ;
    }

    /**
     * Any-version load that uses the cached instance when one exists.
     */
    public static JsAppPersistentSettings tryLoad( UUID jsAppUuid ) {
        return JsAppPersistentSettings.tryLoad( jsAppUuid, JSON_USERSPACE_VALUE_VERSIONANY, false ) ;
    }

    /**
     * Any-version load; with reload true the stored records are read again even if an instance is
     * cached.
     */
    public static JsAppPersistentSettings tryLoad( UUID jsAppUuid, boolean reload ) {
        return JsAppPersistentSettings.tryLoad( jsAppUuid, JSON_USERSPACE_VALUE_VERSIONANY, reload ) ;
    }

    /**
     * Counts the ids for which tryLoad returned an instance. For a non-null id, the any-version
     * load returns the cached instance or builds a default one, so each non-null id adds one,
     * duplicates included, and a null id adds nothing. A null array loads nothing and returns the
     * current size of the map.
     */
    public static int tryLoadMultiple( UUID... jsAppUuids ) {
        int n ;
        synchronized( allJsAppPersistentSettingsRef() ) {
            if( jsAppUuids == null ) {
                n = allJsAppPersistentSettingsRef().size() ;
                return n ;
            }
        }
        n = 0 ;
        for( UUID id : jsAppUuids ) {
            JsAppPersistentSettings result = JsAppPersistentSettings.tryLoad( id ) ;
            if( result != null ) {
                n += 1 ;
            }
        }
        return n ;
    }

    /**
     * The version number becomes its decimal string, such as 3 becoming "3", which serves both as
     * the per-version map key and as the key suffix.
     */
    public static JsAppPersistentSettings tryLoad( UUID jsAppUuid, int specificVersion ) {
        return JsAppPersistentSettings.tryLoad( jsAppUuid, specificVersion+"", false ) ;
    }

    /**
     * Returns the cached instance unless reload is set or none is cached. Otherwise it reads and
     * checks the stored records, replacing the cache entry either with the loaded instance or with
     * a new default one. For a version other than "*", that version's user-space record is then
     * loaded into the instance.
     */
    public static JsAppPersistentSettings tryLoad( UUID jsAppUuid, String specificVersion, boolean reload ) {
        if( jsAppUuid == null ) {
            return null ;
        }
        // A cache hit with reload false skips storage entirely, so records changed in storage by
        // other means are not seen.
        JsAppPersistentSettings rv = allJsAppPersistentSettingsRef().get( jsAppUuid ) ;
        if( reload || ( rv == null ) ) {
            rv = null ;
            JSONObject appUserSpaceAnyVersionJsonObject = null ;
            JSONObject localStorageJsonObject = null ;
            // not exists, try load
            try {
                // All three records are read before the system record is checked. The user-space
                // and local-storage records are kept whether or not the system record validates.
                appUserSpaceAnyVersionJsonObject = preferences().getStoredJsonizedData( formAppUserSpaceKeystring( jsAppUuid, JSON_USERSPACE_VALUE_VERSIONANY ) ) ;
                localStorageJsonObject = preferences().getStoredJsonizedData( formAppLocalStorageKeystring( jsAppUuid ) ) ;
                // If this read yields null, the has() call below throws a NullPointerException,
                // which the outer catch turns into the default path.
                JSONObject systemPrefsJsonObject = preferences().getStoredJsonizedData( formKeystring( jsAppUuid ) ) ;
                if( systemPrefsJsonObject.has( JSON_SUBKEY_VERSION ) && systemPrefsJsonObject.has( JSON_SUBKEY_CHKUUID ) ) {
                    // UUID.fromString throws IllegalArgumentException for text that is not a UUID,
                    // including the "" fallback, which also leads to the default path.
                    UUID chkUuid = UUID.fromString( systemPrefsJsonObject.optString( JSON_SUBKEY_CHKUUID, "" ) ) ;
                    // A record whose check UUID names another app is treated as invalid, and
                    // defaults then overwrite it.
                    if( chkUuid.equals( jsAppUuid ) ) {
                        // possibly valid in datastore
                        rv = new JsAppPersistentSettings( jsAppUuid, systemPrefsJsonObject, appUserSpaceAnyVersionJsonObject, localStorageJsonObject ) ;
                        // add to all list
                        try {
                            synchronized( allJsAppPersistentSettingsRef() ) {
                                allJsAppPersistentSettingsRef().put( jsAppUuid, rv ) ;
                            }
                        } catch( Exception ex3 ) {
                            // if fail here, not much we can do ?
                        }
                    }
                }
            } catch( Exception ex2 ) {
                // ok, so there was no (valid) existing entry; we'll create a new entry (and thus store) using default settings
            }
            // Reached on every rejected or unreadable system record. The user-space any-version
            // and local-storage records that were read are kept; missing ones become empty
            // objects. All of them are written back.
            if( rv == null ) {
                // New system defaults for this UUID; NullUuid gets the global defaults.
                JSONObject initialPrefsSettings = defaultSettings( jsAppUuid ) ;
                rv = new JsAppPersistentSettings( jsAppUuid, initialPrefsSettings, appUserSpaceAnyVersionJsonObject, localStorageJsonObject ) ;
                // The new instance is cached before it is saved, and all three writes happen while
                // holding the map lock.
                synchronized( allJsAppPersistentSettingsRef() ) {
                    // add to list
                    allJsAppPersistentSettingsRef().put( jsAppUuid, rv ) ;
                    // store, since not exists
                    rv.modifyStoredSystemPreference( "tryLoad-corrupt-recreate" ) ;
                    rv.modifyStoredAppUserSpaceAnyVersionPreference( "tryLoad-corrupt-recreate" ) ;
                    rv.modifyStoredAppLocalStoragePreference( "tryLoad-corrupt-recreate" ) ;
                }
            }
        }
        // if we haven't been asked for "any version", but a specific version, then loads its settings
        if( !specificVersion.equalsIgnoreCase( JSON_USERSPACE_VALUE_VERSIONANY ) ) {
            // This re-reads the version record from storage even on a cache hit. If the read
            // fails, the caller gets null even though the instance stays cached.
            if( !rv.loadAppUserSpaceSpecificVersionSettings( specificVersion ) ) {
                rv = null ;
            }
        }
        return rv ;
    }

    /**
     * Reloads every record of this instance from storage and writes each non-null one back. A
     * missing system record becomes the defaults, and missing user-space or local-storage records
     * become empty objects. A read that throws leaves the previous in-memory value in place.
     */
    private boolean load() {
        // This reads and saves the any-version record on its own; the block below reads it again.
        loadAppUserSpaceAnyVersionSettings() ; // load the user space data
        if( this.mJsAppUuid != null ) {
            try {
                this.mCurrentSystemSettings = preferences().getStoredJsonizedData( this.myKeyString() ) ; // load system settings
                if( this.mCurrentSystemSettings == null ) {
                    this.mCurrentSystemSettings = defaultSettings( this.mJsAppUuid ) ;
                }
            } catch( Exception ex3 ) {
                // backdata currently not existent or corrupt (?)
            }
            try {
                this.mCurrentAppUserSpaceSettingsAnyVersion = preferences().getStoredJsonizedData( this.myAppUserSpaceKeyString() ) ; // load userspace data
                if( this.mCurrentAppUserSpaceSettingsAnyVersion == null ) {
                    this.mCurrentAppUserSpaceSettingsAnyVersion = new JSONObject() ;
                }
            } catch( Exception ex4 ) {
                // this.mCurrentAppUserSpaceSettingsAnyVersion is already initialised to be an empty jsonobject; this is essentially similar behaviour
            }
            try {
                this.mCurrentAppLocalStorage = preferences().getStoredJsonizedData( this.myAppLocalStorageKeyString() ) ; // load local storage data
                if( this.mCurrentAppLocalStorage == null ) {
                    this.mCurrentAppLocalStorage = new JSONObject() ;
                }
            } catch( Exception ex4 ) {
                // keep the current local storage as it is
            }
            // Writing back makes any default-built record persistent, so the next tryLoad finds a
            // valid record.
            if( this.mCurrentSystemSettings != null ) {
                this.modifyStoredSystemPreference( "load-default-create;system" ) ;
            }
            if( this.mCurrentAppUserSpaceSettingsAnyVersion != null ) {
                this.modifyStoredAppUserSpaceAnyVersionPreference( "load-default-create;anyver" ) ;
            }
            if( this.mCurrentAppLocalStorage != null ) {
                this.modifyStoredAppLocalStoragePreference( "load-default-create;local-storage" ) ;
            }
            return false ;
        }
        return false ;
    }

    /**
     * Returns true once the stored record, or an empty object in its place, is in memory and its
     * save has been tried. It returns false for a null UUID or a failed read. The save catches its
     * own errors, so a failed write still returns true.
     */
    private boolean loadAppUserSpaceAnyVersionSettings() {
        boolean rv = false ;
        if( this.mJsAppUuid != null ) {
            try {
                JSONObject jo = preferences().getStoredJsonizedData( this.myAppUserSpaceKeyString() ) ; // load userspace data
                if( jo == null ) {
                    jo = new JSONObject() ;
                }
                this.mCurrentAppUserSpaceSettingsAnyVersion = jo ;
                this.modifyStoredAppUserSpaceAnyVersionPreference( "load-default-create;anyver" ) ;
                rv = true ;
            } catch( Exception ex ) {
            }
        }
        return rv ;
    }

    /**
     * Same pattern as the any-version loader, for the local-storage record.
     */
    private boolean loadAppLocalStorageAnyVersionSettings() {
        boolean rv = false ;
        if( this.mJsAppUuid != null ) {
            try {
                JSONObject jo = preferences().getStoredJsonizedData( formAppLocalStorageKeystring( this.mJsAppUuid ) ) ; // load local storage data
                if( jo == null ) {
                    jo = new JSONObject() ;
                }
                this.mCurrentAppLocalStorage = jo ;
                this.modifyStoredAppLocalStoragePreference( "load-default-create;anyver" ) ;
                rv = true ;
            } catch( Exception ex ) {
            }
        }
        return rv ;
    }

    /**
     * Int overload; 3 is looked up as "3".
     */
    private boolean loadAppUserSpaceSpecificVersionSettings( int specificVersion ) {
        return loadAppUserSpaceSpecificVersionSettings( specificVersion+"" ) ;
    }

    /**
     * Loads one version's user-space record into the per-version map and saves it back. Returns
     * false for a null UUID, a null version or a failed read.
     */
    private boolean loadAppUserSpaceSpecificVersionSettings( String specificVersion ) {
        boolean rv = false ;
        if( ( this.mJsAppUuid != null ) && ( specificVersion != null ) ) {
            if( specificVersion.equalsIgnoreCase( JSON_USERSPACE_VALUE_VERSIONANY ) ) {
                // this is really loading "any-version" settings
                rv = this.loadAppUserSpaceAnyVersionSettings() ;
            } else {
                try {
                    JSONObject jo = preferences().getStoredJsonizedData( this.myAppUserSpaceKeyString( specificVersion ) ) ; // load userspace data
                    if( jo == null ) {
                        jo = new JSONObject() ;
                    }
                    // Replaces whatever object was cached for this version with the stored one.
                    // The write helpers save straight after each change, so both normally match.
                    this.mCurrentAppUserSpaceSettingsPerVersion.put( specificVersion, jo ) ;
                    this.modifyStoredAppUserSpaceVersionPreference( specificVersion, "loadAppUserSpaceSpecificVersionSettings;"+specificVersion ) ;
                    rv = true ;
                } catch( Exception ex ) {
                }
            }
        }
        return rv ;
    }

    /**
     * Returns null when the setting is absent.
     */
    public static String readAppAnyVersionSetting( UUID jsAppUuid, String settingName ) {
        return JsAppPersistentSettings.readAppAnyVersionSetting( jsAppUuid, settingName, null ) ;
    }

    /**
     * Returns dfltVal when no instance is available, when the trimmed name is empty, or when the
     * key is absent. The name is trimmed, so " color " reads "color", and non-string stored values
     * come back in string form from optString.
     */
    public static String readAppAnyVersionSetting( UUID jsAppUuid, String settingName, String dfltVal ) {
        String rv = dfltVal ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid, JSON_USERSPACE_VALUE_VERSIONANY, false ) ;
        if( jsPs != null ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                rv = jsPs.mCurrentAppUserSpaceSettingsAnyVersion.optString( chkSettingName, dfltVal ) ;
            }
        }
        return rv ;
    }

    // returns previous value, or the new one if none was set
    public static String writeAppAnyVersionSetting( UUID jsAppUuid, String settingName, String value ) {
        String rv = null ;
        if( ( jsAppUuid != null ) && ( settingName != null ) && ( value != null ) ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
                if( jsPs != null ) {
                    // Instances from tryLoad already have a non-null object here; this guards
                    // instances whose field was set some other way.
                    if( jsPs.mCurrentAppUserSpaceSettingsAnyVersion == null ) {
                        jsPs.mCurrentAppUserSpaceSettingsAnyVersion = new JSONObject() ;
                    }
                    // Using the new value as the fallback gives the documented return. If "a"
                    // holds "x", writing "y" returns "x"; if "a" is absent, it returns "y".
                    rv = jsPs.mCurrentAppUserSpaceSettingsAnyVersion.optString( chkSettingName, value ) ;
                    try {
                        jsPs.mCurrentAppUserSpaceSettingsAnyVersion.put( chkSettingName, value ) ;
                    } catch( Exception ex ) {
                        // If put throws, null is returned and nothing is saved.
                        return null ;
                    }
                    // Saves the whole any-version record, not just this key.
                    jsPs.modifyStoredAppUserSpaceAnyVersionPreference( "writeAppAnyVersionSetting" ) ;
                }
            }
        }
        return rv ;
    }

     // returns value
    public static String removeAppAnyVersionSetting( UUID jsAppUuid, String settingName ) {
        String rv = null ;
        if( ( jsAppUuid != null ) && ( settingName != null ) ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
                if( jsPs != null ) {
                    if( jsPs.mCurrentAppUserSpaceSettingsAnyVersion == null ) {
                        jsPs.mCurrentAppUserSpaceSettingsAnyVersion = new JSONObject() ;
                    }
                    // Null fallback, so an absent key returns null here.
                    rv = jsPs.mCurrentAppUserSpaceSettingsAnyVersion.optString( chkSettingName, null ) ;
                    try {
                        jsPs.mCurrentAppUserSpaceSettingsAnyVersion.remove( chkSettingName ) ;
                    } catch( Exception ex ) {
                        return null ;
                    }
                    // The record is saved even when the key was absent, which rewrites it
                    // unchanged.
                    jsPs.modifyStoredAppUserSpaceAnyVersionPreference( "removeAppAnyVersionSetting" ) ;
                }
            }
        }
        return rv ;
    }

    /**
     * Same as readAppVersionSpecificSetting with a null default.
     */
    public static String readAppVersionsSpecificString( UUID jsAppUuid, int semantics_version, String settingName ) {
        return JsAppPersistentSettings.readAppVersionSpecificSetting( jsAppUuid, semantics_version, settingName, null ) ;
    }

    /**
     * Looks first in the version record, then in the any-version record, then falls back to
     * dfltVal. Example: version 2 lacks "theme" and the any-version record holds "theme" = "dark",
     * so "dark" is returned.
     */
    public static String readAppVersionSpecificSetting( UUID jsAppUuid, int semantics_version, String settingName, String dfltVal ) {
        String rv = dfltVal ;
        // This load puts the version record into the per-version map, which the lookup below
        // reads.
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid, semantics_version ) ;
        if( jsPs != null ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                String specificRv = null ;
                // A missing map entry throws a NullPointerException here, which is caught and
                // treated as not found, so the any-version record is tried.
                try { specificRv = jsPs.mCurrentAppUserSpaceSettingsPerVersion.get( semantics_version+"" ).optString( chkSettingName, null ) ; } catch( Exception ex ) { }
                if( specificRv != null ) {
                    rv = specificRv ;
                } else {
                    // The trimmed name is passed on; the nested call runs tryLoad again and finds
                    // the cached instance.
                    rv = JsAppPersistentSettings.readAppAnyVersionSetting( jsAppUuid, chkSettingName, dfltVal ) ;
                }
            }
        }
        return rv ;
    }

    public static String writeAppVersionSpecificSetting( UUID jsAppUuid, int semantics_version, String settingName, String value ) {
        String rv = null ;
        if( ( jsAppUuid != null ) && ( settingName != null ) && ( value != null ) ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid, semantics_version ) ;
                if( jsPs != null ) {
                    String semantics_version_str = semantics_version+"" ;
                    // tryLoad has normally put this entry; the empty object covers a missing
                    // entry.
                    JSONObject jo = jsPs.mCurrentAppUserSpaceSettingsPerVersion.get( semantics_version_str ) ;
                    if( jo == null ) {
                        jo = new JSONObject() ;
                    }
                    // Same return rule as writeAppAnyVersionSetting: the previous value if
                    // present, otherwise the new one.
                    rv = jo.optString( chkSettingName, value ) ;
                    try {
                        jo.put( chkSettingName, value ) ;
                    } catch( Exception ex ) {
                        return null ;
                    }
                    // The object must be in the map before the save, since
                    // modifyStoredAppUserSpaceVersionPreference reads it from there.
                    jsPs.mCurrentAppUserSpaceSettingsPerVersion.put( semantics_version_str, jo ) ;
                    jsPs.modifyStoredAppUserSpaceVersionPreference( semantics_version_str, "writeAppVersionSpecificSetting" ) ;
                }
            }
        }
        return rv ;
    }

    // returns value
    public static String removeAppVersionSpecificSetting( UUID jsAppUuid, int semantics_version, String settingName ) {
        String rv = null ;
        if( ( jsAppUuid != null ) && ( settingName != null ) ) {
            String chkSettingName = settingName.trim() ;
            if( !chkSettingName.isEmpty() ) {
                JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid, semantics_version ) ;
                if( jsPs != null ) {
                    String semantics_version_str = semantics_version+"" ;
                    JSONObject jo = jsPs.mCurrentAppUserSpaceSettingsPerVersion.get( semantics_version_str ) ;
                    if( jo == null ) {
                        jo = new JSONObject() ;
                    }
                    // optString without a fallback returns "" for an absent key, so this method
                    // returns "" where removeAppAnyVersionSetting returns null.
                    rv = jo.optString( chkSettingName ) ;
                    try {
                        jo.remove( chkSettingName ) ;
                    } catch( Exception ex ) {
                        return null ;
                    }
                    jsPs.mCurrentAppUserSpaceSettingsPerVersion.put( semantics_version_str, jo ) ;
                    // The version number is added to the trace tag, for example
                    // "removeAppVersionSpecificSetting;3".
                    jsPs.modifyStoredAppUserSpaceVersionPreference( semantics_version_str, "removeAppVersionSpecificSetting;"+semantics_version ) ;
                }
            }
        }
        return rv ;
    }

    /**
     * Int overload without reload.
     */
    public static JSONObject getAppUserSpacePreferencesForVersion( UUID jsAppUuid, int semantics_version ) {
        return getAppUserSpacePreferencesForVersion( jsAppUuid, semantics_version+"", false ) ;
    }

    /**
     * For a specific version, tryLoad loads the record and the call below reads it from storage a
     * second time before the map entry is returned. The result is the cached JSONObject itself, so
     * edits to it change the in-memory settings but are only saved by a later modifyStored call.
     */
    public static JSONObject getAppUserSpacePreferencesForVersion( UUID jsAppUuid, String semantics_version, boolean reload ) {
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid, semantics_version, reload ) ;
        JSONObject rv = ( ( jsPs != null ) && jsPs.loadAppUserSpaceSpecificVersionSettings( semantics_version ) ? jsPs.mCurrentAppUserSpaceSettingsPerVersion.get( semantics_version ) : null ) ;
        return rv ;
    }

    /**
     * Unlike the user-space helpers, the key is used exactly as given, without trimming. Any
     * exception keeps the default value.
     */
    public static String readLocalStoragePreference( UUID jsAppUuid, String keyName, String dfltSettingValueReturn ) {
        String rv = dfltSettingValueReturn ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            try {
                rv = jsPs.mCurrentAppLocalStorage.optString( keyName, dfltSettingValueReturn ) ;
            } catch( Exception ex ) {
                // pass
            }
        }
        return rv ;
    }

    /**
     * Returns the whole local-storage object as JSON text, for example {"k":"v"}, or an empty
     * string when tryLoad gives no instance, as for a null UUID.
     */
    public static String readLocalStoragePreferences( UUID jsAppUuid ) {
        String rv = new String() ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            rv = jsPs.mCurrentAppLocalStorage.toString() ;
        }
        return rv ;
    }

    // returns previous value set, or the new one if none was set
    public static String writeLocalStoragePreference( UUID jsAppUuid, String keyName, String value ) {
        String rv = null ;
        // A null UUID, key or value returns null without loading anything.
        if( ( jsAppUuid == null ) || ( keyName == null ) || ( value == null ) ) {
            return rv ;
        }
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs == null ) {
            return rv ;
        }
        if( jsPs != null ) {
            // If local storage were null, nothing would be written and null returned; tryLoad
            // instances always have an object here.
            if( jsPs.mCurrentAppLocalStorage != null ) {
                JSONObject jo = jsPs.mCurrentAppLocalStorage ;
                // Returns the previous value if one was present, otherwise the new one, as in the
                // user-space writers.
                rv = jo.optString( keyName, value ) ;
                try {
                    jo.put( keyName, value ) ;
                    jsPs.mCurrentAppLocalStorage = jo ;
                } catch( Exception ex ) {
                    return null ;
                }
                // Saves the whole local-storage record.
                jsPs.modifyStoredAppLocalStoragePreference( "writeLocalStoragePreference" ) ;
            }
        }
        return rv ;
    }

    // returns removed value, if any
    public static String clearLocalStoragePreference( UUID jsAppUuid, String keyName ) {
        String rv = null ;
        if( ( jsAppUuid != null ) && ( keyName != null ) ) {
            JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
            if( jsPs != null ) {
                if( jsPs.mCurrentAppLocalStorage == null ) {
                    jsPs.mCurrentAppLocalStorage = new JSONObject() ;
                }
                // A null fallback, so an absent key yields null while the remove and save still
                // run.
                rv = jsPs.mCurrentAppLocalStorage.optString( keyName, null ) ;
                try {
                    jsPs.mCurrentAppLocalStorage.remove( keyName ) ;
                } catch( Exception ex ) {
                    return null ;
                }
                jsPs.modifyStoredAppLocalStoragePreference( "clearLocalStoragePreference" ) ;
            }
        }
        return rv ;
    }

    /**
     * Replaces local storage with an empty object and saves it, so the stored record becomes {}.
     */
    public static void clearLocalStoragePreferences( UUID jsAppUuid ) {
        if( jsAppUuid != null ) {
            JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
            if( jsPs != null ) {
                jsPs.mCurrentAppLocalStorage = new JSONObject() ;
                jsPs.modifyStoredAppLocalStoragePreference( "clearLocalStoragePreferences" ) ;
            }
        }
        return ;
    }

    /**
     * False for a null UUID; for any other UUID, a missing record is first created with defaults,
     * and those have enabled set to true.
     */
    public static boolean queryAppEnabled( UUID jsAppUuid ) {
        boolean rv = false ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            rv = jsPs.queryEnabled() ;
        }
        return rv ;
    }

    /**
     * Walks only the instances already in the shared map, so apps that tryLoad has not yet loaded
     * in this process are left out.
     */
    public static Set<UUID> queryAllEnabled() {
        Set<UUID> rv = new HashSet<UUID>() ;
        synchronized( allJsAppPersistentSettingsRef() ) {
            for( Map.Entry<UUID,JsAppPersistentSettings> kv : JsAppPersistentSettings.allJsAppPersistentSettingsRef().entrySet() ) {
                JsAppPersistentSettings val = kv.getValue() ;
                if( ( val != null ) && val.queryEnabled() ) {
                    rv.add( kv.getKey() ) ;
                }
            }
        }
        return rv ;
    }

    /**
     * Returns the flag read back after setting it, so true shows that the in-memory record now
     * says enabled.
     */
    public static boolean setAppEnabled( UUID jsAppUuid ) {
        boolean rv = false ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            jsPs.setEnabled() ;
            rv = jsPs.queryEnabled() ;
        }
        return rv ;
    }

    /**
     * Returns the flag read back after clearing it, so success shows as false.
     */
    public static boolean setAppDisabled( UUID jsAppUuid ) {
        boolean rv = false ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            jsPs.setDisabled() ;
            rv = jsPs.queryEnabled() ;
        }
        return rv ;
    }

    /**
     * The global entry is loaded through tryLoad like any app, under NullUuid.
     */
    public static boolean setSystemGlobalLaunchOnMessage() {
        return JsAppPersistentSettings.setAppLaunchOnMessage( JsAppPersistentSettings.NullUuid ) ;
    }

    public static boolean setSystemGlobalDoNotLaunchOnMessage() {
        return JsAppPersistentSettings.setAppDoNotLaunchOnMessage( JsAppPersistentSettings.NullUuid ) ;
    }

    /**
     * Refuses a null UUID and NullUuid, so the global entry cannot be set to NotDeclared here.
     * Returns true when the read-back value is NotDeclared.
     */
    public static boolean unsetAppLaunchOnMessage( UUID jsAppUuid ) {
        boolean rv = false ;
        if( ( jsAppUuid != null ) && !jsAppUuid.equals( JsAppPersistentSettings.NullUuid ) ) {
            JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
            if( jsPs != null ) {
                jsPs.unsetLaunchOnMessage() ;
                rv = jsPs.queryLaunchOnMessage().equals( JsAppPersistentSettings.LaunchOnMessageSettingE.NotDeclared ) ;
            }
        }
        return rv ;
    }

    /**
     * Returns true when the value read back is Yes.
     */
    public static boolean setAppLaunchOnMessage( UUID jsAppUuid ) {
        boolean rv = false ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            jsPs.setLaunchOnMessage() ;
            rv = jsPs.queryLaunchOnMessage().equals( JsAppPersistentSettings.LaunchOnMessageSettingE.Yes ) ;
        }
        return rv ;
    }

    /**
     * Returns true when the value read back is No.
     */
    public static boolean setAppDoNotLaunchOnMessage( UUID jsAppUuid ) {
        boolean rv = false ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            jsPs.setDoNotLaunchOnMessage() ;
            rv = jsPs.queryLaunchOnMessage().equals( JsAppPersistentSettings.LaunchOnMessageSettingE.No ) ;
        }
        return rv ;
    }

    /**
     * A global entry that is missing is created with the launch choice No.
     */
    public static JsAppPersistentSettings.LaunchOnMessageSettingE querySystemGlobalLaunchOnMessage() {
        return JsAppPersistentSettings.queryAppLaunchOnMessage( JsAppPersistentSettings.NullUuid ) ;
    }

    /**
     * _INVALID_ is returned only when tryLoad gives no instance, as for a null UUID.
     */
    public static JsAppPersistentSettings.LaunchOnMessageSettingE queryAppLaunchOnMessage( UUID jsAppUuid ) {
        JsAppPersistentSettings.LaunchOnMessageSettingE rv = JsAppPersistentSettings.LaunchOnMessageSettingE._INVALID_ ;
        JsAppPersistentSettings jsPs = JsAppPersistentSettings.tryLoad( jsAppUuid ) ;
        if( jsPs != null ) {
            rv = jsPs.queryLaunchOnMessage() ;
        }
        return rv ;
    }

    public void setLaunchOnMessage() {
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.Yes ) ;
                } catch( Exception ex ) {
                }
            }
        } else {
            // The enum constant is stored as given and written out by its name, which
            // queryLaunchOnMessage later parses with valueOf.
            try {
                this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.Yes ) ;
            } catch( Exception ex ) {
            }
        }
        this.modifyStoredSystemPreference( "setLaunchOnMessage" ) ;
        return ;
    }

    /**
     * Same as setLaunchOnMessage, storing No.
     */
    public void setDoNotLaunchOnMessage() {
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.No ) ;
                } catch( Exception ex ) {
                }
            }
        } else {
            try {
                this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.No ) ;
            } catch( Exception ex ) {
            }
        }
        this.modifyStoredSystemPreference( "setDoNotLaunchOnMessage" ) ;
        return ;
    }

    /**
     * Same as setLaunchOnMessage, storing NotDeclared.
     */
    public void unsetLaunchOnMessage() {
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.NotDeclared ) ;
                } catch( Exception ex ) {
                }
            }
        } else {
            try {
                this.mCurrentSystemSettings.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.NotDeclared ) ;
            } catch( Exception ex ) {
            }
        }
        this.modifyStoredSystemPreference( "unsetLaunchOnMessage" ) ;
        return ;
    }

    /**
     * Sets the boolean "enabled" field to true and saves the system record.
     */
    public void setEnabled() {
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    this.mCurrentSystemSettings.put( JSON_SUBKEY_ENABLED, true ) ;
                } catch( Exception ex ) {
                }
            }
        } else {
            try {
                this.mCurrentSystemSettings.put( JSON_SUBKEY_ENABLED, true ) ;
            } catch( Exception ex ) {
            }
        }
        this.modifyStoredSystemPreference( "setEnabled" ) ;
        return ;
    }

    /**
     * Sets the boolean "enabled" field to false and saves the system record.
     */
    public void setDisabled() {
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    this.mCurrentSystemSettings.put( JSON_SUBKEY_ENABLED, false ) ;
                } catch( Exception ex ) {
                }
            }
        } else {
            try {
                this.mCurrentSystemSettings.put( JSON_SUBKEY_ENABLED, false ) ;
            } catch( Exception ex ) {
            }
        }
        this.modifyStoredSystemPreference( "setDisabled" ) ;
        return ;
    }

    /**
     * optBoolean gives false for a missing key or a value it cannot read as a boolean; the strings
     * "true" and "false" are also accepted.
     */
    public boolean queryEnabled() {
        boolean rv = false ;
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                rv = this.mCurrentSystemSettings.optBoolean( JSON_SUBKEY_ENABLED, false ) ;
            }
        } else {
            rv = this.mCurrentSystemSettings.optBoolean( JSON_SUBKEY_ENABLED, false ) ;
        }
        return rv ;
    }

    /**
     * Reads the stored name and maps it back to a constant. A missing key makes getString throw,
     * and an unknown name makes valueOf throw; both give NotDeclared. Example: stored "Yes" gives
     * Yes, while a stored value of "maybe" gives NotDeclared.
     */
    public LaunchOnMessageSettingE queryLaunchOnMessage() {
        JsAppPersistentSettings.LaunchOnMessageSettingE rv = null ;
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                try {
                    rv = JsAppPersistentSettings.LaunchOnMessageSettingE.valueOf( this.mCurrentSystemSettings.getString( JSON_SUBKEY_LAUNCHONMESSAGE ) );
                    if( rv != null ) {
                        return rv ;
                    }
                } catch( Exception ex ) {
                }
            }
            rv = JsAppPersistentSettings.LaunchOnMessageSettingE.NotDeclared ;
        } else {
            try {
                rv = JsAppPersistentSettings.LaunchOnMessageSettingE.valueOf( this.mCurrentSystemSettings.getString( JSON_SUBKEY_LAUNCHONMESSAGE ) ) ;
                if( rv != null ) {
                    return rv ;
                }
            } catch( Exception ex ) {
                // In this branch the failure is logged before falling back; the branch above is
                // silent.
                DebugUtils.logException( ex ) ;
            }
            rv = JsAppPersistentSettings.LaunchOnMessageSettingE.NotDeclared ;
        }
        return rv ;
    }

    /**
     * Returns the "v" field of the system record, or 0 when it is absent or not numeric; default
     * records hold MY_VER.
     */
    public int queryRecordVersion() {
        int rv = 0 ;
        if( this.mCurrentSystemSettings == null ) {
            if( this.load() ) {
                rv = this.mCurrentSystemSettings.optInt( JSON_SUBKEY_VERSION, 0 ) ;
            }
        } else {
            rv = this.mCurrentSystemSettings.optInt( JSON_SUBKEY_VERSION, 0 ) ;
        }
        return rv ;
    }

    /**
     * Builds a new preferences wrapper on the application context for every read or write; no
     * instance is kept.
     */
    private static PebblePreferences preferences() {
        return new PebblePreferences( PebbleApplication.getAppContext() ) ;
    }

    /**
     * Defaults for the global entry: the check UUID is NullUuid's string form, the version is
     * MY_VER, enabled is true and launch-on-message is No. Returns null only if a put throws.
     */
    private static JSONObject defaultSystemGlobalSettings() {
        JSONObject rv ;
        try {
            rv = new JSONObject() ;
            rv.put( JSON_SUBKEY_CHKUUID, new UUID( (long) 0, (long) 0 ).toString() ) ;
            rv.put( JSON_SUBKEY_VERSION, MY_VER ) ;
            rv.put( JSON_SUBKEY_ENABLED, true ) ;
            rv.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.No ) ;
        } catch( Exception ex ) {
            rv = null ;
        }
        return rv ;
    }

    /**
     * A null UUID and NullUuid both get the global defaults. Any other app gets its own UUID as
     * the check value, so the record passes tryLoad's check the next time it is read.
     */
    private static JSONObject defaultSettings( UUID jsAppUuid ) {
        JSONObject rv ;
        if( jsAppUuid == null ) {
            rv = JsAppPersistentSettings.defaultSystemGlobalSettings() ;
        } else {
            if( jsAppUuid.equals( JsAppPersistentSettings.NullUuid ) ) {
                rv = JsAppPersistentSettings.defaultSystemGlobalSettings() ;
            } else {
                try {
                    rv = new JSONObject() ;
                    rv.put( JSON_SUBKEY_CHKUUID, jsAppUuid.toString() ) ;
                    rv.put( JSON_SUBKEY_VERSION, MY_VER ) ;
                    rv.put( JSON_SUBKEY_ENABLED, true ) ;
                    rv.put( JSON_SUBKEY_LAUNCHONMESSAGE, JsAppPersistentSettings.LaunchOnMessageSettingE.No ) ;
                } catch( Exception ex ) {
                    rv = null ;
                }
            }
        }
        return rv ;
    }

    /**
     * For a UUID u the key is "JsAppPersistentSettings_" followed by u's string form; a null UUID
     * leaves only the prefix.
     */
    private static String formKeystring( UUID jsAppUuid ) {
        return MASTER_PREF_KEY + ( jsAppUuid == null ? "" : jsAppUuid.toString() ) ;
    }

    /**
     * No separator follows the prefix. With version "3" the key is "app_settings_storage", then
     * the UUID, then "_3"; the any-version key ends in "_*".
     */
    private static String formAppUserSpaceKeystring( UUID jsAppUuid, String appVersion ) {
        return JSON_MASTER_USERSPACE_KEY + ( jsAppUuid == null ? "" : jsAppUuid.toString() ) + "_" + appVersion ;
    }

    /**
     * "hls_" followed by the UUID, or just "hls_" for a null UUID.
     */
    private static String formAppLocalStorageKeystring( UUID jsAppUuid ) {
        return JSON_MASTER_LOCAL_STORAGE_KEY + ( jsAppUuid == null ? "" : jsAppUuid.toString() ) ;
    }

    private String myKeyString() {
        return JsAppPersistentSettings.formKeystring( this.mJsAppUuid ) ;
    }

    /**
     * The key of this instance's any-version user-space record.
     */
    private String myAppUserSpaceKeyString() {
        return JsAppPersistentSettings.formAppUserSpaceKeystring( this.mJsAppUuid, JsAppPersistentSettings.JSON_USERSPACE_VALUE_VERSIONANY ) ;
    }

    private String myAppUserSpaceKeyString( int appVersion ) {
        return this.myAppUserSpaceKeyString( appVersion+"" ) ;
    }

    /**
     * A null version maps to the any-version key.
     */
    private String myAppUserSpaceKeyString( String appVersion ) {
        return JsAppPersistentSettings.formAppUserSpaceKeystring( this.mJsAppUuid, appVersion == null ? JsAppPersistentSettings.JSON_USERSPACE_VALUE_VERSIONANY : appVersion ) ;
    }

    private String myAppLocalStorageKeyString() {
        return JsAppPersistentSettings.formAppLocalStorageKeystring( this.mJsAppUuid ) ;
    }

    /**
     * Saves without a trace tag, so a failure is logged without context data.
     */
    public void modifyStoredSystemPreference() {
        this.modifyStoredSystemPreference( null ) ;
    }
    /**
     * Writes the in-memory system record under this app's key. Failures are logged with the trace
     * tag and not thrown, so callers cannot tell a save failed.
     */
    public void modifyStoredSystemPreference( String traceContextData ) {
        try {
            preferences().setJsonizedData( this.myKeyString(), this.mCurrentSystemSettings ) ;
        } catch( Exception ex ) {
            if( traceContextData == null ) {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified setting (no trace context data provided); exc = "+ex.getMessage() ) ;
            } else {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified setting; trace context data = "+traceContextData+"; exc = "+ex.getMessage() ) ;
            }
        }
        return ;
    }

    public void modifyStoredAppUserSpaceAnyVersionPreference() {
        this.modifyStoredAppUserSpaceAnyVersionPreference( null ) ;
    }
    /**
     * Writes the any-version user-space record under its "*" key; failures are only logged.
     */
    public void modifyStoredAppUserSpaceAnyVersionPreference( String traceContextData ) {
        try {
            preferences().setJsonizedData( this.myAppUserSpaceKeyString(), this.mCurrentAppUserSpaceSettingsAnyVersion ) ;
        } catch( Exception ex ) {
            if( traceContextData == null ) {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified setting (no trace context data provided); exc = "+ex.getMessage() ) ;
            } else {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified setting; trace context data = "+traceContextData+"; exc = "+ex.getMessage() ) ;
            }
        }
        return ;
    }

    /**
     * Saves the object cached in the per-version map for this version string, so the entry must be
     * put in the map before calling, as the version writers do. Failures are only logged.
     */
    public void modifyStoredAppUserSpaceVersionPreference( String semantics_version_str, String traceContextData ) {
        try {
            JSONObject modifiedJo = this.mCurrentAppUserSpaceSettingsPerVersion.get( semantics_version_str ) ;
            preferences().setJsonizedData( this.myAppUserSpaceKeyString( semantics_version_str ), modifiedJo ) ;
        } catch( Exception ex ) {
            if( traceContextData == null ) {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified per-version app setting (no trace context data provided); exc = "+ex.getMessage() ) ;
            } else {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified per-version app setting; trace context data = "+traceContextData+"; exc = "+ex.getMessage() ) ;
            }
        }
        return ;
    }

    public void modifyStoredAppLocalStoragePreference() {
        this.modifyStoredAppLocalStoragePreference( null ) ;
    }
    /**
     * Writes the local-storage record under its key; failures are only logged.
     */
    public void modifyStoredAppLocalStoragePreference( String traceContextData ) {
        try {
            preferences().setJsonizedData( this.myAppLocalStorageKeyString(), this.mCurrentAppLocalStorage ) ;
        } catch( Exception ex ) {
            if( traceContextData == null ) {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified local storage setting (no trace context data provided); exc = "+ex.getMessage() ) ;
            } else {
                DebugUtils.dlog( this.getClass().getSimpleName(), "Failed to store modified local storage setting; trace context data = "+traceContextData+"; exc = "+ex.getMessage() ) ;
            }
        }
        return ;
    }

} ;
