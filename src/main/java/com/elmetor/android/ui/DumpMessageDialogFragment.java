/*
 * Read-only dialog that shows a text body passed to newInstsance in a TextView inside a fixed
 * log-viewer layout, with an OK button that only closes it.
 */
package com.elmetor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.elmetor.android.R;

public class DumpMessageDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Held in a plain field rather than the arguments bundle, so newInstsance is the only way it
     * gets set.
     */
    private String messageBody;

    public static DumpMessageDialogFragment newInstsance(String messageBody) {
        DumpMessageDialogFragment frag = new DumpMessageDialogFragment();
        frag.messageBody = messageBody;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);
        AlertDialog.Builder b = new AlertDialog.Builder(themeWrapper);
        b.setCancelable(true);
        // The title is fixed, so stats dumps also appear under "Pebble Logs".
        b.setTitle("Pebble Logs");
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_log_viewer, null);
        b.setView(v);
        b.setPositiveButton("OK", this);
        final AlertDialog diag = b.create();

        TextView logsText = (TextView) v.findViewById(R.id.text_logBody);
        logsText.setText(messageBody);

        return diag;

    }

    /**
     * Empty on purpose; AlertDialog buttons dismiss the dialog by themselves.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
