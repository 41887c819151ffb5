/*
 * Builds the legacy preference screen from an XML resource, then adds behaviour to single entries:
 * Gmail account checkboxes, app notification toggles that depend on accessibility, music target
 * choices, telephony-dependent options, an untrusted-apps confirmation, and developer-connection
 * and analytics toggles. onCreate must inflate the XML before any configure step runs, because
 * each step looks its preferences up by key. Gmail sign-in runs on a worker thread and reports
 * back through a main-thread Handler. That handler updates the account's checkbox and dismisses a
 * shared progress dialog. Several checkboxes refuse a switch to on by returning false from their
 * listener, and show a dialog or start a login instead.
 */
package com.elmetor.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActionBar;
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalytics;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.MusicUtils;
import com.elmetor.android.util.PebbleCompat;
import com.elmetor.android.util.UiUtils;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Preference activity whose screen comes from R.xml.preferences. Each helper below assumes that
 * inflation has already happened and that the keys it looks up exist. Only the untrusted-apps step
 * checks the result of findPreference for null.
 */
@Deprecated
public class SettingsActivity extends PreferenceActivity {

    /**
     * Prefix joined with an account address to form one preference key per Gmail account. The same
     * key is used to create the checkbox and to find it again when a login result arrives.
     */
    private static String PREFERENCE_KEY_PREFIX_GMAIL = "pref_key_gmail_notifications_";
    /**
     * Spinner shown while a Gmail login runs. It is created lazily on the first login and reused
     * after that, and it is dismissed by the login handler or by onActivityResult.
     */
    private ProgressDialog mLoggingInDialog;

    /**
     * Created with the no-argument constructor while the activity is constructed on the UI thread,
     * so messages sent from the login worker thread are handled on the UI looper and may touch
     * views. Each message carries the outcome as a Gmail.LoginStatus ordinal in what, the account
     * address in obj and, for Play availability errors, an error code in arg1.
     */
    private Handler handleGmailLogin = new Handler() {
        public void handleMessage(Message msg) {

            String address = (String) msg.obj;
            CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(
                    getPreferenceKeyForGmailAddress(address));

            // Only PERMISSION_REQUIRED keeps the spinner up. The flow then continues in
            // onActivityResult, which either retries the login for the returned account or
            // dismisses the spinner.
            boolean dismissDialog = true;
            // values()[what] turns the ordinal back into the enum, so sender and receiver must
            // agree on the LoginStatus ordering; an ordinal out of range throws.
            switch (Gmail.LoginStatus.values()[msg.what]) {
                case UNKNOWN_ERROR:
                    String failedLoginText = getResources().getText(R.string.gmail_pref_lstnr_failed_login)
                            .toString();
                    Toast.makeText(SettingsActivity.this, failedLoginText + " " + address, Toast.LENGTH_LONG).show();
                    // The change listener refused the switch to on, so this keeps both the box and
                    // its stored value at off after the failure.
                    pref.setChecked(false);
                    break;
                case CREDENTIALS_FAILED:
                    String incorrectCredText = getResources()
                            .getText(R.string.gmail_pref_lstnr_incorrect_credentials).toString();
                    Toast.makeText(SettingsActivity.this, incorrectCredText + " " + address, Toast.LENGTH_LONG)
                            .show();
                    pref.setChecked(false);
                    break;
                case PERMISSION_REQUIRED:
                    dismissDialog = false;
                    break;
                case PLAY_AVAILABILITY_ERROR:
                    pref.setChecked(false);
                    int code = msg.arg1;
                    // getErrorDialog builds Google Play services' own resolution dialog for the
                    // code in arg1, with request code 0 for any activity it starts.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, SettingsActivity.this, 0);
                    dialog.show();
                    break;
                case SUCCESS:
                    String loginSuccessfulText = getResources().getText(R.string.gmail_pref_lstnr_log_in_successful)
                            .toString();
                    Toast.makeText(SettingsActivity.this, loginSuccessfulText, Toast.LENGTH_LONG).show();
                    // Only here does a Gmail checkbox become checked, since its change listener
                    // returns false for every switch to on.
                    pref.setChecked(true);
                    break;
            }

            // The checks cover a result that arrives before the dialog exists or after it has
            // already been closed.
            if (dismissDialog && mLoggingInDialog != null && mLoggingInDialog.isShowing()) {
                mLoggingInDialog.dismiss();
            }
        }
    };

