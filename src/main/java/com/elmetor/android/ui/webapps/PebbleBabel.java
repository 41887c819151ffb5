/*
 * Translates between JSON documents used by web apps and Pebble app-message dictionaries, in both
 * directions. translateToAppMessage parses a JSON string and pulls out top-level names that are
 * decimal integers. It builds typed JsonField objects for the remaining members through a
 * JsonFragmentApp that uses the per-instance app key table, then emits one PebbleMessage.
 * translateToJsonObject decodes bytes into a dictionary, trying binary first and then JSON text,
 * and maps each tuple's integer key back to a name. Named members with no app mapping are left out
 * on the way in, and unmapped tuple keys fall back to their number on the way back; either
 * direction refuses a parseable uuid argument that differs from the active app uuid. Static
 * helpers gather push-message and app-info JSON fragments into block holders, and a static table
 * gives integer keys to the push fields read by the Info, Actions, Metadata and Ui fragments.
 */
package com.elmetor.android.ui.webapps;

import com.elmetor.android.comm.message.AppMessages;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.util.collections.BinaryPebbleDictionary;
import com.elmetor.android.util.collections.JsonPebbleDictionary;
import com.elmetor.android.util.collections.PebbleDictionary;
import com.elmetor.android.util.collections.PebbleTuple;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries its own app key table and active app uuid, while the push-message key
 * table and the block-gathering helpers are static and shared by all instances; JsonFragmentApp is
 * an inner class so that it can reach the enclosing instance's app key table.
 */
public class PebbleBabel
{

    // push messages are split into blocks, each with its own fixed set of keys:
    //    -- info
    //         -- app, sent_at, sent_at_timezone, source
    //    -- actions
    //         -- expires_at, on_ok, on_cancel, on_delivery, on_read, on_deleted, on_delivery_failure, on_expiration
    //    -- metadata
    //         -- from, to, account, time, timezone, location_name, location_lat,
    //            location_lon, location_radius, priority
    //    -- ui
    //         -- badge, title, short_body, body, small_icon, large_icon, image, ok_label, cancel_label, vibrate
    //    -- app
    //         -- default (generic) json object
    public static class PushMessageBlocks
    {
        /**
         * Each block stays null until a fragment carrying the matching top-level key is appended;
         * a later fragment with the same key replaces the whole object rather than merging its
         * members into the earlier one.
         */
        public JSONObject infoBlock     = null;
        public JSONObject actionsBlock  = null;
        public JSONObject metadataBlock = null;
        public JSONObject uiBlock       = null;
        public JSONObject appBlock      = null;
        
        public PushMessageBlocks()
        {
            
        }
    }
    /**
     * No key table built in this class hands out zero: push-message keys begin at 10, app info
     * keys at 1000 and app keys at 2000 once offset.
     */
    protected static final int INVALID_INT_KEY_VALUE = 0;
    /**
     * Each push block takes consecutive keys from its start value in the order of its name array,
     * so info runs 10 to 13, actions 100 to 107, metadata 200 to 209 and ui 300 to 309; a block
     * that grew past the gap to the next start, such as info beyond 90 names, would collide with
     * the following block.
     */
    protected static final int START_KEY_VALUE_PUSHMSG_INFOBLOCK    = 10;
    protected static final int START_KEY_VALUE_PUSHMSG_ACTIONBLOCK  = 100;
    protected static final int START_KEY_VALUE_PUSHMSG_METADATABLOCK    = 200;
    protected static final int START_KEY_VALUE_PUSHMSG_UIBLOCK      = 300;
    /**
     * initMappingsForPushMessages gives the app block no fixed keys, so every push key it assigns
     * stays below this value.
     */
    protected static final int START_KEY_VALUE_PUSHMSG_APPBLOCK     = 400;
    /**
     * Starts at the ui block's first key and is overwritten by initMappingsForPushMessages with
     * the last ui key; static fields initialize in textual order, so this 300 is set first and
     * becomes 309 (300 plus ten ui names, minus one) when the translator table further down is
     * built.
     */
    protected static int GREATEST_HARDCODED_KEY_VALUE = START_KEY_VALUE_PUSHMSG_UIBLOCK;

    // copies every recognized top-level JSON block into the matching field of the PushMessageBlocks
    // being passed in; data may arrive in any order and in any number of fragments, later blocks
    // simply replace earlier ones.
    public static PushMessageBlocks appendNewDataToPushMessageBlocks(PushMessageBlocks appendTo, String NewDataInJsonStringFormat)
    {
        // A null holder is replaced by a fresh one, so a caller may start with null and keep
        // feeding the returned holder back in.
        if (appendTo == null)
            appendTo = new PushMessageBlocks();
        
        try
        {
            // Unparsable input lands in the outer catch, leaving the holder exactly as it came in.
            JSONObject nwJObj = new JSONObject(NewDataInJsonStringFormat);

            for(Iterator<String> iter = nwJObj.keys(); iter.hasNext(); )
            {
                // The per-key try lets a block whose value is not a JSON object be skipped while
                // the remaining blocks are still taken; top-level keys other than the five block
                // names are ignored.
                try
                {
                    String s = iter.next();
                    
                    if (s.equals("info"))
                        appendTo.infoBlock = nwJObj.getJSONObject("info");
                    else if (s.equals("actions"))
                        appendTo.actionsBlock = nwJObj.getJSONObject("actions");
                    else if (s.equals("metadata"))
                        appendTo.metadataBlock = nwJObj.getJSONObject("metadata");
                    else if (s.equals("ui"))
                        appendTo.uiBlock = nwJObj.getJSONObject("ui");
                    else if (s.equals("app"))
                        appendTo.appBlock = nwJObj.getJSONObject("app");
                }
                catch (Exception invalidall)
                {
                    ;
                }
            }
        }
        catch (Exception invalidall)
        {
            ;
        }
        
        // The holder returned is the one passed in, or the new one when null was given.
        return appendTo;
    }

    /*
     *  uuid
     *  shortName
     *  longName
     *  versionLabel
     *  versionCode
     *  keys
     */
    public static class AppInfoBlocks
    {
        /**
         * keysUpdateSerial begins at Long.MIN_VALUE and rises by one for every keys object stored,
         * so the first stored key map makes it MIN_VALUE + 1; comparing two readings shows whether
         * a key map arrived in between, even if its content did not change.
         */
        public JSONObject infoBlock        = null;
        public JSONObject keysMapBlock     = null;
        public long       keysUpdateSerial = Long.MIN_VALUE;
        
        public AppInfoBlocks()
        {
            
        }
    }

    /**
     * The order here fixes the app info keys built in initMappingsForAppSpecificMessages: uuid
     * 1000, shortName 1001, longName 1002, versionLabel 1003, versionCode 1004. Being static, it
     * is set before any instance field initializer reads it.
     */
    protected static String[] sAppInfoFixedKeys = initAppInfoFixedKeys();
    protected static String[] initAppInfoFixedKeys()
    {
        return new String[] { "uuid", "shortName", "longName", "versionLabel", "versionCode" };
    }
    
    // incomplete appinfo data is accepted as well; the blocks are filled in as the data arrives.
    public static AppInfoBlocks appendNewDataToAppInfoBlocks(AppInfoBlocks appendTo, String NewDataInJsonStringFormat)
    {
        if (appendTo == null)
            appendTo = new AppInfoBlocks();
        
        try
        {
            JSONObject nwJObj = new JSONObject(NewDataInJsonStringFormat);
            Iterator<String> iter = nwJObj.keys();

            // the fixed keys sit in the root object next to the appended keys, so they are
            // gathered into a separate info block
            if (nwJObj.has("uuid"))
            {
                // A root object carrying uuid replaces any earlier info block with a fresh one
                // holding only those fixed keys present in this fragment; fixed keys from earlier
                // fragments are not carried over.
                appendTo.infoBlock = new JSONObject();
                
                for (String s : sAppInfoFixedKeys)
                {
                    if (nwJObj.has(s))
                        appendTo.infoBlock.put(s, nwJObj.get(s));
                }
            }

            while(iter.hasNext())
            {
                try
                {
                    String s = iter.next();
                    
                    // A nested info object is only taken when no info block exists yet, so a
                    // root-level uuid in the same fragment, handled above, or an info block from
                    // an earlier fragment takes precedence over it.
                    if (s.equals("info") && appendTo.infoBlock == null)
                        appendTo.infoBlock = nwJObj.getJSONObject("info");
                    else if (s.equals("keys") || s.equals("app_keys") || s.equals("appKeys"))
                    {
                        // Three spellings of the key map are accepted; if one fragment holds more
                        // than one, whichever the iteration reaches last is kept and each stored
                        // one bumps the serial. A value that is not an object throws before the
                        // assignment, so it is skipped without touching the serial.
                        appendTo.keysMapBlock = nwJObj.getJSONObject(s);
                        appendTo.keysUpdateSerial++;
                    }
                }
                catch (Exception invalidall)
                {
                    ;
                }
            }
        }
        catch (Exception invalidall)
        {
            // On a parse failure only the exception message is printed to standard output, and the
            // holder is returned as it came in.
            System.out.println(invalidall.getMessage());
        }
        
        return appendTo;
    }

    
    
