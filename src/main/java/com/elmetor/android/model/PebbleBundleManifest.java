package com.elmetor.android.model;

import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.util.Version;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parsed form of a bundle's manifest JSON. Instances come only from fromInputStream or the copy
 * constructor, and each optional section (firmware, resources, worker, application, js) is null
 * when its key is absent.
 */
public class PebbleBundleManifest {
    public static class InvalidBundleManifestException extends RuntimeException {}

    public enum BundleType {
        FIRMWARE,
        APPLICATION
    }

    /**
     * Filled by Gson field by field, so the JSON keys must match the field names exactly,
     * including "sdk_version" and "reqFwVer". A missing number reads as 0.
     */
    public static class ApplicationInfo {
        private int crc;
        private String name;
        private int size;
        private Version sdk_version;
        private int reqFwVer;

        public ApplicationInfo() {}

        ApplicationInfo(int crc, String name, int size, Version sdk_version, int req_fwver) {
            this.crc = crc;
            this.name = name;
            this.size = size;
            this.sdk_version = sdk_version;
            this.reqFwVer = req_fwver;
        }

        /**
         * Retrieve the CRC checksum for the application.
         *
         * @return The application's CRC checksum
         */
        public int getCrc() {
            return crc;
        }

        /**
         * Retrieve the filename of the application, as specified in the manifest.
         *
         * @return The filename of the specified application
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the size of the application, as specified by the manifest.
         *
         * @return The size of the application, in bytes
         */
        public int getSize() {
            return size;
        }

        /**
         * Retrieve the version of the Pebble SDK that the manifest specifies the application was built against.
         *
         * @return The version of the Pebble SDK that the application was built against
         */
        public Version getSdkVersion() {
            return sdk_version;
        }

        /**
         * Hot-fix a developer's SDK version specifier when it's misspecified.
         *
         * @param major
         *            The major version number to specify
         * @param minor
         *            The minor version number to specify
         */
        public void hotfixSdkVersion(int major, int minor) {
            // Replaces the whole version object rather than editing the existing one.
            this.sdk_version = new Version(major, minor);
        }

        /**
         * Hot-fix a developer's SDK version specifier when it's misspecified.
         *
         * @param major
         *            The major version number to specify
         * @param minor
         *            The minor version number to specify
         * @param patch
         *            The patch version to specify
         */
        public void hotfixSdkVersion(int major, int minor, int patch) {
            this.sdk_version = new Version(major, minor, patch);
        }

