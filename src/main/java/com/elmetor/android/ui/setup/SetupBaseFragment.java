/*
 * Provides the shared base for setup scene fragments: each instance holds a main and a currently
 * selected subscene id, and the current one is the layout inflated in onCreateView. That id is
 * saved in onSaveInstanceState and restored in onCreate, so switching subscenes means changing it
 * and re-attaching the fragment. Lifecycle callbacks keep a paused-or-stopped flag, and the
 * fragment is registered on the event bus only between onResume and onPause. Named watchdogs run
 * delayed actions on one static daemon Timer, and each fragment's map of them is guarded by one
 * static lock that the timer thread also takes. Scene switches, results and message sends are
 * passed on to the host SetupActivity and to PebbleService.
 */
package com.elmetor.android.ui.setup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elmetor.android.AppConfig;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.R;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.ui.BaseFragment;
import com.elmetor.android.ui.setup.model.SetupSceneState;
import com.elmetor.android.ui.setup.model.SetupSceneType;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebbleUtils;
import com.elmetor.android.util.Utils;
import com.google.gson.Gson;
import com.squareup.otto.Bus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SetupBaseFragment extends BaseFragment {
	public static final String ONBOARD_SCENE_FRAG_SAVED_ID = "ONBOARD_SCENE_FRAG_SAVED_ID";
	Bus bus = PebbleModule.provideBus();
	Gson gson = PebbleModule.provideGson();
	/**
	 * Lifecycle flags are guarded by synchronizing on this array. Slot paused_or_stopped (0)
	 * starts true and only onResume sets it false, so a fragment counts as paused until its first
	 * resume.
	 */
	final protected boolean[] mLIFECYCLE_STATE_VARS = new boolean[] { true,
			false };
	final protected int paused_or_stopped = 0;
	protected int mMainSubsceneId;
	protected int mCurrentlySelectedSubsceneId;
	
	/**
	 * One lock and one timer thread serve all instances. The lock guards every instance's
	 * mWatchdogs map, and the timer thread takes it before reading or removing entries.
	 */
	protected final static Lock sWatchdogGlobalLock = new ReentrantLock();
	protected final static Timer sWatchdogTimer = new Timer("WDTimer_OnboardGenericBaseFragment", true);
	/**
	 * Holds the state of one watchdog. enabled decides whether the action runs; cancelNext or a
	 * zero period decides whether the next trigger ends the task; cancelled records that outcome
	 * for the timer task.
	 */
	protected static class WatchdogTask {
		public boolean enabled = true;
		public boolean cancelNext = false;
		public boolean cancelled = false;
		public int periodicityInSeconds = 0;
		public final Runnable actionFn;
		public WatchdogTask(Runnable fn) { this.actionFn = fn; }
		public WatchdogTask(Runnable fn, int repeatAtSeconds) {
            this.actionFn = fn;
            this.periodicityInSeconds = PebbleUtils.MoreMath.valueClamp(1, repeatAtSeconds, Integer.MAX_VALUE).intValue();
        }
		@SuppressWarnings("unused")
		private WatchdogTask() {  this.actionFn = null;  enabled = false;  }
		public synchronized WatchdogTask enable() {
		    this.enabled = true;  this.cancelled = false;
		    return this;
		}
		public synchronized WatchdogTask disable() {
		    this.enabled = false;  return this;
		}
		public synchronized boolean qEnabled() {  return this.enabled;  }
		public synchronized boolean qCancelled() {  return this.cancelled;  }
		public synchronized boolean qAutorepeat() {  return this.periodicityInSeconds > 0;  }
		public WatchdogTask autoRepeatAt(int setPeriodicityInSeconds) {
		    this.periodicityInSeconds = setPeriodicityInSeconds;  return this; }
		public WatchdogTask dontAutoRepeat() {
		    this.periodicityInSeconds = 0;  return this; }
		/**
		 * With true, the next trigger skips the action. In either case the task is marked
		 * cancelled on that run, so the timer task removes it from the map.
		 */
		public synchronized WatchdogTask cancelOnNextRun(boolean skipRunActionOnNext) {
		    this.enabled = !skipRunActionOnNext;  this.cancelNext = true;  return this;
		}
		/**
		 * Called from the timer thread. For example, a repeating task (period 5) with no pending
		 * cancel runs its action and returns false, so its entry stays. A one-shot task (period
		 * 0), or one marked by cancelOnNextRun, returns true. Exceptions from the action are
		 * swallowed, because an uncaught exception in a TimerTask would end the shared Timer
		 * thread for every fragment.
		 */
		public synchronized boolean trigger(TimerTask src) {
			if (this.cancelNext || this.periodicityInSeconds == 0) {
		        this.cancelled = true;
			} else {
			    this.cancelled = false;
			}
			if (this.enabled && actionFn != null) {
				try {
					this.actionFn.run();
				} catch (Exception e) {
					// do nothing
				}
			}
			return this.cancelled;
		}
	}
	/**
	 * Stores this fragment's watchdogs by name. A name holds at most one watchdog, since
	 * newWatchdog refuses names that are already present.
	 */
	protected final Map<String, WatchdogTask> mWatchdogs = new HashMap<>(); 

	protected SetupBaseFragment() {
		this.mMainSubsceneId = 0;
		this.mCurrentlySelectedSubsceneId = 0;
	}
	/**
	 * The given id serves both as the main subscene and as the first layout to inflate.
	 */
	protected SetupBaseFragment(int defaultSceneId) {
		this.mMainSubsceneId = defaultSceneId;
		this.mCurrentlySelectedSubsceneId = defaultSceneId;
	}
	
	public int getMainSubsceneId() {
		return this.mMainSubsceneId;
	}
	public int getCurrentlySelectedSubsceneId() {
		return this.mCurrentlySelectedSubsceneId;
	}
	public SetupBaseFragment setCurrentlySelectedSubsceneId( int currentlySelectedSubsceneId ) {
		this.mCurrentlySelectedSubsceneId = currentlySelectedSubsceneId;
		return this;
	}
	public void clearInternalStateToInitialConstructionState() {
		// do nothing at this level
	}
	
	/**
	 * Detaching and re-attaching an attached fragment destroys and recreates its view, so
	 * onCreateView inflates the layout for mCurrentlySelectedSubsceneId again. Without a fragment
	 * manager, nothing happens.
	 */
	public void updateToCurrentlySelectedSubscene() {
		if ( getFragmentManager() == null ) {
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
		if ( this.isAttached() ) {
			ft.detach( this ).attach( this ).commit();
		} else {
			// A fragment that is not attached is attached with commitAllowingStateLoss, which does
			// not throw if the host has already saved its state.
			ft.attach( this ).commitAllowingStateLoss();
		}
	}
	/**
	 * Delegates to the host, which switches from this fragment's main subscene to the given one
	 * after 500 ms.
	 */
	public void updateToSubscene( int subsceneId ) {
		getHostActivity().switchSceneViaTimer( this.mMainSubsceneId, subsceneId, 500 );
	}
	public void updateToMainScene() {
		updateToSubscene( this.mMainSubsceneId );
	}
	
	/**
	 * Returns false when the fragment has no activity. Otherwise it asks the SetupActivity host to
	 * switch after timerMs and returns true.
	 */
	protected boolean guardedSceneSwitchOnHostActivityViaTimer(int scene, int subscene, int timerMs) {
	    boolean rc = false;
	    Activity baseActivity = getActivity();
	    SetupActivity setupActivity = null;
	    if (baseActivity == null) {
	        rc = false;
	    } else if ((setupActivity = (SetupActivity)baseActivity) != null) {
	        setupActivity.switchSceneViaTimer( scene, subscene, timerMs );
	        rc = true;
	    }
	    return rc;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The selected subscene id is used directly as a layout resource id; subclasses pass
		// layouts such as R.layout.setup_complete through the constructor.
		View v = inflater.inflate( this.mCurrentlySelectedSubsceneId, container, false );
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onCreateView" );
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onDestroyView" );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onResume (si = "+ 
				( ( savedInstanceState == null ) ? "null)" : "not null)") );
		
		// get subscene from cached state
		if ( savedInstanceState != null ) {
			// The saved value applies only when recreating from saved state; a first creation
			// keeps the constructor default.
			if ( savedInstanceState.containsKey( ONBOARD_SCENE_FRAG_SAVED_ID ) ) {
				this.mCurrentlySelectedSubsceneId = savedInstanceState.getInt( ONBOARD_SCENE_FRAG_SAVED_ID );
			}
		}
	}

	@Override
	public void onDestroy() {
		// Sets the paused flag here as well, so isPausedOrStopped stays true during and after
		// teardown.
		synchronized ( mLIFECYCLE_STATE_VARS ) {  mLIFECYCLE_STATE_VARS[paused_or_stopped] = true;  }
		super.onDestroy();
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onDestroy" );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onSaveInstanceState" );
		// cache subscene to outState
		outState.putInt( ONBOARD_SCENE_FRAG_SAVED_ID, this.mCurrentlySelectedSubsceneId );
	}

	public boolean isPausedOrStopped() {
		synchronized (mLIFECYCLE_STATE_VARS) {
			return mLIFECYCLE_STATE_VARS[paused_or_stopped]; 
		}
	}
	
	@Override
	public void onPause() {
		synchronized (mLIFECYCLE_STATE_VARS) {
            mLIFECYCLE_STATE_VARS[paused_or_stopped] = true;
        }
		super.onPause();
		// Pairs with the register call in onResume, so bus subscriber methods in subclasses
		// receive events only while the fragment is resumed.
		bus.unregister(this);
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onPause" );
	}
	
	@Override
	public void onStop() {
		synchronized (mLIFECYCLE_STATE_VARS) {
            mLIFECYCLE_STATE_VARS[paused_or_stopped] = true;
        }
		super.onStop();
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onStop" );
	}
	
	@Override
	public void onResume() {
	    synchronized (mLIFECYCLE_STATE_VARS) {
            mLIFECYCLE_STATE_VARS[paused_or_stopped] = false;
        }
		super.onResume();
		bus.register(this);
		DebugUtils.dlog( "OGBF", getClass().getSimpleName() + " ------------------ --------- onResume" );
	}

	/**
	 * Reports the result only when the host is a SetupActivity; with any other host, or none, the
	 * call is dropped.
	 */
	protected void finishSceneWithResult(final SetupSceneType scene, final SetupSceneState.SceneResult result){
		final Activity activity = this.getActivity();
		if(activity instanceof SetupActivity){
			getHostActivity().handleSceneFinishedWithResult(scene, result);
		}
	}

	/**
	 * Returns true unless the host SetupActivity says this fragment is its current scene.
	 * Subclasses check it in onResume to skip analytics and host calls when they are not the
	 * current scene.
	 */
	protected boolean autoActionsDisabled() {
		boolean rc = true;
		SetupActivity suA = (SetupActivity)getActivity();
		try {
			rc = (!suA.isCurrentScene(this));
		} catch (Exception e) {
			// treat a missing host activity as disabled
		}
		return rc;
	}

	/**
	 * Two fragments count as the same scene when both the main and the selected subscene ids
	 * match. A null target never matches.
	 */
	public boolean equalsScene(SetupBaseFragment target) {
		if (target != null) {
			if (target.mCurrentlySelectedSubsceneId == this.mCurrentlySelectedSubsceneId
					&& target.mMainSubsceneId == this.mMainSubsceneId) {
				return true;
			}
		}
		return false;
	}

    /**
     * Opens url in a cancelable dialog with JavaScript enabled. A null title falls back to showing
     * the url as the title.
     */
    protected void showDialogWebview(String url, String title) {
        final Dialog dlg = new Dialog(getActivity());
        dlg.setContentView(R.layout.onb_webview_dialog);
        final WebView wb = (WebView) dlg.findViewById(R.id.onb_webview_dlg);
        wb.getSettings().setJavaScriptEnabled(true);
        Utils.appendPebbleUserAgentStringToWebview(wb);
        wb.loadUrl(url);

        // keep link navigation inside the dialog's WebView
        wb.setWebViewClient(new WebViewClient() {
           @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
               return true;
            }
        });
        dlg.setCancelable(true);
        dlg.setTitle(title != null ? title : url);
        dlg.show();
    }
	
	protected SetupActivity getHostActivity() { return (SetupActivity)this.getActivity(); }
	
	/**
	 * Returns true only when a PebbleService instance exists, it reports an active connection, and
	 * sendMessage does not throw. A thrown exception is logged under the ONBOARD domain and yields
	 * false.
	 */
	protected boolean sendMessage(PebbleMessage msg) {
	    boolean rc = false;
	    if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
	        try {
	            PebbleService.getInstance().sendMessage(msg);
	            rc = true;
	        } catch (Exception e) {
	            DebugUtils.debugLogDomain(AppConfig.DebugDomain.ONBOARD,
	                    "failed to send message; exception-fail, exc = " + e.getMessage());
	        }
	    }
	    return rc;
	}

	/**
	 * Clamps the delay to at least one second: 0 or -3 become 1, while 7 stays 7.
	 */
	private int GuardedExpirationPeriodicityInSeconds(int expirationPeriodicityInSeconds) {
	    return (( expirationPeriodicityInSeconds < 1 ) ? 1 : expirationPeriodicityInSeconds);
	}
	
	protected boolean newWatchdog(String name, Runnable fn, int expirationPeriodicityInSeconds) {
	    return newWatchdog(name, fn, expirationPeriodicityInSeconds, false);
	}
	
	/**
	 * Returns false for a null name or action, a name already in use, or a scheduling failure. The
	 * clamped delay also becomes the period of a repeating task. Scheduling happens before the
	 * put, but both run while this method holds the shared lock, and the timer task takes that
	 * lock before looking up the name, so it finds the entry.
	 */
	protected boolean newWatchdog(String name, Runnable fn, int expirationPeriodicityInSeconds, boolean repeating) {
	    boolean rc = false;
		if (name != null && fn != null) {
		    sWatchdogGlobalLock.lock();
		    try {
		        if (!mWatchdogs.containsKey(name)) {
		            int sanitizedSeconds = GuardedExpirationPeriodicityInSeconds( expirationPeriodicityInSeconds );
		            WatchdogTask task;
		            if (repeating) {
			            // For example, newWatchdog("x", fn, 0, true) stores period 1, and the task
			            // first runs after 1000 ms.
			            task = new WatchdogTask(fn).autoRepeatAt(sanitizedSeconds);
		            } else {
		                task = new WatchdogTask( fn ).dontAutoRepeat();
		            }
		            unlockedWdtScheduleViaTimerTask( name, task, sanitizedSeconds );
		            mWatchdogs.put(name, task);
		            rc = true;
		        }
	        } catch (Exception e) {
	            // scheduling failed; rc stays false
	        } finally {
	            sWatchdogGlobalLock.unlock();
	        }
	    }
	    return rc;
	}
	
	/**
	 * Schedules a single delayed run: Timer.schedule with only a delay fires once. A repeating
	 * task whose trigger returns false therefore stays in the map, but runs again only if
	 * retryTriggeredWatchdog schedules it.
	 */
	private void unlockedWdtScheduleViaTimerTask(final String name, WatchdogTask wdtTask, final int expirationPeriodicityInSeconds) {
	    sWatchdogTimer.schedule(
            new TimerTask() {
                public void run() { 
                    WatchdogTask wdtTask = null;
                    sWatchdogGlobalLock.lock();
                    try {
                        // The task is looked up by name when the timer fires, not taken from the
                        // parameter, so the run acts on whatever entry the map holds at that
                        // moment.
                        wdtTask = mWatchdogs.get(name);
                        if (wdtTask == null) {
                            mWatchdogs.remove(name);
                        }
                    } catch (Exception e) {
                        wdtTask = null;
                    } finally {
                        sWatchdogGlobalLock.unlock();
                    }
                    if (wdtTask != null){
                        // trigger runs outside the shared lock, so a slow action does not block
                        // watchdog calls from other fragments or from the UI thread.
                        boolean done = wdtTask.trigger(this);
                        sWatchdogGlobalLock.lock();
                        try {
                            // Only tasks that ended on this run are removed; repeating ones stay
                            // in the map for retryTriggeredWatchdog.
                            if (done) {
                                mWatchdogs.remove(name);
                            }
                        } catch (Exception e) {
                            // do nothing
                        } finally {
                            sWatchdogGlobalLock.unlock();
                        }
                    }
                }
            },
            expirationPeriodicityInSeconds * 1000 );
	}
	
	/**
	 * Re-enables an existing entry and reschedules it after the clamped delay; a name not in the
	 * map does nothing. enable() leaves cancelNext set, so a watchdog cancelled earlier runs its
	 * action once more and is then removed. Returns false on every path.
	 */
	protected boolean retryTriggeredWatchdog(String name, int expirationPeriodicityInSeconds) {
	    if (name != null) {
	        sWatchdogGlobalLock.lock();
	        try {
	            WatchdogTask wdtTask = mWatchdogs.get(name);
	            if (wdtTask == null) {
	                // cannot rerun a task which does not exist in the watchdog table.
	                //    (wdts should be either running(Queued in system timer thread to run), or they're dead.)
	                //      (Or the name was bad...)
	            } else {
				    int sanitizedSeconds = GuardedExpirationPeriodicityInSeconds( expirationPeriodicityInSeconds );
	                wdtTask.enable();
	                unlockedWdtScheduleViaTimerTask(name, wdtTask, sanitizedSeconds);
	            }
	        } catch (Exception e) {
	            /* do nothing */
	        } finally {
	            sWatchdogGlobalLock.unlock();
	        }
	    }
		return false;
	}
	/**
	 * Cancellation is deferred: the queued timer task still fires, skips the action, and removes
	 * the entry at that point.
	 */
	protected void cancelSpecificWatchdog(String name) {
	    sWatchdogGlobalLock.lock();
	    try {
	        WatchdogTask wdtTask = mWatchdogs.get(name);
	        if (wdtTask != null) {
	            wdtTask.cancelOnNextRun( true );
	        }
	    } catch (Exception e) {
	        /* do nothing */
	    } finally {
	        sWatchdogGlobalLock.unlock();
	    }
	}
	/**
	 * Marks every non-null entry to cancel on its next run and returns how many were marked; null
	 * entries are removed at once. Marked entries stay in the map until their timer task fires.
	 */
	protected int cancelAllWatchdogs() {
	    int rc = 0;
	    sWatchdogGlobalLock.lock();
	    try {
	        Iterator<Map.Entry<String, WatchdogTask>> it = mWatchdogs.entrySet().iterator();
	        while (it.hasNext()) {
	        	Map.Entry<String, WatchdogTask> entry = it.next();
	        	if (entry.getValue() != null) {
	        		entry.getValue().cancelOnNextRun(true);
	        		rc++;
	        	} else {
	        		it.remove();
	        	}
	        }
	    } catch (Exception e) {
	        /* do nothing */
	    } finally {
	        sWatchdogGlobalLock.unlock();
	    }
	    return rc;
	}

	/**
	 * Implemented by subscene fragments that handle the back button.
	 * @return true if the back press was handled, false otherwise
	 */
	protected boolean handleBackPress() {
		return false;
	}
}
