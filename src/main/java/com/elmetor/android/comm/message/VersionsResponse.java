/*
 * Decodes a device's versions reply from a ByteBuffer into an immutable record of firmware,
 * bootloader and board identity, and offers comparisons on firmware versions. The static
 * fromByteBuffer at the bottom drives the parsing. It checks the declared message size, then reads
 * two fixed 47-byte FirmwareVersionInfo records in sequence from the same buffer, followed by a
 * bootloader timestamp, revision and serial strings, and a 6-byte address. Each
 * FirmwareVersionInfo turns its 32-byte tag into a FirmwareVersion through getFromVersionTag,
 * which never returns null. FirmwareVersion adds a suffix tag, tag-aware equality, selectable
 * comparison modes and cached JSON output on top of the numeric Version.
 */
package com.elmetor.android.comm.message;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.Version;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.primitives.UnsignedInteger;

import java.nio.ByteBuffer;

import org.json.JSONObject;

/**
 * Holds one parsed reply; every field is final and set only by the constructor, normally called
 * from fromByteBuffer.
 */
public class VersionsResponse {

	private final FirmwareVersionInfo mNormalFirmwareVersion;
	/**
	 * Absent when the recovery record could not be parsed, because the constructor wraps a null
	 * argument with Optional.fromNullable; getRecoveryFirmwareTag relies on this.
	 */
	private final Optional<FirmwareVersionInfo> mSafeFirmwareVersion;
	private final UnsignedInteger mBootloaderTimestamp;
	private final String mHardwareRevision;
	private final String mSerialNumber;
	/**
	 * Holds the address in the reversed order produced by fromByteBuffer; the getter returns this
	 * same array, so writes through it change this object.
	 */
	private final byte[] mBluetoothDeviceAddress;
	
	public VersionsResponse(FirmwareVersionInfo normalFirmwareVersion, FirmwareVersionInfo safeFirmwareVersion, UnsignedInteger bootloaderTimestamp, String hardwareRevision, String serialNumber, byte[] bluetoothDeviceAddress) {
		super();
		mNormalFirmwareVersion = normalFirmwareVersion;
		mSafeFirmwareVersion = Optional.fromNullable(safeFirmwareVersion);
		mBootloaderTimestamp = bootloaderTimestamp;
		mHardwareRevision = hardwareRevision;
		mSerialNumber = serialNumber;
		mBluetoothDeviceAddress = bluetoothDeviceAddress;
	}
	
	public FirmwareVersionInfo getNormalFirmwareVersionInfo() {
		return mNormalFirmwareVersion;
	}
	
	public Optional<FirmwareVersionInfo> getSafeFirmwareVersionInfo() {
		return mSafeFirmwareVersion;
	}
	
	public UnsignedInteger getBootloaderTimestamp() {
		return mBootloaderTimestamp;
	}
	
	public String getHardwareRevision() {
		return mHardwareRevision;
	}
	
	public String getSerialNumber() {
		return mSerialNumber;
	}
	
	public byte[] getBluetoothDeviceAddress() {
		return mBluetoothDeviceAddress;
	}
	
	public String getBluetoothDeviceAddressAsNormalizedString() {
		String b = "";
		try {
			// Strips every whitespace run from ByteUtils.hexDump's output and upper-cases the
			// rest, so a dump spaced as "ab cd" becomes "ABCD"; any exception leaves the empty
			// string as the result.
			b = ByteUtils.hexDump(mBluetoothDeviceAddress).replaceAll("\\s+", "").toUpperCase();
			b = (null == b ? "" : b);
		} catch(Exception e) { }
		return (b);
	}
	
	public boolean supports(FirmwareVersionInfo.FirmwareVersion v) {
		// True when the normal firmware is at or above v under Version.compareTo; fromByteBuffer
		// never builds a response without a normal firmware record, so this dereference has a
		// value there.
		return (mNormalFirmwareVersion.getFirmwareVersion().compareTo(v) >= 0);
	}
	
