/*
 * Hosts running JavaScript webapps as fragments in one container and pages through them with the
 * nested WebappScenePagerAdapter. On create, the pager collects the fragments of the webapps JsKit
 * reports as running and shows one of them. Creation intents with JSON can add a BlankApp scene,
 * and kill intents remove the listed clients. When the activity pauses, stops, is destroyed or
 * gets a back press, each scene's creating client is sent "CANCELLED", the scenes are removed and
 * the activity finishes. When no scene is present after an intent, the activity returns RESULT_OK
 * with the requesting client's uuid and closes.
 */
package com.elmetor.android.ui.webapps;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.elmetor.android.R;
import com.elmetor.android.ui.webapps.builtins.BlankApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONObject;

public class PebbleWebUiWebappActivity extends PebbleWebappBaseActivity {

    /**
     * Names the lifecycle callback that started an escape; it is used only in the log text built
     * by formDbgOriginString, and __INVALID__ is logged when the origin is null.
     */
    protected static enum DebugEscapesOriginE {
          __INVALID__
        , onPause
        , onStop
        , onDestroy
    }

    /**
     * Set by onBackPressed and cleared by onResume or by the first formDbgOriginString call that
     * asks for a reset, so only the first escape log after a back press reports the delay.
     */
    boolean dbgBackPressed = false;
    long dbgBackPressedTime = 0;

    /**
     * Created in onCreate; the escape methods skip all scene work while it is null.
     */
    WebappScenePagerAdapter mWebappScenePager = null;

    @Override
    protected void onPause() {
        // Each of onPause, onStop and onDestroy ends the webapp session, so the activity does not
        // outlive going to the background; after the first pass the pager has normally lost its
        // scenes and later passes mostly log and call finish again.
        super.onPause();
        LogSimpleDebug( this, "+++++++++++++++++ onPause" );
        escapingOutCleanly( DebugEscapesOriginE.onPause );
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogSimpleDebug( this, "+++++++++++++++++ onStop" );
        escapingOutCleanly( DebugEscapesOriginE.onStop );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogSimpleDebug( this, "+++++++++++++++++ onDestroy" );
        escapingOutCleanly( DebugEscapesOriginE.onDestroy );
    }

    @Override
    protected void onResume() {
        // Clearing the back-press state here keeps an earlier back press out of the log of a later
        // pause.
        super.onResume();
        LogSimpleDebug( this, "+++++++++++++++++ onResume" );
        resetDbgBackPressed();
    }

    void resetDbgBackPressed() { dbgBackPressed = false; dbgBackPressedTime = 0; }
    void dbgBackPressedTrigger() { dbgBackPressedTime = System.currentTimeMillis(); dbgBackPressed = true; }

    /**
     * Example: with origin onPause and a back press 250 ms earlier the result is "onPause back
     * press 250 ms ago"; with no back press it is "onPause " with a trailing space.
     */
    String formDbgOriginString( DebugEscapesOriginE dbgEscapeOrigin, boolean resetDbgBackPress ) {
        String originStr = "";
        if( dbgEscapeOrigin == null ) {
            originStr = DebugEscapesOriginE.__INVALID__.name();
        } else {
            originStr = dbgEscapeOrigin.name();
        }
        String s = dbgBackPressed ?
                ( "back press " + (System.currentTimeMillis() - dbgBackPressedTime) + " ms ago" ) : "";
        if( resetDbgBackPress ) {
            resetDbgBackPressed();
        }
        return originStr + ' ' + s;
    }

    @Override
    public void onBackPressed() {
        // The time is recorded before finish so the onPause escape that finishing causes can log
        // how long ago the press was.
        dbgBackPressedTrigger();
        finish();
    }

