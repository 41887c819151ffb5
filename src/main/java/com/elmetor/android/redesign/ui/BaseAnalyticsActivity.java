package com.elmetor.android.redesign.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.redesign.ui.slidingmenu.SlidingActivityBase;
import com.elmetor.android.redesign.ui.slidingmenu.SlidingMenu;

/**
 * Base of the app's activities: logs each page view to analytics under getPageName(), and carries
 * the sliding menu. The menu's layout is put in place of the window content in onPostCreate, once
 * onCreate has set both the content and the behind view.
 */
public abstract class BaseAnalyticsActivity extends FragmentActivity implements SlidingActivityBase {

    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mSlidingMenu.attachToActivity(this, mSlidingActionBarEnabled);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        if (pageName != null) {
            PebbleAnalyticsLoggers.logScreenOpenedEvent(pageName);
        }
    }

    /**
     * Name under which a view of this page is logged; null logs nothing.
     */
    protected String getPageName() {
        return null;
    }

    /**
     * Until onPostCreate the behind view is not in the window yet, so views such as a fragment
     * container in it are also looked up in the menu.
     */
    @Override
    public <T extends View> T findViewById(int id) {
        T view = super.findViewById(id);
        if (view == null && mSlidingMenu != null) {
            view = mSlidingMenu.findViewById(id);
        }
        return view;
    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mSlidingMenu.setMenu(view, layoutParams);
    }

    @Override
    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setBehindContentView(View view) {
        setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * There is only the one menu, so this shows it.
     */
    @Override
    public void showSecondaryMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    @Override
    public void showContent() {
        mSlidingMenu.showContent(true);
    }

    /**
     * Takes effect when the menu is put in place in onPostCreate, so it must be called in onCreate.
     */
    @Override
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
        mSlidingActionBarEnabled = slidingActionBarEnabled;
    }
}
