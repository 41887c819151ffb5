/*
 * Version subtype for firmware numbers that adds nothing beyond Version's major/minor constructor.
 */
package com.elmetor.android.redesign.model;

import com.elmetor.android.util.Version;

public class SimpleFirmwareVersion extends Version {

    public SimpleFirmwareVersion(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

}
