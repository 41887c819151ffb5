/*
 * Shows the apps loaded on the connected watch in a carousel drawn over a watch image, and below
 * it a paged view of the user's locker apps that are not loaded. A dialog on top of both lets the
 * user load, unload, configure or delete an app. Two loaders feed the screen. The installed-apps
 * result fills the carousel adapter, the slot count and the selected-app panel. The locker result
 * fills mAllLockerApps, and updateLockerData filters it against the loaded uuids and rebuilds the
 * pager. Load and unload go through a WatchAppLoader whose callbacks report into whichever
 * LoadUnloadDialogFragment is open, and launch-link bundles go through the shared
 * PackageInstaller, whose status callbacks drive either a progress bar or that same dialog.
 */
package com.elmetor.android.redesign.ui.mypebble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.migration.FirmwareUpdateNagger;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.redesign.constants.WatchUIConstants;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.redesign.ui.BaseFragment2;
import com.elmetor.android.redesign.ui.helpers.WatchAppLoader;
import com.elmetor.android.redesign.ui.widgets.IconPageIndicator;
import com.elmetor.android.ui.loader.InstalledAppsLoaderV2;
import com.elmetor.android.ui.loader.LockerDataLoader;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.DBServerSyncHelper;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.DeviceUtils;
import com.elmetor.android.util.LoadUnloadDialogFragment;
import com.elmetor.android.util.PebbleColour;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the callbacks for both of its loaders, as the install status sink for the package
 * installer, and as the attached-activity source for the sequential UI updater built further down.
 */
public class MyPebbleFragment extends BaseFragment2 implements LoaderManager.LoaderCallbacks<Object>, PackageInstaller.InstallStatusSinkI, UiUtils.SequentialUiUpdateHelper.HasAttachedActivity {
    /**
     * Upper bound on pager pages kept off screen; getViewPagerOffscreenPageLimit lowers it to the
     * page count minus one.
     */
    private static final int VIEW_PAGER_OFFSCREEN_PAGE_LIMIT = 1;
    private static final String TAG = MyPebbleFragment.class.getSimpleName();
    /**
     * Carousel thumbnail size in pixels, -1 until the first layout of the watch image; the height
     * is derived from the image height in alignViewsIfRequired and the width from that height.
     */
    private int mWatchAppItemWidth = -1; //Not yet initialized
    private int mWatchAppItemHeight = -1; //Not yet initialized
    /**
     * Count of apps in the last installed-apps load, or 0 when empty or disconnected; passed to
     * every load/unload dialog, and compared with 8 to choose the sideload failure message.
     */
    private int mSlotsUsed;
    private InstalledWatchAppsAdapter mWatchappAdapter;
    private TextView mWatchAppTitle;
    private WatchAppsPageAdapter mWatchAppsPagerAdapter;
    private TextView mAlertView;
    private ImageView mWatchAppImage;
    private LoadedAppsCarousel mInstalledAppsCarousel;
    private View mLoadedWatchInfoContainer;
    private View mProgressView;
    private View mLockerContainer;
    /**
     * Loader ids routed by onCreateLoader, onLoadFinished and onLoaderReset; both loaders use this
     * fragment as their callbacks.
     */
    private static final int INSTALLED_APPS_LOADER_ID = 100;
    private static final int LOCKER_APPS_LOADER_ID = 101;
    private TextView mTxtSettings;
    private TextView mNumOfLoadedAppsTxt;
    private WatchAppLoader mWatchAppLoader;
    /**
     * Created only by initiateInstallOfSideloadedApp; installProgress shows it on a failing
     * milestone when no firmware dialog was shown, and it is set back to null on success, on its
     * OK button, or in onPause.
     */
    private DialogFragment mInstallFailureDialog;
    private ViewPager mViewPager;
    private IconPageIndicator mPageIndicator;
    private TextView mTxtOverlay;
    /**
     * The dialog currently on screen, or null; its dismiss listener resets this to null, so every
     * callback that touches it checks first.
     */
    private LoadUnloadDialogFragment mLoadUnloadDialog;
    /**
     * Locker records keyed by lower-cased uuid, rebuilt from mAllLockerApps on each
     * updateLockerData so a carousel entry can be matched to its locker record.
     */
    private Map<String, BaseItem> mLockerApps = new HashMap<>();
    /**
     * Full locker list from the last locker load, including apps already loaded on the watch; the
     * pager shows only the filtered subset.
     */
    private List<BaseItem> mAllLockerApps = new ArrayList<>();
    private ProgressBar mSideloadingInstallingAppProgress;

    /**
     * The simple class name doubles as the fragment manager tag, which lets getInstance find an
     * existing instance.
     */
    public static String makeupFragmentTag() {
        return TAG;
    }

    @Override
    protected String getFragmentTag() {
        return makeupFragmentTag();
    }

    /**
     * Reuses the fragment already registered under the tag, in which case the intent is ignored
     * and the old arguments stay; only when none is found is a new one built from the intent.
     */
    public static MyPebbleFragment getInstance(FragmentManager frgMgr, int containerViewId, Intent intent) {
        MyPebbleFragment instance = null;
        String fragmentTag = makeupFragmentTag();
        Fragment existingFragmentToBeReturnedIfFound = frgMgr.findFragmentByTag(fragmentTag);

        if (existingFragmentToBeReturnedIfFound == null) {
            instance = newInstance(intent);
        } else {
            instance = (MyPebbleFragment)existingFragmentToBeReturnedIfFound;
        }

        return instance;
    }

    /**
     * Uses the intent's extras as the arguments, or an empty bundle when it has none, so
     * getArguments is non-null for fragments built here.
     */
    public static MyPebbleFragment newInstance(Intent intent) {
        MyPebbleFragment fragment = new MyPebbleFragment();
        Bundle args = intent.getExtras();
        if (args == null) {
            args = new Bundle();
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the loader's broadcast registration spans onCreate to onDestroy, where
        // cleanupWatchAppLoader undoes it.
        setupWatchAppLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_pebble, null);
        // Both initializers only look up and style views; data arrives later through the loaders
        // started from onActivityCreated.
        initializeLoadedAppsUI(rootView);
        initializeLockerAppsUI(rootView);
        initOverlayView();
        return rootView;
    }

    /**
     * Bridges WatchAppLoader results into the open load/unload dialog. Success and failure set the
     * dialog's result text, progress is forwarded, and failures are logged for analytics. Every
     * callback tolerates a dismissed dialog, either through setLoadUnloadResult or through an
     * explicit null check.
     */
    private void setupWatchAppLoader() {
        WatchAppLoader.WatchAppLoadListener listener = new WatchAppLoader.WatchAppLoadListener() {
            @Override
            public void onAppLoadSuccess(String filePath) {
                setLoadUnloadResult(R.string.text_loaded, true);
            }

            @Override
            public void onAppUnloadSuccess(Intent intent) {
                setLoadUnloadResult(R.string.text_unloaded, true);
            }

            @Override
            public void onAppLoadProgress(int current, int max) {
                if (mLoadUnloadDialog != null) {
                    mLoadUnloadDialog.onAppLoadUnloadProgress(current, max);
                }
            }

            @Override
            public void onAppLoadFailure(String filePath, int resultCode) {
                PebbleAnalyticsLoggers.logMyPebbleAppLoadFailed(filePath, resultCode);
                // For loads only, processErrorCode may show the firmware-update dialog before the
                // load dialog is marked failed; unload failures skip this check.
                processErrorCode(resultCode);
                setLoadUnloadResult(R.string.text_loading_failed, false);
            }

            @Override
            public void onAppUnloadFailure(String filePath, int resultCode) {
                PebbleAnalyticsLoggers.logMyPebbleAppUnloadFailed(filePath, resultCode);
                setLoadUnloadResult(R.string.text_unloading_failed, false);
            }
        };
        // registerBroadcasts must be paired with unregisterBroadcasts, which cleanupWatchAppLoader
        // calls from onDestroy.
        mWatchAppLoader = new WatchAppLoader(getActivity(), listener);
        mWatchAppLoader.registerBroadcasts();
    }

