package com.elmetor.android.testsupport;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elmetor.android.migration.RemoteApplicationOperations;
import com.elmetor.android.redesign.database.DatabaseHelper;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app keeps PebblePreferences objects, its database helper and the parsed boot config in
 * static fields, made from the application of the first test that touched them; each Robolectric
 * test has a new application with empty preferences and database. Call {@link #fresh()} from
 * @Before so the app's code reads and writes this test's storage, as one process does.
 */
public final class AppStorage {

    private AppStorage() {
    }

    public static void fresh() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setField(PebblePreferences.pebblePreferences(), "mPreferences", prefs);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(PebbleServer.class, "msPref"), "mPreferences", prefs);
        ReflectionHelpers.setField(ReflectionHelpers.getStaticField(RemoteApplicationOperations.class, "msPref"), "mPreferences", prefs);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BootConfig.class, "msBootConfig", null);
    }
}
