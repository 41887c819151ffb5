/*
 * Talks to the server about the apps on the watch. It posts app UUIDs and names to an upgrade URL
 * and sorts the reply into successes and failures. It also fetches the app locker list and parses
 * each entry into a name, a pbw_file URI string and optional links. The commandAppUpgrades
 * overloads turn a UUID list or a watch query result into a UUID-to-name map and pass it to the
 * Context/Map overload. That overload builds the JSON request, posts it with the current access
 * token and parses the reply into a CommandAppUpgradesResult. queryCurrentAppLockerData checks
 * connectivity, GETs the locker URL and hands the JSON to AppLockerDataResponse, whose accessors
 * read the parsed per-app maps.
 */
package com.elmetor.android.migration;

import android.content.Context;
import android.net.Uri;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.redesign.exception.NoConnectivityException;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.HttpHelper;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// For communications with the server that deal with application operations
public class RemoteApplicationOperations {

    /**
     * Outcome of an upgrade request: two UUID-to-name maps plus a summary enum. addSuccess and
     * addFailure recompute the enum on every call, so after any add it matches the contents of
     * both maps rather than the order of the adds.
     */
    public static class CommandAppUpgradesResult {
        public static enum DescriptiveE {
            /**
             * Default for a fresh result; it stays here when the server reply parsed but listed no
             * successes and no failures.
             */
            __INVALID__,
            /** All reported apps were successfully upgraded. */
            CompleteSuccess,
            /** At least one 1.x app was successfully upgraded, but others were not. */
            PartialSuccess,
            /** The server reported failures and no successful upgrades. */
            TotalFailure,
            /** The command never got started, possibly because of an error. */
            NonStarterFailure,
            /** There were no apps with 1.x UUIDs to be sent. */
            NotNeeded,
        }
        
        public DescriptiveE descriptive = DescriptiveE.__INVALID__;
        // These maps will be keyed by UUID, with the values being
        // the app name.
        public Map<UUID, String> successfulUpdatesByUuid = new HashMap<UUID, String>();
        public Map<UUID, String> failedUpdatesByUuid = new HashMap<UUID, String>();
        
        /**
         * Records a success and recomputes the summary: CompleteSuccess while the failure map is
         * empty, otherwise PartialSuccess. Example: addFailure(A) gives TotalFailure, then
         * addSuccess(B) gives PartialSuccess. Re-adding the same UUID replaces its name, and a
         * UUID can sit in both maps at once.
         */
        public CommandAppUpgradesResult addSuccess(UUID uuid, String name) {
            successfulUpdatesByUuid.put(uuid, name);
            descriptive = (failedUpdatesByUuid.isEmpty()) ? (DescriptiveE.CompleteSuccess) : (DescriptiveE.PartialSuccess);
            return this;
        }
        
        /**
         * Mirror of addSuccess: TotalFailure while the success map is empty, PartialSuccess once
         * any success exists.
         */
        public CommandAppUpgradesResult addFailure(UUID uuid, String name) {
            failedUpdatesByUuid.put(uuid, name);
            descriptive = (successfulUpdatesByUuid.isEmpty()) ? (DescriptiveE.TotalFailure) : (DescriptiveE.PartialSuccess);
            return this;
        }
        
        /**
         * Result with both maps empty, returned when no usable reply was obtained or the request
         * could not be built.
         */
        public static CommandAppUpgradesResult nonStarter() {
            CommandAppUpgradesResult rv = new CommandAppUpgradesResult();
            rv.descriptive = DescriptiveE.NonStarterFailure;
            return rv;
        }
        
        /**
         * Result with both maps empty and flagged NotNeeded; no request is involved in building
         * it.
         */
        public static CommandAppUpgradesResult notNeeded() {
            CommandAppUpgradesResult rv = new CommandAppUpgradesResult();
            rv.descriptive = DescriptiveE.NotNeeded;
            return rv;
        }
    }

    private final static String USER_APPS_LOCKER_API_LINK_KEY = "user_apps_locker";

