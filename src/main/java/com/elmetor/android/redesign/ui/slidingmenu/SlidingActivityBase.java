package com.elmetor.android.redesign.ui.slidingmenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingMenu attaching interface for normal Activity.
 */
public interface SlidingActivityBase {

    /**
     * Sets the behind view.
     *
     * @param view The behind view.
     * @param layoutParams Layout parameters for the view.
     */
    void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

    /**
     * Sets the behind view.
     *
     * @param layoutResID The resource ID of the behind view.
     */
    void setBehindContentView(int layoutResID);

    /**
     * Sets the behind view.
     *
     * @param view The behind view.
     */
    void setBehindContentView(View view);

    /**
     * Gets the SlidingMenu associated with this activity.
     *
     * @return the SlidingMenu associated with this activity.
     */
    public SlidingMenu getSlidingMenu();

    /**
     * Toggle the SlidingMenu.
     */
    public void toggle();

    /**
     * Shows the secondary menu.
     */
    public void showSecondaryMenu();

    /**
     * Shows the menu.
     */
    public void showMenu();

    /**
     * Shows the content view.
     */
    public void showContent();

    /**
     * Enables or disables sliding the action bar together with the SlidingMenu.
     */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

}
