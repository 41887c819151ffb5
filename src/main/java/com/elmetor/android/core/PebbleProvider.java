/*
 * Publishes the watch's connection state to other apps as a read-only, single-row cursor under the
 * state path of this provider's authority. Each query rebuilds the row from PebbleConnection and
 * the PebbleService instance. Writes are accepted but ignored.
 */
package com.elmetor.android.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.elmetor.android.comm.message.VersionsResponse;

public class PebbleProvider extends ContentProvider {
    private static final String[] COLUMNS = {"isConnected", "supportsAppMessages", "supportsDataLogging",
                                             "versionMajor", "versionMinor", "versionPoint", "versionTag"};

    private final static String PROVIDER_AUTHORITY = "com.elmetor.android.provider";
    private static final int STATE = 1;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(PROVIDER_AUTHORITY, "state", STATE);
    }

    @Override
    public boolean onCreate() {
        // No setup is needed, because every query reads live static state.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final MatrixCursor c;

        // Any other URI yields a null cursor.
        switch (sUriMatcher.match(uri)) {
            case STATE:
                // Column names come from COLUMNS; the capacity argument only presizes the row
                // storage.
                c = new MatrixCursor(COLUMNS, COLUMNS.length);

                // Connected requires both the recorded connection state and a live PebbleService
                // instance.
                boolean isConnected = PebbleConnection.isConnected() & PebbleService.getInstance() != null;

                // Capabilities are read only when connected, so a disconnected watch reports 0
                // even if older capabilities are still cached.
                boolean supportsAppMessages = false || isConnected && PebbleConnection.getCapabilities().remoteSupportsAppMessage();

                // The data logging column reports spooling support.
                boolean supportsDataLogging = false || isConnected && PebbleConnection.getCapabilities().remoteSupportsSpooling();

                // Version columns fall back to zero and an empty tag when no firmware version is known
                int versionMajor = 0;
                int versionMinor = 0;
                int versionPoint = 0;
                String versionTag = "";
                if (isConnected) {
                    VersionsResponse versions = PebbleConnection.getLastConnectedDeviceVersion();

                    VersionsResponse.FirmwareVersionInfo fwVersionInfo;
                    // Each link of the chain is null-checked; any missing one keeps the zero
                    // defaults.
                    if (versions != null && (fwVersionInfo = versions.getNormalFirmwareVersionInfo()) != null) {
                        VersionsResponse.FirmwareVersionInfo.FirmwareVersion firmwareVersion;
                        if ((firmwareVersion = fwVersionInfo.getFirmwareVersion()) != null) {
                            versionMajor = firmwareVersion.getMajorVersion();
                            versionMinor = firmwareVersion.getMinorVersion();
                            versionPoint = firmwareVersion.getPointVersion();
                            versionTag = firmwareVersion.getVersionTag();
                        }
                    }
                }

                // Values follow the COLUMNS order, with booleans as 1 or 0; e.g. a connected watch
                // with app messages but no spooling gives 1, 1, 0, then its version.
                c.newRow()
                        .add(isConnected ? 1 : 0)
                        .add(supportsAppMessages ? 1 : 0)
                        .add(supportsDataLogging ? 1 : 0)
                        .add(versionMajor)
                        .add(versionMinor)
                        .add(versionPoint)
                        .add(versionTag);
                break;
            default:
                c = null;
        }

        return c;
    }

    @Override
    public String getType(Uri uri) {
        final String result;

        switch (sUriMatcher.match(uri)) {
            case STATE:
                // An item type, matching the single row the query returns.
                result = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.getpebble.android.provider.state";
                break;
            default:
                result = null;
        }

        return result;
    }

    /**
     * Writes do nothing: insert returns null, and delete and update report zero rows changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
