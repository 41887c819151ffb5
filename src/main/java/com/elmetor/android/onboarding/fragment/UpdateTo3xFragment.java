/*
 * Shows an onboarding screen with two buttons, wired in init to views from the layout that
 * getLayoutId returns. The first button opens the store listing for another app package,
 * disconnects any connected device and finishes the host activity. The second button asks the
 * onboarding activity to move to its next screen.
 */
package com.elmetor.android.onboarding.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.R;
import com.elmetor.android.common.core.trace.Trace;
import com.elmetor.android.common.framework.fragment.PblBaseFragment;
import com.elmetor.android.common.model.PblDeviceModel;
import com.elmetor.android.onboarding.activity.OnboardingActivity;

public class UpdateTo3xFragment extends PblBaseFragment {

    private static final String TAG = UpdateTo3xFragment.class.getSimpleName();

    @Override
    public void init(LayoutInflater layoutInflater, ViewGroup view, Bundle bundle) {
        // The inflated view must contain both button ids, or findViewById returns null and setting
        // the listener fails.
        Button getAppButton = (Button) view.findViewById(R.id.get_pebble_3x);
        getAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://details?id=com.elmetor.android.basalt"));
                startActivity(goToMarket);
                PblDeviceModel.PblDeviceRecord connectedDevice = PebbleApplication.getConnectedDeviceRecord();
                // The connected record is null when no device is connected, and then the
                // disconnect is skipped.
                if (connectedDevice != null) {
                    Trace.debug(TAG, "Disconnecting from device " + connectedDevice.pblDevice.getName());
                    PebbleApplication.getFrameworkInterface().disconnectFromDevice(connectedDevice.pblDevice);
                }
                // Finishing happens after the store activity has been started, so the store screen
                // is not lost.
                Activity container = getActivity();
                container.finish();
            }
        });
        Button notNowButton = (Button) view.findViewById(R.id.not_now_pebble_3x);
        notNowButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                // The cast requires the host to be an OnboardingActivity; any other host throws a
                // ClassCastException here.
                OnboardingActivity activity = (OnboardingActivity) getActivity();
                activity.goToNextScreen();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.update_new_app_fragment;
    }

}