	public String getRecoveryFirmwareTag() {
		// Uses "-" as a placeholder when no recovery record was parsed; otherwise returns the tag
		// as read from the device.
		return (mSafeFirmwareVersion.isPresent() ? mSafeFirmwareVersion.get().getFirmwareVersion().getVersionTag() : "-");
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("VersionsResponse");
		sb.append("{mNormalFirmwareVersion=").append(mNormalFirmwareVersion);
		sb.append(", mSafeFirmwareVersion=").append(mSafeFirmwareVersion);
		sb.append(", mBootloaderTimestamp=").append(mBootloaderTimestamp);
		sb.append(", mHardwareRevision='").append(mHardwareRevision).append('\'');
		sb.append(", mSerialNumber='").append(mSerialNumber).append('\'');
		// The address is dumped in its stored, already reversed order.
		sb.append(", mBluetoothMac='").append(ByteUtils.hexDump(mBluetoothDeviceAddress)).append('\'');
		sb.append('}');
		return sb.toString();
	}
	
    public static class FirmwareVersionInfo {

        /**
         * Wire size of one record: 4-byte timestamp, 32-byte tag, 8-byte commit, then one byte
         * each for the recovery flag, hardware platform and metadata version, 47 bytes in total.
         */
        public static final int RESPONSE_SIZE_BYTES = 4 + 32 + 8 + 1 + 1 + 1;
        private static final int EXPECTED_RESPONSE_SIZE = RESPONSE_SIZE_BYTES;

        private final long mTimestamp;
        private final FirmwareVersion mFirmwareVersion;
        private final String mGitCommit;
        private final boolean mIsRecovery;
        private final UnsignedInteger mHardwarePlatform;
        private final UnsignedInteger mMetadataVersion;
        
        private FirmwareVersionInfo(long timestamp, FirmwareVersion firmwareVersion, String gitCommit, boolean isRecovery,
                UnsignedInteger hardwarePlatform, UnsignedInteger metadataVersion) {
            mTimestamp = timestamp;
            mFirmwareVersion = firmwareVersion;
            mGitCommit = gitCommit;
            mIsRecovery = isRecovery;
            mHardwarePlatform = hardwarePlatform;
            mMetadataVersion = metadataVersion;
        }
        
        @Override
        public boolean equals(Object o) {
        	boolean b = false;
        	try {
        		if (!(o instanceof FirmwareVersionInfo))
        			return (b);
        		final FirmwareVersionInfo c = (FirmwareVersionInfo)o;
        		// Compares every field; a null field in either object throws inside the try, and
        		// the result stays false instead of the exception propagating.
        		boolean bb = ((mTimestamp == c.mTimestamp) && (mFirmwareVersion.equals(c.mFirmwareVersion)) && (mGitCommit.equals(c.mGitCommit)) && 
        				(mIsRecovery == c.mIsRecovery) && (mHardwarePlatform.equals(c.mHardwarePlatform)) && (mMetadataVersion.equals(c.mMetadataVersion)));
        		b = bb;
        	}
        	catch(Exception ee) {}
        	return (b);
        }