        public int getReqFwVer() {
            return this.reqFwVer;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ApplicationInfo");
            sb.append("{crc=").append(crc);
            sb.append(", name='").append(name).append('\'');
            sb.append(", size=").append(size);
            sb.append(", sdk_version=").append(sdk_version);
            sb.append(", reqFwVer=").append(reqFwVer);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The JS app's "info" block. Gson fills the raw fields. constructedUuid and
     * computedCapabilitiesSet are derived from them on demand, and computedAppInfoDigest is set
     * afterwards through setAppInfoDigest.
     */
    public static class JsApplicationInfo {
        // ============================== Constants ==============================
        public static final String CAPABILITIES_SET_KEY__WEBUI_CONFIG = "configuration";
        public static final String CAPABILITIES_SET_KEY__WEBUI_CONFIG_FF_ALT = "configurable";

        // ================================ Gson Initializers ================================
        private String uuid;
        private String shortName;
        private String longName;
        private int versionCode;
        private String versionLabel;
        private QuerySet system;
        private QuerySet computedCapabilitiesSet;
        private String computedAppInfoDigest = "";

        private UUID constructedUuid;

        private String[] capabilities;

        public JsApplicationInfo() {}

        /**
         * Deep-ish copy used by copyOf. An unparseable or null uuid leaves both uuid and
         * constructedUuid null in the copy, so the copy never holds a uuid string that getUuid
         * cannot parse.
         */
        protected JsApplicationInfo(JsApplicationInfo source) {
            this.longName = source.longName;
            this.shortName = source.shortName;
            this.uuid = source.uuid;
            try {
                this.constructedUuid = UUID.fromString(source.uuid);
            } catch (Exception e) {
                this.constructedUuid = null;
                this.uuid = null;
            }
            this.versionCode = source.versionCode;
            this.versionLabel = source.versionLabel;
            // A null source.system does not give a null here. The QuerySet copy constructor
            // catches the NullPointerException and yields a set with a null property_set, which
            // answers false to every query.
            this.system = new QuerySet(source.system);
            if (null != source.capabilities) {
                // The digest is only carried over together with capabilities. A source without
                // capabilities gives a copy whose digest is "". The capability set itself is not
                // copied and is rebuilt on first query.
                this.capabilities = Arrays.copyOf(source.capabilities, source.capabilities.length);
                this.computedAppInfoDigest = source.computedAppInfoDigest;
            }
        }

        protected JsApplicationInfo(String long_name, String short_name, String uuidstring, int version_code,
                String ui_version) {
            this.longName = long_name;
            this.shortName = short_name;
            this.uuid = uuidstring;
            try {
                // UUID.fromString throws on null as well as on bad text. Both cases end with uuid
                // and constructedUuid null.
                this.constructedUuid = UUID.fromString(uuidstring);
            } catch (Exception e) {
                this.constructedUuid = null;
                this.uuid = null;
            }
            this.versionCode = version_code;
            this.versionLabel = ui_version;
        }

        public void setAppInfoDigest(String fp) {
            // Null is stored as "" so toJSON and toString always have a string digest.
            this.computedAppInfoDigest = (null == fp) ? "" : fp;
        }

        public static JsApplicationInfo copyOf(JsApplicationInfo source) {
            return (null == source) ? null : new JsApplicationInfo(source);
        }

        // ================================ Getters ================================
        public String getShortName() {
            return this.shortName;
        }

        public String getLongName() {
            return this.longName;
        }

        public String getAppNameId() {
            return getShortName();
        }

        public String getUuidString() {
            return this.uuid;
        }

        /**
         * Parses lazily and tries again on every call while it keeps failing. Returns null as long
         * as uuid is null or malformed.
         */
        public UUID getUuid() {
            if (null == constructedUuid) {
                try {
                    constructedUuid = UUID.fromString(uuid);
                } catch (Exception e) {
                }
            }
            return constructedUuid;
        }

        public int getVersionCode() {
            return this.versionCode;
        }

        public String getUiVersionString() {
            return this.versionLabel;
        }

        // predicate. true if the app's capabilities include a web UI configuration key.
        public boolean doesAppHaveUiComponents() {
            // Either key name counts as having a configuration page.
            return queryCapabilitiesPropertySet(CAPABILITIES_SET_KEY__WEBUI_CONFIG)
                    || queryCapabilitiesPropertySet(CAPABILITIES_SET_KEY__WEBUI_CONFIG_FF_ALT);
        }

        // identity: a String id for this app using the app's short name.
        public String synthAppNameId() {
            return this.getAppNameId();
        }

        // identity: a String id for this app using the app name id
        // + version code.
        public String synthAppNameVersionId() {
            // Example: short name "watchface" and version code 3 give "watchface__3". A null short
            // name gives "null__3".
            return this.getAppNameId() + "__" + this.getVersionCode();
        }

        public String appInfoDigest() {
            return this.computedAppInfoDigest;
        }

        /**
         * False when the key is null or the manifest has no "system" block.
         */
        public boolean querySystemPropertySet(String k) {
            return ((k != null) && (this.system != null)) ? (this.system.queryProperty(k)) : false;
        }

        /**
         * With no capabilities array, this returns false without building the set.
         */
        public boolean queryCapabilitiesPropertySet(String k) {
            boolean rv = false;
            if ((k != null) && (null != capabilities)) {
                computeCapabilitySet();
                rv = computedCapabilitiesSet.queryProperty(k);
            }
            return rv;
        }

        // build out our set from the array of raw property strings
        private synchronized void computeCapabilitySet() {
            if (null == computedCapabilitiesSet) {
                if (null == capabilities) {
                    this.computedCapabilitiesSet = new QuerySet();
                } else {
                    this.computedCapabilitiesSet = new QuerySet(this.capabilities);
                }
            }
        }

        // ================================ Class Serialization
        // Utilities ================================

        public String toJSONString() {
            // Falls back to "{}" when toJSON returns null, since calling toString on null throws
            // and is caught.
            String rv = "{}";
            try {
                JSONObject jo = this.toJSON();
                rv = jo.toString();
            } catch (Exception e) {
            }
            return rv;
        }

        /**
         * Returns null instead of throwing if any put fails. org.json's put with a null value
         * drops the key, so null fields are left out rather than written as null.
         */
        public JSONObject toJSON() {
            JSONObject jo = null;
            try {
                jo = new JSONObject();
                jo.put("uuid", this.uuid);
                jo.put("shortName", this.shortName);
                jo.put("longName", this.longName);
                jo.put("versionLabel", this.versionLabel);
                jo.put("versionCode", this.versionCode);
                if (null != this.system)
                    jo.put("system", this.system.toJSON());
                if (null != capabilities) {
                    computeCapabilitySet();
                    jo.put("capabilities", computedCapabilitiesSet.toJSON());
                }
                jo.put("appinfo_digest_fingerprint", this.computedAppInfoDigest);
            } catch (Exception e) {
                jo = null;
            }
            return jo;
        }

        // ================================ Class Overrides
        // ================================

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("JsApplicationInfo");
            sb.append("{app long name ='").append(longName).append('\'');
            sb.append(", app short name ='").append(shortName).append('\'');
            sb.append(", uuid ='").append(uuid).append('\'');
            sb.append(", version code =").append(versionCode);
            sb.append(", ui version string='").append(versionLabel).append('\'');

            if (null != this.system)
                sb.append(", system keys='").append(this.system.toString()).append('\'');
            if (null != capabilities) {
                computeCapabilitySet();
                sb.append(", app capability keys='").append(computedCapabilitiesSet.toString()).append('\'');
            }
            sb.append(", appinfo digest fingerprint=").append(this.computedAppInfoDigest);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Lookup set built from a raw string array. property_set is what Gson fills. computedSet
         * is a HashSet built from it on the first query.
         */
        protected static class QuerySet {

            // ================================ Gson Initializers ================================
            public String[] property_set;

            // ============================= Derived Members ===============================
            public Set<String> computedSet;

            public QuerySet() {}

            // ================================ Internal Constructors
            // ================================

            protected QuerySet(String[] capabilities) {
                // A null array is caught and leaves property_set null, which every query treats as
                // empty.
                try {
                    this.property_set = Arrays.copyOf(capabilities, capabilities.length);
                } catch (Exception e) {
                    this.property_set = null;
                }
            }

            protected QuerySet(QuerySet source) {
                try {
                    property_set = Arrays.copyOf(source.property_set, source.property_set.length);
                } catch (Exception e) {
                    this.property_set = null;
                }
            }

            public static QuerySet copyOf(QuerySet source) {
                return (null == source) ? null : new QuerySet(source);
            }

            // ================================ Getters ================================

            public String[] getPropertySetRef() {
                // The set built on the first query is never rebuilt. Changes made through this
                // reference after that are not seen by queryProperty.
                return this.property_set;
            } // returns an internal ref!!

            public String[] getPropertySet() {

                String[] rv;
                try {
                    // Returns a copy, or an empty array when property_set is null. It never
                    // returns null.
                    rv = Arrays.copyOf(this.property_set, this.property_set.length);
                } catch (Exception e) {
                    rv = new String[0];
                }
                return rv;
            }

            public boolean queryProperty(String keyname) {
                boolean rv = false;
                if ((null != keyname) && (null != property_set)) {
                    if (null == computedSet) {
                        computedSet = new HashSet<String>();
                        computedSet.addAll(Arrays.asList(this.property_set));
                    }
                    try {
                        // Only the query key is trimmed. " configuration " matches a stored
                        // "configuration", but a stored " configuration" matches nothing.
                        rv = computedSet.contains(keyname.trim());
                    } catch (Exception e) {
                    }
                }
                return rv;
            }

            // ================================ Object Class Overrides
            // ================================

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("[");
                if (null != property_set) {
                    for (String p : property_set) {
                        if (null != p)
                            sb.append(" " + p);
                    }
                }
                // Null entries are skipped. Example: {"a", null, "b"} gives "[ a b ]", and an
                // empty or null array gives "[]".
                sb.append((sb.length() > 1) ? " ]" : "]");
                return sb.toString();
            }

            // ================================ Object/String Serialization ...
            // ================================

            public String toJSONString() {
                String rv = "{}";
                try {
                    JSONObject jo = this.toJSON();
                    rv = jo.toString();
                } catch (Exception e) {
                }
                return rv;
            }

            /**
             * Produces {"property_set":[...]} with null entries dropped. A null property_set gives
             * an empty array, not a missing key.
             */
            public JSONObject toJSON() {
                JSONObject jo = null;
                try {
                    jo = new JSONObject();

                    JSONArray ps = new JSONArray();

                    if (null != property_set) {
                        for (String p : property_set) {
                            if (null != p) {
                                try {
                                    ps.put(p);
                                } catch (Exception e1) {
                                }
                            }
                        }
                    }

                    jo.put("property_set", ps);

                } catch (Exception e) {
                    jo = null;
                }

                return jo;
            }
        }
    }

