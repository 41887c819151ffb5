/*
 * Holds the result, timestamp and version of one setup scene, and turns them into a
 * comma-separated string and back, in the field order given by MemberIndex. toString writes the
 * three values, and fromString splits the text, checks the field count and parses each field. It
 * throws IllegalArgumentException on bad input, except for the timestamp.
 */
package com.elmetor.android.ui.setup.model;

/**
 * SetupSceneState is an immutable representation of state that is used to resume Setup.
 *
 * The string representation of this state is delineated.
 */
public class SetupSceneState {

    private static final String DELINEATOR = ",";

    public final SceneResult sceneState;

    final long timestamp;

    public final int setupVersion;

    /**
     * Position of each field in the serialized string; the number of constants is also the field
     * count fromString demands, so a new member needs a matching append in toString.
     */
    private enum MemberIndex {
        RESULT(0),
        TIMESTAMP(1),
        SETUP_VERSION(2)
        ;

        final int id;

        MemberIndex(int id) {
            this.id = id;
        }
    }

    public SetupSceneState(SceneResult sceneResult, long timestamp, int setupVersion) {
        this.sceneState = sceneResult;
        this.timestamp = timestamp;
        this.setupVersion = setupVersion;
    }

    @Override public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Example: SUCCESS, timestamp 1234 and version 3 give "0,1234,3".
        return sb.append(sceneState.id)
                .append(DELINEATOR)
                .append(timestamp)
                .append(DELINEATOR)
                .append(setupVersion)
                .toString();
    }

    public static SetupSceneState fromString(final String serializedSceneState) throws IllegalArgumentException {
        if (serializedSceneState == null || serializedSceneState.isEmpty()) {
            throw new IllegalArgumentException("Serialized string is null or empty");
        }

        // split drops trailing empty fields, so "2,5," yields two fields and is rejected below,
        // just like "2,5".
        final String[] substrings = serializedSceneState.split(DELINEATOR);
        if (substrings.length != MemberIndex.values().length) {
            throw new IllegalArgumentException("Failed to parse " + substrings.length + " fields; expected: " +
                    MemberIndex.values().length);
        }

        final SetupSceneState.SceneResult result;
        try {
            // A non-numeric id is rewrapped as IllegalArgumentException; a numeric id with no
            // matching SceneResult throws from fromInt instead.
            result = SetupSceneState.SceneResult.fromInt(
                    Integer.parseInt(substrings[MemberIndex.RESULT.id]));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(e);
        }

        // unparsable timestamps fall back to -1
        Long timestamp;
        try {
            // Example: "2,abc,5" still parses, to INCOMPLETE with timestamp -1 and version 5.
            timestamp = Long.parseLong(substrings[MemberIndex.TIMESTAMP.id]);
        } catch (NumberFormatException e) {
            timestamp = -1L;
        }
        if (timestamp == null) {
            throw new IllegalArgumentException("Failed to parse timestamp: " +
                    substrings[MemberIndex.TIMESTAMP.id]);
        }

        final int setupVersion;
        try {
            // Unlike the timestamp, a bad version rejects the whole string.
            setupVersion = Integer.valueOf(substrings[MemberIndex.SETUP_VERSION.id]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid setup version");
        }

        return new SetupSceneState(result, timestamp, setupVersion);
    }

    public enum SceneResult {
        SUCCESS(0),
        SKIP(1),
        INCOMPLETE(2),
        ERROR_NO_INTERNET_CONNECTION(3),
        ERROR_NO_PEBBLE_CONNECTION(4),
        ERROR_NO_AUTH_TOKEN(5)
        ;

        public final int id;

        SceneResult(int id) {
            this.id = id;
        }

        /**
         * Linear scan over the constants; ids outside 0 to 5 throw rather than map to a default.
         */
        public static SceneResult fromInt(final int id) throws IllegalArgumentException {
            for (SceneResult r : SceneResult.values()) {
                if (id == r.id) {
                    return r;
                }
            }
            throw new IllegalArgumentException("Invalid id:" + id);
        }
    }
}
