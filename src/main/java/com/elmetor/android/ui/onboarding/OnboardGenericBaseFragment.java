/*
 * Base for onboarding scene fragments whose selected subscene id is also the layout resource that
 * onCreateView inflates. Changing subscene detaches and reattaches the fragment so the view is
 * rebuilt, and the selected id is kept across recreation in the saved-instance bundle. While
 * resumed, the fragment is registered on the event bus, and it keeps a stash of bus events keyed
 * by source and then by tag for subclasses to query. The host is cast to
 * PebbleOnboardingBaseActivity for timed scene switches and current-scene checks.
 */
package com.elmetor.android.ui.onboarding;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.events.PebbleBusEvent;
import com.elmetor.android.ui.BaseFragment;
import com.elmetor.android.util.PebblePreferences;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class OnboardGenericBaseFragment extends BaseFragment {

    public static final String ONBOARD_SCENE_FRAG_SAVED_ID = "ONBOARD_SCENE_FRAG_SAVED_ID";

    /**
     * The initializers give values at construction; the generated injection adapter replaces them
     * when it runs.
     */
    @Inject
    Bus bus = PebbleModule.provideBus();
    @Inject
    PebblePreferences mPreferences = PebblePreferences.pebblePreferences();
    @Inject
    Gson gson = PebbleModule.provideGson();


    /**
     * The main id is fixed at construction; the selected id changes with updateToSubscene and is
     * restored in onCreate.
     */
    protected int mMainSubsceneId;
    protected int mCurrentlySelectedSubsceneId;

    // HashMap of @( sourceId == { eventTag, eventObject, ...} )
    protected Map< String, Map< String, PebbleBusEvent > > mEventStash = new HashMap< String, Map< String, PebbleBusEvent > >();

    protected OnboardGenericBaseFragment() {super();}

    protected OnboardGenericBaseFragment(int defaultSceneId) {
        mMainSubsceneId = defaultSceneId;
        mCurrentlySelectedSubsceneId = defaultSceneId;
    }

    public int getMainSubsceneId() { return mMainSubsceneId; }

    /** The host activity; the scenes are hosted by a support FragmentActivity, not a Sherlock one. */
    protected FragmentActivity getSherlockActivity() { return getActivity(); }

    public int getCurrentlySelectedSubsceneId() { return mCurrentlySelectedSubsceneId; }

    public OnboardGenericBaseFragment setCurrentlySelectedSubsceneId(int subsceneId) {
        mCurrentlySelectedSubsceneId = subsceneId;
        return this;
    }

    public void clearInternalStateToInitialConstructionState() {
    }

    /**
     * Detaching and reattaching an attached fragment makes it rebuild its view, so onCreateView
     * inflates the newly selected layout. An unattached fragment is just attached, committing even
     * if state was already saved. Without a fragment manager nothing happens.
     */
    public void updateToCurrentlySelectedSubscene() {
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            if (isAttached()) {
                ft.detach(this).attach(this).commit();
            } else {
                ft.attach(this).commitAllowingStateLoss();
            }
        }
    }

    public void updateToSubscene(int subsceneId) {
        setCurrentlySelectedSubsceneId(subsceneId);
        updateToCurrentlySelectedSubscene();
    }

    /**
     * Returns false and schedules nothing when there is no host activity; otherwise the host
     * switches scene after timerDelayMs.
     */
    protected boolean guardedSceneSwitchOnHostActivityViaTimer(int sceneId, int subsceneId, int timerDelayMs) {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();
        if (hostActivity == null) return false;
        else hostActivity.switchSceneViaTimer(sceneId, subsceneId, timerDelayMs);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(mCurrentlySelectedSubsceneId, container, false);

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onCreateView");

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onDestroyView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onResume (si = " + ((savedInstanceState == null) ? "null)" : "not null)"));

        // Restores the subscene saved by onSaveInstanceState so a recreated fragment inflates the
        // layout that was showing.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey(ONBOARD_SCENE_FRAG_SAVED_ID))
                mCurrentlySelectedSubsceneId = savedInstanceState.getInt(ONBOARD_SCENE_FRAG_SAVED_ID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onSaveInstanceState");
        outState.putInt(ONBOARD_SCENE_FRAG_SAVED_ID, mCurrentlySelectedSubsceneId);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with register in onResume, so bus events reach this fragment only while it is
        // resumed.
        bus.unregister(this);

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onPause");
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onStop");
    }

    @Override
    public void onResume() {
        super.onResume();

        bus.register(this);

        Log.d("OGBF", this.getClass().getSimpleName() + " ------------------ --------- onResume");
    }

    /**
     * True when the host reports another scene as current; needs the fragment to be attached to
     * its host.
     */
    protected boolean autoActionsDisabled() {
        PebbleOnboardingBaseActivity hostActivity = (PebbleOnboardingBaseActivity) getSherlockActivity();

        return !hostActivity.isCurrentScene(this);
    }

    /**
     * Same scene means both ids match; null never matches.
     */
    public boolean equalsScene(OnboardGenericBaseFragment f) {
        return ( f == null )? false : (f.mCurrentlySelectedSubsceneId == mCurrentlySelectedSubsceneId)
            && (f.mMainSubsceneId == mMainSubsceneId);
    }

    protected void showDialogWebview(String url, String title) {
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.onb_webview_dialog);

        WebView wb = (WebView)dialog.findViewById(R.id.onb_webview_dlg);
        wb.getSettings().setJavaScriptEnabled(true);
        wb.loadUrl(url);
        wb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading clicked links in the same WebView keeps navigation inside the dialog.
                view.loadUrl(url);
                return true;
            }
        });
        dialog.setCancelable(true);
        dialog.setTitle(title != null ? title : url);
        dialog.show();
    }

    /**
     * Stashes under the source fragment's selected subscene id as a decimal string, tagged by the
     * event's simple class name. A later event with the same tag from the same subscene replaces
     * the earlier one, and a null event is ignored.
     */
    protected void stashEvent(OnboardGenericBaseFragment sourceFragment, PebbleBusEvent e) {
        if(e != null)
            putIntoSourceEventMap("" + sourceFragment.getCurrentlySelectedSubsceneId(), e.getClass().getSimpleName(), e);
    }

    private Map<String, PebbleBusEvent> getFromSourceEventMap(String srcId) { return mEventStash.get(srcId); }

    private void putIntoSourceEventMap(String srcId, String tag, PebbleBusEvent e) {
        Map<String, PebbleBusEvent> srcmap = getFromSourceEventMap(srcId);

        if(srcmap == null) {
            srcmap = new HashMap<String, PebbleBusEvent>();
            mEventStash.put(srcId, srcmap);
        }

        srcmap.put(tag, e);
    }

    /**
     * Keys by the source object's canonical class name instead, tagged by overrideTag or else the
     * simple class name. Such entries are never found by getStashedEventFrom, which looks up
     * decimal subscene ids, but the two search methods below do find them.
     */
    public void stashEvent(Object source, PebbleBusEvent e, String overrideTag) {
        if (source != null && e != null) {

            String s = (overrideTag == null)?e.getClass().getSimpleName():overrideTag;

            putIntoSourceEventMap(source.getClass().getCanonicalName(), s, e);
        }
    }

    protected PebbleBusEvent getStashedEventFrom(int sceneId, String eventTypeTag) {
        Map<String, PebbleBusEvent> srcmap = getFromSourceEventMap("" + sceneId);

        return (srcmap == null)?null:srcmap.get(eventTypeTag);
    }

    /**
     * Scans every source for an event whose simple class name matches, even one stored under an
     * override tag; HashMap order decides which match comes first.
     */
    protected PebbleBusEvent getFirstStashedEventOfType(String eventTypeTag) {
        for(Map<String, PebbleBusEvent> byEventMap : mEventStash.values())
            for(PebbleBusEvent byEventTag : byEventMap.values())
                if(eventTypeTag.equals(byEventTag.getClass().getSimpleName())) return byEventTag;

        return null;
    }

    /**
     * Matches the stored tag rather than the class, so it finds override-tagged events as well as
     * default-tagged ones.
     */
    protected PebbleBusEvent getFirstStashedEventTaggedAs(String eventOverridenTag) {
        for(Map<String, PebbleBusEvent> byEventMap : mEventStash.values())
            for(Map.Entry<String, PebbleBusEvent> e : byEventMap.entrySet())
                if(eventOverridenTag.equals(e.getKey())) return e.getValue();

        return null;
    }
}
