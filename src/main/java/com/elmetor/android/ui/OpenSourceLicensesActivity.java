/*
 * Shows the bundled licence page opensource.html from the app's assets in a WebView at reduced
 * text size, and turns the action-bar home button into a return to SettingsActivity.
 */
package com.elmetor.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elmetor.android.R;

public class OpenSourceLicensesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_open_source);
        WebView webview = (WebView) findViewById(R.id.openSourceWebView);

        // Shrink the license text; setTextZoom is only available from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            webview.getSettings().setTextZoom(75);
        } else {
            webview.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        }

        webview.loadUrl("file:///android_asset/" + "opensource.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        switch(item.getItemId()) {
            case android.R.id.home: {
                Intent i = new Intent(this, SettingsActivity.class);
                // CLEAR_TOP finishes the activities stacked above an existing SettingsActivity
                // instead of adding another copy on top.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
            }
            default:
                // Other menu items fall back to the default handling and return its result.
                success = super.onOptionsItemSelected(item);
        }

        return success;
    }

}
