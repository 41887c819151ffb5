package com.elmetor.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetor.android.comm.Endpoint;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.comm.message.MessageFactory;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.ByteUtils;
import com.google.common.primitives.UnsignedInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PebbleServiceDiagnosticsTest {

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        mWorker.shutdownNow();
        WatchTestSupport.tearDown();
    }

    /** The screens ask for diagnostics off the main thread; the main looper keeps running meanwhile. */
    private <T> T offMainThread(Callable<T> request) throws Exception {
        final Future<T> result = mWorker.submit(request);
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.isDone();
            }
        }));
        return result.get();
    }

    @Test
    public void diagnosticRequestsGoOutAndTheirRepliesAreParsed() throws Exception {
        final StandInWatch watch = WatchTestSupport.connectWatch();
        final byte[] dump = new byte[2500];
        for (int i = 0; i < dump.length; i++) {
            dump[i] = (byte) (i * 7);
        }
        watch.setCoreDump(dump);

        String logs = offMainThread(new Callable<String>() {
            @Override
            public String call() {
                return PebbleService.getInstance().getFlashLogs();
            }
        });
        assertTrue(logs, logs.contains("=== Generation: 0 ===") && logs.contains("received endpoint"));

        String coreDump = offMainThread(new Callable<String>() {
            @Override
            public String call() {
                return PebbleService.getInstance().getCoreDumps();
            }
        });
        assertArrayEquals(dump, Files.readAllBytes(new File(coreDump).toPath()));

        assertEquals("Registry endpoint replied: Write Success", PebbleCommands.sendRegistryMessage("mfg_facmode",
                ByteUtils.int2bytes(0), PebbleProtocol.RegistryType.FACTORY, PebbleProtocol.RegistryCommand.WRITE).get(5, TimeUnit.SECONDS));
        assertArrayEquals(ByteUtils.int2bytes(0), watch.factoryRegistry.get("mfg_facmode"));
        assertEquals("Registry endpoint replied: Read Success", PebbleCommands.sendRegistryMessage("mfg_facmode",
                null, PebbleProtocol.RegistryType.FACTORY, PebbleProtocol.RegistryCommand.READ).get(5, TimeUnit.SECONDS));
        assertEquals("Registry endpoint replied: Invalid or unknown response", PebbleCommands.sendRegistryMessage("no_such_key",
                null, PebbleProtocol.RegistryType.SYSTEM, PebbleProtocol.RegistryCommand.READ).get(5, TimeUnit.SECONDS));

        assertEquals(Integer.valueOf(0x12345678), PebbleCommands.doPing(UnsignedInteger.valueOf(0x12345678)).get(5, TimeUnit.SECONDS));

        PebbleCommands.sendMessage(MessageFactory.getResetMessage());
        assertTrue(watch.awaitReceived(Endpoint.RESET, 1, 5000));
        assertArrayEquals(new byte[] { 0 }, watch.received(Endpoint.RESET).get(0));
    }

    @Test
    public void aWatchWithoutACoreDumpGivesNone() throws Exception {
        WatchTestSupport.connectWatch();

        String coreDump = offMainThread(new Callable<String>() {
            @Override
            public String call() {
                return PebbleService.getInstance().getCoreDumps();
            }
        });
        assertNull(coreDump);
    }
}
