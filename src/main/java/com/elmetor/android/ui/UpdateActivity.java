package com.elmetor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elmetor.android.Constants;
import com.elmetor.android.redesign.ui.HomeActivity;

/**
 * Receives the VIEW intents for app (.pbw) and firmware (.pbz) bundles, from the app store, the
 * watchapp pages, the firmware update dialog or another app, and hands the bundle's URI on to the
 * My Pebble page, which offers to install it. It shows nothing itself.
 */
public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        if (uri != null) {
            // A running HomeActivity gets these extras in onNewIntent and passes them to My Pebble;
            // a new one gives them to My Pebble as its arguments.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("com.elmetor.action.LOAD_URI", uri);
            // Only a bundle from a web host can be checked against the trusted hosts.
            intent.putExtra("com.elmetor.action.CHECK_HOST", uri.getHost() != null);
            intent.putExtra(Constants.FRAGMENT_USAGE, HomeActivity.UsageTypes.MY_PEBBLE.ordinal());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
