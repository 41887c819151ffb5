package com.elmetor.android.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PutBytesClientTest {

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
    }

    @Test
    public void shortReadsAreSentAsChunksAndCommittedWithTheCrcOfAllOfThem() throws Exception {
        StandInWatch watch = WatchTestSupport.connectWatch();
        byte[] data = new byte[4501];
        new Random(7).nextBytes(data);
        // The stream gives at most 1999 bytes a read, so the chunks break words apart.
        InputStream in = new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b) {
                return read(b, 0, 1999);
            }
        };
        final List<Integer> progress = new ArrayList<Integer>();
        final PutBytesClient client = new PutBytesClient(PebbleProtocol.PutBytesObject.FILE, 0, data.length, in,
                new PebblePreferences(RuntimeEnvironment.getApplication())) {
            @Override
            protected void updateProgress(int done, int max) {
                progress.add(done);
            }

            @Override
            protected void done() {
            }
        };
        client.startTransfer();
        WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return client.isDone();
            }
        });

        // The watch ACKs the commit only when the CRC matches the bytes it got.
        assertTrue(client.isComplete());
        List<byte[]> frames = watch.received(Endpoint.PUT_BYTES);
        assertEquals(5, frames.size());
        ByteArrayOutputStream put = new ByteArrayOutputStream();
        for (byte[] frame : frames.subList(1, 4)) {
            assertEquals(PebbleProtocol.PutBytesCommand.PUT.getId(), frame[0]);
            put.write(frame, 9, frame.length - 9);
        }
        assertArrayEquals(data, put.toByteArray());
        assertEquals(PebbleProtocol.PutBytesCommand.COMMIT.getId(), frames.get(4)[0]);
        assertEquals(Arrays.asList(1999, 3998, 4501, 1), progress);
    }
}