    public static class WorkerInfo {
        private int crc;
        private String name;
        private int size;
        private Version sdk_version;

        public WorkerInfo() {}

        WorkerInfo(int crc, String name, int size, Version sdk_version) {
            this.crc = crc;
            this.name = name;
            this.size = size;
            this.sdk_version = sdk_version;
        }

        /**
         * Retrieve the CRC checksum for the worker.
         *
         * @return The worker's CRC checksum
         */
        public int getCrc() {
            return crc;
        }

        /**
         * Retrieve the filename of the worker, as specified in the manifest.
         *
         * @return The filename of the specified worker
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the size of the worker, as specified by the manifest.
         *
         * @return The size of the worker, in bytes
         */
        public int getSize() {
            return size;
        }

        /**
         * Retrieve the version of the Pebble SDK that the manifest specifies the worker was built against.
         *
         * @return The version of the Pebble SDK that the worker was built against
         */
        public Version getSdkVersion() {
            return sdk_version;
        }

        /**
         * Hot-fix a developer's SDK version specifier when it's misspecified.
         *
         * @param major
         *            The major version number to specify
         * @param minor
         *            The minor version number to specify
         */
        public void hotfixSdkVersion(int major, int minor) {
            this.sdk_version = new Version(major, minor);
        }

        /**
         * Hot-fix a developer's SDK version specifier when it's misspecified.
         *
         * @param major
         *            The major version number to specify
         * @param minor
         *            The minor version number to specify
         * @param patch
         *            The patch version to specify
         */
        public void hotfixSdkVersion(int major, int minor, int patch) {
            this.sdk_version = new Version(major, minor, patch);
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("WorkerInfo");
            sb.append("{crc=").append(crc);
            sb.append(", name='").append(name).append('\'');
            sb.append(", size=").append(size);
            sb.append(", sdk_version=").append(sdk_version);
            sb.append('}');
            return sb.toString();
        }
    }