        public FirmwareVersion getFirmwareVersion() {
            return mFirmwareVersion;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public String getGitCommit() {
            return mGitCommit;
        }

        public boolean isRecovery() {
            return mIsRecovery;
        }

        public UnsignedInteger getHardwarePlatform() {
            return mHardwarePlatform;
        }

        public UnsignedInteger getMetadataVersion() {
            return mMetadataVersion;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("FirmwareVersionInfo");
            sb.append("{mTimestamp=").append(mTimestamp);
            sb.append(", mVersionTag='").append(mFirmwareVersion.getVersionTag()).append('\'');
            sb.append(", mGitCommit='").append(mGitCommit).append('\'');
            sb.append(", mIsRecovery=").append(mIsRecovery);
            sb.append(", mHardwarePlatform=").append(mHardwarePlatform);
            sb.append(", mMetadataVersion=").append(mMetadataVersion);
            sb.append('}');
            return sb.toString();
        }

        public static FirmwareVersionInfo fromByteBuffer(ByteBuffer buf) {
        	FirmwareVersionInfo info = null;
        	// The guard compares the whole buffer's limit against 47, so it is the same test for
        	// both records of a reply; when it fails, null is returned before anything is read.
        	if (buf.limit() < EXPECTED_RESPONSE_SIZE)
                DebugUtils.wlog("PblAndroid", "watch replied with invalid versions response");
            else {
                // hw platform is a uint8_t
            	// version_timestamp is a uint32_t
            	// version_tag is char[32]
            	// version_commit is char[7+1]
            	// is_recovery_firmware is bool
            	
            	// TIME:4B TAG:32B CMT:8B RECOVF:1B HW:1B MD:1B
        		DebugUtils.ilog("PblAndroid", "Firmware Version Info time=4 git=32 gitcomit=8 Recoverf=1 hw=1 md=1");
            	// Logs the raw buffer under the BT debug domain before any field is consumed.
            	DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "VersionBuffer=[" + PebbleUtils.asString(buf) + "]");
            	
                // Fields must be read in exactly this order, since each read follows the previous
                // one in the buffer and reordering would shift every later field; the uint32
                // timestamp is later widened with UnsignedInteger.longValue, so values above
                // Integer.MAX_VALUE stay positive.
                final UnsignedInteger timestamp = ByteUtils.getUint32FromBuffer(buf);
                final String gitTag = ByteUtils.getStringFromBuffer(buf, 32);
                final String gitCommit = ByteUtils.getStringFromBuffer(buf, 8);
                final boolean isRecoveryFirmware = ByteUtils.getBooleanFromBuffer(buf);
                final UnsignedInteger hardwarePlatform = ByteUtils.getUint8FromBuffer(buf);
                final UnsignedInteger metadataVersion = ByteUtils.getUint8FromBuffer(buf);

                // For an empty tag, a tag not starting with 'v', or one whose major number does
                // not parse, getFromVersionTag returns the "v" null version rather than null, so a
                // record is still built.
                FirmwareVersion firmwareVersion = FirmwareVersion.getFromVersionTag(gitTag);
                if (firmwareVersion == null)
                    DebugUtils.elog("PblAndroid", String.format("Remote replied with invalid version tag=<%s>", gitTag));
                else
                    info = new FirmwareVersionInfo(timestamp.longValue(), firmwareVersion, gitCommit, isRecoveryFirmware, hardwarePlatform, metadataVersion);
            }
            return info;
        }


