/*
 * Shows one page of up to six watch apps in a fixed grid of six slots, sized from the screen
 * width. The pager adapter creates it through getInstance, which stores the items, click listener
 * and page index before any view exists. onCreateView then builds one holder per slot and fills
 * the slots from the items. Later setItems calls refill the slots only when the set of item uuids
 * changes and the holders exist. Each filled slot's root is tagged with its item, so a refresh can
 * copy an icon and name already shown in another slot instead of loading them again; slots past
 * the item count are hidden.
 */
package com.elmetor.android.redesign.ui.mypebble;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.redesign.constants.WatchUIConstants;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WatchAppsGridFragment extends Fragment {

    /**
     * Percentage of the screen width given to each icon column.
     */
    private static final int PERCENTAGE_WIDTH_OF_SCREEN = 19;

    private static final String IMAGE_VIEW_TAG = "APP_ICON_VIEW";

    private static final String TEXT_VIEW_TAG = "APP_NAME_VIEW";

    /**
     * Keeps one slot's views so refreshes need no repeated findViewById.
     */
    private static class WatchAppsViewHolder {

        View root;

        ImageView image;

        TextView text;
    }

    private View rootView;

    /**
     * Page index, set by getInstance. The adapter's getItemPosition reads it to hand this fragment
     * its new slice of items.
     */
    public int position;

    // Members

    private List<BaseItem> mItems;

    private List<WatchAppsViewHolder> mWatchAppsHolders;

    private int mAppIconWidth;

    private int mAppIconHeight;

    private int mLeftMargin;

    private View.OnClickListener mClickListener;

    // Overridden methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_watchapps_grid, null);
        initViews();
        return rootView;
    }

    // Implementation methods

    private void initViews() {
        if (rootView != null) {
            calculateAppIconsSize();

            // Holder order matches slot order 0 to 5, which initWatchFaces maps onto item indexes.
            mWatchAppsHolders = new ArrayList<WatchAppsGridFragment.WatchAppsViewHolder>();

            // Slots 0 to 2 form the first row with no top margin; slots 3 to 5 form the second row
            // and get this margin.
            int topMargin = getResources().getDimensionPixelOffset(R.dimen.watchapps_grid_top_margin);

            addViewsToViewHolder(rootView, 0, R.id.watchapp_1, 0);
            addViewsToViewHolder(rootView, 1, R.id.watchapp_2, 0);
            addViewsToViewHolder(rootView, 2, R.id.watchapp_3, 0);
            addViewsToViewHolder(rootView, 3, R.id.watchapp_4, topMargin);
            addViewsToViewHolder(rootView, 4, R.id.watchapp_5, topMargin);
            addViewsToViewHolder(rootView, 5, R.id.watchapp_6, topMargin);

            initWatchFaces();
        }
    }

    /**
     * Example: a 1080 px screen gives icons 1080 * 19 / 100 = 205 px wide. The leftover 1080 - 615
     * = 465 px is split into four gaps of 116 px, but each slot takes only a left margin. The
     * height is the width divided by the watch image ratio.
     */
    private void calculateAppIconsSize() {
        int screenWidth = Utils.getScreenWidth(getActivity());

        mAppIconWidth = (screenWidth * PERCENTAGE_WIDTH_OF_SCREEN) / 100;
        mAppIconHeight = (int) ((float) mAppIconWidth / WatchUIConstants.WATCH_IMAGE_INNER_HEIGHT_WIDTH_RATIO);

        int totalMargin = screenWidth - mAppIconWidth * 3;
        mLeftMargin = totalMargin / 4;

    }

    private void addViewsToViewHolder(View rootView, int position, int resId, int topMargin) {
        WatchAppsViewHolder holder = new WatchAppsViewHolder();
        holder.root = rootView.findViewById(resId);
        holder.image = (ImageView) holder.root.findViewById(R.id.watchapp_grid_item_img);
        holder.text = (TextView) holder.root.findViewById(R.id.txt_watchapp_grid_item_name);
        // The listener must already be set when the view is created, as getInstance does; setting
        // it afterwards does not reach these slots.
        holder.root.setOnClickListener(mClickListener);
        mWatchAppsHolders.add(holder);

        holder.image.getLayoutParams().height = mAppIconHeight;

        holder.root.getLayoutParams().width = mAppIconWidth;
        // The cast assumes the slot's parent gives it margin-based layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.root.getLayoutParams();
        params.leftMargin = mLeftMargin;
        params.topMargin = topMargin;
    }

    /**
     * Compares by uuid set, so a reordered list with the same uuids is not stored. Before
     * onCreateView the holders are null, so the items are only kept until initViews fills the
     * slots.
     */
    public void setItems(List<BaseItem> items) {
        if (areItemsChanged(mItems, items)) {
            mItems = items;
            if (mWatchAppsHolders != null && mWatchAppsHolders.size() > 0) {
                initWatchFaces();
            }
        }
    }

    /**
     * Returns true whenever either list is null or empty, so two empty lists count as changed.
     * Otherwise the sizes must match and every uuid in items2 must appear in items1. For example,
     * [a,b] against [b,a] is unchanged, and so is [a,b] against [a,a], because only membership is
     * checked.
     */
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

    public void setGridItemOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    // static methods

    public static WatchAppsGridFragment getInstance(FragmentManager frgMgr, List<BaseItem> items, Bundle args,
            View.OnClickListener listener, int position) {
        WatchAppsGridFragment instance = new WatchAppsGridFragment();
        instance.setItems(items);
        instance.setArguments(args);
        instance.setGridItemOnClickListener(listener);
        instance.position = position;
        return instance;
    }

    /**
     * Returns early unless the fragment is attached to an activity. A null or empty item list
     * leaves the slots as they are rather than hiding them.
     */
    private void initWatchFaces() {
        if (!isAdded()) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Typeface nameTextFont = UiUtils.getFontRegular(activity);

        if (mItems == null || mItems.size() <= 0) {
            return;
        }

        int count = mItems.size();
        for (int index = 0; index < count; index++) {
            // getViewHolder returns null past the sixth slot, so any items beyond six are skipped.
            WatchAppsViewHolder holder = getViewHolder(index);
            if (holder == null) {
                continue;
            }

            BaseItem item = mItems.get(index);
            holder.root.setVisibility(View.VISIBLE);

            // Looks for any view under the root whose tag equals this item, meaning a slot that
            // already shows it.
            View tagView = rootView.findViewWithTag(item);
            Object tag = holder.root.getTag();
            // A slot already tagged with this item is left as it is.
            if (tag == null || !tag.equals(item)) {
                // No other slot shows the item, so the image is loaded from its URL and the title
                // is set.
                if (tagView == null || tagView == holder.root) {
                    holder.root.setTag(item);

                    holder.image.setTag(IMAGE_VIEW_TAG);
                    String imageUrl = item.screenshot_image;
                    UiUtils.loadImage(getActivity(), holder.image, imageUrl);

                    TextView watchAppName = holder.text;
                    holder.text.setTag(TEXT_VIEW_TAG);
                    if (!TextUtils.isEmpty(item.title)) {
                        watchAppName.setTypeface(nameTextFont);
                        // Locale.US keeps the upper-casing independent of the device locale.
                        watchAppName.setText(item.title.toUpperCase(Locale.US));
                    } else {
                        watchAppName.setText("");
                    }
                } else {
                    // Another slot already shows this item, so its drawable and text are copied
                    // instead of loading the image again.
                    TextView textView = (TextView) tagView.findViewWithTag(TEXT_VIEW_TAG);
                    ImageView imageView = (ImageView) tagView.findViewWithTag(IMAGE_VIEW_TAG);
                    holder.image.setImageDrawable(imageView.getDrawable());
                    holder.text.setText(textView.getText());
                    holder.root.setTag(item);
                }
            }
        }

        // Unused slots are made INVISIBLE rather than GONE, so the remaining slots keep their grid
        // positions.
        if (count < 6) {
            for (int index = count; index < 6; index++) {
                WatchAppsViewHolder holder = getViewHolder(index);
                if (holder == null) {
                    continue;
                }

                holder.root.setVisibility(View.INVISIBLE);
            }
        }

    }

    private WatchAppsViewHolder getViewHolder(int index) {
        if (index < mWatchAppsHolders.size()) {
            return mWatchAppsHolders.get(index);
        }

        return null;
    }

}
