/*
 * Hosts the main screen: an action bar in list-navigation mode swaps fragments into the content
 * area, and Bluetooth, device-compatibility and pending-setup checks run at creation. While
 * resumed, the activity is registered on the Otto bus and a local receiver turns connection-change
 * broadcasts into ConnectionChangedEvent posts; onPause undoes both, so registration follows the
 * resume/pause cycle. Support email requests run on a background task that gathers device info,
 * optionally writes a gzipped log file, and hands an ACTION_SEND intent to a chooser. A nested
 * static receiver records firmware-check results in static fields and republishes them as bus
 * events.
 */
package com.elmetor.android.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.message.AppBankStatus;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.AppRestartIdiomActivity;
import com.elmetor.android.core.PebbleCapabilities;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.discovery.bluetooth.BTDiscoveryControl;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.events.FirmwareUpToDateEvent;
import com.elmetor.android.events.FirmwareUpdateAvailableEvent;
import com.elmetor.android.events.FirmwareUpdateErrorEvent;
import com.elmetor.android.model.CheckFirmwareUpdateResult;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.model.SupportInfo;
import com.elmetor.android.model.WatchInfoCache;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.ui.setup.SetupUtils;
import com.elmetor.android.ui.setup.model.SetupCommand;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleCompat;
import com.elmetor.android.util.PebbleGitProperties;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.WhatsUpMessageHelper;
import com.elmetor.android.util.remotecmdr.Activation;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

/**
 * Single activity that owns the navigation dropdown, the Bluetooth-enable request flow and the
 * support email builder; the receivers and task nested below report back through the shared bus
 * field or the class's static fields.
 */
@Deprecated
public class MainActivity extends AbstractPebbleActivity {

    // Action bar navigation
    public static final int NAV_MY_PEBBLE = 0;
    /**
     * Navigation positions map one-to-one onto the rows of the adapter's string array, so
     * reordering that array changes which branch of onNavigationItemSelected each row reaches.
     */
    public static final int NAV_WATCH_APPS = 1;
    public static final int NAV_NOTIFICATION_DEMO = 2;
    /**
     * Selecting this position restarts the app instead of showing a fragment.
     */
    public static final int NAV_FORCE_RESTARTAPP = 3;
    public static final int NAV_DEBUG_OPTIONS = 4;
    /**
     * Request code passed with the Bluetooth enable intent; onActivityResult only clears the
     * pending-request flag for this code.
     */
    public static final int INTENT_BLUETOOTH_ENABLE_REQ_CODE = 87;

    /**
     * Static, so the last firmware check result survives activity recreation; the firmware
     * receiver overwrites it and sets it to null on error.
     */
    static CheckFirmwareUpdateResult firmwareUpdateResult;
    /**
     * Time of the most recent firmware check of any outcome (available, up to date or error), set
     * by the same receiver.
     */
    static Date firmwareUpdateCheckedAt;

    /**
     * Static one-shot flag: when set before the activity is created, onCreate skips the pending
     * setup command once and then resets it to false.
     */
    static boolean skipOnboardingForThisSession = false;

    public static void setSkipOnboardingForThisSession(boolean skip) {
        skipOnboardingForThisSession = skip;
    }

    private ActionBar mActionBar;
    private ActionBar.OnNavigationListener mOnNavigationListener;
    private ArrayAdapter mArrayAdapter;
    private PebbleGitProperties mGitProperties;

    /**
     * Shared event bus; this activity registers in onResume and unregisters in onPause, and the
     * connection receiver posts to it.
     */
    private Bus bus = PebbleModule.provideBus();
    /**
     * Shared Gson instance used to serialize support info into the email body and the log
     * attachment.
     */
    private Gson gson = PebbleModule.provideGson();

    private boolean mDisplayUpToDateDialog = false;

    private Fragment mActiveFragment = null;

    // Setting up the Activity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window format is set before setContentView so the layout is drawn with a 32-bit RGBA
        // surface.
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // initialize receiver list
        mActiveBroadcastReceivers = new ArrayList<BroadcastReceiver>();
        // setup main view
        setContentView(R.layout.activity_main);

