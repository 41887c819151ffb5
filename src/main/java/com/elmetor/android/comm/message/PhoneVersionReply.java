package com.elmetor.android.comm.message;

import android.content.Context;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.google.common.primitives.UnsignedInteger;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone version message sent to the watch, carrying the session and remote capability bitfields and the app version.
 */
public class PhoneVersionReply extends PebbleMessage {

    /**
	 * mRemoteCapabilities contains the list of remote capabilities
	 */
    private final List<Constants.RemoteCapability> mRemoteCapabilities = new LinkedList<Constants.RemoteCapability>();

    /**
	 * list of session capabilities
	 */
    private final List<Constants.SessionCapability> mSessionCapabilities = new LinkedList<Constants.SessionCapability>();

    /**
	 * Contains the operating system information
	 */
    private final Constants.OperatingSystem mOperatingSystem;

    /**
     * Application context used to obtain the version information
     */
    private Context mApplicationContext;

    /**
	 * variable to check if the message has already been formed, this is to prevent the builder from adding information multiple times
	 */
	private boolean mFormedMsg = false;

	/**
	 * predetermined responses definitions
	 */
	private static final int RESPONSE_CODE = 0x01;
    private static final int RESPONSE_VERSION = 0x02;

    public PhoneVersionReply(Constants.OperatingSystem operatingSystem, Context applicationContext) {
        super(Endpoint.PHONE_VERSION);
        this.mOperatingSystem = operatingSystem;
        this.mApplicationContext = applicationContext;
    }

	/**
	 * Adds a remote capability to the list of capabilities.
	 */
	public PhoneVersionReply addRemoteCapability(Constants.RemoteCapability c) {
		mRemoteCapabilities.add(c);
		return this;
	}

	public PhoneVersionReply addSessionCapability(Constants.SessionCapability c) {
		mSessionCapabilities.add(c);
		return this;
	}

	/**
	 * Builds the remote bitfield from the operating system and the remote capabilities.
	 * 
	 * @return the remote option bitfield.
	 */
	private final UnsignedInteger getRemoteBitfield() {
		// The OS id and the capability ids share one 32-bit field. A duplicate capability leaves
		// it unchanged, because OR is idempotent.
		int result = 0;
		result |= mOperatingSystem.getId();
		for (Constants.RemoteCapability c : mRemoteCapabilities)
			result |= c.getId();

		// fromIntBits keeps the bit pattern, so bit 31 is read as unsigned rather than as a sign.
		return UnsignedInteger.fromIntBits(result);
	}

	/**
	 * Builds the session bitfield from the session capabilities.
	 * 
	 * @return the session option bitfield.
	 */
	private final UnsignedInteger getSessionBitfield() {

		// No session capabilities gives a bitfield of 0.
		int result = 0;
		for (Constants.SessionCapability c : mSessionCapabilities)
			result |= c.getId();

		return UnsignedInteger.fromIntBits(result);
	}

    /**
     * Retrieve the version information
     * @return The version information. If an error occurred while parsing the version, it will default to 2.0.0
     */
    public AppVersion getVersionInfo()
    {
        // The packet expects the version in the following format:
        //      vMajor.vMinor.vPatch
        //
        // We have to split up the version into the 3 sections along the periods
        String strVersion = ((PebbleApplication) mApplicationContext).getFriendlyVersion();
        // The application context must be the PebbleApplication instance, or the cast above
        // throws.
        int majorVersion = 2, minorVersion = 0, pointVersion = 0; // Default version is 2.0.0
        AppVersion fallbackAppVersion = new AppVersion(majorVersion, minorVersion, pointVersion);

        if (strVersion == null || strVersion.length() < 1)
        {
            return fallbackAppVersion;
        }
        else
        {
            if (strVersion.charAt(0) == 'v')
            {
                // The version contains a 'v', which we will strip off
                strVersion = strVersion.substring(1);
            }

            // Pull the version out using a regex
            Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
            Matcher matcher = pattern.matcher(strVersion);
            if (matcher.find() && matcher.groupCount() == 3)
            {
                majorVersion = Integer.parseInt(matcher.group(1));
                minorVersion = Integer.parseInt(matcher.group(2));
                pointVersion = Integer.parseInt(matcher.group(3));
            }
            else
            {
                DebugUtils.elog("PblAndroid", "Could not parse version: " + strVersion);
            }

            return new AppVersion(majorVersion, minorVersion, pointVersion);
        }
    }

	/**
	 * This is where the message is formed; it is only built once.
	 */
	@Override
	public byte[] getBytes() {
		// The body is built on the first call only. Capabilities added after that call never reach
		// the frame, and later calls return the same bytes.
		if (!mFormedMsg) {
            mFormedMsg = true;

            // The packet is formed as follows:
			// 1. Begin with the response for phone version (01)
			// 2. An all-FF 32-bit field, then the session and remote capability bitfields
            // 3. Response for application version as { 02, vMajor, vMinor, vPatch }

			addBytes(Byte.valueOf((byte) RESPONSE_CODE)); // messasge Type 01
            addBytes(ByteUtils.unsignedInt2bytes(UnsignedInteger.MAX_VALUE));
			addBytes(ByteUtils.unsignedInt2bytes(getSessionBitfield()));
			addBytes(ByteUtils.unsignedInt2bytes(getRemoteBitfield()));

            AppVersion appVersion = getVersionInfo();
            // Each version part goes out as one byte, so only its low 8 bits are sent.
            addBytes(Byte.valueOf((byte) RESPONSE_VERSION));
            addBytes(Byte.valueOf((byte) appVersion.mMajor));
            addBytes(Byte.valueOf((byte) appVersion.mMinor));
            addBytes(Byte.valueOf((byte) appVersion.mBugfix));
		}
		return super.getBytes();
	}

    /**
     * Inner, not static: it can only be created through a PhoneVersionReply instance.
     */
    public class AppVersion
    {
        int mMajor;
        int mMinor;
        int mBugfix;

        public AppVersion(int major, int minor, int bugfix)
        {
            mMajor = major;
            mMinor = minor;
            mBugfix = bugfix;
        }
    }

}
