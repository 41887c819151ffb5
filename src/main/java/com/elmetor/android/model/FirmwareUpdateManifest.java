/*
 * Builds firmware-manifest URIs from a hardware revision, a release channel and an optional
 * version tag, fetches the JSON through a one-hour HttpResponseCache, and parses it with Gson into
 * a pair of FirmwareManifest entries, normal and recovery. Every fetch path ends in
 * getManifest(boolean, String), which keeps the last parsed manifest and its URI in static fields
 * shared by all callers. The mainThreadCall variants run a lookup on the application's worker
 * executor and wait for the result. isFirmwareUpToDate compares the watch's normal firmware
 * timestamp against the manifest's. Both classes build a JSONObject and its string form once, on
 * first request, and reuse them.
 */
package com.elmetor.android.model;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo.FirmwareVersion;
import com.elmetor.android.core.PebbleCapabilities;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpResponseCache;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;
import com.elmetor.android.util.async.PebbleAsyncTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FirmwareUpdateManifest {
    /**
     * Two %s slots, filled with the hardware revision name and then the release-type path.
     */
    private static final String FW_UPDATE_MANIFEST_URI_TEMPLATE = "https://firmware.example/fw/%s/%s/latest.json";
    /**
     * Three %s slots: hardware name, release path, then the version tag.
     */
    private static final String FW_UPDATE_RAW_BASE_URI_TEMPLATE = "https://firmware.example/fw/%s/%s/%s.json";
    private static final String UnfortunatelyHardcodedUriForKnownVersion1_13 = "https://firmware.example/fw/%s/%s/v1.13.0.json";
    private static final String UnfortunatelyHardcodedUriForKnownVersion1_14 = "https://firmware.example/fw/%s/%s/v1.14.1.json";
    private static final String FW_HOST = "https://firmware.example";

    /** The template with its host replaced by the pref_key_firmware_url setting, when set. */
    private static String withFirmwareHost(String template) {
        // The preference is read on every call, and its default is FW_HOST itself, so an unset
        // preference leaves the template unchanged. Only the exact scheme-and-host prefix is
        // replaced, so a stored value must supply both the scheme and the host.
        return template.replace(FW_HOST, new PebblePreferences().getStringData(WebservicesConstants.PREF_KEY_FIRMWARE_URL, FW_HOST));
    }

    /**
     * Fills the raw template with the hardware name, the RELEASE_V2 path and the version tag,
     * after any host swap by withFirmwareHost.
     */
    public static String getManifestUriForReleaseV2SpecificVersion(
            Constants.HardwareRevision hardwareRevision,
            FirmwareVersion fwVersion)
    {
        return String.format (
                withFirmwareHost(FW_UPDATE_RAW_BASE_URI_TEMPLATE),
                hardwareRevision.name,
                Constants.ReleaseType.RELEASE_V2.path,
                fwVersion.versionTag());
    }

    /**
     * Used by getManifestForSpecificReleaseVersion; the path slot is filled from RELEASE_V2, with
     * the same host swap and version tag as the other builders.
     */
    public static String getManifestUriForReleaseSpecificVersion(
            Constants.HardwareRevision hardwareRevision,
            FirmwareVersion fwVersion)
    {
        return String.format (
                withFirmwareHost(FW_UPDATE_RAW_BASE_URI_TEMPLATE),
                hardwareRevision.name,
                Constants.ReleaseType.RELEASE_V2.path,
                fwVersion.versionTag());
    }

    /**
     * The path slot comes from the caller's type.
     * mainThreadCallGetSpecificVersionFirmwareUpdateManifest uses this builder for every channel
     * except RELEASE_V2.
     */
    public static String getManifestUriSpecificVersion(
            Constants.HardwareRevision hardwareRevision,
            Constants.ReleaseType type,
            FirmwareVersion fwVersion)
    {
        return String.format (
                withFirmwareHost(FW_UPDATE_RAW_BASE_URI_TEMPLATE),
                hardwareRevision.name,
                type.path,
                fwVersion.versionTag());
    }

    /**
     * Points at the channel's latest.json for this hardware. getManifest(boolean,
     * HardwareRevision, ReleaseType) calls this.
     */
    private static String getManifestUri (
            Constants.HardwareRevision hardwareRevision,
            Constants.ReleaseType type)
    {
        return getManifestUriFromProvidedBaseTemplate(FW_UPDATE_MANIFEST_URI_TEMPLATE, hardwareRevision, type);
    }

    /**
     * base must carry %s slots for the hardware name and then the type path. A third slot would
     * make String.format throw, because only two arguments are passed.
     */
    private static String getManifestUriFromProvidedBaseTemplate (
            String base,
            Constants.HardwareRevision hardwareRevision,
            Constants.ReleaseType type)
    {
        return String.format(withFirmwareHost(base), hardwareRevision.name, type.path);
    }


    /**
     * One firmware image as listed in the manifest JSON. Gson fills the fields by name, and sha256
     * comes from the "sha-256" key.
     */
    public static class FirmwareManifest {
        public final String friendlyVersion;
        public final long timestamp;
        @SerializedName("sha-256") public final String sha256;
        public final String url;
        public final String notes;

        public FirmwareManifest(String friendlyVersion, long timestamp, String sha256, String url, String notes) {
            this.friendlyVersion = friendlyVersion;
            this.timestamp = timestamp;
            this.sha256 = sha256;
            this.url = url;
            this.notes = notes;
        }


        /**
         * Only notes is compared null-tolerantly. friendlyVersion, sha256 and url must be non-null
         * on this object, or the comparison throws NullPointerException.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FirmwareManifest that = (FirmwareManifest) o;

            if (timestamp != that.timestamp) return false;
            if (!friendlyVersion.equals(that.friendlyVersion)) return false;
            if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
            if (!sha256.equals(that.sha256)) return false;
            if (!url.equals(that.url)) return false;

            return true;
        }


        /**
         * Combines the same fields as equals with a multiply-by-31 chain. The long timestamp is
         * folded by XORing its high and low halves: 0x100000002 has a high half of 1 and a low
         * half of 2, which gives 3.
         */
        @Override
        public int hashCode() {
            int result = friendlyVersion.hashCode();
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            result = 31 * result + sha256.hashCode();
            result = 31 * result + url.hashCode();
            result = 31 * result + (notes != null ? notes.hashCode() : 0);
            return result;
        }


        /**
         * notes longer than 61 characters are cut to their first 61 plus "...", so 100 characters
         * of notes print as 64. Null notes print as null.
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FirmwareManifest");
            sb.append("{friendlyVersion='").append(friendlyVersion).append('\'');
            sb.append(", timestamp=").append(timestamp);
            sb.append(", sha256='").append(sha256).append('\'');
            sb.append(", url='").append(url).append('\'');
            sb.append(", notes='");
            if (notes != null && notes.length() > 61) {
                sb.append(notes.substring(0, 61)).append("...");
            } else {
                sb.append(notes);
            }
            sb.append('\'');
            sb.append('}');
            return sb.toString();
        }



        // ***************************************************************************************
        // ***************************************************************************************
        // Serialization and deserialization


        protected JSONObject mGeneratedCachedJsonRepresentation = null;

        /**
         * After the first successful call, the stored text is returned unchanged; the fields are
         * final, so it cannot fall behind them. If an exception escapes, nothing is stored and the
         * shared empty-object string from Constants is returned.
         */
        public synchronized String toJsonString() {
            try {
                if (mGeneratedCachedJsonRepresentationString == null) {
                    mGeneratedCachedJsonRepresentationString = toJson().toString();
                }
            } catch (Exception ex) {
                mGeneratedCachedJsonRepresentationString = null;
                return Constants.EmptyJsonObjectString();
            }
            return mGeneratedCachedJsonRepresentationString;
        }
        protected String mGeneratedCachedJsonRepresentationString = null;



        /**
         * Built once, and the same JSONObject instance is returned afterwards. The outer
         * manifest's toJson embeds this very instance, so changes to it show up there too. Null
         * strings are written as "(null)", alongside a "class" entry holding the canonical class
         * name. On an exception the partly built object is dropped, and
         * Constants.EmptyJsonObject() is returned.
         */
        public synchronized JSONObject toJson() {
            try {
                if (mGeneratedCachedJsonRepresentation == null) {
                    mGeneratedCachedJsonRepresentation = new JSONObject();
                    mGeneratedCachedJsonRepresentation.put("class", this.getClass().getCanonicalName());

                    mGeneratedCachedJsonRepresentation.put("friendlyVersion", this.friendlyVersion == null ? "(null)" : this.friendlyVersion);
                    mGeneratedCachedJsonRepresentation.put("notes", this.notes == null ? "(null)" : this.notes);
                    mGeneratedCachedJsonRepresentation.put("sha256", this.sha256 == null ? "(null)" : this.sha256);
                    mGeneratedCachedJsonRepresentation.put("url", this.url == null ? "(null)" : this.url);
                    mGeneratedCachedJsonRepresentation.put("timestamp", this.timestamp);
                }
            } catch (Exception ex) {
                mGeneratedCachedJsonRepresentation = null;
                return Constants.EmptyJsonObject();
            }
            return mGeneratedCachedJsonRepresentation;
        }

    }


    /**
     * isFirmwareUpToDate reads only normal.timestamp; recovery is carried along for equality,
     * printing and JSON.
     */
    public final FirmwareManifest normal;
    public final FirmwareManifest recovery;


    public FirmwareUpdateManifest(FirmwareManifest normal, FirmwareManifest recovery) {
        this.normal = normal;
        this.recovery = recovery;
    }


    /**
     * Gson maps the top-level "normal" and "recovery" keys onto the final fields. Malformed text
     * raises JsonSyntaxException, which getManifest catches and logs.
     */
    public static FirmwareUpdateManifest fromJson(String manifest) throws JsonSyntaxException {
        return new Gson().fromJson(manifest, FirmwareUpdateManifest.class);
    }


    /**
     * Both normal and recovery must be non-null on this object, or equals throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirmwareUpdateManifest that = (FirmwareUpdateManifest) o;

        if (!normal.equals(that.normal)) return false;
        if (!recovery.equals(that.recovery)) return false;

        return true;
    }


    @Override
    public int hashCode() {
        int result = normal.hashCode();
        result = 31 * result + recovery.hashCode();
        return result;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("FirmwareUpdateManifest");
        sb.append("{normal=").append(normal);
        sb.append(", recovery=").append(recovery);
        sb.append('}');
        return sb.toString();
    }



    // *******************************************************************************************
    // *******************************************************************************************
    // Serialization/deserialization


    protected JSONObject mGeneratedCachedJsonRepresentation = null;

    /**
     * Same build-once scheme as FirmwareManifest.toJsonString: text is stored on the first
     * success, and the empty-object string is returned on an exception.
     */
    public synchronized String toJsonString () {
        try {
            if (mGeneratedCachedJsonRepresentationString == null) {
                mGeneratedCachedJsonRepresentationString = toJson().toString();
            }
        } catch (Exception ex) {
            mGeneratedCachedJsonRepresentationString = null;
            return Constants.EmptyJsonObjectString();
        }
        return mGeneratedCachedJsonRepresentationString;
    }
    protected String mGeneratedCachedJsonRepresentationString = null;


    /**
     * Each nested manifest is embedded through its own stored toJson object, and a null one
     * becomes the string "(null)".
     */
    public synchronized JSONObject toJson () {
        try {
            if (mGeneratedCachedJsonRepresentation == null) {
                mGeneratedCachedJsonRepresentation = new JSONObject();
                mGeneratedCachedJsonRepresentation.put("class", getClass().getCanonicalName());

                mGeneratedCachedJsonRepresentation.put("normal", this.normal == null ? "(null)" : this.normal.toJson());
                mGeneratedCachedJsonRepresentation.put("recovery", this.recovery == null ? "(null)" : this.recovery.toJson());
            }
        } catch (Exception ex) {
            mGeneratedCachedJsonRepresentation = null;
            return Constants.EmptyJsonObject();
        }
        return mGeneratedCachedJsonRepresentation;
    }




    // ***************************************************************************************
    // ***************************************************************************************
    // Utility: Retrieving/caching firmware update-manifests


    private static HttpResponseCache responseCache = HttpResponseCache.getResponseCacheWithTTL(TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS));
    /**
     * Last parsed manifest and the URI it came from. Together with the response cache's
     * lastUpdate, they decide whether getManifest can return the old object without parsing. The
     * cache above is created with a TTL of 3,600,000 ms, one hour.
     */
    private static FirmwareUpdateManifest cachedManifest = null;
    private static String cachedManifestUri = null;

    /**
     * specific is a base template with two %s slots (hardware name, then type path). Its host goes
     * through withFirmwareHost like the built-in templates.
     */
    public static FirmwareUpdateManifest getManifestViaSpecificUriTemplate(String specific, boolean ignoreCache, Constants.HardwareRevision hardwareRevision, Constants.ReleaseType type) {
        String manifestUri = getManifestUriFromProvidedBaseTemplate(specific, hardwareRevision, type);
        return getManifest(ignoreCache, manifestUri);
    }

    /**
     * Always passes ignoreCache true, so the response cache is bypassed for this lookup.
     */
    public static FirmwareUpdateManifest getManifestForSpecificReleaseVersion(Constants.HardwareRevision hardwareRevision, FirmwareVersion fwVersion) {
        String manifestUri = getManifestUriForReleaseSpecificVersion(hardwareRevision, fwVersion);
        return getManifest(true, manifestUri);
    }

    public static FirmwareUpdateManifest getManifestForSpecificReleaseV2Version(Constants.HardwareRevision hardwareRevision, FirmwareVersion fwVersion) {
        String manifestUri = getManifestUriForReleaseV2SpecificVersion(hardwareRevision, fwVersion);
        return getManifest(true, manifestUri);
    }


    /**
     * Latest manifest for the hardware and channel; ignoreCache is passed through unchanged.
     */
    public static FirmwareUpdateManifest getManifest(boolean ignoreCache, Constants.HardwareRevision hardwareRevision, Constants.ReleaseType type) {

        String manifestUri = getManifestUri(hardwareRevision, type);
        return getManifest(ignoreCache, manifestUri);
    }


    /**
     * Fetches the text through the response cache, then either reuses the previous parse or parses
     * again. The static cachedManifest and cachedManifestUri are updated here.
     */
    public static FirmwareUpdateManifest getManifest(boolean ignoreCache, String manifestUri) {
        // Snapshot taken before the fetch; comparing it afterwards shows whether getResponse
        // changed the cache.
        long lastCacheUpdate = responseCache.getLastUpdate();

        String fwUpdateManifestJson = responseCache.getResponse(manifestUri, ignoreCache);

        // If getResponse leaves lastUpdate unchanged, the response is taken to have come from the
        // existing cache rather than a fresh download.
        boolean isCacheHit = lastCacheUpdate == responseCache.getLastUpdate();

        // Example: two calls for URI A with lastUpdate unchanged return the same object. A call
        // for URI B, or one after lastUpdate moved, parses again.
        if ((cachedManifest != null) && isCacheHit && manifestUri.equals(cachedManifestUri)) {
            return cachedManifest;
        }

        // The manifest is cleared before parsing, so a failed parse leaves null rather than the
        // previous URI's manifest. The URI is recorded even when parsing fails.
        cachedManifest = null;
        cachedManifestUri = manifestUri;
        try {
            cachedManifest = FirmwareUpdateManifest.fromJson(fwUpdateManifestJson);
        } catch (JsonSyntaxException jse) {
            DebugUtils.elog("PblAndroid", "Unable to parse manifest", jse);
        }

        return cachedManifest;
    }


    /**
     * Returns whatever the last getManifest call produced, for whichever URI it used. This is null
     * after a failed parse or clearCachedManifest.
     */
    public static FirmwareUpdateManifest getCachedManifest() {
        return cachedManifest;
    }

    /**
     * cachedManifestUri stays set, but with cachedManifest null, the next getManifest call parses
     * again anyway.
     */
    public static void clearCachedManifest() {
        responseCache.clearCache();
        cachedManifest = null;
        DebugUtils.dlog("PblAndroid", "Cleared cached firmware-update manifest");
    }


    /**
     * Runs getCurrentFirmwareUpdateManifest on the application's worker executor, and the calling
     * thread waits on the task's get(). An InterruptedException or ExecutionException is logged
     * and returns null.
     */
    public static FirmwareUpdateManifest mainThreadCallGetCurrentFirmwareUpdateManifest(final Constants.ReleaseType channel, final VersionsResponse watchVersion)
    {
        PebbleAsyncTask<FirmwareUpdateManifest> detachedRunner = new PebbleAsyncTask<FirmwareUpdateManifest>() {
            @Override
            protected FirmwareUpdateManifest compute() throws Exception {
                return getCurrentFirmwareUpdateManifest(channel, watchVersion);
            }
        };

        PebbleApplication.MainWorkerThreadsExecutorService().execute(detachedRunner);

        FirmwareUpdateManifest manifest;
        try {
            manifest = detachedRunner.get();
        } catch (InterruptedException e) {
            DebugUtils.logException(e);
            return null;
        } catch (ExecutionException e) {
            DebugUtils.logException(e);
            return null;
        }
        return manifest;
    }

    /**
     * Same wait-and-return-null pattern as the VersionsResponse overload, with the hardware
     * revision passed straight through.
     */
    public static FirmwareUpdateManifest mainThreadCallGetCurrentFirmwareUpdateManifest(final Constants.ReleaseType channel, final Constants.HardwareRevision hardware)
    {
        PebbleAsyncTask<FirmwareUpdateManifest> detachedRunner = new PebbleAsyncTask<FirmwareUpdateManifest>() {
            @Override
            protected FirmwareUpdateManifest compute() throws Exception {
                return getCurrentFirmwareUpdateManifest(channel, hardware);
            }
        };

        PebbleApplication.MainWorkerThreadsExecutorService().execute(detachedRunner);

        FirmwareUpdateManifest manifest;
        try {
            manifest = detachedRunner.get();
        } catch (InterruptedException e) {
            DebugUtils.logException(e);
            return null;
        } catch (ExecutionException e) {
            DebugUtils.logException(e);
            return null;
        }
        return manifest;
    }


    /**
     * Both branches fetch with ignoreCache true. Failures surface as null after logging, as in the
     * other mainThreadCall methods.
     */
    public static FirmwareUpdateManifest mainThreadCallGetSpecificVersionFirmwareUpdateManifest(final Constants.ReleaseType channel, final Constants.HardwareRevision watchType, final FirmwareVersion fwVersion)
    {
        PebbleAsyncTask<FirmwareUpdateManifest> detachedRunner = new PebbleAsyncTask<FirmwareUpdateManifest>() {
            @Override
            protected FirmwareUpdateManifest compute() throws Exception {
                // Only RELEASE_V2 uses the V2 lookup. Every other channel looks up the version
                // under its own release path.
                return channel.equals(Constants.ReleaseType.RELEASE_V2)
                ? getManifestForSpecificReleaseV2Version(watchType, fwVersion)
                : getManifest(true, getManifestUriSpecificVersion(watchType, channel, fwVersion));
            }
        };

        PebbleApplication.MainWorkerThreadsExecutorService().execute(detachedRunner);

        FirmwareUpdateManifest manifest;
        try {
            manifest = detachedRunner.get();
        } catch (InterruptedException e) {
            DebugUtils.logException(e);
            return null;
        } catch (ExecutionException e) {
            DebugUtils.logException(e);
            return null;
        }
        return manifest;
    }


    /**
     * ignoreCache is always true here, so the response cache is bypassed.
     */
    public static FirmwareUpdateManifest getCurrentFirmwareUpdateManifest(Constants.ReleaseType channel, VersionsResponse watchVersion) {
        return getFirmwareUpdateManifest(channel, true, watchVersion);
    }

    /**
     * Same as the VersionsResponse overload, but takes the hardware revision directly and also
     * bypasses the cache.
     */
    public static FirmwareUpdateManifest getCurrentFirmwareUpdateManifest(final Constants.ReleaseType channel, final Constants.HardwareRevision hardware)
    {
        return getFirmwareUpdateManifest(channel, true, hardware);
    }


    /**
     * The hardware revision is derived from the hardware-platform number in the normal firmware
     * info, through HardwareRevision.fromInt.
     */
    public static FirmwareUpdateManifest getFirmwareUpdateManifest(Constants.ReleaseType channel, boolean ignoreCache, VersionsResponse watchVersion) {
        final Constants.HardwareRevision hardware = Constants.HardwareRevision.fromInt(watchVersion.getNormalFirmwareVersionInfo().getHardwarePlatform());

        return getFirmwareUpdateManifest(channel, ignoreCache, hardware);
    }

    /**
     * A null result is logged as a warning and returned as is; the caller must handle null.
     */
    public static FirmwareUpdateManifest getFirmwareUpdateManifest(Constants.ReleaseType channel, boolean ignoreCache, final Constants.HardwareRevision hardware)
    {
        FirmwareUpdateManifest manifest = getManifest(ignoreCache, hardware, channel);
        if (manifest == null) {
            DebugUtils.wlog("PblAndroid", "Unable to retrieve firmware-update manifest from the Internet");
        }

        return manifest;
    }


    /**
     * Defaults to true, so a missing manifest counts as up to date. A watch in recovery mode is
     * always out of date. Otherwise, only a manifest normal timestamp strictly greater than the
     * watch's marks it out of date: a watch at 1000 against a manifest at 1200 gives false, and
     * equal values give true.
     */
    public static boolean isFirmwareUpToDate(Constants.ReleaseType channel, boolean ignoreCache, VersionsResponse watchVersion) {
        boolean upToDate = true;

        long currentFirmwareVersion = watchVersion.getNormalFirmwareVersionInfo().getTimestamp();

        FirmwareUpdateManifest manifest = getFirmwareUpdateManifest(channel, ignoreCache, watchVersion);
        if (manifest == null) {
            DebugUtils.wlog("PblAndroid", "Unable to retrieve firmware-update manifest from the Internet; assuming we're up to date");
        }
        else {
            // Recovery mode is checked before timestamps because, in that mode, the
            // normal-firmware comparison is not used at all.
            PebbleCapabilities capabilities = new PebbleCapabilities(watchVersion);
            if (capabilities.remoteIsInRecoveryMode()) {
                upToDate = false;
            }
            else {
                if (currentFirmwareVersion < manifest.normal.timestamp) {
                    upToDate = false;
                }
            }
        }

        return upToDate;
    }


}
