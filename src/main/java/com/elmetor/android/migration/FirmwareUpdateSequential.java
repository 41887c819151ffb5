/*
 * Decides which firmware a watch should be upgraded to. It compares the version the watch reports
 * against fixed thresholds, against ascending lists of known 1.x and 2.x versions, and against the
 * newest 1.x and 2.x manifests fetched from the update server. The loaders store each newest
 * version with its manifest in two static, lock-guarded slots that start at NullVersion with no
 * manifest, and the upgrade queries refill those slots on the calling thread before reading them.
 * nextVersionToUpdateTo sends a watch below 2.0 to the 1.x logic and every other version to the
 * 2.x logic, while absoluteLatestVersionToUpdateTo compares only with the newest 2.x release.
 * Results come back as NextFirmwareUpgradeDescription objects, and getManifestForVersion returns a
 * cached manifest on a version match or fetches one.
 */
package com.elmetor.android.migration;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.Constants.HardwareRevision;
import com.elmetor.android.Constants.ReleaseType;
import com.elmetor.android.comm.message.VersionsResponse;
import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo.FirmwareVersion;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FirmwareUpdateSequential {
    /**
     * Version 0.0, held by both confirmed-latest slots until a fetch succeeds; the setters accept
     * it paired with a null manifest, so the slots never hold a null version.
     */
    private static final FirmwareVersion NullVersion = new FirmwareVersion(0, 0);
    private static final FirmwareVersion KnownVersion1_12 = new FirmwareVersion(1, 12);
    private static final FirmwareVersion KnownVersion1_13 = new FirmwareVersion(1, 13);
    /**
     * Built with three parts, 1.14.1, where the other known versions give only a major and a minor
     * number.
     */
    private static final FirmwareVersion KnownVersion1_14 = new FirmwareVersion(1, 14, 1);
    private static final FirmwareVersion KnownVersion2_0 = new FirmwareVersion(2, 0);

    /**
     * Floors for the isGiven... checks: query capability from 1.13, blessed-as-good from 1.14.1,
     * and both the allowed-upgrade and the 2.x floors at 2.0.
     */
    private static final FirmwareVersion MinimumQueryCapableFwVersion = KnownVersion1_13;
    private static final FirmwareVersion MinimumBishopKeanBlessedAsGoodFwVersion = KnownVersion1_14;
    private static final FirmwareVersion MinimumAllowedUpgradeToFwVersion = KnownVersion2_0;
    private static final FirmwareVersion Minimum2xUpgradeFwVersion = KnownVersion2_0;

    // [0] = confirmed version, [1] = its manifest
    private static final Object[] sConfirmedLatestRemoteFirmware1x = {NullVersion, null};
    /**
     * Each array is also the monitor its setter and getters synchronize on, so a setter replaces
     * version and manifest together; each getter reads one element under its own lock, so reading
     * both takes two separate locked reads.
     */
    private static final Object[] sConfirmedLatestRemoteFirmware2x = {NullVersion, null};

    /**
     * Static initializers run in textual order, so this map and the lists below must stay after
     * the KnownVersion constants they use; moved above them, the lists would capture nulls.
     */
    private static final Map<FirmwareVersion, FirmwareVersion> sFwJumpUpgradeMap =
            FirmwareVersionJumpProgressionMap();

    /**
     * The scans look through these ascending lists for the first known version above the watch's.
     * The first entry of the 2.x list (2.0) is also the boundary nextVersionToUpdateTo uses to
     * choose a path, so that list must not be empty.
     */
    private static final List<FirmwareVersion> sFwAscendingProgressionList1x =
            FirmwareVersionAscendingProgressionList1x();
    private static final List<FirmwareVersion> sFwAscendingProgressionList2x =
            FirmwareVersionAscendingProgressionList2x();


    /**
     * Reads the normal firmware version out of the response and applies the FirmwareVersion
     * overload; a null response, missing version info or any exception during the lookup leaves
     * the result false.
     */
    public static boolean isGivenFirmwareVersionAtLeastMinimumQueryCapable(VersionsResponse checkVersionResponse) {
        boolean ret;

        ret = (checkVersionResponse == null) ? (false) : (false);

        try {
            ret = (isGivenFirmwareVersionAtLeastMinimumQueryCapable(
                    checkVersionResponse.getNormalFirmwareVersionInfo().getFirmwareVersion()
            ));
        }
        catch (Exception ignoredRuntimeException) {
        }

        return ret;
    } // isGivenFirmwareVersionAtLeastMinimumQueryCapable(VersionsResponse)

    public static boolean isGivenFirmwareVersionAtLeastMinimumQueryCapable(FirmwareVersion checkVersion) {
        boolean ret;

        // True when heuristicCompareTo with the Default heuristic reports checkVersion at or above
        // 1.13; null returns false without a comparison.
        ret = (checkVersion == null) ? (false) : (
                checkVersion.heuristicCompareTo(MinimumQueryCapableFwVersion, FirmwareVersion.CompareHeuristicE.Default) >= 0
        );

        return ret;
    } // isGivenFirmwareVersionAtLeastMinimumQueryCapable(FirmwareVersion)


    /**
     * Same unwrapping as the query-capable check: a null response or any exception during the
     * lookup returns false.
     */
    public static boolean isGivenFirmwareVersionAtLeastMinimumKeanBlessedAsGood(VersionsResponse checkVersionResponse) {
        boolean ret;

        ret = (checkVersionResponse == null) ? (false) : (false);

        try {
            ret = (isGivenFirmwareVersionAtLeastMinimumKeanBlessedAsGood(
                    checkVersionResponse.getNormalFirmwareVersionInfo().getFirmwareVersion()
            ));
        }
        catch (Exception ignoredRuntimeException) {
        }

        return ret;
    } // isGivenFirmwareVersionAtLeastMinimumKeanBlessedAsGood(VersionsResponse)

    public static boolean isGivenFirmwareVersionAtLeastMinimumKeanBlessedAsGood(FirmwareVersion checkVersion) {
        boolean ret;

        // Same pattern as the query-capable check, with the floor at 1.14.1.
        ret = (checkVersion == null) ? (false) : (
                checkVersion.heuristicCompareTo(MinimumBishopKeanBlessedAsGoodFwVersion, FirmwareVersion.CompareHeuristicE.Default) >= 0
        );

        return ret;
    } // isGivenFirmwareVersionAtLeastMinimumKeanBlessedAsGood(FirmwareVersion)



    /**
     * Unlike the two checks above, these three call heuristicCompareTo on checkVersion directly,
     * so callers must pass a non-null version.
     */
    public static boolean isGivenFirmwareVersionAtLeastMinimumAllowedUpgrade(FirmwareVersion checkVersion) {
        return (checkVersion.heuristicCompareTo(MinimumAllowedUpgradeToFwVersion, FirmwareVersion.CompareHeuristicE.Default) >= 0);
    }
    public static boolean isGivenFirmwareVersionAtLeastMinimum2xVersionUpgrade(FirmwareVersion checkVersion) {
        return (checkVersion.heuristicCompareTo(Minimum2xUpgradeFwVersion, FirmwareVersion.CompareHeuristicE.Default) >= 0);
    }
    /**
     * Exact complement of the previous check against the same 2.0 floor: for any non-null version
     * exactly one of the two returns true.
     */
    public static boolean isGivenFirmwareVersionBelowMinimum2xVersionUpgrade(FirmwareVersion checkVersion) {
        return (checkVersion.heuristicCompareTo(Minimum2xUpgradeFwVersion, FirmwareVersion.CompareHeuristicE.Default) < 0);
    }

    /**
     * Rejects a null version, and rejects a real version that comes without a manifest; only a
     * null version (isNullVersion) may be stored with a null manifest. A rejected call leaves the
     * slot unchanged.
     */
    private static void setConfirmedLatestRemoteFirmware1x(FirmwareVersion vers, FirmwareUpdateManifest manifest) {
        if (vers == null || (!vers.isNullVersion() && manifest == null)) {
            return;
        }
        synchronized (sConfirmedLatestRemoteFirmware1x) {
            sConfirmedLatestRemoteFirmware1x[0] = vers;
            sConfirmedLatestRemoteFirmware1x[1] = manifest;
        }
    }

    /**
     * Never returns null, since the slot starts at NullVersion and the setter refuses null
     * versions.
     */
    private static FirmwareVersion getConfirmedLatestRemoteFirmware1xVersion() {
        FirmwareVersion copy;

        synchronized (sConfirmedLatestRemoteFirmware1x) {
            copy = (FirmwareVersion) sConfirmedLatestRemoteFirmware1x[0];
        }

        return copy;
    }

    /**
     * Null until a load stores a manifest; the fallback branches test this before trusting the
     * version slot.
     */
    private static FirmwareUpdateManifest getConfirmedLatestRemoteFirmware1x() {
        FirmwareUpdateManifest copy;

        synchronized (sConfirmedLatestRemoteFirmware1x) {
            copy = (FirmwareUpdateManifest) sConfirmedLatestRemoteFirmware1x[1];
        }

        return copy;
    }


    /**
     * Same guard and locking as the 1.x setter, applied to the 2.x slot.
     */
    private static void setConfirmedLatestRemoteFirmware2x(FirmwareVersion vers, FirmwareUpdateManifest manifest) {
        if (vers == null || (!vers.isNullVersion() && manifest == null)) {
            return;
        }
        synchronized (sConfirmedLatestRemoteFirmware2x) {
            sConfirmedLatestRemoteFirmware2x[0] = vers;
            sConfirmedLatestRemoteFirmware2x[1] = manifest;
        }
    }

    private static FirmwareVersion getConfirmedLatestRemoteFirmware2xVersion() {
        FirmwareVersion copy;

        synchronized (sConfirmedLatestRemoteFirmware2x) {
            copy = (FirmwareVersion) sConfirmedLatestRemoteFirmware2x[0];
        }

        return copy;
    }

    private static FirmwareUpdateManifest getConfirmedLatestRemoteFirmware2x() {
        FirmwareUpdateManifest copy;

        synchronized (sConfirmedLatestRemoteFirmware2x) {
            copy = (FirmwareUpdateManifest) sConfirmedLatestRemoteFirmware2x[1];
        }

        return copy;
    }


    /**
     * Jump rules from one firmware version to another. Keys are matched by
     * FirmwareVersion.heuristicCompareTo(FirmwareVersion, CompareHeuristicE.MajorAndMinorOnly).
     *
     * @return Map<FirmwareVersion, FirmwareVersion>
     */
    private static final Map<FirmwareVersion, FirmwareVersion> FirmwareVersionJumpProgressionMap() {
        Map<FirmwareVersion, FirmwareVersion> map;

        // Built with no entries, so mapGet finds no match and the jump branches in the
        // next-version methods are not taken. Any rule added here is matched by major and minor
        // only.
        map = new HashMap<FirmwareVersion, FirmwareVersion>();

        return map;
    }

    private static final List<FirmwareVersion> FirmwareVersionAscendingProgressionList1x() {
        ArrayList<FirmwareVersion> progressionList;

        // known 1.x versions, in ascending order
        progressionList = new ArrayList<FirmwareVersion>();
        // Order matters: the scans stop at the first entry above the watch version, so entries
        // must stay ascending.
        progressionList.add(KnownVersion1_12);
        progressionList.add(KnownVersion1_13);
        progressionList.add(KnownVersion1_14);

        return progressionList;
    }

    private static final List<FirmwareVersion> FirmwareVersionAscendingProgressionList2x() {
        ArrayList<FirmwareVersion> progressionList;

        // known 2.x versions, in ascending order
        progressionList = new ArrayList<FirmwareVersion>();
        // Sole 2.x entry, and also the 1.x/2.x boundary read through get(0) in
        // nextVersionToUpdateTo.
        progressionList.add(KnownVersion2_0);

        return progressionList;
    }


    /**
     * A null manifest, a null normal block or a parse failure throws inside the try, so the method
     * returns null instead of throwing.
     */
    public static FirmwareVersion FirmwareVersionFromManifestResult(FirmwareUpdateManifest firmwareUpdateManifest) {
        FirmwareVersion fwVo;

        fwVo = null;

        try {
            fwVo = (FirmwareVersionFromFriendlyVersionString(firmwareUpdateManifest.normal.friendlyVersion));
        }
        catch (Exception ignoredRuntimeException) {
        }

        return fwVo;
    } // FirmwareVersionFromManifestResult()

    public static FirmwareVersion FirmwareVersionFromFriendlyVersionString(String friendlyVersion) {
        FirmwareVersion fwVo;

        fwVo = (null);

        try {
            // Parses a tag such as the TEST_DATA strings below; any exception thrown by
            // getFromVersionTag is swallowed and null is returned.
            fwVo = (FirmwareVersion.getFromVersionTag(friendlyVersion));
        }
        catch (Exception ignoredRuntimeException) {
        }

        return fwVo;
    } // FirmwareVersionFromFriendlyVersionString()


    /**
     * @param watchType The HardwareRevision of the watch
     */
    public static void loadRemoteFirmwareLatestReleaseAvailable1x(HardwareRevision watchType) {

        // Fetches with the fixed RELEASE_V2 type, whereas the 2.x loader uses the release channel
        // from preferences.
        ReleaseType firmwareType = ReleaseType.RELEASE_V2;
        FirmwareUpdateManifest latestFirmwareAvailable;
        FirmwareVersion latestFWVO;

        if (watchType == null) {
            return;
        }

        latestFirmwareAvailable = (loadRemoteFirmwareLatestReleaseAvailable(watchType, firmwareType));
        // A null manifest only logs here. Control falls through, the version lookup below then
        // yields null, so the second warning also prints and the slot keeps its previous contents.
        if (latestFirmwareAvailable == null) {
            System.out.println("WARNING: No latest firmware retrieved");
        }

        latestFWVO = (FirmwareVersionFromManifestResult(latestFirmwareAvailable));
        if (latestFWVO == null) {
            System.out.println("WARNING: latest firmware retrieved, but has a busted info block");

            System.out.println(latestFirmwareAvailable);
        }
        else {
            // Stores a manifest only when its version parsed, so the slot never pairs a manifest
            // with an unreadable version.
            setConfirmedLatestRemoteFirmware1x(latestFWVO, latestFirmwareAvailable);
            System.out.print("point");
        }

    }


    public static void loadRemoteFirmwareLatestReleaseAvailable2x(HardwareRevision watchType) {
        // The release channel is read from preferences on every call, so changing the channel
        // affects the next fetch.
        ReleaseType firmwareType = PebblePreferences.pebblePreferences().getReleaseChannel();
        FirmwareUpdateManifest latestFirmwareAvailable;
        FirmwareVersion latestFWVO;

        if (watchType == null) {
            return;
        }

        latestFirmwareAvailable = (loadRemoteFirmwareLatestReleaseAvailable(watchType, firmwareType));
        // Unlike the 1.x loader, a null manifest ends here; either failure leaves the 2.x slot as
        // it was, or at NullVersion if no fetch has succeeded yet.
        if (latestFirmwareAvailable == null) {
            System.out.println("WARNING: No latest firmware retrieved");
        }
        else {

            latestFWVO = (FirmwareVersionFromManifestResult(latestFirmwareAvailable));
            if (latestFWVO == null) {
                System.out.println("WARNING: latest firmware retrieved, but has a busted info block");

                System.out.println(latestFirmwareAvailable);
            }
            else {
                setConfirmedLatestRemoteFirmware2x(latestFWVO, latestFirmwareAvailable);
                System.out.print("point");
            }
        }
    }


    /**
     * Shared fetch step for both loaders; it passes the request to FirmwareUpdateManifest and
     * returns whatever that yields, including null.
     */
    protected static FirmwareUpdateManifest
    loadRemoteFirmwareLatestReleaseAvailable(
            HardwareRevision watchType, ReleaseType firmwareType) {

        FirmwareUpdateManifest latestFirmwareAvailable;

        latestFirmwareAvailable = (FirmwareUpdateManifest.mainThreadCallGetCurrentFirmwareUpdateManifest(
                firmwareType,
                watchType
        ));

        return latestFirmwareAvailable;

    } // loadRemoteFirmwareLatestReleaseAvailable()


    /**
     * Result of an upgrade query: descriptive tells which of the other fields mean anything, and
     * hwDescriptor is filled only by the VersionsResponse overloads of the query methods.
     */
    public static final class NextFirmwareUpgradeDescription {
        public static enum NextFirmwareUpgradeDescriptionE {
            /**
             * Default kind set by the no-arg constructor and by the copy constructor with a null
             * source, until a factory sets a real kind.
             */
            __INVALID__,
            NoUpgradeNeeded,
            NoUpgradeFound,
            UpgradeTo,
            UpgradeJumpTo
        }
        ;

        public NextFirmwareUpgradeDescriptionE descriptive;
        public FirmwareVersion version;
        public FirmwareUpdateManifest manifest; // invalid for NoUpgradeNeeded/NoUpgradeFound
        public HardwareRevision hwDescriptor; // hardware revision this description was computed for

        @Override
        public String toString() {
            return (this.toJsonString());
        } // toString()

        public NextFirmwareUpgradeDescription() {
            super();

            this.descriptive = NextFirmwareUpgradeDescriptionE.__INVALID__;
        } // NextFirmwareUpgradeDescription()

        /**
         * Shallow copy: version, manifest and hwDescriptor references are shared with src, while
         * the JSON caches start null, so the copy builds its own output.
         */
        public NextFirmwareUpgradeDescription(NextFirmwareUpgradeDescription src) {
            super();

            if (src != null) {
                this.descriptive = src.descriptive;
                this.version     = src.version;
                this.manifest    = src.manifest;
                this.hwDescriptor= src.hwDescriptor;
            }
            else {
                this.descriptive = NextFirmwareUpgradeDescriptionE.__INVALID__;
            }
        } // NextFirmwareUpgradeDescription()

        /**
         * Filled on the first toJson or toJsonString call and never invalidated, so changes to the
         * public fields made after that call do not show up in later output.
         */
        protected JSONObject mGeneratedCachedJsonRepresentation = null;
        protected String mGeneratedCachedJsonRepresentationString = null;
        /**
         * Builds through toJson, which takes the same monitor again (Java monitors are reentrant),
         * then caches the string; on failure it clears the string cache and returns
         * Constants.EmptyJsonObjectString().
         */
        public synchronized String toJsonString() {
            try {
                if (this.mGeneratedCachedJsonRepresentationString == null) {
                    this.mGeneratedCachedJsonRepresentationString = (this.toJson().toString());
                }
                return (this.mGeneratedCachedJsonRepresentationString);
            }
            catch (Exception ignoredException) {
                this.mGeneratedCachedJsonRepresentationString = null;

                return (Constants.EmptyJsonObjectString());
            }
        }

        /**
         * Returns the cached JSONObject itself, so a caller that mutates it changes every later
         * result. Null version or manifest is written as the string "(null)", and hwDescriptor is
         * not serialized.
         */
        public synchronized JSONObject toJson() {
            try {
                if (this.mGeneratedCachedJsonRepresentation == null) {
                    this.mGeneratedCachedJsonRepresentation = (new JSONObject());

                    this.mGeneratedCachedJsonRepresentation.put("class", (this.getClass().getCanonicalName()));
                    this.mGeneratedCachedJsonRepresentation.put("descriptive", (this.descriptive));
                    this.mGeneratedCachedJsonRepresentation.put("version", (this.version == null) ? ("(null)") : (this.version.toJson()));
                    this.mGeneratedCachedJsonRepresentation.put("manifest", (this.manifest == null) ? ("(null)") : (this.manifest.toJson()));
                }

                return (this.mGeneratedCachedJsonRepresentation);
            }
            catch (Exception ignoredException) {
                // Drops the partly filled object so the next call rebuilds it from the start
                // instead of returning it incomplete.
                this.mGeneratedCachedJsonRepresentation = null;

                return (Constants.EmptyJsonObject());
            }
        } // toJson()

        /**
         * Goes through the copy constructor, so the same shallow-sharing rules apply.
         */
        public NextFirmwareUpgradeDescription copy() {
            return (new NextFirmwareUpgradeDescription(this));
        } // copy()

        //
        // -- static common shortcut methods
        //

        public static NextFirmwareUpgradeDescription
        noUpgradeNeeded() {
            NextFirmwareUpgradeDescription o;

            // Version, manifest and hwDescriptor stay null; only the kind is set.
            o = (new NextFirmwareUpgradeDescription());
            {
                o.descriptive = NextFirmwareUpgradeDescriptionE.NoUpgradeNeeded;
            }

            return (o);
        }

        public static NextFirmwareUpgradeDescription
        noUpgradeFound() {
            NextFirmwareUpgradeDescription o;

            o = (new NextFirmwareUpgradeDescription());
            {
                o.descriptive = NextFirmwareUpgradeDescriptionE.NoUpgradeFound;
            }

            return (o);
        }

        public static NextFirmwareUpgradeDescription
        upgradeTo(FirmwareVersion version, FirmwareUpdateManifest manifest) {
            NextFirmwareUpgradeDescription o;

            // The query methods in this class always pass a null manifest; getManifestForVersion
            // can look one up from the version.
            o = (new NextFirmwareUpgradeDescription());
            {
                o.descriptive = NextFirmwareUpgradeDescriptionE.UpgradeTo;
                o.version     = version;
                o.manifest    = manifest;
            }

            return (o);
        }

        public static NextFirmwareUpgradeDescription
        upgradeJumpTo(FirmwareVersion version, FirmwareUpdateManifest manifest) {
            NextFirmwareUpgradeDescription o;

            o = (new NextFirmwareUpgradeDescription());
            {
                o.descriptive = NextFirmwareUpgradeDescriptionE.UpgradeJumpTo;
                o.version     = version;
                o.manifest    = manifest;
            }

            return (o);
        }
    } // class NextFirmwareUpgradeDescription


    //
    // -- public, callable functionality /
    //

    /**
     * @param dataFromWatch VersionsResponse reported by the watch
     * @param redundantlyUpgrade whether to return the latest known version even if the watch already runs it
     * @return the upgrade description, or null if it could not be computed
     */
    public static NextFirmwareUpgradeDescription
    absoluteLatestVersionToUpdateTo(VersionsResponse dataFromWatch, boolean redundantlyUpgrade) {
        NextFirmwareUpgradeDescription o;
        HardwareRevision hwType;


        o = (null);
        try {

            // The hardware platform integer goes through HardwareRevision.fromInt. A null response
            // or missing version info throws here, and the catch returns null.
            hwType = (HardwareRevision.fromInt(dataFromWatch.getNormalFirmwareVersionInfo().getHardwarePlatform()));

            o = (absoluteLatestVersionToUpdateTo(
                    hwType,
                    dataFromWatch.getNormalFirmwareVersionInfo().getFirmwareVersion(), redundantlyUpgrade
            ));
            // Stamps the hardware revision on the result, since the HardwareRevision overload
            // leaves hwDescriptor null.
            if (o != null) {
                o.hwDescriptor = hwType;
            }
        }
        catch (Exception ignoredRy) {
        }

        return (o);
    } // absoluteLatestVersionToUpdateTo(VersionsResponse)


    /**
     * @param hwType HardwareRevision of the watch
     * @param fwVer  Current FirmwareVersion
     * @param redundantlyUpgrade whether to return the latest known version even if the watch already runs it
     * @return the upgrade description, or null if hwType is null
     */
    public static NextFirmwareUpgradeDescription
    absoluteLatestVersionToUpdateTo(HardwareRevision hwType, FirmwareVersion fwVer, boolean redundantlyUpgrade) {
        NextFirmwareUpgradeDescription o;

        final FirmwareVersion consumerFWVersion = fwVer;
        final HardwareRevision consumerHardwareType = hwType;


        // A null hardware type returns null without any fetch.
        if (consumerHardwareType == null) {
            o = (null);
        }
        else {
            // Refreshes the 2.x slot before reading it; if the fetch fails, the comparison runs
            // against the earlier value or against NullVersion.
            loadRemoteFirmwareLatestReleaseAvailable2x(consumerHardwareType);
            FirmwareVersion absoluteLatestFwVer = getConfirmedLatestRemoteFirmware2xVersion();


            // FullLiteral comparison, server latest against watch: positive means the server
            // offers something newer. For example, server 2.1 against watch 2.0 gives cmpV > 0 and
            // an upgrade; equal versions give 0 and no upgrade unless redundantlyUpgrade is set.
            int cmpV = absoluteLatestFwVer.heuristicCompareTo(consumerFWVersion, FirmwareVersion.CompareHeuristicE.FullLiteral);
            DebugUtils.debugLogDomain(
                    AppConfig.DebugDomain.MISC, (new StringBuilder())
                    .append("firmware versions: on the watch: ")
                    .append((consumerFWVersion != null ? (consumerFWVersion.toJsonString()) : "(null)"))
                    .append(" , from the server: ")
                    .append((absoluteLatestFwVer != null ? (absoluteLatestFwVer.toJsonString()) : "(null)"))
                    .toString()
            );


            // With redundantlyUpgrade true, this branch is skipped for every cmpV, so the server's
            // latest is returned as upgradeTo even when it is equal to or older than the watch
            // version.
            if (redundantlyUpgrade == false && cmpV <= 0) {
                if (cmpV < 0) {
                    DebugUtils.debugLogDomain(
                            AppConfig.DebugDomain.MISC, "The firmware version on the watch is greater in ver.# than what's claimed by the server is the 'latest'"
                    );
                } // if()

                o = (NextFirmwareUpgradeDescription.noUpgradeNeeded());
            }
            else {
                // Manifest left null; only the version is proposed.
                o = (NextFirmwareUpgradeDescription.upgradeTo(absoluteLatestFwVer, null));
            }

            System.out.println(o);
        }

        return (o);
    } // absoluteLatestVersionToUpdateTo


    /**
     * @param dataFromWatch VersionsResponse reported by the watch
     * @param redundantlyUpgrade passed on to nextVersionToUpdateTo()
     * @return the upgrade description, or null if it could not be computed
     */
    public static NextFirmwareUpgradeDescription
    nextVersionToUpdateTo(VersionsResponse dataFromWatch, boolean redundantlyUpgrade) {
        NextFirmwareUpgradeDescription o;
        HardwareRevision hwType;

        o = (null);
        try {

            // Same unwrapping as the absolute-latest overload: any exception while reading the
            // response returns null.
            hwType = (HardwareRevision.fromInt(dataFromWatch.getNormalFirmwareVersionInfo().getHardwarePlatform()));

            o = (nextVersionToUpdateTo(
                    hwType,
                    dataFromWatch.getNormalFirmwareVersionInfo().getFirmwareVersion(), redundantlyUpgrade
            ));
            if (o != null) {
                o.hwDescriptor = hwType;
            }
        }
        catch (Exception ignoredRy) {
        }

        return (o);
    } // nextVersionToUpdateTo(VersionsResponse)

    /**
     * @param hwType HardwareRevision of the watch
     * @param fwVer Current FirmwareVersion
     * @param redundantlyUpgrade iff true, an upgrade to the version already on the watch may be returned
     * @return the upgrade description, or null if fwVer or hwType is null
     */
    public static NextFirmwareUpgradeDescription
    nextVersionToUpdateTo(HardwareRevision hwType, FirmwareVersion fwVer, boolean redundantlyUpgrade) {
        NextFirmwareUpgradeDescription o;
        FirmwareVersion comparingFirmwareVersion;


        o = null;

        // A null version or hardware type returns null without fetching anything.
        if (fwVer != null && hwType != null) {

            comparingFirmwareVersion = (sFwAscendingProgressionList2x.get(0));
            if (comparingFirmwareVersion != null) {
                // versions below the first 2.x version (major/minor) take the 1.x path
                if (fwVer.heuristicCompareTo(comparingFirmwareVersion, FirmwareVersion.CompareHeuristicE.MajorAndMinorOnly) < 0) {

                    // For example, 1.14.1 compares below 2.0 and takes the 1.x path, while
                    // 2.0-BETA2-fix has the same major and minor as 2.0, compares equal, and takes
                    // the 2.x path.
                    o = (nextVersionToUpdateTo1x(hwType, fwVer));
                }
                else {

                    // Only the 2.x path honors redundantlyUpgrade; the 1.x path takes no such
                    // flag.
                    o = (nextVersionToUpdateTo2x(hwType, fwVer, redundantlyUpgrade));
                }

                System.out.println(o);
            }
        }


        return (o);
    } // nextVersionToUpdateTo(FirmwareVersion)


    /*
     * A jump rule for the current version wins; otherwise a jump rule for the next known 1.x
     * version; failing both, the latest confirmed 2.x version is proposed.
     */
    private static
    NextFirmwareUpgradeDescription
    nextVersionToUpdateTo1x(HardwareRevision hwType, FirmwareVersion fwVer) {
        FirmwareVersion finalFirmwareVersion;
        FirmwareVersion comparingFirmwareVersion;
        FirmwareVersion candidateFirmwareVersion;
        Map.Entry<FirmwareVersion, FirmwareVersion> jumpEntry;


        candidateFirmwareVersion= (null);
        finalFirmwareVersion    = (null);
        // A jump rule for the current version is checked first, matched by major and minor only.
        jumpEntry               = (mapGet(fwVer, sFwJumpUpgradeMap));


        // Both slots are refreshed: the 1.x slot feeds the fallback check below, and the 2.x slot
        // supplies the version this method finally proposes.
        loadRemoteFirmwareLatestReleaseAvailable1x(hwType);
        loadRemoteFirmwareLatestReleaseAvailable2x(hwType);

        if (jumpEntry == null) {

            loadRemoteFirmwareLatestReleaseAvailable1x(hwType);

            candidateFirmwareVersion = (null);

            // IgnoreTag comparison: the first list entry strictly above fwVer becomes the
            // candidate and the scan stops there, whether or not a jump exists. For example, a
            // watch on 1.12 finds 1.13, while a watch at or above the last entry leaves the
            // candidate null.
            for (int i = 0; i < sFwAscendingProgressionList1x.size(); i++) {

                comparingFirmwareVersion = (sFwAscendingProgressionList1x.get(i));

                if (fwVer.heuristicCompareTo(comparingFirmwareVersion, FirmwareVersion.CompareHeuristicE.IgnoreTag) < 0) {

                    // first known version above the current one
                    candidateFirmwareVersion = (comparingFirmwareVersion);
                    // The candidate's own jump rule, if any, overrides it and is returned at once.
                    jumpEntry = (mapGet(candidateFirmwareVersion, sFwJumpUpgradeMap));
                    if (jumpEntry != null) {

                        finalFirmwareVersion = (jumpEntry.getValue());


                        return (NextFirmwareUpgradeDescription.upgradeJumpTo(finalFirmwareVersion, null));
                    }
                    else {

                        break;
                    }
                }
            } // for(;;)

            // No known version lies above the watch, so the newest confirmed 1.x release counts
            // only if a manifest was stored and its version is above fwVer.
            if (candidateFirmwareVersion == null) {

                FirmwareUpdateManifest latestFwManifest;

                latestFwManifest = (getConfirmedLatestRemoteFirmware1x());
                if (latestFwManifest != null) {

                    FirmwareVersion latestFwVersion = (getConfirmedLatestRemoteFirmware1xVersion());


                    // Uses the one-argument heuristicCompareTo overload, not one of the named
                    // heuristics used elsewhere.
                    if (latestFwVersion.heuristicCompareTo(fwVer) > 0) {
                        candidateFirmwareVersion = (latestFwVersion);
                    }
                }
            }
        }
        else {
            return (NextFirmwareUpgradeDescription.upgradeJumpTo(jumpEntry.getValue(), null));
        }


        // Without a jump rule, the result proposes the newest confirmed 2.x version with a null
        // manifest, read at return time; before any successful 2.x fetch this is NullVersion.
        return (NextFirmwareUpgradeDescription.upgradeTo(getConfirmedLatestRemoteFirmware2xVersion(), null));
    } // nextVersionToUpdateTo1x


    private static
    NextFirmwareUpgradeDescription
    nextVersionToUpdateTo2x(HardwareRevision hwType, FirmwareVersion fwVer, boolean redundantlyUpgrade) {
        /*
         * Run through the known 2.x firmwares in ascending order
         */

        FirmwareVersion comparingFirmwareVersion;
        FirmwareVersion candidateFirmwareVersion;
        Map.Entry<FirmwareVersion, FirmwareVersion> jumpEntry;


        candidateFirmwareVersion= (null);


        // Both slots are refreshed, although only the 2.x slot is read below.
        loadRemoteFirmwareLatestReleaseAvailable1x(hwType);
        loadRemoteFirmwareLatestReleaseAvailable2x(hwType);

        {

            candidateFirmwareVersion = (null);

            // With only 2.0 listed, a watch on 1.x-equivalent tags below 2.0 would find 2.0, and a
            // watch on 2.0 or later finds nothing and falls back to the server's latest.
            for (int i = 0; i < sFwAscendingProgressionList2x.size(); i++) {

                comparingFirmwareVersion = (sFwAscendingProgressionList2x.get(i));

                if (fwVer.heuristicCompareTo(comparingFirmwareVersion, FirmwareVersion.CompareHeuristicE.IgnoreTag) < 0) {

                    // first known version above the current one
                    candidateFirmwareVersion = (comparingFirmwareVersion);

                    break;
                }
            } // for(;;)

            // Fallback: the newest confirmed 2.x release counts only if a manifest was stored and
            // its version is above fwVer.
            if (candidateFirmwareVersion == null) {

                FirmwareUpdateManifest latestFwManifest;

                latestFwManifest = (getConfirmedLatestRemoteFirmware2x());
                if (latestFwManifest != null) {

                    FirmwareVersion latestFwVersion = (getConfirmedLatestRemoteFirmware2xVersion());


                    if (latestFwVersion.heuristicCompareTo(fwVer) > 0) {
                        candidateFirmwareVersion = (latestFwVersion);
                    }
                }
            }
        }

        // Nothing newer was found. Without redundantlyUpgrade the answer is noUpgradeNeeded; with
        // it, the candidate is set only when the server's latest equals fwVer.
        if (candidateFirmwareVersion == null) {

            FirmwareVersion absoluteLatestFwVer = getConfirmedLatestRemoteFirmware2xVersion();

            if (absoluteLatestFwVer == null || redundantlyUpgrade == false) {
                return (NextFirmwareUpgradeDescription.noUpgradeNeeded());
            }
            else if (absoluteLatestFwVer.heuristicCompareTo(fwVer) == 0) {
                // redundant upgrade to the version already on the watch
                candidateFirmwareVersion = (absoluteLatestFwVer);
            }
        }

        // Example: watch 2.0 with a fetched 2.1 manifest skips 2.0 in the scan, takes 2.1 from the
        // fallback, finds no jump, and returns upgradeTo with the 2.x slot's version.
        jumpEntry = (mapGet(candidateFirmwareVersion, sFwJumpUpgradeMap));

        return ((jumpEntry != null) ? (NextFirmwareUpgradeDescription.upgradeJumpTo(jumpEntry.getValue(), null)) : (NextFirmwareUpgradeDescription.upgradeTo(getConfirmedLatestRemoteFirmware2xVersion(), null)));
    } // nextVersionToUpdateTo2x


    // first entry whose key matches srcKey by major/minor, or null
    private static Map.Entry<FirmwareVersion, FirmwareVersion> mapGet(FirmwareVersion srcKey, Map<FirmwareVersion, FirmwareVersion> srcMap) {
        Map.Entry<FirmwareVersion, FirmwareVersion> o;

        o = (null);

        for (Map.Entry<FirmwareVersion, FirmwareVersion> loopDele : srcMap.entrySet()) {
            if (loopDele.getKey().heuristicCompareTo(srcKey, FirmwareVersion.CompareHeuristicE.MajorAndMinorOnly) == 0) {
                o = (loopDele);

                break;
            }
        }

        return (o);
    } // mapGet


    /**
     * Returns the cached latest 1.x/2.x manifest if its version matches, otherwise fetches the manifest for that version.
     * @param fwVersion {@link FirmwareVersion} of the firmware to retrieve
     * @param hwType {@link HardwareRevision} of the firmware to retrieve
     * @param strictly Only return a cached manifest if the FirmwareVersions match exactly (FullLiteral)
     * @return the {@link FirmwareUpdateManifest}, or null
     */
    public static FirmwareUpdateManifest getManifestForVersion(FirmwareVersion fwVersion, HardwareRevision hwType, boolean strictly) {
        FirmwareUpdateManifest o;

        // Null arguments return null without a fetch. The cached checks below compare versions
        // only, so a slot filled for one hardware revision can answer a request for another.
        if (fwVersion == null || hwType == null) {
            o = null;
        }
        else if (getConfirmedLatestRemoteFirmware1xVersion().heuristicCompareTo(fwVersion, FirmwareVersion.CompareHeuristicE.FullLiteral) == 0) {
            o = (getConfirmedLatestRemoteFirmware1x());
        }
        else if (getConfirmedLatestRemoteFirmware2xVersion().heuristicCompareTo(fwVersion, FirmwareVersion.CompareHeuristicE.FullLiteral) == 0) {
            o = (getConfirmedLatestRemoteFirmware2x());
        }
        else if (strictly == false && getConfirmedLatestRemoteFirmware1xVersion().heuristicCompareTo(fwVersion, FirmwareVersion.CompareHeuristicE.IgnoreTag) == 0) {
            o = (getConfirmedLatestRemoteFirmware1x());
        }
        else if (strictly == false && getConfirmedLatestRemoteFirmware2xVersion().heuristicCompareTo(fwVersion, FirmwareVersion.CompareHeuristicE.IgnoreTag) == 0) {
            o = (getConfirmedLatestRemoteFirmware2x());
        }
        else {

            // not cached: fetch it, retrying once
            o = (FirmwareUpdateManifest.mainThreadCallGetSpecificVersionFirmwareUpdateManifest(ReleaseType.RELEASE_V2, hwType, fwVersion));
            if (o == null) {
                o = (FirmwareUpdateManifest.mainThreadCallGetSpecificVersionFirmwareUpdateManifest(ReleaseType.RELEASE_V2, hwType, fwVersion));
            }
        }

        return (o);
    }


    /**
     * Parsed when this nested class is first initialized, not when the outer class loads; if
     * getFromVersionTag throws here, the error surfaces as a class initialization failure on first
     * access.
     */
    public static final class TEST_DATA {
        public static final FirmwareVersion TestVersion_1_13_0_b0 = FirmwareVersion.getFromVersionTag("v1.13.0-b0");
        public static final FirmwareVersion TestVersion_1_11_0    = FirmwareVersion.getFromVersionTag("v1.11.0");
        public static final FirmwareVersion TestVersion_1_14_1    = FirmwareVersion.getFromVersionTag("v1.14.1");
        public static final FirmwareVersion TestVersion_2_0_BETA2_fix
                = FirmwareVersion.getFromVersionTag("v2.0-BETA2-fix");
    } // class TEST_DATA
}