        /**
         * This represents a major.minor.[point] version number set....
         *
         */
        public static class FirmwareVersion
                extends Version {
        	
        	/**
        	 * Lazily filled by toJson and toJsonString; both methods are synchronized, so each
        	 * cache is built once per instance, and an exception resets it to null so that a later
        	 * call retries.
        	 */
        	protected JSONObject mGeneratedCachedJsonRepresentation = null;
        	protected String mGeneratedCachedJsonRepresentationString = null;
        	
            // Kept for comparisons that care about the tag
            private final String mSuffixTag;
            /**
             * The tag exactly as given when built from a string, so "v3.0" stays "v3.0"; otherwise
             * it is generated by versionTag(). equals compares it literally.
             */
            private final String mVersionTag;
            
            public FirmwareVersion(final FirmwareVersion c)
            {
            	// A null source passes null to Version's copy constructor and falls back to an
            	// empty suffix and a generated tag; mSuffixTag is assigned before versionTag()
            	// because that method reads it.
            	super(c);
            	if (null != c)  {
            		this.mSuffixTag = c.mSuffixTag;
            		this.mVersionTag = c.mVersionTag;
            	}
            	else {
            		this.mSuffixTag = "";
            		this.mVersionTag = this.versionTag();
            	}
            }

            public FirmwareVersion(int majorVersion, int minorVersion)
            {
            	// Delegates with a null suffix, which the target constructor turns into an empty
            	// string before generating the tag.
            	this(majorVersion, minorVersion, (String)null);
            }
            
            public FirmwareVersion(int majorVersion, int minorVersion, int pointVersion)
            {
            	this(majorVersion, minorVersion, pointVersion, (String)null);
            }

            public FirmwareVersion(int majorVersion, int minorVersion, String suffixTag)
            {
            	super(majorVersion, minorVersion);
            	this.mSuffixTag = (suffixTag == null ? "" : suffixTag);
            	this.mVersionTag = this.versionTag();
            }
            
            public FirmwareVersion(int majorVersion, int minorVersion, int pointVersion, String suffixTag)
            {
                // The tag is generated from the numbers, for example (3, 1, 2, "beta") gives
                // "v3.1.2-beta" and a null suffix gives "v3.1.2".
                super(majorVersion, minorVersion, pointVersion);
            	this.mSuffixTag = (suffixTag == null ? "" : suffixTag);
            	this.mVersionTag = this.versionTag();
            }

            public FirmwareVersion(String versionTag, int majorVersion, int minorVersion, int pointVersion) {
                // Keeps the given tag verbatim and derives the suffix from the text after the
                // first '-', so "v2.9.1-beta3" yields "beta3"; the numbers are not checked against
                // the tag.
                super(majorVersion, minorVersion, pointVersion);
                this.mVersionTag = versionTag;
                this.mSuffixTag = suffixTagFromVersionTag(versionTag);
            }

            public static FirmwareVersion getNULLVersion() {
                // Builds a fresh "v" 0.0.0 instance on each call; suffixTagFromVersionTag finds no
                // '-' in "v" and gives an empty suffix.
                return (new FirmwareVersion("v", 0, 0, 0));
            }
            
            public boolean isNullVersion() {
                // Ignores the point number, so 0.0.5 also counts as a null version;
                // isUnknownVersion is stricter and also requires the tag "v" and point 0.
                return (major == 0 && minor == 0);
            }
            
            // +   <<this>> ==   c :  0
            // + ( <<this>> >    c) :  1
            // + ( <<this>> <    c) : -1
			public int heuristicCompareTo(final FirmwareVersion o) 
			{
				return (this.heuristicCompareTo(o, CompareHeuristicE.IgnoreTag));
			}

			/**
			 * Returns 1 when o is null, so a missing version sorts below this one; cmpType must
			 * not be null because its equals is called. Rely only on the sign, since the
			 * FullLiteral tie-break returns String.compareTo's difference between the suffixes.
			 */
			public int heuristicCompareTo(final FirmwareVersion o, final CompareHeuristicE cmpType) 
			{
				int cv = 0;
				if (null == o) {
					cv = 1;
				}
				else if (cmpType.equals(CompareHeuristicE.IgnoreTag) || cmpType.equals(CompareHeuristicE.Default) || cmpType.equals(CompareHeuristicE.FullLiteral)) {
					cv = super.compareTo(o);
                    // FullLiteral breaks a numeric tie by comparing suffixes lexically: "" sorts
                    // before any suffix, and "beta10" sorts before "beta9" because '1' precedes
                    // '9'.
                    if ((0 == cv) && (cmpType.equals(CompareHeuristicE.FullLiteral)))
                    	cv = this.mSuffixTag.compareTo(o.mSuffixTag);
				}
				// All which follow here ignore tags in either string!!!
				else if (cmpType.equals(CompareHeuristicE.MajorOnly)) {
					cv = super.compareMajor(o);
				}
				else if (cmpType.equals(CompareHeuristicE.MinorOnly)) {
					cv = super.compareMinor(o);
				}
				else if (cmpType.equals(CompareHeuristicE.MajorAndMinorOnly))
				{
					// Major decides unless it is equal, then minor decides: 3.1 against 2.9 is
					// settled by major, 3.1 against 3.4 by minor.
					int cvma = super.compareMajor(o);
					cv = super.compareMinor(o);
					cv = (0 != cvma ? cvma : cv);
				}
				else 	// all else probably ends up here....
					cv = super.compareTo(o);
				return (cv);
			}
			

	        @Override
	        public boolean equals(Object o) {
	        	boolean b = false;
	        	try {
	        		if (!(o instanceof FirmwareVersion))
	        			return (b);
	        		FirmwareVersion c = (FirmwareVersion)o;
	        		// Tags are compared as strings, so "v3.0" and "v3.0.0" parsed from text are
	        		// unequal even though both hold 3.0.0; any exception yields false.
	        		boolean sameTag = (mVersionTag == null ? c.mVersionTag == null : mVersionTag.equals(c.mVersionTag));
	        		boolean bb = (sameTag && super.compareTo((Version)o) == 0);
	        		b = bb;
	        	}
	        	catch(Exception ee) {}
	        	return (b);
	        }
	        
            // A little special case code....
            public boolean isUnknownVersion() {
                // True only for an instance shaped like the one getNULLVersion builds.
                return (((null != mVersionTag) && (mVersionTag.equals("v")) && (0 == major) && (0 == minor) && (0 == getPointVersion())));
            }

            public String versionTag() {
            	return (this.versionTag(true));	// always include the point version
            }

            /**
             * With doAnsi true the point always appears, as 0 when absent; with false it appears
             * only when Version holds one. A non-empty suffix is appended after '-'. The method
             * reads mSuffixTag, so constructors must set that field before calling it.
             */
            public String versionTag(boolean doAnsi) {
            	// the non-strict form includes the point version only when it is set
            	String versionTag = "v" + getMajorVersion() + "." + getMinorVersion() +
            	(doAnsi ? "." + getPointVersion() : (point.isPresent() ? "." + getPointVersion() : "")) +
                (mSuffixTag.isEmpty() ? "" : "-" + mSuffixTag);
            	return (versionTag);
            }

            public static String suffixTagFromVersionTag(final String versionTag) {
                String tag = "";
                try {
                    // Takes the piece between the first and second '-', trimmed, so "v1.0-rc1"
                    // gives "rc1" and "v1.0-a-b" gives "a"; with no '-' the index throws, is
                    // caught, and the result is empty, and a null tag ends the same way.
                    String[] split = versionTag.split("-");
                    tag = split[1].trim();
                }
                catch(Exception e) { }
                return tag;
            }

            /**
             * Always returns an object. An unparseable minor or point becomes 0 but still builds a
             * version. For example, "v2.9.1-beta3" gives 2, 9, 1 with the whole string as its tag,
             * "v3" gives the null version, and "v3.x" gives 3.0.0 tagged "v3.x".
             */
            public static FirmwareVersion getFromVersionTag(final String versionTag) {

                FirmwareVersion firmwareVersion = getNULLVersion();
                
                if (Strings.isNullOrEmpty(versionTag))
                    return (firmwareVersion);

                if (versionTag.charAt(0) != 'v')
                    return (firmwareVersion);

                // Always return an object
                String[] versionAndSuffixComponents = {};
                String[] versionComponents = {};
                int majorVersion, minorVersion, pointVersion;
                majorVersion = minorVersion = pointVersion = 0;
                try {
                    versionAndSuffixComponents = versionTag.split("-");	// allows funky-suffix to get tacked on in some places...
                }
                catch(Exception e) {
                    DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag);
                    return (firmwareVersion);
                }
                
                if (versionAndSuffixComponents.length < 1) {
                    DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag);
                } 
                else {
                    // substring(1) drops the 'v' checked above, and only the text before the first
                    // '-' is split on literal dots into numbers.
                    versionComponents = versionAndSuffixComponents[0].substring(1).split("\\.");
                    // Leaving this branch keeps firmwareVersion as the null version assigned at
                    // the top.
                    if (versionComponents.length < 2) {
                        DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag);
                    } 
                    else {
                        try {
                            majorVersion = Integer.parseInt(versionComponents[0]);
                        }
                        catch(NumberFormatException nfe) {
                            DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag, nfe);
                            return (firmwareVersion);
                        }
                        try {
                            minorVersion = Integer.parseInt(versionComponents[1]);
                        }
                        catch(NumberFormatException nfe) {
                        	// don't fail...
                            DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag, nfe);
                        }

