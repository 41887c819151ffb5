/*
 * Plain-Activity counterpart of the Pebble base activity: onCreate makes a Handler on the main
 * thread, and the toast helper posts through it. The error dialog is built on the framework
 * DialogFragment rather than the support one, so callers must show it with the framework
 * FragmentManager.
 */
package com.elmetor.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public abstract class BaseAbstractFragmentActivity extends Activity {

    protected Handler mActivityHandler;
    protected boolean unackedBluetoothEnableIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before displayToastNotification, which dereferences this Handler.
        mActivityHandler = new Handler();
    }

    /**
     * Posting through the Handler moves Toast creation onto the main thread even when called from
     * a worker thread.
     */
    protected void displayToastNotification(final CharSequence toastMsg) {
        mActivityHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The returned fragment is not shown here; pressing Exit finishes this activity.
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
                                BaseAbstractFragmentActivity.this.finish();
                            }
                        });
                // Create the AlertDialog object and return it
                return builder.create();
            }
        };

        return btErrorDialogFragment;
    }

}
