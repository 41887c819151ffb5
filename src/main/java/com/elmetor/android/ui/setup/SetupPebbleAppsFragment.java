/*
 * Runs the setup step that migrates, uninstalls and installs watch apps, with one fragment class
 * serving five subscene layouts chosen by mCurrentlySelectedSubsceneId. onCreateView and onResume
 * each switch on that id to wire and drive the current subscene. Every move goes through the
 * host's switchSceneViaTimer, so each step rebuilds the view and runs onResume again. Web pages in
 * two subscenes send commands through a custom URL scheme that is decoded into a method name and
 * JSON args. Installs and uninstalls are queued in static SetupActivity state and started one at a
 * time, and each finishing callback from PackageInstaller re-enters the installing subscene to
 * start the next.
 */
package com.elmetor.android.ui.setup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.R;
import com.elmetor.android.analytics.PebbleAnalyticsLoggers;
import com.elmetor.android.appmanage.PackageInstaller;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.events.ConnectionChangedEvent;
import com.elmetor.android.migration.RemoteApplicationOperations;
import com.elmetor.android.migration.WatchApplicationQueries;
import com.elmetor.android.migration.activityproxy.MigrationActivityProxy;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.redesign.model.BaseItem;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DBServerSyncHelper;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.JsonUtils;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.PendingRequestsHelper;
import com.elmetor.android.util.UiUtils;
import com.elmetor.android.util.Utils;
import com.elmetor.android.util.WebservicesConstants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the installer as both install and uninstall status sink, so progress callbacks
 * for queued operations arrive in installProgress and uninstallProgress. Those callbacks, page
 * commands and button presses are what move the scene between its subscenes.
 */
public class SetupPebbleAppsFragment extends SetupBaseFragment implements PackageInstaller.InstallStatusSinkI, PackageInstaller.UninstallStatusSinkI, SetupSceneLifecycle, UiUtils.SequentialUiUpdateHelper.HasAttachedActivity {

  /**
   * Static so the static nested DebugWebChromeClient can log with it as well as the web callbacks.
   */
  private static final String TAG;
  /**
   * Bound to the main looper, so the delayed store page load posted from
   * onResumeInServerResultsScene runs on the UI thread.
   */
  private static final Handler sHandler;
  /**
   * Placeholders are the current position then the total from the sequence specs, so specs {2, 5}
   * render as "Installing" followed by "2 of 5" on the next line.
   */
  protected static final String sInstallingUiTextTemplate = "Installing\n%1$s of %2$s";
  /**
   * Used instead of the install template whenever the uninstall sequence has a positive total, so
   * uninstalls are always reported before installs.
   */
  protected static final String sUninstallingOrUpgradingUiTextTemplate = "Upgrading Apps\n%1$s of %2$s";
  private Button mTheDoItButton;
  /**
   * Cancelled and cleared in onPause whenever it is set.
   */
  private Timer mTimer;
  /**
   * Shared by the server-results and additional-apps subscenes and left as last assigned in the
   * others. This is why the delayed loader and onResumeInGetAdditionalAppsScene check it before
   * loading.
   */
  private WebView mWebView;

  static {
    TAG = "(invalid-TAG)";
    sHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Normalised 0..100 progress shared by install and uninstall callbacks. Reset to 0 whenever the
   * entry, server-results, additional-apps or completed view is built.
   */
  private int mAppInstallUpdateProgressValue = 0;
  /**
   * Reported by finishScene. isPreConditionMet overwrites it with the first failing reason before
   * onResume bails out, and the completed continue button sets SUCCESS.
   */
  private SetupSceneState.SceneResult mSceneResult = SetupSceneState.SceneResult.INCOMPLETE;
  /**
   * Set only in onResumeInCompletedScene. It gates the completed continue button and is what
   * isTargetAchieved returns, so every later resume jumps straight to the completed subscene.
   */
  protected boolean mCompletedPostActionsHaveBeenAccomplished = false;
  /**
   * Set by the page's skipStep command and cleared by bulkLoadAndClose or a successful locker add
   * with load. When true, the installing flow drains uninstalls and then completes without
   * starting any install.
   */
  protected boolean mAppLoadSkippedInPreviousScene = false;
  /**
   * Index 0 counts install callbacks and index 1 uninstall callbacks since the last Progress
   * milestone of that kind. onResumeInInstallingScene compares each against its limit and forces
   * the completed subscene when it is exceeded.
   */
  protected final int[] mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount = {
    0, 0
  };
  /**
   * Compared with strict greater-than, so 17 counted callbacks with no Progress milestone in
   * between are needed to trip a guard.
   */
  protected final int[] mSafetyGuardInstallUninstallResumeSceneNoProgressIterationLimits = {
    16, 16
  };
  /**
   * Progress bar and label updates from installer callbacks are handed to this helper as runnables
   * instead of touching views directly; this fragment supplies the attached activity.
   */
  private final UiUtils.SequentialUiUpdateHelper sequentialUiUpdater = new UiUtils.SequentialUiUpdateHelper(this);
  /**
   * A one-slot holder that is also its own lock, so the args saved by the bulkLoadAndClose page
   * command and read later by the continue button go through the same monitor.
   */
  private final JSONObject[] mSavedMethodArgsFromAppstoreBulkLoadAndClose = {
    null
  };

  /**
   * The entry layout is passed to the base fragment as this scene's layout.
   */
  public SetupPebbleAppsFragment() {
    super(R.layout.faux_onboard_scn_check_for_apps);
  }

  /**
   * The base class inflates the view for the current subscene; the switch then wires that
   * subscene's buttons and web view. An unknown id is logged and the base view is returned
   * unwired.
   */
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View theNewTopLevelFromSuper = super.onCreateView(inflater, container, savedInstanceState);
    View retval = theNewTopLevelFromSuper;

    switch(mCurrentlySelectedSubsceneId) {
      case R.layout.faux_onboard_scn_check_for_apps:
        retval = onCreateViewForEntryScene(theNewTopLevelFromSuper);
        break;
      case R.layout.faux_onboard_scn_check_for_apps_installing:
        retval = onCreateViewForInstallingScene(theNewTopLevelFromSuper);
        break;
      case R.layout.faux_onboard_scn_check_for_apps_complete:
        retval = onCreateViewForCompletedScene(theNewTopLevelFromSuper);
        break;
      case R.layout.faux_onboard_scn_check_for_apps_server_results:
        retval = onCreateViewForServerResultsScene(theNewTopLevelFromSuper);
        break;
      case R.layout.faux_onboard_scn_check_for_apps_get_additional_apps:
        retval = onCreateViewForGetAdditionalAppsScene(theNewTopLevelFromSuper);
        break;
      default:
        AppConfig.DebugDomain dd = AppConfig.DebugDomain.ONBOARD;
        String m = "Undefined subscene: " + mCurrentlySelectedSubsceneId;
        DebugUtils.debugLogDomain(dd,  m);
        break;
    }

    return retval;
  }

