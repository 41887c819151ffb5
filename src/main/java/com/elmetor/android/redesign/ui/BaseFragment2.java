/*
 * Abstract base for the app's UI fragments that turns broadcast events into hooks a subclass can
 * override. While the fragment is resumed, it listens through in-process local broadcasts for
 * device connection changes, firmware update results and sign-in or sign-out, and through a system
 * broadcast for network connectivity. Each receiver decodes its intent and calls a protected hook.
 * onActivityCreated pushes the current connection state through the same dispatch and sets up the
 * action bar. A synchronized two-slot array tracks the attached and the resumed activity, and
 * other helpers forward titles, icons, fragment switches and overlays to a BaseActivity or
 * HomeActivity host.
 */
package com.elmetor.android.redesign.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.model.FirmwareUpdateManifest;
import com.elmetor.android.ui.UpdateActivity;
import com.elmetor.android.util.ClassTricks;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.Locale;

public abstract class BaseFragment2 extends BaseAnalyticsFragment {

	// mAttachedActivityRef[0] holds the attached activity, set in onAttach and cleared in onDetach.
	// mAttachedActivityRef[1] holds the active activity, set in onResume and cleared from onPause on.
	private Handler mHandler;
	/**
	 * Every read and write of a slot happens inside a synchronized block on this array itself, so
	 * callers on other threads see both slots consistently.
	 */
	protected ClassTricks.WeakEqualReference<Activity>[] mAttachedActivityRef = new ClassTricks.WeakEqualReference[2];

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		synchronized (mAttachedActivityRef) {
			// Slot 0 is filled only after super.onAttach returns.
			mAttachedActivityRef[0] = new ClassTricks.WeakEqualReference<Activity>(activity);
		}
	}

	public void onDetach() {
		super.onDetach();
		synchronized (mAttachedActivityRef) {
			// Both slots are cleared here, so both getters return null until the next onAttach.
			mAttachedActivityRef[0] = null;
			mAttachedActivityRef[1] = null;
		}
	}

	public Activity getTemporaryHardRefToActiveActivity() {
		synchronized(mAttachedActivityRef) {
			// Returns null outside the window from onResume to onPause, onStop, onDestroy or
			// onDetach, or when the stored reference's get() yields null.
			return (mAttachedActivityRef[1] != null) ? mAttachedActivityRef[1].get() : null;
		}
	}

	public Activity getTemporaryHardRefToAttachedActivity() {
		synchronized(mAttachedActivityRef) {
			// Slot 0 stays set from onAttach until onDetach, so this can return the activity while
			// the fragment is paused.
			return (mAttachedActivityRef[0] != null) ? mAttachedActivityRef[0].get() : null;
		}
	}

	protected void setArgumentsFromIntentWhileFragmentNotStarted(Intent argSource) {
		try {
			// The fragment's arguments become the intent's extras, or an empty Bundle when there
			// are none, so parseArguments never sees arguments missing because of this call. Any
			// exception, such as setArguments rejecting an already active fragment, is swallowed
			// and leaves the arguments unchanged.
			Bundle bundle = argSource.getExtras();
			bundle = (bundle != null) ? bundle : new Bundle();
			setArguments(bundle);
		} catch(Exception e) {}
	}

	/** Returns true if the existing arguments could be retrieved (not null) and the extras were added. */
	protected boolean setArgumentsFromIntentOnAlreadyStartedFragment(Intent argSource, boolean clearArgsBeforeAdd) {
		boolean success = false;
		try {
			Bundle bundle = getArguments();
			// The existing Bundle is changed in place instead of calling setArguments, which is
			// what lets this run after start. Example: args {a=1}, extras {b=2} gives {a=1,b=2},
			// or {b=2} with clearing. putAll lets extras overwrite duplicate keys.
			if(bundle != null) {
				if(clearArgsBeforeAdd) {
					bundle.clear();
				}
				Bundle tmpBundle = argSource.getExtras();
				tmpBundle = (tmpBundle != null) ? tmpBundle : new Bundle();
				bundle.putAll(tmpBundle);
				success = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	protected static void removeKeysFromArguments(Bundle argsBundle, String ...keys) {
		// A null bundle or a null varargs array is a no-op, and null keys inside the array are
		// skipped by removeKeyFromArguments.
		if(argsBundle != null && keys != null) {
			for(String key: keys) {
				removeKeyFromArguments(key, argsBundle);
			}
		}
	}

	protected static void removeKeyFromArguments(String key, Bundle argsBundle) {
		if(key != null) {
			if(argsBundle != null) {
				try { argsBundle.remove(key); } catch(Exception e) {}
			}
		}
	}

	/**
	 * Subclasses may implement this to collect their arguments. It is called from onCreate.
	 */
	protected void parseArguments(Bundle bundle) {

	}

	/**
	 * A subclass can override this function to perform an action when the user signs out.
	 * Note that onSignout and onSignIn can be called several times in a row.
	 */
	protected void onSignout() {

	}
	/**
	 * A subclass can override this function to perform an action when the user signs in.
	 * Note that onSignout and onSignIn can be called several times in a row.
	 */
	protected void onSignIn() {

	}

	protected boolean isHomeFragment() {
		return false;
	}

	/**
	 * Read in onCreate to request an options menu and again in onCreateOptionsMenu. Returning true
	 * installs the shared search menu.
	 */
	protected boolean shouldShowSearchOption() {
		return false;
	}

	protected abstract String getFragmentTag();

	private class ConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.elmetor.action.CONNECTION_CHANGED")) {
				// A connection broadcast without a state extra falls back to UNKNOWN and so
				// reaches onUnknownState.
				Constants.PebbleConnectionState state = Constants.PebbleConnectionState.UNKNOWN;
				if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state")) {
					int stateInt = intent.getIntExtra("com.elmetor.action.CONNECTION_CHANGED.actual_state", 0);
					// The extra holds the enum's ordinal, mapped back through values(). For
					// example, 0 selects the first declared constant.
					state = Constants.PebbleConnectionState.values()[stateInt];
				}
				String btAddr = null;
				if(intent.hasExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address")) {
					btAddr = intent.getStringExtra("com.elmetor.action.CONNECTION_CHANGED.device_bt_address");
				}
				connectionStateChanged(state, btAddr);
			}
		}
	}

	/**
	 * The device name is read from the current connected device at dispatch time, not from the
	 * intent, so it can be null while btAddr is set. Each listed state calls exactly one hook, and
	 * any other state does nothing.
	 */
	private void connectionStateChanged(Constants.PebbleConnectionState state, String btAddr) {
		String deviceName = null;
		if(PebbleConnection.getConnectedDevice() != null) {
			deviceName = PebbleConnection.getConnectedDevice().getName();
		}
		switch (state) {
			case CONNECTING:
				onConnecting(deviceName, btAddr);
				break;
			case CONNECTED_AND_PAIRED:
				onConnected(deviceName, btAddr);
				break;
			case DISCONNECTED_AND_PAIRED:
				onDisconnected(deviceName, btAddr);
				break;
			case DISCONNECTED_AND_PAIRING_CANCELLED:
				onCanceledPairingRequest(deviceName, btAddr);
				break;
			case DISCONNECTED_AND_PAIRING_REQUESTED:
				onCreatedPairingRequest(deviceName, btAddr);
				break;
			case DISCONNECTED_AND_UNPAIRED:
				onUnpaired(deviceName, btAddr);
				break;
			case UNKNOWN:
				onUnknownState();
				break;
			default:
				break;
		}
	}
	
	protected void onConnecting(String deviceName, String btAddr) {

	}

	protected void onConnected(String deviceName, String btAddr) {
		// By default this notifies a BaseActivity host. An override that skips super also skips
		// that notification, and the same holds for onDisconnected.
		if(getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).onPebbleConnected();
		}
	}

	protected void onDisconnected(String deviceName, String btAddr) {
		if(getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).onPebbleDisconnected();
		}
	}

	protected void onCanceledPairingRequest(String deviceName, String btAddr) {

	}

	protected void onCreatedPairingRequest(String deviceName, String btAddr) {

	}

	protected void onUnpaired(String deviceName, String btAddr) {

	}

	protected void onUnknownState() {

	}

	private class NetworkConnectionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// The decision comes from Utils.isConnectionAvailable on the receiving context
				// rather than from the broadcast's extras, so each broadcast maps to exactly one
				// of the two hooks.
				if (Utils.isConnectionAvailable(context)) {
					onNetworkConnected();
				} else {
					onNetworkDisconnected();
				}
			}
		}
	}

	protected void onNetworkConnected() {

	}

	protected void onNetworkDisconnected() {

	}

	private class FirmwareUpdateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The same boolean extra is read for all three actions but passed only to the
			// up-to-date and error hooks. It defaults to false, so those hooks then show no
			// dialog.
			boolean checkedByUser = intent.getBooleanExtra("com.elmetor.action.SHOW_FIRMWARE_UPDATE_ALERT", false);
			if ("com.elmetor.action.FW_UPDATE_AVAILABLE".equals(intent.getAction())) {
				onFirmwareUpdateAvailable();
			} else if ("com.elmetor.action.FW_UP_TO_DATE".equals(intent.getAction())) {
				onFirmwareUpToDate(checkedByUser);
			} else if ("com.elmetor.action.FW_UPDATE_ERROR".equals(intent.getAction())) {
				onFirmwareUpdateError(checkedByUser);
			}
		}
	}

	protected void onFirmwareUpdateAvailable() {
		DebugUtils.dlog("PblAndroid", "onFirmwareUpdateAvailable");
		final FirmwareUpdateManifest manifest = FirmwareUpdateManifest.getCachedManifest();
		// No dialog appears unless the cached manifest has a normal entry with notes and a
		// friendly version.
		if (manifest == null || manifest.normal == null || manifest.normal.notes == null
				|| manifest.normal.friendlyVersion == null) {
			DebugUtils.dlog("PblAndroid", "onFirmwareUpdateAvailable - manifest is null. Will exit.");
			return;
		}

		// The format string receives the friendly version first and the notes second.
		String dialogMessage = String.format(getString(R.string.text_firmware_update_dlg_message), manifest.normal.friendlyVersion, manifest.normal.notes);
		UiUtils.showCancelDialog(getActivity(), getString(R.string.text_firmware_update_dlg_title), dialogMessage,
				getString(R.string.text_firmware_update_dlg_update), getString(R.string.text_firmware_update_dlg_later), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The final manifest captured above is used at click time. UpdateActivity
						// is started with ACTION_VIEW and the normal entry's URL as data.
						Intent intent = new Intent(getActivity(), UpdateActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						Uri firmwareUri = Uri.parse(manifest.normal.url);
						intent.setData(firmwareUri);
						startActivity(intent);
					}
				});
	}

	protected void onFirmwareUpToDate(boolean checkedByUser) {
		DebugUtils.dlog("PblAndroid", "onFirmwareUpToDate - showAlert:" + checkedByUser);
		// Only user-initiated checks get a confirmation dialog. Otherwise the outcome is only
		// logged, and the same holds in onFirmwareUpdateError.
		if (checkedByUser) {
			UiUtils.showAlertDlg(getActivity(), getActivity().getSupportFragmentManager(), R.string.text_firmware_uptodate_dlg_title,
					R.string.text_firmware_uptodate_dlg_message);
		}
	}

	protected void onFirmwareUpdateError(boolean checkedByUser) {
		DebugUtils.dlog("PblAndroid", "onFirmwareUpdateError - showAlert:" + checkedByUser);
		if (checkedByUser) {
			UiUtils.showAlertDlg(getActivity(), getActivity().getSupportFragmentManager(), R.string.text_firmware_error_dlg_title,
					R.string.text_firmware_error_dlg_message);
		}
	}

	protected void checkFirmwareUpdate(boolean userInitated) {
		// Without a service instance that has an active connection, only a short toast is shown.
		// Otherwise the flag is passed on to the service's check.
		if (PebbleService.getInstance() == null || !PebbleService.getInstance().hasActiveConnection()) {
			Toast.makeText(getActivity(), getString(R.string.text_service_not_connected), Toast.LENGTH_SHORT).show();
			return;
		}
		PebbleService.getInstance().checkForFirmwareUpdates(userInitated);
	}

	// Ensures the action bar title is always uppercase
	public void setPageTitle(String title) {
		if(isAdded()) {
			// isAdded guards getActivity against null. Locale.US keeps upper-casing independent of
			// the device locale; under Turkish rules, for example, "i" would become a dotted
			// capital İ.
			if (getActivity() instanceof HomeActivity) {
				((HomeActivity) getActivity()).setPageTitle(title.toUpperCase(Locale.US));
			} else {
				getActivity().setTitle(title.toUpperCase(Locale.US));
			}
		}
	}

	// Ensures the action bar title is always uppercase
	public void setPageTitle(int titleRes) {
		// getString resolves through the attached activity's resources, so this overload must be
		// called while attached.
		setPageTitle(getString(titleRes));
	}

	protected boolean handleBackPress() {
		return false;
	}

	protected boolean handleActionbarClick() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// parseArguments receives null when no arguments were ever set.
		parseArguments(bundle);
		mHandler = new Handler();
		if(shouldShowSearchOption()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onResume() {
		synchronized(mAttachedActivityRef) {
			// The active slot is set before super.onResume, so code run from the superclass chain,
			// and from a subclass override after its super call, already sees the activity as
			// active.
			mAttachedActivityRef[1] = mAttachedActivityRef[0];
		}
		super.onResume();
		// Receivers live only from here until onPause. Connection events that arrive while paused
		// are not replayed when the fragment resumes.
		registerReceiver();

		Activity a = getActivity();
		if (a instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) a;
			activity.updateConnectionFooter();
		}
	}

	@Override
	public void onPause() {
		synchronized(mAttachedActivityRef) {
			// The active slot is cleared before unregistering and before super.onPause, so no
			// caller gets the activity as active during teardown.
			mAttachedActivityRef[1] = null;
		}
		unregisterReceiver();
		super.onPause();
	}

	@Override
	public void onStop() {
		synchronized(mAttachedActivityRef) {
			// In the normal order onPause has already nulled this slot, so this clear and the one
			// in onDestroy repeat it without effect.
			mAttachedActivityRef[1] = null;
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		synchronized(mAttachedActivityRef) {
			mAttachedActivityRef[1] = null;
		}
		super.onDestroy();
	}

	/**
	 * One instance of each receiver serves every register and unregister pair, because
	 * unregistering needs the same object that was registered.
	 */
	private ConnectionBroadcastReceiver mReceiver = new ConnectionBroadcastReceiver();
	private NetworkConnectionBroadcastReceiver mNetworkReceiver = new NetworkConnectionBroadcastReceiver();
	private FirmwareUpdateBroadcastReceiver mFirmwareReceiver = new FirmwareUpdateBroadcastReceiver();
	private LoginStatusBroadcastReceiver mLoginStatusReceiver = new LoginStatusBroadcastReceiver();

	private void registerReceiver() {
		// Registration is skipped when detached. unregisterReceiver has the same guard, so the
		// calls stay paired.
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
					new IntentFilter("com.elmetor.action.CONNECTION_CHANGED"));
			registerFirmwareUpdateReceiver();
			// Only the network receiver goes through the activity Context as a system broadcast.
			// The other receivers are in-process LocalBroadcastManager registrations.
			getActivity().registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			// The login receiver is registered twice with one-action filters. A single
			// LocalBroadcastManager.unregisterReceiver call removes all of its registrations.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginStatusReceiver,
					new IntentFilter("com.elmetor.action.ACTION_SIGNOUT"));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLoginStatusReceiver,
					new IntentFilter("com.elmetor.action.ACTION_SIGNIN"));
		}
	}

	private void registerFirmwareUpdateReceiver() {
		IntentFilter intentFilters = new IntentFilter();
		intentFilters.addAction("com.elmetor.action.FW_UPDATE_AVAILABLE");
		intentFilters.addAction("com.elmetor.action.FW_UP_TO_DATE");
		intentFilters.addAction("com.elmetor.action.FW_UPDATE_ERROR");
		// One filter carries all three firmware actions, so a single receiver instance handles
		// every outcome.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFirmwareReceiver, intentFilters);
	}

	private void unregisterReceiver() {
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFirmwareReceiver);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLoginStatusReceiver);
			// Context.unregisterReceiver throws if this receiver is not registered, so this call
			// relies on the matching registration in onResume.
			getActivity().unregisterReceiver(mNetworkReceiver);
		}
	}

	private class LoginStatusBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with a null or empty action are ignored.
			if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
				final String action = intent.getAction();
				// The hook is posted to mHandler, so onSignout or onSignIn runs after onReceive
				// returns, on the handler's thread. The action is copied to a final local for the
				// Runnable.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if("com.elmetor.action.ACTION_SIGNOUT".equals(action)) {
							onSignout();
						} else if("com.elmetor.action.ACTION_SIGNIN".equals(action)) {
							onSignIn();
						}
					}
				});
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dispatching the current connection state here fires the matching hook once, even if no
		// connection broadcast ever arrives.
		initConnectionState();
		setupActionbar();
	}

	private void setupActionbar() {
		setActionbarBackground();
		setActionbarIcon();
	}

	private void setActionbarBackground() {
		if(isAdded()) {
			getActivity().getActionBar().setBackgroundDrawable(getActionbarBackground());
		}
	}

	private void setActionbarIcon() {
		// The icon changes only when a subclass opts in through changeActionbarIcon. HomeActivity
		// sets its own section icon instead of the framework action bar icon.
		if(isAdded() && changeActionbarIcon()) {
			if(getActivity() instanceof HomeActivity) {
				((HomeActivity) getActivity()).setSectionIcon(getActionbarIcon());
			} else {
				getActivity().getActionBar().setIcon(getActionbarIcon());
			}
		}
	}

	public void setBackNavigationIcon() {
		setNavigationIcon(R.drawable.icon_caret);
	}

	public void setDrawerNavigationIcon() {
		setNavigationIcon(R.drawable.icon_drawer_open);
	}

	private void setNavigationIcon(int iconRes) {
		// Only a HomeActivity host changes the navigation icon. Any other host leaves it as it is.
		if(isAdded() && getActivity() instanceof HomeActivity) {
			((HomeActivity) getActivity()).setNavigationIcon(iconRes);
		}
	}

	protected Drawable getActionbarBackground() {
		return UiUtils.getDefaultActionbarBackground(getActivity());
	}

	/**
	 * Subclass can overide and return 'R.drawable.id' to replace the default actionbar icon.
	 * Return false from changeActionbarIcon() to not change it.
	 */
	protected int getActionbarIcon() {
		return R.drawable.ic_launcher;
	}
	
	protected boolean changeActionbarIcon() {
		return false;
	}

	private void initConnectionState() {
		String btAddr = null;
		if(PebbleConnection.getConnectedDevice() != null) {
			// This path takes the address from the connected device, while the broadcast path
			// takes it from the intent's extra.
			btAddr = PebbleConnection.getConnectedDevice().getAddress();
		}
		Constants.PebbleConnectionState actualConnState = PebbleConnection.getActualConnectionState();
		connectionStateChanged(actualConnState, btAddr);
	}

	public void switchFragment(BaseFragment2 fragment, boolean addToBackstack) {
		Activity a = getActivity();
		// With any host other than BaseActivity the request does nothing. The one-argument
		// overload never adds to the back stack.
		if (a != null && a instanceof BaseActivity) {
			((BaseActivity) a).switchFragment(fragment, addToBackstack);
		}
	}

	public void switchFragment(BaseFragment2 fragment) {
		switchFragment(fragment, false);
	}

	protected void showToast(String toastMessage) {
		// Toasts requested while detached are dropped, and the int overload does the same.
		if(isAdded()) {
			UiUtils.showToast(getActivity(), toastMessage);
		}
	}

	protected void showToast(int message) {
		if(isAdded()) {
			UiUtils.showToast(getActivity(), getString(message));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if(shouldShowSearchOption()) {
			if(menu != null) {
				// Clearing first removes items added earlier, so the search menu alone is shown
				// for fragments that opt in.
				menu.clear();
			}
			inflater.inflate(R.menu.base_search_menu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Only the search item is consumed, after logging an analytics event. Any other item
		// returns false so the host can handle it.
		switch(item.getItemId()) {
			case R.id.menu_search:
				PebbleAnalyticsLoggers.logSearchTappedEvent();
				openSearch();
				handled = true;
				break;
		}

		return handled;
	}

	public void openSearch() { /* Subclasses should implement */ }

	protected void changeOverlayViewVisibility(boolean view) {
		// Shows or hides the overlay view if we are in a base activity.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).changeOverlayViewVisibility(view);
		}
	}

	protected void addOverlayView(View overlayView) {
		// Adds a view to the overlay if the activity is a base activity.
		if (overlayView != null && getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).addOverlayView(overlayView);
		}
	}

}