    /**
     * Styles nested preference screens, which Android shows in their own Dialog. The dialog gets
     * this activity's background and a custom action bar whose click closes only that dialog. The
     * method returns false whatever the superclass returned.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null
                && preference instanceof PreferenceScreen
                && ((PreferenceScreen) preference).getDialog() != null) {
            // getConstantState().newDrawable() gives the dialog a separate Drawable built from
            // this window's background state, rather than the same instance used by two windows.
            final Dialog prefDlg = ((PreferenceScreen) preference).getDialog();
            // Give the nested screen's dialog the same background as this activity
            prefDlg.getWindow().getDecorView()
                    .setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());
            // The listener dismisses only the nested dialog, returning to the parent screen
            // instead of finishing the activity.
            setupActionbar(prefDlg.getActionBar(), (String) preference.getTitle(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    prefDlg.dismiss();
                }
            });

        }
        return false;
    }

    /**
     * Replaces the standard action bar content with the inflated actionbar_layout: the built-in
     * home, title and logo displays are turned off and only the custom view is shown. A null
     * listener makes a click on the custom view finish the activity; onCreate passes null, and
     * nested screens pass a dismiss listener. Nothing happens when the bar is null.
     */
    private void setupActionbar(ActionBar actionBar, String title, View.OnClickListener homeClickListener) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);

            actionBar.setBackgroundDrawable(UiUtils.getDefaultActionbarBackground(this));

            View actionbarLayout = View.inflate(this, R.layout.actionbar_layout, null);
            // The whole custom layout is the click target, not only the caret icon.
            actionbarLayout.setOnClickListener(homeClickListener == null ? new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SettingsActivity.this.finish();
                }
            } : homeClickListener);
            TextView titleView = (TextView) actionbarLayout.findViewById(R.id.text_actionbar_title);
            titleView.setTypeface(UiUtils.getFontRegular(this));
            titleView.setText(title);
            ((ImageView) actionbarLayout.findViewById(R.id.img_navigation_icon)).setImageResource(R.drawable.icon_caret);
            ((ImageView) actionbarLayout.findViewById(R.id.img_section_icon))
                    .setImageResource(R.drawable.icon_settings_drawer);
            actionBar.setCustomView(actionbarLayout);
        }
    }

    /**
     * The order matters: the action bar is set first, then the XML is inflated, and only then do
     * the configure steps run, since each one finds its preferences by key. Gmail rows are added
     * from an asynchronous callback, so they can appear after onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionbar(getActionBar(), getString(R.string.title_activity_settings), null);
        addPreferencesFromResource(R.xml.preferences);

        displayGmailAccounts();
        configurePhoneSpecificOptions();
        displayAccessibilityEnabledAccounts();
        configureMusicControl();
        configureUntrustedAppsWarningDialog();
        configureDeveloperOptions();

        ListPreference releaseChannel = (ListPreference) getPreferenceScreen().findPreference(
                "pref_key_release_channel");
        // Clears the cached firmware manifest on every channel change and returns true so the new
        // channel is stored.
        releaseChannel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                FirmwareUpdateManifest.clearCachedManifest();
                return true;
            }
        });
        // The version row is display-only; its summary is set once per onCreate from the
        // application object.
        Preference version = getPreferenceScreen().findPreference("pref_key_version");
        version.setSummary(((PebbleApplication) getApplication()).getFriendlyVersion());
    }

    /**
     * Handles only the Gmail authorization request. A successful result carries the chosen account
     * name under "authAccount", the AccountManager account-name key, and restarts the login for
     * it, leaving the spinner up for the new attempt. Any other outcome, including an empty name,
     * falls through to dismiss the spinner. The checkbox stays off because its listener refused
     * the change.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == Gmail.REQUEST_CODE_AUTH) {
            if (resultCode == RESULT_OK) {
                String address = data.getStringExtra("authAccount");
                if (!TextUtils.isEmpty(address)) {
                    doGmailLoginForAccount(address);
                    return;
                } else
                    DebugUtils.elog("PblAndroid", "onActivityResult: gmail address is null after token auth");
            }

            if (mLoggingInDialog != null && mLoggingInDialog.isShowing()) {
                mLoggingInDialog.dismiss();
            }
        }
    }

    /**
     * Checking the untrusted-apps box asks for confirmation first. The listener returns false so
     * the box stays off, and only the Yes button checks it. setChecked does not run the change
     * listener, so the dialog does not reopen. Unchecking is accepted at once, and closing the
     * dialog without pressing a button leaves the box off.
     */
    private void configureUntrustedAppsWarningDialog() {
        final CheckBoxPreference untrustedAppsCheckbox = (CheckBoxPreference) findPreference("pref_key_install_untrusted");
        if (untrustedAppsCheckbox != null) {
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            untrustedAppsCheckbox.setChecked(true);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            untrustedAppsCheckbox.setChecked(false);
                            break;
                    }
                }
            };

            untrustedAppsCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                    final Boolean newBoolValue = (Boolean) newValue;
                    if (newBoolValue) {
                        new AlertDialog.Builder(SettingsActivity.this).setTitle("Install Untrusted Apps")
                                .setMessage("Are you sure you want to install untrusted apps?")
                                .setPositiveButton("Yes", clickListener).setNegativeButton("No", clickListener)
                                .create().show();
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Fills the music target list with one entry per media receiver that MusicUtils reports, plus
     * a leading "None" entry whose stored value is the empty string. keys become the stored entry
     * values and values the labels shown. With two receivers each array holds three items: index 0
     * is None, and indexes 1 and 2 are those apps, stored by package name and shown by app name.
     */
    private void configureMusicControl() {
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> musicApps = MusicUtils.getMediaReceivers(pm, false, this);

        final CharSequence[] keys = new CharSequence[musicApps.size() + 1];
        final CharSequence[] values = new CharSequence[musicApps.size() + 1];

        keys[0] = "";
        values[0] = "None";

        for (int i = 0; i < musicApps.size(); i++) {
            final ResolveInfo info = musicApps.get(i);
            keys[i + 1] = info.activityInfo.packageName;
            values[i + 1] = MusicUtils.getAppName(info, pm);
        }

        final ListPreference musicTargets = (ListPreference) getPreferenceScreen().findPreference(
                "pref_key_music_target");
        musicTargets.setEntryValues(keys);
        musicTargets.setEntries(values);
    }

    /**
     * On devices without the telephony feature, the call and SMS notification boxes are disabled
     * and forced off. With telephony they keep whatever the XML and stored values give them.
     */
    private void configurePhoneSpecificOptions() {
        final CheckBoxPreference phoneNotifications = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "pref_key_call_notifications");
        final CheckBoxPreference smsNotifications = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "pref_key_sms_notifications");
        final boolean hasTelephony = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (!hasTelephony) {
            phoneNotifications.setEnabled(false);
            phoneNotifications.setChecked(false);
            smsNotifications.setEnabled(false);
            smsNotifications.setChecked(false);
        }
    }

    /**
     * Refreshes the accessibility rows each time the screen returns, for example after the user
     * visits the accessibility settings opened by explainAccessibility. On first launch this
     * repeats the call made in onCreate. The analytics listener is set again on each resume,
     * replacing the previous one.
     */
    @Override
    public void onResume() {
        super.onResume();
        displayAccessibilityEnabledAccounts();
        CheckBoxPreference analyticsOptinPreference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "pref_key_analytics_optin");
        analyticsOptinPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference p, Object optInValue) {
                // A non-Boolean value skips the analytics call but is still accepted by returning
                // true.
                if (optInValue instanceof Boolean) {
                    boolean newOptInValue = (Boolean) optInValue;
                    PebbleAnalytics.enableOrDisableAnalytics(newOptInValue);
                    DebugUtils.dlog("PblAndroid", "New optIn value=" + String.valueOf(newOptInValue));
                }
                return true;
            }
        });
    }

    /**
     * Adds one checkbox per Google account with mail under the email category, off by default.
     * Accounts arrive through an asynchronous callback on a handler for this thread, so rows can
     * appear after the screen is shown. Turning a row on starts a login and returns false, which
     * leaves the box off until the login handler checks it. Turning a row off is accepted at once.
     */
    private void displayGmailAccounts() {
        final PreferenceCategory emailCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference(
                "pref_key_email_settings");
        GmailAddress.runForEachAddress(this, new GmailAddress.GmailAddressFoundCallback() {

            @Override
            public void run(final String address) {
                final CheckBoxPreference pref = new CheckBoxPreference(SettingsActivity.this);

                pref.setKey(getPreferenceKeyForGmailAddress(address));
                pref.setTitle(address);
                pref.setSummary(R.string.pref_summary_gmail_account);
                // The default applies only to a key with no stored value. A state saved earlier
                // for the same address is loaded when the preference is added to the category.
                pref.setDefaultValue(false);

                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object enableSyncForAccount) {
                        if (((Boolean) enableSyncForAccount)) {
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

    private String getPreferenceKeyForGmailAddress(String address) {
        return PREFERENCE_KEY_PREFIX_GMAIL + address;
    }

    /**
     * Shows the spinner and runs Gmail.validateNewAccount on a new thread with handleGmailLogin
     * for the result, so the account check does not block the UI thread. The dialog is built once
     * and reused by later logins. It is shown before the thread starts, so a result that arrives
     * quickly still finds it showing.
     */
    private void doGmailLoginForAccount(final String address) {
        if (mLoggingInDialog == null) {
            mLoggingInDialog = new ProgressDialog(SettingsActivity.this);
            mLoggingInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String loggingInText = getResources().getText(R.string.gmail_pref_lstnr_logging_in).toString();
            mLoggingInDialog.setMessage(loggingInText);
        }
        final Thread progThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Gmail.validateNewAccount(SettingsActivity.this, handleGmailLogin, address);
            }

        });
        mLoggingInDialog.show();
        progThread.start();
    }

    /**
     * Enables the notification row of each supported app found among the installed packages. Each
     * row's summary depends on whether this app's accessibility service is on: the app-specific
     * text when it is, a prompt to enable accessibility when it is not. Rows for apps that are not
     * installed keep their XML settings. The method then installs listeners that refuse to check
     * the four listed rows while accessibility is off.
     */
    private void displayAccessibilityEnabledAccounts() {
        String gtalkPkgName = getResources().getString(R.string.third_party_package_name_gtalk);
        String googlevoicePkgName = getResources().getString(R.string.third_party_package_name_googlevoice);
        String facebookPkgName = getResources().getString(R.string.third_party_package_name_facebook_app);
        String facebookChatPkgName = getResources().getString(R.string.third_party_package_name_facebook_chat_app);
        String whatsappPkgName = getResources().getString(R.string.third_party_package_name_whatsapp);
        PebbleCompat.getDefaultMailApp();

        String[] accessibilityPreferences = { "pref_key_gtalk_notifications",
                "pref_key_facebook_notifications", "pref_key_googlevoice_notifications",
                "pref_key_default_email_notifications" };

        // Enable the preference of each supported app installed on this device;
        // the summary tells whether accessibility still has to be turned on
        List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);

        // Read once per call. The listeners below keep this snapshot until the next call replaces
        // them, which is why onResume calls this method again.
        Boolean accessibilityEnabled = AccessibilityUtils.isPebbleAccessibilityEnabled(this);
        for (PackageInfo pkg : installedPackages) {
            if (pkg.packageName.equals(gtalkPkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        "pref_key_gtalk_notifications");
                preference.setEnabled(true);
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_gtalk_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(googlevoicePkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        "pref_key_googlevoice_notifications");
                preference.setEnabled(true);
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_googlevoice_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(facebookPkgName) || pkg.packageName.equals(facebookChatPkgName)) {
                // Either the Facebook app or the chat app enables this same row.
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        "pref_key_facebook_notifications");
                preference.setEnabled(true);
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_facebook_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(whatsappPkgName)) {
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        "pref_key_whatsapp_notifications");
                preference.setEnabled(true);
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_whatsapp_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            } else if (pkg.packageName.equals(PebbleCompat.getDefaultMailApp())) {
                // Each package is compared with PebbleCompat.getDefaultMailApp(), so the default
                // mail app's row is enabled when that package is installed.
                CheckBoxPreference preference = (CheckBoxPreference) getPreferenceScreen().findPreference(
                        "pref_key_default_email_notifications");
                preference.setEnabled(true);
                if (accessibilityEnabled) {
                    preference.setSummary(R.string.pref_summary_default_email_notifications);
                } else {
                    preference.setSummary(R.string.pref_summary_enabled_accessibility_options);
                }
            }
        }

        /*
         * Show a modal dialog to explain to the user why they should enable
         * accessibility if they click on an accessibility preference
         */
        for (String accessibilityPref : accessibilityPreferences) {
            // setOnPreferenceChangeListener replaces any listener set by an earlier call, so each
            // resume updates the captured accessibility state.
            CheckBoxPreference p = (CheckBoxPreference) findPreference(accessibilityPref);
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean prefWasChecked = (Boolean) newValue;
                    // Checking a row while accessibility is off shows the explanation and returns
                    // false, so the row stays unchecked. Unchecking, or checking while
                    // accessibility is on, is accepted.
                    if (prefWasChecked && !accessibilityEnabled) {
                        explainAccessibility(preference);
                        return false;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Explains why accessibility is needed. The positive button opens the system accessibility
     * settings, and onResume refreshes the rows when the user comes back. Cancel unchecks the row,
     * which is already off because the listener refused the change, and closes the dialog.
     */
    private void explainAccessibility(Preference preference) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CheckBoxPreference chkboxPref = (CheckBoxPreference) preference;
        String explainAcessibilityMessage = getResources().getString(R.string.pref_explain_accessibility_message);
        builder.setMessage(explainAcessibilityMessage);
        builder.setTitle(R.string.pref_explain_accessibility_title);
        builder.setPositiveButton(R.string.pref_explain_accessibility_go_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                chkboxPref.setChecked(false);
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Switching the developer connection on or off calls the service's connection manager and logs
     * an analytics event. When no PebbleService instance exists, the new value is still stored,
     * but nothing is enabled or disabled here.
     */
    private void configureDeveloperOptions() {
        final CheckBoxPreference pref = (CheckBoxPreference) getPreferenceScreen().findPreference(
                "pref_key_developer_connection_enable");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object enable) {
                PebbleService service = PebbleService.getInstance();
                if (service != null) {
                    if ((Boolean) enable) {
                        service.getDeveloperConnectionManager().enable();
                        PebbleAnalyticsLoggers.logDeveloperModeEnabledEvent();
                    } else {
                        service.getDeveloperConnectionManager().disable();
                        PebbleAnalyticsLoggers.logDeveloperModeDisabledEvent();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Helpers that list the Google accounts on the device by name, for callers that need one
     * action per Gmail address.
     */
    public static class GmailAddress {

        public static interface GmailAddressFoundCallback {
            public void run(final String address);
        }

        /* Run the callback for each Google account that has the mail feature */
        public static void runForEachAddress(final Context context, final GmailAddressFoundCallback callback) {
            AccountManager manager = AccountManager.get(context);
            // Asks for "com.google" accounts that have the "service_mail" feature. The result
            // comes back through the callback on a Handler made here, so the calling thread needs
            // a Looper, and the callback runs on it.
            manager.getAccountsByTypeAndFeatures("com.google", new String[] { "service_mail" },
                    new AccountManagerCallback<Account[]>() {
                        @Override
                        public void run(AccountManagerFuture<Account[]> future) {
                            try {
                                // This callback runs once the query completes, so getResult
                                // returns the finished result. On a cancellation, authenticator or
                                // IO failure the error is logged and the callback receives no
                                // addresses.
                                Account[] accounts = future.getResult(500, TimeUnit.MILLISECONDS);
                                for (Account account : accounts) {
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
         * Synchronous variant: lists every "com.google" account on the calling thread, with no
         * mail-feature filter or remote check. It skips accounts with a null name and does nothing
         * when callback is null.
         */
        public static void runForEachAddressImmediateNoRemote(final Context context,
                final GmailAddressFoundCallback callback) {
            if (callback != null) {
                Account accounts[] = AccountManager.get(context).getAccountsByType("com.google");
                for (Account account : accounts) {
                    if (account.name != null) {
                        callback.run(account.name);
                    }
                }
            }
        }
    }
}
