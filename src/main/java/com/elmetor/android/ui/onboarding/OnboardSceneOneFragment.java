package com.elmetor.android.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.android.R;

/**
 * First onboarding scene: the welcome page. Its start button moves on to scene two, which
 * searches for watches.
 */
public class OnboardSceneOneFragment extends OnboardGenericBaseFragment {

    public OnboardSceneOneFragment() {
        super(R.layout.onboard_scn_one);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.findViewById(R.id.onb_s1_btn_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getActivity();
                hostActivity.switchSceneViaTimer(R.layout.onboard_scn_two, R.layout.onboard_scn_two, 500);
            }
        });

        return view;
    }
}
