/*
 * Runs the fifth onboarding scene, which offers Gmail notifications for the first Gmail address
 * found on the device. The main scene shows that address, and the enable button starts a login on
 * a worker thread under a spinner dialog. The result comes back as a message to handleGmailLogin.
 * On success it writes the notification preferences and moves to subscene one; on a failed login
 * it jumps to scene six. onResume records the subscene reached for the connected device and, in
 * subscene one, moves on to scene six. The static check at the end reads the same preference keys
 * that enableGmailSyncPref writes.
 */
package com.elmetor.android.ui.onboarding;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.connectors.mail.Gmail;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.ui.SettingsActivity;
import com.elmetor.android.util.PebblePreferences;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

import javax.inject.Inject;

public class OnboardSceneFiveFragment extends OnboardGenericBaseFragment {

    @Inject
    Bus bus = PebbleModule.provideBus();
    @Inject
    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();
    @Inject
    Gson gson = PebbleModule.provideGson();

    private Button mButtonEnable;
    private TextView mTextViewEmailAddressDisplay;

    /**
     * Holds the addresses the enable button logs into and is filled only by onCreateMainSceneView.
     * While it is empty, a click does nothing.
     */
    private Set<String> mEnabledEmailAddresses = new HashSet<String>();

    private Timer mAccessPollingTimer = new Timer();

    /**
     * Created on the first login and reused afterwards. A retry from onGmailAuthActivityResult
     * therefore shows the same dialog that the handler later dismisses.
     */
    private ProgressDialog mLoggingInDialog;

    public OnboardSceneFiveFragment() {
        super(R.layout.onboard_scn_five);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Perform the initial setup of the view using the super call.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // mCurrentlySelectedSubsceneId comes from the base class. Any other id returns the base
        // view unchanged.
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_scn_five: {
                view = onCreateMainSceneView(view);
                break;
            }
            case R.layout.onboard_scn_five_1: {
                view = onCreateSubsceneOneView(view);
                break;
            }
        }

