/*
 * Builds the settings screen from an XML preference resource and then adjusts it at runtime. It
 * lists media receivers as music targets, turns off call and SMS options on devices without
 * telephony, enables third-party notification toggles only for installed packages, and adds one
 * checkbox per Google mail account. Several toggles veto their own change: they show a
 * confirmation or explanation dialog, or start a background Gmail login. That login reports back
 * through the handleGmailLogin Handler, which sets the checkbox and dismisses the shared progress
 * dialog. onActivityResult resumes a login that needed an auth screen, and the nested GmailAddress
 * helper enumerates the accounts.
 */
package com.elmetor.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.redesign.ui.PreferenceFragment;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.MusicUtils;
import com.elmetor.android.util.PebbleCompat;
import com.elmetor.android.util.UiUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Prefix of the per-account checkbox keys; the full address is appended, so the login handler
     * can find the checkbox again from the address alone.
     */
    private static String PREFERENCE_KEY_PREFIX_GMAIL = "pref_key_gmail_notifications_";

    /**
     * Spinner shown while a Gmail login runs. It is created on the first login and reused
     * afterwards, and is dismissed by handleGmailLogin or by onActivityResult.
     */
    private ProgressDialog mLoggingInDialog;

    /**
     * When the clicked item is a nested PreferenceScreen that already has a dialog, the dialog
     * gets the activity's window background and the same custom action bar, and tapping that bar
     * closes the dialog. The result of super is ignored.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference != null && preference instanceof PreferenceScreen
                && ((PreferenceScreen) preference).getDialog() != null) {
            final Dialog prefDlg = ((PreferenceScreen) preference).getDialog();
            try {
                // A null anywhere in this chain (window, background or constant state) throws
                // NullPointerException; it is logged and the dialog keeps its default background.
                // newDrawable builds a separate drawable from the activity's constant state rather
                // than sharing one instance between two windows.
                prefDlg.getWindow().getDecorView()
                        .setBackgroundDrawable(getActivity().getWindow().getDecorView()
                                .getBackground().getConstantState().newDrawable());
            } catch (NullPointerException e) {
                DebugUtils.elog("PblAndroid", "onPreferenceTreeClick npe", e);
            }

            // The title is cast to String, so the nested screen's title must be a String instance.
            setupActionbar(prefDlg.getActionBar(), (String) preference.getTitle(),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            prefDlg.dismiss();
                        }
                    });
        }
        // Returning false leaves the click unconsumed, so the framework goes on with its normal
        // handling.
        return false;
    }

    /**
     * Hides the standard home, title and logo parts and shows an inflated custom layout with the
     * title, a caret and the settings icon. A null action bar makes this a no-op; a null listener
     * makes a tap on the layout act as a back press.
     */
    private void setupActionbar(ActionBar actionBar, String title,
            View.OnClickListener homeClickListener) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            // Custom display must be on, or the view set at the end of this block is not drawn.
            actionBar.setDisplayShowCustomEnabled(true);
            // Change ActionBar background
            actionBar.setBackgroundDrawable(UiUtils.getDefaultActionbarBackground(getActivity()));
            View actionbarLayout = View.inflate(getActivity(), R.layout.actionbar_layout, null);
            actionbarLayout.setOnClickListener(homeClickListener == null ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            } : homeClickListener);
            TextView titleView = (TextView) actionbarLayout
                    .findViewById(R.id.text_actionbar_title);
            titleView.setTypeface(UiUtils.getFontRegular(getActivity()));
            titleView.setText(title);
            ImageView navigationIcon = (ImageView) actionbarLayout
                    .findViewById(R.id.img_navigation_icon);
            navigationIcon.setImageResource(R.drawable.icon_caret);
            ImageView sectionIcon = (ImageView) actionbarLayout
                    .findViewById(R.id.img_section_icon);
            sectionIcon.setImageResource(R.drawable.icon_settings_drawer);
            actionBar.setCustomView(actionbarLayout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the host activity exists, since getString and setPageTitle depend on the
        // attached fragment.
        setPageTitle(getString(R.string.title_activity_settings));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML has to be loaded first, because every configure call below looks preferences up
        // by key and most of them dereference the result without a null check.
        addPreferencesFromResource(R.xml.preferences);

        // Account lookup is asynchronous, so the Gmail checkboxes are appended some time after
        // onCreate returns.
        displayGmailAccounts();
        configurePhoneSpecificOptions();
        // Also called from onResume; this first call sets the state before the screen is shown.
        displayAccessibilityEnabledAccounts();
        configureMusicControl();
        configureUntrustedAppsWarningDialog();
        configureDeveloperOptions();

        // When the user switches release channels, drop the cached firmware
        // manifest so the proper channel is used for the next firmware update.
        ListPreference releaseChannel = (ListPreference) getPreferenceScreen().findPreference("pref_key_release_channel");
        // Clears the cached manifest and returns true, so the new channel value is still stored.
        releaseChannel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FirmwareUpdateManifest.clearCachedManifest();
                return true;
            }
        });

        // Show the application version
        Preference version = (Preference) getPreferenceScreen().findPreference("pref_key_version");
        // Shows the application's friendly version string as the summary of the version entry.
        version.setSummary(((PebbleApplication) getActivity().getApplication()).getFriendlyVersion());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Gmail auth request is handled; other request codes are ignored.
        if (requestCode == Gmail.REQUEST_CODE_AUTH) {
            if (resultCode == Activity.RESULT_OK) {
                // With RESULT_OK the returned intent is expected to be non-null and to carry the
                // account name.
                String gmailAddress = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (!TextUtils.isEmpty(gmailAddress)) {
                    // The login is retried with the returned account name, and the spinner stays
                    // up until handleGmailLogin gets the result.
                    doGmailLoginForAccount(gmailAddress);
                    // don't dismiss our logging_in dialog as we want to
                    // let the login query dismiss it
                    return;
                } else {
                    DebugUtils.elog("PblAndroid",
                            "onActivityResult: gmail address is null after token auth");
                }
            }
           // Reached on cancel or an empty account name, so the spinner shown by the earlier login
           // attempt is closed here.
           if(mLoggingInDialog != null && mLoggingInDialog.isShowing()) {
               mLoggingInDialog.dismiss();
           }
        }
    }

    /**
     * Checking the box is deferred. The listener vetoes the change and asks for confirmation; Yes
     * then calls setChecked(true), which stores the value without going through the listener
     * again. Unchecking passes straight through.
     */
    private void configureUntrustedAppsWarningDialog() {
        final CheckBoxPreference untrustedAppsCheckbox = (CheckBoxPreference) findPreference("pref_key_install_untrusted");
        if (untrustedAppsCheckbox != null) {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the dialog closes without a button, neither case runs and the box stays
                    // unchecked, because the original change was vetoed.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: // yes
                            untrustedAppsCheckbox.setChecked(true);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE: // no
                            untrustedAppsCheckbox.setChecked(false);
                            break;
                    }
                }
            };
            untrustedAppsCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean updateCheckbox = true;
                    // Only the change to true needs confirmation; false returns true at once and
                    // is stored.
                    if((Boolean)newValue){
                        updateCheckbox = false;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("Install Untrusted Apps")
                            .setMessage("Are you sure you want to install untrusted apps?")
                            .setPositiveButton("Yes", clickListener)
                            .setNegativeButton("No", clickListener)
                            .create()
                            .show();
                    }
                    return updateCheckbox;
                }
            });
        }
    }

    /**
     * Fills the music target list with parallel value and label arrays. Slot 0 is the "None"
     * entry, and each media receiver fills the next slot in list order. For example, two receivers
     * give arrays of length 3, with indexes 1 and 2 holding their package names and app names.
     */
    private void configureMusicControl() {
        final PackageManager pm = getActivity().getPackageManager();

        List<ResolveInfo> musicApps = MusicUtils.getMediaReceivers(pm, false, getActivity());

        CharSequence musicKeys[] = new CharSequence[musicApps.size() + 1];
        CharSequence musicVals[] = new CharSequence[musicApps.size() + 1];

        musicKeys[0] = "";
        musicVals[0] = "None";

        for (int i = 0; i < musicApps.size(); i++) {
            ResolveInfo pkg = musicApps.get(i);
            // The stored value is the package name, so two receivers from one package yield two
            // entries with the same value.
            musicKeys[i + 1] = pkg.activityInfo.packageName;
            musicVals[i + 1] = MusicUtils.getAppName(pkg, pm);
        }

        ListPreference musicTargets = (ListPreference) getPreferenceScreen().findPreference("pref_key_music_target");
        musicTargets.setEntryValues(musicKeys);
        musicTargets.setEntries(musicVals);

    }

    /**
     * On devices without the telephony feature, both options are disabled and unchecked.
     * setChecked persists false, so a stored true is cleared. On phones the XML state is left as
     * is.
     */
    private void configurePhoneSpecificOptions() {
        CheckBoxPreference callCheckboxPref = (CheckBoxPreference) getPreferenceScreen()
                .findPreference("pref_key_call_notifications");
        CheckBoxPreference smsCheckboxPref = (CheckBoxPreference) getPreferenceScreen()
                .findPreference("pref_key_sms_notifications");

        boolean isPhone = getActivity().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);

        if (!isPhone) {
            callCheckboxPref.setEnabled(false);
            callCheckboxPref.setChecked(false);
            smsCheckboxPref.setEnabled(false);
            smsCheckboxPref.setChecked(false);
        }
    }

    /**
     * Refreshes the accessibility-dependent toggles, because the user may come back from the
     * system accessibility settings opened by explainAccessibility. The analytics listener is
     * replaced on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayAccessibilityEnabledAccounts();
        CheckBoxPreference analyticsOptinPreference =
                (CheckBoxPreference) getPreferenceScreen().findPreference("pref_key_analytics_optin");
        analyticsOptinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Non-Boolean values are still stored, since the listener returns true, but they
                // leave analytics unchanged.
                if (newValue instanceof Boolean) {
                    boolean optinValue = (Boolean) newValue;
                    PebbleAnalytics.enableOrDisableAnalytics(optinValue);
                    DebugUtils.dlog("PblAndroid", "New optIn value=" + String.valueOf(optinValue));
                }

                return true;
            }
        });
    }

    /**
     * Appends one checkbox per mail account to the email category as AccountManager reports them.
     * Results arrive after onCreate, so the callback checks that the fragment is still attached
     * and has an activity before building anything.
     */
    private void displayGmailAccounts() {
        final PreferenceCategory emailCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
                "pref_key_email_settings");

        GmailAddress.runForEachAddress(getActivity(), new GmailAddress.GmailAddressFoundCallback() {
            @Override
            public void run(final String address) {
                if (!isAdded()) {
                    return;
                }

                Activity thisActivity = getActivity();
                if (thisActivity == null) {
                    DebugUtils.elog("PblAndroid",
                            "GmailAddress.runForEachAddress callback getActivity() null");
                    return;
                }

                // Because the key is derived from the address, the checkbox picks up the value
                // stored for that account when it is added, and false is used if none is stored.
                final CheckBoxPreference pref = new CheckBoxPreference(thisActivity);
                pref.setKey(getPreferenceKeyForGmailAddress(address));
                pref.setTitle(address);
                pref.setSummary(R.string.pref_summary_gmail_account);
                pref.setDefaultValue(false);
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference p, Object enableSyncForAccount) {
                        /* NB don't actually toggle preference on until gmail login succeeds */
                        if ((Boolean) enableSyncForAccount) {
                            doGmailLoginForAccount(address);
                            return false;
                        }
                        return true;
                    }
                });

                emailCategory.addPreference(pref);
            }
        });
    }

    /**
     * Address X maps to the prefix followed by X, unchanged, so distinct addresses give distinct
     * keys.
     */
    private String getPreferenceKeyForGmailAddress(final String address) {
        return PREFERENCE_KEY_PREFIX_GMAIL + address;
    }

    /**
     * Shows the spinner and runs Gmail.validateNewAccount on a new thread, keeping the login off
     * the UI thread. handleGmailLogin reads msg.what as a LoginStatus ordinal and msg.obj as the
     * address.
     */
    private void doGmailLoginForAccount(String gmailAddress) {
        final String address = gmailAddress;

        /*
         * This login query might take a long time, especially on slow networks,
         * so show a progress dialog
         */
        if (mLoggingInDialog == null) {
            // Created on the first call only; later logins reuse the dialog and its message.
            mLoggingInDialog = new ProgressDialog(getActivity());
            mLoggingInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String logging_in_message = getResources().getText(R.string.gmail_pref_lstnr_logging_in)
                    .toString();
            mLoggingInDialog.setMessage(logging_in_message);
        }

        Thread progThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Gmail.validateNewAccount(getActivity(), handleGmailLogin, address);
            }
        });
        // The dialog is shown before the thread starts, so even a very fast reply finds it showing
        // and can dismiss it.
        mLoggingInDialog.show();
        progThread.start();
    }

    /**
     * Scans every installed package. For each one whose name matches the gtalk, googlevoice,
     * facebook, facebook chat, whatsapp or default mail app name, it enables the matching checkbox
     * and sets a summary based on whether the accessibility service is on. It then attaches a
     * gating listener to four of those preferences.
     */
    private void displayAccessibilityEnabledAccounts() {

        String gtalkPkgName = getResources().getString(R.string.third_party_package_name_gtalk);
        String googlevoicePkgName = getResources().getString(
                R.string.third_party_package_name_googlevoice);
        String facebookPkgName = getResources().getString(
                R.string.third_party_package_name_facebook_app);
        String facebookChatPkgName = getResources().getString(
                R.string.third_party_package_name_facebook_chat_app);
        String whatsappPkgName = getResources().getString(
                R.string.third_party_package_name_whatsapp);
        PebbleCompat.getDefaultMailApp();
        
        // Preferences that depend on Accessibility being enabled
        String[] accessibilityPreferences = {"pref_key_gtalk_notifications",
                "pref_key_facebook_notifications", "pref_key_googlevoice_notifications",
                "pref_key_default_email_notifications"};

        // Flag 0 asks only for basic package info, which is enough for the name comparisons.
        List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
        // Captured by the listeners below. Since onResume reruns this method and replaces the
        // listeners, each listener sees the state from the latest resume.
        final Boolean accessibilityEnabled = AccessibilityUtils.isPebbleAccessibilityEnabled(getActivity());

        // Each package is matched against the names in this order and updates only the first
        // matching branch. A checkbox whose package is absent keeps the enabled state and summary
        // it already has.
        for (PackageInfo pkg : packages) {

            if (pkg.packageName.equals(gtalkPkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("pref_key_gtalk_notifications");

                preference.setEnabled(true);
            
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_gtalk_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(googlevoicePkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("pref_key_googlevoice_notifications");

                preference.setEnabled(true);

                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_googlevoice_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(facebookPkgName)
                    || pkg.packageName.equals(facebookChatPkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("pref_key_facebook_notifications");

                preference.setEnabled(true);

                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_facebook_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(whatsappPkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("pref_key_whatsapp_notifications");

                preference.setEnabled(true);
            
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_whatsapp_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(PebbleCompat.getDefaultMailApp())) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen()
                        .findPreference("pref_key_default_email_notifications");

                preference.setEnabled(true);
            
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_default_email_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            }
        }
        
        // Set each accessibility option preference listener to check if accessibility is enabled, if not, explain what to do
        for (String accessibilityPref : accessibilityPreferences) {
            final CheckBoxPreference p = (CheckBoxPreference) findPreference(accessibilityPref);
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean result = true;

                    // show the explanation and hold off on toggling unless
                    // Accessibility is enabled
                    if ((Boolean) newValue && !accessibilityEnabled) {
                        explainAccessibility(preference);
                        result = false;
                    }

                    return result;
                }
            });
        }
    }

    /**
     * Shows an explanation dialog. Go opens the system accessibility settings, and the toggle
     * stays unchecked until the user flips it again after returning. Cancel explicitly stores
     * false for the checkbox.
     */
    private void explainAccessibility(Preference preference) {
        // get alert dialog resources and create builder object
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final CheckBoxPreference chkboxPref = (CheckBoxPreference) preference;

        String explainAcessibilityMessage = getResources().getString(
                R.string.pref_explain_accessibility_message);
        builder.setMessage(explainAcessibilityMessage);
        builder.setTitle(R.string.pref_explain_accessibility_title);
        builder.setPositiveButton(R.string.pref_explain_accessibility_go_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // go to settings so user can enable accessibilty
                        Intent accessibilityOptions = new Intent(
                                android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                        // Request code 0 with no handling of its own; the fresh state is picked up
                        // by onResume instead.
                        startActivityForResult(accessibilityOptions, 0);
                    }
                });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                chkboxPref.setChecked(false); // uncheck the preference
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Created when the fragment is constructed, so the login thread's messages are handled on that
     * thread's Looper, normally the main thread. msg.what must be a valid LoginStatus ordinal, or
     * the values() lookup throws.
     */
    private Handler handleGmailLogin = new Handler() {
        public void handleMessage(Message msg) {
            // The login can finish after the fragment has been removed.
            if (!isAdded()) {
                return;
            }
            String address = (String) msg.obj;
            boolean dismissDialog = true;

            // The checkbox is found again by the key derived from the address the login thread
            // sent back.
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(
                    getPreferenceKeyForGmailAddress(address));

            switch (Gmail.LoginStatus.values()[msg.what]) {
                case SUCCESS: {
                    String loginSuccessfulText = getResources().getText(
                            R.string.gmail_pref_lstnr_log_in_successful).toString();
                    Toast.makeText(getActivity(), loginSuccessfulText, Toast.LENGTH_LONG).show();
                    // This is the only place a Gmail checkbox becomes checked, after the veto in
                    // its change listener.
                    pref.setChecked(true);
                    break;
                }
                case PERMISSION_REQUIRED: {
                    // The spinner stays up while the auth screen runs; onActivityResult then
                    // either retries the login or dismisses it.
                    dismissDialog = false;
                    break;
                }
                case CREDENTIALS_FAILED: {
                    String incorrectCredText = getResources().getText(
                            R.string.gmail_pref_lstnr_incorrect_credentials).toString();
                    Toast.makeText(getActivity(), incorrectCredText + " " + address,
                            Toast.LENGTH_LONG).show();
                    pref.setChecked(false);
                    break;
                }
                case PLAY_AVAILABILITY_ERROR: {
                    pref.setChecked(false);
                    // msg.arg1 carries the Play Services status code that selects the error
                    // dialog's content.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(msg.arg1,
                            getActivity(), /* requestCode */0);
                    dialog.show();
                    break;
                }
                case UNKNOWN_ERROR: {
                    String failedLoginText = getResources().getText(
                            R.string.gmail_pref_lstnr_failed_login).toString();
                    Toast.makeText(getActivity(), failedLoginText + " " + address, Toast.LENGTH_LONG)
                            .show();
                    pref.setChecked(false);
                    break;
                }
            }
            // Every case except PERMISSION_REQUIRED closes the spinner if it is showing.
            if (dismissDialog && (mLoggingInDialog != null) && mLoggingInDialog.isShowing()) {
                mLoggingInDialog.dismiss();
            }
        };
    };

    /**
     * Applies the developer connection toggle to the running service at once. Without a service
     * instance only the stored value changes, because the listener always returns true.
     */
    private void configureDeveloperOptions() {
        CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference("pref_key_developer_connection_enable");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object enable) {
                PebbleService service = PebbleService.getInstance();
                if (service != null) {
                    if ((Boolean) enable) {
                        service.getDeveloperConnectionManager().enable();
                    } else {
                        service.getDeveloperConnectionManager().disable();
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected String getFragmentTag() {
        // Fixed tag that identifies this fragment to the base class.
        return "tag_settings";
    }

    @Override
    protected int getActionbarIcon() {
        return R.drawable.icon_settings_drawer;
    }

    @Override
    protected boolean changeActionbarIcon() {
        return true;
    }

    /**
     * Static helper that lists the device's "com.google" account names and hands each one to a
     * callback.
     */
    public static class GmailAddress {
        public interface GmailAddressFoundCallback {
            public void run(String address);
        }

        /**
         * Asynchronous lookup of "com.google" accounts that have the "service_mail" feature.
         * Results are delivered through a Handler created on the calling thread, which therefore
         * needs a Looper. The callback runs once the future is done, so getResult does not wait in
         * practice. Each of the three checked failures is logged and produces no addresses.
         */
        @SuppressWarnings("deprecation")
        public static void runForEachAddress(Context context, final GmailAddressFoundCallback callback) {
            final AccountManager manager = AccountManager.get(context);
            manager.getAccountsByTypeAndFeatures("com.google", new String[] {
                "service_mail"
            }, new AccountManagerCallback<Account[]>() {
                @Override
                public void run(AccountManagerFuture<Account[]> accFuture) {
                    try {
                        Account[] accounts = accFuture.getResult(500, TimeUnit.MILLISECONDS);
                        for (Account account : accounts) {
                            // Called once per returned account, in the order AccountManager gives
                            // them.
                            callback.run(account.name);
                        }
                    } catch (OperationCanceledException e) {
                        DebugUtils.ilog("PblAndroid", "Operation canceled", e);
                    } catch (AuthenticatorException e) {
                        DebugUtils.ilog("PblAndroid", "Authenticator exception", e);
                    } catch (IOException e) {
                        DebugUtils.ilog("PblAndroid", "IO exception", e);
                    }
                }
            }, new Handler());
        }

        /**
         * Synchronous variant with no feature filter, so it lists every Google account whether or
         * not it has mail. Accounts with a null name are skipped, and a null callback makes the
         * call a no-op.
         */
        public static void runForEachAddressImmediateNoRemote(Context context, final GmailAddressFoundCallback callback) {
            if (callback != null) {
                AccountManager mgr = AccountManager.get(context);
                Account[] accounts = mgr.getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (account.name != null) {
                        callback.run(account.name);
                    }
                }
            }
        }
    }
}
