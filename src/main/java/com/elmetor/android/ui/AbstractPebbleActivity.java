/*
 * Base activity giving its subclasses a Handler, a long toast helper and an error dialog whose
 * button closes the activity. onCreate creates the Handler on the thread running onCreate (the
 * main thread), so both toast methods rely on onCreate having run first.
 * displayToastNotificationProxy filters messages before handing them to displayToastNotification,
 * which posts the toast through that Handler, so it can be requested from a background thread.
 */
package com.elmetor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.elmetor.android.redesign.ui.BaseActivity;
import com.elmetor.android.redesign.ui.BaseFragment2;

public abstract class AbstractPebbleActivity extends BaseActivity {


    protected Handler mActivityHandler;
    protected boolean unackedBluetoothEnableIntent = false;

    @Override
    protected BaseFragment2 initializeFragment(int tag) {
        // Returning null means this base supplies no fragment for any tag.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivityHandler = new Handler();
    }

    public void displayToastNotificationProxy(String stringMsg) {
        // Null messages and those of 512 or more characters are dropped silently; a 600-character
        // string shows nothing.
        if (stringMsg != null && stringMsg.length() < 512) {
            displayToastNotification(stringMsg);
        }
    }

    protected void displayToastNotification(final CharSequence toastMsg) {
        mActivityHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The fragment is only built here, and the caller must show it; its Exit button finishes the
     * whole activity rather than just dismissing the dialog.
     */
    protected DialogFragment getErrorDialog(final String msg) {
        DialogFragment btErrorDialogFragment = new DialogFragment() {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(msg).setTitle("Error")
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AbstractPebbleActivity.this.finish();
                            }
                        });
                // Create the AlertDialog object and return it
                return builder.create();
            }
        };

        return btErrorDialogFragment;
    }
}
