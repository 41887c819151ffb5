/*
 * Version subtype for SDK numbers; its toString prints the simple class name, for example
 * SdkVersion: majorVersion: 5, minor version: 2.
 */
package com.elmetor.android.redesign.model;

import com.elmetor.android.util.Version;

public class SdkVersion extends Version {

    public SdkVersion(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(SdkVersion.class.getSimpleName());
        buf.append(": majorVersion: ").append(major);
        buf.append(", minor version: ").append(minor); 
        return buf.toString();
    }

}