    /**
     * Per-instance table from section name to a name-to-int key map; it starts with only the info
     * section and gains a keys section through addAppMappings. The map object itself is the lock
     * used by clearAppMappings and addAppMappings, so it must stay the same object for the
     * lifetime of the instance.
     */
    protected Map<String, Map<String, Integer>> mStringToIntKeyTranslatorForAppSpecificMessages = initMappingsForAppSpecificMessages();

    protected void keyBlockFromAutoIndexTypeKeysSpec(JSONArray autoKeyEntries)
    {
        // the array holds an unordered list of key names; they are sorted by their encoded
        // byte sequences rather than by their characters
        ArrayList<String> keysList = new ArrayList<String>();
        
        // An entry that cannot be read as a string is dropped rather than stopping the collection.
        for (int ki = 0; ki < autoKeyEntries.length(); ki++)
        {
            try
            {
                keysList.add(autoKeyEntries.getString(ki));
            }
            catch (Exception invalidall)
            {
                ;
            }
        }
        
        // The sort compares UTF-8 bytes as signed Java bytes, so for plain ASCII names the result
        // matches character order, for example "Z" (90) before "a" (97).
        Collections.sort(keysList, new StringAsBinarySequenceComparator());
    }

    /**
     * Orders strings by their UTF-8 encodings rather than by their UTF-16 chars, which can give a
     * different order for characters outside plain ASCII.
     */
    protected class StringAsBinarySequenceComparator implements Comparator<String>
    {
        @Override
        public int compare(String lhs, String rhs) {
            if (lhs == null || rhs == null)
            {
                return -1;
            }
            
            byte[] lhsBytes = null;
            byte[] rhsBytes = null;
            
            try
            {
                lhsBytes = lhs.getBytes("UTF-8");
                rhsBytes = rhs.getBytes("UTF-8");
            }
            catch (Exception invalidall)
            {
                ;
            }
            
            if (lhsBytes == null || rhsBytes == null)
                return -1;
            
            return cmp(lhsBytes, rhsBytes);
        }
        
        /**
         *
         * Compares two byte arrays lexicographically.
         */
        private int cmp(byte[] a, byte[] b) {
            // Two empty arrays are equal, and an empty array sorts before any non-empty one.
            if (a.length == 0 && b.length == 0) {
                return 0;
            }
            int i;
            if (a.length == 0) {
                return -1;
            }
            if (b.length == 0) {
                return 1;
            }
            // Bytes are compared as signed values, so any byte of 0x80 or above ranks below ASCII:
            // "é" encodes as 0xC3 0xA9, 0xC3 is -61 as a Java byte, and so "é" sorts before "a"
            // (97).
            int lim = Math.min(a.length, b.length);
            for (i = 0; i < lim; i++) {
                if (a[i] == b[i]) {
                    continue;
                } else {
                    return (a[i] > b[i])?(1):(-1);
                }
            }
            // With an equal common prefix the shorter array comes first: "ab" against "abc" has
            // lim 2, a is used up and b is not, giving -1; equal lengths give 0.
            if (a.length <= lim) {
                return (b.length <= lim) ? (0) : (-1);
            } else {
                return 1;
            }
        }

        /**
         * Equality is by identity only, so two separate comparator instances never count as equal.
         */
        @Override
        public boolean equals(Object object) {
            return (object == this);
        }
    }
    
    /**
     * Returns null when the holder or its info block is missing, when the info block has no uuid
     * string, or when that string does not parse, since UUID.fromString throws on malformed text
     * and the catch swallows it.
     */
    public static UUID whatIsTheAppUuidInsideTheBlock(AppInfoBlocks fromHere)
    {
        UUID appUuid = null;
        
        if (fromHere != null && fromHere.infoBlock != null)
        {
            try
            {
                String uuidStr = fromHere.infoBlock.optString("uuid", null);
                
                if (uuidStr != null)
                    appUuid = UUID.fromString(uuidStr);
            }
            catch (Exception invalidall)
            {
                ;
            }
        }
        
        return appUuid;
    }

    /**
     * False whenever no uuid can be read from the block; a null uuid to compare also gives false,
     * since UUID.equals returns false for null.
     */
    public static boolean isEqualToAppUuidInsideTheBlock(AppInfoBlocks fromHere, UUID appUuidToCompare)
    {
        boolean iseq = false;
        
        try
        {
            UUID insideUuid = whatIsTheAppUuidInsideTheBlock(fromHere);
            if (insideUuid != null)
                iseq = insideUuid.equals(appUuidToCompare);
        }
        catch (Exception invalidall)
        {
            ;
        }
        
        return iseq;
    }

    /**
     * Switches the active app only when the block names a uuid that differs from the current one.
     * After a switch it returns what setAsActiveAppUuid hands back, the uuid active before the
     * switch; otherwise it returns the unchanged current uuid, including when the block has no
     * uuid.
     */
    public UUID updateActiveAppUuidToAppUuidInsideTheBlock(AppInfoBlocks fromHere)
    {
        UUID insideUuid = whatIsTheAppUuidInsideTheBlock(fromHere);
        UUID currentActive = currentActiveAppUuid();
        
        if (insideUuid != null && ( (currentActive == null) || (!currentActive.equals(insideUuid)) ) )
            currentActive = setAsActiveAppUuid(insideUuid);
        
        return currentActive;
    }


    
    /**
     * Builds the static push-message key table: each section name maps to its own name-to-int map,
     * with keys numbered consecutively from the block's start constant in array order. From the
     * arrays below, "on_ok" is 101, "priority" 209 and "vibrate" 309.
     */
    protected static Map<String, Map<String, Integer>> initMappingsForPushMessages()
    {
        Map<String, Map<String, Integer>> topM = new HashMap<String, Map<String, Integer>>();
        
        int nextKey;
        Map<String, Integer> subM;
        
        String infoBlockKeys[] = new String[] {
                "app",
                "sent_at",
                "sent_at_timezone",
                "source"
        };
            
        String actionsBlockKeys[] = new String[] {
                "expires_at",
                "on_ok",
                "on_cancel",
                "on_delivery",
                "on_read",
                "on_deleted",
                "on_delivery_failure",
                "on_expiration"
        };
            
        String metadataBlockKeys[] = new String[] {
               "from", "to", "account", "time", "timezone", "location_name", "location_lat", "location_lon", "location_radius", "priority"
        };
            
        String uiBlockKeys[] = new String[]{
                "badge", "title", "short_body", "body", "small_icon", "large_icon", "image", "ok_label", "cancel_label", "vibrate"
        };

        // Reordering or inserting names in any array shifts every later key of that block and so
        // changes the numbers sent for those names.
        nextKey = START_KEY_VALUE_PUSHMSG_INFOBLOCK;
        subM = new HashMap<String, Integer>();
        for (String s : infoBlockKeys)
            subM.put(s, nextKey++);
        topM.put("info", subM);

        nextKey = START_KEY_VALUE_PUSHMSG_ACTIONBLOCK;
        subM = new HashMap<String, Integer>();
        for (String s : actionsBlockKeys)
            subM.put(s, nextKey++);
        topM.put("actions", subM);

        nextKey = START_KEY_VALUE_PUSHMSG_METADATABLOCK;
        subM = new HashMap<String, Integer>();
        for (String s : metadataBlockKeys)
            subM.put(s, nextKey++);
        topM.put("metadata", subM);
        
        nextKey = START_KEY_VALUE_PUSHMSG_UIBLOCK;
        subM = new HashMap<String, Integer>();
        for (String s : uiBlockKeys)
            subM.put(s,  nextKey++);
        topM.put("ui", subM);
        
        // After the ui loop nextKey is one past the last ui key, 310, so the greatest fixed key
        // becomes 309; this relies on the ui block being filled last.
        GREATEST_HARDCODED_KEY_VALUE = nextKey - 1;
        
        return topM;
        
    }
    
    /**
     * Declared after GREATEST_HARDCODED_KEY_VALUE, so the initializer's write to that field comes
     * after its own initial value and is not overwritten. Read by the static intKeyForStringKey
     * and through it by the Info, Actions, Metadata and Ui fragments.
     */
    protected static Map<String, Map<String, Integer>> sStringToIntKeyTranslatorForPushMessages = initMappingsForPushMessages();
    
    /**
     * The native client uuid is fixed at construction, while the active uuid changes through
     * setAsActiveAppUuid and resetUuid and decides which app both translation directions work for.
     */
    public final UUID mNativeClientAppUuid;
    public UUID       mActiveAppUuid;
    
    /**
     * Both constructors and setAsActiveAppUuid store this in place of a null uuid, so those paths
     * never leave a uuid field null.
     */
    public static final UUID NullUuid = new UUID(0, 0);