    private static PebblePreferences msPref = new PebblePreferences();
    
    
    // Queries the relevant endpoint of the currently active Pebble server
    // to determine if/how any applications currently on the watch should be
    // updated.
    //
    // This may be a rather lengthy operation on the wall clock.
    public static CommandAppUpgradesResult commandAppUpgrades(List<UUID> uuidsOf1xApps) {
        CommandAppUpgradesResult rv = null;
        try {
            // No names are known here, so every non-null UUID is sent with an empty name. Null
            // entries are dropped because the core overload calls toString on each key.
            HashMap<UUID, String> uuidToName = new HashMap<UUID, String>();
            for (UUID u : uuidsOf1xApps) {
                if (u != null) {
                    uuidToName.put(u, "");
                }
            }
            rv = commandAppUpgrades(PebbleApplication.getAppContext(), uuidToName);
        }
        catch (Exception e) {
            rv = CommandAppUpgradesResult.nonStarter();
        }
        return rv;
    }
    
    
    
    // Queries the relevant endpoint of the currently active Pebble server
    // to determine if/how any applications currently on the watch should be
    // updated.
    //
    // This may be a rather lengthy operation on the wall clock.
    public static CommandAppUpgradesResult commandAppUpgrades(WatchApplicationQueries.ReturnData directDataFromWatchQuery) {
        CommandAppUpgradesResult rv = null;
        try {
            HashMap<UUID, String> uuidToName = new HashMap<UUID, String>();
            // Copies each watch app's UUID and name and turns a null name into an empty string. A
            // null argument or a null AppBankUuidInfo value throws, and the catch below reports it
            // as NonStarterFailure.
            for (Map.Entry<UUID, AppBankUuidInfo> e : directDataFromWatchQuery.apps.entrySet()) {
                UUID uuid = e.getKey();
                String appName = e.getValue().appName;
                if (appName == null) {
                    appName = "";
                }
                uuidToName.put(uuid, appName);
            }
            rv = commandAppUpgrades(PebbleApplication.getAppContext(), uuidToName);
        }
        catch (Exception e) {
            rv = CommandAppUpgradesResult.nonStarter();
        }
        return rv;
    }
    
    
    // Queries the relevant endpoint of the currently active Pebble server
    // to determine if/how any applications currently on the watch should be
    // updated.
    //
    // This may be a rather lengthy operation on the wall clock.
    public static CommandAppUpgradesResult commandAppUpgrades(Context context, WatchApplicationQueries.ReturnData adaptThisType) {
        CommandAppUpgradesResult rv = null;
        // Only a null argument becomes NonStarterFailure here. This overload has no catch, so any
        // exception thrown while adapting the entries or querying reaches the caller.
        if (adaptThisType == null) { rv = CommandAppUpgradesResult.nonStarter(); }
        else {
            Map<UUID, String> adaptedParam = new HashMap<UUID, String>();
            for (Map.Entry<UUID, AppBankUuidInfo> e : adaptThisType.apps.entrySet()) {
                String appName = e.getValue().appName;
                if (appName == null) {
                    appName = "";
                }
                adaptedParam.put(e.getKey(), appName);
            }
            rv = commandAppUpgrades(context, adaptedParam);
        }

        return rv;
    }
    


    /**
     * Executes a command without adding any params to the post request
     * @param baseUrlStringWithoutAccessToken a string that contains the URL to execute
     * @return true for success, false for failure
     */
    public static boolean commandExecuteNoParams(String baseUrlStringWithoutAccessToken) {
        return commandExecuteNoParams(null, baseUrlStringWithoutAccessToken);
    }
    
    /**
     * Posts with no body using the current access token. Success only means that a non-null JSON
     * object came back; its contents are not inspected.
     */
    public static boolean commandExecuteNoParams(Context context, String queryUrl) {
        JsonObject response = HttpHelper.executeWaitForJsonPostOnServerEx(context, queryUrl,
                PebbleServer.currentAccessToken(), null); // null posts nothing, and that's ok
        return response != null;
    }

