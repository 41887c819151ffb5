/*
 * Static helpers shared across the app: query-string parsing, reading assets and streams into
 * strings, sign-out, building a support email with a gzipped diagnostics attachment, connectivity
 * and Bluetooth checks, screen size, and resolving a display name from a URI. The support email
 * path runs prepareSupportEmailIntent, which calls createSupportEmailAttachment, which calls
 * buildInstalledAppListString. Each of these returns null on failure instead of throwing. Most
 * helpers read shared singletons such as the preferences wrapper, the service instance and the
 * connection capabilities, and hold no state of their own.
 */
package com.elmetor.android.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.core.PebbleCapabilities;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.model.SupportInfo;
import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.testability.Emulator;
import com.elmetor.android.ui.webapps.JsKit;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public class Utils {
    private static final String LOG_TAG = "Utils";

    // Values are URL-decoded with UTF-8
    public static Map<String, String> getMapFromUrlQuery(String data, int splitCount) {
        String[] keyvalue;
        Map<String, String> map = new HashMap<String, String>();
        String[] fields = data.split("&", splitCount);
        for (int i = 0; i < fields.length; i++) {
            // The limit of 2 keeps any further '=' inside the value, so "t=x=y" maps t to "x=y".
            keyvalue = fields[i].split("=", 2);
            if (keyvalue.length == 2) {
                /* handle key without value */
                String value = keyvalue[1];
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                map.put(keyvalue[0], getUtf8DecodedString(value));
            }
        }

        // detect issues
        for (String key : map.keySet()) {
            DebugUtils.dlog(LOG_TAG, "##### key:" + key + " value:" + map.get(key));
        }

        return map;
    }

    /**
     * Decodes %XX escapes and turns '+' into a space, so "a+b%21" becomes "a b!". If UTF-8 is
     * reported as unsupported, the input is returned unchanged. A malformed escape makes
     * URLDecoder throw IllegalArgumentException, which is not caught here.
     */
    public static String getUtf8DecodedString(String value) {
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugUtils.elog(LOG_TAG, "UnsupportedEncodingException for value:" + value, e);
        }
        return value;
    }

    /**
     * Matching uses endsWith, so it is case-sensitive against each configured extension. Null or
     * empty names return false.
     */
    public static boolean isPebbleApplicationFile(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return false;
        }

        for (String extension : Constants.PEBBLE_APPLICATION_FILE_EXTENSIONS) {
            if (filename.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static String getDefaultBootConfigResponse(Context context) {
        return getStringFromAssetsFile(context, "default_boot_config.json");
    }

    /**
     * Returns null when the asset cannot be opened; otherwise it returns the content as joined by
     * getStringFromInputStream.
     */
    public static String getStringFromAssetsFile(Context context, String assetsFileName) {
        String inputString = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(assetsFileName);
            inputString = getStringFromInputStream(is);
        } catch (IOException e) {
            DebugUtils.elog(LOG_TAG, "IOException in getStringFromAssetsFile", e);
        }

        return inputString;
    }


    /**
     * readLine strips line terminators, so lines are concatenated with no separator: "a\nb" yields
     * "ab". On a read error, the text gathered so far is returned. The reader is closed in
     * finally, which also closes the passed stream.
     */
    public static String getStringFromInputStream(InputStream is) {
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            DebugUtils.elog(LOG_TAG, "IOException in getStringFromInputStream 1:", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    DebugUtils.elog(LOG_TAG, "IOException in getStringFromInputStream 2:", e);
                }
            }
        }

        return sb.toString();
    }

    public static boolean isLoggedIn() {
        String authToken = new PebblePreferences().getAccessToken();

        // Any non-empty stored access token counts as signed in; the token is not checked any
        // further.
        return !TextUtils.isEmpty(authToken);
    }

    /**
     * Clears the token first, then the account ids, then the database tables, and broadcasts the
     * sign-out last, so receivers of the broadcast already see the cleared state and isLoggedIn
     * returns false.
     */
    public static void logout(Context context, boolean showToast) {
        PebblePreferences prefs = new PebblePreferences();
        prefs.removeAccessToken();
        prefs.removeAccountUserId();
        prefs.removeAccountUserUid();

        // clear database
        DatabaseHelper.getInstance(context).resetDatabaseTables();

        if (showToast) {
            Toast.makeText(context, "Sign Out successful!", Toast.LENGTH_SHORT).show();
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elmetor.action.ACTION_SIGNOUT"));
    }

    public static Intent prepareSupportEmailIntent(Context context) {
        return Utils.prepareSupportEmailIntent(context, true);
    }

    /**
     * Returns null when the service singleton is absent or when any step throws. The log
     * attachment is built only when doAttachLogs is true, and core dumps are always requested from
     * the service.
     */
    public static Intent prepareSupportEmailIntent(Context context, boolean doAttachLogs) {
        final Intent emailIntent;
        final PebbleService pblService = PebbleService.getInstance();

        if (pblService == null) {
            return null;
        }

        try {
            // collect support info
            final SupportInfo supportInfo =
                    SupportInfo.getSupportInfo(context, ((PebbleApplication) context.getApplicationContext()).getFriendlyVersion());

            String logFilePath = null;
            if (doAttachLogs) {
                logFilePath = createSupportEmailAttachment(context, supportInfo);
            }
            String coreDumpPath = null;
            // A failure to fetch core dumps is logged and swallowed, so the email can still be
            // built without them.
            try {
                coreDumpPath = pblService.getCoreDumps();
            } catch (Exception e) {
                DebugUtils.logException(e);
            }
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (logFilePath != null) {
                uris.add(Uri.parse("file://" + Uri.parse(logFilePath)));
            }

            if (!Strings.isNullOrEmpty(coreDumpPath)) {
                uris.add(Uri.parse("file://" + Uri.parse(coreDumpPath)));
            }

            // The boot-config subject is used when it is non-null; otherwise the fixed default
            // applies.
            String subject = BootConfig.getSupportRequestSubject(context)!=null?BootConfig.getSupportRequestSubject(context):"Android Support Request";
            if (!Strings.isNullOrEmpty(supportInfo.pebbleSerialNumber)) {
                int suffixLength = supportInfo.pebbleSerialNumber.length();
                // Takes the last four characters of the serial, so a serial of "ABCD1234" appends
                // " - Pebble 1234" to the subject.
                String macAddr = supportInfo.pebbleSerialNumber.substring(suffixLength - 4);
                subject = subject + String.format(" - Pebble %s", macAddr);
            }

            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("plain/text");
            final String supportEmailAddress;
            supportEmailAddress = "helpdesk@vendor.example";
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            String accountUid = PebblePreferences.pebblePreferences().getAccountUserUid();
            if (accountUid == null)
                accountUid = "unknown";

            // create message text content
            StringBuilder sbHeader = new StringBuilder();
            sbHeader
                    .append("Please use this form to contact us if you currently have a Pebble and you are having ").append(
                            "difficulties. For all other queries, questions and issues, ").append(
                            "please check help.vendor.example.\n\n\n\nDescribe the problem you are experiencing:").append(
                            "\n\n\n\n\n\n===========================\n").append(
                            "Attached below are log files to help our engineers analyze the problem.\n").append(
                            "Please do not modify them.\n").append("Pebble account: " + accountUid + "\n\n");
            String content = sbHeader.toString() + PebbleModule.provideGson().toJson(supportInfo);


            emailIntent.putExtra(Intent.EXTRA_TEXT, content);
            // Attachments are added only when the log file was created, so a core-dump URI alone
            // is not attached.
            if (logFilePath != null) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        } catch (Exception e) {
            DebugUtils.elog("PblAndroid", "Exception in prepareSupportEmailIntent", e);
            return null;
        }
        return emailIntent;
    }

    /**
     * Returns the absolute path of the gzipped log file, or null when external storage is not
     * mounted writable or when any step throws. Sections are written in a fixed order, each under
     * a "# ..." header line: device info, Bluetooth apps, installed apps, device logs, device
     * stats (only when the remote reports debug-stats support), phone logs and phone files.
     */
    private static String createSupportEmailAttachment(Context context, SupportInfo supportInfo) {
        final String supportEmailAttachment;

        try {
            final Gson gson = PebbleModule.provideGson();

            String state = Environment.getExternalStorageState();
            boolean canWriteExternalStorage = false;
            // Only MEDIA_MOUNTED allows writing; read-only and every other state leave the flag
            // false.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                canWriteExternalStorage = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                canWriteExternalStorage = false;
            }
            if (!canWriteExternalStorage) {
                DebugUtils.wlog("PblAndroid", "Could not write to external storage!");
                supportEmailAttachment = null;
            } else {
                // The file name is fixed, so each call overwrites the previous attachment in the
                // app's external files directory.
                File supportEmailAttachmentFile = new File(context.getExternalFilesDir(null), "pebble.log.gz");
                PrintStream pstream = new PrintStream(new GZIPOutputStream(new FileOutputStream(supportEmailAttachmentFile)));

                pstream.println("# Device info:");
                pstream.println(gson.toJson(supportInfo));

                pstream.println("# BT Apps:");
                pstream.println(gson.toJson(BluetoothCompatibilityHacks.getInstalledBluetoothApps(context.getApplicationContext())));

                final String installedAppInfo = buildInstalledAppListString(context);
                if (installedAppInfo != null) {
                    pstream.println("# Installed apps:");
                    pstream.println(installedAppInfo);
                }

                pstream.println("# Device logs:");
                String flashLogString = PebbleService.getInstance().getFlashLogs();
                // Null logs are written as an empty line, so the section header stays followed by
                // content.
                flashLogString = (flashLogString != null) ? flashLogString : "";
                pstream.println(flashLogString);

                final PebbleCapabilities capabilities = PebbleConnection.getCapabilities();
                if (capabilities != null && capabilities.remoteSupportsDebugStats()) {
                    pstream.println("# Device stats:");
                    String debugStringJson = PebbleService.getInstance().getDebugStats();
                    debugStringJson = (debugStringJson != null) ? debugStringJson : "";
                    pstream.println(debugStringJson);
                }

                pstream.println("# Phone logs:");
                DebugUtils.copyLogcatLogs(pstream);

                pstream.println("# Phone files:");
                DebugUtils.dumpFileUsage(pstream);

                // Closing the PrintStream also closes the GZIP stream, which writes the gzip
                // trailer; the path is recorded only after that.
                pstream.flush();
                pstream.close();
                supportEmailAttachment = supportEmailAttachmentFile.getAbsolutePath();

            }
        } catch (Exception e) {
            DebugUtils.wlog("PblAndroid", "Could not generate email bundle", e);
            return null;
        }
        return supportEmailAttachment;
    }

    /**
     * Writes one line per app entry using its toString. An empty list yields "", so the caller
     * still prints the header.
     */
    private static String buildInstalledAppListString(Context context) {
        List<AppBankUuidInfo> loadedInfoList = DeviceUtils.getLoadedAppsFromPebbleV2(context);
        StringBuilder appStrings = new StringBuilder();
        for (AppBankUuidInfo info : loadedInfoList) {
            appStrings.append(info.toString()).append('\n');
        }
        return appStrings.toString();
    }

    /**
     * When the preference allows untrusted watchapps, every URI passes. Otherwise the host must
     * exactly match (case-sensitive) one entry in the trusted-host list.
     */
    public static boolean isTrusted(Uri u) {
        final boolean allowUntrustedApps = new PebblePreferences().installUntrustedWatchapps();
        if (!allowUntrustedApps) {
            for (String host : Constants.TRUSTED_HOSTS) {
                if (u.getHost().equals(host)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static boolean isConnectionAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as unavailable.
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    public static boolean isPebbleConnected() {
        return (PebbleService.getInstance() != null) && PebbleService.getInstance().hasActiveConnection();
    }

    public static boolean isFlagEnabled(String key) {
        final PebblePreferences pref = PebblePreferences.pebblePreferences();
        // Flags that were never stored default to false.
        return pref.getBooleanData(key, false);
    }

    /**
     * Picks values[ordinal] when it is in range, otherwise values[defOrdinal] when that is in
     * range, otherwise null. For example, with 3 values, ordinal 5 and default 1 give values[1],
     * while default -1 gives null and an error log.
     */
    public static <T> T getEnumTypeValue(final T[] values, final int ordinal, final int defOrdinal) {
        T enumType = null;
        if (values == null) {
            DebugUtils.dlog(LOG_TAG, "getEnumTypeValue - Values is NULL");
        } else if (ordinal < values.length && ordinal >= 0) {
            enumType = values[ordinal];
        } else if (defOrdinal < values.length && defOrdinal >= 0) {
            enumType = values[defOrdinal];
        }

        if (enumType == null) {
            DebugUtils.elog(LOG_TAG, "getEnumTypeValue - Invalid values of ordinal and default ordinal");
        }

        return enumType;
    }

    public static JsKit.JsInstalledApplicationInfo getConfigurationInfo(UUID itemUuid) {
        return JsKit.installedWebappsInfoForUuid(itemUuid);
    }

    /**
     * A missing adapter only shows an alert, unless running on the non-Bluetooth emulator, and
     * execution still continues to the turn-on attempt. The method returns true only when an
     * enable request was actually started.
     */
    public static boolean checkBluetoothAvailable(final FragmentActivity activity) {
        boolean actionAttempted = false;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            DebugUtils.elog(LOG_TAG, "Unable to acquire Bluetooth adapter; exiting application");
            if (!Emulator.isNonBluetoothEmulator()) {
                UiUtils.showAlertDlg(activity, activity.getSupportFragmentManager(), R.string.text_error_dlg_title, R.string.text_blt_available_check_msg);
            }
        }

        // attempt to turn bluetooth ON
        if (BTDiscoveryControl.systemInstance().attemptTurningBluetoothOn()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableIntent);
            actionAttempted = true;
        }

        return actionAttempted;
    }

    public static void checkIncompatibleDevice(final FragmentActivity activity) {
        // Check if the device is KindleFire or not
        if (PebbleCompat.isKindleFire()) {
            UiUtils.showAlertDlg(activity, activity.getSupportFragmentManager(), R.string.text_error_dlg_title, R.string.text_check_incompatibility_msg);
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getScreenWidth(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int retWidth = 0;
        // API 13 and later read the size through getSize; older versions use the getWidth call,
        // which was deprecated from that level on.
        if (Utils.atLeastHoneycombMR2()) {
            Point p = new Point();
            display.getSize(p);
            retWidth = p.x;
        } else {
            retWidth = display.getWidth();  // getwidth() deprecated from api 13
        }
        return retWidth;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getScreenHeight(Context ctx) {
        final WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int retHeight = 0;
        // Uses the same version split as getScreenWidth, reading the y component.
        if (Utils.atLeastHoneycombMR2()) {
            Point p = new Point();
            display.getSize(p);
            retHeight = p.y;
        } else {
            retHeight = display.getHeight(); // getheight() deprecated from api 13
        }
        return retHeight;
    }

    public static boolean atLeastHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getApplicationVersionName(Context context) {
        String appVersionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugUtils.elog(LOG_TAG, "NameNotFoundException in getApplicationVersionName", e);
        }
        return appVersionName;
    }

    public static void appendPebbleUserAgentStringToWebview(WebView browser) {
        String newUserAgentString;
        // The suffix is appended to whatever agent string is current, so calling this twice on one
        // WebView adds it twice.
        newUserAgentString = browser.getSettings().getUserAgentString() + " Pebble/2.0";
        browser.getSettings().setUserAgentString(newUserAgentString);
    }

    /**
     * Passing a null resolver makes the two-argument overload fall back to the application's
     * content resolver.
     */
    public static String getContentName(Uri uri) {
        return getContentName(null, uri);
    }

    /**
     * Helper method for getting the content/file name from a URI
     *
     * @param resolver
     * @param uri
     * @return cursor.getString
     */
    public static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        String contentPath = null;
        try {
            String scheme = uri.getScheme();
            if (scheme != null && !scheme.equalsIgnoreCase("file") && !scheme.equals("http") && !scheme.equals("https")) {
                DebugUtils.debugLog("FAILED TO LOAD PATH FOR PBW/Z " + uri.toString());
                if (resolver == null) {
                    resolver = PebbleApplication.getAppContext().getContentResolver();
                }
                cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                // If the provider lacks a DISPLAY_NAME column, the index is -1 and the result
                // stays null.
                if (columnIndex >= 0) {
                    contentPath = cursor.getString(columnIndex);
                }
                cursor.close();
            } else {
                contentPath = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        return contentPath;
    }

}