    public static class ResourcesInfo {
        private int crc;
        private String name;
        private int size;
        private String version;

        public ResourcesInfo() {}

        ResourcesInfo(int crc, String name, int size, String version) {
            this.crc = crc;
            this.name = name;
            this.size = size;
            this.version = version;
        }

        /**
         * Retrieve the CRC checksum for the resources.
         *
         * @return The resource's CRC checksum
         */
        public int getCrc() {
            return crc;
        }

        /**
         * Retrieve the filename specified by the manifest.
         *
         * @return The name or filename of the resources.
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the size specified by the manifest.
         *
         * @return The size of the resources, in bytes
         */
        public int getSize() {
            return size;
        }

        /**
         * Retrieve the version string of the resources, as specified by the manifest.
         *
         * @return The resources version
         */
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ResourcesInfo");
            sb.append("{crc=").append(crc);
            sb.append(", name='").append(name).append('\'');
            sb.append(", size=").append(size);
            sb.append(", version=").append(version);
            sb.append('}');
            return sb.toString();
        }
    }

    public static class FirmwareInfo {
        private int crc;
        private String hwrev;
        private String name;
        private String type;
        private int size;
        private int version;

        public FirmwareInfo() {}

        public FirmwareInfo(int crc, String hwrev, String name, String type, int size, int version) {
            this.crc = crc;
            this.hwrev = hwrev;
            this.name = name;
            this.type = type;
            this.size = size;
            this.version = version;
        }

        /**
         * Retrieve the CRC checksum for the firmware.
         *
         * @return The crc checksum of the firmware
         */
        public int getCrc() {
            return crc;
        }

        /**
         * Retrieve the hardware model targeted by the manifest.
         *
         * @return The hardware model targeted by the manifest
         */
        public String getHwrev() {
            return hwrev;
        }

        /**
         * Retrieve the filename for the firmware specified in the manifest.
         *
         * @return The filename of the firmware specified in the manifest
         */
        public String getName() {
            return name;
        }

        /**
         * Retrieve the size for the firmware as specified in the manifest.
         *
         * @return The size of the firmware, in bytes, as specified in the manifest
         */
        public int getSize() {
            return size;
        }

