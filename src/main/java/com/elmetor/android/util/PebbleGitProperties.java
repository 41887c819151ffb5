package com.elmetor.android.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's git properties (git.properties in the assets), when the build put them there.
 */
public class PebbleGitProperties {

    private final Properties mProperties = new Properties();

    public PebbleGitProperties(AssetManager assets) {
        try (InputStream in = assets.open("git.properties")) {
            mProperties.load(in);
        } catch (IOException e) {
            DebugUtils.dlog("PebbleGitProperties", "no git.properties in the assets");
        }
    }
}
