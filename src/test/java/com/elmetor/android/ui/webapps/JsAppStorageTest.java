package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.JsApps;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.JsAppPersistentSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** A watchapp script's localStorage and native settings are kept per app and read back after a restart. */
@RunWith(RobolectricTestRunner.class)
public class JsAppStorageTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void localStorageAndSettingsPersistPerApp() throws Exception {
        UUID uuid = UUID.fromString("32323232-0000-4000-8000-000000000032");
        JsApps.install(uuid, "Storage Test", new JSONObject());
        StandInWatch watch = WatchTestSupport.connectWatch();
        WebappRunHost script = JsApps.runScript(watch, uuid);
        JsKitAccessor bridge = JsApps.bridge(script);

        bridge.privateFnLocalStorageWrite("city", "Oslo");
        bridge.privateFnLocalStorageWrite("units", "metric");
        bridge.privateFnLocalStorageRemove("units");
        bridge.nativeSettingWrite("interval", "15");
        bridge.nativeSettingWriteWithOptions("layout", "v2", "{\"version\": 2}");

        // as after a restart: the settings come back from storage, not from memory
        JsAppPersistentSettings.allJsAppPersistentSettingsRef().clear();
        assertEquals("Oslo", bridge.privateFnLocalStorageRead("city"));
        assertNull(bridge.privateFnLocalStorageRead("units"));
        assertEquals("{\"city\":\"Oslo\"}", bridge.privateFnLocalStorageReadAll());
        assertEquals("15", bridge.nativeSettingRead("interval"));
        assertEquals("v2", bridge.nativeSettingReadWithOptions("layout", "{\"version\": 2}"));
        assertNull(bridge.nativeSettingRead("layout"));
    }
}