    /**
     * Treats the result code as an ordinal of BundleLoadResult, so it must lie between 0 and
     * values().length - 1 or the array lookup throws. Returns true only for WRONG_SDK_VERSION and
     * WORKER_LOAD_FAILED, after showing the firmware-update dialog. installProgress relies on this
     * return value so it does not stack a second, generic failure dialog on top.
     */
    private boolean processErrorCode(int errorCode) {
        boolean dialogShown = false;

        Constants.BundleLoadResult error = Constants.BundleLoadResult.values()[errorCode];
        switch (error) {
        case WRONG_SDK_VERSION:
        case WORKER_LOAD_FAILED:
            showUpdateFirmwareDialog();
            dialogShown = true;
            break;
        default:
            break;
        }

        return dialogShown;
    }

    /**
     * The update button logs the tap and starts the firmware-update sequence, checking the
     * activity again because the tap can arrive after the fragment has detached; the cancel button
     * gets no action here.
     */
    private void showUpdateFirmwareDialog() {
        UiUtils.showCancelDialog(getActivity(),
                getString(R.string.title_install_failed_fw_version),
                getString(R.string.msg_need_to_update_fw_to_install), getString(R.string.update_pebble),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PebbleAnalyticsLoggers.logButtonTappedEvent("update","MyPebble");
                        if (getActivity() != null) {
                            UiUtils.launchOnboardingFwUpdateSequence(getActivity());
                        }
                    }
                });
    }

    /**
     * Nulls the field after unregistering, so a second call does nothing.
     */
    private void cleanupWatchAppLoader() {
        if (mWatchAppLoader != null) {
            mWatchAppLoader.unregisterBroadcasts();
        }
        mWatchAppLoader = null;
    }

    /**
     * The overlay text is inflated with no parent and handed to the base class's overlay
     * container.
     */
    private void initOverlayView() {
        mTxtOverlay = (TextView)View.inflate(getActivity(), R.layout.mypebble_overlay_text, null);
        addOverlayView(mTxtOverlay);
    }

    /**
     * Binds the locker pager, its page indicator, the progress view, the login/status alert and
     * the sideload progress bar, and applies the light and regular fonts.
     */
    private void initializeLockerAppsUI(View rootView) {
        mViewPager = (ViewPager)rootView.findViewById(R.id.watchfaces_pager);
        mPageIndicator = (IconPageIndicator)rootView.findViewById(R.id.icon_pageindicator);
        mProgressView = rootView.findViewById(R.id.progress_view);
        mWatchAppTitle = (TextView)rootView.findViewById(R.id.txt_watchapp_title);
        mAlertView = (TextView)rootView.findViewById(R.id.txt_conn_msg);
        mAlertView.setTypeface(UiUtils.getFontLight(getActivity()));
        mLockerContainer = rootView.findViewById(R.id.locker_container);
        mSideloadingInstallingAppProgress = (ProgressBar) rootView.findViewById(R.id.progress_view_sideload_install);
        Typeface titleTextFont = UiUtils.getFontRegular(getActivity());
        mWatchAppTitle.setTypeface(titleTextFont);
    }

    /**
     * Wires the carousel's selection and click handling and binds the views that sit over the
     * watch image, including the companion-app row.
     */
    private void initializeLoadedAppsUI(View rootView) {
        mInstalledAppsCarousel = (LoadedAppsCarousel)rootView.findViewById(R.id.installed_apps_carousel);
        mInstalledAppsCarousel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection cancels the pending runnable and reposts it 500 ms out, so while
                // the user flings through the carousel only the item it settles on updates the
                // title, settings and companion views.
                parent.removeCallbacks(mViewSelectionRunnable);
                parent.postDelayed(mViewSelectionRunnable, 500);
            }
        });
        mInstalledAppsCarousel.setOnItemClickListener(mCarouselItemClickListener);

        mLoadedWatchInfoContainer = rootView.findViewById(R.id.loaded_watch_info_container);
        mTxtSettings = (TextView)rootView.findViewById(R.id.txt_settings);
        mTxtSettings.setTypeface(UiUtils.getFontRegular(getActivity()));
        mWatchAppImage = (ImageView)rootView.findViewById(R.id.watch_image);

        mWatchAppImage.setVisibility(View.VISIBLE);
        // Every layout pass of the watch image re-checks the derived thumbnail size.
        // alignViewsIfRequired realigns only when that size changed, which stops the requestLayout
        // calls there from looping.
        mWatchAppImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                alignViewsIfRequired();
            }
        });

        mNumOfLoadedAppsTxt = (TextView)rootView.findViewById(R.id.txt_slots_usage);
        // These two fields are declared further down, beside the listeners; the row is shown or
        // hidden for each selected app.
        mCompanionAppLayout = rootView.findViewById(R.id.companion_app_layout);
        mCompanionAppIcon =  (ImageView)rootView.findViewById(R.id.companion_app_icon);
        TextView companionAppName = (TextView)rootView.findViewById(R.id.companion_app_name);
        Typeface font = UiUtils.getFontRegular(getActivity());
        companionAppName.setTypeface(font);
    }

    /**
     * Acts only when a device is connected; the colour saved for its Bluetooth address selects the
     * watch image background. Runs after every installed-apps load, whether or not the list
     * changed.
     */
    private void updateWatchImageColour() {
        if (mWatchAppImage != null){
            BluetoothDevice device = PebbleConnection.getConnectedDevice();
            if (device != null) {
        
                PebbleColour colour = PebblePreferences.pebblePreferences().getPebbleColour(device.getAddress());
                DebugUtils.dlog("PblAndroid", "mypebble colour address = "+ device.getAddress() + " colour = " + colour.name());
                
                mWatchAppImage.setBackgroundResource(PebbleColour.getIconImageResource(colour));
            }
        }
    }

    /**
     * Thumbnail height comes from the watch image height; an image 447 px tall gives (int)(447 /
     * 2.1130953) = 211. A new value triggers a full realign, and the same value does nothing,
     * which ends the layout-change cycle.
     */
    private void alignViewsIfRequired() {
        int newHeight = (int)(mWatchAppImage.getHeight() / 2.1130953F);
        if (mWatchAppItemHeight != newHeight) {
            mWatchAppItemHeight = newHeight;
            alignViewsOverWatchImage();
        }
    }

    /**
     * Sizes the watch image width from its height, matches the settings text to that width, and
     * sets the thumbnail width from the stored height through the inner height/width ratio. For
     * example, a height of 447 gives an image width of (int)(447 * 0.6535211) = 292.
     */
    private void alignViewsOverWatchImage() {
        int watchImageWidth = (int)(mWatchAppImage.getHeight() * 0.6535211F);
        mWatchAppImage.getLayoutParams().width = watchImageWidth;
        // The width is written into the existing layout params, so requestLayout is needed before
        // it takes effect.
        mWatchAppImage.requestLayout();

        mTxtSettings.getLayoutParams().width = watchImageWidth;
        mTxtSettings.requestLayout();

        mWatchAppItemWidth = (int)(mWatchAppItemHeight * WatchUIConstants.WATCH_IMAGE_INNER_HEIGHT_WIDTH_RATIO);
        // On the first layout the adapter may not exist yet, because onActivityCreated creates it.
        if (mWatchappAdapter != null) {
            mWatchappAdapter.setSize(mWatchAppItemHeight, mWatchAppItemWidth);
        }

        // align loaded app speedway with the LoadedAppsInformationContainer; Algo: center align of loadedAppContainer should be center of speedway
        int imageViewMarginLeft = getResources().getDimensionPixelOffset(R.dimen.my_pebble_watch_image_margin_left);
        if(mLoadedWatchInfoContainer.getLayoutParams() != null) {
          // With a margin dimension of 20, an image width of 292 and an item width of 150: 20 +
          // (292 - 150) / 2 = 91, then 91 + 150 / 2 = 166. The info container therefore starts at
          // the middle of the thumbnail column.
          int marginLeft = imageViewMarginLeft + ((watchImageWidth - mWatchAppItemWidth) / 2);
          int margin = marginLeft + (mWatchAppItemWidth/2);
          
          RelativeLayout.LayoutParams infoParams = (RelativeLayout.LayoutParams) mLoadedWatchInfoContainer.getLayoutParams();
          infoParams.setMargins(margin, 0, 0, 0);
          mLoadedWatchInfoContainer.requestLayout();
        }
        
        if (mWatchAppTitle.getLayoutParams() != null) {
            // The title gets one and a half times the watch image width, so 292 gives 438.
            mWatchAppTitle.getLayoutParams().width = (int)(watchImageWidth * 1.5);
        }

        int screenWidth = Utils.getScreenWidth(getActivity());

        // With a screen of 1080, an image of 292, an item of 150 and a margin of 20: 1080 - 142 -
        // 40 - 150 = 748. The carousel is then pulled left by a margin of -748.
        int marginLeft = screenWidth - (watchImageWidth - mWatchAppItemWidth) - (imageViewMarginLeft * 2) - mWatchAppItemWidth;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mInstalledAppsCarousel.getLayoutParams();
        params.setMargins(-marginLeft, 0, 0, 0);
        mInstalledAppsCarousel.requestLayout();
    }

    /**
     * Posted with a delay by the selection listener; it reads whichever view is selected when it
     * runs, not the view from the original event.
     */
    private Runnable mViewSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            View view = mInstalledAppsCarousel.getSelectedView();
            setViewSelection(view);
        }
    };

    /**
     * Ignored once the fragment is detached, and when the view's tag is not the AppBankUuidInfo
     * that InstalledWatchAppsAdapter.getView stores there.
     */
    private void setViewSelection(View view) {
        if (getActivity() != null && isAdded() && view != null) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof AppBankUuidInfo) {
                setSelectedViewInformation((AppBankUuidInfo)tag);
            }
        }
    }

    /**
     * A null item clears the title, settings and companion views; this is how a disconnect or an
     * empty load resets the panel. For configurable apps the click listener captures the
     * configuration info looked up at selection time.
     */
    private void setSelectedViewInformation(final AppBankUuidInfo item) {
        if (item != null) {
            mWatchAppTitle.setVisibility(View.VISIBLE);
            // Upper-cased with the US locale, so the result does not change with the device
            // locale; the Turkish dotted i is the usual example.
            mWatchAppTitle.setText(item.appName.toUpperCase(Locale.US));
            if (item.isConfigurable) {
                mTxtSettings.setVisibility(View.VISIBLE);
                final JsKit.JsInstalledApplicationInfo appInfo = Utils.getConfigurationInfo(item.uuid);
                mTxtSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PebbleAnalyticsLoggers.logMyPebbleConfigSettingsTappedEvent(item);
                        PebbleAnalyticsLoggers.logButtonTappedEvent("settings","MyPebble");
                        UiUtils.launchConfigurablePage(appInfo);
                    }
                });
            } else {
                mTxtSettings.setVisibility(View.INVISIBLE);
                mTxtSettings.setOnClickListener(null);
            }
            showCompanionLayoutIfInfoPresent(item);
        } else {
            mWatchAppTitle.setVisibility(View.INVISIBLE);
            mCompanionAppLayout.setVisibility(View.GONE);
            mTxtSettings.setVisibility(View.INVISIBLE);
            mTxtSettings.setOnClickListener(null);
        }
    }

    /**
     * Resolves the locker record for the app, or a BaseItem built from the watch data when the app
     * is not in the locker. Only when hasCompanionApp is true does it load the companion icon and
     * link the row to the companion URL; otherwise the row is hidden.
     */
    private void showCompanionLayoutIfInfoPresent(AppBankUuidInfo item) {
        if(item != null) {
        
            final BaseItem baseItem = getBaseItemFromAppBankInfo(item);

            if(baseItem.hasCompanionApp()) {
                mCompanionAppLayout.setVisibility(View.VISIBLE);
                UiUtils.loadImage(getActivity(), mCompanionAppIcon, baseItem.android_companion.icon);
                mCompanionAppLayout.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        UiUtils.launchUrl(getActivity(), baseItem.android_companion.url);
                        
                    }
                });
            } else {
                mCompanionAppLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Expects the tapped pager view to carry its BaseItem as its tag, and opens the dialog in
     * not-loaded mode with delete enabled.
     */
    private View.OnClickListener mLockerItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseItem itemInfo = (BaseItem)v.getTag();
            showLoadDialog(itemInfo, false, true);
        }
    };

    /**
     * Opens the dialog in loaded mode for the tapped carousel item. The left button becomes
     * Settings only for configurable apps, and the right button unloads the app.
     */
    private AdapterView.OnItemClickListener mCarouselItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AppBankUuidInfo info = (AppBankUuidInfo)view.getTag();
            final BaseItem itemInfo = getBaseItemFromAppBankInfo(info);

            if (itemInfo != null) {
                initLoadUnloadDialog(itemInfo, true, mSlotsUsed, true);
                
                if (info.isConfigurable) {
                    mLoadUnloadDialog.setLeftButton(R.string.text_settings, R.drawable.icon_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Configuration info is looked up at tap time here, whereas the
                            // settings text on the main panel captures it at selection.
                            JsKit.JsInstalledApplicationInfo appInfo = Utils.getConfigurationInfo(info.uuid);
                            
                            PebbleAnalyticsLoggers.logMyPebblePopupConfigSettingsTappedEvent(info);
                            UiUtils.launchConfigurablePage(appInfo);

                            if (mLoadUnloadDialog != null) {
                                mLoadUnloadDialog.dismiss();
                            }
                        }
                    });
                }
                
                mLoadUnloadDialog.setRightButton(R.string.text_unload, R.drawable.icon_unload, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mLoadUnloadDialog != null) {
                            // The button is disabled and the dialog locked before unloading
                            // starts, so a second tap or a back press cannot interrupt it; the
                            // outcome comes back through the WatchAppLoader listener.
                            mLoadUnloadDialog.disableRightButton();
                            showLoadingText(false);
                            setDialogNonCancelable();
                            mLoadUnloadDialog.showUnLoadingAnimation();
                            
                            PebbleAnalyticsLoggers.logMyPebblePopupUnloadTappedEvent(info);
                            PebbleAnalyticsLoggers.logButtonTappedEvent("unload","MyPebblePopup");
                            mWatchAppLoader.unloadFromDevice(info.uuid);
                        }
                    }
                });
            }
        }
    };

    /**
     * Bound in initializeLoadedAppsUI; shown only when the selected app's record has a companion
     * app.
     */
    private View mCompanionAppLayout;

    private ImageView mCompanionAppIcon;

    /**
     * The adapter is created and attached before the first fetch, because onLoadFinished and
     * getNonLoadedLockerApps both read it. prepareUI then starts the locker loader when the user
     * is signed in.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPageTitle(getString(R.string.text_my_pebble_page_title));
        mWatchappAdapter = new InstalledWatchAppsAdapter(getActivity());
        mInstalledAppsCarousel.setAdapter(mWatchappAdapter);

        fetchLoadedAppsFromDevice();
        prepareUI();
    }

    /**
     * Offers to install a firmware or app bundle passed in the arguments as a launch link (see onResume)
     *
     * @param arguments
     */
    private boolean handleArguments(Bundle arguments) {
        // Picks the install flow by file suffix, ignoring case: .pbz goes to firmware, .pbw goes
        // to app install, and any other name does nothing. The keys are removed whatever the
        // outcome, so the next onResume does not offer the same bundle again.
        if (arguments != null) {
            final Uri dataUri = arguments.getParcelable("com.elmetor.action.LOAD_URI");
            if (dataUri != null) {
                boolean checkHost = arguments.getBoolean("com.elmetor.action.CHECK_HOST", false);
                // A null content name shows no dialog, but the keys below are still removed.
                final String filePath = Utils.getContentName(dataUri);
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.MISC, "handleArguments: dataUri = '" + dataUri + "' filePath = " + filePath);
                if (filePath != null) {
                    if (filePath.toLowerCase().endsWith(".pbz")) {
                        showBundleDlg(filePath, new Runnable() {
                            @Override
                            public void run() {
                                initiateInstallOfSideloadedFirmware(dataUri);
                            }
                        }, null, R.string.text_untrusted_bundle_dlg_title, R.string.text_untrusted_bundle_dlg_msg);
                    } else if (filePath.toLowerCase().endsWith(".pbw")) {
                        showBundleDlg(filePath, new Runnable() {
                            @Override
                            public void run() {
                                initiateInstallOfSideloadedApp(dataUri);
                            }
                        }, null, R.string.text_app_bundle_dlg_title, R.string.text_app_bundle_dlg_msg);
                    }
                }
                arguments.remove("com.elmetor.action.LOAD_URI");
                arguments.remove("com.elmetor.action.CHECK_HOST");
            }
        }
        return true;
    }

    /**
     * The message is formatted with the trimmed bundle name, or "(unknown)" when it is null. Each
     * button dismisses the dialog before running its runnable; a null runnable only closes it, as
     * the cancel button always does for these callers.
     */
    private void showBundleDlg(String bundleIdentifierToDisplayToUser, final Runnable onOkRunThis,
            final Runnable onCancelRunThis, final int title, final int msg) {
        UiUtils.showOkCancelDialog(getActivity(), title, String.format(getString(msg),
                (bundleIdentifierToDisplayToUser == null ? "(unknown)" : bundleIdentifierToDisplayToUser.trim())), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    if (onOkRunThis != null) {
                        onOkRunThis.run();
                    }
                } catch (Exception e) {
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    if (onCancelRunThis != null) {
                        onCancelRunThis.run();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Registers as the status sink before calling install, so the first progress callbacks reach
     * installProgress. Unlike the app path, it creates no mInstallFailureDialog.
     */
    private void initiateInstallOfSideloadedFirmware(Uri dataUri) {
        PackageInstaller installerInstanceForCurrentlyConnectedPebble;
        installerInstanceForCurrentlyConnectedPebble = PackageInstaller.instance();
        installerInstanceForCurrentlyConnectedPebble.registerForInstallStatus(this);
        installerInstanceForCurrentlyConnectedPebble.install(dataUri, PackageInstaller.InstallOriginatedE.LaunchLink);
    }

    /**
     * The failure dialog is created first, so installProgress can show it if the install reports a
     * failing milestone.
     */
    private void initiateInstallOfSideloadedApp(final Uri dataUri) {
        mInstallFailureDialog = getSideloadAppInstallFailureDialog();
        PackageInstaller installerInstanceForCurrentlyConnectedPebble;
        installerInstanceForCurrentlyConnectedPebble = PackageInstaller.instance();
        installerInstanceForCurrentlyConnectedPebble.registerForInstallStatus(this);
        installerInstanceForCurrentlyConnectedPebble.install(dataUri, PackageInstaller.InstallOriginatedE.LaunchLink);
    }

    /**
     * The message is chosen when the dialog is shown, not when it is created. A disconnected watch
     * takes priority, then exactly 8 used slots, and otherwise the unknown-cause text. The OK
     * button clears the field.
     */
    private DialogFragment getSideloadAppInstallFailureDialog()
    {
        return new DialogFragment()
        {
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                int MessageId = R.string.text_cannot_load_app_dlg_msg_unknown;
                if (!PebbleConnection.isConnected())
                {
                    MessageId = R.string.text_cannot_load_app_dlg_msg_conn;
                }
                else if (mSlotsUsed == 8)
                {
                    MessageId = R.string.text_cannot_load_app_dlg_msg_slots;
                }
                return new AlertDialog.Builder(getActivity()).setPositiveButton(R.string.text_dlg_ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                dialog.dismiss();
                                mInstallFailureDialog = null;
                            }
                        }).setTitle(R.string.text_cannot_load_app_dlg_title).setMessage(MessageId).create();
            }
        };
    }

    /**
     * Signed out, it shows a clickable, underlined login prompt in place of the locker; signed in,
     * it hides the prompt and restarts the locker loader. Also runs on sign-in and sign-out, and
     * warns on each call while the device lacks v2 firmware.
     */
    private void prepareUI() {
        if (Utils.isLoggedIn()) {
            showAlertMessageUI(false, -1, false);
            initLockerAppsLoader();
        } else {
            showAlertMessageUI(true, R.string.text_login_msg, true);
        }

        if(!DeviceUtils.isV2FirmwareVersionInstalledOnDevice(getActivity())){
            UiUtils.showAlertDlg(getActivity(), getFragmentManager(), R.string.title_activity_main, R.string.text_pebble_not_updated_my_pebble);
        }

    }

    @Override
    protected void onNetworkConnected() {
    }

    @Override
    protected void onConnected(String connType, String deviceName) {
        super.onConnected(connType, deviceName);
        if (isAdded()) {
            fetchLoadedAppsFromDevice();
        }
    }

    @Override
    protected void onDisconnected(String connType, String deviceName) {
        // Clearing the adapter also empties its mList, so updateLockerData then treats every
        // locker app as not loaded and shows all of them in the pager.
        super.onDisconnected(connType, deviceName);
        if (mWatchappAdapter != null) {
            mWatchappAdapter.clear();
            setSelectedViewInformation(null);
            showSlotsUsage(null);
            updateLockerData();
        }
    }

    /**
     * The alert and the locker container are never visible together. A msgId of 0 or less leaves
     * the previous text and listener in place, which is how callers hide the alert by passing -1.
     * Clickable messages are underlined and send taps to mClickListener.
     */
    private void showAlertMessageUI(boolean showMsg, int msgId, boolean isMsgClickable) {
        int alertMsgVisibility =  View.GONE;
        int lockerVisibility = View.VISIBLE;
        if (showMsg) {
            alertMsgVisibility = View.VISIBLE;
            lockerVisibility = View.GONE;
        }
        mAlertView.setVisibility(alertMsgVisibility);
        mLockerContainer.setVisibility(lockerVisibility);

        if (msgId > 0) {
            if (isMsgClickable) {
                mAlertView.setOnClickListener(mClickListener);
                SpannableString spanString = new SpannableString(getString(msgId));
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                mAlertView.setText(spanString);
            } else {
                mAlertView.setOnClickListener(null);
                mAlertView.setText(msgId);
            }
        }
    }

    private void initLockerAppsLoader() {
        // restartLoader drops any previous locker load and starts a fresh one, so every sign-in
        // refetches.
        getLoaderManager().restartLoader(LOCKER_APPS_LOADER_ID, null, this);
    }

    @Override
    public void onResume()
    {
        // Registers for install status before handling arguments, so an install started by a
        // launch link reports back here; exceptions from the installer lookup are ignored.
        super.onResume();
        try {
            PackageInstaller.instance().registerForInstallStatus(this);
        } catch (Exception e) {
            ;
        }

        // check for launch links passed in the arguments
        handleArguments(getArguments());
        FirmwareUpdateNagger.checkIfFirmwareUpdateRequired(this);
    }

    /**
     * Undoes the registration made in onResume and hides the sideload progress. Dismissing an open
     * load/unload dialog also fires its listener, which nulls the field and re-queries the watch.
     * The failure dialog is dismissed only if it is attached.
     */
    @Override
    public void onPause() {
        try {
            PackageInstaller.instance().deregisterForInstallStatus(this);
        } catch (Exception e)
        {
        }
        try {
            mSideloadingInstallingAppProgress.setVisibility(View.GONE);
        } catch (Exception e)
        {
        }
        if (mLoadUnloadDialog != null) {
            mLoadUnloadDialog.dismiss();
        }
        if(mInstallFailureDialog != null && mInstallFailureDialog.isAdded()) {
            mInstallFailureDialog.dismiss();
            mInstallFailureDialog = null;
        }
        super.onPause();
    }

    @Override
    protected boolean isHomeFragment() {
        return true;
    }

    /**
     * Rebuilds the filtered locker list and the pager. When there are items and an adapter already
     * exists, it swaps the data in place; otherwise it builds a new adapter, including for an
     * empty list, with the indicator hidden.
     */
    private void updateLockerData() {
        showProgress(false);
        List<BaseItem> items = getNonLoadedLockerApps();
        if (items != null && items.size() > 0) {
            mPageIndicator.setVisibility(View.VISIBLE);
            if (mWatchAppsPagerAdapter == null) {
                updateViewPagerWithData(items);
            } else {
                mWatchAppsPagerAdapter.setData(items);
                mViewPager.setOffscreenPageLimit(getViewPagerOffscreenPageLimit(mWatchAppsPagerAdapter.getCount()));
            }
            mPageIndicator.notifyDataSetChanged();
        } else {
            mPageIndicator.setVisibility(View.GONE);
            updateViewPagerWithData(items);
        }
    }

    /**
     * Returns the locker apps whose lower-cased uuid is not loaded, keeping locker order: loaded
     * {A, B} and locker [A, C, D] give [C, D]. As a side effect, mLockerApps is rebuilt from all
     * locker apps, loaded or not. An entry whose lookup throws is logged and left out of both.
     */
    private List<BaseItem> getNonLoadedLockerApps() {
        List<BaseItem> items = new ArrayList<>();
        HashSet<String> loadedApps = new HashSet<>();
        List<AppBankUuidInfo> mainList = mWatchappAdapter.getList();
        if (mainList != null && mainList.size() > 0) {
            for (AppBankUuidInfo item : mainList) {
                loadedApps.add(item.uuid.toString().toLowerCase(Locale.US));
            }
        }

        mLockerApps.clear();
        BaseItem itemInfo;
        for (int i = 0; i < mAllLockerApps.size(); i++) {
            itemInfo = null;
            try {
                itemInfo = mAllLockerApps.get(i);
                mLockerApps.put(itemInfo.uuid.toLowerCase(Locale.US), itemInfo);
                if (!loadedApps.contains(itemInfo.uuid.toLowerCase(Locale.US))) {
                    items.add(itemInfo); // This is a locker app that is not loaded on watch
                }
            } catch (Exception e) {
                DebugUtils.debugLogDomain(AppConfig.DebugDomain.INTERNALDEV_REPRIMAND, "the internal state of item [" + itemInfo.toString() +  "] is invalid; exc = " + e.getMessage());
            }
        }
        return items;
    }

    /**
     * Always builds a new adapter; the offscreen limit is computed from its count before it is
     * attached, and the indicator is then bound to the pager.
     */
    private void updateViewPagerWithData(List<BaseItem> items) {
        mWatchAppsPagerAdapter = new WatchAppsPageAdapter(getFragmentManager(), items, mLockerItemClickListener);
        mViewPager.setOffscreenPageLimit(getViewPagerOffscreenPageLimit(mWatchAppsPagerAdapter.getCount()));
        mViewPager.setAdapter(mWatchAppsPagerAdapter);
        mPageIndicator.setViewPager(mViewPager);
    }

    /**
     * Computes min(size - 1, 1): three pages give 1, one page gives 0, and an empty list gives -1.
     * ViewPager raises values below 1 to its default.
     */
    private int getViewPagerOffscreenPageLimit(int viewPagerSize) {
        int offScreenPages = Math.min((viewPagerSize - 1), VIEW_PAGER_OFFSCREEN_PAGE_LIMIT);
        return offScreenPages;
    }

    private void showLoadingText(boolean isLoad) {
        if (mLoadUnloadDialog != null) {
            setDialogLoadingText(isLoad ? R.string.text_loading : R.string.text_unloading);
        }
    }

    /**
     * Opens the dialog in not-loaded mode and wires the left button to load. The button disables
     * itself and locks the dialog before loadOnDevice, and the outcome comes back through the
     * WatchAppLoader listener.
     */
    private void showLoadDialog(final BaseItem itemInfo, boolean isHost,  boolean canReceive) {
        if (itemInfo != null) {
            initLoadUnloadDialog(itemInfo, false, mSlotsUsed, canReceive);
            mLoadUnloadDialog.setLeftButton(R.string.text_load, R.drawable.icon_load, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLoadUnloadDialog != null) {
                        mLoadUnloadDialog.disableLeftButton();
                        setDialogNonCancelable();
                        showLoadingText(true);
                        PebbleAnalyticsLoggers.logMyPebblePopupLoadTappedEvent(itemInfo);
                        PebbleAnalyticsLoggers.logButtonTappedEvent("load","MyPebblePopup");
                        mWatchAppLoader.loadOnDevice(itemInfo);
                    }
                }
            });
        }
    }

    /**
     * Replaces the field with a new dialog on each call. Delete is wired only when canReceive is
     * true, and the sideload path passes false. The dismiss listener clears the field and
     * re-queries the watch, so the carousel reflects any load or unload.
     */
    private void initLoadUnloadDialog(final BaseItem itemInfo, boolean isLoaded, int slotsUsed, boolean canReceive) {
        mLoadUnloadDialog = LoadUnloadDialogFragment.newInstance(new Bundle());
        mLoadUnloadDialog.setAppItem(itemInfo, slotsUsed, isLoaded);
        if (canReceive) {
            mLoadUnloadDialog.setDeleteButtonClickListener(new DeleteItemClickListener(isLoaded, itemInfo));
        } else {
            mLoadUnloadDialog.setDeleteButtonClickListener(null);
        }
        
        mLoadUnloadDialog.show(getFragmentManager(), "load_unload_dialog");
        mLoadUnloadDialog.setDialogDismissListener(new LoadUnloadDialogFragment.DialogDismissListener() {
            @Override
            public void onDismiss() {
                mLoadUnloadDialog = null;
                fetchLoadedAppsFromDevice();
            }
        });
    }

    /**
     * Also hides the delete option, so an item cannot be removed while a load or unload is
     * running.
     */
    private void setDialogNonCancelable() {
        if (mLoadUnloadDialog != null) {
            mLoadUnloadDialog.setCancelable(false);
            mLoadUnloadDialog.hideDeleteOption();
        }
    }

    private void setDialogLoadingText(int resId) {
        if (mLoadUnloadDialog != null) {
            mLoadUnloadDialog.setLoadingText(resId);
        }
    }

    private void setLoadUnloadResult(int resId, boolean success) {
        if (mLoadUnloadDialog != null) {
            mLoadUnloadDialog.setLoadUnloadResult(resId, success);
        }
    }

    /**
     * Looks up the locker record by lower-cased uuid. If the app is not in the locker, it builds a
     * new BaseItem from the watch's name, company and uuid, with the version numbers as strings.
     * It never returns null, but itemInfo must not be null.
     */
    private BaseItem getBaseItemFromAppBankInfo(AppBankUuidInfo itemInfo) {
        BaseItem baseItem = mLockerApps.get(itemInfo.uuid.toString().toLowerCase(Locale.US));
        if (baseItem == null) {
            baseItem = new BaseItem();
            baseItem.title = itemInfo.appName;
            baseItem.author = itemInfo.companyName;
            baseItem.uuid = itemInfo.uuid.toString();
            baseItem.versionMajor = Integer.toString(itemInfo.versionMajor);
            baseItem.versionMinor = Integer.toString(itemInfo.versionMinor);
        }
        return baseItem;
    }

    @Override
    public void onDestroyView() {
        // Dropping the pager adapter makes the next updateLockerData build a fresh one for the new
        // view pager.
        mWatchAppsPagerAdapter = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with setupWatchAppLoader in onCreate.
        cleanupWatchAppLoader();
    }

    /**
     * A null item or id is reported to analytics at construction, but the listener is still
     * created, and removeFromLocker later takes its error path. For a loaded app, a tap also
     * unloads it from the watch while the server removal runs.
     */
    private class DeleteItemClickListener implements View.OnClickListener {
        private boolean loaded;
        private BaseItem baseItem;

        public DeleteItemClickListener(boolean loaded, BaseItem item) {
            if ((item == null) || (item.id == null)) {
                String oops = (item == null) ? "BaseItem" : "BaseItem.id";
                PebbleAnalyticsLoggers.logMobileAppDebugEvent(new NullPointerException(oops), "baseItem", item);
            }
            this.loaded = loaded;
            this.baseItem = item;
        }

        @Override
        public void onClick(View v) { // <= delete tapped in details view for an item
            removeFromLocker(baseItem, loaded);
            if (loaded) {
                mWatchAppLoader.unloadFromDevice(baseItem.uuid);
            }
            PebbleAnalyticsLoggers.logMyPebbleDetailsDeleteAppConfirmedEvent(baseItem);
        }
    }

    /**
     * Shows the removing text, then asks the server helper to remove the item. On success it drops
     * the item from the pager and, matching by id, from mAllLockerApps, then rebuilds the locker
     * view. On error it shows an alert.
     */
    private void removeFromLocker(final BaseItem baseItem, final boolean isLoaded) {
        setDialogLoadingText(R.string.text_removing);
        PebbleServer.DataReceived receiptCallback = new PebbleServer.DataReceived() {
            @Override
            public void onError() {
                if (isAdded() && getActivity() != null) {
                    UiUtils.showAlertDlg(getActivity(), getFragmentManager(), R.string.text_remove_from_locker_failed_title,
                            R.string.text_remove_from_locker_failed_message);
                    notifyDialog();
                }
            }

            @Override
            public void onDataReceived(Object data) {
                if (isAdded() && getActivity() != null && mWatchappAdapter != null) {
                    if (mWatchAppsPagerAdapter != null) {
                        mWatchAppsPagerAdapter.removeItem(baseItem);
                    }
                    BaseItem toRemove = null;
                    for (BaseItem item : mAllLockerApps) {
                        if (baseItem.id.equals(item.id)) {
                            toRemove = item;
                            break;
                        }
                    }
                    if (toRemove != null) {
                        mAllLockerApps.remove(toRemove);
                        // Nulling the adapter forces updateLockerData to build a new one instead
                        // of reusing the one just edited.
                        mWatchAppsPagerAdapter = null;
                        updateLockerData();
                    }
                    notifyDialog();
                }
            }

            private void notifyDialog() {
                // Only items that are not loaded are completed here; a loaded item's dialog
                // finishes through the unload result of the WatchAppLoader listener.
                if (mLoadUnloadDialog != null && !isLoaded) {
                    mLoadUnloadDialog.setIsCompleted();
                }
            }
        };

        // A missing item or id skips the server call and goes straight to onError, so the user
        // still sees the failure alert.
        if ((baseItem == null) || (baseItem.id == null)) {
            String oops = (baseItem == null) ? "BaseItem" : "BaseItem.id";
            PebbleAnalyticsLoggers.logMobileAppDebugEvent(new NullPointerException(oops), "baseItem", baseItem);
            receiptCallback.onError();
        }
        else {
            DBServerSyncHelper.removeFromLocker(getActivity(), baseItem, receiptCallback);
        }
    }

    /**
     * Keeps its own copy of the data in mList alongside ArrayAdapter's storage. getList and
     * needsUpdate read that copy, and the overridden clear empties both.
     */
    private static class InstalledWatchAppsAdapter extends ArrayAdapter<AppBankUuidInfo> {
        private int mThumbnailSizeWidth;
        private int mThumbnailSizeHeight;
        private List<AppBankUuidInfo> mList = new ArrayList<>(1);

        public InstalledWatchAppsAdapter(Context context) {
            super(context, R.layout.watch_app_item);
        }

        /**
         * Called after each realign in alignViewsOverWatchImage; it notifies so that the count and
         * views refresh.
         */
        public void setSize(int thumbnailSizeHeight, int thumbnailSizeWidth) {
            mThumbnailSizeHeight = thumbnailSizeHeight;
            mThumbnailSizeWidth = thumbnailSizeWidth;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports no items until a thumbnail height has been set, so the carousel makes no
            // views before the watch image has been measured.
            return mThumbnailSizeHeight == 0 ? 0 : super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imgView;
            if (convertView == null) {
                imgView = new ImageView(getContext());
                // The size is set only when a view is created; recycled views keep the params they
                // were created with.
                Gallery.LayoutParams layoutParams=new Gallery.LayoutParams(mThumbnailSizeWidth, mThumbnailSizeHeight);
                imgView.setLayoutParams(layoutParams);
            } else {
                imgView = (ImageView)convertView;
            }
            AppBankUuidInfo item = getItem(position);
            imgView.setTag(item);
            String type = null;

            // A null uuid passes null to the URL lookup; an empty URL falls back to the default
            // watch face icon.
            if (item.uuid != null) {
                type = item.uuid.toString();
            }
            String imgUrl = UiUtils.getImageUrlForApp(getContext(), type);

            if (!TextUtils.isEmpty(imgUrl)) {
                UiUtils.loadImage(getContext(), imgView, imgUrl);
            } else {
                imgView.setBackgroundResource(R.drawable.watch_faces_icon);
            }

            return imgView;
        }

        public boolean needsUpdate(List<AppBankUuidInfo> data) {
            // List.equals compares size and then each element with equals, so an identical reload
            // skips the UI refresh in onLoadFinished.
            return mList == null || !mList.equals(data);
        }

        public void setData(List<AppBankUuidInfo> data) {
            // Notify-on-change is off while clearing and adding, so only one notification fires at
            // the end. A null list leaves both stores empty.
            setNotifyOnChange(false);
            clear();
            if (data != null) {
                addAll(data);
                mList.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public void clear() {
            mList.clear();
            super.clear();
        }

        public List<AppBankUuidInfo> getList() {
            return mList;
        }
    }

    /**
     * Used only for the alert text: a tap opens sign-in while signed out and does nothing
     * otherwise.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.txt_conn_msg:
                if (!Utils.isLoggedIn()) {
                    UiUtils.launchSignIn(getActivity());
                }
                break;

            default:
                break;
            }
        }
    };

    /**
     * Restarts the installed-apps loader only while attached. restartLoader can throw
     * IllegalStateException in some lifecycle states, and that case is logged. Every path that
     * does not restart the loader records a debug analytics event.
     */
    private void fetchLoadedAppsFromDevice() {
        boolean isValid = false;
        if (getActivity() != null && isAdded()) {
            isValid = true;
        }

        if (isValid) {
            try {
               getLoaderManager().restartLoader(INSTALLED_APPS_LOADER_ID, null, this);
            }
            catch (IllegalStateException ise) {
                DebugUtils.elog(TAG, "Failed to restart the installed apps loader", ise);
                isValid = false;
            }
        }

        if (!isValid) {
            PebbleAnalyticsLoggers.logMobileAppDebugEvent(new RuntimeException("Failed to restart the installed apps loader"));
        }
    }

    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Unknown ids return null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        AsyncTaskLoader loader = null;
        switch (id) {
        case INSTALLED_APPS_LOADER_ID:
            loader = new InstalledAppsLoaderV2(getActivity());
            break;

        case LOCKER_APPS_LOADER_ID:
            loader = new LockerDataLoader(getActivity());
            break;

        default:
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object dataObj) {
        // Results that arrive after the fragment detaches are logged and dropped.
        if (isAdded() && getActivity() != null) {
            switch (loader.getId()) {
            case INSTALLED_APPS_LOADER_ID:
                List<AppBankUuidInfo> data = (List<AppBankUuidInfo>)dataObj;
                // When the watch list has not changed, the slot text, selection and locker filter
                // are left alone; the watch colour below is refreshed either way.
                if (mWatchappAdapter.needsUpdate(data)) {
                    mWatchappAdapter.setData(data);
                    showSlotsUsage(data);
                    updateLockerData();
                }
                //Request the colour of the watch image and update
                updateWatchImageColour();
                break;

            case LOCKER_APPS_LOADER_ID:
                onLockerDataAvailable((LockerDataLoader.LockerInfo)dataObj);
                break;

            default:
                break;
            }
        } else {
            DebugUtils.dlog(TAG, "onLoadFinished is called after fragment is detached.");
        }
    }

    /**
     * Five apps give the formatted text with 5 and 8 in the normal colour; eight apps switch to
     * the all-used string and colour. Non-empty data also selects the first carousel item and
     * shows its details at once, without waiting for the debounced selection. Null or empty data
     * resets the count to 0 and hides the info container.
     */
    private void showSlotsUsage(List<AppBankUuidInfo> data) {
        if (data != null && data.size() > 0) {
            mSlotsUsed = data.size();
            int textColorId = R.color.my_pebble_slots_usage;
            String slotsUsageStr = String.format(getString(R.string.text_format_slots_used), data.size(), 8);
            if (mSlotsUsed == 8) {
                textColorId = R.color.my_pebble_all_slots_used;
                slotsUsageStr = getString(R.string.text_all_slots_used);
            }
            mNumOfLoadedAppsTxt.setText(slotsUsageStr);
            mNumOfLoadedAppsTxt.setTextColor(getResources().getColor(textColorId));
            mLoadedWatchInfoContainer.setVisibility(View.VISIBLE);
            mInstalledAppsCarousel.setSelection(0);
            setSelectedViewInformation(data.get(0));
        } else {
            mSlotsUsed = 0;
            mNumOfLoadedAppsTxt.setText("");
            mLoadedWatchInfoContainer.setVisibility(View.INVISIBLE);
            setSelectedViewInformation(null);
        }
    }

    /**
     * Replaces mAllLockerApps and starts preloading images. For an empty list, the message depends
     * on connectivity and on the source: a database result reports fetching, a server result
     * reports no data, and any other source leaves the alert as it was. A null result changes
     * nothing.
     */
    private void onLockerDataAvailable(LockerDataLoader.LockerInfo dataInfo) {
        if (dataInfo != null) {
            List<BaseItem> data = dataInfo.items;
            preloadImageCacheAsync(data);
            mAllLockerApps.clear();
            mAllLockerApps.addAll(data);

            if (data.size() == 0) {
                if (Utils.isConnectionAvailable(getActivity())) {
                    if (dataInfo.source == LockerDataLoader.LockerDataSource.DATABASE) {
                        showAlertMessageUI(true, R.string.text_fetching_locker_data_msg, false);
                    } else if (dataInfo.source == LockerDataLoader.LockerDataSource.SERVER) {
                        showAlertMessageUI(true, R.string.text_no_locker_data_server_msg, false);
                    }
                } else {
                    showAlertMessageUI(true, R.string.text_no_dataconn_msg, false);
                }
            } else {
                showAlertMessageUI(false, -1, false);
                updateLockerData();
            }
        }
    }

    /**
     * Iterates the list it is given on an AsyncTask thread, using the activity captured before the
     * task starts. The caller copies the items into mAllLockerApps, so the task walks the loader's
     * list, not that field.
     */
    private void preloadImageCacheAsync(final List<BaseItem> items) {
        final Context ctx = getActivity();
        AsyncTask<Void, Void, Void> backgroundCachingTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (BaseItem i : items) {
                    UiUtils.preloadImage(ctx, i.screenshot_image);
                }
                return null;
            }
        };
        backgroundCachingTask.execute();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
        // Only the installed-apps loader clears state; the locker list is kept.
        switch (loader.getId()) {
        case INSTALLED_APPS_LOADER_ID:
            mWatchappAdapter.setData(null);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onSignout() {
        // Re-runs prepareUI, which shows the login prompt in place of the locker.
        prepareUI();
    }

    @Override
    protected void onSignIn() {
        // Re-runs prepareUI, which hides the prompt and restarts the locker loader.
        prepareUI();
    }

    @Override
    protected int getActionbarIcon() {
        return R.drawable.icon_mypebble_drawer;
    }

    @Override
    protected boolean changeActionbarIcon() {
        return true;
    }

    /**
     * Takes this fragment as its HasAttachedActivity source. Progress-bar updates are queued
     * through it because installProgress may be called off the UI thread, as its runOnUiThread
     * path shows.
     */
    private final UiUtils.SequentialUiUpdateHelper sequentialUiUpdater = new UiUtils.SequentialUiUpdateHelper(this);
    
    /**
     * Queues one task that sets the sideload progress bar to v of maxV and applies the gone or
     * visible flag.
     */
    private void updateProgressOnUi(final int v, final int maxV, final boolean setGone, final boolean setVisible, final boolean reloadAppsFromDevice) {
        this.sequentialUiUpdater.addUpdateTask(new Runnable() {
                @Override
                public void run() {
                    UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions.updateProgressBarManually(mSideloadingInstallingAppProgress, v, maxV, setGone, setVisible);
                    try {
                        if (reloadAppsFromDevice) {
                        }
                    }
                    catch (Exception e) {                    
                    }
                }
            }
        );
    }

    /* START of PackageInstaller.InstallStatusSinkI */
    @Override
    public void bundleFileParsed(PebbleBundleFile file) {
        // Acts only for sideload-originated installs whose bundle contains an application. It
        // opens the dialog on the UI thread in not-loaded mode with delete disabled. Once the
        // dialog is ready, it shows the loading text, locks the dialog, and removes the ready
        // listener so that this runs only once.
        PackageInstaller currentInstallerRef = PackageInstaller.instance();

        if (currentInstallerRef.qCurrentOperationWasSideloadOriginated()) {
            if (file.getManifest().hasApplication()) {
                final BaseItem baseItem = BaseItem.fromPebbleBundleFile(file);
                if (isAdded() && getActivity() != null) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initLoadUnloadDialog(baseItem, false, mSlotsUsed, false);
                                mLoadUnloadDialog.setOnDialogReadyListener(new LoadUnloadDialogFragment.OnDialogReadyListener() {
                                    @Override
                                    public void onDialogReady() {
                                        showLoadingText(true);
                                        setDialogNonCancelable();
                                        if (mLoadUnloadDialog != null) {
                                            mLoadUnloadDialog.setOnDialogReadyListener(null);
                                        }
                                    }
                                });
                            }
                        });
                    } catch (NullPointerException e) {
                        // Operations involving getActivity() may sometimes never execute if the fragment has been destroyed in the meantime
                    }
                }

            }
        }
    }

    @Override
    public void installQueued(Uri contentUri, long firmwareSize)
    {
        // NOP
    }

    @Override
    public void installStarted(Uri contentUri, long firmwareSize)
    {
        // NOP
    }

    @Override
    public void installProgress(Uri firmwareOrigin, long firmwareSize, int packageBytesReceivedSoFar, int compressedPackageSize, PackageInstaller.InstallStatusMilestoneE milestone, int mandatoryErrorCode)
    {
        // Settles the progress bar state from the milestone. Installs that are not sideloaded
        // always hide it, a failing milestone may show a failure dialog and hides it, success
        // hides it and clears the failure dialog, and any other milestone keeps it visible.
        int maxV = compressedPackageSize;
        int v = packageBytesReceivedSoFar;
        boolean setGone = false;
        boolean setVisible = false;
        boolean reloadApps = false;

        PackageInstaller currentInstallerRef = PackageInstaller.instance();

        try {
            if (!currentInstallerRef.qCurrentOperationWasSideloadOriginated()) {
                setGone = true;
            } else {
                if (milestone.isNonSuccess()) {
                    // mInstallFailureDialog is created only by initiateInstallOfSideloadedApp.
                    if (processErrorCode(mandatoryErrorCode) == false && mInstallFailureDialog != null) { // processErrorCode will display an upgrade firmware dialog for certain install errors
                        mInstallFailureDialog.show(getFragmentManager(), "alert_dialog");
                    }
                    setGone = true;
                } else if (milestone.isSuccess()) {
                    setGone = true;
                    reloadApps = true;
                    mInstallFailureDialog = null;
                } else {
                    setVisible = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        maxV = PebbleUtils.MoreMath.valueClamp(0, maxV, Integer.MAX_VALUE).intValue();
        v = PebbleUtils.MoreMath.valueClamp(0, v, maxV).intValue();

        // Without a sideload or an open dialog, progress goes to the bar through the queued
        // updater. Otherwise it goes to the dialog on the UI thread, and a finished install
        // dismisses the dialog, whose listener also re-queries the watch.
        if (!currentInstallerRef.qCurrentOperationWasSideloadOriginated() || mLoadUnloadDialog == null) {
            updateProgressOnUi(v, maxV, setGone, setVisible, reloadApps);
        } else {
            final int current = v;
            final int max = maxV;
            // Mirrors setGone, so success and failure both close the dialog.
            final boolean done = setGone;

            if (isAdded() && getActivity() != null) {
                try {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mLoadUnloadDialog == null) {
                                // possible if the dialog box is dismissed after the nullcheck at the call-site but before this code is marshalled to the UI thread
                                DebugUtils.elog(TAG, "Unable to update progress, dialog is null");
                            } else {
                                mLoadUnloadDialog.onAppLoadUnloadProgress(current, max);
                                if (done) {
                                    mLoadUnloadDialog.dismiss();
                                }
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    // Operations involving getActivity() may sometimes never execute if the fragment has been destroyed in the meantime
                }
            }
        }
    }

    /* END of PackageInstaller.InstallStatusSinkI */
}
