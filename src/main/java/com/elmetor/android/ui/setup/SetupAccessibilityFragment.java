/*
 * Drives the accessibility step of setup: it shows a screen with enable and skip buttons and
 * reports INCOMPLETE, SUCCESS or SKIP to the base class through finishSceneWithResult. The result
 * starts as INCOMPLETE and becomes SUCCESS only when the AccessibilityUtils check passes, either
 * on a button tap or on resume. When the check fails on a tap, opening the settings is left to the
 * host activity through a flag, and the scene finishes with its result unchanged.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.AccessibilityUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;

public class SetupAccessibilityFragment extends SetupBaseFragment implements SetupSceneLifecycle {

    private Button mButtonEnable;

    private Button mButtonSkip;

    /**
     * Result reported by finishScene; SKIP comes only from the skip button.
     */
    private SetupSceneState.SceneResult mSceneResult;

    public SetupAccessibilityFragment() {
        super(R.layout.onboard_scn_four_accessibility);
        mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Buttons are wired only when the selected subscene is this layout; for any other subscene
        // the base view is returned untouched.
        if (mCurrentlySelectedSubsceneId == R.layout.onboard_scn_four_accessibility) {
            rootView = this.onCreateMainScene(rootView);
        }
        return rootView;
    }

    private View onCreateMainScene(View rootView) {
        TextView banner = (TextView) rootView.findViewById(R.id.onb_banner);
        banner.setTypeface(UiUtils.getFontRegular(getActivity()));

        mButtonEnable = (Button) rootView.findViewById(R.id.onb_s4_btn_enable);
        mButtonEnable.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Collect analytics
                PebbleAnalyticsLoggers.logButtonTappedEvent("continue", "Accessibility");
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Click");

                // Either branch then finishes the scene: with SUCCESS if the service is already
                // on, otherwise with the result unchanged after asking the host to launch the
                // accessibility settings.
                if (AccessibilityUtils.isPebbleAccessibilityEnabled(getHostActivity()))
                    mSceneResult = SetupSceneState.SceneResult.SUCCESS;

                else
                    getHostActivity().setShouldLaunchAccessibility(true);

                DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
                                          "Delegating accessibility launching to SetupActivity");
                finishScene();
            }
        });

        mButtonSkip = (Button) rootView.findViewById(R.id.buttonOnboardingAccessibilitySkip);
        mButtonSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("skip", "Accessibility");
                mSceneResult = SetupSceneState.SceneResult.SKIP;
                finishScene();
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume, including a return from the settings screen, checks the target again so the
        // scene finishes by itself once the service is enabled; nothing happens when the base
        // class disables auto actions.
        if (!autoActionsDisabled()) {
            PebbleAnalyticsLoggers.logScreenOpenedEvent("Accessibility");
            if (isTargetAchieved()) {
                mSceneResult = SetupSceneState.SceneResult.SUCCESS;
                finishScene();
            }
        }
    }

    @Override
    public boolean isTargetAchieved() {
        return AccessibilityUtils.isPebbleAccessibilityEnabled(getHostActivity());
    }

    @Override
    public boolean isPreConditionMet() {
        // There is no prerequisite, so this step can always be shown.
        return true;
    }

    @Override
    public SetupSceneType getSceneId() {
        return SetupSceneType.ACCESSIBILITY;
    }

    @Override
    public SetupSceneState.SceneResult getSceneResult() {
        return this.mSceneResult;
    }

    @Override
    public void finishScene() {
        finishSceneWithResult(getSceneId(), getSceneResult());
    }
}