  /**
   * Registers as early as possible so callbacks are received from the start. When no installer
   * exists yet, internalCheckForAppsPriorToServerResults and onResumeInInstallingScene register
   * again later.
   */
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
    if (installerForConnectedPebbleIfAny != null) {
      installerForConnectedPebbleIfAny.registerForInstallStatus(this);
      installerForConnectedPebbleIfAny.registerForUninstallStatus(this);
    }
  }

  /**
   * Order matters: disabled auto-actions do nothing; an achieved target jumps to completed unless
   * already there, so a finished step never reruns; a failed precondition finishes with the reason
   * isPreConditionMet stored; only then is the current subscene's resume logic run.
   */
  public void onResume() {
    super.onResume();
    if(!autoActionsDisabled() ) {
      if( isTargetAchieved() ) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Target is achieved");
        if( mCurrentlySelectedSubsceneId != R.layout.faux_onboard_scn_check_for_apps_complete ) {
          DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Jumping to success subscene");
          loadCompletedScene();
        }
      } else {
        if( !isPreConditionMet() ) {
          DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "Precondition not met, bailing out with result: " + mSceneResult);
          finishScene();
        } else {
          switch(mCurrentlySelectedSubsceneId) {
            case R.layout.faux_onboard_scn_check_for_apps:
              onResumeInEntryScene();
              break;
            case R.layout.faux_onboard_scn_check_for_apps_installing:
              onResumeInInstallingScene();
              break;
            case R.layout.faux_onboard_scn_check_for_apps_complete:
              onResumeInCompletedScene();
              break;
            case R.layout.faux_onboard_scn_check_for_apps_server_results:
              // False only when the migration check returned null, which is reported as a lost
              // watch connection.
              if(!onResumeInServerResultsScene() ) {
                mSceneResult = SetupSceneState.SceneResult.ERROR_NO_PEBBLE_CONNECTION;
                finishScene();
              }
              break;
            case R.layout.faux_onboard_scn_check_for_apps_get_additional_apps:
              onResumeInGetAdditionalAppsScene();
              break;
            default:
              String m = "Undefined subscene: " + mCurrentlySelectedSubsceneId;
              DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, m);
              break;
          }
        }
      }
    }
  }

  /**
   * Clicking goes on to the server-results subscene. A long press jumps straight to completed,
   * skipping migration and all installs.
   */
  protected View onCreateViewForEntryScene(View constructedBaseView) {
    mAppInstallUpdateProgressValue = 0;
    mTheDoItButton = (Button)constructedBaseView.findViewById( R.id.fonb_app_install_btn_check_now);
    if(mTheDoItButton != null ) {
      mTheDoItButton.setOnClickListener( new View.OnClickListener() {
        public void onClick(View v) {
          loadServerResultsScene();
        }
      });
      mTheDoItButton.setOnLongClickListener( new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
          loadCompletedScene();
          return true;
        }
      });
    }
    return constructedBaseView;
  }

  protected void onResumeInEntryScene() {
    // do nothing for now
  }

  /**
   * Registers as sink again, since registration at attach may have found no installer, then runs
   * the remote migration for the connected watch. A null result is treated by the caller as a lost
   * connection.
   */
  protected RemoteApplicationOperations.CommandAppUpgradesResult internalCheckForAppsPriorToServerResults() {
    PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
    if (installerForConnectedPebbleIfAny != null) {
      installerForConnectedPebbleIfAny.registerForInstallStatus(this);
      installerForConnectedPebbleIfAny.registerForUninstallStatus(this);
    } else {
      AppConfig.DebugDomain dd = AppConfig.DebugDomain.ONBOARD;
      String m = "Warning: installer for currently connected Pebble still isn't available at this point";
      DebugUtils.debugLogDomain(dd, m);
    }
    return MigrationActivityProxy.externalRemoteMigrateAppsForCurrentlyConnectedWatch();
  }

  /**
   * Same call shape as the other scene loaders: the entry layout, the target layout and the same
   * delay argument, with only the target differing.
   */
  protected void loadServerResultsScene() {
    SetupActivity host = getHostActivity();
    int tlpl = R.layout.faux_onboard_scn_check_for_apps;
    int ttpl = R.layout.faux_onboard_scn_check_for_apps_server_results;
    int xshowfactor = 500;
    host.switchSceneViaTimer(tlpl, ttpl, xshowfactor);
  }

  /**
   * Hiding the progress bar is wrapped in a catch so a layout without that view still builds.
   * configureWebView dereferences mWebView at once, so this layout must contain the webView id.
   */
  protected View onCreateViewForServerResultsScene(View constructedBaseView) {
    mAppInstallUpdateProgressValue = 0;
    mWebView = (WebView)constructedBaseView.findViewById(R.id.webView);
    try {
      (constructedBaseView.findViewById(R.id.progressbar)).setVisibility(View.GONE);
    } catch (Exception e) {
    }
    configureWebView();
    return constructedBaseView;
  }

  /**
   * Runs the migration check on every resume of this subscene. NotNeeded goes straight to the
   * additional-apps subscene. Any other result loads the migration store page 2000 ms later, and
   * the posted runnable checks the web view and isAdded again because the fragment may have been
   * detached or moved on meanwhile.
   */
  protected boolean onResumeInServerResultsScene() {
    boolean continueGlobal = true;


    RemoteApplicationOperations.CommandAppUpgradesResult result = internalCheckForAppsPriorToServerResults();
    if(result == null ) {
      continueGlobal = false;
    } else {
      if(result.descriptive == RemoteApplicationOperations.CommandAppUpgradesResult.DescriptiveE.NotNeeded) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "migration reported it's not needed");
        loadGetAdditionalAppsScene();
      } else {
        sHandler.postDelayed(new Runnable() {
          public void run() {
            if (mWebView != null && isAdded()) {
              PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingMigration");
              Activity host = getActivity();
              if (host != null) {
                String url = WebservicesConstants.getStoreUrl(host, Constants.StoreType.ONBOARDING_MIGRATE, null);
                mWebView.loadUrl(url);
              }
            }
          }
        }, 2000);
      }
    }
    return continueGlobal;
  }

  /**
   * The screen-open event is logged before the switch, so it is recorded whether the move comes
   * from skipStep, bulkLoadAndClose or a NotNeeded migration result.
   */
  protected void loadGetAdditionalAppsScene() {
    PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingGrabApps");
    SetupActivity host = getHostActivity();
    int tlpl = R.layout.faux_onboard_scn_check_for_apps;
    int ttpl = R.layout.faux_onboard_scn_check_for_apps_get_additional_apps;
    int xshowfactor = 500;
    host.switchSceneViaTimer(tlpl, ttpl, xshowfactor);
  }

  /**
   * The continue button passes the skip flag as uninstallOnly, so a skipped load still drains
   * queued uninstalls. A long press jumps to completed. The page itself is loaded on resume, not
   * here.
   */
  protected View onCreateViewForGetAdditionalAppsScene(View constructedBaseView) {
    mAppInstallUpdateProgressValue = 0;
    mTheDoItButton = (Button)constructedBaseView.findViewById( R.id.fonb_check_for_apps_get_additional_apps_btn_continue);
    if(mTheDoItButton != null ) {
      mTheDoItButton.setOnClickListener( new View.OnClickListener() {
        public void onClick(View v) {
          PebbleAnalyticsLoggers.logOnboardingGrabSomeAppsNextPressedEvent();
          decideOnAndRunAppInstallSequence(mAppLoadSkippedInPreviousScene);
        }
      });
      mTheDoItButton.setOnLongClickListener( new View.OnLongClickListener() {
        public boolean onLongClick(View v) {
          loadCompletedScene();
          return true;
        }
      });
    }

    mWebView = (WebView)constructedBaseView.findViewById(R.id.webView);
    try {
      (constructedBaseView.findViewById(R.id.progressbar)).setVisibility(View.GONE);
    } catch (Exception e) {
    }
    configureWebView();

    return constructedBaseView;
  }

  /**
   * Reloads the store page on every resume of this subscene, so returning to it shows a fresh
   * page.
   */
  protected void onResumeInGetAdditionalAppsScene() {
    if( mWebView != null ) {
      String url = WebservicesConstants.getStoreUrl(getActivity(), Constants.StoreType.GET_SOME_APPS, null);
      mWebView.loadUrl(url);
    }
  }

  protected void loadInstallingScene() {
    SetupActivity host = getHostActivity();
    int tlpl = R.layout.faux_onboard_scn_check_for_apps;
    int ttpl = R.layout.faux_onboard_scn_check_for_apps_installing;
    int xshowfactor = 500;
    host.switchSceneViaTimer(tlpl, ttpl, xshowfactor);
  }

  /**
   * The app label starts hidden and is shown only by a mid-progress callback. The sequence label
   * prefers the uninstall specs: uninstall {0,3} shows "Updating apps...", uninstall {0,0} with
   * install {1,4} shows the install template for 1 of 4, and both totals at 0 leave the layout's
   * text.
   */
  protected View onCreateViewForInstallingScene(View constructedBaseView) {
    PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingMigrationAppInstall");

    TextView tv = (TextView)constructedBaseView.findViewById(R.id.fonb_app_install_installing_txtv_applabel);
    if (tv != null) {
      // initially nothing is visible until an update comes in
      tv.setVisibility(View.INVISIBLE);
    }

    // Set the sequence-number text label from the current uninstall sequence, or else the install sequence.
    tv = (TextView) constructedBaseView.findViewById(R.id.fonb_app_install_installing_txtv_seqlabel);
    if (tv != null) {
      // Index 0 is the current position and index 1 the total, matching the template argument
      // order.
      int[] sequenceSpecs = SetupActivity.Q_SEQUENCE_SPECS_FOR_APP_UNINSTALLS();
      if (sequenceSpecs[1] > 0) {
        if (sequenceSpecs[0] > 0) {
          tv.setText(String.format(sUninstallingOrUpgradingUiTextTemplate, sequenceSpecs[0], sequenceSpecs[1]));
        } else {
          tv.setText("Updating apps...");
        }
      } else {
        sequenceSpecs = SetupActivity.Q_SEQUENCE_SPECS_FOR_APP_INSTALLS();
        if (sequenceSpecs[1] > 0) {
          if (sequenceSpecs[0] > 0) {
            tv.setText(String.format(sInstallingUiTextTemplate, sequenceSpecs[0], sequenceSpecs[1]));
          } else {
            tv.setText("Starting installation...");
          }
        }
      }
    }
    return constructedBaseView;
  }

  /**
   * Starts at most one queued operation per pass. The host installer must exist, the no-progress
   * guards must not have tripped, and any in-flight uninstall or install must have finished before
   * the next is started. Each start re-enters this subscene, so the checks run again on the
   * following pass.
   */
  protected void onResumeInInstallingScene() {
    PebbleAnalyticsLoggers.logScreenOpenedEvent("OnboardingMigrationAppInstall");
    PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
    if (installerForConnectedPebbleIfAny != null) {
      installerForConnectedPebbleIfAny.registerForInstallStatus(this);
      installerForConnectedPebbleIfAny.registerForUninstallStatus(this);
    } else {
      // With no installer no callbacks can arrive, so the scene ends at completed rather than
      // waiting.
      DebugUtils.dlog("SetupPebbleAppsFragment", "THISISBAD");
      loadCompletedScene();
      return;
    }

    // Ends the install loop once the install guard is exceeded; see the counter fields.
    if(mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[0] > mSafetyGuardInstallUninstallResumeSceneNoProgressIterationLimits[0] ) {
      DebugUtils.dlog("SetupPebbleAppsFragment", "no-fwd-progress iteration limit for INSTALL reached");
      loadCompletedScene();
      return;
    }
    // Same for the uninstall guard; either one alone ends the loop.
    if(mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[1] > mSafetyGuardInstallUninstallResumeSceneNoProgressIterationLimits[1] ) {
      DebugUtils.dlog("SetupPebbleAppsFragment", "no-fwd-progress iteration limit for UNINSTALL reached");
      loadCompletedScene();
      return;
    }

    // If we have a "current"/potentially-inflight uninstall record, and it's NOT complete, don't take any action at all.
    if ( SetupActivity.Q_VALID_CURRENTLY_UNINSTALLING_PACKAGE_RECORD() ) {
      if( !SetupActivity.Q_FINISHED_CURRENTLY_UNINSTALLING_PACKAGE_RECORD() ) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "(resumed scene during an UN-install;taking no action)");
        return;
      } else {
        SetupActivity.CURRENTLY_UNINSTALLING_PACKAGE_RECORD.clear();
      }
    }

    // If we have a "current"/potentially-inflight install record, and it's NOT complete, don't take any action at all.
    if ( SetupActivity.Q_VALID_CURRENTLY_INSTALLING_PACKAGE_RECORD() ) {
      if( !SetupActivity.Q_FINISHED_CURRENTLY_INSTALLING_PACKAGE_RECORD() ) {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "(resumed scene during an install;taking no action)");
        return;
      } else {
        SetupActivity.CURRENTLY_INSTALLING_PACKAGE_RECORD.clear();
      }
    }

    // If we are here, it's either initial entry onto the installing scene or a refresh coming back in from
    //   a call to reEnterSceneAsInstalling(). In all cases we will start the next install if we have any
    //   pending.
    boolean areThereMoreUninstalls = SetupActivity.INVOKE_NEXT_PENDING_UNINSTALL(getHostActivity());
    if (areThereMoreUninstalls) {
      reEnterSceneAsInstalling();
    } else {
      // NOTE WELL: no more pending uninstalls implies all uninstalls are done.
      SetupActivity.CLEAR_PENDING_APP_UNINSTALLS_ALL_STATE();

      // based on whether we skipped the remote app load choice earlier, we can know if we are done
      //   or we're expected to move on to install apps
      if ( mAppLoadSkippedInPreviousScene) {
        loadCompletedScene();
      } else {
        boolean areThereMoreInstalls = SetupActivity.INVOKE_NEXT_PENDING_INSTALL(getHostActivity());
        if ( !areThereMoreInstalls ) {
          loadCompletedScene();
        } else {
          reEnterSceneAsInstalling();
        }
      }
    }

  }

  /**
   * Clears the host's migration-required flag on every path to completed, including guard trips,
   * long presses and a missing installer.
   */
  protected void loadCompletedScene() {
    getHostActivity().setAppMigrationRequired(false);

    SetupActivity host = getHostActivity();
    int tlpl = R.layout.faux_onboard_scn_check_for_apps;
    int ttpl = R.layout.faux_onboard_scn_check_for_apps_complete;
    int xshowfactor = 500;
    host.switchSceneViaTimer(tlpl, ttpl, xshowfactor);
  }

  /**
   * The continue button does nothing until onResumeInCompletedScene sets the flag. The subtitle's
   * layout text is used as a format template for the completed-install count; a count of 0
   * replaces it with generic text instead of formatting.
   */
  protected View onCreateViewForCompletedScene(View constructedBaseView) {
    mAppInstallUpdateProgressValue = 0;

    mTheDoItButton = (Button)constructedBaseView.findViewById( R.id.fonb_app_install_complete_btn_continue);
    mTheDoItButton.setOnClickListener( new View.OnClickListener() {
      public void onClick(View v) {
        if( mCompletedPostActionsHaveBeenAccomplished) {
          mSceneResult = SetupSceneState.SceneResult.SUCCESS;
          finishScene();
        }
      }
    });

    // Given we actually (might) have done some installations, let's set that to be displayed.
    TextView tv = (TextView)constructedBaseView.findViewById(R.id.fonb_app_install_complete_txtf_subtitle);
    if( tv != null ) {
      String template = tv.getText().toString();
      int howManyCompleted = SetupActivity.Q_HOWMANY_COMPLETED_APP_INSTALLS();
      if( howManyCompleted == 0 ) {
        // special-cased-at-caller-instead-of-in-string-template generic text
        tv.setText("Installation completed");
      } else {
        tv.setText( String.format(template, SetupActivity.Q_HOWMANY_COMPLETED_APP_INSTALLS()) );
      }
    }

    return constructedBaseView;
  }

  /**
   * Runs after the completed view is built.
   */
  protected void onResumeInCompletedScene() {
    // Hence we need the flag that tells the continue button to act.
    mCompletedPostActionsHaveBeenAccomplished = true;
    // Make sure any install state is cleared so this (or a subsequent) pass through SetupPebbleApps
    //   doesn't swim in stale state.
    SetupActivity.CLEAR_PENDING_APP_INSTALLS_ALL_STATE();
    // Likewise for uninstalls.
    SetupActivity.CLEAR_PENDING_APP_UNINSTALLS_ALL_STATE();
  }

  /**
   * Returns right after cancelling, so the timer is cancelled once and then dropped.
   */
  public void onPause() {

    super.onPause();
    Timer t = mTimer;
    if (t != null) {
      t.cancel();
      mTimer = null;
      return;
    }

  }

  public void onStart() {
    super.onStart();
  }

  public void onStop() {
    super.onStop();
  }

  /**
   * Mirrors onAttach, so this fragment stops receiving installer callbacks once detached.
   */
  public void onDetach() {
    super.onDetach();
    PackageInstaller installerForConnectedPebbleIfAny = PackageInstaller.instance();
    if (installerForConnectedPebbleIfAny != null) {
      installerForConnectedPebbleIfAny.deregisterForInstallStatus(this);
      installerForConnectedPebbleIfAny.deregisterForUninstallStatus(this);
    }
  }

  /**
   * Resets the base fragment's internal state via clearInternalStateToInitialConstructionState
   * after the base destroy.
   */
  public void onDestroy() {
    super.onDestroy();
    clearInternalStateToInitialConstructionState();
  }

  /**
   * Switches to the installing layout again even when it is already shown. The rebuild runs
   * onResumeInInstallingScene once more, which is what moves the queue forward.
   */
  protected void reEnterSceneAsInstalling() {
    SetupActivity host = getHostActivity();
    int tlpl = R.layout.faux_onboard_scn_check_for_apps;
    int ttpl = R.layout.faux_onboard_scn_check_for_apps_installing;
    int xshowfactor = 500;
    host.switchSceneViaTimer(tlpl, ttpl, xshowfactor);
  }

  /**
   * Otto bus subscriber that only logs the new connection state; it does not change the scene.
   */
  @Subscribe
  public void onConnectionChanged(ConnectionChangedEvent e) {
    if (!autoActionsDisabled()) {
      DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, e.actualConnectionState.toString());
    }
  }

  /**
   * Looks up the submitted install request by serial for its display name. Gives "[unknown]" when
   * the request has no name and "[[unknown]]" when no request matches; a null text view leaves the
   * text null. The view change itself is queued on the sequential updater.
   */
  private void threaduncheckedSetInstallingAppNameOnTextView(long serial, final TextView textView, final boolean setVisible, final boolean setInvisible, final boolean setGone) {
    String appNameForTextView = null;
    if (textView != null) {
      MigrationActivityProxy.SimpleInstallRequest req = SetupActivity.Q_SUBMITTED_APP_INSTALL_REQUEST_BY_SERIAL(serial);
      if (req != null ) {
        if (req.appDisplayNameForInstallUi == null) {
          appNameForTextView = "[unknown]";
        } else {
          appNameForTextView = req.appDisplayNameForInstallUi;
        }
      } else {
        appNameForTextView = "[[unknown]]";
      }
    }
    final String updateWithText = appNameForTextView;
    sequentialUiUpdater.addUpdateTask(new Runnable() {
      @Override
      public void run() {
        UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions.updateTextViewManually(textView, updateWithText, setVisible, setInvisible, setGone);
      }
    });
  }

  /**
   * Uninstall counterpart of the method above, using the submitted uninstall requests and their
   * uninstall display names.
   */
  private void threaduncheckedSetUninstallingAppNameOnTextView(long serial, final TextView textView, final boolean setVisible, final boolean setInvisible, final boolean setGone) {
    String appNameForTextView = null;
    if (textView != null) {
      MigrationActivityProxy.SimpleUninstallRequest req = SetupActivity.Q_SUBMITTED_APP_UNINSTALL_REQUEST_BY_SERIAL(serial);
      if (req != null ) {
        if (req.appDisplayNameForUninstallUi == null) {
          appNameForTextView = "[unknown]";
        } else {
          appNameForTextView = req.appDisplayNameForUninstallUi;
        }
      } else {
        appNameForTextView = "[[unknown]]";
      }
    }
    final String updateWithText = appNameForTextView;
    sequentialUiUpdater.addUpdateTask(new Runnable() {
      @Override
      public void run() {
        UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions.updateTextViewManually(textView, updateWithText, setVisible, setInvisible, setGone);
      }
    });
  }

  /**
   * The parse, queued and started callbacks are deliberately empty; only installProgress moves the
   * scene.
   */
  public void bundleFileParsed(PebbleBundleFile bundleFile) {
    //# Do nothing
  }

  public void installQueued(Uri pbwFileToInstall, long serial) {
    //# Do nothing
  }

  public void installStarted(Uri pbwFileToInstall, long serial) {
    //# Do nothing
  }

  /**
   * Counts the callback before the serial check, so callbacks for other serials also count towards
   * the guard. Only the current record's serial updates the UI or ends the operation. Normal
   * forces the value to complete. Example: value 30, complete 60, Progress gives 50 percent and
   * shows the app label.
   */
  public void installProgress(@SuppressWarnings("unused") Uri pbwFileToInstall, long serial, int value, int valueForComplete, PackageInstaller.InstallStatusMilestoneE valueContext, @SuppressWarnings("unused") int errorCode) {

    // we need to early-out before doing any UI updates if we're basically in auto-stub-out mode
    if ( autoActionsDisabled())
      return;

    // Count install callbacks; a Progress milestone resets the count, and scene resume
    //   forces the page forward to completed once it exceeds the limit.
    ++mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[0];

    getHostActivity();

    if ( SetupActivity.Q_SERIAL_FOR_CURRENTLY_INSTALLING_PACKAGE_RECORD(serial)) {
      int cook = value;

      // The null check guards only this step; the milestone tests below call equals on
      // valueContext directly.
      if (valueContext != null && valueContext.equals(PackageInstaller.InstallStatusMilestoneE.Normal)) {
        // if told normal here, stuff the completed value as the cook value for the percentage code
        //   thing later on, this will just cause it to more definitively click 100%
        cook = valueForComplete;
      }

      // Both values are clamped to 0..100 before the percentage is computed.
      cook = PebbleUtils.MoreMath.valueClamp(0, cook, 100);
      int maxCook = PebbleUtils.MoreMath.valueClamp(0, valueForComplete, 100);

      // Also covers a completion value of 0: value 0 with complete 0 gives 100 and avoids dividing
      // by zero.
      if (cook >= maxCook) {
        mAppInstallUpdateProgressValue = 100;
      } else if (maxCook != 100) {
        // normalize to 0% to 100%
        mAppInstallUpdateProgressValue = ( int)(100d * ((double)cook / (double)maxCook));
      } else {
        mAppInstallUpdateProgressValue = cook;
      }

      // 0 and 100 both count as not mid-progress, so the label is hidden at the start and the end.
      boolean isMidProgress = (mAppInstallUpdateProgressValue > 0 && mAppInstallUpdateProgressValue != 100) ? true : false;

      final ProgressBar progressBar = tryGetUpdateProgressBar();
      final int v = cook;
      final int maxV = maxCook;
      final TextView appNameTextView = tryGetUpdateAppNameTextView();

      // The progress bar gets the clamped raw value and maximum, not the normalised percentage.
      sequentialUiUpdater.addUpdateTask(new Runnable() {
        @Override
        public void run() {
          UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions.updateProgressBarManually(progressBar, v, maxV, false, true);
        }
      });

      if (appNameTextView != null) {
        if (isMidProgress) {
          threaduncheckedSetInstallingAppNameOnTextView(serial, appNameTextView, true, false, false);
        } else {
          // Hides the label only if it is currently shown, which avoids queuing redundant updates.
          if (appNameTextView.isShown()) {
            threaduncheckedSetInstallingAppNameOnTextView(serial, appNameTextView, false, true, false);
          }
        }
      }

      // A Progress milestone resets the install guard. Any other milestone ends the operation: it
      // is confirmed to SetupActivity and its record cleared before re-entering, so the next pass
      // can start the following install at once. Normal, Cancelled and all others take the same
      // path.
      if(valueContext.equals(PackageInstaller.InstallStatusMilestoneE.Progress)) {
        mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[0] = 0;
      } else {
        // We gotta make sure to resume the scene if we're doing a background op so we can drive
        //   through the next background op if possible, or the forward-scene-progress if not.
        // And we must call into the setup activity to allow it to update/manipulate whatever state it holds
        //   about install events. We do that immediately so that when we actually re-enter the scene it can
        //   immediately start a new install operation.
        SetupActivity.CONFIRM_COMPLETED_PENDING_INSTALL(serial);

        // we're gonna blow away the record of the current completed install -- this is a lot like resetting
        //   some of our cruft.
        SetupActivity.CURRENTLY_INSTALLING_PACKAGE_RECORD.clear();

        if ( valueContext.equals(PackageInstaller.InstallStatusMilestoneE.Normal) ) {
          // re-enter a.k.a. scene resume handling this 'completions' normal way
          reEnterSceneAsInstalling();
        } else if ( valueContext.equals(PackageInstaller.InstallStatusMilestoneE.Cancelled) ) {
          reEnterSceneAsInstalling();
        } else {
          // we must 'continue' and not throw late async failures, I guess
          reEnterSceneAsInstalling();
        }
      }
    }

  }

  /**
   * Looks the view up through the host activity. Any exception, such as a missing host, yields
   * null, which is passed on to the progress updater.
   */
  private ProgressBar tryGetUpdateProgressBar() {
    ProgressBar retval = null;
    try {
      retval = ((ProgressBar) getHostActivity().findViewById(R.id.fonb_app_install_installing_progress));
    } catch (Exception e) {
    }
    return retval;
  }

  /**
   * Same lookup for the app-name label; callers skip label updates when this returns null.
   */
  private TextView tryGetUpdateAppNameTextView() {
    TextView retval = null;
    try {
      retval = ((TextView) getHostActivity().findViewById(R.id.fonb_app_install_installing_txtv_applabel));
    } catch (Exception e) {
    }
    return retval;
  }

  /**
   * Queued and started uninstall callbacks are empty, just as for installs.
   */
  public void uninstallQueued(UUID appUuidToUninstall, long serial) {
    //# Do nothing
  }

  public void uninstallStarted(UUID appUuidToUninstall, long serial) {
    //# Do nothing
  }

  /**
   * Uninstall mirror of installProgress, using guard index 1 and the current uninstall record. It
   * has no Cancelled branch; every non-Progress milestone confirms, clears and re-enters.
   */
  public void uninstallProgress(@SuppressWarnings("unused") UUID appUuidToUninstall, long serial, int value, int valueForComplete, PackageInstaller.UninstallStatusMilestoneE valueContext) {

    // we need to early-out before doing any UI updates if we're basically in auto-stub-out mode
    if ( autoActionsDisabled())
      return;

    // Just like the install version, count callbacks while we are in uninstall.
    ++mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[1];

    getHostActivity();
    if ( SetupActivity.Q_SERIAL_FOR_CURRENTLY_UNINSTALLING_PACKAGE_RECORD(serial) ) {
      int cook = value;

      // As for installs, Normal forces the value to complete so the bar shows 100.
      if (valueContext != null && valueContext.equals(PackageInstaller.UninstallStatusMilestoneE.Normal)) {
        // if told normal here, stuff the completed value as the cook value for the percentage code
        //   thing later on, this will just cause it to more definitively click 100%
        cook = valueForComplete;
      }

      cook = PebbleUtils.MoreMath.valueClamp(0, cook, 100);
      int maxCook = PebbleUtils.MoreMath.valueClamp(0, valueForComplete, 100);

      if (cook >= maxCook) {
        mAppInstallUpdateProgressValue = 100;
      } else if (maxCook != 100) {
        // normalize to 0% to 100%
        mAppInstallUpdateProgressValue = ( int)(100d * ((double)cook / (double)maxCook));
      } else {
        mAppInstallUpdateProgressValue = cook;
      }

      boolean isMidProgress = (mAppInstallUpdateProgressValue > 0 && mAppInstallUpdateProgressValue != 100) ? true : false;

      final ProgressBar progressBar = tryGetUpdateProgressBar();
      final int v = cook;
      final int maxV = maxCook;
      final TextView appNameTextView = tryGetUpdateAppNameTextView();

      sequentialUiUpdater.addUpdateTask(new Runnable() {
        @Override
        public void run() {
          UiUtils.SequentialUiUpdateHelper.PredefinedHelperTaskFunctions.updateProgressBarManually(progressBar, v, maxV, false, true);
        }
      });

      if (appNameTextView != null) {
        if (isMidProgress) {
          threaduncheckedSetUninstallingAppNameOnTextView(serial, appNameTextView, true, false, false);
        } else {
          if (appNameTextView.isShown()) {
            threaduncheckedSetUninstallingAppNameOnTextView(serial, appNameTextView, false, true, false);
          }
        }
      }


      // Resets the uninstall guard on Progress; otherwise confirms, clears the record and
      // re-enters so the next queued uninstall or the install phase can begin.
      if(valueContext.equals(PackageInstaller.UninstallStatusMilestoneE.Progress)) {
        mSafetyGuardInstallUninstallResumeSceneNoProgressIterationCount[1] = 0;
      } else {
        // We gotta make sure to resume the scene if we're doing a background op so we can drive
        //   through the next background op if possible, or the forward-scene-progress if not.
        // And we must call into the setup activity to allow it to update/manipulate whatever state it holds
        //   about install events. We do that immediately so that when we actually re-enter the scene it can
        //   immediately start a new install operation.
        SetupActivity.CONFIRM_COMPLETED_PENDING_UNINSTALL(serial);

        // we're gonna blow away the record of the current completed uninstall -- this is a lot like resetting
        //   some of our cruft.
        SetupActivity.CURRENTLY_UNINSTALLING_PACKAGE_RECORD.clear();

        if ( valueContext.equals(PackageInstaller.UninstallStatusMilestoneE.Normal) ) {
          // re-enter a.k.a. scene resume handling this 'completions' normal way
          reEnterSceneAsInstalling();
        } else {
          // we must 'continue' and not throw late async failures, I guess
          reEnterSceneAsInstalling();
        }
      }
    }
  }

  /**
   * Sets up three hooks: URL interception for page commands, download handling for app files, and
   * a logging chrome client. JavaScript is enabled after the user agent string is extended.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView() {
    mWebView.setWebViewClient(new WebViewClient() {

      // Only logs; it does nothing further even when the fragment is still added.
      public void onPageFinished(WebView view, String address) {
          DebugUtils.dlog(TAG, "onPageFinished - address:" + address);
        if(!isAdded()) {
          DebugUtils.dlog(TAG, "onPageFinished - Fragment NOT added. Will do nothing.");
          return;
        }
      }

      // The whole URL is URL-decoded as UTF-8 before the scheme prefix is removed, so the query is
      // parsed from decoded text. Parse failures are logged. consumed is only changed for other
      // URLs, by the default handling.
      public boolean shouldOverrideUrlLoading(WebView view, String address) {
        boolean consumed = false;
          DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - url:" + address);
        if(!isAdded()) {
          DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - Fragment NOT added. Will do nothing.");
          return false;
        }
        if ( address.startsWith("pebble-method-call-js-frame://") ) {
          try {
            String afterDecode = URLDecoder.decode(address, "UTF-8");
            DebugUtils.dlog(TAG, "shouldOverrideUrlLoading - afterDecode:" + afterDecode);
            String queryStr = afterDecode.replace("pebble-method-call-js-frame://", "");
            final Map<String, String> map = Utils.getMapFromUrlQuery(queryStr, 2);
            // Handled through onPageQueryParamsReceived, which moves the work to the UI thread.
            onPageQueryParamsReceived(map);
          } catch (Exception ex) {
            DebugUtils.elog(TAG, "Exception in shouldOverrideUrlLoading for URL:" + address, ex);
          }
        } else {
          consumed = super.shouldOverrideUrlLoading(view, address);
        }
        return consumed;
      }
    });

    // Only application/octet-stream downloads whose file name is recognised as an app file are
    // handed to the update activity; every other download is ignored.
    mWebView.setDownloadListener(new DownloadListener() {
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        DebugUtils.dlog(TAG, "onDownloadStart: url:"+url+ " contentDisposition:"+contentDisposition+" mimetype:"+mimetype+" contentLength:"+contentLength);
        if(!isAdded()) {
          DebugUtils.dlog(TAG, "onDownloadStart - Fragment NOT added. Will do nothing.");
          return;
        }

        if ( "application/octet-stream".equalsIgnoreCase(mimetype) ) {
          String filename = getFileNameFromContentDisposition(contentDisposition);
          if ( Utils.isPebbleApplicationFile(filename) ) {
              UiUtils.launchUpdateActivity(getActivity(), url);
          }
        }
      }

      // Takes everything after the first "filename=" and removes all double quotes. Example:
      // attachment; filename="snowy_light.pbw" gives snowy_light.pbw, while filename=xyz; keeps
      // its trailing semicolon as xyz;. A null or empty header, or one without "filename=",
      // returns null.
      private String getFileNameFromContentDisposition(String contentDisposition) {
        // Sample Content-Disposition headers that should work:
        // Content-Disposition: attachment; filename="snowy_light.pbw"
        // Content-Disposition: attachment; filename=xyz;
        if ( !TextUtils.isEmpty(contentDisposition) ) {
          try {
            if ( contentDisposition.contains("filename=") ) {
              String fileNameVal="filename=";
              int indexOfFileNameVal = contentDisposition.indexOf(fileNameVal) + fileNameVal.length();
              return contentDisposition.substring(indexOfFileNameVal).replaceAll("\"","");
            }
          } catch(Exception ex) {
            DebugUtils.elog(TAG, "getFileNameFromContentDisposition: Exception while parsing contentDisposition for filename", ex);
          }
        }
        return null;
      }
    });

    mWebView.setWebChromeClient(new DebugWebChromeClient());
    Utils.appendPebbleUserAgentStringToWebview(mWebView);
    // JavaScript must be on for the pages to send commands through the custom scheme and to
    // receive PebbleBridge responses.
    mWebView.getSettings().setJavaScriptEnabled(true);
  }

  /**
   * Posts to the host's UI thread, since the handlers change views, the title and the WebView.
   */
  private void onPageQueryParamsReceived(final Map<String, String> map) {
    getHostActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handleQueryParams(map);
      }
    });
  }

  /**
   * Reads the "args" query value as JSON. A parse failure or an empty methodName dispatches
   * nothing, and unknown method names are only logged.
   */
  private void handleQueryParams(Map<String, String> map) {
    // This method will route/process the params received in the current page's query part through shouldOverrideUrlLoading
    String jsonStr = map.get("args"); // map contains all the parameters and their values received in URL's query part
    String methodName = null;
    JSONObject jObject = null;
    try {
      jObject = new JSONObject(jsonStr);
      methodName = jObject.optString("methodName");
    } catch (JSONException ex) {
      DebugUtils.elog(TAG, "JSONException in handleQueryParams for methodArgsJson:" + jsonStr, ex);
    }

    if ( !TextUtils.isEmpty( methodName ) ) {
      /* The scheme of the query parameter values are like this:
         args="{ methodName:"...", data:{...} }"
      */
      if ( "bulkLoadAndClose".equals(methodName) ) {
          handleBulkLoadAndClose(jObject);
      } else if ( "skipStep".equals(methodName) ) {
          // Notifies the app it doesn't need to do app loading.
          handleSkipStep(jObject);
      } else if ( "setNavBarTitle".equals(methodName) ) {
          handleSetNavBarTitleRequest(jObject);
      } else if ( "loadAppToDeviceAndLocker".equals(methodName) ) {
          handleAddToLockerAndLoadRequest(jObject);
      } else {
          unimplementedHere(methodName, jObject);
      }
    }
  }

  /**
   * Replaces any earlier saved args; null is stored as well.
   */
  private void saveBulkLoadAndCloseResult(JSONObject methodArgs) {
    synchronized (mSavedMethodArgsFromAppstoreBulkLoadAndClose) {
      mSavedMethodArgsFromAppstoreBulkLoadAndClose[0] = methodArgs;
    }
  }

  /**
   * Returns null when bulkLoadAndClose has not been received.
   */
  private JSONObject retrieveSavedBulkLoadAndCloseResult() {
    synchronized (mSavedMethodArgsFromAppstoreBulkLoadAndClose) {
      return mSavedMethodArgsFromAppstoreBulkLoadAndClose[0];
    }
  }

  /**
   * Only saves the page's result and moves on; installs are not queued until the continue button
   * in the additional-apps subscene is pressed. It also clears the skip flag set by an earlier
   * skipStep.
   */
  private void handleBulkLoadAndClose(JSONObject methodArgs) {
    AppConfig.DebugDomain dd = AppConfig.DebugDomain.ONBOARD;
    String m = (methodArgs == null ? "(no args)" : methodArgs.toString());
    DebugUtils.debugLogDomain(dd, m);


    saveBulkLoadAndCloseResult(methodArgs);

    mAppLoadSkippedInPreviousScene = false;
    loadGetAdditionalAppsScene();
  }

  /**
   * Rebuilds the queues from the saved args, then goes to installing if installs are pending and
   * uninstallOnly is false, or if any uninstalls are pending; otherwise goes to completed.
   * Example: uninstallOnly true with 3 installs and 0 uninstalls pending leads to completed.
   */
  private void decideOnAndRunAppInstallSequence(boolean uninstallOnly) {

    JSONObject methodArgs = retrieveSavedBulkLoadAndCloseResult();

    prvShimPopulatePendingAppInstallsFromJsonResult(methodArgs);

    boolean startInstall = false;

    synchronized(SetupActivity.PENDING_APP_INSTALLS) {
      if ( SetupActivity.PENDING_APP_INSTALLS.size() > 0 ) {
        if (!uninstallOnly) {
          startInstall = true;
        }
      }
    }

    synchronized(SetupActivity.PENDING_APP_UNINSTALLS) {
      if( !startInstall ) {
        if ( SetupActivity.PENDING_APP_UNINSTALLS.size() > 0 ) {
          startInstall = true;
        }
      }
    }

    if ( startInstall ) {
      loadInstallingScene();
    } else {
      loadCompletedScene();
    }
  }


  /**
   * Queries the watch's apps at most three times, stopping early on a complete result but always
   * using the last response. Every locker app gets an install plus an upgrade-ready uninstall and
   * is removed from the local set. Every app left gets a complete uninstall, so with no saved args
   * every app reported by the watch is queued for complete uninstall.
   */
  private void prvShimPopulatePendingAppInstallsFromJsonResult(JSONObject methodArgs) {
    // This shim will 'migrate' the data from the json response from the
    //   BulkLoadAndClose method in such a way that SetupActivity will recognize.
  
    int retries = 3;
    WatchApplicationQueries.ReturnData localAppQueryResponse;
    // Trace with retries 3: query, pre-decrement to 2, query, to 1, query, to 0 and stop, so three
    // queries at most.
    do {
      localAppQueryResponse = WatchApplicationQueries.queryApps(getHostActivity());
    } while(--retries > 0 && !localAppQueryResponse.descriptive.equals(WatchApplicationQueries.ReturnData.DescriptiveE.CompleteResult));
    // Removing through this key set also removes the entry from the apps map, by the Map contract.
    Set<UUID> localAppUuids = localAppQueryResponse.apps.keySet();

    if (methodArgs != null) {
      try {
        // Parse the json value into locker data, then pend an install and an upgrade-ready
        //   uninstall for each app in it.
        JsonObject jo = new JsonParser().parse(methodArgs.toString()).getAsJsonObject();
        RemoteApplicationOperations.AppLockerDataResponse lockerData = RemoteApplicationOperations.AppLockerDataResponse.makeFromRawServerJsonResponse(jo);
        Set<Map.Entry<UUID, Map<String, Object>>> entrySet = lockerData.map.entrySet();
        for(Map.Entry<UUID, Map<String, Object>> entry : entrySet) {
          UUID appId = entry.getKey();
          Map<String, Object> appMap = entry.getValue();
          Uri pbwFileLocation = RemoteApplicationOperations.AppLockerDataResponse.pbwFileUri(appMap);
          String appDisplayName = RemoteApplicationOperations.AppLockerDataResponse.name(appMap);

          SetupActivity.AMEND_PENDING_APP_INSTALLS(MigrationActivityProxy.SimpleInstallRequest.makeInstallRequestForSameUuid(appId, appDisplayName, pbwFileLocation));

          SetupActivity.AMEND_PENDING_APP_UNINSTALLS(MigrationActivityProxy.SimpleUninstallRequest.makeUpgradeReadyUninstallRequestForUuid(appId, appDisplayName));

          // Drop the app from the local list so it isn't also queued for a complete uninstall below.
          try {localAppUuids.remove(appId);} catch (Exception ex) {}
        }
      } catch (Exception ex)  {
        DebugUtils.logException(ex);
        return;
      }
    }

    // Now for each app UUID still present locally, pend a complete uninstall.
    for (UUID appUuid : localAppUuids) {
      String appName = null;
      // A missing entry or name leaves appName null and selects the nameless request factory.
      try {appName = localAppQueryResponse.apps.get(appUuid).appName;} catch(Exception ex) {};
      if( appName == null ) {
        SetupActivity.AMEND_PENDING_APP_UNINSTALLS(MigrationActivityProxy.SimpleUninstallRequest.makeCompleteUninstallRequestForUuid(appUuid));
      } else {
        SetupActivity.AMEND_PENDING_APP_UNINSTALLS(MigrationActivityProxy.SimpleUninstallRequest.makeCompleteUninstallRequestForUuid(appUuid, appName));
      }
    }

  }

  /**
   * Leaves any args saved by an earlier bulkLoadAndClose in place; only the flag changes how they
   * are used.
   */
  private void handleSkipStep(JSONObject methodArgs) {
    AppConfig.DebugDomain dd = AppConfig.DebugDomain.ONBOARD;
    String m = (methodArgs == null ? "(no args)" : methodArgs.toString());
    DebugUtils.debugLogDomain(dd, m);

    mAppLoadSkippedInPreviousScene = true;
    loadGetAdditionalAppsScene();
  }

  /**
   * Logs the method name and args, with placeholders for null values.
   */
  private void unimplementedHere(String methodName, JSONObject methodArgs) {
    AppConfig.DebugDomain dd = AppConfig.DebugDomain.ONBOARD;
    String m = new StringBuilder().append((methodName == null ? "(no method)" : methodName)).append(" , ").append((methodArgs == null ? "(no args)" : methodArgs.toString())).toString();
    DebugUtils.debugLogDomain(dd, m);
  }

  /**
   * Uppercases with Locale.US so the title does not depend on the device locale; any exception,
   * such as a null string or no activity, is swallowed.
   */
  public void setPageTitle(String str) {
    try {
      if( isAdded() ) {
        getActivity().setTitle(str.toUpperCase(Locale.US));
      }
    } catch (Exception e) {
    }
  }

  public void setPageTitle(int res) {
    setPageTitle(getString(res));
  }

  /**
   * An empty title is ignored entirely, including the search icon flag.
   */
  private void setNavBarTitle(String titleStr, boolean showSearchIcon) {
    if (!TextUtils.isEmpty(titleStr)) {
      setPageTitle(titleStr);
      setHasOptionsMenu(showSearchIcon);
    }
  }

  /**
   * show_search defaults to true. A missing title changes nothing, yet success is still reported
   * to the page. A missing "data" object throws, is logged, and no response is sent.
   */
  private void handleSetNavBarTitleRequest(JSONObject data) {
    /*
      The scheme of the JSON object passed as params(example below) is the one used in the context of Webviews in Pebble apps.
      {
        methodName: "setNavBarTitle",
        callbackId: "AppStore_1435714095274",
        data: {show_search:true, title: "My Awesome Tool"}
      }
    */
    if(data != null) {
      try {
        JSONObject innerObject = data.getJSONObject("data");
        String titleStr = innerObject.optString("title", null);
        boolean showSearchIcon = innerObject.optBoolean("show_search", true);
        setNavBarTitle(titleStr, showSearchIcon);
        notifyLoadResult(true, data);
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "handleSetNavBarTitleRequest - JSONException while parsing:" + data, ex);
      }
    }
  }

  private void handleAddToLockerAndLoadRequest(JSONObject data) {
    addToLockerAndLoad(data, true, true);
  }

  /**
   * Needs an item with an add link and a pbw_file; otherwise the page gets no response. The args
   * are stored under the add link so either callback can find and remove them, mark
   * added_to_locker and notify the page. On success with load, the app is queued for install and
   * the skip flag cleared.
   */
  private void addToLockerAndLoad(JSONObject methodArgs, boolean addToLocker, boolean load) {
    DebugUtils.dlog(TAG, "## addToLockerAndLoad - addToLocker:"+addToLocker+" load:"+load+" methodArgs:"+methodArgs);
    if(methodArgs != null) {
      // Need to parse the json data into object
      final BaseItem itemInfo = getBaseItemFromMethodArgs(methodArgs);
      if ( itemInfo != null &&  areAddToLockerFieldsPresent(itemInfo) ) {
        appendResultToDataArgs(methodArgs, "application_id", itemInfo.id);
        if(addToLocker) {
          PendingRequestsHelper.addRequest(itemInfo.links.add, methodArgs); // addToLocker
          addToLocker(itemInfo, new PebbleServer.DataReceived() {
            public void onError() {
              if (!isAdded()) {
                DebugUtils.dlog(TAG, "addToLockerAndLoad - onError called after fragment detach");
                return;
              }
              JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add); // addToLocker
              appendResultToDataArgs(requestArgs, "added_to_locker", false);
              notifyLoadResult(false, requestArgs);
            }

            public void onDataReceived(Object object) {
              if (!isAdded()) {
                DebugUtils.dlog(TAG, "addToLockerAndLoad - onDataReceived called after fragment detach");
                return;
              }
              JSONObject requestArgs = PendingRequestsHelper.getRequestAndRemove(itemInfo.links.add); // addToLocker
              appendResultToDataArgs(requestArgs, "added_to_locker", true);
              if(load) {
                // Continue installs it on the watch with the scene's other pending installs.
                SetupActivity.AMEND_PENDING_APP_INSTALLS(MigrationActivityProxy.SimpleInstallRequest.makeInstallRequestForSameUuid(UUID.fromString(itemInfo.uuid), itemInfo.title, Uri.parse(itemInfo.pbw_file)));
                mAppLoadSkippedInPreviousScene = false;
              }
              notifyLoadResult(true, requestArgs);
            }
          });
        }
      }
    }
  }

  /**
   * The analytics event is logged right after the request is sent, before its result is known.
   */
  private void addToLocker(BaseItem item, PebbleServer.DataReceived listener) {
    // Send request to add an item to locker in server
    DBServerSyncHelper.addToLocker(getActivity(), item, listener);
    PebbleAnalyticsLoggers.logAddToLockerRequestedEvent(item);
  }

  private void removeFromLocker(BaseItem item, PebbleServer.DataReceived listener) {
    // Send request to remove an item from locker in server
    DBServerSyncHelper.removeFromLocker(getActivity(), item, listener);
  }

  /**
   * Maps the "data" object to a BaseItem with JsonUtils. A missing "data" object is logged and
   * gives null.
   */
  private BaseItem getBaseItemFromMethodArgs(JSONObject methodArgs) {
    if(methodArgs != null) {
      try {
        JSONObject dataObject = methodArgs.getJSONObject("data");
        if (dataObject != null) {
          return JsonUtils.objectFromJson(dataObject.toString(), BaseItem.class);
        }
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "getBaseItemFromMethodArgs - JSONException:", ex);
      }
    }
    return null;
  }

  /**
   * A present pbw_file is required as well as the add link, since a successful add with load
   * queues an install from that file.
   */
  private boolean areAddToLockerFieldsPresent(final BaseItem itemInfo) {
    boolean includesAddLink = false;
    if(itemInfo != null && itemInfo.links != null && !TextUtils.isEmpty(itemInfo.links.add) && !TextUtils.isEmpty(itemInfo.pbw_file)) {
      includesAddLink = true;
    }
    return includesAddLink;
  }

  /**
   * Adds execution_result to args in place even when there is no callbackId. Only with a non-empty
   * callbackId are the args serialised into a javascript URL calling PebbleBridge.handleResponse.
   */
  private void notifyLoadResult(boolean result, JSONObject methodArgs) {
    // Passes the method args, with the execution result added to its data, back to the page
    //   through PebbleBridge.handleResponse when the request carried a callbackId.
    if(methodArgs != null) {
      String callbackId = methodArgs.optString("callbackId", null);
      appendResultToDataArgs(methodArgs, "execution_result", result); // Result
      if(!TextUtils.isEmpty(callbackId)) {
        mWebView.loadUrl(String.format("javascript:PebbleBridge.handleResponse(%s);", methodArgs.toString()));
      }
    }
  }

  /**
   * Creates "data" when missing and adds to an existing one otherwise, so calls accumulate.
   * Example: {"methodName":"x"} with added_to_locker true becomes
   * {"methodName":"x","data":{"added_to_locker":true}}.
   */
  private void appendResultToDataArgs(JSONObject methodArgsJson, String fieldName, boolean value) {
    // Note: This method supports adding some results to the same methodArgs json recursively, instead of resulting in another json
    if(methodArgsJson != null && !TextUtils.isEmpty(fieldName)) {
      try {
        JSONObject dataObj = methodArgsJson.optJSONObject("data");
        if(dataObj == null) {
          dataObj = new JSONObject();
          methodArgsJson.put("data", dataObj);
        }
        dataObj.put(fieldName, value);
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", ex);
      }
    }
  }

  /**
   * getJSONObject throws when "data" is missing; that is logged and the field is not added.
   */
  private void appendResultToDataArgs(JSONObject methodArgs, String fieldName, String value) {
    // Note: unlike the boolean variant, this one does not create a missing "data" object
    if(methodArgs != null && !TextUtils.isEmpty(fieldName)) {
      try {
        JSONObject dataObject = methodArgs.getJSONObject("data");
        if (dataObject != null) {
          dataObject.put(fieldName, value);
        }
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", ex);
      }
    }
  }

  /**
   * Same rule as the string variant: no "data" object, no field.
   */
  private void appendResultToDataArgs(JSONObject methodArgs, String fieldName, JSONArray jsonArray) {
    if(methodArgs != null && !TextUtils.isEmpty(fieldName)) {
      try {
        JSONObject dataObject = methodArgs.getJSONObject("data");
        if (dataObject != null) {
          dataObject.put(fieldName, jsonArray);
        }
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "appendResultToMethodArgs - JSONException:", ex);
      }
    }
  }

  /**
   * Unlike the result helpers, this puts the value at the top level, not inside "data".
   */
  private void appendUserSelectionToMethodArgs(JSONObject methodArgs, String userSelection) {
    if(methodArgs != null && !TextUtils.isEmpty(userSelection)) {
      try {
        methodArgs.put("user_selection", userSelection);
      } catch (JSONException ex) {
        DebugUtils.elog(TAG, "appendUserSelectionToMethodArgs - JSONException:", ex);
      }
    }
  }

  /**
   * True only after the completed subscene has resumed, which makes onResume jump straight to
   * completed.
   */
  public boolean isTargetAchieved() {
    return mCompletedPostActionsHaveBeenAccomplished;
  }

  /**
   * All three checks run, but the stored reason is the first failure in the order internet, login,
   * watch connection. Example: no internet and no watch gives ERROR_NO_INTERNET_CONNECTION.
   */
  public boolean isPreConditionMet() {
    boolean hasInternet = HttpUtils.hasDataConnection(getHostActivity().getApplicationContext());
    boolean isConnected = PebbleConnection.isConnected();
    boolean isLoggedIn = SetupUtils.isLoggedIn();

    if (!hasInternet) {
      DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "No Internet connection");
      mSceneResult = SetupSceneState.SceneResult.ERROR_NO_INTERNET_CONNECTION;
    } else if (!isLoggedIn) {
      DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD, "No auth token");
      mSceneResult = SetupSceneState.SceneResult.ERROR_NO_AUTH_TOKEN;
    } else if (!isConnected) {
      DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,  "No Pebble connection");
      mSceneResult = SetupSceneState.SceneResult.ERROR_NO_PEBBLE_CONNECTION;
    }
    return hasInternet && isConnected && isLoggedIn;
  }

  public SetupSceneType getSceneId() {
    return SetupSceneType.PEBBLE_APPS;
  }

  public SetupSceneState.SceneResult getSceneResult() {
    return mSceneResult;
  }

  /**
   * Reports this scene's id and the current mSceneResult to the base fragment.
   */
  public void finishScene() {
    finishSceneWithResult(getSceneId(), getSceneResult());
  }

  /**
   * Static, so it holds no reference to the fragment and can only use TAG. Returning true marks
   * console messages handled; false from the dialog hooks leaves alerts, confirms and prompts to
   * the WebView's default handling.
   */
  private final static class DebugWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage cm) {
      DebugUtils.dlog(TAG, String.format("onConsoleMessage - SourceId:%s LineNumber:%d Message:%s",cm.sourceId(),cm.lineNumber(),cm.message()));
      return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      DebugUtils.dlog(TAG, String.format("onJsAlert - Url:%s Message:%s",url,message));
      return false;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      DebugUtils.dlog(TAG, String.format("onJsConfirm - Url:%s Message:%s", url, message));
      return false;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      DebugUtils.dlog(TAG, String.format("onJsPrompt - Url:%s Message:%s DefaultValue:%s",url,message,defaultValue));
      return false;
    }
  }
}
