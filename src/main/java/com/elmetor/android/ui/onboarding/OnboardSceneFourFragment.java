/*
 * Runs the fourth onboarding scene, which asks the user to turn on the app's accessibility
 * service. The enable button opens the system accessibility settings and finishes the onboarding
 * activity. It then polls every two seconds on a Timer thread, and once the service is on it
 * relaunches onboarding pointed at subscene one of this scene. On resume in subscene one, the
 * fragment jumps to scene six when a Gmail address is already enabled and to scene five otherwise.
 * onResume also records the subscene reached for the connected device.
 */
package com.elmetor.android.ui.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.model.OnboardingRecords;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

public class OnboardSceneFourFragment extends OnboardGenericBaseFragment {

    @Inject
    Bus bus = PebbleModule.provideBus();
    @Inject
    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();
    @Inject
    Gson gson = PebbleModule.provideGson();

    private Button mButtonEnable;
    private Button mButtonGetMoreHelp;

    /**
     * Tasks on this Timer run on its own background thread, not the main thread.
     */
    private Timer mAccessPollingTimer = new Timer();

    /**
     * The help button opens this address in a web view dialog, with the title below.
     */
    public static final String URISTRING_GETHELP = "http://redirects.example/android/accessibility";
    public static final String WEBVIEW_TITLE_GETHELP = "Accessibility Feature Help";

    public OnboardSceneFourFragment() {
        super(R.layout.onboard_scn_four);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Perform the initial setup of the view using the super call.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Any other subscene id returns the base view unchanged.
        switch (mCurrentlySelectedSubsceneId) {
            case R.layout.onboard_scn_four: {
                view = onCreateMainSceneView(view);
                break;
            }
            case R.layout.onboard_scn_four_1: {
                view = onCreateSubsceneOneView(view);
                break;
            }
        }

        return view;
    }

    protected View onCreateMainSceneView(View constructedBaseView) {

        // Locate and set a method listener for a click event on the enable button.
        mButtonEnable = (Button) constructedBaseView.findViewById(R.id.onb_s4_btn_enable);
        final OnboardSceneFourFragment fragment = this;
        mButtonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the service is already on, the click does nothing and the scene stays where
                // it is.
                if (AccessibilityUtils.isPebbleAccessibilityEnabled(PebbleApplication.getAppContext()) == false) {

                    fragment.setCurrentlySelectedSubsceneId(R.layout.onboard_scn_four_1);

                    // The host activity is finished straight after this, so the polling task below
                    // is what starts onboarding again.
                    startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 0);
                    fragment.getActivity().finish();

                    // Poll until the accessibility service is enabled, then bring onboarding back.
                    mAccessPollingTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            Log.d("OUT", "Pebble Accessibility is " +
                                    (AccessibilityUtils.isPebbleAccessibilityEnabled(PebbleApplication
                                            .getAppContext()) ? "Enabled" : "Disabled"));
                            if (AccessibilityUtils.isPebbleAccessibilityEnabled(PebbleApplication.getAppContext())) {
                                this.cancel();
                                Intent intentContinueWithOnboarding = new Intent(PebbleApplication.getAppContext(),
                                        PebbleOnboardingBaseActivity.class);
                                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
                                // from the application context rather than from an Activity.
                                intentContinueWithOnboarding.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                // These extras ask the relaunched activity for scene four at
                                // subscene one, and onResume then sends the user onward. The
                                // launch counter is passed back as read.
                                intentContinueWithOnboarding.putExtra(
                                        "PEBBLE_ONBOARD_ACTIVITY_SAVED_SCENE_PAGE_ID",
                                        R.layout.onboard_scn_four);
                                intentContinueWithOnboarding.putExtra(
                                        "ONBOARD_SCENE_FRAG_SAVED_ID",
                                        R.layout.onboard_scn_four_1);
                                intentContinueWithOnboarding.putExtra(
                                        "PEBBLE_ONBOARD_ACTIVITY_LAUNCH_COUNTER",
                                        PebbleOnboardingBaseActivity.getCurrentLaunchCounter());
                                PebbleApplication.getAppContext().startActivity(intentContinueWithOnboarding);
                            }
                        }
                    }, 0, 2 * (1000 * 1));

                }
            }
        });

        // Locate and set a method listener for a click event on the help button.
        mButtonGetMoreHelp = (Button) constructedBaseView.findViewById(R.id.onb_s4_btn_gethelp);
        mButtonGetMoreHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogWebview(URISTRING_GETHELP, WEBVIEW_TITLE_GETHELP);
            }
        });

        return constructedBaseView;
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

        if (autoActionsDisabled() == true) {
            return;
        }

        // When disconnected, only the no-connection dialog is shown, because recording needs the
        // connected device's address.
        if (PebbleConnection.isDisconnected()) {
            PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
            hostActivity.showNoConnectDialog();
        }
        else {
            switch (mCurrentlySelectedSubsceneId) {
                case R.layout.onboard_scn_four:
                case R.layout.onboard_scn_four_1: {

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
                case R.layout.onboard_scn_four: {
                    onResumeInMainScene();
                    break;
                }
                case R.layout.onboard_scn_four_1: {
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
     * Reuses scene five's preference check. With a Gmail address already enabled, scene five is
     * skipped and scene six follows after 500 ms.
     */
    protected void onResumeInSubsceneOne() {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
        if (OnboardSceneFiveFragment.checkThatAtLeastOneGmailAddressIsEnabled()) {
            hostActivity.switchSceneViaTimer(R.layout.onboard_scn_six, R.layout.onboard_scn_six, 500);
        } else {
            hostActivity.switchSceneViaTimer(R.layout.onboard_scn_five, R.layout.onboard_scn_five, 500);
        }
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

}
