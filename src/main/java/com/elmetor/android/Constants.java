package com.elmetor.android;

import com.google.common.primitives.UnsignedInteger;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * App-wide constants and the enums shared by the service, the protocol code and the screens.
 */
public class Constants {

    /**
     * Serial port profile; the watch's RFCOMM channel is found through it.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Intent extra naming the HomeActivity.UsageTypes ordinal of the screen to show.
     */
    public static final String FRAGMENT_USAGE = "fragment_usage";

    /**
     * Hosts whose bundles install without the untrusted-source warning.
     */
    public static final String[] TRUSTED_HOSTS = { "appstore-cdn.example" };

    /**
     * Endings of bundle file names the app can load: apps (.pbw) and firmware (.pbz).
     */
    public static final String[] PEBBLE_APPLICATION_FILE_EXTENSIONS = { ".pbw", ".pbz" };

    private Constants() {
    }

    /**
     * A new empty object on each call, so a caller that fills it in does not change anyone else's.
     */
    public static JSONObject EmptyJsonObject() {
        return new JSONObject();
    }

    public static String EmptyJsonObjectString() {
        return "{}";
    }

    public static JSONArray EmptyJsonArray() {
        return new JSONArray();
    }

    /**
     * The all-zero UUID, standing for "no valid UUID".
     */
    public static UUID InvalidUuid() {
        return new UUID(0L, 0L);
    }

    /**
     * Connection states. They travel in CONNECTION_CHANGED broadcasts as ordinals, and a missing
     * extra reads as 0, so UNKNOWN stays first.
     */
    public enum PebbleConnectionState {
        UNKNOWN("Unknown"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        CONNECTED_AND_PAIRED("Connected and paired"),
        DISCONNECTED("Disconnected"),
        DISCONNECTED_AND_PAIRED("Disconnected and paired"),
        DISCONNECTED_AND_UNPAIRED("Disconnected and unpaired"),
        DISCONNECTED_AND_PAIRING_REQUESTED("Disconnected, pairing requested"),
        DISCONNECTED_AND_PAIRING_CANCELLED("Disconnected, pairing cancelled"),
        PAIRED("Paired"),
        UNPAIRED("Unpaired"),
        CREATED_PAIRING_REQUEST("Pairing request created"),
        CANCELLED_PAIRING_REQUEST("Pairing request cancelled");

        private final String displayName;

        PebbleConnectionState(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Outcome of loading a bundle on the watch. Failures travel as ordinals ("errorCode" extras,
     * onFailure codes), with OK at 0.
     */
    public enum BundleLoadResult {
        OK,
        UNKNOWN_ERROR,
        NOT_CONNECTED,
        CANCELLED,
        DOWNLOAD_ERROR,
        BUNDLE_LOAD_TIMEOUT,
        APP_BANKS_FULL,
        WRONG_SDK_VERSION,
        WRONG_HW_VERSION,
        FIRMWARE_LOAD_FAILED,
        RESOURCE_LOAD_FAILED,
        WORKER_LOAD_FAILED,
        APP_LOAD_FAILED,
        INVALID_APP_CRC;

        /**
         * Every result other than OK counts as an error.
         */
        public boolean isErrorValue() {
            return !this.equals(OK);
        }
    }

    /**
     * Watch hardware: the platform number the watch reports in its versions response (one byte)
     * and the name used in firmware bundle manifests ("hwrev") and firmware manifest paths.
     */
    public enum HardwareRevision {
        EV1(1, "ev1"),
        EV2(2, "ev2"),
        EV2_3(3, "ev2_3"),
        EV2_4(4, "ev2_4"),
        V1_5(5, "v1_5"),
        V2_0(6, "v2_0"),
        BIGBOARD_2(0xFE, "bb2"),
        BIGBOARD(0xFF, "bigboard");

        public final int id;
        public final String name;

        HardwareRevision(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * @return the revision for the reported platform number, or null for an unknown one
         */
        public static HardwareRevision fromInt(UnsignedInteger hardwarePlatform) {
            if (hardwarePlatform == null) {
                return null;
            }
            for (HardwareRevision r : values()) {
                if (r.id == hardwarePlatform.intValue()) {
                    return r;
                }
            }
            return null;
        }

        /**
         * @return the revision with the given name (any case), or null for an unknown one
         */
        public static HardwareRevision fromString(String hwrev) {
            if (hwrev == null) {
                return null;
            }
            for (HardwareRevision r : values()) {
                if (r.name.equalsIgnoreCase(hwrev.trim())) {
                    return r;
                }
            }
            return null;
        }
    }

    /**
     * Firmware release channels; path is both the preference value and the manifest path segment.
     */
    public enum ReleaseType {
        INTERNAL("internal"),
        ALPHA("alpha"),
        BETA("beta"),
        RELEASE_V2("release-v2");

        public final String path;

        ReleaseType(String path) {
            this.path = path;
        }
    }

    public enum BluetoothDiscoveryType {
        BASIC
    }

    /**
     * App store pages. Passed as ordinals in the "store_type" extra; a missing extra reads as 0,
     * so UNSUPPORTED stays first.
     */
    public enum StoreType {
        UNSUPPORTED,
        WATCH_APPS,
        WATCH_FACES,
        APPLICATION,
        DEVELOPER_APPS,
        ONBOARDING_MIGRATE,
        GET_SOME_APPS
    }

    /**
     * Where a notification sent to the watch came from.
     */
    public enum NotificationType {
        SMS,
        PHONE,
        RING,
        GMAIL,
        FACEBOOK,
        INTENT,
        PING,
        ACC_SVC
    }

    /**
     * Phone operating system, in the low bits of the phone version reply's remote bitfield.
     */
    public enum OperatingSystem {
        ANDROID(2);

        private final int id;

        OperatingSystem(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Bits of the phone version reply's session bitfield.
     */
    public enum SessionCapability {
        GAMMA_RAY(0x80000000);

        private final int id;

        SessionCapability(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Bits of the phone version reply's remote bitfield (above the operating system id).
     */
    public enum RemoteCapability {
        TELEPHONY(16),
        SMS(32);

        private final int id;

        RemoteCapability(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }
}
