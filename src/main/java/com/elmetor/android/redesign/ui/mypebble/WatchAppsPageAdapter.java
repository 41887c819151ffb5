/*
 * Splits a flat item list into pages of six and supplies one WatchAppsGridFragment per page to the
 * pager. getCount rounds the item count up to whole pages, and getItem slices out a page and
 * passes the shared click listener. After notifyDataSetChanged, getItemPosition pushes the new
 * slice into each existing fragment that is still in range, and drops fragments beyond the last
 * page. setData, removeItem and addItem change the held list and trigger that refresh. removeItem
 * and addItem modify the list object that was passed in, so the caller sees those changes too.
 */
package com.elmetor.android.redesign.ui.mypebble;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.redesign.ui.widgets.IconPagerAdapter;
import com.elmetor.android.util.DebugUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WatchAppsPageAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

    /**
     * Matches the six slots laid out by WatchAppsGridFragment.
     */
    public static final int WATCH_FACES_COUNT_PER_PAGE = 6;

    private static final String TAG = "WatchAppsPageAdapter";

    private FragmentManager mFrgManager;

    private List<BaseItem> mItemsList;

    private View.OnClickListener mListener;

    public WatchAppsPageAdapter(FragmentManager fm, List<BaseItem> items, View.OnClickListener listener) {
        super(fm);
        mFrgManager = fm;
        mItemsList = items;
        mListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        return WatchAppsGridFragment.getInstance(mFrgManager, getPageItems(position), null, mListener, position);
    }

    @Override
    public int getCount() {
        return getPageCount();
    }

    /**
     * Uses the same uuid-set rule as the fragment: if the set is unchanged, the new list is not
     * stored and no refresh happens.
     */
    public void setData(List<BaseItem> items) {
        if (areItemsChanged(mItemsList, items)) {
            mItemsList = items;
            notifyDataSetChanged();
        }
    }

    private boolean areItemsChanged(List<BaseItem> items1, List<BaseItem> items2) {
        if (!areNotEmpty(items1)) {
            return true;
        }

        if (!areNotEmpty(items2)) {
            return true;
        }

        if (items1.size() != items2.size()) {
            return true;
        }

        Set<String> uuidSet = new HashSet<String>();
        for (BaseItem item : items1) {
            uuidSet.add(item.uuid);
        }

        for (BaseItem item : items2) {
            if (!uuidSet.contains(item.uuid)) {
                return true;
            }

        }
        return false;
    }

    private boolean areNotEmpty(List<BaseItem> items) {
        if (items == null) {
            return false;
        }
        if (items.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Example: 13 items gives 13 / 6 = 2 full pages, plus 1 for the remainder of 1, so 3 pages. A
     * null or empty list gives 0.
     */
    private int getPageCount() {
        int pageCount = 0;
        if (mItemsList != null && mItemsList.size() > 0) {
            int totalItems = mItemsList.size();
            pageCount = totalItems / 6;
            if (totalItems % 6 > 0) {
                pageCount++;
            }
        }

        return pageCount;
    }

    /**
     * Example: position 2 with 13 items gives start 12 and end 18, and the loop stops at index 13,
     * so the page holds one item. A start equal to the size yields an empty list; a larger start
     * yields null. mItemsList must not be null.
     */
    private List<BaseItem> getPageItems(int position) {
        List<BaseItem> items = null;

        int startIndex = position * 6;
        int endIndex = startIndex + 6;
        if (startIndex <= mItemsList.size()) {
            items = new ArrayList<BaseItem>();
            for (int index = startIndex; index < endIndex && index < mItemsList.size(); index++) {
                items.add(mItemsList.get(index));
            }
        }

        return items;
    }

    @Override
    public int getIconResId(int index) {
        return R.layout.page_indicator;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_UNCHANGED keeps the existing fragment and refreshes it in place through
        // setItems. POSITION_NONE tells the pager to remove a fragment whose page no longer
        // exists.
        if (object instanceof WatchAppsGridFragment) {
            WatchAppsGridFragment fragment = ((WatchAppsGridFragment) object);
            int position = fragment.position;
            if (position < getCount()) {
                fragment.setItems(getPageItems(position));
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    /**
     * Returns true when the item or its id is null, after a debug warning and an analytics event.
     * That event carries a NullPointerException naming which part was missing.
     */
    private boolean handlePossiblyNullRemoveItem(String objectName, BaseItem item) {
        if (item == null || item.id == null) {
            DebugUtils.warnOrThrow(TAG, "Found null values for " + objectName + ": " + item);
            String s;
            if (item == null) {
                s = "BaseItem";
            } else {
                s = "BaseItem.id";
            }
            PebbleAnalyticsLoggers.logMobileAppDebugEvent(new NullPointerException(s), objectName, item);
            return true;

        } else {
            return false;
        }

    }

    /**
     * Matches by id, not by reference, and removes only the first match. A null entry or null id
     * found before the match stops the scan and returns false with nothing removed. The method
     * returns true only when an item was removed.
     */
    public boolean removeItem(BaseItem itemToRemove) {
        if (handlePossiblyNullRemoveItem("itemToRemove", itemToRemove)) {
            return false;
        }
        boolean ret = false;
        BaseItem resultItem = null;
        for (BaseItem itemInLocker : mItemsList) {

            if (handlePossiblyNullRemoveItem("itemInLocker", itemInLocker)) {
                return false;
            }

            if (itemToRemove.id.equals(itemInLocker.id) == true) {
                resultItem = itemInLocker;
                break;
            }
        }

        if (resultItem != null) {
            ret = true;
            mItemsList.remove(resultItem);
            notifyDataSetChanged();
        }

        return ret;
    }

    /**
     * The item is appended at the end, so it lands on the last page or starts a new one. A null
     * item is ignored.
     */
    public void addItem(BaseItem itemInfo) {
        if (itemInfo != null) {
            mItemsList.add(itemInfo);
            notifyDataSetChanged();
        }
    }

}