        /**
         * Retrieve the firmware version of the firmware specified in the manifest.
         *
         * @return The firmware version of the firmware specified in the manifest
         */
        public int getVersion() {
            return version;
        }

        /**
         * Retrieve the firmware type, if provided
         *
         * @return The firmware type
         */
        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FirmwareInfo");
            sb.append("{crc=").append(crc);
            sb.append(", hwrev='").append(hwrev).append('\'');
            sb.append(", name='").append(name).append('\'');
            sb.append(", type='").append(type).append('\'');
            sb.append(", size=").append(size);
            sb.append(", version=").append(version);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Shallow copy: the nested info objects are shared with the source. A hotfixSdkVersion call on
     * the copy's application also changes the source's.
     */
    public PebbleBundleManifest(PebbleBundleManifest source) {
        this.setManifestVersion(source.getManifestVersion());
        this.setType(source.getType());
        this.setGeneratedAt(source.getGeneratedAt());
        this.setGeneratedBy(source.getGeneratedBy());
        this.setApplication(source.getApplication());
        this.setFirmware(source.getFirmware());
        this.setResource(source.getResource());
        this.setWorker(source.getWorker());
        this.setJsApplication(source.getJsApplication());
        this.setHasPebbleAppJsFile(source.queryHasPebbleAppJsFile());
    }

    private PebbleBundleManifest() {};

    /**
     * The has* checks only test for null. A section that is present but has zero size still
     * counts.
     */
    public boolean hasFirmware() {
        return (null != this.firmware);
    }

    public boolean hasResources() {
        return (null != this.resource);
    }

    public boolean hasWorker() {
        return (null != this.worker);
    }

    public boolean hasApplication() {
        return (null != this.application);
    }

    public boolean hasJsApplication() {
        return (null != this.jsApplication);
    }

    public int getManifestVersion() {
        return manifestVersion;
    }

    public void setManifestVersion(int manifestVersion) {
        this.manifestVersion = manifestVersion;
    }

    public BundleType getType() {
        return type;
    }

    public void setType(BundleType type) {
        this.type = type;
    }

    public long getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(long generatedAt) {
        this.generatedAt = generatedAt;
    }

    public String getGeneratedBy() {
        return generatedBy;
    }

    public void setGeneratedBy(String generatedBy) {
        this.generatedBy = generatedBy;
    }

    public FirmwareInfo getFirmware() {
        return firmware;
    }

    public void setFirmware(FirmwareInfo firmware) {
        this.firmware = firmware;
    }

    public ResourcesInfo getResource() {
        return resource;
    }

    public void setResource(ResourcesInfo resource) {
        this.resource = resource;
    }

    public WorkerInfo getWorker() {
        return worker;
    }

    public void setWorker(WorkerInfo worker) {
        this.worker = worker;
    }

    public ApplicationInfo getApplication() {
        return application;
    }

    public void setApplication(ApplicationInfo application) {
        this.application = application;
    }

    public PebbleBundleManifest.JsApplicationInfo getJsApplication() {
        return jsApplication;
    }

    public void setJsApplication(PebbleBundleManifest.JsApplicationInfo js_application) {
        this.jsApplication = js_application;
    }

    public void setHasPebbleAppJsFile() {
        this.setHasPebbleAppJsFile(true);
    }

    public void setDoesNotHavePebbleAppJsFile() {
        this.setHasPebbleAppJsFile(false);
    }

    public void setHasPebbleAppJsFile(boolean val) {
        this.hasPebbleAppJsFile = val;
    }

    public boolean queryHasPebbleAppJsFile() {
        return this.hasPebbleAppJsFile;
    }

    private int manifestVersion;
    private BundleType type;
    private long generatedAt;
    private String generatedBy;
    private FirmwareInfo firmware;
    private ResourcesInfo resource;
    private WorkerInfo worker;
    private ApplicationInfo application;
    private JsApplicationInfo jsApplication;
    private boolean hasPebbleAppJsFile = false;

