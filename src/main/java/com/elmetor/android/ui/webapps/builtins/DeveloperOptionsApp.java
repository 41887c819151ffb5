/*
 * Shows a fixed, hard-coded set of developer option groups in an expandable list and pops a long
 * toast with an option's text when it is tapped. onAttach must run before onCreateView, because
 * the view step reads the activity from the weak reference set there and hands it to both the
 * adapter and the toast. onCreateView first fills groupList and groupCollection through
 * createGroupList and createCollection, then builds the adapter over those two fields. The adapter
 * maps a group position to its name in the list, then to that name's children in the map.
 */
package com.elmetor.android.ui.webapps.builtins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elmetor.android.R;
import com.elmetor.android.ui.webapps.WebappGenericBaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in developer options screen: an expandable list of option groups, where tapping an option
 * shows its text in a toast. The app's instance is reached through DeveloperOptionsAppRef; the
 * constructor is public so that the system can recreate the fragment from saved state.
 */
public class DeveloperOptionsApp extends WebappGenericBaseFragment {

    public DeveloperOptionsApp()
    {
    }

    /**
     * Holder class: INST is created the first time DeveloperOptionsAppRef touches SingleRef, and
     * every later call returns that same instance.
     */
    private static class SingleRef {
        public static DeveloperOptionsApp INST = new DeveloperOptionsApp();
    }
    public static DeveloperOptionsApp DeveloperOptionsAppRef()
    {
        return SingleRef.INST;
    }

    /**
     * Set in onAttach and cleared in onDetach; being weak, it does not by itself keep the activity
     * alive.
     */
    private WeakReference<Activity> mActivityBackRef;
    private ExpandableListView mListView = null;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        this.mExposingWebviewToViewSystemAsUi = false;
        View view = inflater.inflate(R.layout.webapp_builtin_devoptions, container, false);

        // Order matters: createCollection walks groupList, so createGroupList must run first, and
        // both rebuild their fields each time the view is created.
        createGroupList();
        createCollection();

        // IMPORTANT: just as a quick note, we use "populate list view as we create the main view" anti-pattern here.
        // You're expected to set up your view first, then apply data to it in all fragments.
        mListView = (ExpandableListView)view.findViewById(R.id.webapp_builtin_devoptions_listview);
        // With the data below, group 0 is "Pebble JsKit" with 3 children and group 2 is "(taking
        // up space)" with none.
        final ExpandableListAdapter expListAdapter = new DeveloperOptionsExpandableListAdapter(
                this.mActivityBackRef.get(),
                groupList,
                groupCollection
        );
        mListView.setAdapter( expListAdapter );
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {

                // Group 1, child 2 gives "opt 3"; returning true marks the click as handled.
                final String selected = (String) expListAdapter.getChild(
                        groupPosition, childPosition);
                Toast.makeText(mActivityBackRef.get(), selected, Toast.LENGTH_LONG).show();

                return true;
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivityBackRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The list view is dropped too, since its adapter keeps the activity it was given at creation.
        this.mActivityBackRef.clear();
        mListView = null;
    }

    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Filled by createGroupList and createCollection; childList is only scratch space that
     * loadChild fills and createCollection then stores under the current group.
     */
    Map<String, List<String>> groupCollection;
    List<String> groupList;
    List<String> childList;

    /**
     * Static, so it holds no hidden reference to the fragment. Every name in childTexts must be a
     * key in childCollections, or getChild and getChildrenCount get null for that group.
     */
    public static class DeveloperOptionsExpandableListAdapter extends BaseExpandableListAdapter {
        private Activity context;
        private Map<String, List<String>> childCollections;
        private List<String> childTexts;

        public DeveloperOptionsExpandableListAdapter(Activity context, List<String> childTexts,
                                               Map<String, List<String>> childCollections) {
            this.context = context;
            this.childCollections = childCollections;
            this.childTexts = childTexts;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return childCollections.get(childTexts.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final String childText = (String) getChild(groupPosition, childPosition);

            // Inflates a child row only when convertView is null and otherwise reuses it; the text
            // is always reset, since a recycled row still carries another option's text.
            LayoutInflater inflater = context.getLayoutInflater();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.webapp_builtin_devopts_childitem, null);
            }
            TextView item = (TextView) convertView.findViewById(R.id.webapp_builtin_devopts_mainitem_txtview);
            item.setText(childText);
            return convertView;
        }

        public int getChildrenCount(int groupPosition) {
            return childCollections.get(childTexts.get(groupPosition)).size();
        }

        public Object getGroup(int groupPosition) {
            return childTexts.get(groupPosition);
        }

        public int getGroupCount() {
            return childTexts.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            String groupName = (String) getGroup(groupPosition);
            if (convertView == null) {
                // Same recycling as the child rows, but the inflater comes from the system
                // service; bold is set on every call, not just on inflation, so reused rows keep
                // it too.
                LayoutInflater inf = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.webapp_builtin_devopts_groupitem, null);
            }
            TextView item = (TextView) convertView.findViewById(R.id.webapp_builtin_devopts_mainitem_txtview);
            item.setTypeface(null, Typeface.BOLD);
            item.setText(groupName);
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // TODO: convert hard coded lists to arrays.xml
    private void createGroupList() {
        // This order fixes the group positions 0, 1 and 2 in the list.
        groupList = new ArrayList<String>();
        groupList.add("Pebble JsKit");
        groupList.add("(system)");
        groupList.add("(taking up space)");
    }

    private void createCollection() {
        // preparing developer options collection(child)

        String[] pebblejskit_options = { "Default server", "option 1", "option 2" };
        String[] system = { "option 1", "opt 2", "opt 3" };
        String[] none = new String[0];

        // LinkedHashMap keeps groups in insertion order, matching groupList; a name with no branch
        // below is skipped and gets no entry.
        groupCollection = new LinkedHashMap<String, List<String>>();

        for (String group : groupList) {
            if (group.equals("Pebble JsKit")) {
                // loadChild makes a new list on each call, so each group keeps its own list rather
                // than sharing one.
                loadChild(pebblejskit_options);
            } else if (group.equals("(system)"))
                loadChild(system);
            else if (group.equals("(taking up space)"))
                loadChild(none);
            else
                continue;

            groupCollection.put(group, childList);
        }
    }

    /**
     * An empty array, as for the third group, gives an empty list and so a group with 0 children.
     */
    private void loadChild(String[] items) {
        // passing (array/list of values) to the childList
        childList = new ArrayList<String>();
        for (String str : items)
            childList.add(str);
    }
}
