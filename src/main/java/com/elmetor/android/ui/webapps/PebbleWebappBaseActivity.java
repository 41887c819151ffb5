/*
 * Base activity for the screens that host webapps, built around Android intents that carry JSON
 * parameter strings. Static helpers build "open" and "close/kill" intents, stamp each with the
 * current launch counter and start the UI or no-UI webapp activity. The activity reads those
 * extras in onCreate and onNewIntent and hands them to the abstract handlers, close before open.
 * As PebbleApplication's list operator, operatingUnderLock runs queries, list edits, lifecycle
 * forwarding and explicit kills on the run-host list it is given under that lock. A
 * connection-state receiver is registered in onResume and unregistered in onPause or onDestroy.
 */
package com.elmetor.android.ui.webapps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.ui.BaseAbstractFragmentActivity;
import com.elmetor.android.ui.webapps.builtins.BlankApp;
import com.elmetor.android.ui.webapps.builtins.NoUiBlankApp;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PebbleWebappBaseActivity extends BaseAbstractFragmentActivity implements
        PebbleApplication.IWebappRunHostListOperator
{

    /// globals
    //////////////////////////////////////////////////////////////////////////

    public static final boolean USE_LOG_REPEATER = true;


    /**
     * Intent extra key for the "open" parameters: a JSON object string holding webappObject,
     * loadUrlString, useBootstrapScripts, requestedByClientId and quietLaunch, plus
     * appInfoJsonUrlString for no-UI launches.
     */
    public static final String PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS =
            "PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS";
    /**
     * Intent extra key for the "close/kill" parameters: a JSON object string whose
     * targetClientUuidString is either one UUID string or a JSON array of them, with an optional
     * requestedByClientId.
     */
    public static final String PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS =
            "PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS";




    // fields
    //////////////////////////////////////////////////////////////////////////

    private static final String PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER =
            "PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER";

    /**
     * A distinct boxed Long (new Long, not the cached valueOf instance) that serves both as the
     * value 0 added to the addend and as the monitor guarding sLaunchCountCurrentAddend.
     */
    private static final Long sLaunchCountBase = new Long(0L);
    /**
     * Counts onCreate calls across all instances of every subclass; read and written only inside
     * synchronized (sLaunchCountBase).
     */
    private static long sLaunchCountCurrentAddend = 0L;


    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();

    protected Timer mSceneSwitchDelayTimer = null;

    protected Button mNavButtonPrevious = null;
    protected Button mNavButtonNext = null;


    /**
     * Receivers currently registered with LocalBroadcastManager; created in onCreate so it exists
     * before the first onResume adds to it, and emptied by unregisterBroadcastReceivers.
     */
    private List<BroadcastReceiver> mActiveBroadcastReceivers;

    /**
     * Set true by onPause and onSaveInstanceState, false by onResume and onDestroy.
     */
    private boolean isPaused;



    // API
    //////////////////////////////////////////////////////////////////////////


    public static void LogSimpleDebug(final String composed)
    {
        // This overload passes the text straight through without String.format, so a message
        // containing a percent sign is logged as is.
        DebugUtils.dlog(PebbleWebappBaseActivity.class.getSimpleName(), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }
    public static void LogSimpleDebug(final String format, final Object... args)
    {
        // Unlike the single-string overload, the text is a format string here, so a literal
        // percent sign must be written as %% or String.format throws.
        final String composed = String.format(format, args);

        DebugUtils.dlog(PebbleWebappBaseActivity.class.getSimpleName(), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }
    public static void LogSimpleDebug(final Activity source, final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        // A null source still logs, tagged "[unknown]" instead of a class name; the other
        // Activity-taking overloads below do the same at info, warn and error level.
        DebugUtils.dlog(((source == null) ? "[unknown]" : source.getClass().getSimpleName()), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }


    public static void LogSimpleInfo(final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        // Same composition as the debug variant, routed to DebugUtils.ilog at info level.
        DebugUtils.ilog(PebbleWebappBaseActivity.class.getSimpleName(), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }
    public static void LogSimpleInfo(final Activity source, final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        DebugUtils.ilog(((source == null) ? "[unknown]" : source.getClass().getSimpleName()), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }


    public static void LogSimpleWarn(final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        // Warn-level counterpart, routed to DebugUtils.wlog.
        DebugUtils.wlog(PebbleWebappBaseActivity.class.getSimpleName(), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }
    public static void LogSimpleWarn(final Activity source, final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        DebugUtils.wlog(((source == null) ? "[unknown]" : source.getClass().getSimpleName()), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }


    public static void LogSimpleError(final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        // Error-level counterpart, routed to DebugUtils.elog.
        DebugUtils.elog(PebbleWebappBaseActivity.class.getSimpleName(), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }
    public static void LogSimpleError(final Activity source, final String format, final Object... args)
    {
        final String composed = String.format(format, args);

        DebugUtils.elog(((source == null) ? "[unknown]" : source.getClass().getSimpleName()), composed);

        if(USE_LOG_REPEATER) HttpServerResponders.logRepeater(composed, true);
    }






    /**
     * Starts the web-UI webapp activity with no extras, so neither abstract handler runs.
     * CLEAR_TOP brings an existing instance in the task to the front and removes the activities
     * above it, instead of stacking a new copy.
     */
    public static void beginSequence(final Activity baseActivity)
    {
        Intent oneTimeIntentToPebbleWebappActivity = new Intent(baseActivity,
                PebbleWebUiWebappActivity.class);

        oneTimeIntentToPebbleWebappActivity
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        baseActivity.startActivity(oneTimeIntentToPebbleWebappActivity);
    }
    /**
     * Variant for callers with no Activity; starting an activity from the application context
     * needs FLAG_ACTIVITY_NEW_TASK, which is set here.
     */
    public static void beginSequenceViaSystemContext()
    {
        Intent oneTimeIntentToPebbleWebappActivity = new Intent(PebbleApplication.getAppContext(),
                PebbleWebUiWebappActivity.class);

        oneTimeIntentToPebbleWebappActivity
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PebbleApplication.getAppContext().startActivity(oneTimeIntentToPebbleWebappActivity);
    }



    /**
     * Reads the counter without changing it; the intent helpers stamp this value so a receiving
     * instance can compare it with its own launch number.
     */
    public static long getCurrentLaunchCounter()
    {
        synchronized (sLaunchCountBase) {
            return (sLaunchCountBase + sLaunchCountCurrentAddend);
        }
    }
    /**
     * Post-increment, so the value returned is the one before the bump: starting from addend 0,
     * the first call returns 0 and leaves 1, and getCurrentLaunchCounter then reports 1.
     */
    public static long countNewLaunch()
    {
        synchronized (sLaunchCountBase) {
            return (sLaunchCountBase + (sLaunchCountCurrentAddend++));
        }
    }



    protected void onCreateWithView(final Bundle savedInstanceState){}



    /**
     * Takes this instance's launch number before anything else, then processes the launching
     * intent's extras and finally registers itself with JsKit. The registration therefore sees an
     * instance whose close/open handlers have already run.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        // ordering note: this MUST be first!
        final long thisLaunchNumber = countNewLaunch();


        // Base-class setup runs after the counter bump, so anything super.onCreate triggers
        // already sees the incremented count.
        super.onCreate(savedInstanceState);



        // Must be created here, before onResume calls registerBroadcastReceivers, which appends to
        // it.
        mActiveBroadcastReceivers = new ArrayList<BroadcastReceiver>();





        // check for intent data
        final Intent launchingIntent = this.getIntent();

        try {
            // A missing extra reads as 0. Trace: after one earlier creation the addend is 1, a
            // helper stamps 1 on its intent, and the new instance draws launch number 1, so 1 < 1
            // is false and nothing is logged. An intent stamped before further creations carries a
            // smaller number and is logged.
            final long storedLaunchCounter = launchingIntent.getLongExtra(
                    PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER, 0
            );

            // A stale counter is only logged; the extras below are still processed as usual.
            if(storedLaunchCounter < thisLaunchNumber) {
                PebbleWebappBaseActivity.LogSimpleDebug(
                        this, String.format(
                                "old launch counter: stored = %d , this class is at = %d",
                                storedLaunchCounter,
                                thisLaunchNumber)
               );
            }
        }
        catch(NullPointerException suppressed) {}


        // Both extras are read independently, so one intent can request a close and an open
        // together.
        String createWebappParams = null;
        String closeKillWebappParams = null;

        try {
            createWebappParams = launchingIntent.getStringExtra(
                    PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS);
        }
        catch(NullPointerException suppressed) {}
        try {
            closeKillWebappParams = launchingIntent.getStringExtra(
                    PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS);
        }
        catch(NullPointerException suppressed) {}




        // Close/kill is handled before open, so an intent carrying both first tears down its
        // targets and only then launches.
        if(closeKillWebappParams != null)
        {
            onCloseKillWebappIntent(launchingIntent, closeKillWebappParams);
        }

        if(createWebappParams != null)
        {
            onNewWebappCreationIntent(launchingIntent, createWebappParams);
        }






        // Registration with JsKit comes after the handlers so it reflects any kills or launches
        // this intent requested.
        JsKit.jsKitAccess().newPebbleWebappBaseActivityInstanceCreated(this);


        LogSimpleDebug("+++++++++++++++++ onCreate");
    }


    /**
     * Runs when an already running instance is relaunched, for example through CLEAR_TOP. It
     * applies the same close-then-open dispatch as onCreate but skips the launch-counter check. It
     * does not call setIntent, so getIntent still returns the original launching intent.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        LogSimpleDebug("+++++++++++++++++ onNewIntent");



        String createWebappParams = null;
        String closeKillWebappParams = null;

        try {
            closeKillWebappParams = intent.getStringExtra(
                    PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS);
        }
        catch(NullPointerException suppressed) {}
        try {
            createWebappParams = intent.getStringExtra(
                    PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS);
        }
        catch(NullPointerException suppressed) {}


        if(closeKillWebappParams != null)
        {
            onCloseKillWebappIntent(intent, closeKillWebappParams);
        }

        if(createWebappParams != null)
        {
            onNewWebappCreationIntent(intent, createWebappParams);
        }

    }


    /**
     * Receives the raw close/kill JSON string from either onCreate or onNewIntent;
     * extractTargetUuidsFromKillIntentData can turn it into target UUIDs.
     */
    protected abstract boolean onCloseKillWebappIntent(final Intent intentBeingReceived,
                                                       final String receivedParams);


    /**
     * Receives the raw open JSON string built by createNewWebapp or createNewNoUiWebapp, or edited
     * by modifyIntentWithRequestedByClientUuid.
     */
    protected abstract boolean onNewWebappCreationIntent(final Intent intentBeingReceived,
                                                         final String receivedParams);





    /**
     * Convenience overload that launches with quietLaunch false.
     */
    public static synchronized void createNewWebapp(final Context launchingContext,
                                                    final String loadThisUrlString,
                                                    final String requestedByClientId,
                                                    final boolean useBootstrapScripts)
    {
        createNewWebapp(launchingContext, loadThisUrlString, requestedByClientId,
                useBootstrapScripts, false);
    }
    /**
     * Builds the open parameters for a BlankApp in PebbleWebUiWebappActivity. Example: url null,
     * client "abc", bootstrap true, quiet false gives {"webappObject":"<BlankApp canonical
     * name>","loadUrlString":"","useBootstrapScripts":true,"requestedByClientId":"abc","quietLaunch":false}.
     * A null requestedByClientId leaves that key out, because org.json's put with a null value
     * removes the mapping.
     */
    public static synchronized void createNewWebapp(Context launchingContext,
                                                    final String loadThisUrlString,
                                                    final String requestedByClientId,
                                                    final boolean useBootstrapScripts,
                                                    final boolean quietLaunch)
    {
        // The target class is fixed; launchingContext only decides who starts it and whether
        // NEW_TASK is needed.
        final Intent intentToNewBlankWebapp = new Intent(PebbleApplication.getAppContext(),
                PebbleWebUiWebappActivity.class);



        String paramsString;

        try {
            JSONObject json = new JSONObject();

            json.put("webappObject",            BlankApp.class.getCanonicalName());
            json.put("loadUrlString",           (loadThisUrlString == null) ? "" : loadThisUrlString);
            json.put("useBootstrapScripts",     useBootstrapScripts);
            json.put("requestedByClientId",     requestedByClientId);
            json.put("quietLaunch",             quietLaunch);

            paramsString = json.toString();
        }
        catch(Exception jsonError) {
            // If building the JSON fails, the launch still goes ahead with whatever
            // Constants.EmptyJsonObjectString supplies, so the receiver gets parameters without
            // any keys.
            paramsString = Constants.EmptyJsonObjectString();
        }


        intentToNewBlankWebapp.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS,
                paramsString);
        // Stamps the counter without incrementing it; the receiving onCreate does the increment.
        intentToNewBlankWebapp.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER,
                getCurrentLaunchCounter());
        // With no context the application context is used, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting from a non-Activity context. A supplied context
        // leaves the flags untouched.
        if(launchingContext == null)
        {
            launchingContext = PebbleApplication.getAppContext();
            intentToNewBlankWebapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        launchingContext.startActivity(intentToNewBlankWebapp);
    }
    /**
     * No-UI counterpart that targets PebbleNoUiWebappActivity with a NoUiBlankApp. It adds
     * appInfoJsonUrlString (null becomes "") and otherwise follows the same fallback, counter and
     * context rules as createNewWebapp.
     */
    public static synchronized void createNewNoUiWebapp(Context launchingContext,
                                                        final String loadThisUrlString,
                                                        final String appInfoJsonUrl,
                                                        final String requestedByClientId,
                                                        final boolean useBootstrapScripts,
                                                        final boolean quietLaunch)
    {
        final Intent intentToNewBlankWebapp = new Intent(PebbleApplication.getAppContext(),
                PebbleNoUiWebappActivity.class);



        String paramsString;

        try {
            JSONObject json = new JSONObject();

            json.put("webappObject",            NoUiBlankApp.class.getCanonicalName());
            json.put("loadUrlString",           (loadThisUrlString == null) ?
                    "" : loadThisUrlString);
            json.put("appInfoJsonUrlString",    (appInfoJsonUrl == null) ?
                    "" : appInfoJsonUrl);
            json.put("useBootstrapScripts",     useBootstrapScripts);
            json.put("requestedByClientId",     requestedByClientId);
            json.put("quietLaunch",             quietLaunch);

            paramsString = json.toString();
        }
        catch(Exception jsonError) {
            paramsString = Constants.EmptyJsonObjectString();
        }


        intentToNewBlankWebapp.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS,
                paramsString);
        intentToNewBlankWebapp.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER,
                getCurrentLaunchCounter());
        if(launchingContext == null)
        {
            launchingContext = PebbleApplication.getAppContext();
            intentToNewBlankWebapp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        launchingContext.startActivity(intentToNewBlankWebapp);
    }






    /**
     * Picks the activity class by looking the UUID up in the no-UI list; any UUID not found there
     * is treated as web-UI.
     */
    public void closeWebapp(final UUID targetClientUuid)
    {
        closeWebapp(targetClientUuid, determineWebappType(targetClientUuid));
    }
    public void closeWebapp(final UUID targetClientUuid, final WebappTypeE reqType)
    {
        // A null UUID becomes a null string, which the static closeWebapp ignores without sending
        // anything.
        closeWebapp(((targetClientUuid == null) ? null : targetClientUuid.toString()), reqType);
    }



    public void closeWebapp(final String targetClientUuidString)
    {
        // An unparseable string yields Unknown, for which the static closeWebapp builds no intent,
        // so nothing is sent.
        final WebappTypeE webappType = determineWebappType(targetClientUuidString);

        closeWebapp(targetClientUuidString, webappType);
    }
    public void closeWebapp(final String targetClientUuidString, final WebappTypeE reqType)
    {
        PebbleWebappBaseActivity.closeWebapp(this, targetClientUuidString, reqType);
    }




    /**
     * Runs FindInWebappRunHostListByUUID over the no-UI list through PebbleApplication's locked
     * access, with this object as the operator. operatingUnderLock recognizes the query object at
     * position 0 and passes the UUID to it as its only query argument.
     */
    public WebappTypeE determineWebappType(final UUID withUuid)
    {
        Boolean isNoUiClient = null;

        try {
            isNoUiClient = (Boolean) PebbleApplication.currentSelfReference()
                    .noUiAppsListLockedAccessWithResult(this, new FindInWebappRunHostListByUUID(),
                            withUuid);
        }
        catch(Exception e)
        {
            DebugUtils.logException(e);
        }

        // A missing result, false, or any exception all yield WebUi, so only a confirmed hit in
        // the no-UI list gives NoUi.
        return ((isNoUiClient != null && isNoUiClient) ?
                WebappTypeE.NoUi : WebappTypeE.WebUi);
    }




    public WebappTypeE determineWebappType(final String withUuidString)
    {
        WebappTypeE retType;

        try
        {
            // UUID.fromString throws on null or malformed text; the catch below turns either case
            // into Unknown.
            retType = determineWebappType(UUID.fromString(withUuidString));
        }
        catch(Exception e)
        {
            retType = WebappTypeE.Unknown;
        }

        return retType;
    }






    /**
     * Sends a close/kill intent to the activity type given by reqType. Null target text or any
     * type other than WebUi or NoUi sends nothing. The same null-context rule as createNewWebapp
     * applies.
     */
    public static synchronized void closeWebapp(Context launchingContext,
                                                final String targetClientUuidString,
                                                final WebappTypeE reqType)
    {
        if(targetClientUuidString != null)
        {
            Intent intent = null;

            // determine type
            switch(reqType) {
                case WebUi:
                    intent = new Intent(PebbleApplication.getAppContext(),
                            PebbleWebUiWebappActivity.class);
                    break;
                case NoUi:
                    intent = new Intent(PebbleApplication.getAppContext(),
                            PebbleNoUiWebappActivity.class);
                    break;
                default:
                    break;
            }


            // send
            if(intent != null)
            {
                // Never null here, because both the intent and the target string are non-null at
                // this point.
                intent = modifyIntentForCloseWebapp(intent, targetClientUuidString);

                if (launchingContext == null) {
                    launchingContext = PebbleApplication.getAppContext();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                launchingContext.startActivity(intent);
            }
        }
    }




    public static synchronized void closeWebapp(final Context launchingContext,
                                                final UUID targetClientUuid,
                                                final WebappTypeE reqType)
    {
        String targetClientUuidString = null;

        try {
            // A null UUID throws here; the empty catch leaves the string null, so the delegate
            // below sends nothing.
            targetClientUuidString = targetClientUuid.toString();
        }
        catch(Exception exc) {}

        closeWebapp(launchingContext, targetClientUuidString, reqType);
    }







    /**
     * Merges a single target into any close/kill JSON the intent already holds and returns the
     * same, now modified intent, or null if either argument is null. Example: an intent with no
     * such extra fails to parse, gets a fresh object and ends up holding
     * {"targetClientUuidString":"<uuid>"}. A target of any type other than UUID or String is
     * stored as "".
     */
    public static synchronized Intent modifyIntentForCloseWebapp(final Intent intent,
                                                                 final Object targetClientUuidOrUuidString)
    {
        Intent returnIntent = null;


        if(intent != null
                && targetClientUuidOrUuidString != null)
        {
            String paramsString = null;


            // A UUID is turned into its canonical string so both accepted input types store the
            // same form.
            if(targetClientUuidOrUuidString instanceof UUID)
            {
                paramsString = targetClientUuidOrUuidString.toString();
            }
            else if(targetClientUuidOrUuidString instanceof String)
            {
                paramsString = (String) targetClientUuidOrUuidString;
            }


            JSONObject json = null;

            try {
                json = new JSONObject(
                        intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS)
                );
            }
            catch(Exception e){}

            try {
                if(json == null) { json = new JSONObject(); }

                // put replaces any earlier target, so calling this twice keeps only the last UUID.
                json.put("targetClientUuidString", (paramsString == null) ? "" : paramsString);

                paramsString = json.toString();
            }
            catch(Exception e) {
                paramsString = Constants.EmptyJsonObjectString();
            }





            intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS, paramsString);
            // The counter is stamped at modification time, not at send time.
            intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER, getCurrentLaunchCounter());
            returnIntent = intent;
        }



        return returnIntent;
    }


    /**
     * Like modifyIntentForCloseWebapp, but stores a JSON array of targets under the same key. A
     * lone UUID or String is handed to the single-target version. Other types, such as a List,
     * leave the array empty.
     */
    public static synchronized Intent modifyIntentForCloseMultipleWebapps(final Intent intent,
                                                                          final Object targetClientUuidsOrUuidStrings)
    {
        Intent returnIntent = null;


        if(intent != null
                && targetClientUuidsOrUuidStrings != null)
        {

            if(targetClientUuidsOrUuidStrings instanceof UUID)
            {
                return modifyIntentForCloseWebapp(intent,
                        (UUID) targetClientUuidsOrUuidStrings
                );
            }
            else if(targetClientUuidsOrUuidStrings instanceof String)
            {
                return modifyIntentForCloseWebapp(intent,
                        (String) targetClientUuidsOrUuidStrings
                );
            }


            JSONArray targetClientUuidStringArray = new JSONArray();

            // The try wraps the whole loop, so a null element in a UUID[] throws on toString and
            // stops the loop; only the elements before it are kept.
            try {
                if (targetClientUuidsOrUuidStrings instanceof UUID[])
                {
                    for (UUID eachUuid : (UUID[]) targetClientUuidsOrUuidStrings)
                    {
                        targetClientUuidStringArray.put(eachUuid.toString());
                    }
                }
                else if (targetClientUuidsOrUuidStrings instanceof String[])
                {
                    for (String eachUuidString : (String[]) targetClientUuidsOrUuidStrings)
                    {
                        targetClientUuidStringArray.put(eachUuidString);
                    }
                }
            }
            catch(Exception e) {}


            JSONObject json = null;

            try {
                json = new JSONObject(
                        intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS)
                );
            }
            catch(Exception e){}

            String paramsString = null;

            try {
                if(json == null) { json = new JSONObject(); }

                // The array replaces any earlier single target;
                // extractTargetUuidsFromKillIntentData accepts either shape under this key.
                json.put("targetClientUuidString", ((targetClientUuidStringArray == null) ?
                        "" : targetClientUuidStringArray));

                paramsString = json.toString();
            }
            catch(Exception e) {
                paramsString = Constants.EmptyJsonObjectString();
            }





            intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS, paramsString);
            intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER, getCurrentLaunchCounter());
            returnIntent = intent;
        }



        return returnIntent;
    }


    /**
     * Marks the webapp creation/close data in @{code intent} as @{link bindUuid}'s property
     * @param intent    The @{link Intent} object to modify; if it holds no parseable
     *                  webapp creation/closure data, new parameter data is written into it
     * @param bindUuid  An object containing either the UUID or UUID String representation
     * @param reqType   Selects whether the 'close(+ kill)' or the 'open' parameter data is modified
     * @return @{code intent} with webapp creation/closure data containing the new
     *                        'requestedByClientId' information
     *          - OR @{code null} if @{code intent} or @{code bindUuid} is @{code null}
     */
    public static synchronized Intent modifyIntentWithRequestedByClientUuid(final Intent intent,
                                                                            final Object bindUuid,
                                                                            final WebappIntentTypeE reqType)
    {
        // Any reqType other than CloseKill, __INVALID__ included, reads and writes the open
        // parameters.
        Intent returnIntent = null;


        if(intent != null
                && bindUuid != null)
        {
            String paramsString = null;


            if(bindUuid instanceof UUID)
            {
                paramsString = bindUuid.toString();
            }
            else if(bindUuid instanceof String)
            {
                paramsString = (String) bindUuid;
            }



            JSONObject json = null;

            try {
                // The existing JSON for the chosen kind is kept, so only requestedByClientId is
                // added or replaced; a missing or unparseable extra falls through to a fresh
                // object.
                if(reqType.equals(WebappIntentTypeE.CloseKill)) {
                    json = new JSONObject(
                            intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS)
                    );
                }
                else {
                    json = new JSONObject(
                            intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS)
                    );
                }
            }
            catch(Exception e){}

            try {
                if(json == null) { json = new JSONObject(); }

                json.put("requestedByClientId", (paramsString == null) ? "" : paramsString);

                paramsString = json.toString();
            }
            catch(Exception e) {
                paramsString = Constants.EmptyJsonObjectString();
            }





            if(reqType.equals(WebappIntentTypeE.CloseKill)) {
                intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS, paramsString);
            }
            else {
                intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS, paramsString);
            }
            // Stamped for either intent kind, just as in the close helpers.
            intent.putExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER, getCurrentLaunchCounter());
            returnIntent = intent;
        }



        return returnIntent;
    }





    /**
     * Returns an empty array, never null, when there is no intent or no close/kill extra.
     */
    protected static UUID[] extractTargetUuidsFromKillIntentData(final Intent intent)
    {
        if(null == intent) { return new UUID[0]; }

        String startUrlJsonParams = null;

        // extract params from intent
        try {
            startUrlJsonParams = intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS);
        }
        catch(NullPointerException e) {}

        if(startUrlJsonParams == null) { return new UUID[0]; }


        return extractTargetUuidsFromKillIntentData(startUrlJsonParams);
    }


    /**
     * Reads targetClientUuidString first as an array, then as a single string. Example: ["<valid
     * uuid>","junk"] yields one UUID, since bad entries are skipped. A plain string value makes
     * getJSONArray throw, and the fallback below parses it instead.
     */
    protected static UUID[] extractTargetUuidsFromKillIntentData(final String parameterJsonFromIntentData)
    {
        // extract ID
        JSONObject json = null;

        try {
            json = new JSONObject(parameterJsonFromIntentData);
        }

        catch(JSONException e) {}

        if(json == null) { return new UUID[0]; }




        List<UUID> allTargetUuids = new ArrayList<UUID>();

        try {

            // the target may be an array of UUID strings; a single string falls through below
            JSONArray tmpJsonArr = json.getJSONArray("targetClientUuidString");

            if(tmpJsonArr != null)
            {
                String next = null;

                UUID nextUuid = null;

                for(int x = 0;
                    x < tmpJsonArr.length();
                    x++)
                {

                    // optString with a null fallback gives null for a missing entry;
                    // UUID.fromString then throws, and the inner catch skips that entry.
                    next = tmpJsonArr.optString(x, (String) null);

                    try {
                        nextUuid = UUID.fromString(next);
                        if(nextUuid != null) { allTargetUuids.add(nextUuid); }
                    } catch(Exception e){}

                }
            }

        }
        catch(Exception e) {}




        // The single-string fallback is tried only when the array path produced nothing. An array
        // holding only bad entries also lands here, and its parse then fails, giving an empty
        // result.
        if(allTargetUuids.size() == 0)
        {
            try {

                String targetClientUuidString = null;
                targetClientUuidString = json.getString("targetClientUuidString");


                UUID tmpValue = UUID.fromString(targetClientUuidString);

                if(tmpValue != null) {
                    allTargetUuids.add(tmpValue);
                }

            }
            catch(Exception e) {}
        }




        return allTargetUuids.toArray(new UUID[allTargetUuids.size()]);
    }





    /**
     * Extracts a "requestor UUID" from either a 'close(+ kill)' intent or 'open' intent
     * @param intent The @{link Intent} to be processed
     * @return The UUID of the client that is requesting this action or @{code null}
     */
    protected static UUID extractLinkedClientUuidFromIntentData(final Intent intent)
    {
        // The close/kill extra takes precedence; the open extra is read only when no close/kill
        // extra is present.
        if(null == intent) { return null; }


        String intentParamsJson = null;

        // extract params from 'close(+ kill)' OR 'open' intent
        try {

            intentParamsJson =
                    intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS);

            if(intentParamsJson == null)
            {
                intentParamsJson =
                        intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS);
            }

        }
        catch(NullPointerException e) {}

        if(intentParamsJson == null) { return null; }


        // extract ID
        JSONObject json = null;

        try {
            json = new JSONObject(intentParamsJson);
        }

        catch(JSONException e) {}

        if(json == null) { return null; }


        try {

            String requestedByClientIdString = null;
            // getString throws when the key is absent, and UUID.fromString throws on bad text;
            // both end in null through the catch.
            requestedByClientIdString = json.getString("requestedByClientId");


            UUID tmpValue = UUID.fromString(requestedByClientIdString);

            if(tmpValue != null) {
                return tmpValue;
            }

        }
        catch(Exception e) {}


        return null;
    }




    /**
     * Classifies an intent by which extra it carries, close/kill first: both present gives
     * CloseKill, neither gives __INVALID__, and a null intent gives null.
     */
    protected static WebappIntentTypeE extractIntentTypeFromIntentData(final Intent intent)
    {
        if(null == intent) { return null; }


        try {

            if(intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_CLOSEKILL_WEBAPP_PARAMS) != null) {
                return WebappIntentTypeE.CloseKill;
            }

            else if((intent.getStringExtra(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_NEW_WEBAPP_PARAMS)
                    != null))
            {
                return WebappIntentTypeE.Open;
            }

        }
        catch(NullPointerException e) {}


        // fallthrough to default
        return WebappIntentTypeE.__INVALID__;
    }






    /**
     * Callback run with the locked run-host list. The first vararg selects the action: a query
     * object runs against the list and its result is returned; an operate object edits the list
     * and returns null; a lifecycle enum forwards lifecycle calls or performs a kill and returns
     * null. Anything else, or no varargs at all, returns null.
     */
    @Override
    public Object operatingUnderLock(final List<WebappRunHost> criticalWebappRunHostList,
                                     final Object... optContextDataVararg)
    {
        if(optContextDataVararg == null) { return null; }
        if(optContextDataVararg.length < 1) { return null; }



        final Object optContextData = optContextDataVararg[0];

        Object returnValue = null;



        if(optContextData instanceof QueryOnWebappRunHostListData)
        {
            Object[] queryContextVarArg = null;

            // Everything after the query object becomes the query's arguments: for
            // [FindInWebappRunHostListByUUID, uuid] the query gets [uuid]. With only the query
            // object it gets null, and both Find classes then answer false.
            if(optContextDataVararg.length > 1)
            {
                queryContextVarArg = new Object[optContextDataVararg.length - 1];
                System.arraycopy(optContextDataVararg, 1, queryContextVarArg, 0,
                        optContextDataVararg.length - 1);
            }


            // The webapp argument is passed as null, so the stored WebAppObject of the query is
            // not substituted on this path.
            returnValue = ((QueryOnWebappRunHostListData) optContextData)
                    .query(criticalWebappRunHostList, null, queryContextVarArg);
        }
        else if(optContextData instanceof OperateOnWebappRunHostListData)
        {
            if(criticalWebappRunHostList != null)
            {
                ((OperateOnWebappRunHostListData) optContextData)
                        .operate(criticalWebappRunHostList);
            }

            // Edit operations produce no result.
            returnValue = null;
        }
        else if(optContextData instanceof NoUiWebappLifecycleOpsE)
        {
            try {
                // Any exception here, such as a missing Bundle at index 1 for OnCreate, is
                // silently swallowed by the outer catch.
                switch ((NoUiWebappLifecycleOpsE) optContextData) {
                    case OnCreate:
                        // OnCreate also forwards onResume right after onCreate, so each host
                        // receives both calls in one locked pass.
                        forwardToWebAppsOnCreate(
                                criticalWebappRunHostList,
                                (Bundle) optContextDataVararg[1]
                        );
                        forwardToWebAppsOnResume(criticalWebappRunHostList);
                        break;
                    case OnResume:
                        forwardToWebAppsOnResume(criticalWebappRunHostList);
                        break;
                    case OnPause:
                        forwardToWebAppsOnPause(criticalWebappRunHostList);
                        break;
                    case OnDestroy:
                        forwardToWebAppsOnDestroy(criticalWebappRunHostList);
                        break;
                    case ExplicitKill:
                        try {
                            // The kill target is expected as a UUID string at index 1; a
                            // non-String value throws on the cast and is logged by the inner
                            // catch.
                            final String killTargetAppUuidString = (String) optContextDataVararg[1];


                            if (killTargetAppUuidString != null)
                            {

                                final int indexInList = findInList(killTargetAppUuidString, criticalWebappRunHostList);

                                if(indexInList >= 0)
                                {
                                    // The cast assumes every entry on this list is a
                                    // NoUiWebappBase, so this path fits the no-UI list.
                                    final NoUiWebappBase hostObject =
                                            (NoUiWebappBase) criticalWebappRunHostList.get(indexInList);

                                    // The host is flagged before onDestroy is called and is only
                                    // removed from the list after that call returns.
                                    hostObject.flagForSubsequentTeardownOnDestroy();
                                    hostObject.onDestroy();

                                    criticalWebappRunHostList.remove(indexInList);
                                }

                            }
                        }
                        catch(Exception e)
                        {
                            DebugUtils.logException(e);
                        }
                        break;
                    default:
                        break;
                }
            }
            catch(Exception e){}


            returnValue = null;
        }




        return returnValue;
    }


    /**
     * Linear scan that returns the index of the first non-null host whose UUID text matches
     * case-insensitively, or -1. A null uuidString never matches, because equalsIgnoreCase(null)
     * is false.
     */
    protected int findInList(final String uuidString, final List<WebappRunHost> inList)
    {
        for(int x = 0;
            x < inList.size();
            x++)
        {

            final WebappRunHost o = inList.get(x);

            if(o != null)
            {
                if(o.clientUuidAsString().equalsIgnoreCase(uuidString)) { return x; }
            }

        }

        return -1;
    }





    /**
     * Unparseable strings are skipped and the rest are killed in order; a null array throws on
     * iteration and is swallowed, so nothing is killed.
     */
    protected void doKillSequenceOnSpecifiedClientUuids(final Intent causedByIntent,
                                                        final String[] targetClientUuids)
    {
        try {
            List<UUID> allTargetUuids = new ArrayList<UUID>();

            UUID nextUuid = null;
            for(String eachString : targetClientUuids)
            {
                try {
                    nextUuid = UUID.fromString(eachString);

                    if(nextUuid != null) { allTargetUuids.add(nextUuid); }
                }
                catch(Exception e){}
            }

            doKillSequenceOnSpecifiedClientUuids(causedByIntent,
                    allTargetUuids.toArray(new UUID[allTargetUuids.size()]));
        }
        catch(Exception e){}
    }
    /**
     * Null entries pass through to the single-UUID overload, which returns early for them.
     */
    protected void doKillSequenceOnSpecifiedClientUuids(final Intent causedByIntent,
                                                        final UUID[] targetClientUuids)
    {
        if(targetClientUuids == null) { return; }

        for(UUID each : targetClientUuids)
        {
            doKillSequenceOnSpecifiedClientUuid(causedByIntent, each);
        }
    }
    protected void doKillSequenceOnSpecifiedClientUuid(final Intent causedByIntent,
                                                       final String targetClientUuid)
    {
        try {
            // A bad UUID string throws here and is ignored, so no kill runs.
            UUID targetClientUuidUuid = UUID.fromString(targetClientUuid);

            doKillSequenceOnSpecifiedClientUuid(causedByIntent, targetClientUuidUuid);
        }
        catch(Exception e){}
    }
    /**
     * Maps the target to its keeper via JsKit, falling back to the target itself. It removes the
     * keeper's entry from the no-UI list through an ExplicitKill under lock, then asks JsKit to
     * kill the keeper/target pair.
     */
    protected void doKillSequenceOnSpecifiedClientUuid(final Intent causedByIntent,
                                                       final UUID targetClientUuid)
    {

        if(targetClientUuid == null) { return; }


        // get keeper UUID (if there is one)

        UUID keeperUuid = JsKit.jsKitAccess().reverseCurrentActiveAppUuid(targetClientUuid);
        // With no keeper known, the target UUID itself is used for both the no-UI list removal and
        // the JsKit kill.
        if(keeperUuid == null) { keeperUuid = targetClientUuid; }

        if(keeperUuid != null)
        {
            // ** remove from NO-UI list (looks for "parent UUID")

            PebbleApplication pbaRef = PebbleApplication.currentSelfReference();

            // Without an application reference the no-UI list is left untouched, but the JsKit
            // kill below still runs.
            if(pbaRef != null)
            {
                pbaRef.noUiAppsListLockedAccess(
                        this, NoUiWebappLifecycleOpsE.ExplicitKill, keeperUuid.toString()
                );
            }
        }



        // ** remove from 'running apps' list (looks for current 'running' UUID)

        // the running-apps query is suppressed when the kill comes from the no-UI activity
        final boolean shouldSuppressQueryForRunningApps =
                (this instanceof PebbleNoUiWebappActivity);

        // keeperUuid is the one resolved above, so after the fallback it is never null here.
        JsKit.jsKitAccess().kill(keeperUuid, targetClientUuid, shouldSuppressQueryForRunningApps);
    }






    /**
     * Each forwardToWebApps* method calls the matching lifecycle method on every non-null host, in
     * list order; a null list is a no-op. Callers pass the list while holding its lock.
     */
    protected void forwardToWebAppsOnDestroy(final List<WebappRunHost> criticalWebappRunHostList)
    {
        if(criticalWebappRunHostList != null)
        {
            for(WebappRunHost eachRunHost : criticalWebappRunHostList)
            {
                if(eachRunHost != null) { eachRunHost.onDestroy(); }
            }
        }
    }
    protected void forwardToWebAppsOnCreate(final List<WebappRunHost> criticalWebappRunHostList,
                                            final Bundle savedInstanceState)
    {
        if(criticalWebappRunHostList != null)
        {
            for(WebappRunHost eachRunHost : criticalWebappRunHostList)
            {
                if(eachRunHost != null) { eachRunHost.onCreate(savedInstanceState); }
            }
        }
    }
    protected void forwardToWebAppsOnPause(final List<WebappRunHost> criticalWebappRunHostList)
    {
        if(criticalWebappRunHostList != null)
        {
            for(WebappRunHost eachRunHost : criticalWebappRunHostList)
            {
                if(eachRunHost != null) { eachRunHost.onPause(); }
            }
        }
    }
    protected void forwardToWebAppsOnResume(final List<WebappRunHost> criticalWebappRunHostList)
    {
        if(criticalWebappRunHostList != null)
        {
            for(WebappRunHost eachRunHost : criticalWebappRunHostList)
            {
                if(eachRunHost != null) { eachRunHost.onResume(); }
            }
        }
    }




    /**
     * Receivers are dropped on pause, so connection broadcasts are handled only while the activity
     * is resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;
        unregisterBroadcastReceivers();

        LogSimpleDebug(this, "+++++++++++++++++ onPause");
    }



    /**
     * Each resume registers a fresh receiver instance; the pause before it will have emptied the
     * list.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
        registerBroadcastReceivers();

        LogSimpleDebug(this, "+++++++++++++++++ onResume");
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        isPaused = false;


        // Covers receivers still registered at destroy time; after a normal onPause the list is
        // already empty and this is skipped.
        if(mActiveBroadcastReceivers.size() > 0) { unregisterBroadcastReceivers(); }


        LogSimpleDebug(this, "+++++++++++++++++ onDestroy");
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



    /**
     * Records the current launch counter in the saved state under the same key the intents use,
     * and marks the activity paused.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState)
    {
        isPaused = true;

        LogSimpleDebug("+++++++++++++++++ onSaveInstanceState");


        outState.putLong(PEBBLE_WEBAPP_ACTIVITY_LAUNCH_COUNTER, getCurrentLaunchCounter());
    }








    /**
     * Instance wrappers pass this activity as the launching context, so the static path adds no
     * NEW_TASK flag.
     */
    public void createNewWebapp(final String startPointUrlString, final String requestedByClientId,
                                final boolean useBootstrapScripts)
    {
        this.createNewWebapp(startPointUrlString, requestedByClientId, useBootstrapScripts, false);
    }
    public void createNewWebapp(final String startPointUrlString, final String requestedByClientId,
                                final boolean useBootstrapScripts, final boolean quietLaunch)
    {
        PebbleWebappBaseActivity.createNewWebapp(this,
                startPointUrlString, requestedByClientId, useBootstrapScripts, quietLaunch);
    }




    /**
     * Registers for the two connection actions with LocalBroadcastManager, which delivers only
     * broadcasts sent inside this app process, and records the receiver for later unregistration.
     */
    private void registerBroadcastReceivers() {
        BroadcastReceiver connectionStateBroadcastReceiver = new ConnectionStateBroadcastReceiver();

        IntentFilter connectionStateIntentFilter = new IntentFilter();
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_CHANGED");
        connectionStateIntentFilter.addAction("com.elmetor.action.CONNECTION_FAILED");

        LocalBroadcastManager.getInstance(getApplicationContext()).
                registerReceiver(connectionStateBroadcastReceiver,
                                 connectionStateIntentFilter);

        mActiveBroadcastReceivers.add(connectionStateBroadcastReceiver);
    }





    /**
     * Unregisters every recorded receiver and clears the list, so a second call does nothing.
     */
    private void unregisterBroadcastReceivers() {

        for(BroadcastReceiver br : mActiveBroadcastReceivers) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(br);
        }

        mActiveBroadcastReceivers.clear();
    }




    public void showNoConnectDialog() {
    }



    /// internal classes
    //////////////////////////////////////////////////////////////////////////



    public enum WebappTypeE {
        /**
         * determineWebappType(String) returns Unknown for unparseable text, and the static
         * closeWebapp sends nothing for any value other than WebUi or NoUi.
         */
        __INVALID__,
        Unknown,
        WebUi,
        NoUi
    }

    public enum WebappIntentTypeE {
        /**
         * extractIntentTypeFromIntentData returns __INVALID__ when an intent carries neither
         * parameter extra; modifyIntentWithRequestedByClientUuid treats every value except
         * CloseKill as Open.
         */
        __INVALID__,
        CloseKill,
        Open
    }

    protected enum NoUiWebappLifecycleOpsE {
        /**
         * Passed as the first vararg to operatingUnderLock; _INVALID_ reaches the default branch
         * and does nothing.
         */
        _INVALID_,
        OnCreate,
        OnResume,
        OnPause,
        OnDestroy,
        ExplicitKill
    }


    /**
     * Decodes a connection broadcast into locals: the device address and, for CONNECTION_CHANGED,
     * the actual and desired states, which are sent as ordinals of PebbleConnectionState. A null
     * action or an out-of-range ordinal throws, and the catch swallows it.
     */
    private class ConnectionStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent


            Constants.PebbleConnectionState whichAction =
                                Constants.PebbleConnectionState.UNKNOWN;
            Constants.PebbleConnectionState currentState =
                                Constants.PebbleConnectionState.UNKNOWN;
            Constants.PebbleConnectionState desiredState =
                                Constants.PebbleConnectionState.UNKNOWN;

            String whichMac = "";

            try {
                if(intent.getAction().equals("com.elmetor.action.CONNECTION_FAILED"))
                {
                    // A failure broadcast carries no state extra, so the state is fixed at
                    // DISCONNECTED_AND_PAIRED.
                    currentState = Constants.PebbleConnectionState.DISCONNECTED_AND_PAIRED;

                    whichMac = intent.getStringExtra(
                            "com.elmetor.action.CONNECTION_FAILED.device_bt_address");
                }
                else if(intent.getAction().
                                equals("com.elmetor.action.CONNECTION_CHANGED")) {
                    if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address")) {
                        whichMac = intent.getStringExtra(
                                "com.elmetor.action.CONNECTION_CHANGED.device_bt_address");
                    }

                    if(intent.hasExtra(
                            "com.elmetor.action.CONNECTION_CHANGED.actual_state")
                            )
                    {
                        // The int is used as an index into values(), so sender and receiver must
                        // share the enum order; a missing value defaults to 0, the first constant.
                        currentState = Constants.PebbleConnectionState.values()[
                                intent.getIntExtra(
                                        "com.elmetor.action.CONNECTION_CHANGED.actual_state",
                                        0
                                )];
                    }

                    if(intent.hasExtra(
                            "com.elmetor.action.CONNECTION_CHANGED.desired_state")
                            )
                    {
                        desiredState = Constants.PebbleConnectionState.values()[
                                intent.getIntExtra(
                                        "com.elmetor.action.CONNECTION_CHANGED.desired_state",
                                        0
                                )];
                    }

                }
            }
            catch(Exception suppressed) {}
        }

    }

    // "has" operation:
    // "list contains by URL"
    protected static class FindInWebappRunHostList extends QueryOnWebappRunHostListData
    {
        /**
         * Answers whether any non-null host's last loaded URL equals the first query argument,
         * ignoring case. A missing list, missing arguments or a non-String argument (the cast
         * throws and is caught) all answer false. The webappObject parameter is not read.
         */
        @Override
        Object query(final List<WebappRunHost> criticalWebappRunHostList,
                     final WebappRunHost webappObject,
                     Object... queryContextVarArg)
        {
            if(queryContextVarArg == null)      { return false; }
            if(queryContextVarArg.length < 1)   { return false; }
            if(criticalWebappRunHostList == null)     { return false; }



            String findUrl = null;

            try {
                findUrl = (String) queryContextVarArg[0];
            }
            catch(Exception e) {}

            if(findUrl == null) { return false; }


            for(final WebappRunHost wappObject : criticalWebappRunHostList) {
                if (wappObject != null) {
                    if (wappObject.lastUrlStringLoaded().equalsIgnoreCase(findUrl)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    // "has" operation:
    // "list contains by UUID"
    protected static class FindInWebappRunHostListByUUID extends QueryOnWebappRunHostListData
    {
        /**
         * Like FindInWebappRunHostList but compares clientUuid() with equals. The Boolean result
         * is what determineWebappType casts and tests.
         */
        @Override
        Object query(final List<WebappRunHost> criticalWebappRunHostList,
                     final WebappRunHost webappObject,
                     Object... queryContextVarArg)
        {
            if(queryContextVarArg == null) { return false; }
            if(queryContextVarArg.length < 1)   { return false; }
            if(criticalWebappRunHostList == null) { return false; }




            UUID findUuid = null;

            try {
                // A String UUID fails this cast and leaves findUuid null, so the answer is false;
                // callers must pass a UUID object.
                findUuid = (UUID) queryContextVarArg[0];
            }
            catch(Exception e) {}

            if(findUuid == null) { return false; }


            for(final WebappRunHost wappObject : criticalWebappRunHostList) {
                if (wappObject != null) {
                    if (wappObject.clientUuid().equals(findUuid)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    // "add" operation
    protected static class AddOnWebappRunHostList extends OperateOnWebappRunHostListData {
        /**
         * Stores the host to add; operatingUnderLock calls the one-argument operate, which hands
         * this stored host to the override below.
         */
        public AddOnWebappRunHostList(final WebappRunHost argRefObject) {
            super(argRefObject);
        }
        @Override
        void operate(final List<WebappRunHost> criticalWebappRunHostList,
                     final WebappRunHost webappObject)
        {
            // List.add does not check for an existing entry, so adding the same host twice leaves
            // two entries.
            criticalWebappRunHostList.add(webappObject);
        }
    }

    // "remove" operation
    protected static class RemoveOnWebappRunHostList extends OperateOnWebappRunHostListData {
        public RemoveOnWebappRunHostList(final WebappRunHost argRefObject) {
            super(argRefObject);
        }
        @Override
        void operate(final List<WebappRunHost> criticalWebappRunHostList,
                     final WebappRunHost webappObject)
        {
            // List.remove(Object) removes only the first entry equal to the host and does nothing
            // when it is absent.
            criticalWebappRunHostList.remove(webappObject);
        }
    }


    /**
     * The one- and two-argument query overloads both end in the abstract three-argument form. A
     * null webapp is replaced by the stored WebAppObject, and the query arguments are null.
     */
    protected static abstract class QueryOnWebappRunHostListData {
        Object query(final List<WebappRunHost> criticalWebappRunHostList) {
            return this.query(criticalWebappRunHostList, WebAppObject);
        }
        Object query(final List<WebappRunHost> criticalWebappRunHostList,
                     final WebappRunHost webappObject)
        {
            return this.query(criticalWebappRunHostList, (webappObject == null) ?
                    WebAppObject : webappObject, (Object[]) null);
        }
        abstract Object query(final List<WebappRunHost> criticalWebappRunHostList,
                              final WebappRunHost webappObject,
                              Object... queryContextVarArg);
        /**
         * Fixed at construction; the no-argument constructor leaves it null.
         */
        final WebappRunHost WebAppObject;
        QueryOnWebappRunHostListData() { WebAppObject = null; }
        QueryOnWebappRunHostListData(WebappRunHost argWebAppObjectRef)
        {
            this.WebAppObject = argWebAppObjectRef;
        }
    }

    /**
     * operate(list) forwards the stored WebAppObject to the subclass, which is the host the Add
     * and Remove constructors received.
     */
    protected static abstract class OperateOnWebappRunHostListData {
        void operate(final List<WebappRunHost> criticalWebappRunHostList) {
            this.operate(criticalWebappRunHostList, WebAppObject);
        }
        abstract void operate(final List<WebappRunHost> criticalWebappRunHostList,
                              final WebappRunHost webappObject);
        final WebappRunHost WebAppObject;
        OperateOnWebappRunHostListData() { WebAppObject = null; }
        OperateOnWebappRunHostListData(WebappRunHost argWebAppObjectRef)
        {
            this.WebAppObject = argWebAppObjectRef;
        }
    }


}
