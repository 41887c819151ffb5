/*
 * Shows a dialog listing version details from a VersionsResponse as two-line rows. newInstance
 * puts the response in a field rather than in the arguments bundle. onViewCreated builds an
 * adapter from that field, and onResume closes the dialog when the field is empty. The fragment is
 * registered on the shared bus only between onResume and onPause.
 */
package com.elmetor.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.message.VersionsResponse;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoFragment extends BaseDialogFragment {

	private VersionsResponse mVersionsResponse;
	private Bus bus = PebbleModule.provideBus();

	public static DeviceInfoFragment newInstance (VersionsResponse response) {
		DeviceInfoFragment frag = new DeviceInfoFragment();

		Bundle args = new Bundle();
		frag.setArguments(args);
		frag.mVersionsResponse = response;

		return frag;
	}

	@Override public void onResume () {
		super.onResume();
		// Undone in onPause; keep the two paired so the bus holds the fragment only while it is
		// resumed.
		bus.register(this);
		if (mVersionsResponse == null) {
			dismiss();
		}
	}

	@Override public void onPause () {
		super.onPause();
		bus.unregister(this);
	}

	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_device_info, container);
		getDialog().setTitle("Pebble Versions");

		return view;
	}

	@Override public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A copy that the system recreates has no response, so it lists nothing and closes on resume.
		if (mVersionsResponse == null) {
			return;
		}

		ListView bondedDeviceList = (ListView) view.findViewById(R.id.listView);
		ListAdapter adapter = new PebbleVersionInfoAdapter(getActivity(), mVersionsResponse);
		bondedDeviceList.setAdapter(adapter);
	}

	/**
	 * Builds five fixed label/value rows once, at construction, reading the response only then.
	 */
	private static class PebbleVersionInfoAdapter extends BaseAdapter {
		private final Context context;
		private final VersionsResponse mVersionsResponse;
		private List<Pair<String, String>> mItems = new ArrayList<Pair<String, String>>();

		private PebbleVersionInfoAdapter (Context context, VersionsResponse pebbleVersionsResponse) {
			this.context = context;
			mVersionsResponse = pebbleVersionsResponse;

			inflateVersionEntries();
		}

		private void inflateVersionEntries () {
			add("Firmware Version",
					mVersionsResponse.getNormalFirmwareVersionInfo().getFirmwareVersion().getVersionTag());
			add("Is Recovery FW?", String.valueOf(mVersionsResponse.getNormalFirmwareVersionInfo().isRecovery()));
			add("Recovery Version", mVersionsResponse.getRecoveryFirmwareTag());
			add("Bootloader Version", String.valueOf(mVersionsResponse.getBootloaderTimestamp()));
			add("Serial Number", mVersionsResponse.getSerialNumber());
		}

		private void add (String firstString, String secondString) {
			mItems.add(new Pair<String, String>(firstString, secondString));
		}

		@Override
		public int getCount () {
			return mItems.size();
		}

		@Override
		public Object getItem (int position) {
			// Returns the position itself, not the label/value pair.
			return position;
		}

		@Override
		public long getItemId (int position) {
			return position;
		}

		@Override
		public View getView (final int position, View view, ViewGroup viewGroup) {
			View itemView = view;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(android.R.layout.two_line_list_item, viewGroup, false);
			}

			TextView lineOneView = (TextView) itemView.findViewById(android.R.id.text1);
			TextView lineTwoView = (TextView) itemView.findViewById(android.R.id.text2);

			Pair<String, String> entry = mItems.get(position);
			if (entry != null) {
				lineOneView.setText(entry.first);
				lineTwoView.setText(entry.second);
			}

			return itemView;
		}
	}
}
