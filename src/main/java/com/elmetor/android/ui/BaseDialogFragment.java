package com.elmetor.android.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A {@link DialogFragment} base class used by the Pebble app.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect if it runs before the dialog is created, which is why it is
        // called in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light);
    }

}
