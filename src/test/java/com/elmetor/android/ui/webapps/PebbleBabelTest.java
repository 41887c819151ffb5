package com.elmetor.android.ui.webapps;

import static org.junit.Assert.assertEquals;

import com.elmetor.android.comm.message.PebbleMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PebbleBabelTest {

    /** The tuples of a binary dictionary, each as its bytes in hex, in no order. */
    private static Set<String> tuples(byte[] dictionary, int offset) {
        ByteBuffer b = ByteBuffer.wrap(dictionary, offset, dictionary.length - offset).order(ByteOrder.LITTLE_ENDIAN);
        Set<String> set = new HashSet<String>();
        for (int n = b.get(); n > 0; n--) {
            int start = b.position();
            b.position(start + 5);
            b.position(start + 7 + b.getShort());
            set.add(Arrays.toString(Arrays.copyOfRange(dictionary, start, b.position())));
        }
        return set;
    }

    @Test
    public void aWatchappDictionaryBecomesNamedJsonAndGoesBackAsTheSameTuples() throws Exception {
        UUID app = UUID.fromString("11111111-2222-3333-4444-555555555555");
        PebbleBabel babel = new PebbleBabel(app);
        babel.addAppMappings(new JSONObject("{\"keys\":{\"count\":3,\"name\":4,\"raw\":5}}"));
        // As a watchapp pushes them: int32 count = -7, cstring name = "hi", bytes raw = 01 FF
        byte[] fromWatch = { 3,
                3, 0, 0, 0, 3, 4, 0, (byte) 0xF9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                4, 0, 0, 0, 1, 3, 0, 'h', 'i', 0,
                5, 0, 0, 0, 0, 2, 0, 1, (byte) 0xFF };

        JSONObject json = babel.translateToJsonObject(null, fromWatch);
        assertEquals(-7, json.getInt("count"));
        assertEquals("hi", json.getString("name"));
        assertEquals(2, json.getJSONArray("raw").length());

        PebbleMessage toWatch = babel.translateToAppMessage(app.toString(), json.toString());
        // frame header 4, PUSH and transaction id 2, uuid 16
        assertEquals(tuples(fromWatch, 0), tuples(toWatch.getBytes(), 22));
    }
}
