package com.elmetor.android.comm.message;

import static org.junit.Assert.assertTrue;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.stubs.StandInWatch;
import com.elmetor.android.stubs.StandInWebServer;
import com.elmetor.android.testsupport.WatchTestSupport;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class DebugStatsMessageResponseBodyTest {

    private final StandInWebServer mServer = new StandInWebServer();

    @After
    public void tearDown() {
        WatchTestSupport.tearDown();
        mServer.stop();
    }

    @Test
    public void theWatchsStatsAreNamedFromTheStatsSetting() throws Exception {
        mServer.start().setStatNames(StandInWatch.STAT_NAMES);
        new PebblePreferences().setStringData(WebservicesConstants.PREF_KEY_DEBUG_STATS_URL, mServer.baseUrl() + "/stats.json");
        WatchTestSupport.connectWatch();

        // The screens ask for the stats off the main thread.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        final Future<String> stats = worker.submit(new Callable<String>() {
            @Override
            public String call() {
                return PebbleService.getInstance().getDebugStats();
            }
        });
        assertTrue(WatchTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return stats.isDone();
            }
        }));
        worker.shutdown();

        for (String name : StandInWatch.STAT_NAMES) {
            assertTrue(stats.get(), stats.get().contains(name + ","));
        }
        assertTrue(mServer.requests.contains("GET /stats.json"));
    }
}
