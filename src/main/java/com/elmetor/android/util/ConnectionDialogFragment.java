/*
 * Shows a frameless dialog that starts in a connecting state and switches to a connected state
 * when onPebbleConnected is called, and the bottom text dismisses the dialog when tapped. The
 * views are looked up once in onCreateView, so onPebbleConnected must only run after the view has
 * been created, because before that its fields are still null.
 */
package com.elmetor.android.util;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elmetor.android.R;

public class ConnectionDialogFragment extends DialogFragment {

    private View mConnectingWrapper;
    private View mConnectedWrapper;
    private TextView mTopConnText;
    private Button   mManageMyPebble;
    private TextView mBottomConnText;

    public static ConnectionDialogFragment newInstance(Bundle args) {
        ConnectionDialogFragment instance = new ConnectionDialogFragment();
        // Arguments go through setArguments so the framework can restore them when it recreates
        // the fragment.
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoadUnloadDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.connecting_dialog_fragment, container, false);
        initializeViews(v);
        return v;
    }

    private void initializeViews(View root) {
        mConnectingWrapper = root.findViewById(R.id.connecting_wrapper);
        mConnectedWrapper = root.findViewById(R.id.connected_wrapper);
        mTopConnText = (TextView) root.findViewById(R.id.pebble_conn_status_text);
        mBottomConnText = (TextView) root.findViewById(R.id.bottom_conn_info);
        // The bottom text is clickable in both states, so the user can close the dialog while
        // still connecting.
        mBottomConnText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    
    /**
     * Hides the connecting layout, shows the connected one and replaces both texts, while the
     * bottom text keeps its dismiss listener.
     */
    public void onPebbleConnected() {
        mConnectingWrapper.setVisibility(View.GONE);
        mConnectedWrapper.setVisibility(View.VISIBLE);
        mTopConnText.setText(R.string.text_pebble_connected);
        mBottomConnText.setText(R.string.text_continue_using_app);
    }
}
