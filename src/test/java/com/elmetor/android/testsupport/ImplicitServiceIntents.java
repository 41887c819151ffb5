package com.elmetor.android.testsupport;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every service intent without a component or package; Android refuses them
 * only for apps targeting API 21 or later, and this app targets 19 and starts its service by
 * action. Use with @Config(shadows = ImplicitServiceIntents.class); the recorded starts are then
 * delivered with WatchTestSupport.deliverStartedServices().
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceIntents extends ShadowContextImpl {

    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