        return view;
    }

    protected View onCreateMainSceneView(View constructedBaseView) {

        mTextViewEmailAddressDisplay = (TextView) constructedBaseView.findViewById(R.id.onb_s5_txtf_midp);
        // Read once, before the callback runs, so the address is appended to the layout's original
        // text rather than to text that was already extended.
        final String textViewBaseString = mTextViewEmailAddressDisplay.getText().toString();

        // Locate and set a method listener for a click event on the enable button.
        mButtonEnable = (Button) constructedBaseView.findViewById(R.id.onb_s5_btn_enable);
        mButtonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String address : mEnabledEmailAddresses) {
                    doGmailLoginForAccount(address);
                }
            }
        });

        /* Attempt to locate the (first eligible) Gmail address */
        SettingsActivity.GmailAddress.runForEachAddressImmediateNoRemote(PebbleApplication.getAppContext(),
                new SettingsActivity.GmailAddress.GmailAddressFoundCallback() {
                    // This flag belongs to this callback instance, so only the first address
                    // reported is shown and stored, even when the device has several.
                    boolean found = false;

                    @Override
                    public void run(String address) {
                        if (!found) {
                            mTextViewEmailAddressDisplay.setText(textViewBaseString + " " + address);
                            mEnabledEmailAddresses.add(address);
                            found = true;
                        }
                    }
                });

        return constructedBaseView;
    }

    public void continueToNextScene() {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
        // Asks the host activity to switch from the main scene to subscene one after 500 ms.
        hostActivity.switchSceneViaTimer(R.layout.onboard_scn_five,
                R.layout.onboard_scn_five_1, 500);
    }

    private void doGmailLoginForAccount(String address) {
        final PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();

        if (mLoggingInDialog == null) {
            mLoggingInDialog = new ProgressDialog(hostActivity);
            mLoggingInDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            String loggingInText = getResources().getText(R.string.gmail_pref_lstnr_logging_in).toString();
            mLoggingInDialog.setMessage(loggingInText);
        }

        // Gmail.validateNewAccount runs off the main thread and reports back by posting to
        // handleGmailLogin, whose handleMessage does the UI work.
        Thread progThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Gmail.validateNewAccount(hostActivity, handleGmailLogin, address);
            }
        });

        mLoggingInDialog.show();
        progThread.start();
    }

    /**
     * Handles an activity result carrying AccountManager.KEY_ACCOUNT_NAME and dismisses the dialog
     * that PERMISSION_REQUIRED left showing. A result other than RESULT_OK, or one with an empty
     * account name, skips Gmail setup and goes straight to scene six. Otherwise the login is
     * retried for the returned account.
     */
    public void onGmailAuthActivityResult(int requestCode, int resultCode, Intent data) {
        if (mLoggingInDialog != null)
            mLoggingInDialog.dismiss();
        if (resultCode != Activity.RESULT_OK) {
            onResumeInSubsceneOne();
            return;
        }
        String address = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (TextUtils.isEmpty(address)) {
            Log.e("PblAndroid", "onActivityResult: gmail address is null after token auth");
            onResumeInSubsceneOne();
            return;
        }
        doGmailLoginForAccount(address);
    }

    /**
     * Handler() with no Looper binds to the thread that constructs the fragment, so handleMessage
     * runs there and may touch views and dialogs.
     */
    private Handler handleGmailLogin = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
            String address = (String) msg.obj;
            boolean dismissDialog = true;

            // msg.what is read as an ordinal of Gmail.LoginStatus, so a value outside the enum's
            // range throws ArrayIndexOutOfBoundsException. msg.obj carries the address the login
            // was for.
            switch (Gmail.LoginStatus.values()[msg.what]) {
                case SUCCESS:
                    // The preferences are written before the scene switch. apply updates the
                    // in-memory values at once, so checkThatAtLeastOneGmailAddressIsEnabled sees
                    // them straight away.
                    enableGmailSyncPref(address);
                    continueToNextScene();
                    break;
                // UNKNOWN_ERROR and CREDENTIALS_FAILED both give up on Gmail and go to scene six.
                case UNKNOWN_ERROR:
                    onResumeInSubsceneOne();
                    break;
                case PERMISSION_REQUIRED:
                    // Keep the progress dialog up while permission is requested.
                    dismissDialog = false;
                    break;
                case PLAY_AVAILABILITY_ERROR:
                    // msg.arg1 is passed to Play services as its status code, and the error dialog
                    // uses request code 0. The scene does not change, so the user stays on the
                    // main scene and can press enable again.
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
                            msg.arg1,
                            hostActivity,
                            0);
                    dialog.show();
                    break;
                case CREDENTIALS_FAILED:
                    onResumeInSubsceneOne();
                    break;
            }
            if (dismissDialog && mLoggingInDialog != null && mLoggingInDialog.isShowing()) {
                mLoggingInDialog.dismiss();
            }
        }
    };

    public void enableGmailSyncPref(String address) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
        if (prefs == null)
        {
            Log.d("crap", "SharedPreferences was null");
        }
        else
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("pref_key_default_email_notifications", true);
            String baseKey = "pref_key_gmail_notifications_";
            editor.putBoolean(baseKey + address, true);
            editor.apply();
        }
    }

    protected View onCreateSubsceneOneView(View constructedView) {

        return constructedView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While the base class disables auto actions, the subscene is neither recorded nor
        // advanced.
        if (autoActionsDisabled() == true) {
            return;
        }

        // When disconnected, only the no-connection dialog is shown. Recording needs the connected
        // device's address, which this branch does not read.
        if (PebbleConnection.isDisconnected()) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
            hostActivity.showNoConnectDialog();
        }
        else {
            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_five:
                case R.layout.onboard_scn_five_1: {

                    // Records the current subscene's sequence as the last scene reached for the
                    // connected device's address.
                    OnboardingRecords.onboardingRecords().amendWithLastSceneEncountered(
                            PebbleConnection.getConnectedDevice().getAddress(),
                            PebbleOnboardingBaseActivity.sceneIdToSceneSequence(mCurrentlySelectedSubsceneId));
                    break;
                }
                default:
                    break;
            }

            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_five: {
                    onResumeInMainScene();
                    break;
                }
                case R.layout.onboard_scn_five_1: {
                    onResumeInSubsceneOne();
                    break;
                }
            }
        }
    }

    /**
     * The main scene waits for the enable button, so nothing advances automatically.
     */
    protected void onResumeInMainScene() {

    }

    /**
     * Runs on resume in subscene one and after any failed or cancelled login. Each call moves to
     * scene six after 500 ms.
     */
    protected void onResumeInSubsceneOne() {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
        hostActivity.switchSceneViaTimer(R.layout.onboard_scn_six, R.layout.onboard_scn_six, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
     * ======================= Utility code =======================
     */

    public static boolean checkThatAtLeastOneGmailAddressIsEnabled() {
        // Returns true only when the global email flag is set and the first Gmail address found
        // has its own flag set. Example: the global flag is true, the first address's flag is
        // false and a second address's flag is true, so the result is false. Only the first
        // address is checked, matching the single address the main scene offers.
        boolean result = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PebbleApplication.getAppContext());
        if (prefs == null) {
            Log.d("crap", "SharedPreferences was null");
        } else {
            if (prefs.getBoolean("pref_key_default_email_notifications", false)) {
                ArrayList<String> addrss = new ArrayList<String>();
                // The loop below sees only the addresses the callback added before this call
                // returns.
                SettingsActivity.GmailAddress.runForEachAddressImmediateNoRemote(PebbleApplication.getAppContext(),
                        new SettingsActivity.GmailAddress.GmailAddressFoundCallback() {
                            @Override
                            public void run(String address) {
                                // Keeps only the first address reported.
                                if (addrss.size() <= 0) {
                                    addrss.add(address);
                                }
                            }
                        });

                for (String addr : addrss) {
                    if (prefs.getBoolean("pref_key_gmail_notifications_" + addr,
                            false)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }
}
