/*
 * Dialog listing bonded Bluetooth devices in single-choice form and connecting to the chosen one.
 * newInstance stores the device list in the arguments bundle, and onCreateDialog rebuilds the
 * labels from it. Tapping a row records its position and enables the positive button, and onClick
 * then hands the recorded device to DeviceUtils.connectToDevice.
 */
package com.elmetor.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.util.DeviceUtils;
import com.google.common.base.Strings;
import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.List;

public class BondedDevicePickerFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
	
	private Bus bus = PebbleModule.provideBus();
	
	ArrayList<BluetoothDevice> mBondedDevices = new ArrayList<BluetoothDevice>();
	private int selection = 0;
	

	/**
	 * The list is placed in both the field and the arguments bundle; the bundle copy is what
	 * onCreateDialog reads, so the dialog can be rebuilt after recreation.
	 */
	public static BondedDevicePickerFragment newInstance(ArrayList<BluetoothDevice> bondedDevices) {
		BondedDevicePickerFragment frag = new BondedDevicePickerFragment();
		frag.mBondedDevices = bondedDevices;
		Bundle args = new Bundle();
		args.putParcelableArrayList("devices", bondedDevices);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This overwrites the field with the bundle copy, keeping onClick consistent with what is
		// displayed.
		ArrayList<BluetoothDevice> bondedDevices = getArguments().getParcelableArrayList("devices");
		mBondedDevices = bondedDevices;
		List<String> devices = new ArrayList<String>();
		for (BluetoothDevice d : bondedDevices) {
			// Null entries get no row, and a device with a null or empty name is labelled by its
			// address instead.
			if (d != null) {
				devices.add(Strings.isNullOrEmpty(d.getName()) ? d.getAddress() : d.getName());
			}
		}

		final ArrayAdapter<String> bondedDevicesAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_single_choice, devices);

		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light);

		AlertDialog.Builder b = new AlertDialog.Builder(themeWrapper);
		b.setCancelable(true);
		b.setTitle("Select a Pebble");
		// The layout is inflated with no parent because AlertDialog attaches it through setView.
		View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_device_picker, null);
		b.setView(v);
		b.setPositiveButton("Select", this);
		b.setNegativeButton("Cancel", this);
		final AlertDialog diag = b.create();
		// Nothing is selected yet, so the positive button starts disabled
		diag.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		});
		
		ListView bondedDeviceList = (ListView) v.findViewById(R.id.bondedDeviceList);
		bondedDeviceList.setAdapter(bondedDevicesAdapter);
		bondedDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Clicking a row is the only way to enable Select, so the default selection of 0
				// is never used unless a row was tapped.
				BondedDevicePickerFragment.this.selection = position;
				diag.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		
		return diag;

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts; Cancel and any other button fall to default and do
		// nothing beyond the dialog's own dismissal.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			DeviceUtils.connectToDevice(getActivity(), mBondedDevices.get(selection));
			break;

		default:
			break;
		}
	}
}
