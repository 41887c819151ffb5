package com.elmetor.android.comm.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elmetor.android.comm.message.VersionsResponse.FirmwareVersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VersionsResponseTest {

    private static void block(ByteBuffer b, int timestamp, String tag, String commit, int recovery, int hardware) {
        b.putInt(timestamp).put(Arrays.copyOf(tag.getBytes(), 32)).put(Arrays.copyOf(commit.getBytes(), 8))
                .put((byte) recovery).put((byte) hardware).put((byte) 1);
    }

    @Test
    public void readsBothFirmwareBlocksAndTheDeviceFields() {
        // Big-endian, after the status byte: normal and recovery firmware, bootloader timestamp,
        // board revision char[9], serial char[12], Bluetooth address reversed.
        ByteBuffer b = ByteBuffer.allocate(125);
        block(b, 1400000000, "v2.2.0-beta3", "a1b2c3d", 0, 6);
        block(b, 1380000000, "v1.5.5", "0f0f0f0", 1, 6);
        b.putInt(1357000000).put(Arrays.copyOf("v1_5".getBytes(), 9)).put("Q102345ABCDE".getBytes())
                .put(new byte[] { 0x56, 0x34, 0x12, (byte) 0xE9, 0x17, 0x00 });
        b.flip();

        VersionsResponse r = VersionsResponse.fromByteBuffer(126, b);

        FirmwareVersionInfo normal = r.getNormalFirmwareVersionInfo();
        assertEquals(1400000000L, normal.getTimestamp());
        assertEquals("v2.2.0-beta3", normal.getFirmwareVersion().getVersionTag());
        assertEquals(2, normal.getFirmwareVersion().getMajorVersion());
        assertEquals(2, normal.getFirmwareVersion().getMinorVersion());
        assertEquals("a1b2c3d", normal.getGitCommit());
        assertFalse(normal.isRecovery());
        assertEquals(6, normal.getHardwarePlatform().intValue());
        assertEquals("v1.5.5", r.getRecoveryFirmwareTag());
        assertEquals(1357000000L, r.getBootloaderTimestamp().longValue());
        assertEquals("v1_5", r.getHardwareRevision());
        assertEquals("Q102345ABCDE", r.getSerialNumber());
        assertEquals("0017E9123456", r.getBluetoothDeviceAddressAsNormalizedString());

        assertNull(VersionsResponse.fromByteBuffer(125, ByteBuffer.allocate(125)));
    }
}