    /**
     * jsApplication and hasPebbleAppJsFile are left out of this text.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PebbleBundleManifest");
        sb.append("{manifestVersion=").append(manifestVersion);
        sb.append(", type='").append(type).append('\'');
        sb.append(", generatedAt=").append(generatedAt);
        sb.append(", generatedBy='").append(generatedBy).append('\'');
        sb.append(", firmware=").append(firmware);
        sb.append(", resource=").append(resource);
        sb.append(", worker=").append(worker);
        sb.append(", application=").append(application);
        sb.append('}');
        return sb.toString();
    }

    public static PebbleBundleManifest fromInputStream(InputStream inputStream) {

        Gson g = new Gson();
        // InputStreamReader without a charset decodes with the platform default.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        PebbleBundleManifest manifest = new PebbleBundleManifest();

        JsonParser parser = new JsonParser();
        // Reads the whole stream. A top-level value that is not a JSON object makes
        // getAsJsonObject throw. The stream is not closed here, so the caller keeps ownership of
        // it.
        JsonObject obj = parser.parse(reader).getAsJsonObject();

        manifest.setManifestVersion(obj.get("manifestVersion").getAsInt());
        manifest.setGeneratedAt(obj.get("generatedAt").getAsLong());
        manifest.setGeneratedBy(obj.get("generatedBy").getAsString());

        String manifestType = obj.get("type").getAsString();
        if (manifestType.equals("firmware")) {
            manifest.setType(BundleType.FIRMWARE);
        } else if (manifestType.equals("application")) {
            manifest.setType(BundleType.APPLICATION);
        } else if (manifestType.equals("worker")) {
            // A worker bundle has no type of its own and is treated as an application bundle.
            // Callers tell them apart by hasWorker()/hasApplication().
            manifest.setType(BundleType.APPLICATION);
        } else {
            // Only an unrecognised "type" value raises this. If "type", "manifestVersion",
            // "generatedAt" or "generatedBy" is missing, obj.get returns null and the getAs call
            // throws NullPointerException instead.
            throw new InvalidBundleManifestException();
        }

        if (obj.has("firmware")) {
            manifest.setFirmware(g.fromJson(obj.get("firmware"), FirmwareInfo.class));
        } else {
            manifest.setFirmware(null);
        }

        if (obj.has("resources")) {
            manifest.setResource(g.fromJson(obj.get("resources"), ResourcesInfo.class));
        } else {
            manifest.setResource(null);
        }

        if (obj.has("worker")) {
            manifest.setWorker(g.fromJson(obj.get("worker"), WorkerInfo.class));
        } else {
            manifest.setWorker(null);
        }

        if (obj.has("application")) {
            manifest.setApplication(g.fromJson(obj.get("application"), ApplicationInfo.class));
            // Manufacture a sdk_version if missing:
            // look up the SDK version in the table provided in BundleTransferTask,
            // default to version 1 if all else fails
            if (manifest.getApplication().getSdkVersion() == null) {
                try {
                    int reqFwVer = manifest.getApplication().getReqFwVer();
                    // reqFwVer is used directly as an array index. When the manifest omits it,
                    // Gson leaves it at 0, so element 0 is used. A negative or too-large value
                    // throws and is caught below, giving SDK version 1.0.
                    int hotfixVer = BundleTransferTask.sdkVersionForFwVersion[reqFwVer];
                    manifest.getApplication().hotfixSdkVersion(hotfixVer, 0);
                } catch (Exception e) {
                    // Any failure in the table lookup lands here, so after parsing, the
                    // application's SDK version is never null.
                    manifest.getApplication().hotfixSdkVersion(1, 0);
                }
            }
        } else {
            manifest.setApplication(null);
        }

        // JS application info is nested within "js": {"appinfo": {"info":{ ... }} }
        if (obj.has("js")) {
            JsApplicationInfo js_app_info = null;
            try {
                // do/while(false) lets each missing level break out early, leaving js_app_info
                // null.
                do {
                    // The casts throw ClassCastException if "js" or "appinfo" is not an object.
                    // That is caught below, and the bundle then has no JS info instead of failing
                    // the whole parse.
                    JsonObject js_bundle = (JsonObject) obj.get("js");
                    if (null == js_bundle)
                        break;
                    js_bundle = (JsonObject) js_bundle.get("appinfo");
                    if (null == js_bundle)
                        break;
                    final JsonElement app_info = js_bundle.get("info");
                    // Gson fills this through the no-arg constructor, so constructedUuid and the
                    // capability set start out null and are built lazily on first use.
                    js_app_info = g.fromJson(app_info, JsApplicationInfo.class);
                } while (false); // "do loop" continuation block
            } catch (Exception e) {
            }
            manifest.setJsApplication(js_app_info);
        } else {
            manifest.setJsApplication(null);
        }

        return manifest;
    }
}