    // Queries the relevant endpoint of the currently active Pebble server
    // to determine if/how any applications currently on the watch should be
    // updated.
    //
    // This may be a rather lengthy operation on the wall clock.
    public static CommandAppUpgradesResult commandAppUpgrades(Context context, Map<UUID,String> version1xAppsUuidVsName) {
        // First of all, the URL.
        final String queryUrl = BootConfig.getAppUpgradesUrl(context);
        // Builds the body {"uuid_upgrades": [{"name": ..., "uuid": ...}, ...]}, and an empty map
        // still sends an empty array. A null key would throw on toString.
        JsonArray appsArray = new JsonArray();
        for (Map.Entry<UUID, String> e : version1xAppsUuidVsName.entrySet()) {
            JsonObject appObject = new JsonObject();
            appObject.addProperty("name", e.getValue());
            appObject.addProperty("uuid", e.getKey().toString());
            appsArray.add(appObject);
        }
        JsonObject query = new JsonObject();
        query.add("uuid_upgrades", appsArray);
        
        // A null response skips all parsing and ends as NonStarterFailure in the else branch
        // below.
        JsonObject response = HttpHelper.executeWaitForJsonPostOnServerEx(context, queryUrl,
                PebbleServer.currentAccessToken(), query)  ;
        
        CommandAppUpgradesResult rv = null;

        if (response != null) {
            rv = new CommandAppUpgradesResult();
            
            // OK, this response is a little complicated to parse.  First we look to see if
            // we can find a list of upgraded apps under the top level tag "applications"
            JsonArray successesArray = null;
            try {
                // getAsJsonArray returns null when the key is absent. A reply without
                // "applications" therefore fails on size() and lands in the outer catch as
                // NonStarterFailure, and a non-array value fails the cast the same way.
                successesArray = response.getAsJsonArray("applications");
                for (int i = 0; i < successesArray.size(); ++i) {
                    // Each entry is parsed in its own try, so one bad entry (not an object, or
                    // with a missing or malformed uuid) is skipped without losing the rest.
                    try {
                        JsonElement successEntryElement = successesArray.get(i);
                        JsonObject successEntry = successEntryElement.getAsJsonObject();
                        if (successEntry == null || successEntry.isJsonNull()) {/* really? */}
                        else {
                            JsonElement fieldElem = successEntry.get("uuid");
                            if (fieldElem ==  null || fieldElem.isJsonNull()) {/* don't have minimum data */}
                            else {
                                String uuidStr = fieldElem.getAsString();
                                // fromString throws on a malformed string, which drops only this
                                // entry.
                                UUID uuid = UUID.fromString(uuidStr);
                                // The name prefers "title", then "name", and falls back to "uuid_"
                                // plus the raw UUID text. For example, {"uuid": X, "name":
                                // "Clock"} records Clock, and an entry with only a uuid records
                                // uuid_X.
                                fieldElem = successEntry.get("title");
                                if (fieldElem == null || fieldElem.isJsonNull()) {
                                    fieldElem = successEntry.get("name");
                                }
                                String nameStr;
                                if (fieldElem == null || fieldElem.isJsonNull()) { nameStr = "uuid_" + uuidStr; }
                                else {
                                    nameStr = fieldElem.getAsString();
                                    if (nameStr == null) {
                                        nameStr = "uuid_" + uuidStr;
                                    }
                                }
                                rv.addSuccess(uuid, nameStr);
                            }
                        }
                    }
                    catch (Exception e) { /* one entry, puque? */ }
                }
            }
            catch (Exception e) {
                // We might have gotten a total failure response.  That is, the server sorts of thinks
                // we asked it to do something, but it didn't work at all.
                rv = CommandAppUpgradesResult.nonStarter();
                // Returning here skips the "failed_upgrades" parsing entirely.
                return rv;
            }

            // Now look for a list of application updates that failed.
            // Note that "successes" may not have contributed a single entry to the list, but "failures"
            // in the following structure will result in a final list with something in it.
            JsonArray failedUpgradesArray = null;
            try {
                // An absent key gives null, and a non-array value throws into the empty catch.
                // Either way no failures are recorded and the summary comes from the successes
                // alone.
                failedUpgradesArray = response.getAsJsonArray("failed_upgrades");
            }
            catch (Exception e) { /* we'll assume this is ok once we have at least one "success" above */ }
            if (failedUpgradesArray != null) {
                for (int i = 0; i < failedUpgradesArray.size(); ++i) {
                    // uuid and nameStr are declared outside the try so the catch can still record
                    // a failure once the UUID has parsed. For example, a "title" holding a JSON
                    // object makes getAsString throw, and the entry is then recorded with an empty
                    // name.
                    UUID uuid = null;
                    String nameStr = "";
                    try {
                        JsonElement failedEntryElement = failedUpgradesArray.get(i);
                        JsonObject failedEntry = failedEntryElement.getAsJsonObject();
                        if (failedEntry == null || failedEntry.isJsonNull()) {/* really? */}
                        else {
                            JsonElement fieldElem = failedEntry.get("uuid");
                            if (fieldElem ==  null || fieldElem.isJsonNull()) {/* don't have minimum data */}
                            else {
                                String uuidStr = fieldElem.getAsString();
                                uuid = UUID.fromString(uuidStr);
                                fieldElem = failedEntry.get("title");
                                if (fieldElem == null || fieldElem.isJsonNull()) {
                                    fieldElem = failedEntry.get("name");
                                }
                                if (fieldElem == null || fieldElem.isJsonNull()) { nameStr = "uuid_" + uuidStr; }
                                else {
                                    nameStr = fieldElem.getAsString();
                                    if (nameStr == null) {
                                        nameStr = "uuid_" + uuidStr;
                                    }
                                }
                                rv.addFailure(uuid, nameStr);
                            }
                        }
                    }
                    catch (Exception e) {
                        if (uuid == null) { /* skip this one */ }
                        else {
                            rv.addFailure(uuid, nameStr);
                        }
                    }
                }
            } 
        }
        else {
            rv = CommandAppUpgradesResult.nonStarter();
        }
                
        return rv;
    }
    
    
    /**
     * Parsed app locker reply. map goes from an app UUID to an entry map holding "name" and
     * "pbw_file" (empty strings when unknown), plus any of "link_add", "link_remove",
     * "link_add_heart" and "link_remove_heart". wasNullResponse tells a null reply apart from a
     * reply that parsed to nothing.
     */
    public static class AppLockerDataResponse {
        public final Map<UUID, Map<String, Object>> map = new HashMap<UUID, Map<String, Object>>();
        public boolean wasNullResponse = false;
        
