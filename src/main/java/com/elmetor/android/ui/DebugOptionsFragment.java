/*
 * Debug screen with three buttons, each launching an AsyncTask. The task queries the PebbleService
 * singleton off the main thread, and onPostExecute then shows the result on the main thread. Logs
 * and stats open in MainActivity's message viewer. The factory-mode command writes a registry
 * value and toasts the watch's reply. Every path checks that the service exists and has an active
 * connection before calling it.
 */
package com.elmetor.android.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elmetor.android.R;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.PebbleUtils;
import com.google.common.base.Strings;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DebugOptionsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_debug_options, container, false);
        setupOnClickHandlers(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Keeps the action bar's navigation selection on item 4 while this screen is visible, but
        // only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            MainActivity parentActivity = (MainActivity) getActivity();
            parentActivity.getActionBar().setSelectedNavigationItem(4);
        }
    }

    private void setupOnClickHandlers(View v) {
        v.findViewById(R.id.buttonDumpLogs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dumpDebugLogs();
            }
        });
        v.findViewById(R.id.buttonDumpStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dumpDebugStats();
            }
        });
        v.findViewById(R.id.buttonDisableQc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDisableQcModeCommand();
            }
        });
    }

    private void dumpDebugLogs() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The fallback text is not empty, so when the service is missing it is shown in
                // the viewer; the "Unable to fetch logs" toast appears only when getFlashLogs
                // returns null or empty.
                if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
                    return PebbleService.getInstance().getFlashLogs();
                } else {
                    return "PebbleService unavailable";
                }
            }

            protected void onPostExecute(String logs) {
                // A non-empty result is dropped if the fragment is no longer attached to a
                // MainActivity when the task finishes.
                if (Strings.isNullOrEmpty(logs)) {
                    displayToastNotification("Unable to fetch logs");
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showMessageDialogViewer(logs, "logViewer");
                }
            }
        }.execute();
    }

    private void dumpDebugStats() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Same availability check and fallback as for logs; the fallback string reaches
                // the stats viewer, not the failure toast.
                if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
                    return PebbleService.getInstance().getDebugStats();
                } else {
                    return "PebbleService unavailable";
                }
            }

            protected void onPostExecute(String stats) {
                if (Strings.isNullOrEmpty(stats)) {
                    displayToastNotification("Unable to fetch stats");
                } else if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showMessageDialogViewer(stats, "statsViewer");
                }
            }
        }.execute();
    }

    private void sendDisableQcModeCommand() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
                    // Writes integer 0, converted by ByteUtils.int2bytes, to the factory registry
                    // key "mfg_facmode".
                    Future<String> result = PebbleCommands.sendRegistryMessage("mfg_facmode", ByteUtils.int2bytes(0),
                            PebbleProtocol.RegistryType.FACTORY, PebbleProtocol.RegistryCommand.WRITE);
                    // Blocks this background thread for at most 10 seconds waiting for the reply.
                    return PebbleUtils.retrieveFuture(result, "PblAndroid", 10L, TimeUnit.SECONDS);
                } else {
                    return "PebbleService unavailable";
                }
            }

            @Override
            protected void onPostExecute(String response) {
                // Empty or null responses produce no feedback at all.
                if (!Strings.isNullOrEmpty(response)) {
                    displayToastNotification(response);
                }
            }
        }.execute();
    }

    private void displayToastNotification(final CharSequence toastMsg) {
        // getActivity is null once the fragment is detached, which can happen before an AsyncTask
        // finishes; returning avoids a NullPointerException.
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String getPageName() {
        return "DebugOptions";
    }
}