                        // NB-- if we are still here, we at least have a major & minor version....

                        // Now for point	    		
                        if (versionComponents.length > 2) {
                            try {
                                pointVersion = Integer.parseInt(versionComponents[2]);
                            }
                            catch(NumberFormatException  nfe) {
                                // don't fail
                                DebugUtils.elog("PblAndroid", "could not parse version: " + versionTag, nfe);
                            }
                        }
                        // The given tag string is kept rather than regenerated, so its suffix and
                        // formatting survive.
                        firmwareVersion = new FirmwareVersion(versionTag, majorVersion, minorVersion, pointVersion);
                    }
                }
                return (firmwareVersion);
            }

            public String getVersionTag() {
                return mVersionTag;
            }

            public int getMajorVersion() {
                return major;
            }

            public int getMinorVersion() {
                return minor;
            }

            public int getPointVersion() {
                // An absent point reads as 0.
                return point.or(0);
            }

			/**
			 * Selects the rule in heuristicCompareTo; IgnoreTag and Default behave the same there,
			 * and __INVALID__ falls through to Version's ordering.
			 */
			public enum CompareHeuristicE {
				__INVALID__,
				MajorOnly,
				MinorOnly,
				MajorAndMinorOnly,
				IgnoreTag,
				Default,
				FullLiteral
			}
			
			/// <summary>
			/// toString()
			/// Returns the strict version tag of this object.
			/// </summary>
			/// <returns>
			/// The version tag
			/// </returns>
			@Override
			public String toString() {
				return (this.versionTag());			
			}
			/// <summary>
			/// ToJsonString()
			/// Converts everything above this class in the hierarchy, as well as specifics to the object to a
			/// locally described Javascript/JSON string.  This representation is used other places for
			/// brokering (think serialization) of the object....
			/// </summary>
			/// <returns>
			/// A JSON printable string
			/// </returns>
			@Override
			public synchronized String toJsonString() {
	            String jsonOutput = "";
	            try {
	            	// The string is cached separately from the JSONObject, so it reflects the
	            	// object as it was on the first successful call; on failure the cache is
	            	// cleared and Constants' empty JSON text is returned.
	            	if (null == this.mGeneratedCachedJsonRepresentationString)
	            		this.mGeneratedCachedJsonRepresentationString = this.toJson().toString();
	                jsonOutput = this.mGeneratedCachedJsonRepresentationString;
	            } 
	            catch (Exception e) {
	            	this.mGeneratedCachedJsonRepresentationString = null;
	                jsonOutput = Constants.EmptyJsonObjectString();
	            }
	            return (jsonOutput);
			}

			/// <summary>
			/// toJson()
			/// Converts everything above this class in the hierarchy, as well as specifics to the object to a
			/// locally described Javascript/JSON object.  
			/// </summary>
			/// <returns>
			/// A JSON representation of the object
			/// </returns>
			@Override
			public synchronized JSONObject toJson() {
				try 
				{
					// Built once from Version's JSON plus class, suffix and tag entries; the
					// cached object itself is returned, so a caller that puts into it changes
					// later toJson results but not an already cached string.
					if (null == this.mGeneratedCachedJsonRepresentation) {
						this.mGeneratedCachedJsonRepresentation = super.toJson();
						this.mGeneratedCachedJsonRepresentation.put("class", this.getClass().getCanonicalName());
						this.mGeneratedCachedJsonRepresentation.put("generated_suffix_tag", (mSuffixTag == null ? "" : mSuffixTag));
						this.mGeneratedCachedJsonRepresentation.put("generated_version_tag", (mVersionTag == null ? "" : mVersionTag));
					}
					return (this.mGeneratedCachedJsonRepresentation);
				}
				catch(Exception e) { 
					// Clearing the cache makes the next call rebuild the object from scratch
					// instead of returning a half-filled one.
					this.mGeneratedCachedJsonRepresentation = null;
					return (Constants.EmptyJsonObject()); 
				}
			}


        }
    }

    public static VersionsResponse fromByteBuffer(int messageSize, ByteBuffer buf) {
    	// The 126 is compared only with the caller-supplied messageSize, not with the buffer; a
    	// shorter message returns null before anything is read.
    	int expectedSize = 126;
    	VersionsResponse response = null;
        if (messageSize < expectedSize) {
            DebugUtils.wlog("PblAndroid", String.format("Received an invalid VersionsResponse; expected >=%dB response, received %dB", expectedSize, messageSize));
            return null;
        }

        // Without a parsable normal record there is no response at all, whereas the recovery
        // record may be missing.
        FirmwareVersionInfo normalFirmware = FirmwareVersionInfo.fromByteBuffer(buf);
        if (normalFirmware == null)
            return null;

        // A null here becomes an absent Optional in the constructor.
        FirmwareVersionInfo recoveryFirmware = FirmwareVersionInfo.fromByteBuffer(buf);
        UnsignedInteger bootloaderTimestamp = ByteUtils.getUint32FromBuffer(buf);
        // Fixed widths follow the two records and the 4-byte bootloader timestamp: 9 bytes of
        // revision, 12 of serial and 6 of address.
        String boardRevision = ByteUtils.getStringFromBuffer(buf, 9);
        String serialNumber = ByteUtils.getStringFromBuffer(buf, 12);
        final byte[] bluetoothMac = ByteUtils.getBytesFromBuffer(buf, 6);
        
        // The address arrives in reverse byte order
        for(int f = 0, b = bluetoothMac.length-1; f < b; f++, b--) {
        	// Swaps from both ends toward the middle, in place on the array the response keeps: 11
        	// 22 33 44 55 66 becomes 66 55 44 33 22 11 after three swaps.
        	byte t = bluetoothMac[f];
        	bluetoothMac[f] = bluetoothMac[b];
        	bluetoothMac[b] = t;
        }

        response = new VersionsResponse(normalFirmware, recoveryFirmware, bootloaderTimestamp, boardRevision, serialNumber, bluetoothMac);
        return (response);
    }

}
