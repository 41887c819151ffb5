package com.elmetor.android.comm.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elmetor.android.util.collections.JsonPebbleDictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AppMessagesTest {

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void aThirdPartyJsonDictionaryGoesOutAsLittleEndianTuplesAndComesBackTheSame() throws Exception {
        // The msg_data of an app.SEND intent, as PebbleService turns it into a push.
        String json = "[{\"key\":1,\"type\":\"uint\",\"length\":1,\"value\":200},"
                + "{\"key\":2,\"type\":\"int\",\"length\":2,\"value\":-2},"
                + "{\"key\":300,\"type\":\"uint\",\"length\":4,\"value\":4000000000},"
                + "{\"key\":4,\"type\":\"string\",\"length\":3,\"value\":\"hi\"},"
                + "{\"key\":5,\"type\":\"bytes\",\"length\":2,\"value\":\"AP8=\"}]";
        UUID uuid = UUID.fromString("01020304-0506-0708-090a-0b0c0d0e0f10");

        PebbleMessage push = AppMessages.getPushMessage(9, uuid, JsonPebbleDictionary.fromJson(json));

        assertArrayEquals(bytes(
                0x00, 0x42, 0x00, 0x30,           // body length, endpoint APP_MESSAGE
                0x01, 0x09,                       // PUSH, transaction id
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                5,                                // tuple count; then key, type, length, value
                1, 0, 0, 0, 2, 1, 0, 200,
                2, 0, 0, 0, 3, 2, 0, 0xFE, 0xFF,
                0x2C, 1, 0, 0, 2, 4, 0, 0x00, 0x28, 0x6B, 0xEE,
                4, 0, 0, 0, 1, 3, 0, 'h', 'i', 0,
                5, 0, 0, 0, 0, 2, 0, 0x00, 0xFF), push.getBytes());
        assertEquals(json, push.dictionaryAsJsonDictionary().toJsonLegacyStyle());
    }
}
