package com.elmetor.android.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.elmetor.android.core.PebbleService;
import com.elmetor.android.datalog.model.DataLogSessionRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the data-log records of the watch's own analytics session (the data-log session
 * manager starts it with each record's intent instead of broadcasting it), logs each record as an
 * analytics event and then acknowledges it, as an app does for its own records.
 */
public class WatchAnalytics extends IntentService {

    public WatchAnalytics() {
        super("WatchAnalytics");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sets analytics up if nothing in this process has yet; does nothing otherwise.
        PebbleAnalytics.initialize(getApplicationContext(), false);

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("data_log_uuid", String.valueOf(intent.getSerializableExtra("data_log_uuid")));
        data.put("data_log_timestamp", String.valueOf(intent.getSerializableExtra("data_log_timestamp")));
        data.put("data_log_tag", String.valueOf(intent.getSerializableExtra("data_log_tag")));
        data.put("data_id", intent.getIntExtra(DataLogSessionRecord.COLUMN_DATA_ID, -1));
        // Byte records arrive as Base64 text, integer records as numbers.
        data.put("data", String.valueOf(intent.getExtras().get(DataLogSessionRecord.COLUMN_DATA_OBJECT)));
        PebbleAnalyticsLoggers.logEventToRemoteDeviceInterfaceCollection("watch_analytics", data);

        Intent ack = new Intent("com.elmetor.action.dl.ACK_DATA");
        ack.setClass(this, PebbleService.class);
        ack.putExtra("pbl_data_id", intent.getIntExtra(DataLogSessionRecord.COLUMN_DATA_ID, -1));
        ack.putExtra("data_log_uuid", intent.getSerializableExtra("data_log_uuid"));
        startService(ack);
    }
}
