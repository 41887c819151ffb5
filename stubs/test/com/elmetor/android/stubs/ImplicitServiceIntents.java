/*
 * Part of the host's stand-in (run support, not the app): Android's rule for implicit service intents.
 */
package com.elmetor.android.stubs;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every service intent without a component or package; Android refuses them
 * only for apps targeting API 21 or later, and this app targets 19 and starts its service by
 * action. AppStart applies it; a test that starts the app's screens itself uses
 * @Config(shadows = ImplicitServiceIntents.class). AppStart delivers the recorded starts.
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