        /**
         * The array is looked up under "applications", then "values", then "data". If none is
         * found, or a key holds a non-array value, the outer catch leaves the map empty with
         * wasNullResponse still false.
         */
        public static AppLockerDataResponse makeFromRawServerJsonResponse(JsonObject response) {
            AppLockerDataResponse rv = new AppLockerDataResponse();
            if (response == null) {
                rv.wasNullResponse = true;
            }
            else {
                JsonArray applicationsArray;
                try {
                    applicationsArray = response.getAsJsonArray("applications");
                    if (applicationsArray == null) { applicationsArray = response.getAsJsonArray("values"); }
                    if (applicationsArray == null) { applicationsArray = response.getAsJsonArray("data"); }
                    for (int i = 0; i < applicationsArray.size(); ++i) {
                        // Per-entry state is declared before the try so the catch can still store
                        // an entry for a UUID that parsed before a later field failed.
                        UUID uuid = null;
                        String nameStr = "";
                        String pbwUriStr = "";
                        Map<String, Object> entryObject = null;
                        JsonObject auxJo = null;
                        String auxStr = null;
                        JsonObject appEntry = null;
                        try {
                            JsonElement appEntryElement = applicationsArray.get(i);
                            appEntry = appEntryElement.getAsJsonObject();
                            if (appEntry == null) { continue; }
                            // uuid is required: when it is missing, get returns null, getAsString
                            // throws, and with uuid still null the catch stores nothing for this
                            // entry.
                            String uuidStr = appEntry.get("uuid").getAsString();
                            uuid = UUID.fromString(uuidStr);
                            if (uuid == null) { continue; }
                            // A missing or JSON-null "title" or "pbw_file" throws. The catch then
                            // stores the entry with the name read so far and an empty pbw_file,
                            // and entryObject stays null so no links are attached. Example: an
                            // entry with uuid and title but no pbw_file is kept with its title,
                            // pbw_file "" and no links.
                            nameStr = appEntry.get("title").getAsString();
                            if (nameStr == null) { nameStr = ""; }
                            String tmp = appEntry.get("pbw_file").getAsString();
                            // An empty value, or the literal text null in any letter case, leaves
                            // pbw_file as an empty string.
                            if (tmp == null || tmp.isEmpty() || tmp.toLowerCase().equals("null")) { /* Null or empty is ok here */ }
                            else {
                                pbwUriStr = tmp;
                            }
                            entryObject = rv.makeEntryNoAdd(nameStr, pbwUriStr);
                            // map.put replaces any earlier entry with the same UUID, so the last
                            // duplicate in the array wins; the catch path replaces entries the
                            // same way.
                            rv.addEntry(uuid, entryObject);
                        }
                        catch (Exception e) {
                            // Ok, there may not have been anything in the uuid field or anything that
                            // resembles what was wanted.
                            if (uuid != null) {
                                rv.addEntry(uuid, nameStr, pbwUriStr);
                            }
                            entryObject = null;
                        }
                        
                        
                        // Now the optional links, if any.
                        if (appEntry != null) {
                            try {
                                // getAsJsonObject returns null for an absent "links" key and
                                // throws for a non-object value, and both cases end with no links.
                                auxJo = appEntry.getAsJsonObject("links");
                            }
                            catch (Exception e) {
                                auxJo = null;
                            }
                        }
                        if (auxJo != null) {
                            
                            if (entryObject != null) {
                                // Each link is read in its own try, so a missing or JSON-null key
                                // skips only that link. Values are stored under link_ prefixed
                                // keys, which links() maps back.
                                try {
                                    auxStr = auxJo.get("remove").getAsString();
                                    if (auxStr != null) {
                                        entryObject.put("link_remove", auxStr);
                                    }
                                }
                                catch (Exception e) { /* no treat */ }
                                
                                try {
                                    auxStr = auxJo.get("add").getAsString();
                                    if (auxStr != null) {
                                        entryObject.put("link_add", auxStr);
                                    }
                                }
                                catch (Exception e) { /* no treat */ }
                                try {
                                    auxStr = auxJo.get("remove_heart").getAsString();
                                    if (auxStr != null) {
                                        entryObject.put("link_remove_heart", auxStr);
                                    }
                                }
                                catch (Exception e) { /* no treat */ }
                                try {
                                    auxStr = auxJo.get("add_heart").getAsString();
                                    if (auxStr != null) {
                                        entryObject.put("link_add_heart", auxStr);
                                    }
                                }
                                catch (Exception e) { /* no treat */ }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // It really doesn't matter here.
                }
            }
            return rv;
        }
        
        /**
         * Stores a fresh entry built by makeEntryNoAdd; the parse loop's catch uses it when only
         * some fields could be read.
         */
        private synchronized void addEntry(UUID uuid, String name, String pbwUri) {
            Map<String, Object> inner = makeEntryNoAdd(name, pbwUri);
            addEntry(uuid, inner);
        }
        
        /**
         * Both addEntry forms and the per-UUID instance accessors lock on this object.
         */
        private synchronized void addEntry(UUID uuid, Map<String, Object> e) {
            map.put(uuid, e);
        }
        
        /**
         * Builds an entry without adding it to map. Nulls become empty strings, so any entry built
         * here has both the "name" and "pbw_file" keys.
         */
        private Map<String, Object> makeEntryNoAdd(String name, String pbwUri) {
            Map<String, Object> inner = new HashMap<String, Object>();
            inner.put("name", (name == null) ? ("") : (name));
            inner.put("pbw_file", (pbwUri == null) ? ("") : (pbwUri));
            return inner;
        }
        
        /**
         * A UUID with no entry gives null: map.get returns null, and the static overload's catch
         * turns the failed lookup into null.
         */
        public synchronized String rawPbwFileUriString(UUID uuid) {
            String rv = null;
            try {
                Map<String, Object> appEntry = map.get(uuid);
                rv = rawPbwFileUriString(appEntry);
            }
            catch (Exception e) { rv = null; }
            return rv;
        }
        
        /**
         * A null entry, or an entry lacking the "pbw_file" key, gives null. A parsed entry holds
         * "" when the reply had no file.
         */
        public static String rawPbwFileUriString(Map<String, Object> appEntry) {
            String rv = null;
            try {
                rv = (String)appEntry.get("pbw_file");
            }
            catch (Exception e) { rv = null; }
            return rv;
        }
        
        /**
         * Wraps the raw string with Uri.parse. When the raw string is null, Uri.parse throws and
         * the catch returns null.
         */
        public synchronized Uri pbwFileUri(UUID uuid) {
            Uri rv = null;
            try {
                rv = Uri.parse(rawPbwFileUriString(uuid));
            }
            catch (Exception e) { rv = null; }
            return rv;
        }
        
        /**
         * Same as the UUID form, for an entry map already in hand, and without taking the lock.
         */
        public static Uri pbwFileUri(Map<String, Object> appEntry) {
            Uri rv = null;
            try {
                rv = Uri.parse(rawPbwFileUriString(appEntry));
            }
            catch (Exception e) { rv = null; }
            return rv;
        }
        
        /**
         * Never returns null: a missing UUID or name yields an empty string through the static
         * overload's fallback.
         */
        public synchronized String name(UUID uuid) {
            String rv = "";
            try {
                Map<String, Object> appEntry = map.get(uuid);
                rv = name(appEntry);
            }
            catch (Exception e) { rv = ""; }
            return rv;
        }
        
        public static String name(Map<String, Object> appEntry) {
            String rv = null;
            try {
                rv = (String)appEntry.get("name");
                if (rv == null) { rv = ""; }
            }
            catch (Exception e) { rv = ""; }
            return rv;
        }

        /**
         * Returns a new map keyed by the server's link names; an unknown UUID gives an empty map.
         */
        public synchronized Map<String,String> links(UUID uuid) {
            Map<String,String> rv = new HashMap<String, String>();
            try {
                Map<String, Object> appEntry = map.get(uuid);
                rv = links(appEntry);
            }
            catch (Exception e) { rv = new HashMap<String, String>(); }
            return rv;
        }
        
        /**
         * Translates the stored link_ keys back to add, remove, remove_heart and add_heart,
         * copying only those present. A null entry throws on the first get, and the catch leaves
         * the result empty.
         */
        public static Map<String,String> links(Map<String, Object> appEntry) {
            Map<String,String> rv = new HashMap<String,String>();
            try {
                String linkStr;
                
                linkStr = (String)appEntry.get("link_add");
                if (linkStr != null) { rv.put("add", linkStr); }
                linkStr = (String)appEntry.get("link_remove");
                if (linkStr != null) { rv.put("remove", linkStr); }
                linkStr = (String)appEntry.get("link_remove_heart");
                if (linkStr != null) { rv.put("remove_heart", linkStr); }
                linkStr = (String)appEntry.get("link_add_heart");
                if (linkStr != null) { rv.put("add_heart", linkStr); }
            }
            catch (Exception e) { /* not fatal */ }
            return rv;
        }
        
        public synchronized boolean contains(UUID uuid) {
            boolean rv = false;
            try {
                rv = map.containsKey(uuid);
            }
            catch (Exception e) { rv = false; }
            return rv;
        }
    }
    
    /**
     * Passes a null context, so the overload below falls back to the application context for the
     * connectivity check and the request.
     */
    public static AppLockerDataResponse queryCurrentAppLockerData() throws NoConnectivityException {
        return queryCurrentAppLockerData(null);
    }
    
    public static AppLockerDataResponse queryCurrentAppLockerData(Context context) throws NoConnectivityException {
        final Context fContext = (context == null) ? (PebbleApplication.getAppContext()) : (context);
        // Connectivity is checked before any URL lookup or request, and the method throws instead
        // of returning a result.
        if (!Utils.isConnectionAvailable(fContext)) { throw new NoConnectivityException(); }
        final String queryUrl = BootConfig.getLockerUrl(context);
        AppLockerDataResponse rv;
        // A null return means no locker URL was available. wasNullResponse instead means the GET
        // itself returned null.
        if (queryUrl == null) { rv = null; }
        else {
            JsonObject response = HttpHelper.executeWaitForJsonGetOnServerEx(fContext, queryUrl, PebbleServer.currentAccessToken());
            rv = AppLockerDataResponse.makeFromRawServerJsonResponse(response);
        }
        return rv;
    }
    
    // A UUID and app name pair used for test data.
    public static class Test_Tuple {
        public String appname;
        public UUID uuid;
        public String uuidstring;
        
        /**
         * uuidstring keeps the text exactly as given, and uuid stays null when fromString rejects
         * it. fromString accepts upper-case hex, so for an upper-case input uuid.toString() comes
         * back lower-case and differs from uuidstring.
         */
        public static Test_Tuple make(String u, String n) {
            Test_Tuple rv = new Test_Tuple();
            rv.uuidstring = u;
            try {
                rv.uuid = UUID.fromString(u);
            }
            catch (Exception e) { /* no treat */ }
            rv.appname = n;
            return rv;
        }
    }
    
    
    // Sample app UUIDs and names used for building test lists
    private static Test_Tuple[] TEST_DATA = {
        Test_Tuple.make("abbba0a3-9eeb-41c0-ac9f-13a757d058e2", "Pebloid"),
        Test_Tuple.make("9A8C2123-7D20-4324-A185-45692A580ECE", "Beebwatch"),
        Test_Tuple.make("a33371e8-33cb-42d2-8e91-c66f2672e5f2", "Bold Hour (White)"),
        Test_Tuple.make("51ed2975-6c23-4d58-aba6-f8794ad1aff6", "Rice-Euro.pbw"),
        Test_Tuple.make("00000003-9eeb-41c0-ac9f-13a757000000", "Fakebloid"),
    };
}