    // Hands "CANCELLED" back to every linked client, kills all hosted webapps and finishes the activity
    protected void escapingOutCleanly( DebugEscapesOriginE dbgEscapeOrigin ) {

        // Passing true resets the back-press state, so the onStop and onDestroy logs that follow
        // no longer mention the press.
        LogSimpleDebug( this, "<<<<<< <<<<<< Escaping out of WebUi ! (origin = " + formDbgOriginString( dbgEscapeOrigin,true) + ") >>>>>> >>>>>>" );

        if( mWebappScenePager != null ) {
            // The array is a separate snapshot, so the kill sequence can remove fragments from the
            // pager's list while this array is iterated.
            UUID[] allCurrentWebuiUuids = mWebappScenePager.getAllWebappFragmentUuids();
            for( UUID uuid : allCurrentWebuiUuids ) {
                try {
                    WebappGenericBaseFragment webappFragment = (WebappGenericBaseFragment)
                            mWebappScenePager.getWebappFragmentByUuid( uuid );
                    if( webappFragment != null ) {
                        // The creator is read here because the kill sequence below removes the
                        // fragment from the pager.
                        UUID linkedCreatedByClientId = webappFragment.queryCreatedByLinkedClient();
                        // "CANCELLED" is stored under this webapp's uuid and then delivered to the
                        // client that created it; the per-fragment try block keeps one failure
                        // from skipping the remaining fragments.
                        JsKit.jsKitAccess().setLeaveBehindDataForClient( uuid, "CANCELLED", null );
                        JsKit.jsKitAccess().commitsendLeaveBehindDataForClient( linkedCreatedByClientId, uuid );
                    }
                } catch( Exception e ) { }
            }
            // A null intent marks the kill as not caused by any incoming intent.
            doKillSequenceOnSpecifiedClientUuids( null, allCurrentWebuiUuids );
        }
        // finish runs even when the pager was never created.
        finish();
    }

