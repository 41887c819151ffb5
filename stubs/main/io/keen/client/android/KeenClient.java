// Stand-in for the old io.keen.client.android analytics client's KeenClient (not served here). It
// records the events it is given (with the global properties added, and in the log) and
// "uploads" them nowhere: upload only drops the recorded events and reports success.
package io.keen.client.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import io.keen.client.android.exceptions.KeenException;
import io.keen.client.android.exceptions.KeenInitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeenClient {

    private static final String TAG = "KeenClient";

    private static KeenClient sClient;

    private final String mProjectId;
    private Map<String, Object> mGlobalProperties;
    private GlobalPropertiesEvaluator mGlobalPropertiesEvaluator;
    private boolean mActive = true;
    /** Recorded events by collection. */
    private final Map<String, List<Map<String, Object>>> mEvents = new HashMap<String, List<Map<String, Object>>>();

    private KeenClient(String projectId) {
        mProjectId = projectId;
    }

    /** Makes the client that client() returns from now on; readKey is not used. */
    public static synchronized void initialize(Context context, String projectId, String writeKey, String readKey)
            throws KeenInitializationException {
        if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(writeKey)) {
            throw new KeenInitializationException("Project id and write key are required");
        }
        sClient = new KeenClient(projectId);
    }

    /** null until initialize has run. */
    public static synchronized KeenClient client() {
        return sClient;
    }

    public synchronized void setGlobalProperties(Map<String, Object> globalProperties) {
        mGlobalProperties = globalProperties;
    }

    public synchronized void setGlobalPropertiesEvaluator(GlobalPropertiesEvaluator evaluator) {
        mGlobalPropertiesEvaluator = evaluator;
    }

    public synchronized void setActive(boolean active) {
        mActive = active;
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    /**
     * Records the event with the global properties added; the evaluator's properties win over the
     * fixed ones, and the event's own over both. Ignored while inactive.
     */
    public synchronized void addEvent(String eventCollection, Map<String, Object> event) throws KeenException {
        if (TextUtils.isEmpty(eventCollection)) {
            throw new KeenException("An event collection name is required");
        }
        if (!mActive) {
            return;
        }
        Map<String, Object> recorded = new HashMap<String, Object>();
        if (mGlobalProperties != null) {
            recorded.putAll(mGlobalProperties);
        }
        if (mGlobalPropertiesEvaluator != null) {
            recorded.putAll(mGlobalPropertiesEvaluator.getGlobalProperties(eventCollection));
        }
        recorded.putAll(event);
        if (!mEvents.containsKey(eventCollection)) {
            mEvents.put(eventCollection, new ArrayList<Map<String, Object>>());
        }
        mEvents.get(eventCollection).add(recorded);
        Log.i(TAG, mProjectId + "/" + eventCollection + ": " + event);
    }

    /** Nothing is sent anywhere: the recorded events are dropped and callback is told it is done. */
    public void upload(UploadFinishedCallback callback) {
        synchronized (this) {
            Log.i(TAG, "upload: events of " + mEvents.keySet() + " (not sent anywhere)");
            mEvents.clear();
        }
        if (callback != null) {
            callback.callback();
        }
    }
}