        // Allow resetting to default
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.preferences, true);
        // setup actionbar


        int actionList = R.array.action_list_debug;
        // The adapter rows come from the debug action list, which supplies the labels for the five
        // NAV_ positions.
        mArrayAdapter = ArrayAdapter.createFromResource(this, actionList, android.R.layout.simple_spinner_dropdown_item);
        mOnNavigationListener = new ActionBar.OnNavigationListener() {

            String[] actionListStrings = getResources().getStringArray(R.array.action_list);

            // Builds a fresh fragment and tag for the chosen row; unknown positions fall back to
            // the connection fragment, and the restart row yields no fragment, so no transaction
            // is started for it.
            public boolean onNavigationItemSelected(int position, long itemId) {
                Fragment newFragment;
                String newTag;
                switch (position) {
                    case NAV_MY_PEBBLE:
                        newFragment = new PebbleConnectionFragment();
                        newTag = "connection";
                        break;
                    case NAV_WATCH_APPS:
                        newFragment = new ManageWatchappsFragment();
                        // The watchapps tag comes from the fragment class itself so other code can
                        // look the fragment up by the same tag.
                        newTag = ManageWatchappsFragment.makeupFragmentTag();
                        break;
                    case NAV_NOTIFICATION_DEMO:
                        newFragment = new NotificationDemoFragment();
                        newTag = "notificationDemo";
                        break;
                    case NAV_FORCE_RESTARTAPP:
                        AppRestartIdiomActivity.restart(MainActivity.this);
                        newFragment = null;
                        newTag = "";
                        break;
                    case NAV_DEBUG_OPTIONS:
                        DebugUtils.dlog("PblAndroid", "Selected debug options");
                        newFragment = new DebugOptionsFragment();
                        newTag = "debugOptions";
                        break;
                    default:
                        newFragment = new PebbleConnectionFragment();
                        newTag = "connection";
                        break;
                }
                // A null fragment (the restart row) skips the transaction; commitAllowingStateLoss
                // lets the swap go through even if it happens after state has been saved.
                if(mActiveFragment != newFragment && newFragment != null) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // replace drops whatever fragment is in the content area, so only one
                    // navigation fragment is attached at a time.
                    ft.replace(android.R.id.content, newFragment, newTag);
                    ft.commitAllowingStateLoss();
                }
                return true;
            }
        };
        mActionBar = getActionBar();
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mActionBar.setListNavigationCallbacks(mArrayAdapter, mOnNavigationListener);
        // Calls the listener directly with position 0 so the connection fragment is in place as
        // soon as onCreate finishes.
        mOnNavigationListener.onNavigationItemSelected(NAV_MY_PEBBLE, -1L);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setTitle(R.string.app_name);

        mGitProperties = new PebbleGitProperties(getAssets());

        AccessibilityUtils.isPebbleAccessibilityEnabled(this);

        // The same static check runs again in onResume; the pending-request flag stops the second
        // call from stacking another enable prompt.
        checkBluetoothAvailable(this);
        checkIncompatibleDevice();

        // When the one-shot flag is set, any pending setup command is left untouched for this
        // creation; otherwise a non-null command launches the setup flow.
        if (skipOnboardingForThisSession) {
            /* Skip only once, then reset the flag */
            skipOnboardingForThisSession = false;
        } else {
            // Kick off setup if a setup command is pending
            SetupCommand cmd = SetupUtils.getSetupCommand();
            if (cmd != null) {
                SetupUtils.launchSetupWithCommand(this, cmd);
            }
        }

        // Tells the JS kit about this new instance so it can work with the current main activity.
        JsKit.jsKitAccess().newPebbleMainActivityInstanceCreated(this);

        // Debug preference, false by default; only when it is true is the remote-command instance
        // created at startup.
        if(PebblePreferences.pebblePreferences().getBooleanData("android.debugging.pebblecmdr", false)) {
            PebbleApplication.getPebbleCmdrInstanceCreate();
        }

        // The check for a waiting message runs only when the service singleton exists and reports
        // an active connection.
        if(PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            WhatsUpMessageHelper.checkForWhatsUpMessage(new WhatsUpMessageHelper.WhatsUpMessageListener() {
                @Override
                public void onWhatsUpMessageAvailable(String message) {
                    // Each message received is turned into an SMS-style notification stamped with
                    // the current date and time in the default locale format and sent through the
                    // service.
                    DebugUtils.dlog("PblAndroid", "onWhatsUpUpdateAvailable::message::" + message);
                    String ts = SimpleDateFormat.getDateTimeInstance().format(new Date());
                    PebbleMessage msg = NotificationMessageFactory.getSmsNotificationMessage("Pebble App", message, ts);
                    PebbleService.getInstance().sendMessage(msg);
                }
            });
        }
    }

    /**
     * Public entry for fragments and other code to swap the content area, with the same
     * replace-and-commit steps as the navigation listener but without the null check, so callers
     * must pass a non-null fragment.
     */
    public void switchToFragment(Fragment newFragment, String newTag) {
        if(mActiveFragment != newFragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(android.R.id.content, newFragment, newTag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from any other screen returns to the connection fragment; only when the connection
        // fragment is showing does the default back handling run.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if(fragmentManager.findFragmentByTag("connection") != null) {
            super.onBackPressed();
        } else {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(android.R.id.content, new PebbleConnectionFragment(), "connection");
            ft.commitAllowingStateLoss();
        }
    }

    // Used for Remote Command Registration
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch reaching the activity is passed to the remote-command activation hook first,
        // then handled as usual.
        Activation.onTouchEventGlobal(ev, this);
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PebbleService service = PebbleService.getInstance();
        if(PebbleService.getInstance() != null && service.hasActiveConnection()) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PebbleService service = PebbleService.getInstance();
        if(PebbleService.getInstance() != null && service.hasActiveConnection()) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks Bluetooth on each resume, for example after the user returns from the system
        // enable prompt or settings.
        checkBluetoothAvailable(this);
        // Resume and destroy notifications to the discovery control are sent in pairs over the
        // lifecycle.
        BTDiscoveryControl.systemInstance().eventOnResume();

        // Registration here is paired with unregistration in onPause, so bus events are delivered
        // only while the activity is in the foreground.
        bus.register(this);
        registerBroadcastReceivers();

        if(!AccessibilityUtils.isPebbleAccessibilityEnabled(this)) {
        }
        invalidateOptionsMenu();
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        try {
            bus.unregister(this);
        } catch (IllegalArgumentException iae) {
            DebugUtils.dlog("PblAndroid", "otto tried to unregister itself twice; did we receive 2 onPause events?", iae);
        }
        // Removes every receiver added in onResume and clears the list, so the next resume starts
        // from an empty list.
        unregisterBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resetting the pending-request flag here lets a later activity instance spawn a new
        // Bluetooth enable prompt.
        BTDiscoveryControl.systemInstance().eventOnDestroy();
        unackedBluetoothEnableIntent = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the Bluetooth request, accepted or declined, clears the flag; other
        // request codes, such as the accessibility settings launch, are ignored.
        if (requestCode == INTENT_BLUETOOTH_ENABLE_REQ_CODE) {
            /* The Bluetooth enable request has returned, allow a future one to be spawned */
            unackedBluetoothEnableIntent = false;
        }
    }

    public void showHelp() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/"));
        startActivity(browserIntent);
    }

    private void sendSupportEmail() {
        // The task builds the email intent off the main thread because collecting logs and waiting
        // on the watch can block.
        MainActivity.PrepareSupportEmailTask task = new MainActivity.PrepareSupportEmailTask();
        task.execute();
    }

    private void registerBroadcastReceivers() {
        // A new receiver instance is created on every resume and kept in the list so onPause can
        // find and unregister it.
        BroadcastReceiver connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
            connectionStateBroadcastReceiver, new IntentFilter("com.elmetor.action.CONNECTION_CHANGED"));
        mActiveBroadcastReceivers.add(connectionStateBroadcastReceiver);
    }

    private void unregisterBroadcastReceivers() {
        for(BroadcastReceiver receiver : mActiveBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
        }
        mActiveBroadcastReceivers.clear();
    }

    public void launchAccessibilitySetup(View view) {
        DebugUtils.dlog("PblAndroid", "Let's do this");

        // Anonymous dialog fragment whose dialog explains the accessibility step and offers to
        // open the system accessibility settings.
        DialogFragment accessibilityDialog = new DialogFragment() {

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                // 2. Chain together various setter methods to set the dialog characteristics
                builder.setMessage(getActivity().getResources().getString(R.string.pref_setup_accessibility_message))
                        .setTitle(R.string.pref_setup_accessibility_title)
                        .setPositiveButton(R.string.pref_setup_accessibility_go_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Launch accessibility settings screen
                                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                                // Launched with request code 0, which onActivityResult does not
                                // act on.
                                startActivityForResult(intent, 0);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                                // Honestly meant to be a no-op
                            }
                        });
                // 3. Get the AlertDialog from create()
                return builder.create();
            }
        };
        // 4. Show the actual dialog
        accessibilityDialog.show(getSupportFragmentManager(), "AccessibilityDialog");
    }

    /**
     * Static so other activities extending the same base can run it. With no adapter, an error
     * dialog is shown; otherwise an enable request is sent only if none is pending and the
     * discovery control's attemptTurningBluetoothOn returns true.
     */
    public static void checkBluetoothAvailable(AbstractPebbleActivity hostActivity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null == bluetoothAdapter) {
            DebugUtils.elog("PblAndroid", "Killing application due to bluetooth missing");

            DialogFragment frag = hostActivity.getErrorDialog("Bluetooth is not available on this device. Pebble requires a Bluetooth connection to operate.");

            frag.show(hostActivity.getSupportFragmentManager(), "btMissingDialog");
        } else if (!hostActivity.unackedBluetoothEnableIntent &&BTDiscoveryControl.systemInstance().attemptTurningBluetoothOn()) {
          // The flag is set before starting the request and stays set until onActivityResult or
          // onDestroy clears it.
          hostActivity.unackedBluetoothEnableIntent = true;
          Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
          hostActivity.startActivityForResult(enableIntent, INTENT_BLUETOOTH_ENABLE_REQ_CODE);
        }
    }

    /**
     * Shows an error dialog when running on a Kindle Fire.
     */
    private void checkIncompatibleDevice() {
      // The compat check decides incompatibility; the dialog is only shown, and the activity keeps
      // running.
      if (PebbleCompat.isKindleFire()) {
        DebugUtils.elog("PblAndroid", "this looks like a Kindle Fire; bail out");

        DialogFragment frag = getErrorDialog("We're sorry, but Pebble is not compatible with Kindle Fire.");
        frag.show(getSupportFragmentManager(), "kindleFireDetected");
      }
    }

    /**
     * Shows the given text in a dialog fragment registered under the caller's tag.
     */
    public void showMessageDialogViewer(String messageBody, String tag) {
        DialogFragment dialogFragment = DumpMessageDialogFragment.newInstsance(messageBody);
        dialogFragment.show(getSupportFragmentManager(), tag);
    }

    /**
     * Background task that builds the support email intent: doInBackground gathers data and
     * returns the intent or null, and onPostExecute on the main thread opens the chooser only for
     * a non-null result.
     */
    private class PrepareSupportEmailTask extends AsyncTask<Void, Void, Intent> {
        @Override
        protected Intent doInBackground(Void... params) {
            Intent rv = null;
            
            PebbleService s = PebbleService.getInstance();
            // Without the service singleton no intent is built, so nothing is shown to the user.
            if(s == null) {
            	rv = null;
            } else {
              // Support info is gathered once and reused for the attachment, the subject suffix
              // and the JSON body.
              SupportInfo supportInfo = SupportInfo.getSupportInfo(MainActivity.this, ((PebbleApplication)getApplication()).getFriendlyVersion());
              
              // create contextual email bundle
              String attachmentPath = createSupportEmailAttachment(supportInfo);
              
              // A subject configured in the boot config takes precedence over the built-in
              // default.
              String subject = (BootConfig.getSupportRequestSubject(MainActivity.this.getApplicationContext()) != null) ?
                              BootConfig.getSupportRequestSubject(MainActivity.this.getApplicationContext()) : "Android Support Request";
        
              if(!Strings.isNullOrEmpty(supportInfo.pebbleBTAddress)) {
                  // Keeps the last four characters of the watch address; for a 17-character
                  // address, substring(13) yields characters 13 to 16.
                  String macAddr = supportInfo.pebbleBTAddress.substring(supportInfo.pebbleBTAddress.length()-4);
                  // Prevent pattern injection
                  subject += String.format(" - Pebble %s", macAddr);
              }

              boolean isBeta = true;
              Intent i = new Intent(Intent.ACTION_SEND);
              i.setType("plain/text");
              // Because isBeta is true, the beta address is picked first; a boot-config address,
              // when present, replaces either choice.
              String emailAddress = isBeta ? "betasupport@vendor.example" : "support@vendor.example";
              if(BootConfig.getSupportRequestEmail(MainActivity.this.getApplicationContext()) != null) {
                  emailAddress = BootConfig.getSupportRequestEmail(MainActivity.this.getApplicationContext());
              }
              i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
              i.putExtra(Intent.EXTRA_SUBJECT, subject);
              StringBuilder body = new StringBuilder();
              body.append("Please use this form to contact us if you currently have a Pebble and you are having "
                      + "difficulties. For all other queries, questions and issues, "
                      + "please check help.vendor.example.\n\n\n\n");
              body.append("Describe the problem you are experiencing:");
              body.append("\n\n\n\n\n\n===========================\n");
              body.append("Attached below are log files to help our engineers analyze the problem.");
              body.append("Please do not modify them.\n");
              // The full support info is appended as JSON after the user-facing text, so it goes
              // with the email even when no attachment could be written.
              body.append(gson.toJson(supportInfo));
              i.putExtra(Intent.EXTRA_TEXT, body.toString());

              if (attachmentPath != null) {
                  // The attachment is referenced by a file URI built from the absolute path
                  // returned by the helper.
                  i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachmentPath));
              }
              rv = i;
            }
            
            return rv;
        }

        @Override
        protected void onPostExecute(Intent intent) {
            if(intent != null) {
                // Wrapping in a chooser lets the user pick an email client instead of relying on a
                // default handler.
                MainActivity.this.startActivity(Intent.createChooser(intent, "Select an email client"));
            }
        }

        private String createSupportEmailAttachment(SupportInfo supportInfo) {
            // only create a support email attachment including logs if storage is available
            String state = Environment.getExternalStorageState();
            boolean mExternalStorageWriteable = false;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                mExternalStorageWriteable = false;
            }

            String rv = null;
            try {
                if (!mExternalStorageWriteable) {
                    DebugUtils.wlog("PblAndroid", "Could not write to external storage!");
                } else {
                    // The file has a fixed name in the app's external files directory, so each
                    // request overwrites the previous attachment.
                    File logFile = new File(MainActivity.this.getExternalFilesDir(null), "pebble.log.gz");
                    // Everything printed goes through gzip, and the stream must be closed to write
                    // the gzip trailer before the path is returned.
                    PrintStream printStream = new PrintStream(new GZIPOutputStream(new FileOutputStream(logFile)));
                    printStream.println("# Device info:");
                    printStream.println(gson.toJson(supportInfo));
                    printStream.println("# BT Apps:");
                    printStream.println(gson.toJson(BluetoothCompatibilityHacks.getInstalledBluetoothApps(MainActivity.this.getApplicationContext())));

                    // A null return (no app bank response) omits the whole installed-apps section.
                    String installedAppInfo = buildInstalledAppListString();
                    if(installedAppInfo != null) {
                        printStream.println("# Installed apps:");
                        printStream.println(installedAppInfo);
                    }
                    printStream.println("# Device logs:");
                    String flashLogs = PebbleService.getInstance().getFlashLogs();
                    // Missing flash logs print an empty line, so the next section header still
                    // starts on its own line.
                    printStream.println(null == flashLogs ? "" : flashLogs);
                    PebbleCapabilities capabilities = PebbleConnection.getCapabilities();

                    // Device stats are requested only when capabilities are known and say the
                    // connected watch supports debug stats.
                    if(capabilities != null && capabilities.remoteSupportsDebugStats()) {
                        printStream.println("# Device stats:");
                        String debugStats = PebbleService.getInstance().getDebugStats();
                        printStream.println(null == debugStats ? "" : debugStats);
                    }

                    printStream.println("# Phone logs:");
                    // Phone logcat output goes last, after all watch-derived sections.
                    DebugUtils.copyLogcatLogs(printStream);
                    printStream.flush();
                    printStream.close();
                    rv = logFile.getAbsolutePath();
                }
            } catch (Exception e) {
                /* Something went wrong, don't sweat.
                 * Just don't include the file attachment.
                 */
                DebugUtils.wlog("PblAndroid", "Could not generate email bundle", e);
            }
            return rv;
        }

        private String buildInstalledAppListString() {
            String result;

            Future<AppBankStatus> appInfoFuture = PebbleCommands.getAppBanksStatus();
            result = null;
            // Blocks this background thread for up to 10 seconds waiting for the app bank status.
            AppBankStatus resp = PebbleUtils.retrieveFuture(appInfoFuture, "PblAndroid", 10L, TimeUnit.SECONDS);
            // The cache is updated with whatever came back, including null after a timeout or
            // failure.
            WatchInfoCache.setAppBankStatus(resp);
            if(null != resp) {
                StringBuilder appStrings = new StringBuilder();
                // Only occupied banks are listed, one per line; if none are occupied the result is
                // an empty string, not null.
                for(AppBankStatus.BankInfo b : resp.getBanks()) {
                    if(b.mOccupied) {
                        appStrings.append(b.toString()).append("\n");
                    }
                }
                result = appStrings.toString();
            }
            return result;
        }
    }

    /**
     * Static nested receiver that takes the bus by constructor and turns firmware-check broadcasts
     * into bus events, updating the shared static result and timestamp first.
     */
    private static class FirmwareUpdateBroadcastReceiver extends BroadcastReceiver {
        private final Bus mBus;

        private FirmwareUpdateBroadcastReceiver(Bus bus) {
            this.mBus = bus;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored before any extra is read.
            if (intent == null || Strings.isNullOrEmpty(intent.getAction())) return;
            String action = intent.getAction();
            // Read for every action but not used by any of the branches below.
            boolean showAlertForUpdate = intent.getBooleanExtra("com.elmetor.action.SHOW_FIRMWARE_UPDATE_ALERT", false);

            if("com.elmetor.action.FW_UPDATE_AVAILABLE".equals(action)) {
                firmwareUpdateResult = intent.getParcelableExtra("FW_UPDATE_INFO");
                firmwareUpdateCheckedAt = new Date();
                // The available event carries the cached manifest, not data from the intent.
                FirmwareUpdateManifest manifest = FirmwareUpdateManifest.getCachedManifest();
                this.mBus.post(new FirmwareUpdateAvailableEvent(manifest));
            } else if("com.elmetor.action.FW_UP_TO_DATE".equals(action)) {
                firmwareUpdateResult = intent.getParcelableExtra("FW_UPDATE_INFO");
                firmwareUpdateCheckedAt = new Date();
                this.mBus.post(new FirmwareUpToDateEvent());
            } else if("com.elmetor.action.FW_UPDATE_ERROR".equals(action)) {
                firmwareUpdateResult = null;
                firmwareUpdateCheckedAt = new Date();
                this.mBus.post(new FirmwareUpdateErrorEvent());
            } else {
                // Any other action throws, so this receiver must only be registered for the three
                // firmware actions.
                throw new RuntimeException("Don't know how to handle: " + action);
            }

        }
    }

    /**
     * Inner class, so it posts on the activity's bus; each broadcast becomes one
     * ConnectionChangedEvent.
     */
    private class ConnectionStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both states start as UNKNOWN and stay that way when the extra is missing.
            Constants.PebbleConnectionState actualState = Constants.PebbleConnectionState.UNKNOWN;
            Constants.PebbleConnectionState desiredState = Constants.PebbleConnectionState.UNKNOWN;
            String deviceBtAddress = null;
            try {
                if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address")) {
                    deviceBtAddress = intent.getStringExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address");
                }
                if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state")) {
                    // The extra holds an enum ordinal; an out-of-range value throws inside the
                    // try, leaving this state UNKNOWN and skipping the desired-state read as well.
                    actualState = Constants.PebbleConnectionState.values()[intent.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state",
                            0)];
                }
                if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state")) {
                    desiredState = Constants.PebbleConnectionState.values()[intent.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.desired_state",
                            0)];
                }
            } catch(Exception e) {
                /* Fail quietly. */
            }
            // The event is posted even after a parse failure; a missing address becomes an empty
            // string so subscribers never get null.
            bus.post(new ConnectionChangedEvent(null == deviceBtAddress ? "" : deviceBtAddress, actualState, desiredState));
        }
    }

    /**
     * Created in onCreate, filled in onResume and emptied in onPause; it must exist before the
     * first onResume registers receivers.
     */
    private List<BroadcastReceiver> mActiveBroadcastReceivers;
}
