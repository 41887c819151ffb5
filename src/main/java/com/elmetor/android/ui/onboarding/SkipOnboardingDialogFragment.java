package com.elmetor.android.ui.onboarding;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.elmetor.android.R;
import com.elmetor.android.ui.MainActivity;
import com.elmetor.android.util.PebblePreferences;

/**
 * Asks whether to leave onboarding. Skipping opens the main screen without starting setup from
 * there this once, and closes onboarding; otherwise onboarding goes on.
 */
public class SkipOnboardingDialogFragment extends DialogFragment {

    /** The onboarding's preferences, given by the host before the dialog is shown. */
    private PebblePreferences mPreferences;

    public void setPreferences(PebblePreferences preferences) {
        mPreferences = preferences;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ui_onb_skip_title)
                .setMessage(R.string.ui_onb_skip_message)
                .setPositiveButton(R.string.ui_onb_skip_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.setSkipOnboardingForThisSession(true);
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