    public PebbleBabel() 
    {
        mNativeClientAppUuid = NullUuid;
        mActiveAppUuid       = NullUuid;
    };
    /**
     * Starting with the active uuid equal to the native one means currentActiveAppUuid(true)
     * reports NullUuid until a different app is made active.
     */
    public PebbleBabel(UUID nativeClientAppUuid) 
    {
        this.mNativeClientAppUuid = (nativeClientAppUuid == null) ? NullUuid : nativeClientAppUuid;
        this.mActiveAppUuid       = this.mNativeClientAppUuid;
    };

    /**
     * App info keys are numbered from 1000 and app keys are stored 2000 above their wire value,
     * which keeps both sets apart inside the instance table: a key declared as 5 is held as 2005
     * and translated back to 5.
     */
    protected static final int START_KEY_VALUE_APPMSG_INFOBLOCK = 1000;
    protected static final int START_KEY_VALUE_APPMSG_APPBLOCK  = 2000;

    /**
     * Runs from the field initializer of the app key table, so it executes during construction,
     * before either constructor body. Only the info section is seeded here, with the five fixed
     * app info names numbered 1000 to 1004.
     */
    protected Map<String, Map<String, Integer>> initMappingsForAppSpecificMessages()
    {
        Map<String, Map<String, Integer>> topM = new HashMap<String, Map<String, Integer>>();
        
        String[] infoBlockKeys;
        
        int nextKey;
        Map<String, Integer> subM;

        // set up the standard keys; the app-specific keys are added later through addAppMappings
        infoBlockKeys = sAppInfoFixedKeys;
        nextKey = START_KEY_VALUE_APPMSG_INFOBLOCK;
        subM = new HashMap<String, Integer>();
        for (String s : infoBlockKeys)
            subM.put(s, nextKey++);
        topM.put("info", subM);
        
        return topM;
    }

    
    // the app key mappings are only changed through these methods, under the map's monitor
    public void clearAppMappings()
    {
        // Only the keys section is dropped; the info section survives. Until addAppMappings runs
        // again every app-specific name fails to translate, so translateToAppMessage leaves named
        // members out and translateToJsonObject falls back to numeric names.
        synchronized(mStringToIntKeyTranslatorForAppSpecificMessages) {
            mStringToIntKeyTranslatorForAppSpecificMessages.remove("keys");
        }
    }
    protected void addAppMappings(JSONObject appInfoKeys, boolean startFromInnerBlock)
    {
        synchronized (mStringToIntKeyTranslatorForAppSpecificMessages) {
            
            // app keys are stored offset by START_KEY_VALUE_APPMSG_APPBLOCK; negative key values
            // are taken by their absolute value
            Map<String, Integer> existingOrFreshAppKeys = mStringToIntKeyTranslatorForAppSpecificMessages.get("keys");
            
            // A missing keys section is created before the input is inspected, so even a call
            // whose input has no usable keys object leaves an empty section behind.
            if (existingOrFreshAppKeys == null)
                mStringToIntKeyTranslatorForAppSpecificMessages.put("keys", (existingOrFreshAppKeys = new HashMap<String, Integer>()));
            
            // With startFromInnerBlock false the argument is the whole app info object and its
            // keys child is used; a missing or non-object keys child, or a null argument, ends the
            // call with nothing added.
            if (!startFromInnerBlock)
            {
                try {
                    appInfoKeys = appInfoKeys.getJSONObject("keys");
                }
                catch (Exception nullptr) {
                    return;
                }
                if (appInfoKeys == null)
                {
                    return;
                }
            }
            
            try
            {
                for(Iterator<String> iter = appInfoKeys.keys(); iter.hasNext(); )
                {
                    try
                    {
                        String keystr = iter.next();
                        // Entries merge into what is already there: a name seen before gets its
                        // new number and other names stay. A value of -7 becomes 7 and is stored
                        // as 2007; a value getInt cannot read as a number is skipped alone. Two
                        // names with the same number both map to it, and the reverse lookup then
                        // returns whichever the HashMap yields first.
                        int keyval = Math.abs(appInfoKeys.getInt(keystr));
                        keyval += START_KEY_VALUE_APPMSG_APPBLOCK;
                        existingOrFreshAppKeys.put(keystr, keyval);
                    }
                    catch(Exception e)
                    {
                        ;
                    }
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
        
    }
    /**
     * Takes the app info object that contains a keys child, for example {"keys":{"temp":5}}.
     */
    public void addAppMappings(JSONObject appInfoKeys)
    {
        addAppMappings(appInfoKeys, false);
    }
    /**
     * Takes the key map itself, for example {"temp":5}, with no surrounding keys member.
     */
    public void addAppMappingsFromInnerKeysSubblock(JSONObject appInfoInnerKeys)
    {
        addAppMappings(appInfoInnerKeys, true);
    }
    
    
    /**
     * Carries the section and name that failed to translate; a null section is recorded as "*" and
     * a null name as the empty string.
     */
    protected static class KeyMappingNotFoundException extends Exception
    {
        public final String AskedSection;
        public final String AskedKey;
        
        public KeyMappingNotFoundException()
        {
            AskedSection = "*";
            AskedKey     = "";
        }
        
        public KeyMappingNotFoundException(String askedKey)
        {
            AskedSection = "*";
            AskedKey     = ( (askedKey == null) ? "" : askedKey);
        }
        
        public KeyMappingNotFoundException(String askedSection, String askedKey)
        {
            this.AskedSection = ( (askedSection == null) ? "*" : askedSection);
            this.AskedKey     = ( (askedKey == null) ? "" : askedKey );
        }
    }
    
    /**
     * Declared to return int so it can stand in a return statement of an int method; it always
     * throws and never returns.
     */
    protected static int throwMapExcept(String section, String key) throws KeyMappingNotFoundException
    {
        throw new KeyMappingNotFoundException(section, key);
    }
    
    protected static int throwMapExcept(String key) throws KeyMappingNotFoundException
    {
        throw new KeyMappingNotFoundException(null, key);
    }
    
    /**
     * Looks up a fixed push-message key by section and name, for example ("ui", "title") gives 301
     * and ("actions", "expires_at") gives 100. A null name, an unknown section or a name missing
     * from its section throws KeyMappingNotFoundException instead of returning a value.
     */
    public static int intKeyForStringKey(String fromSection, String fromKey) throws KeyMappingNotFoundException
    {
        if (fromKey == null)
            throw new KeyMappingNotFoundException(fromSection, fromKey);
        
        if (fromSection != null)
        {
            Integer fi;
            Map<String, Integer> fm;
            
            if ( ( ( fm = sStringToIntKeyTranslatorForPushMessages.get(fromSection) ) == null) || 
                 ( ( fi = fm.get(fromKey) ) == null) )
               return throwMapExcept(fromSection, fromKey);
            
            return fi.intValue();
        }
        else
        {
            Integer fi;
            for (Map<String, Integer> fm : sStringToIntKeyTranslatorForPushMessages.values() )
            {
                if (fm == null)
                    continue;
                // only the first available section is consulted
                if (( fi = fm.get(fromKey) ) == null)
                    return throwMapExcept(fromSection, fromKey);
                return fi.intValue();
            }
        }
        
        // Reached only with a null section when the table holds no non-null section to consult.
        throw new KeyMappingNotFoundException(fromSection, fromKey);
    }

    /**
     * Returns the wire key for an app-specific name by removing the 2000 offset, so a name stored
     * as 2005 yields 5. A missing keys section, an unknown name or a null name all end in
     * KeyMappingNotFoundException carrying the name.
     */
    public int appMappingsIntKeyForStringKey(String fromKey) throws KeyMappingNotFoundException
    {
        Integer fi;
        Map<String, Integer> fm;

        try
        {
            if ( ( fm = mStringToIntKeyTranslatorForAppSpecificMessages.get("keys") ) != null)
            {
                if ( ( fi =  fm.get(fromKey) ) != null)
                {
                    return (fi.intValue() - START_KEY_VALUE_APPMSG_APPBLOCK);
                }
            }
        }
        catch (Exception doingsomethingwrong)
        {
            ;
        }
        
        throw new KeyMappingNotFoundException(fromKey);
    }

    /**
     * Reverse of appMappingsIntKeyForStringKey by linear scan: tuple key 5 matches the entry
     * stored as 2005. When nothing matches, the exception records the key as a decimal string such
     * as "5"; translateToJsonObject performs one such scan per tuple.
     */
    public String appMappingsStringKeyForIntKey(int fromKey) throws KeyMappingNotFoundException
    {
        try
        {
            Map<String, Integer> fm;
            
            if ((fm = mStringToIntKeyTranslatorForAppSpecificMessages.get("keys")) != null)
            {
                for (Map.Entry<String, Integer> entry : fm.entrySet())
                {
                    if (entry != null && entry.getValue().intValue() == (fromKey + START_KEY_VALUE_APPMSG_APPBLOCK))
                    {
                        return entry.getKey();
                    }
                }
            }
        }
        catch (Exception nah)
        {
            ;
        }
        
        throw new KeyMappingNotFoundException(fromKey + "");
    }

    /**
     * With false: the active uuid, else the native client uuid, else NullUuid. With true: NullUuid
     * whenever the active uuid is null or equals the native one, otherwise the active one. For an
     * instance built with native uuid N whose active uuid is still N, false gives N and true gives
     * NullUuid.
     */
    public UUID currentActiveAppUuid(boolean useNullUuidInsteadOfNativeClient)
    {
        UUID rval = NullUuid;
        
        try
        {
         
            if (!useNullUuidInsteadOfNativeClient)
                rval = (mActiveAppUuid != null) ? mActiveAppUuid : ( (mNativeClientAppUuid != null) ? mNativeClientAppUuid : NullUuid);
            else
            {
                if ( (mActiveAppUuid == null) || mActiveAppUuid.equals(mNativeClientAppUuid))
                    rval = NullUuid;
                else
                    rval = mActiveAppUuid;
            }
            
        }
        catch (Exception selfdoubt)
        {
            ;
        }
        
        return rval;
    }

    public UUID currentActiveAppUuid()
    {
        return currentActiveAppUuid(false);
    }
    
    /**
     * Makes the native client uuid active again and returns it.
     */
    public UUID resetUuid()
    {
        return (this.mActiveAppUuid = this.mNativeClientAppUuid);
    }
    
    /**
     * True only for a non-null uuid equal to the active or the native client uuid.
     */
    public boolean isAnyOfAssociatedUuids(UUID uuid)
    {
        boolean Yount = false;
        
        try
        {
            Yount = (uuid != null) &&
                ( uuid.equals(this.mActiveAppUuid) || uuid.equals(this.mNativeClientAppUuid) );
        }
        catch (Exception e)
        {;}
        
        return Yount;
    }
    
    /**
     * A null or malformed string gives false, because UUID.fromString throws and the exception is
     * swallowed.
     */
    public boolean isAnyOfAssociatedUuids(String uuid)
    {
        boolean Yount = false;
        try
        {
            Yount = isAnyOfAssociatedUuids( UUID.fromString(uuid) );
        }
        catch (Exception e)
        {;}
        
        return Yount;
    }
    
    /**
     * Returns the uuid that was active before the call, not the new one; a null argument makes
     * NullUuid active.
     */
    public UUID setAsActiveAppUuid(UUID uuid)
    {
        UUID t = this.mActiveAppUuid;
        
        this.mActiveAppUuid = (uuid == null) ? NullUuid : uuid;
        
        return t;
    }
    
    /**
     * Turns a JSON object string into an app message for the active app, or returns null on
     * unparsable JSON or a uuid mismatch. Numeric top-level names become tuples keyed by that
     * number, other names go through the app key table, and the fragment emits all collected
     * fields as one dictionary.
     */
    public PebbleMessage translateToAppMessage(String withSpecificAppUuid,  String fromJsonObjectString)
    {

        JSONObject jo = null;

        try {
            // Malformed text leaves jo null, and the call then returns null.
            jo = new JSONObject(fromJsonObjectString);
        }catch(Exception badjo) {;}
        
        if (jo == null)
            return null;
        
        UUID useAppUuidForMessageMapping =  currentActiveAppUuid(); 
        
        if (useAppUuidForMessageMapping == null)
        {
            PebbleWebappBaseActivity.LogSimpleError("%s::%s : current active uuid is null!", getClass().getSimpleName(), "translateToAppMessage", useAppUuidForMessageMapping);
            return null;
        }
        
        // A uuid argument only matters when it parses: a parseable uuid other than the active one
        // aborts with null, while a malformed string is ignored and translation goes ahead with
        // the active uuid.
        if (withSpecificAppUuid != null)
        {
            try
            {
                UUID checkUuid = UUID.fromString(withSpecificAppUuid);
                
                if (checkUuid != null && !checkUuid.equals(currentActiveAppUuid()))
                {
                    PebbleWebappBaseActivity.LogSimpleError("%s::%s : uuid provided as param [%s] doesn't match current active uuid [%s]", getClass().getSimpleName(), "translateToAppMessage", withSpecificAppUuid, useAppUuidForMessageMapping);
                    return null;
                }
            }
            catch (Exception nouuid)
            {
                ;
            }
        }
        
        // if the object has ONLY an outer block, unwrap it and use the inner object as the payload
        if (jo.length() == 1)
        {
            JSONObject ijo;
            
            try
            {
                // Unwrapping happens only when the single member is itself an object:
                // {"app":{"5":1}} becomes {"5":1}, whereas {"temp":3} stays as it is because
                // getJSONObject throws for the number and the catch keeps the original.
                ijo = jo.getJSONObject((String)jo.keys().next());
                if (ijo != null)
                    jo = ijo;
            } catch (Exception notextracted) {;}
        }
        

        // construct the app fragment to translate the message objects using
        PebbleDictionary appDict = new BinaryPebbleDictionary();
        // The fragment carries the active uuid, which emitAppMessage uses because it is called
        // without one.
        JsonFragmentApp frag = new JsonFragmentApp(useAppUuidForMessageMapping);

        // --- FIRST, XLAT ALL OF THE MEMBERS TO TRANSLATED KEYS!
        // using sub fragments, we will create the JsonFields which can store all of the data
        // in the JSON object...
        Map<Integer, Object> intKeys = extractAndRemoveIntegerPseudoKeys(jo);
        // The null target makes the fragment build and fill its own field map, which addJsonField
        // and emitAppMessage use afterwards; the returned map is that same map.
        Map<String, JsonField> SubFieldsVsStringKey = frag.createFields(jo, null);
        List<JsonField> allIntKeyedFields = new ArrayList<JsonField>();
        
        // keys extracted should be translated into specific mapping as well 
        // (though they are JSONArrays / raw integer values in the json doc)
        for(Map.Entry<Integer, Object> j : intKeys.entrySet())
        {
            if (j == null)
                continue;
            
            Object getObj = j.getValue();
            if (getObj == null)
                continue;
            
            try
            {
                // An array becomes bytes, a Boolean an int32 of 1 or 0, an Integer an int32 and a
                // String a string tuple; any other value type, such as a Double or a nested
                // object, produces no field. For example {"7": true} yields key 7 with int32 1.
                if (getObj instanceof JSONArray)
                {
                    JSONArray jsonArrayKey = (JSONArray) getObj;
                    allIntKeyedFields.add( 
                            new JsonFieldByteArray(j.getKey(), jsonArrayKey));
                }
                else
                    if (getObj instanceof Boolean)
                    {
                        Boolean boolValKey = (Boolean) getObj;
                        allIntKeyedFields.add( 
                             new JsonFieldInt32(j.getKey(), boolValKey ? 1 : 0));
                    }
                    else if (getObj instanceof Integer)
                    {
                        Integer intValKey = (Integer) getObj;
                        allIntKeyedFields.add(new JsonFieldInt32(j.getKey(), intValKey));
                    }
                    else if (getObj instanceof String)
                    {
                        String stringValKey = (String) getObj;
                        allIntKeyedFields.add(new JsonFieldString(j.getKey(), stringValKey));
                    }
            }
            catch(Exception butteaters) {;}
        }
        
        // the integer-keyed fields are added next to the fields translated from the string keys
        for (JsonField jf : allIntKeyedFields)
        {
            // Added after the named fields; addJsonField files each under its number in decimal
            // form, such as "7".
            frag.addJsonField(jf);
        }
        
        // Emits every collected field, named and numeric, into one dictionary addressed to the
        // fragment's uuid.
        return frag.emitAppMessage();
    }

    public Map<Integer, Object> extractAndRemoveIntegerPseudoKeys(JSONObject jo)
    {
        // every top-level key that parses as a decimal integer is extracted into the returned map
        // (with its value, type to be determined later) and removed from the passed-in object;
        // subobjects are not inspected.
        
        Map<Integer, Object> rv = new HashMap<Integer, Object>();
        List<String> removalList = new ArrayList<String>();
        
        try
        {
            for(Iterator<String> jKeys = jo.keys(); jKeys.hasNext();)
            {
                String key = null;
                if ((key = jKeys.next()) == null)
                    continue;
                
                Integer ikey;
                try
                {
                    ikey = Integer.parseInt(key, 10);
                    // Names that parse to the same number, such as "5" and "05", keep only the
                    // first one met; the later one stays in the object and is then treated as an
                    // ordinary name by createFields.
                    if (!rv.containsKey(ikey))
                    {
                        rv.put(ikey, jo.get(key));
                        removalList.add(key);
                    }
                } catch (NumberFormatException nfe)
                {
                    continue;
                }
            }
        }
        catch (Exception weirdastail) {;}
        
        // Removal waits until the key iteration has finished, since removing members while
        // iterating jo.keys() would disturb that iterator.
        while(!removalList.isEmpty())
            jo.remove(removalList.remove(0));
        
        // The map is empty when no name is numeric; jo is changed in place, so the caller's object
        // loses the extracted members.
        return rv;
    }
    
    public JSONObject translateToJsonObject(String usingSpecificAppUuid, PebbleMessage messageObject)
    {
        byte[] backingData = null;
        
        if (messageObject == null || (backingData = messageObject.getBytes()) == null)
            return null;
            
        // The decoder works on a copy rather than on the array returned by getBytes.
        return translateToJsonObject(usingSpecificAppUuid, Arrays.copyOf(backingData, backingData.length) );
    }

    /**
     * Decodes bytes as a binary dictionary first and, failing that, as JSON text, then rebuilds a
     * JSON object whose names come from the app key table. Returns null for null bytes, a uuid
     * mismatch, or bytes that neither decoder accepts.
     */
    public JSONObject translateToJsonObject(String usingSpecificAppUuid, byte[] messageBytes)
    {
        JSONObject rval = null;
        
        if (messageBytes == null)
            return rval;
        
        UUID useAppUuidForMessageMapping =  currentActiveAppUuid(); 
        
        if (useAppUuidForMessageMapping == null)
        {
            PebbleWebappBaseActivity.LogSimpleError("%s::%s : current active uuid is null!", getClass().getSimpleName(), "translateToJsonObject", useAppUuidForMessageMapping);
            return rval;
        }
        
        // As in translateToAppMessage, only a parseable uuid that differs from the active one
        // aborts; a malformed one is ignored.
        if (usingSpecificAppUuid != null)
        {
            try
            {
                UUID checkUuid = UUID.fromString(usingSpecificAppUuid);
                
                if (checkUuid != null && !checkUuid.equals(currentActiveAppUuid()))
                {
                    PebbleWebappBaseActivity.LogSimpleError("%s::%s : uuid provided as param [%s] doesn't match current active uuid [%s]", getClass().getSimpleName(), "translateToJsonObject", usingSpecificAppUuid, useAppUuidForMessageMapping);
                    rval = null;
                    return rval;
                }
            }
            catch (Exception nouuid)
            {
                ;
            }
        }
        
        PebbleDictionary d = null;

        try
        {
            d = BinaryPebbleDictionary.fromByteBuffer(ByteBuffer.wrap(messageBytes));
        }
        catch (Exception throwaway) {;}
            
        if (d == null)
            try
        {
                // The fallback reads the bytes as text in the platform default charset, since new
                // String is given no charset.
                d = JsonPebbleDictionary.fromJson(new String(messageBytes));
        }
        catch (Exception throwaway) {;}
            
        if (d == null)
        {
            PebbleWebappBaseActivity.LogSimpleError("%s::%s ; uuid = [%s] : no dictionary can be created for appmessage"
                    , getClass().getSimpleName(), "translateToJsonObject", useAppUuidForMessageMapping);
            return null;
        }
        
        Iterator<PebbleTuple> dTuples = d.iterator();

        rval = new JSONObject();

        while(dTuples.hasNext())
        {
            PebbleTuple t = dTuples.next();
            
            if (t == null)
                continue;

            String valueKey = null;
            
            try
            {
                // A missing mapping is logged as a warning and is not fatal; the tuple is still
                // added under a fallback name.
                valueKey = appMappingsStringKeyForIntKey(t.key);
            }
            catch (KeyMappingNotFoundException keyNotPresent)
            {
                PebbleWebappBaseActivity.LogSimpleWarn("%s::%s ; uuid = [%s] : key translation not found for tuple-key %d", 
                        getClass().getSimpleName(), "translateToJsonObject", useAppUuidForMessageMapping, t.key);
                PebbleWebappBaseActivity.LogSimpleWarn("%s::%s ; uuid = [%s] ; tuple-key [%d] : exception = %s", 
                        getClass().getSimpleName(), "translateToJsonObject", useAppUuidForMessageMapping, t.key, keyNotPresent.getMessage());
            }
            catch (Exception weirdAsHell)
            {
                ;
            }
            
            // A tuple whose key has no app mapping keeps its number as its name, so key 7 becomes
            // "7"; fed back to translateToAppMessage it would be taken as pseudo key 7 again.
            if (valueKey == null)
                valueKey = t.key + "";
            
            Number temp;
            
            try
            {
                // Bytes become an array of signed numbers, so 0xFF appears as -1; unsigned
                // integers become long and signed ones int; strings stay strings. Any other tuple
                // type adds nothing, and a repeated name overwrites the earlier value because
                // JSONObject.put replaces.
                switch(t.type)
                {
                case BYTES:
                    
                    JSONArray tempArrForList = new JSONArray();
                    byte[] b = (byte[]) t.value;
                    
                    for (byte elem : b)
                        tempArrForList.put(elem);
                        
                    rval.put(valueKey, tempArrForList);
                    break;
                    
                case UINT:
                    
                    temp = (Number) t.value;
                    rval.put(valueKey, temp.longValue());
                    break;
                    
                case INT:
                    
                    temp = (Number) t.value;
                    rval.put(valueKey, temp.intValue());
                    break;
                    
                case STRING:
                    
                    rval.put(valueKey, (String) t.value);
                    break;
                        
                }
            }
            catch (Exception inCase)
            {
                // A value of an unexpected Java class fails its cast, is logged and skipped, and
                // the remaining tuples are still translated.
                PebbleWebappBaseActivity.LogSimpleError("%s::%s ; uuid = [%s] ; tuple-key [%d] : failure to json.put value of supposed type [%s] (exception = %s", 
                        getClass().getSimpleName(), "translateToJsonObject", useAppUuidForMessageMapping, t.key, t.type.toString(), inCase.getMessage());
            }
        }
        
        return rval;

    }
    
    /**
     * Base of every typed field: AppMessageIntKey is the tuple key written to the dictionary. emit
     * builds a new dictionary holding just this field, and emitAppended adds to the given one,
     * falling back to emit when it is null, so a chain of calls can start from null.
     */
    public static abstract class JsonField
    {
        public final Integer AppMessageIntKey;
        
        /**
         * The no-argument form sets key 0, which no key table in this class assigns.
         */
        private JsonField() {
            this.AppMessageIntKey = 0;
        }
        
        protected JsonField(int key)
        {
            this.AppMessageIntKey = key;
        }
        
        public abstract PebbleDictionary emit();
        public abstract PebbleDictionary emitAppended(PebbleDictionary dict);
    }
    
    /**
     * Base for the numeric fields; each subclass boxes the value into the Java type that matches
     * its wire width, and the accessors below read it back.
     */
    public static abstract class JsonFieldNumber extends JsonField
    {
        /**
         * A null value is stored as Integer 0, so Value is never null.
         */
        public final Number Value;
        
        public JsonFieldNumber(int key, Number value)
        {
            super(key);
            Value = (value == null) ? new Integer(0) : value;
        }
       
        /**
         * The plain accessors asInt32, asFloat, asDouble, as8, asShort and asLong cast to one
         * exact box type and return 0 for any other, so a value held as Short 5 reads 0 through
         * asInt32 but 5 through asShort.
         */
        public int asInt32() {
            int rval=0;
            
            try
            {
                rval = ((Integer) this.Value).intValue();
            }catch (Exception e) {};
            
            return rval;
        }
        
        /**
         * Clamps the long value into 0 to 4294967295: -3 reads 0 and 5000000000 reads 4294967295.
         */
        public long asUInt32() {
            long rval=0L;

            try
            {
                rval = Long.valueOf(
                    Math.min(
                            Math.max(0L, ( (long)(this.Value.longValue()) ) )
                        ,
                            (long ) 4294967295L
                        ));
            }catch (Exception e) {};
            
            return rval;
        }
        
        public float asFloat() {
            float rval=0;
            
            try
            {
                rval = ((Float) this.Value).floatValue();
            }catch (Exception e) {};
            
            return rval;
        }
        
        public double asDouble() {
            double rval=0;
            
            try
            {
                rval = ((Double) this.Value).doubleValue();
            }catch (Exception e) {};
            
            return rval;
        }
        
        public byte as8() {
            byte rval=0;
            
            try
            {
                rval = ((Byte) this.Value).byteValue();
            }
            catch (Exception e) {;};
            
            return rval;
        }
        
        /**
         * Narrows to short first and then clamps to 0 to 255, so 300 reads 255, while 65535
         * narrows to -1 and reads 0.
         */
        public short asUInt8() {
            short rval=0;
            
            try
            {
                rval = Short.valueOf(
                        (short) Math.min( 
                            (short) Math.max(0, this.Value.shortValue() ), 
                            (short) 255
                        ) );
            }catch (Exception e) {};
            
            return rval;
        }
        
        public short asShort() {
            short rval=0;
            
            try
            {
                rval = ( (Short) this.Value).shortValue();
            } catch (Exception e) {};
            
            return rval;
        }
        
        /**
         * Clamps the int value into 0 to 65535: 70000 reads 65535 and -1 reads 0.
         */
        public int asUInt16() {
            int rval=0;
            
            try
            {
                rval = Integer.valueOf(
                        Math.min( 
                            Math.max(0, this.Value.intValue() ), 
                            65535
                        ));
            }catch (Exception e) {};
            
            return rval;
        }
        
        public long asLong() {
            long rval=0;
            
            try
            {
                rval = ((Long) this.Value).longValue();
            } catch (Exception e) {;}
            
            return rval;
        }
        
        /**
         * Parses the value's decimal text, so a Double such as 3.5 does not parse and reads as
         * zero.
         */
        public BigInteger asBigInteger() {
            BigInteger rval = null;
            
            try
            {
                rval = new BigInteger(this.Value.toString());
            }
            catch (Exception e) {;}
            
            if (rval == null)
                return new BigInteger( new byte[] { 0 } );
            
            return rval;
        }
        
        /**
         * Parses the decimal text to 34 significant digits; text that cannot be parsed reads as
         * zero.
         */
        public BigDecimal asBigDecimal() {
            BigDecimal rval = null;
            
            try
            {
                rval = new BigDecimal(this.Value.toString(), MathContext.DECIMAL128);
            }
            catch (Exception e) {;}
            
            if (rval == null)
                return new BigDecimal(0, MathContext.DECIMAL128);

            return rval;
        }
    }
    
    /**
     * The constructor clamps into 0 to 255 and stores a Short; emitting narrows to a byte, so 200
     * is passed to addUint8 as the byte 0xC8, which is -56 in Java terms.
     */
    public static class JsonFieldUInt8 extends JsonFieldNumber
    {
        public JsonFieldUInt8(int key, int value)
        {
            super(key, (short) Math.min( (short) Math.max(0, value), 255) );
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addUint8(this.AppMessageIntKey, (byte)Value.byteValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addUint8(this.AppMessageIntKey, (byte)Value.byteValue());
            return dict;
        }

    }
    
    /**
     * Stores the byte as given; no clamping is needed since the parameter is already a byte.
     */
    public static class JsonFieldInt8 extends JsonFieldNumber
    {
        public JsonFieldInt8(int key, byte value)
        {
            super(key, value);
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addInt8(this.AppMessageIntKey, (byte)Value.byteValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addInt8(this.AppMessageIntKey, (byte)Value.byteValue());
            return dict;
        }

    }
    
    /**
     * Clamped to 0 to 65535 and stored as an Integer; emitting narrows to short, so 40000 reaches
     * addUint16 as -25536, the same 16 bits 0x9C40.
     */
    public static class JsonFieldUInt16 extends JsonFieldNumber
    {
        public JsonFieldUInt16(int key, int value)
        {
            super(key, Math.min(Math.max(0, value), 65535));
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addUint16(this.AppMessageIntKey, (short) Value.shortValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addUint16(this.AppMessageIntKey, (short) Value.shortValue());
            return dict;
        }
    }
    
    /**
     * Stores the short as given and writes it unchanged as an int16.
     */
    public static class JsonFieldInt16 extends JsonFieldNumber
    {
        public JsonFieldInt16(int key, short value)
        {
            super(key, value);
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addInt16(this.AppMessageIntKey, (short) Value.shortValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addInt16(this.AppMessageIntKey, (short) (this.Value.shortValue()) );
            return dict;
        }
    }
    
    /**
     * Clamped to 0 to 4294967295 and stored as a Long; emitting narrows to int, so 4000000000
     * reaches addUint32 as -294967296, the same 32 bits. The fragments pass getInt results here,
     * so a negative JSON number is sent as 0.
     */
    public static class JsonFieldUInt32 extends JsonFieldNumber
    {
        public JsonFieldUInt32(int key, long value)
        {
            super(key, Math.min(Math.max(0L, value), 4294967295L));
        }
        
        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addUint32(this.AppMessageIntKey, (int) Value.intValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addUint32(this.AppMessageIntKey, (int) Value.intValue());
            return dict;
        }

    }
    
    /**
     * Stores the int as given; booleans under integer pseudo keys arrive here as 1 or 0.
     */
    public static class JsonFieldInt32 extends JsonFieldNumber
    {
        public JsonFieldInt32(int key, int value)
        {
            super(key, value);
        }
        
        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addInt32(this.AppMessageIntKey, (int) Value.intValue());
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addInt32(this.AppMessageIntKey, (int) Value.intValue());
            return dict;
        }

    }

    /**
     * Written as a uint8 of 1 for true and 0 for false.
     */
    public static class JsonFieldBool extends JsonField
    {
        public final boolean Value;
        
        public JsonFieldBool(int key, boolean value)
        {
            super(key);
            Value =  value;
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addUint8(this.AppMessageIntKey, Value ? (byte) 1 : (byte) 0);
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addUint8(this.AppMessageIntKey, Value ? (byte) 1 : (byte) 0);
            return dict;
        }
    }
    
    /**
     * Keeps the string reference as given, including null, and passes it straight to addString.
     */
    public static class JsonFieldString extends JsonField
    {
        public final String Value;
        
        public JsonFieldString(int key, String value)
        {
            super(key);
            Value = value;
        }
        
        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();
            pd.addString(this.AppMessageIntKey, Value);
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
                dict.addString(this.AppMessageIntKey, Value);
            return dict;
        }

    }
    
    /**
     * Accepts bytes in three forms, raw bytes, string entries or a JSON array; each constructor
     * sets exactly one source and leaves the others null. The final bytes are worked out on the
     * first emit and kept, so later emits reuse them.
     */
    public static class JsonFieldByteArray extends JsonField
    {
        protected JSONArray RawJsonArray;
        protected String[] UnprocessedValues;
        protected byte[] FinalByteValues;
        
        /**
         * The byte array is copied, so later changes by the caller do not reach the field; null
         * becomes an empty array.
         */
        public JsonFieldByteArray(int key, byte[] values)
        {
            super(key);
            
            if (values != null)
                this.FinalByteValues = ( (values.length > 0) ? Arrays.copyOf(values, values.length) : new byte[] { } );
            else
                this.FinalByteValues = new byte[] { };
                
            this.UnprocessedValues = null;
            this.RawJsonArray      = null;
        }
        
        /**
         * The string array is copied as well; each entry is parsed on the first emit by
         * processSingleStringValue.
         */
        public JsonFieldByteArray(int key, String[] values)
        {
            super(key);
            
            if (values != null)
                this.UnprocessedValues = (values.length > 0) ? Arrays.copyOf(values, values.length) : new String[] { };
            else
                this.UnprocessedValues = new String[] { };
                
            this.FinalByteValues   = null;
            this.RawJsonArray      = null;
        }
        
        /**
         * The JSON array is kept by reference, so changes made to it before the first emit still
         * show up in the bytes.
         */
        public JsonFieldByteArray(int key, JSONArray values)
        {
            super(key);
            
            if (values != null)
                this.RawJsonArray = values;
            else
                this.RawJsonArray = new JSONArray();
                
            this.UnprocessedValues = null;
            this.FinalByteValues   = null;
        }

        @Override
        public PebbleDictionary emit()
        {
            PebbleDictionary pd = new BinaryPebbleDictionary();

            // String entries are converted when present, otherwise the JSON array is; a field
            // built from raw bytes already has its final bytes and skips both.
            if (this.FinalByteValues == null)
                if (this.UnprocessedValues != null)
                    processStringValuesToBytes();
                else
                    processJsonArrayToBytes();
            
            pd.addBytesCopy(this.AppMessageIntKey, FinalByteValues);
            return pd;
        }

        @Override
        public PebbleDictionary emitAppended(PebbleDictionary dict)
        {
            if (dict == null)
                dict = emit();
            else
            {
                if (FinalByteValues == null)
                    if (UnprocessedValues != null)
                        processStringValuesToBytes();
                    else
                        processJsonArrayToBytes();
                
                dict.addBytesCopy(this.AppMessageIntKey, FinalByteValues);
            }

            return dict;
        }

        protected void processJsonArrayToBytes()
        {
            if (this.RawJsonArray == null)
                this.FinalByteValues = new byte[] { };
            else
            {
                int nElements = -1;
                
                nElements = this.RawJsonArray.length();
                
                // An empty array gives zero bytes.
                if (nElements < 1)
                    this.FinalByteValues = new byte[] { };
                else
                {
                    Object elementObject = null;
                    
                    List<Byte> results = new ArrayList<Byte>();
                    
                    for (int index = 0; index < nElements; index++)
                    {
                        try
                        {
                            // Element types decide the conversion: doubles narrow by cast, so 3.9
                            // gives 3 and 300.0 gives 44, and booleans give 1 or 0.
                            elementObject = this.RawJsonArray.get(index);
                            
                            // numbers are truncated to a single byte, strings are parsed further
                            if (elementObject instanceof Double)
                                results.add( ((Double)elementObject).byteValue() ); // warning, some 'precision' already inherently lost!
                            else if (elementObject instanceof Integer)
                            {
                                // The remainder keeps the sign, so 257 gives 1, 300 gives 44 and
                                // -1 gives -1, which is the byte 0xFF.
                                int wrappedByConvention = ((Integer)elementObject).intValue() % 256;
                                results.add((byte) wrappedByConvention);
                            }
                            else if (elementObject instanceof String)
                            {
                                // A string entry may contribute several bytes, for example "hi"
                                // adds its two UTF-8 bytes, while an empty string adds none;
                                // elements of other types, such as nested arrays, objects or
                                // longs, are skipped.
                                Byte[] bytes = processSingleStringValue( (String) elementObject);
                                if (bytes != null && bytes.length > 0)
                                    results.addAll(Arrays.asList(bytes));
                            }
                            else if (elementObject instanceof Boolean)
                                results.add( (byte)( ( (Boolean) elementObject).booleanValue() ? 1 : 0) );
                                        
                        }
                        catch (JSONException invalidAt)
                        {
                            ;
                        }
                    }

                    // Copies the collected bytes into the final array, skipping any null entry,
                    // and trims the array to the count actually written.
                    findanew: {
                        int index = 0;
                        this.FinalByteValues = new byte[results.size()];
                        for(Byte nextByte : results)
                        {
                            if (nextByte == null)
                                continue;
                            this.FinalByteValues[index] = nextByte;
                            index++;
                        }
                        this.FinalByteValues = Arrays.copyOf(FinalByteValues, index);
                    }
                }
            }
        }

        
        /**
         * Parses every string entry and joins the resulting bytes in order. If final bytes already
         * exist the new bytes go after them, with nReal switching from a count to the write
         * position; otherwise a fresh array of exactly nReal bytes is filled from the start.
         */
        protected void processStringValuesToBytes()
        {
            if (this.UnprocessedValues == null)
                this.FinalByteValues = new byte[0];
            else if (this.UnprocessedValues.length < 1)
                    this.FinalByteValues = new byte[0];
            else
            {
                List<Byte> asByteList = new ArrayList<Byte>();
                int nReal = 0;

                for (String arrVal : this.UnprocessedValues)
                {
                    Byte[] candidateArrVal =  processSingleStringValue(arrVal);
                    if (candidateArrVal != null && candidateArrVal.length > 0)
                        asByteList.addAll(Arrays.asList(candidateArrVal));
                }
                
                for(Byte rb: asByteList)
                    if (rb != null)
                        nReal++;
                
                if (this.FinalByteValues != null)
                {
                    byte[] tmp = Arrays.copyOf(this.FinalByteValues, this.FinalByteValues.length);
                    this.FinalByteValues = new byte[tmp.length + nReal];
                    System.arraycopy(tmp, 0, this.FinalByteValues, 0, tmp.length);
                    nReal = tmp.length;
                }
                else
                {
                    this.FinalByteValues = new byte[nReal];
                    nReal = 0;
                }
                
                for(Byte rb: asByteList)
                {
                    if (rb != null)
                    {
                        this.FinalByteValues[nReal] = rb.byteValue();
                        nReal++;
                    }
                }                
            }
        }
        
        /**
         * Order matters: "10" reads as decimal 10 before hex is tried, "A" reads as hex 10 rather
         * than the character code 65, "g" falls through to the character rule and gives 103, and
         * "hello" gives its five UTF-8 bytes. Null or empty input returns null and adds nothing.
         */
        protected Byte[] processSingleStringValue(String strVal)
        {
            Byte[] BoxedByteArray = null;

            // tried in turn as a decimal, hex, binary or octal number, then as a single character,
            // and finally as the UTF-8 bytes of the whole string
            if (strVal == null || strVal.length() < 1)
                ;
            else
            {
                Byte candidateVal = null;

                if ( (candidateVal = processArrayEntryIntegerRadix10(strVal)) != null)
                    BoxedByteArray = new Byte[] { candidateVal};
                else if ( (candidateVal = processArrayEntryIntegerRadix16(strVal)) != null)
                    BoxedByteArray = new Byte[] { candidateVal};
                else if ( (candidateVal = processArrayEntryIntegerRadix2(strVal)) != null)
                    BoxedByteArray = new Byte[] { candidateVal};
                else if ( (candidateVal = processArrayEntryIntegerRadix8(strVal)) != null)
                    BoxedByteArray = new Byte[] { candidateVal};
                else if ( (candidateVal = processArrayEntrySinglechar(strVal)) != null)
                    BoxedByteArray = new Byte[] { candidateVal};
                else if ( (BoxedByteArray = processArrayEntryMultichar(strVal)) != null )
                    ;
            }        
            
            return BoxedByteArray;
        }
        
        /**
         * Encodes the whole string as UTF-8; it returns null only if that encoding is unavailable.
         */
        protected Byte[] processArrayEntryMultichar(String strVal)
        {
            Byte[] byteArr = null;
            
            try
            {
                byte[] java_is_stupid = strVal.getBytes("UTF-8");
                byteArr = new Byte[java_is_stupid.length];

                for (int i=0; i < java_is_stupid.length; i++)
                    byteArr[i] = Byte.valueOf( (byte) java_is_stupid[i]);
            }
            catch (UnsupportedEncodingException e)
            {
                ;
            }

            return byteArr;
        }

        /**
         * Only strings of at most one char qualify, and only the first UTF-8 byte is kept, so "é"
         * gives 0xC3 alone.
         */
        protected Byte processArrayEntrySinglechar(String strVal)
        {
            Byte returnVal = null;
            
            if (strVal.length() <= 1)
            try
            {
                byte[] java_is_stupid = strVal.getBytes("UTF-8");
                if (java_is_stupid.length > 0)
                    returnVal = Byte.valueOf( (byte) java_is_stupid[0]);
            }
            catch (UnsupportedEncodingException e)
            {
                ;
            }
            
            return returnVal;
        }
        
        /**
         * Each radix parser reduces modulo 256, sign kept, before narrowing: "300" gives 44 and
         * "-1" gives 0xFF. Text that does not parse in the radix, or overflows an int, returns
         * null so the next rule is tried.
         */
        protected Byte processArrayEntryIntegerRadix10(String strVal)
        {
            Byte returnVal=null;
            
            try
            {
                int v = Integer.parseInt(strVal, 10);
                returnVal = (byte)  ((v % 256));
            }
            catch (Exception e)
            {
                ;
            }
            
            return returnVal;
        }
        
        /**
         * Hex is read without a prefix: "ff" gives 255, the byte 0xFF, while "0xff" fails here and
         * in every other numeric rule and ends up as its four UTF-8 bytes.
         */
        protected Byte processArrayEntryIntegerRadix16(String strVal)
        {
 
            Byte returnVal=null;
            
            try
            {
                int v = Integer.parseInt(strVal, 16);
                returnVal = (byte) (((v % 256)));
            }
            catch (Exception e)
            {
                ;
            }
            
            return returnVal;
        }
        
        protected Byte processArrayEntryIntegerRadix8(String strVal)
        {
            Byte returnVal=null;
            
            try
            {
                int v = Integer.parseInt(strVal, 8);
                returnVal = (byte) (((v % 256) ));
            }
            catch (Exception e)
            {
                ;
            }
            
            return returnVal;
        }
        
        protected Byte processArrayEntryIntegerRadix2(String strVal)
        {
            Byte returnVal=null;
            
            try
            {
                int v = Integer.parseInt(strVal, 2);
                returnVal = (byte) (((v % 256)));
            }
            catch (Exception e)
            {
                ;
            }
            
            return returnVal;
        }

    }

    /**
     * Collects typed fields under string names and emits them as one app message. createFields
     * must run before emitAppMessage, because emitting iterates mJsonFields, which stays null
     * until then.
     */
    public static abstract class JsonFragment
    {
        
        public static final UUID NullUuid = new UUID(0, 0);
        
        /**
         * Fixed at construction; emitAppMessage without an explicit uuid addresses the message to
         * it.
         */
        public final UUID mActiveAppUuid;
        
        /**
         * Keyed by JSON name for parsed fields and by decimal key for fields added through
         * addJsonField; HashMap order decides the order in which tuples are emitted.
         */
        public Map<String, JsonField> mJsonFields;
        
        public JsonFragment()
        {
            this.mActiveAppUuid = NullUuid;
        }
        
        public JsonFragment(UUID activeAppUuid)
        {
            this.mActiveAppUuid = (activeAppUuid == null) ? NullUuid : activeAppUuid;
        }
        
        /**
         * Rebuilt on every emitAppMessage call and left holding the dictionary emitted last.
         */
        public PebbleDictionary mFragmentAppMessageData = null;
        
        public PebbleMessage emitAppMessage()
        {
            return emitAppMessage(null);
        }
        
        /**
         * A null uuid falls back to the fragment's own; the data dictionary is rebuilt from the
         * fields on each call and wrapped together with a transaction id from
         * AppMessages.getNextTransactionId.
         */
        public PebbleMessage emitAppMessage(UUID appUuid)
        {
            PebbleMessage rval = null;
            if (appUuid == null)
                appUuid = mActiveAppUuid;
            
            mFragmentAppMessageData = new BinaryPebbleDictionary();
            
            for (JsonField s : mJsonFields.values())
                mFragmentAppMessageData = s.emitAppended(mFragmentAppMessageData);
            
            rval = AppMessages.getPushMessage(AppMessages.getNextTransactionId(), appUuid, mFragmentAppMessageData);
            
            return rval;
        }
        
        public PebbleMessage emitAppendedAppMessage(PebbleMessage addToMessage)
        {
            PebbleMessage rval = null;
                        
            return rval;
        }
        
        /*
         * Delegates the actual field creation to createSubSpecificFields. If no target map is given,
         * the fragment's own field map is used (and created when missing).
         */
        public Map<String, JsonField> createFields(JSONObject sourceJsonObject, Map<String, JsonField> targetJsonFields)
        {
            // Passing an explicit target fills that map only; the fragment's own map is left
            // untouched, so emitAppMessage will not see those fields.
            if (targetJsonFields == null)
                if ( (targetJsonFields = mJsonFields) == null)
                    mJsonFields = targetJsonFields = makeDefaultEmptyFieldMap();
            return createSubSpecificFields(sourceJsonObject, targetJsonFields);
        }
        
        public static Map<String, JsonField> makeDefaultEmptyFieldMap()
        {
            return new HashMap<String, PebbleBabel.JsonField>();
        }
        
        protected abstract Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON, Map<String, JsonField> intoTargetMap);

    }
    
    /*
     * JSONObject offers no typed access to its values, so each fragment reads its known keys
     * with the getter for the expected type.
     */

    public static class JsonFragmentInfo extends JsonFragment
    {

        public JsonFragmentInfo(JSONObject fromJSON, UUID uuid)
        {
            super(uuid);
            
            createFields(fromJSON, null);
            
        }
        
        /*
         * no iteration/recursion is necessary, just read the known keys in the JSON
         */
        @Override
        public Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON,
                Map<String, JsonField> intoTargetMap) {
            
            // Every name is read in its own try, so a missing member, a value of the wrong type or
            // a failed key lookup drops just that field; app and source go out as strings under
            // keys 10 and 13.
            if (inferFromJSON != null)
            {
                String appJSONKey = "app";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("info", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                // sent_at is read as an int and clamped by JsonFieldUInt32, so a negative time
                // becomes 0, while sent_at_timezone keeps its sign as an int32.
                appJSONKey = "sent_at";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                            intKeyForStringKey("info", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "sent_at_timezone";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldInt32(
                            intKeyForStringKey("info", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "source";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("info", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
            }
            
            return intoTargetMap;
        }

    }
    
    public static class JsonFragmentActions extends JsonFragment
    {

        public JsonFragmentActions(JSONObject fromJSON, UUID uuid)
        {

            super(uuid);
            
            /*
             *        -- actions
             *           -- expires_at, on_ok, on_cancel, on_delivery, on_read, on_deleted, on_delivery_failure, on_expiration
             */
            createFields(fromJSON, null);
            
        }
        
        /*
         * no iteration/recursion is necessary, just read the known keys in the JSON
         */
        @Override
        public Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON,
                Map<String, JsonField> intoTargetMap) {
            
            if (inferFromJSON != null)
            {
                // expires_at goes out as uint32 under key 100 and each on_ member as a string
                // under 101 to 107; as in the info fragment, each member fails on its own.
                String appJSONKey = "expires_at";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                appJSONKey = "on_ok";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "on_cancel";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                appJSONKey = "on_delivery";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                appJSONKey = "on_read";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "on_deleted";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("actions", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "on_delivery_failure";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "on_expiration";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("actions", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
            }
            
            return intoTargetMap;
        }

    }
    
    public static class JsonFragmentMetadata extends JsonFragment
    {

        public JsonFragmentMetadata(JSONObject fromJSON, UUID uuid)
        {

            // - metadata
            // -- from, to, account, time, timezone, location_name, location_lat,
            //    location_lon, location_radius, priority
            super(uuid);
            createFields(fromJSON, null);
            
        }
        
        /*
         * no iteration/recursion is necessary, just read the known keys in the JSON
         */
        @Override
        public Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON,
                Map<String, JsonField> intoTargetMap) {
            
            if (inferFromJSON != null)
            {
                // from, to and account travel as strings under keys 200 to 202.
                String appJSONKey = "from";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("metadata", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "to";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("metadata", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "account";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("metadata", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                // time is unsigned 32-bit while timezone and priority are signed, so a negative
                // timezone offset survives but a negative time becomes 0.
                appJSONKey = "time";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                            intKeyForStringKey("metadata", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "timezone";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldInt32(
                            intKeyForStringKey("metadata", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "location_name";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("metadata", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                // Latitude, longitude and radius travel as string tuples, not numbers, under keys
                // 206 to 208.
                appJSONKey = "location_lat";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("metadata", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "location_lon";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("metadata", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "location_radius";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("metadata", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                
                appJSONKey = "priority";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldInt32(
                                intKeyForStringKey("metadata", appJSONKey), 
                                inferFromJSON.getInt(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                
            }
            
            return intoTargetMap;
        }

    }
    
    public static class JsonFragmentUi extends JsonFragment
    {

        public JsonFragmentUi(JSONObject fromJSON, UUID uuid)
        {
                        
            super(uuid);
            
            /* 
             * - ui -- badge, title, short_body, body, small_icon, large_icon, image, ok_label, cancel_label, vibrate
             */
            createFields(fromJSON, null);
        }
        
        /*
         * no iteration/recursion is necessary, just read the known keys in the JSON
         */
        @Override
        public Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON,
                Map<String, JsonField> intoTargetMap) {
            
            if (inferFromJSON != null)
            {
                
                // badge, the two icons, image and vibrate are sent as uint32 values under 300,
                // 304, 305, 306 and 309, and the text members as strings; negative numbers clamp
                // to 0.
                String appJSONKey = "badge";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                            intKeyForStringKey("ui", appJSONKey), 
                            inferFromJSON.getInt(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "title";
                try
                {
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("ui", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "short_body";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("ui", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                appJSONKey = "body";
                try
                {
                    
                    intoTargetMap.put(appJSONKey, new JsonFieldString(
                            intKeyForStringKey("ui", appJSONKey), 
                            inferFromJSON.getString(appJSONKey)));
                }
                catch (Exception notconfigured)
                {
                    ;
                }
                
                appJSONKey = "small_icon";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getInt(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "large_icon";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getInt(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "image";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getInt(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                appJSONKey = "ok_label";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                
                appJSONKey = "cancel_label";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldString(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getString(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
                
                appJSONKey = "vibrate";
                {
                    try
                    {
                        intoTargetMap.put(appJSONKey, new JsonFieldUInt32(
                                intKeyForStringKey("ui", appJSONKey), 
                                inferFromJSON.getInt(appJSONKey)));
                    }
                    catch (Exception notconfigured)
                    {
                        ;
                    }
                }
            }
            
            return intoTargetMap;
        }

    }
    
    /**
     * Unlike the other fragments it reads every member of the object and looks each name up in the
     * enclosing instance's app key table, which is why it is not static.
     */
    public class JsonFragmentApp extends JsonFragment
    {

        public JsonFragmentApp(UUID uuid)
        {
            
            super(uuid);
        }

        /*
         * every key of the JSON object is translated through the app key mappings; arrays become
         * byte arrays, numbers int32 values and everything else strings
         */
        @Override
        protected Map<String, JsonField> createSubSpecificFields(JSONObject inferFromJSON,
                Map<String, JsonField> intoTargetMap) {
            
            if (inferFromJSON != null)
            {
                String appJsonKey;
                for (Iterator<String> jsonStringKeysIter = inferFromJSON.keys(); jsonStringKeysIter.hasNext();)
                {
                    appJsonKey = jsonStringKeysIter.next();
                    try
                    {
                        Object o = inferFromJSON.get(appJsonKey);
                        if (o != null)
                        {
                            // Arrays become byte arrays, any Number becomes an int32 through
                            // getInt, and all other values go through getString and become string
                            // tuples.
                            if (o instanceof JSONArray)
                            {
                                JSONArray e = (JSONArray) o;                                
                                intoTargetMap.put(appJsonKey, 
                                        new JsonFieldByteArray(
                                            appMappingsIntKeyForStringKey(appJsonKey),
                                            e));
                            }
                            else if (o instanceof Number)
                            {                                
                                intoTargetMap.put(appJsonKey, 
                                    new JsonFieldInt32(
                                            appMappingsIntKeyForStringKey(appJsonKey),
                                            inferFromJSON.getInt(appJsonKey)));
                            }
                            else
                                intoTargetMap.put(appJsonKey, 
                                    new JsonFieldString(
                                            appMappingsIntKeyForStringKey(appJsonKey),
                                            inferFromJSON.getString(appJsonKey)));
                        }
                        else
                            intoTargetMap.put(appJsonKey, 
                                new JsonFieldString(
                                        appMappingsIntKeyForStringKey(appJsonKey),
                                        inferFromJSON.getString(appJsonKey)));
                    }
                    catch (Exception whatevs)
                    {
                        whatevs.getMessage();
                    }
                }
            }
            
            return intoTargetMap;
        }

        /**
         * Files the field under its decimal key, such as "7"; adding a second field with the same
         * key replaces the first. Relies on mJsonFields already existing, as it does after
         * createFields.
         */
        public void addJsonField(JsonField value)
        {
            if (value != null)
                mJsonFields.put(value.AppMessageIntKey + "", value);
        }
    }

}
