/*
 * Adapts a list of PebbleDetails to rows of a list view, showing each device's display name.
 * Callers feed it through callbackNewPebble, which appends a device and re-sorts so names starting
 * with "pebble" come first, ordered by the last four characters of their bluetooth address.
 * removeFoundPebble drops the first entry equal to the given one. getView then renders each row
 * from the sorted contents.
 */
package com.elmetor.android.discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.discovery.PebbleDeviceSearchResults.PebbleDetails;
import com.elmetor.android.util.UiUtils;

import java.util.List;
import java.util.Locale;

public class DisplayablePebbleDeviceSearchResultsAdapter extends ArrayAdapter<PebbleDetails> {
    /**
     * Kept so getView can look up the layout inflater service.
     */
    protected Context mInstanceContext;

    public DisplayablePebbleDeviceSearchResultsAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        mInstanceContext = context;
    }

    public DisplayablePebbleDeviceSearchResultsAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
        mInstanceContext = context;
    }

    public DisplayablePebbleDeviceSearchResultsAdapter(Context context, int textViewResourceId, PebbleDetails[] objects) {
        super(context, textViewResourceId, objects);
        mInstanceContext = context;
    }

    public DisplayablePebbleDeviceSearchResultsAdapter(Context context, int resource, int textViewResourceId, PebbleDetails[] objects) {
        super(context, resource, textViewResourceId, objects);
        mInstanceContext = context;
    }

    public DisplayablePebbleDeviceSearchResultsAdapter(Context context, int textViewResourceId, List<PebbleDetails> objects) {
        super(context, textViewResourceId, objects);
        mInstanceContext = context;
    }

    public DisplayablePebbleDeviceSearchResultsAdapter(
            Context context,
            int resource,
            int textViewResourceId,
            List<PebbleDetails> objects) {
        super(context, resource, textViewResourceId, objects);
        mInstanceContext = context;
    }


    /**
     * A null argument is ignored.
     */
    public void callbackNewPebble(PebbleDetails newPebbleDetails) {
        if (newPebbleDetails != null) {
            add(newPebbleDetails);
            // Every insert triggers a full re-sort, so the list stays in display order after each
            // addition.
            sort(new PebbleDetails.Last4StyleDisplayNameComparator());
            notifyDataSetChanged();

        }
    }

    /**
     * The argument must be non-null. Equality compares mBtDetails, so entries built without
     * bluetooth details never match. Only the first match is removed, and the list is refreshed
     * even when nothing matched.
     */
    public void removeFoundPebble(PebbleDetails pebbleDetails) {
        for (int i=0; i<getCount(); ++i) {
            PebbleDetails d = getItem(i);
            if (pebbleDetails.equals(d)) {
                remove(d);
                break;
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        LayoutInflater vi;
        // A recycled row is reused; a new row is inflated only when none is supplied.
        if (view == null) {
            vi = (LayoutInflater)mInstanceContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.pebble_discovery_list_item, null);
        }

        PebbleDetails item = getItem(position);
        if (item != null) {
            // get /init the various views and display it
            TextView itemView = (TextView) view.findViewById(R.id.pebble_discovery_list_item_txtf);
            if (itemView != null) {

                // Locale.US keeps upper-casing independent of the device locale, e.g. "Pebble
                // 89ab" becomes "PEBBLE 89AB".
                itemView.setText(String.format("%s", item.displayNameInList().toUpperCase(Locale.US)));

                // NOTE: this may be too heavy a call to do each time...
                itemView.setTypeface(UiUtils.getFontRegular(getContext()));

            }
        }
        return view;
    }



}
