/*
 * Shows the support page: a list of six fixed entries, the app version, and a button that starts
 * the firmware update sequence. A tap on an entry is dispatched on that entry's title resource id.
 * Depending on the entry, it opens a configured URL, opens the phone notification screen, or
 * builds a support email. Email building runs in an AsyncTask behind a non-cancelable progress
 * dialog and ends in an email-client chooser. An email can also be requested through the two
 * boolean intent extras, which onResume acts on once and then removes. Connection-state callbacks
 * change the bottom padding of the version area.
 */
package com.elmetor.android.redesign.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.comm.BluetoothConnectionManager;
import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {
    
    /**
     * Argument keys read in onResume. When the first is true, a support email is prepared, with
     * logs attached only if the second is also true; a missing key reads as false.
     */
    public static final String INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST = "INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST";
    public static final String INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS = "INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS";
    
    private static final String TAG = SupportFragment.class.getSimpleName();
    
    public static String makeupFragmentTag() {
        return TAG;
    }
    
    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }
    
    /**
     * A fragment already in the manager under this tag is reused and given the new intent's
     * arguments, so a repeated email request still reaches onResume; otherwise a fresh instance is
     * built.
     */
    public static SupportFragment getInstance(FragmentManager frgMgr, int parent, Intent intent) {
        String tag = makeupFragmentTag();
        Fragment fragment = frgMgr.findFragmentByTag(tag);
        SupportFragment instance;
        if (fragment == null) {
            instance = newInstance(intent);
        } else {
            instance = (SupportFragment) fragment;
            instance.setArgumentsFromIntentOnAlreadyStartedFragment(intent, false);
        }
        return instance;
    }
    
    private static SupportFragment newInstance(Intent intent) {
        SupportFragment instance = new SupportFragment();
        instance.setArgumentsFromIntentWhileFragmentNotStarted(intent);
        return instance;
    }
	
	private ListView mListView;
	private SupportItemsAdapter mAdapter;
	/**
	 * Created lazily by ensureProgressDialog and reused for every email preparation.
	 */
	private ProgressDialog mProgressDlg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fullpage_listview, null);
	}

	/**
	 * Setup waits until now because initializeUI needs both getView() from onCreateView and an
	 * attached activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setPageTitle(R.string.text_get_support);
		initializeUI();
	}

	@Override
	protected Drawable getActionbarBackground() {
		return UiUtils.getOrangeActionbarBackground(getActivity());
	}
	
	private void initializeUI(){
		mListView = (ListView) getView().findViewById(android.R.id.list);
		List<SupportListItem> items = getSupportListItems();
		mAdapter = new SupportItemsAdapter(getActivity(), items);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		
		TextView versionText = (TextView) getView().findViewById(R.id.version_text);
		// Puts the application's version name into the text_version format string's placeholder.
		String version = String.format(getString(R.string.text_version), Utils.getApplicationVersionName(getActivity()));
		versionText.setText(version);
		
		Button btnCheckUpdates = (Button) getView().findViewById(R.id.btn_check_updates);
		btnCheckUpdates.setTypeface(UiUtils.getFontBold(getActivity()));
		btnCheckUpdates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PebbleAnalyticsLoggers.logButtonTappedEvent("update", "Support");
                // When no active activity is available the tap is logged but nothing is launched.
                Activity launchingContext = SupportFragment.this.getTemporaryHardRefToActiveActivity();
                if (launchingContext != null) {
                    UiUtils.launchOnboardingFwUpdateSequence(launchingContext);
                }
            }
        });
	}
	
	@Override
    public void onResume() {
	    super.onResume();
	    Bundle instanceArgs = getArguments();
	    if (instanceArgs != null) {
	       boolean emailRequest = instanceArgs.getBoolean(INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST);
	       if (emailRequest) {
	           boolean includeLogs = instanceArgs.getBoolean(INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS);
	           executeSupportEmailTask(includeLogs);
	           // The flags are removed right after the task starts, so a later resume, such as
	           // returning from the email chooser, does not prepare a second email.
	           instanceArgs.remove(INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_REQUEST);
	           instanceArgs.remove(INTENT_EXTRA_KEY_BOOL__SUPPORT_EMAIL_INCLUDE_LOGS);
	       }
	   }
	   BluetoothConnectionManager.dumpDebugConnectorThreads();
    }
	
	
	/**
	 * List order here is display order. onItemClick identifies entries by titleResId, so each
	 * title id must be distinct and have a matching case.
	 */
	private List<SupportListItem> getSupportListItems(){
		List<SupportListItem> items = new ArrayList<SupportListItem>();
		items.add(new SupportListItem(R.string.text_support_getting_started_label, R.string.text_support_getting_started_summary, R.drawable.support_icon_getting_started));
		items.add(new SupportListItem(R.string.text_support_faq_label, R.string.text_support_faq_summary, R.drawable.support_icon_faq));
		items.add(new SupportListItem(R.string.text_support_community_label, R.string.text_support_community_summary, R.drawable.support_icon_community));
		items.add(new SupportListItem(R.string.text_support_helpdesk_label, R.string.text_support_helpdesk_summary, R.drawable.support_icon_helpdesk));
		items.add(new SupportListItem(R.string.text_support_suggest_label, R.string.text_support_suggest_summary, R.drawable.support_icon_suggest));
		items.add(new SupportListItem(R.string.text_support_test_notifications_label, R.string.text_support_test_notifications_summary, R.drawable.support_icon_test_notifications));
		return items;
	}

    @Override
    protected String getPageName() {
        return "Support";
    }
    
    /**
     * The overload without arguments always attaches logs; the helpdesk entry and the reconnect
     * dialog's positive button use it.
     */
    private void executeSupportEmailTask() {
        executeSupportEmailTask(true);
    }
    
	private void executeSupportEmailTask(final boolean doAttachLogs){
	    // The dialog is shown before the background work starts. It is non-cancelable, so it stays
	    // up until onPostExecute or onCancelled hides it.
	    showProgressDialog(getString(R.string.text_prepare_support_email_msg));
        new AsyncTask<Void, Void, Intent>(){
            @Override
            protected Intent doInBackground(Void... params) {
                return Utils.prepareSupportEmailIntent(getActivity(), doAttachLogs);
            }
            
            @Override
            protected void onPostExecute(Intent result) {
                // If the fragment was detached while the intent was being built, the result is
                // dropped, because hideProgressDialog and startActivity need an attached fragment.
                if (! isAdded()) {
                    DebugUtils.dlog(TAG, "Support fragment is not added. Will ignore the result");
                } else {
                    hideProgressDialog();
                    // A null intent means no email could be prepared; the dialog is still hidden
                    // and no chooser opens.
                    if(result != null){
                        startActivity(Intent.createChooser(result, "Select an email client"));
                    }
                }
            }
            
            @Override
            protected void onCancelled() {
                hideProgressDialog();
            }
        }.execute();
	}
	
	/**
	 * Shown when the helpdesk entry is tapped while the device is disconnected. The positive
	 * button still prepares the email with logs, and Cancel only closes the dialog.
	 */
	private void showPleaseReconnectDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("If possible, please re-connect your Pebble to the phone (hit 'Cancel', go back to the menu, then click on 'PEBBLE DISCONNECTED')  before contacting support. If the Pebble is connected first, it will enable us to capture a more complete report.");
		builder.setTitle("Pebble Disconnected");
		builder.setPositiveButton("Contact Anyways", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				executeSupportEmailTask();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int id) {
		          dialog.cancel();
		     }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The tapped position is mapped to its entry's title resource id, which selects the action
		// below; an id with no case does nothing.
		int res = mAdapter.getResIdAtPosition(position);
		switch (res) {
			case R.string.text_support_getting_started_label:
                PebbleAnalyticsLoggers.logSupportGettingsStartedTappedEvent();
				UiUtils.launchUrl(getActivity(), BootConfig.getSupportGettingStartedUrl(getActivity()));
				break;
			case R.string.text_support_faq_label:
                PebbleAnalyticsLoggers.logSupportFAQTappedEvent();
				UiUtils.launchUrl(getActivity(), BootConfig.getSupportFAQUrl(getActivity()));
				break;
			case R.string.text_support_community_label:
                PebbleAnalyticsLoggers.logSupportCommunityTappedEvent();
				UiUtils.launchUrl(getActivity(), BootConfig.getSupportCommunityUrl(getActivity()));
				break;
			case R.string.text_support_helpdesk_label:
				// The email is prepared immediately only while connected; otherwise the user is
				// first asked to reconnect, and the tap is not logged.
				if (!Utils.isPebbleConnected()) {
					showPleaseReconnectDialog();
				} else {
                    PebbleAnalyticsLoggers.logSupportContactSupportTappedEvent();
					executeSupportEmailTask();
				}
				break;
			case R.string.text_support_suggest_label:
                PebbleAnalyticsLoggers.logSupportSuggestSomethingTappedEvent();
				UiUtils.launchUrl(getActivity(), BootConfig.getSupportSuggestSomethingUrl(getActivity()));
				break;
			case R.string.text_support_test_notifications_label:
                PebbleAnalyticsLoggers.logSupportTestNotificationsTappedEvent();
				UiUtils.launchPhoneNotifications(getActivity());
				break;
			default:
				break;
		}
	}
	
	/**
	 * One list entry, made only of resource ids for its title, summary and icon; the title id
	 * doubles as the entry's identity.
	 */
	private static class SupportListItem{
		public int titleResId, summaryResId, iconResId;
		
		public SupportListItem(int titleResId, int summaryResId, int iconResId) {
			this.titleResId = titleResId;
			this.summaryResId = summaryResId;
			this.iconResId = iconResId;
		}
	}
	
	/**
	 * Cached in each row view's tag so getView skips repeated findViewById lookups on recycled
	 * rows.
	 */
	private static class SupportListItemViewHolder{
		public TextView title, summary;
		public ImageView icon;
	}
	
	private static class SupportItemsAdapter extends BaseAdapter{

		private Context mContext;
		private List<SupportListItem> items;

		public SupportItemsAdapter(Context context, List<SupportListItem> items) {
			mContext = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getResIdAtPosition(int position){
			return items.get(position).titleResId;
		}

		/**
		 * A row view is inflated and given a holder only when there is none to recycle. A recycled
		 * convertView already has its holder in the tag, and every call rebinds all three fields
		 * for the given position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null){
				convertView = View.inflate(mContext, R.layout.support_list_item, null);
				SupportListItemViewHolder holder = new SupportListItemViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.item_title);
				holder.summary = (TextView) convertView.findViewById(R.id.item_summary);
				holder.icon = (ImageView) convertView.findViewById(R.id.item_icon);
				convertView.setTag(holder);
			}
			SupportListItemViewHolder holder = (SupportListItemViewHolder) convertView.getTag();
			SupportListItem item = items.get(position);
			holder.title.setText(item.titleResId);
			holder.summary.setText(item.summaryResId);
			holder.icon.setImageResource(item.iconResId);
			return convertView;
		}
	}

	/**
	 * Does nothing when the fragment is detached. An empty or null message also means the dialog
	 * is not shown at all.
	 */
	private void showProgressDialog(String message) {
	    if (isAdded()) {
    	    ensureProgressDialog();
    	    if (!TextUtils.isEmpty(message)) {
    			mProgressDlg.setMessage(message);
    			mProgressDlg.show();
            }
	    }
	}

	private void ensureProgressDialog() {
		if(mProgressDlg == null){
			// Created with theme 0 and made non-cancelable, so back presses cannot dismiss it
			// while the email is being prepared.
			mProgressDlg = new ProgressDialog(getActivity(), 0);
            mProgressDlg.setCancelable(false);
		}
	}

	/**
	 * Dismissal is skipped when the fragment is no longer added.
	 */
	private void hideProgressDialog() {
	    if (isAdded()) {
	        mProgressDlg.dismiss();
	    }
	}
	
	@Override
    protected int getActionbarIcon() {
        return R.drawable.icon_support_drawer;
    }
    
    @Override
    protected boolean changeActionbarIcon() {
        return true;
    }
    
    /**
     * While a connection is in progress, the page uses the same layout as when disconnected.
     */
    @Override
    protected void onConnecting(String deviceName, String btAddr) {
        super.onConnecting(deviceName, btAddr);
        onDisconnected(deviceName, btAddr);
    }
    
    @Override
    protected void onConnected(String deviceName, String btAddr) {
        super.onConnected(deviceName, btAddr);
        // The version area may be absent from the layout, so padding is changed only when the view
        // is found.
        View view = getView().findViewById(R.id.version_update_layout);
        if (view != null) {
            // When connected, only the bottom padding is replaced with the support-specific
            // connected dimension; the other three sides keep their current values.
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.support_update_bottom_padding_connected);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
        }
    }
    
    @Override
    protected void onDisconnected(String deviceName, String btAddr) {
        super.onDisconnected(deviceName, btAddr);
        View view = getView().findViewById(R.id.version_update_layout);
        if (view != null) {
            // When disconnected or connecting, the bottom padding comes from the shared
            // disconnected dimension.
            int bottomPadding = getResources().getDimensionPixelSize(R.dimen.bottom_padding_margin_disconnected);
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomPadding);
        }
    }
}
