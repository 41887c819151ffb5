package com.elmetor.android.redesign.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.comm.dev.DeveloperConnectionManager;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.testsupport.AppStorage;
import com.elmetor.android.testsupport.Screens;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Developer options show the developer connection's state and switch it off and on. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperFragmentTest {

    private Socket mTool;

    @Before
    public void setUp() {
        AppStorage.fresh();
    }

    @After
    public void tearDown() throws IOException {
        Screens.tearDown();
        WatchTestSupport.tearDown();
        if (mTool != null) {
            mTool.close();
        }
    }

    @Test
    public void showsAndSwitchesTheDeveloperConnection() throws Exception {
        // Turned on in the settings earlier, so the service starts it and the menu offers the page.
        PebblePreferences.pebblePreferences().setBooleanData("pref_key_developer_connection_enable", true);
        WatchTestSupport.connectWatch();
        final DeveloperConnectionManager manager = PebbleService.getInstance().getDeveloperConnectionManager();
        assertTrue(manager.isEnabled());
        // A developer's computer connects to the phone.
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    mTool = new Socket("127.0.0.1", 9000);
                } catch (IOException e) {
                    return false;
                }
                return true;
            }
        }));
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isConnected();
            }
        }));

        HomeActivity home = Screens.home();
        assertEquals(View.VISIBLE, home.findViewById(R.id.dev_options_wrapper).getVisibility());
        Screens.tapMenu(home, R.id.menu_dev_options);
        View page = Screens.shown(home, DeveloperFragment.class).getView();
        CheckedTextView enabled = (CheckedTextView) page.findViewById(R.id.connection_enabled_tv);
        TextView status = (TextView) page.findViewById(R.id.connection_status);
        TextView tools = (TextView) page.findViewById(R.id.conn_mgr_status);
        assertTrue(enabled.isChecked());
        assertTrue(status.getText().toString().startsWith("Listening on "));
        assertEquals(home.getString(R.string.text_connected1), tools.getText().toString());

        enabled.performClick();
        assertFalse(enabled.isChecked());
        assertEquals(home.getString(R.string.text_server_stopped), status.getText().toString());
        assertFalse(manager.isEnabled());
        // The tool got the frames relayed to it until the connection was closed.
        mTool.setSoTimeout(5000);
        assertTrue(IOUtils.toByteArray(mTool.getInputStream()).length > 0);

        enabled.performClick();
        assertTrue(enabled.isChecked());
        assertTrue(manager.isEnabled());
        assertTrue(status.getText().toString().startsWith("Listening on "));
        assertEquals(home.getString(R.string.text_disconnected1), tools.getText().toString());
    }
}