    protected void passbackDataToAllWebUiLinkedClientsAndCleanupReferences() {
        // Starting with an empty array makes the kill call below do nothing when there is no
        // pager.
        UUID[] allCurrentWebuiUuids = new UUID[] {};

        if( mWebappScenePager != null ) {
            allCurrentWebuiUuids = mWebappScenePager.getAllWebappFragmentUuids();
            for( UUID uuid : allCurrentWebuiUuids ) {
                try {
                    WebappGenericBaseFragment webappFragment = (WebappGenericBaseFragment)
                            mWebappScenePager.getWebappFragmentByUuid( uuid );
                    if( webappFragment != null ) {
                        UUID linkedCreatedByClientId = webappFragment.queryCreatedByLinkedClient();
                        JsKit.jsKitAccess().setLeaveBehindDataForClient( uuid, "CANCELLED", null );
                        JsKit.jsKitAccess().commitsendLeaveBehindDataForClient( linkedCreatedByClientId, uuid );
                    }
                } catch( Exception e ) { }
            }
        }

        // JsKit's web UI references are cleared for every client before the scenes are killed;
        // unlike escapingOutCleanly, this method does not finish the activity.
        JsKit.jsKitAccess().forceClearWebUiReferencesForAllCurrentClients();
        doKillSequenceOnSpecifiedClientUuids( null, allCurrentWebuiUuids );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any timer left from an earlier create is cancelled and purged before a new one replaces
        // it, so only one timer schedules scene switches.
        if( mSceneSwitchDelayTimer != null ) {
            mSceneSwitchDelayTimer.cancel();
            mSceneSwitchDelayTimer.purge();
        }
        mSceneSwitchDelayTimer = new Timer();

        // The pager must exist before onCreateWithView wires the buttons to it and before
        // postProcessNewIntent counts its scenes; its constructor already collects the running
        // webapps.
        mWebappScenePager = new WebappScenePagerAdapter( this, R.id.webapp_base_activity_target_framelayout );

        onCreateWithView( savedInstanceState );
        // onCreate runs on the UI thread, so runOnUiThread executes this at once, showing the
        // first scene before super.onCreate; a new pager has currentFrag -1, which makes
        // nextValidFragmentWithManager act.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mWebappScenePager.nextValidFragmentWithManager();
            }
        });
        LogSimpleDebug( this, "*************** onCreate" );
        // super.onCreate is called only after the content view is set and a scene is chosen.
        super.onCreate( savedInstanceState );
        Intent launchingIntent = getIntent();
        // The launching intent is handled here; later intents arrive through onNewIntent.
        postProcessNewIntent( launchingIntent );
    }

    @Override
    protected void onCreateWithView(Bundle savedInstanceState) {
        // The layout supplies the container webapp_base_activity_target_framelayout into which the
        // pager places scenes.
        setContentView( R.layout.webapp_base_activity );

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        // The action bar is set up with home-as-up but then hidden, so the up control is not
        // visible.
        actionBar.hide();
        View mainNav = findViewById(R.id.webapp_base_activity_navlayout);
        mainNav.findViewById(R.id.webapp_base_activity_target_framelayout);
        mNavButtonPrevious = (Button) mainNav.findViewById(R.id.webapp_base_activity_nav_btn_prev);
        mNavButtonNext = (Button) mainNav.findViewById(R.id.webapp_base_activity_nav_btn_next);
        // The buttons start hidden but are still wired to the pager, so showing them enables
        // paging; the null checks allow layouts without them.
        if( mNavButtonPrevious != null ) {
            mNavButtonPrevious.setVisibility( View.GONE );
            mNavButtonPrevious.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebappScenePager.previousFragmentWithManager();
                }
            });
        }
        if( mNavButtonNext != null ) {
            mNavButtonNext.setVisibility( View.GONE );
            mNavButtonNext.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebappScenePager.nextFragmentWithManager();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
        postProcessNewIntent( intent );
    }

    // With no webapps left to show, report back to the requesting client and close
    private void postProcessNewIntent( Intent intent ) {
        // Acts only when no scene is present, for example when no JS app was running and the
        // intent added none.
        if( mWebappScenePager.getCount() < 1 ) {
            UUID baseNoUiAppUuid = extractLinkedClientUuidFromIntentData( intent );
            Intent resultDataIntent = new Intent();
            // The result carries the linked client uuid from the intent data and the intent type,
            // or __INVALID__ as the type when the intent is null.
            modifyIntentWithRequestedByClientUuid(
                    resultDataIntent
                    , baseNoUiAppUuid
                    , (intent == null ?
                            WebappIntentTypeE.__INVALID__ : extractIntentTypeFromIntentData(intent) )
            );
            setResult( Activity.RESULT_OK, resultDataIntent );
            // Pending fragment transactions are applied before the finish is queued.
            getFragmentManager().executePendingTransactions();
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    PebbleWebUiWebappActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected boolean onNewWebappCreationIntent( Intent intent, String jsonString ) {
        // Returns true when jsonString does not parse as JSON; otherwise the result is the
        // quietLaunch value.
        boolean result = true;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject( jsonString );
        } catch( Exception e ){}
        if( jsonObject != null ) {
            result = false;
            String webappObject = null;
            String loadUrlString = null;
            String requestedByClientId = null;
            // Defaults: bootstrap scripts are used unless the JSON says otherwise, and missing
            // strings become empty.
            boolean useBootstrapScripts = true;
            try {
                webappObject = jsonObject.optString( "webappObject", "" );
                loadUrlString = jsonObject.optString( "loadUrlString", "" );
                jsonObject.optString( "appInfoJsonUrlString", "" );
                useBootstrapScripts = jsonObject.optBoolean( "useBootstrapScripts", true );
                requestedByClientId = jsonObject.optString( "requestedByClientId", "" );
                // The result depends only on quietLaunch (default false), not on whether a webapp
                // was created.
                result = jsonObject.optBoolean( "quietLaunch", false );
            } catch( Exception e ) {}
            // Only a webappObject equal to BlankApp's canonical name creates a scene; any other
            // name creates nothing and the quietLaunch value is still returned.
            if( webappObject.equals( BlankApp.class.getCanonicalName() ) ) {
                WebappGenericBaseFragment webapp = new BlankApp();
                // With a requester id, the new webapp records its creator and the requester's
                // pack, if JsKit knows it, records the new client; an empty id skips both.
                if( !requestedByClientId.isEmpty() ) {
                    webapp.setCreatedByLinkedClientEntry( requestedByClientId );
                    JsKit.WebviewClientPack requestedByClientPack =
                            JsKit.jsKitAccess().getWebappInfoByUuid( requestedByClientId );
                    if( requestedByClientPack != null ) {
                        requestedByClientPack.setNewSpawnedClient( webapp.clientUuid() );
                    }
                }
                // useBootstrapScripts chooses between loadUrl and loadUrlNoBootstrapScripts for
                // the same URL.
                if( useBootstrapScripts ) {
                    webapp.loadUrl( loadUrlString );
                } else {
                    webapp.loadUrlNoBootstrapScripts( loadUrlString );
                }
                // addFragment shows the new scene at once and makes it current; a fragment whose
                // clientUuidAsInt is already present is not added.
                mWebappScenePager.addFragment( webapp );
            }
        }
        return result;
    }

    @Override
    protected boolean onCloseKillWebappIntent( Intent causedByIntent, String jsonString ) {
        // Follows the creation contract: true when jsonString is not JSON, otherwise the quietKill
        // value (default false).
        boolean result = true;

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject( jsonString );
        } catch( Exception e ){}
        if( jsonObject != null ) {
            result = false;
            try {
                result = jsonObject.optBoolean( "quietKill", false );
            } catch( Exception e ) {}
            // The target uuids are parsed from the raw string, and each is killed, which also
            // removes its scene from the pager.
            UUID[] targetClientUuids = extractTargetUuidsFromKillIntentData( jsonString );
            doKillSequenceOnSpecifiedClientUuids( causedByIntent, targetClientUuids );
        }
        return result;
    }

    @Override
    protected void doKillSequenceOnSpecifiedClientUuids( Intent causedByIntent, UUID[] uuids ) {
        // Kills run one by one in the array's order.
        for( UUID uuid : uuids ) {
            doKillSequenceOnSpecifiedClientUuid( causedByIntent, uuid );
        }
    }

    @Override
    protected void doKillSequenceOnSpecifiedClientUuid( Intent causedByIntent, UUID uuid ) {
        UUID clientId = uuid;
        // A null uuid is skipped entirely, with neither pager removal nor the base kill.
        if( clientId != null ) {
            try {
                // The pager removal comes first and its failures are swallowed, so the base kill
                // sequence still runs.
                mWebappScenePager.removeFragment( clientId );
            } catch( Exception e ){}
            super.doKillSequenceOnSpecifiedClientUuid( causedByIntent, uuid );
        }
    }

    public void jumpToScene( final int sceneId, final int subsceneId ) {
        // Posting defers the switch to mActivityHandler's thread, after the caller returns.
        mActivityHandler.post( new Runnable() {
            @Override
            public void run() {
                internalSwitchScene( sceneId, subsceneId );
            }
        });
    }

    private void internalSwitchScene( int sceneId, int subsceneId ) {
        // sceneId is looked up in the map keyed by clientUuidAsInt; an unknown id gives -1 and
        // nothing changes.
        int sequenceNumForScene = mWebappScenePager.getItemSequenceNumByLayoutId( sceneId );
        if( sequenceNumForScene >= 0 ) {
            WebappGenericBaseFragment f = (WebappGenericBaseFragment) mWebappScenePager.getItemByLayoutId(sceneId);
            if( f != null ) {
                f.setCurrentlySelectedSubsceneId( subsceneId );
                f.updateToCurrentlySelectedSubscene();
            }
            // Stepping on from the scene before it shows this scene and makes it current.
            mWebappScenePager.currentFrag = sequenceNumForScene - 1;
            mWebappScenePager.nextFragmentWithManager();
        }
    }

    public boolean isCurrentScene( WebappGenericBaseFragment f ) {
        return false;
    }

    public WebappGenericBaseFragment getSceneFragmentByLayoutId( int id ) {
        // Returns null when no entry exists or the entry is not a WebappGenericBaseFragment.
        Fragment f = mWebappScenePager.getItemByLayoutId( id );
        if( f != null ) {
            try {
                f = (WebappGenericBaseFragment) f;
                return (WebappGenericBaseFragment) f;
            } catch( ClassCastException e ){}
        }
        return null;
    }

    // Helper class representing the "Android webapp as Javascript scene pager". Each scene here is a webapp and a view
    public static class WebappScenePagerAdapter
    {

        /**
         * Container view id; every transaction replaces whatever it holds with the chosen scene.
         */
        int mHostViewId = -1;
        /**
         * Filled on first use by getFragmentManagerTempRef and reused afterwards.
         */
        FragmentManager mFragmentManager = null;
        /**
         * Index of the shown scene in the sequence list, -1 when none; removals can leave it out
         * of range, which nextValidFragmentWithManager and removeFragment check for.
         */
        int currentFrag = -1;

        /**
         * The list gives paging order and the map gives lookup by clientUuidAsInt; addFragment,
         * removeFragment and createWebappScenes change both together, so a fragment is in both or
         * in neither.
         */
        protected ArrayList<WebappGenericBaseFragment> mWebappSceneSequenceListAccelerator = null;
        protected HashMap<Integer, WebappGenericBaseFragment> mWebappSceneMapByUniqueId = null;

        /**
         * Holding the activity weakly keeps the pager from keeping it reachable; lookups through
         * it yield null once it is collected.
         */
        WeakReference<Activity> mActivityBackRef;

        public WebappScenePagerAdapter( Activity hostActivity, int hostViewId ) {
            mHostViewId = hostViewId;
            mActivityBackRef = new WeakReference<Activity>( hostActivity );
            // The constructor only collects scenes; nothing is shown until a paging method runs.
            createWebappScenes();
        }

        public synchronized void addFragment( WebappGenericBaseFragment g ) {
            if( g != null ) {
                // A fragment whose int key is already mapped is ignored and no transaction runs.
                if( !mWebappSceneMapByUniqueId.containsKey( g.clientUuidAsInt() ) ) {
                    mWebappSceneMapByUniqueId.put( g.clientUuidAsInt(), g );
                    mWebappSceneSequenceListAccelerator.add( g );
                    FragmentManager fm = getFragmentManagerTempRef();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.disallowAddToBackStack();
                    ft.replace( mHostViewId, g );
                    // The new scene becomes current; for example, with two scenes present the
                    // added one is index 2.
                    currentFrag = mWebappSceneSequenceListAccelerator.size() - 1;
                    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                    ft.commit();
                    // The transaction is applied at once, so the scene is in place when
                    // addFragment returns.
                    fm.executePendingTransactions();
                }
            }
        }

        public synchronized WebappGenericBaseFragment removeFragment( UUID clientUuid ) {
            WebappGenericBaseFragment f = null;
            if( clientUuid != null ) {
                // The map is keyed by the int form of the uuid, so removal uses the same
                // conversion.
                int uidi = WebappGenericBaseFragment.clientUuidAsInt( clientUuid );
                f = mWebappSceneMapByUniqueId.remove( uidi );
                if( f != null ) {
                    // The index is taken before removal; scenes after it shift down by one.
                    int targetFragIndex = mWebappSceneSequenceListAccelerator.indexOf( f );
                    if( targetFragIndex >= 0 ) {
                        mWebappSceneSequenceListAccelerator.remove( targetFragIndex );
                        FragmentManager fm = getFragmentManagerTempRef();
                        if( fm != null ) {
                            FragmentTransaction ft = fm.beginTransaction();
                            { // Switch to the next scene if there is one, otherwise drop the removed fragment;
                              // either way the fragment is flagged so it tears itself down when destroyed
                                ft.disallowAddToBackStack();
                                // An out-of-range currentFrag is treated as if the removed scene
                                // was current.
                                if( currentFrag < 0  ||  currentFrag >= getCount() ) {
                                    currentFrag = targetFragIndex;
                                }
                                // Example: [A, B, C] with B current (index 1); after removal the
                                // list is [A, C], and nextFragmentIndex(1) gives 0, so A is shown.
                                // Removing the only scene leaves an empty list where
                                // nextFragmentIndex(0) returns 0, equal to currentFrag, so the
                                // fragment is just removed and currentFrag becomes -1.
                                if( currentFrag == targetFragIndex ) {
                                    int nextIndex = nextFragmentIndex( currentFrag );
                                    if( (nextIndex >= 0) && (nextIndex != currentFrag) ) {
                                        ft.replace( mHostViewId, mWebappSceneSequenceListAccelerator.get( nextIndex ) );
                                        currentFrag = nextIndex;
                                    } else {
                                        ft.remove( f );
                                        currentFrag = -1;
                                    }
                                } else {
                                    // Example: [A, B, C] with A current (index 0) and C removed;
                                    // the list becomes [A, B], nextFragmentIndex(0) gives 1, and B
                                    // is shown as current.
                                    int nextIndex = nextFragmentIndex( currentFrag );
                                    ft.replace( mHostViewId, mWebappSceneSequenceListAccelerator.get( nextIndex ) );
                                    currentFrag = nextIndex;
                                }
                                // The flag is set on every path, whether the fragment was replaced
                                // or removed.
                                f.flagForSubsequentTeardownOnDestroy();
                                if( currentFrag == -1 ) {
                                    // With nothing left to show, the back stack is popped and a
                                    // close transition is used in place of the fade.
                                    fm.popBackStack();
                                    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_CLOSE );
                                } else {
                                    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                                }
                            }
                            // This path runs from onPause, onStop and onDestroy through the kill
                            // sequence, possibly after state is saved, where a plain commit throws
                            // IllegalStateException.
                            ft.commitAllowingStateLoss();
                            fm.executePendingTransactions();
                        }
                    }
                }
            }
            return f;
        }

        /**
         * Wraps forward: with 3 scenes, 2 gives 0 and -1 gives 0; with one scene the result is 0;
         * with none, fromIndex is returned unchanged.
         */
        private synchronized int nextFragmentIndex( int fromIndex ) {
            int result = fromIndex;
            if( mWebappSceneSequenceListAccelerator.size() >= 1 ) {
                if( mWebappSceneSequenceListAccelerator.size() == 1 ) {
                    result = 0;
                } else {
                    result = (fromIndex + 1) % mWebappSceneSequenceListAccelerator.size();
                }
            }
            return result;
        }

        /**
         * Wraps backward: with 3 scenes, 0 or -1 gives 2 and 2 gives 1; with one scene the result
         * is 0; with none, fromIndex is returned unchanged.
         */
        private synchronized int previousFragmentIndex( int fromIndex ) {
            int result = fromIndex;
            if( mWebappSceneSequenceListAccelerator.size() >= 1 ) {
                if( mWebappSceneSequenceListAccelerator.size() == 1 ) {
                    result = 0;
                } else {
                    result = ( fromIndex <= 0 ? (mWebappSceneSequenceListAccelerator.size() - 1) : (fromIndex - 1) );
                }
            }
            return result;
        }

        // Shows a scene only if none is currently selected
        public synchronized void nextValidFragmentWithManager() {
            FragmentManager fm = getFragmentManagerTempRef();
            if( (mWebappSceneSequenceListAccelerator.size() >= 1)   &&  (fm != null) ) {
                // Acts only when no valid scene is selected, such as currentFrag -1, which becomes
                // 0; an in-range selection is left alone.
                if( currentFrag < 0  ||  currentFrag >= mWebappSceneSequenceListAccelerator.size() ) {
                    currentFrag = nextFragmentIndex( currentFrag );
                    if( currentFrag >= 0 ) {
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.disallowAddToBackStack();
                        ft.replace( mHostViewId, mWebappSceneSequenceListAccelerator.get( currentFrag ) );
                        ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                        ft.commit();
                    }
                    fm.executePendingTransactions();
                }
            }
        }

        public synchronized void nextFragmentWithManager() {
            FragmentManager fm = getFragmentManagerTempRef();
            if( (mWebappSceneSequenceListAccelerator.size() >= 1)   &&  (fm != null) ) {
                // With a single scene this replaces the container with the same fragment again.
                currentFrag = nextFragmentIndex( currentFrag );
                if( currentFrag >= 0 ) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.disallowAddToBackStack();
                    ft.replace( mHostViewId, mWebappSceneSequenceListAccelerator.get( currentFrag ) );
                    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                    ft.commit();
                }
                fm.executePendingTransactions();
            }
        }

        public synchronized void previousFragmentWithManager() {
            FragmentManager fm = getFragmentManagerTempRef();
            if( (mWebappSceneSequenceListAccelerator.size() >= 1)   &&  (fm != null) ) {
                // From the first scene this wraps to the last.
                currentFrag = previousFragmentIndex( currentFrag );
                if( currentFrag >= 0 ) {
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.disallowAddToBackStack();
                    ft.replace( mHostViewId, mWebappSceneSequenceListAccelerator.get( currentFrag ) );
                    ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                    ft.commit();
                }
                fm.executePendingTransactions();
            }
        }

        private Activity getHostActivityTempRef() {
            Activity result = null;
            if( mActivityBackRef != null ) {
                result = mActivityBackRef.get();
            }
            return result;
        }

        /**
         * When the activity has been collected, get() returns null, the call throws, and the
         * exception is caught, so null is returned and nothing is cached.
         */
        private FragmentManager getFragmentManagerTempRef() {
            FragmentManager result = null;
            if( mFragmentManager != null ) {
                result = mFragmentManager;
            } else {
                if( mActivityBackRef != null ){
                    try {
                        mFragmentManager = mActivityBackRef.get().getFragmentManager();
                        result = mFragmentManager;
                    } catch( Exception e ) { }
                }
            }
            return result;
        }

        /**
         * Returns null once the host activity is gone.
         */
        private LayoutInflater inflaterInstance() {
            LayoutInflater result = null;
            Activity ref = getHostActivityTempRef();
            if( ref != null) {
                result = (LayoutInflater) ref.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            }
            return result;
        }

        // Collects the fragments of all JS applications currently running in JsKit
        private synchronized void createWebappScenes() {
            // Both collections are created fresh, so each call rebuilds the scene set from JsKit.
            mWebappSceneMapByUniqueId = new HashMap<>();
            mWebappSceneSequenceListAccelerator = new ArrayList<>();
            List<UUID> currentlyRunningJsApplicationsList = JsKit.jsKitAccess().currentlyRunningJsApplications();
            for( UUID appUuid : currentlyRunningJsApplicationsList ) {
                JsKit.WebviewClientPack clientApp = JsKit.jsKitAccess().getWebappInfoByUuid( appUuid );
                if( clientApp != null ) {
                    WebappGenericBaseFragment possibleWebappFragment = null;
                    try{
                        // A client whose reference is null or is not a WebappGenericBaseFragment
                        // is skipped.
                        possibleWebappFragment = (WebappGenericBaseFragment) clientApp.mWebviewClient.get();
                    } catch( Exception e ) {}
                    if( possibleWebappFragment != null ) {
                        // Duplicates by int key are dropped; scene order follows the order of
                        // JsKit's running list.
                        if( !mWebappSceneMapByUniqueId.containsKey( possibleWebappFragment.clientUuidAsInt() ) ) {
                            mWebappSceneMapByUniqueId.put( possibleWebappFragment.clientUuidAsInt(), possibleWebappFragment );
                            mWebappSceneSequenceListAccelerator.add( possibleWebappFragment );
                        }
                    }
                }
            }
        }

        public synchronized WebappGenericBaseFragment getWebappFragmentByUuid( UUID uuid ) {
            // Returns null when no scene is stored under that uuid's int form.
            return mWebappSceneMapByUniqueId.get( WebappGenericBaseFragment.clientUuidAsInt( uuid ) );
        }

        public synchronized int getCount() {
            int count = 0;
            try {
                // Returns 0 if the list has not been created.
                count = mWebappSceneSequenceListAccelerator.size();
            } catch( Exception e ){}
            return count;
        }

        public synchronized Fragment getItem( int position ) {
            Fragment fragment = null;
            try {
                // An out-of-range position yields null instead of an exception.
                fragment = mWebappSceneSequenceListAccelerator.get( position );
            } catch( Exception e ){}
            return fragment;
        }

        public synchronized Fragment getItemByLayoutId( int sceneId ) {
            Fragment fragment = null;
            try {
                // The key is a clientUuidAsInt value, the same key addFragment stores under.
                fragment = mWebappSceneMapByUniqueId.get( sceneId );
            } catch( Exception e ){}
            return fragment;
        }

        public synchronized int getItemSequenceNumByLayoutId( int sceneId ) {
            // Returns -1 when no scene has that key.
            WebappGenericBaseFragment f = (WebappGenericBaseFragment) getItemByLayoutId( sceneId );
            if( f != null ) {
                return mWebappSceneSequenceListAccelerator.indexOf(f);
            }
            return -1;
        }

        public synchronized Integer getItemLayoutIdBySequenceNum( int seqNum ) {
            try {
                WebappGenericBaseFragment f = mWebappSceneSequenceListAccelerator.get( seqNum );
                if( f != null ) {
                    // Returns the scene's main subscene id, or null for a bad sequence number.
                    return f.getMainSubsceneId();
                }
            } catch( Exception e ){}
            return null;
        }

        public synchronized Integer getItemSubsceneLayoutIdBySequenceNum( int seqNum ) {
            try {
                WebappGenericBaseFragment f = mWebappSceneSequenceListAccelerator.get( seqNum );
                if( f != null ) {
                    // Returns the scene's selected subscene id, or null for a bad sequence number.
                    return f.getCurrentlySelectedSubsceneId();
                }
            } catch( Exception e ){}
            return null;
        }

        public synchronized UUID[] getAllWebappFragmentUuids() {
            UUID[] uuids;
            // An empty array rather than null lets callers loop without a check.
            if( mWebappSceneSequenceListAccelerator.size() < 1 ) {
                uuids = new UUID[] {};
            } else {
                List<UUID> uuidList = new ArrayList<>();
                for( WebappGenericBaseFragment f : mWebappSceneSequenceListAccelerator ) {
                    if( f != null ) {
                        UUID uuid = f.clientUuid();
                        if( uuid != null ) {
                            uuidList.add( uuid );
                        }
                    }
                }
                // The returned array is independent of the list, so callers can kill scenes while
                // iterating it.
                uuids = uuidList.toArray( new UUID[ uuidList.size() ] );
            }
            return uuids;
        }
    }

}
