/*
 * Installs app bundles on a connected watch and removes apps from it, one operation at a time per
 * installer, with one installer per device key. install() and uninstall() store a CurrentOperation
 * under a reentrant lock, start a ManagedBundleTransferTask or ManagedRemoveWatchAppTask on the
 * application's worker executor, and return the operation's serial. The tasks call back through
 * weak owner references; those callbacks send status to weakly held sinks, record a History entry
 * and clear the current operation. A shared daemon Timer scans every installer every 20 seconds,
 * and for an install task that has stopped running without its terminal signal it triggers the
 * done or cancelled callback itself. Finished operations go into a static map keyed by serial,
 * which can be saved to preferences as JSON and restored.
 */
package com.elmetor.android.appmanage;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.elmetor.android.AppConfig;
import com.elmetor.android.Constants;
import com.elmetor.android.Constants.BundleLoadResult;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.PebbleModule;
import com.elmetor.android.comm.BundleTransferTask;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.PebbleProtocol;
import com.elmetor.android.core.PebbleConnection;
import com.elmetor.android.core.PebbleSysLog;
import com.elmetor.android.model.PebbleBundleFile;
import com.elmetor.android.util.BluetoothCompatibilityHacks;
import com.elmetor.android.util.ClassTricks;
import com.elmetor.android.util.ClassTricks.WeakEqualReference;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds at most one current operation in mCurrentOp, and a second install() or
 * uninstall() while one is set returns Conflicting. The methods that start work are synchronized
 * on the instance. Task callbacks coordinate only through mCurrentOpExclusiveUseLock, so a
 * callback can wait for a starting method to release that lock.
 */
public class PackageInstaller {

	/**
	 * This is the number of dead weak references counted in one status broadcast that triggers a
	 * cleanup pass at the end of that broadcast. With only one dead sink, for example, the entry
	 * stays until a later broadcast or deregistration removes it.
	 */
	protected static final int AGGRESSIVE_CLEANUP_OF_NULLREFS_TRIGGER = 2;

	/**
	 * This is null while idle. It becomes non-null when install() or uninstall() accepts a request
	 * and stays set until the completion callback, or a failed start, clears it. Any value here
	 * makes a new request return Conflicting.
	 */
	protected CurrentOperation mCurrentOp;
	/**
	 * Guards mCurrentOp. A checkout method returns a non-null operation with this lock still held,
	 * or unlocks and returns null. Every non-null checkout therefore needs exactly one
	 * currentOpExclusiveRelease. Reentrancy is required: a thread holding a checkout can reach
	 * code that checks out or clears again, as the monitor's triggered signals and install()'s
	 * failure path both do.
	 */
	protected final Lock mCurrentOpExclusiveUseLock = new ReentrantLock();
	/**
	 * This is the device key the installer was created for. It also labels the serialized history.
	 */
	protected final String mForDevice;

	/**
	 * Registrants for install status. Their callbacks are invoked from other
	 * threads, so any of them that need to change UI *must* translate the call
	 * to something running in the UI thread.
	 */
	protected final Set<WeakEqualReference<InstallStatusSinkI>> mInstallStatusRegistrants = new CopyOnWriteArraySet<WeakEqualReference<InstallStatusSinkI>>();

	/**
	 * Registrants for uninstall status. Their callbacks are invoked from other
	 * threads, so any of them that need to change UI *must* translate the call
	 * to something running in the UI thread.
	 */
	protected final Set<WeakEqualReference<UninstallStatusSinkI>> mUninstallStatusRegistrants = new CopyOnWriteArraySet<WeakEqualReference<UninstallStatusSinkI>>();

	public static final int DefaultProgressMax = 100;

	/**
	 * One timer thread is shared by every installer. A TimerTask that has been cancelled cannot be
	 * scheduled again, so the task slot below is emptied when the task stops itself.
	 */
	protected static final Timer sInstallTaskGlobalMonitorTimer = new Timer(true); // true == run as daemon thread
	/**
	 * This is true while the task in the slot is on the timer's schedule. It is checked and set
	 * under the slot's monitor when scheduling, and reset by the task when it stops.
	 */
	protected static boolean sInstallTaskGlobalMonitorTimerTaskIsScheduled = false;
	/**
	 * This holds the single monitor task, or null when none exists. compareAndSet installs a task
	 * only into an empty slot, so concurrent starters end up sharing one task.
	 */
	protected static final AtomicReference<TimerTask> sInstallTaskGlobalMonitorTimerTask = new AtomicReference<TimerTask>(null);

	// One installer per Pebble device identifier.
	protected static final Map<String, PackageInstaller> sInstallerInstancesPerDevice = new HashMap<String, PackageInstaller>();

	/**
	 * Ensures the monitor task exists and is scheduled. It is called each time an install task
	 * starts. While a task is already scheduled, a call only builds and discards a spare
	 * TimerTask.
	 */
	protected static void startGlobalMonitorTimerIfNecessary() {

		// The TimerTask argument is built on every call. It becomes the monitor only when the slot
		// is null.
		sInstallTaskGlobalMonitorTimerTask.compareAndSet(null,
				new TimerTask() {

					@Override
					public void run() {
						DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
								"Global install task monitor's periodic routine started...");

						PackageInstaller cInstaller;
						CurrentInstallOperation cOp = null;
						int nProcessedClients = 0;

						// Each pass holds the installer map's lock for the whole scan, so neither
						// factory method can add an installer mid-pass.
						synchronized (sInstallerInstancesPerDevice) {
							for (Entry<String, PackageInstaller> ent : sInstallerInstancesPerDevice.entrySet()) {
								cInstaller = ent.getValue();
								if (cInstaller != null) {
									try {
										// Only installers that have a current operation count
										// toward keeping the timer alive.
										if (cInstaller.qCurrentlyOperating()) {
											++nProcessedClients;
											// Uses the pedantic running check: a task whose future
											// already reports done or cancelled counts as not
											// running, so it is handled below. An uninstall
											// operation answers false to running, cancelled and
											// done alike, so it ends in the last branch.
											if (!cInstaller.qCurrentOperationIsRunning()) {
												if (cInstaller.qCurrentOperationIsCancelled()) {
													// The checkout keeps the operation lock held while
													// the signal is emitted. The completion path it
													// triggers checks out and clears on this same
													// thread, which the reentrant lock allows.
													if ((cOp = cInstaller.currentOpTryExclusiveCheckoutAsInstallOp()) != null) {
														try {
															// The emit is skipped once a Cancelled signal has
															// been marked on the operation, so sinks are not
															// told twice.
															if (!cOp.qCancelledSignalSent()) {
																DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
																		"Global install task monitor: installer for device ["+ent.getKey()+"] emitting synthesized CANCELLED signal; full id text: "+cInstaller.toJsonString(false));
																// Calls the task's onCompletion with CANCELLED and
																// the cancelled flag. That records the cancellation,
																// notifies sinks and clears the current operation.
																cOp.threadunsafeEmitSynthesizedCancelSignal();
															}
														} finally {
															// Drops this entry's hold on the lock. The release
															// returns null, which resets cOp for the next entry.
															cOp = (CurrentInstallOperation) cInstaller.currentOpExclusiveRelease(cOp);
														}
													}
												} else if (cInstaller.qCurrentOperationIsDone()) {
													if ((cOp = cInstaller.currentOpTryExclusiveCheckoutAsInstallOp()) != null) {
														try {
															if (!cOp.qDoneSignalSent()) {
																DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
																		"Global install task monitor: installer for device ["+ent.getKey()+"] emitting synthesized DONE signal; full id text: "+cInstaller.toJsonString(false));
																// Calls onCompletion with OK, so the operation is
																// recorded as completed normally and then cleared.
																cOp.threadunsafeEmitSynthesizedDoneSignal();
															}
														} finally {
															cOp = (CurrentInstallOperation) cInstaller.currentOpExclusiveRelease(cOp);
														}
													}
												} else {
													// Neither cancelled nor done; nothing can be resolved here, only logged
													DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
															"Global install task monitor does not understand why package installer for device ["+ent.getKey()+"] has a zombie operation state; full id text: "+cInstaller.toJsonString(false));
												}
											}
										}
									} catch (Exception guardedLoopEntryException) {
										// The inner finally blocks have already released their
										// holds and reset cOp to null by now, so this call
										// releases only a hold still recorded in cOp; with a null
										// cOp it does nothing.
										cInstaller.currentOpExclusiveRelease(cOp);
										DebugUtils.logException(guardedLoopEntryException);
									}
								}
							}

							// Zero means no installer had any current operation during this pass.
							if (nProcessedClients == 0) {
								// The monitor runs at 20 second intervals while there
								// is work; if there are no clients to process, kill the timer.
								this.cancel();
								sInstallTaskGlobalMonitorTimerTaskIsScheduled = false;
								// compareAndSet(this, null) empties the slot only if it still
								// holds this task, so a newer task is left in place. The next
								// start then builds and schedules a fresh task.
								sInstallTaskGlobalMonitorTimerTask.compareAndSet(this, null);
								DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
										"Global install task monitor has no running install tasks to monitor; stopping timer");
							}
						}
					}
				});

		try {
			TimerTask tt = sInstallTaskGlobalMonitorTimerTask.get();
			if (tt != null) {
				// Synchronizing on the slot makes the check and the schedule one step, so two
				// starters cannot both schedule the same task.
				synchronized (sInstallTaskGlobalMonitorTimerTask) {
					if (!sInstallTaskGlobalMonitorTimerTaskIsScheduled) {
						// There is no initial delay: the first scan runs at once, and later scans
						// run every 20000 ms.
						sInstallTaskGlobalMonitorTimer.schedule(tt, 0, 20000); // run every 20 seconds
						sInstallTaskGlobalMonitorTimerTaskIsScheduled = true;
					}
				}
			}
		} catch (IllegalStateException ise) {
			// Timer.schedule throws IllegalStateException when the task is already scheduled or
			// cancelled, or when the timer is cancelled. The monitor is then left as it is.
			DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, 
					"Global install task monitor already has the single timer-task scheduled. This is not an error");
		}
	}

	/**
	 * Blocks creation of an installer without a device key.
	 */
	@SuppressWarnings("unused")
	private PackageInstaller() {
		// do not allow this constructor to be used
		mForDevice = "";
	}

	/**
	 * The factory methods call this constructor and register the new instance in the per-device
	 * map.
	 */
	protected PackageInstaller(String forDeviceId) {
		mForDevice = forDeviceId;
	}

    @Override
    public String toString() {
        return toJsonString();
    }

    public synchronized String toJsonString() {
        return toJsonString(true);
    }

    public synchronized JSONObject toJson() {
        return toJson(true);
    }

    /**
     * When noDescendingCalls is false, the current operation's JSON is added with descent
     * disabled, so the operation does not expand its task and loop back here. Any failure returns
     * the empty JSON object string.
     */
    public synchronized String toJsonString(boolean noDescendingCalls) {
        try {
            return toJson(noDescendingCalls).toString();
        } catch (Exception je) {
            return Constants.EmptyJsonObjectString();
        }
    }

    /**
     * currently_operating is true exactly when mCurrentOp is non-null. The value is read under
     * this instance's monitor, not under the operation lock.
     */
    public synchronized JSONObject toJson(boolean noDescendingCalls) {
        try {
            JSONObject rv = new JSONObject();
            rv.put("class", this.getClass().getCanonicalName());
            rv.put("for_device", (mForDevice == null ? "(null)" : mForDevice));
            rv.put("currently_operating", nolockCurrentlyOperating());
            if (!noDescendingCalls) {
                if (nolockCurrentlyOperating()) {
                    rv.put("current_op", mCurrentOp.toJson(true));
                }
            }
            return rv;
        } catch (Exception je) {
            return Constants.EmptyJsonObject();
        }
    }

	/**
	 * With alsoCheckOut true, op is returned with the lock still held, and the caller must release
	 * it. With false, op is stored, the lock is released and null is returned. A null op returns
	 * null without locking or changing mCurrentOp, so this method cannot clear the operation.
	 */
	protected CurrentOperation currentOpExclusiveSet(CurrentOperation op, boolean alsoCheckOut) {

		if (op != null) {
			try {
				mCurrentOpExclusiveUseLock.lock();
			} catch (Exception exception) {
				return null;
			}

			mCurrentOp = op;
			if (alsoCheckOut) {
				return mCurrentOp;
			}
			mCurrentOpExclusiveUseLock.unlock();
		}

		return null; // only a checked-out operation is returned
	}

	/**
	 * Clears without locking. install() and uninstall() call it while their own checkout still
	 * holds the lock.
	 */
	protected void nolockCurrentOpClear() {
		mCurrentOp = null;
	}

	/**
	 * When the calling thread already holds a checkout, this lock nests inside it, and that
	 * checkout still needs its own release. Returns false only if taking the lock throws.
	 */
	protected boolean currentOpExclusiveClear() {
		try {
			mCurrentOpExclusiveUseLock.lock();
		} catch (Exception exception) {
			return false;
		}

		mCurrentOp = null;
		mCurrentOpExclusiveUseLock.unlock();
		return true;
	}

	/**
	 * Returns the current operation with the lock held, or null with the lock released when idle.
	 * A caller that gets null must not release.
	 */
	protected CurrentOperation currentOpExclusiveCheckout() {
		try {
			mCurrentOpExclusiveUseLock.lock();
		} catch (Exception exception) {
			return null;
		}

		if (mCurrentOp == null) {
			mCurrentOpExclusiveUseLock.unlock();		
			return null;
		}

		return mCurrentOp;
	}

	/**
	 * Also releases the lock and returns null when the current operation is an uninstall, so
	 * install callbacks arriving during an uninstall do nothing.
	 */
	protected CurrentInstallOperation currentOpTryExclusiveCheckoutAsInstallOp() {
		try {
			mCurrentOpExclusiveUseLock.lock();
		} catch (Exception exception) {
			return null;
		}

		if (!((mCurrentOp instanceof CurrentInstallOperation))) {
			mCurrentOpExclusiveUseLock.unlock();		
			return null;
		}

		return (CurrentInstallOperation) mCurrentOp;
	}

	/**
	 * This mirrors the install variant: an idle installer or a current install gives null with the
	 * lock released.
	 */
	protected CurrentUninstallOperation currentOpTryExclusiveCheckoutAsUninstallOp() {
		try {
			mCurrentOpExclusiveUseLock.lock();
		} catch (Exception exception) {
			return null;
		}

		if (!((mCurrentOp instanceof CurrentUninstallOperation))) {
			mCurrentOpExclusiveUseLock.unlock();		
			return null;
		}

		return (CurrentUninstallOperation) mCurrentOp;
	}

	/**
	 * Unlocks only for a non-null op, matching the checkout rule that a null result means the lock
	 * was not kept. The null return lets callers write cOp = release(cOp).
	 */
	protected CurrentOperation currentOpExclusiveRelease(CurrentOperation op) {
		if (op != null) {
			mCurrentOpExclusiveUseLock.unlock();
		}

		return null; // leaves caller with a guaranteed null ref
	}

	/**
	 * Unlocks unconditionally, so the calling thread must hold the lock; otherwise ReentrantLock
	 * throws IllegalMonitorStateException.
	 */
	protected void currentOpExclusiveRelease() {
		mCurrentOpExclusiveUseLock.unlock();
	}

	/**
	 * The lock is held only for the read. When idle, the checkout returns null, the finally
	 * release does nothing, and the answer is false.
	 */
	public boolean qCurrentlyOperating() {
		CurrentOperation cOp = null;
		try {
			cOp = currentOpExclusiveCheckout();
			return nolockCurrentlyOperating(cOp);
		} catch (Exception e) {
			return false; // any failure counts as not operating
		} finally {
			cOp = currentOpExclusiveRelease(cOp);
		}
	}

	protected boolean nolockCurrentlyOperating() {
		return nolockCurrentlyOperating(mCurrentOp);
	}

	protected static boolean nolockCurrentlyOperating(CurrentOperation op) {
		return op != null;
	}

	/**
	 * True only for an install operation whose task passes the pedantic running check. Uninstall
	 * operations report false.
	 */
	public boolean qCurrentOperationIsRunning() {
		CurrentOperation cOp = null;
		try {
			cOp = currentOpExclusiveCheckout();
			return nolockCurrentOperationIsRunning(cOp);
		} catch (Exception e) {
			return false; // any failure counts as not running
		} finally {
			cOp = currentOpExclusiveRelease(cOp);
		}
	}

	/**
	 * True only when the current operation is an install whose origin counts as sideload in
	 * qSideloadInstall().
	 */
	public boolean qCurrentOperationWasSideloadOriginated() {
		CurrentOperation cOp = null;
		try {
			cOp = currentOpExclusiveCheckout();
			return nolockCurrentOperationWasSideloadOriginated();
		} catch (Exception e) {
			return false; // any failure counts as not sideloaded
		} finally {
			cOp = currentOpExclusiveRelease(cOp);
		}
	}

	protected static boolean nolockCurrentOperationWasSideloadOriginated(CurrentOperation op) {
		return (op instanceof CurrentInstallOperation) ? ((CurrentInstallOperation) op).qSideloadInstall() : false;
	}

	protected boolean nolockCurrentOperationWasSideloadOriginated() {
		return (mCurrentOp instanceof CurrentInstallOperation) ? ((CurrentInstallOperation) mCurrentOp).qSideloadInstall() : false;
	}

	protected boolean nolockCurrentOperationIsRunning() {
		return nolockCurrentOperationIsRunning(true);
	}

	protected static boolean nolockCurrentOperationIsRunning(CurrentOperation op) {
		return nolockCurrentOperationIsRunning(op, true);
	}

	/**
	 * When pedantic is true, the task must also be neither cancelled nor done.
	 */
	protected boolean nolockCurrentOperationIsRunning(boolean pedantic) {
		// Note that if we don't know what type of operation we are running,
		// we cannot determine whether it's running.
		return ((mCurrentOp instanceof CurrentInstallOperation)) ? ((CurrentInstallOperation) mCurrentOp).qTaskRunning(pedantic) : false;
	}

	protected static boolean nolockCurrentOperationIsRunning(CurrentOperation op, boolean pedantic) {
		return ((op instanceof CurrentInstallOperation)) ? ((CurrentInstallOperation) op).qTaskRunning(pedantic) : false;
	}

	/**
	 * Reports the task's cancelled state for an install operation. An idle installer or a current
	 * uninstall gives false.
	 */
	public boolean qCurrentOperationIsCancelled() {
		CurrentOperation cOp = null;
		try {
			cOp = currentOpExclusiveCheckout();
			return nolockCurrentOperationIsCancelled(cOp);
		} catch (Exception e) {
			return false; // any failure counts as not cancelled
		} finally {
			cOp = currentOpExclusiveRelease(cOp);
		}
	}

	protected boolean nolockCurrentOperationIsCancelled() {
		return nolockCurrentOperationIsCancelled(mCurrentOp);
	}

	protected static boolean nolockCurrentOperationIsCancelled(CurrentOperation op) {
		// Note that if we don't know what type of operation we are running,
		// we cannot determine whether it was cancelled.
		return (((op instanceof CurrentInstallOperation)) ? ((CurrentInstallOperation) op).qTaskCancelled() : false);
	}

	/**
	 * Reports the task's done state for an install operation. An idle installer or a current
	 * uninstall gives false.
	 */
	public boolean qCurrentOperationIsDone() {
		CurrentOperation cOp = null;
		try {
			cOp = currentOpExclusiveCheckout();
			return nolockCurrentOperationIsDone(cOp);
		} catch (Exception e) {
			return false; // any failure counts as not done
		} finally {
			cOp = currentOpExclusiveRelease(cOp);
		}
	}

	protected boolean nolockCurrentOperationIsDone() {
		return nolockCurrentOperationIsDone(mCurrentOp);
	}

	protected static boolean nolockCurrentOperationIsDone(CurrentOperation op) {
		// Note that if we don't know what type of operation we are running,
		// we cannot determine whether it completed
		return ((((op instanceof CurrentInstallOperation))) ? ((CurrentInstallOperation) op).qTaskDone() : false);
	}

	/**
	 * The origin is Unspecified, which does not count as sideload.
	 */
	public synchronized InstallInitResult install(Uri bundleLocation) {
		return install(bundleLocation, InstallOriginatedE.Unspecified);
	}

	/**
	 * Returns BadParameters for a null Uri and Conflicting while any operation is current. Returns
	 * UnspecifiedError when the task cannot be created or started, and otherwise Started with the
	 * new serial. Because the method is synchronized, two callers cannot both pass the idle check.
	 */
	public synchronized InstallInitResult install(Uri bundleLocation, InstallOriginatedE origin) {

		InstallInitResult rv = null;

		if (bundleLocation == null) {
			rv = InstallInitResult.BadParameters();
		} else {
			if (nolockCurrentlyOperating()) {
				rv = InstallInitResult.Conflicting();
			} else {

				// The operation gets its serial when it is constructed. It is stored and checked
				// out in one step, so the task's started callback, which needs the lock, waits
				// until this method releases it.
				CurrentInstallOperation op = (CurrentInstallOperation) currentOpExclusiveSet(CurrentInstallOperation.operatingOn(bundleLocation, origin), /* and check out for our use */ true);
				if (op == null) {
					// the lock could not be taken
					rv = InstallInitResult.UnspecifiedError();
				} else {
					long serialOfNewInstallOp;
					try {
						// runNew returns null when the preferences, system log, context or wake
						// lock is unavailable. The operation is then dropped, leaving the
						// installer idle again.
						if (ManagedBundleTransferTask.runNew(this, bundleLocation, op) == null) {
							// no transfer task could be created
							nolockCurrentOpClear();
							currentOpExclusiveRelease(op);
							return InstallInitResult.UnspecifiedError();
						}
						// The serial is read before releasing, because once the lock is free the
						// task's completion can clear the operation.
						serialOfNewInstallOp = op.serial;
						currentOpExclusiveRelease(op);
					} catch (Exception e) {
						// runtime error while starting the task; the checkout hold is dropped too
						currentOpExclusiveClear();
						// currentOpExclusiveClear() re-locked on top of the held checkout and
						// unlocked once. This release drops the checkout's own hold.
						currentOpExclusiveRelease(op);
						return InstallInitResult.UnspecifiedError();
					}
					rv = InstallInitResult.Started(serialOfNewInstallOp);
				}

			}
		}

		return rv;
	}

	/**
	 * Follows the same flow and results as install(), keyed by package UUID.
	 * retainPackageDataOnDevice is passed to the task, which then issues an upgrade command
	 * instead of a removal.
	 */
	public synchronized UninstallInitResult uninstall(UUID packageUuid, boolean retainPackageDataOnDevice) {

		UninstallInitResult rv = null;

		if (packageUuid == null) {
			rv = UninstallInitResult.BadParameters();
		} else {
			if (nolockCurrentlyOperating()) {
				rv = UninstallInitResult.Conflicting();
			} else {

				CurrentUninstallOperation op = (CurrentUninstallOperation) currentOpExclusiveSet(CurrentUninstallOperation.operatingOn(packageUuid), /* and check out for our use */ true);
				if (op == null) {
					// the lock could not be taken
					rv = UninstallInitResult.UnspecifiedError();
				} else {
					long serialOfNewUninstallOp;
					try {
						if (ManagedRemoveWatchAppTask.runNew(this, packageUuid, retainPackageDataOnDevice, op) == null) {
							nolockCurrentOpClear();
							currentOpExclusiveRelease(op);
							return UninstallInitResult.UnspecifiedError();
						}
						serialOfNewUninstallOp = op.serial;
						currentOpExclusiveRelease(op);
					} catch (Exception e) {
						// runtime error while starting the task; the checkout hold is dropped too
						currentOpExclusiveClear();
						currentOpExclusiveRelease(op);
						return UninstallInitResult.UnspecifiedError();
					}
					rv = UninstallInitResult.Started(serialOfNewUninstallOp);
				}

			}
		}

		return rv;
	}

	/**
	 * Only install operations can be cancelled, so this returns false when the current operation
	 * is absent, is an uninstall, or has lost its task. The outcome is reported later by the
	 * task's completion callback or by the monitor's synthesized signal. The finally release
	 * ignores a null op. Only the operation lock is taken, not this installer's monitor: the
	 * global monitor holds that lock while its log line asks for the monitor.
	 */
	public boolean cancel() {
		CurrentInstallOperation op = null;
		try {
			op = currentOpTryExclusiveCheckoutAsInstallOp();
			if (op == null) {
				return false; // nothing running that can be cancelled
			} else {
				return op.forwardCancelToTransferTask();
			}
		} finally {
			currentOpExclusiveRelease(op);
		}
	}

	/**
	 * Null is ignored. Sinks are held only weakly, so a sink that nothing else references stops
	 * receiving calls once it is collected, and its entry is pruned later.
	 */
	public void registerForInstallStatus(InstallStatusSinkI referent) {
		if (referent != null) {
			mInstallStatusRegistrants.add(new WeakEqualReference<InstallStatusSinkI>(referent));
		}
	}

	/**
	 * Prunes wrappers whose referent has been collected, from the install registrants only. Dead
	 * entries are gathered first and removed afterwards; each removal copies the set's backing
	 * array.
	 */
	public void clearDeadReferences() {

		Iterator<WeakEqualReference<InstallStatusSinkI>> ri = mInstallStatusRegistrants.iterator();

		// Collect the dead references first, then remove them.
		LinkedList<WeakEqualReference<InstallStatusSinkI>> removalList = new LinkedList<WeakEqualReference<InstallStatusSinkI>>();

		while (ri.hasNext()) {
			WeakEqualReference<InstallStatusSinkI> i = ri.next();
			if (i != null) {
				if (i.get() == null) {
					removalList.add(i);
				}
			}
		}

		for (WeakEqualReference<InstallStatusSinkI> removeItem : removalList) {
			mInstallStatusRegistrants.remove(removeItem);
		}

	}

	/**
	 * Removal looks up a fresh wrapper of referent, so it finds the registered entry only if
	 * WeakEqualReference equality matches two wrappers of the same sink. A null referent skips
	 * removal and only prunes.
	 */
	public void deregisterForInstallStatus(InstallStatusSinkI referent) {
		if (referent != null) {
			mInstallStatusRegistrants.remove(new WeakEqualReference<InstallStatusSinkI>(referent));
		}

		this.clearDeadReferences();

	}

	public void registerForUninstallStatus(UninstallStatusSinkI referent) {
		if (referent != null) {
			mUninstallStatusRegistrants.add(new WeakEqualReference<UninstallStatusSinkI>(referent));
		}
	}

	/**
	 * A null referent skips removal. The pruning pass afterwards works on the install registrants.
	 */
	public void deregisterForUninstallStatus(UninstallStatusSinkI referent) {
		if (referent != null) {
			mUninstallStatusRegistrants.remove(new WeakEqualReference<UninstallStatusSinkI>(referent));
		}

		this.clearDeadReferences();

	}

	/**
	 * Flags are tested in a fixed order: started, doneOk, doneCancelled, doneError. The first true
	 * flag wins, and with all false the call is a progress report. For example, doneCancelled true
	 * with progress 100 of 100 sends milestone Cancelled at 100/100.
	 */
	protected void propagateInstallStatusToRegistrants(
			Uri bundleUri, 
			long serial, 
			boolean started, 
			boolean doneOk, 
			boolean doneCancelled,
			boolean doneError,
			int doneErrorCode,  
			int progressV, 
			int progressMax) {

		int nullReferentsFound = 0;
		if (started) {
			// triggered when install task starts; serial should already be
			// registered, so we call the started state before anything else
			nullReferentsFound = propagateInstallStartedStatusToRegistrants(bundleUri, serial);
		} else if (doneOk) {
			nullReferentsFound = propagateInstallDoneStatusToRegistrants(bundleUri, serial, progressMax);
		} else if (doneCancelled) {
			nullReferentsFound = propagateInstallCancelledStatusToRegistrants(bundleUri, serial, progressV, progressMax);
		} else if (doneError) {
			nullReferentsFound = propagateInstallErroredOutStatusToRegistrants(bundleUri, serial, progressV, progressMax, doneErrorCode);			
		} else {
			nullReferentsFound = propagateInstallProgressStatusToRegistrants(bundleUri, serial, progressV, progressMax);
		}

		if (nullReferentsFound >= AGGRESSIVE_CLEANUP_OF_NULLREFS_TRIGGER) {
			deregisterForInstallStatus(null);
		}

	}

	/**
	 * Iterates a snapshot of the copy-on-write set, so a sink that registers or deregisters from
	 * inside its callback does not disturb the loop. Callbacks run on whichever thread reported
	 * the event. Returns the number of dead references skipped.
	 */
	protected int propagateInstallStartedStatusToRegistrants(Uri bundleUri, long serial) {

		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.installStarted(bundleUri, serial);
		}
		return nullReferentsFound;
	}

	/**
	 * The caller invokes this directly rather than through the dispatcher, so dead references
	 * counted here never trigger a cleanup.
	 */
	protected int propagateBundleDownloadedStatusToRegistrants(PebbleBundleFile bundleFile) {

		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.bundleFileParsed(bundleFile);
		}
		return nullReferentsFound;
	}

	/**
	 * Completion reuses installProgress with progressV set to progressMax and milestone Normal;
	 * for example, a max of 100 gives 100/100. The caller's progressV is not used.
	 */
	protected int propagateInstallDoneStatusToRegistrants(Uri bundleUri, long serial, int progressMax) {

		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.installProgress(bundleUri, serial, progressMax, progressMax, InstallStatusMilestoneE.Normal, 0);
		}
		return nullReferentsFound;
	}

	protected int propagateInstallCancelledStatusToRegistrants(Uri bundleUri, long serial, int progressV, int progressMax) {

		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.installProgress(bundleUri, serial, progressV, progressMax, InstallStatusMilestoneE.Cancelled, 0);
		}

		return nullReferentsFound;
	}

	/**
	 * This is the only install path that passes a real error code to sinks; the others pass 0.
	 */
	protected int propagateInstallErroredOutStatusToRegistrants(Uri bundleUri, long serial, int progressV, int progressMax, int errorCode) {

		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.installProgress(bundleUri, serial, progressV, progressMax, InstallStatusMilestoneE.UnspecifiedError, errorCode);
		}

		return nullReferentsFound;
	}

	protected int propagateInstallProgressStatusToRegistrants(Uri bundleUri, long serial, int progressV, int progressMax) {
		int nullReferentsFound = 0;
		InstallStatusSinkI href;
		for (WeakEqualReference<InstallStatusSinkI> ref : mInstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.installProgress(bundleUri, serial, progressV, progressMax, InstallStatusMilestoneE.Progress, 0);
		}
		return nullReferentsFound;
	}

	protected void propagateUninstallStatusToRegistrants(
			UUID packageUuid, 
			long serial, 
			boolean started, 
			boolean doneOk, 
			boolean doneError,
			int doneErrorCode,  
			int progressV, 
			int progressMax) {

		int nullReferentsFound = 0;
		if (started) {
			// triggered when uninstall task starts; serial should already be
			// registered, so we call the started state before anything else
			nullReferentsFound = propagateUninstallStartedStatusToRegistrants(packageUuid, serial);
		} else if (doneOk) {
			nullReferentsFound = propagateUninstallDoneStatusToRegistrants(packageUuid, serial, progressMax);			
		} else if (doneError) {
			nullReferentsFound = propagateUninstallErroredOutStatusToRegistrants(packageUuid, serial, progressV, progressMax);			
		} else {
			nullReferentsFound = propagateUninstallProgressStatusToRegistrants(packageUuid, serial, progressV, progressMax);
		}

		if (nullReferentsFound >= AGGRESSIVE_CLEANUP_OF_NULLREFS_TRIGGER) {
			deregisterForInstallStatus(null);
		}
	}

	/**
	 * The uninstall broadcasts mirror the install ones over the uninstall registrants, but their
	 * callback carries no error code.
	 */
	protected int propagateUninstallStartedStatusToRegistrants(UUID packageUuid, long serial) {

		int nullReferentsFound = 0;
		UninstallStatusSinkI href;
		for (WeakEqualReference<UninstallStatusSinkI> ref : mUninstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.uninstallStarted(packageUuid, serial);
		}
		return nullReferentsFound;
	}

	protected int propagateUninstallDoneStatusToRegistrants(UUID packageUuid, long serial, int progressMax) {

		int nullReferentsFound = 0;
		UninstallStatusSinkI href;
		for (WeakEqualReference<UninstallStatusSinkI> ref : mUninstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.uninstallProgress(packageUuid, serial, progressMax, progressMax, UninstallStatusMilestoneE.Normal);
		}
		return nullReferentsFound;
	}

	protected int propagateUninstallErroredOutStatusToRegistrants(UUID packageUuid, long serial, int progressV, int progressMax) {

		int nullReferentsFound = 0;
		UninstallStatusSinkI href;
		for (WeakEqualReference<UninstallStatusSinkI> ref : mUninstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.uninstallProgress(packageUuid, serial, progressV, progressMax, UninstallStatusMilestoneE.UnspecifiedError);
		}

		return nullReferentsFound;
	}

	protected int propagateUninstallProgressStatusToRegistrants(UUID packageUuid, long serial, int progressV, int progressMax) {

		int nullReferentsFound = 0;
		UninstallStatusSinkI href;
		for (WeakEqualReference<UninstallStatusSinkI> ref : mUninstallStatusRegistrants) {

			href = ref.get();
			if (href == null) {
				++nullReferentsFound;
				continue;
			}

			href.uninstallProgress(packageUuid, serial, progressV, progressMax, UninstallStatusMilestoneE.Progress);
		}
		return nullReferentsFound;
	}

	/**
	 * The key is the connected device's normalized Bluetooth address. Any failure, including
	 * having no connected device, returns null. The installer for that key is created on first use
	 * under the map lock, so concurrent callers get the same instance.
	 */
	public static PackageInstaller instance() {
		String instanceId = null;
		try {
			instanceId = BluetoothCompatibilityHacks.bluetoothDeviceAddressAsNormalizedString(PebbleConnection.getConnectedDevice().getAddress());
		} catch (Exception e) {}
		if (instanceId == null) return null;
		else {
			PackageInstaller rv;
			synchronized(sInstallerInstancesPerDevice) {
				rv = sInstallerInstancesPerDevice.get(instanceId);
				if (rv == null) {
					rv = new PackageInstaller(instanceId);
					sInstallerInstancesPerDevice.put(instanceId, rv);
				}
			}
			return rv;
		}
	}

	/**
	 * Returns an existing installer for the identifier even when that device is no longer
	 * connected. A new one is created only when the identifier matches the connected device's
	 * normalized address, ignoring case. The map lookup and the new entry use the identifier
	 * exactly as given.
	 */
	public static PackageInstaller packageInstallerInstanceFor(String pebbleIdentifier) {
		String instanceId = pebbleIdentifier;
		if (instanceId == null) return null;
		else {
			PackageInstaller rv;
			synchronized(sInstallerInstancesPerDevice) {
				rv = sInstallerInstancesPerDevice.get(instanceId);
				if (rv == null) {

					// Do not allow creation of one for a device that isn't connected
					String currentlyConnectedPebbleId = null;
					try {
						currentlyConnectedPebbleId = BluetoothCompatibilityHacks.bluetoothDeviceAddressAsNormalizedString(PebbleConnection.getConnectedDevice().getAddress());
					} catch (Exception e) {}
					if (currentlyConnectedPebbleId == null) rv = null;
					else {
						if (!currentlyConnectedPebbleId.equalsIgnoreCase(pebbleIdentifier)) rv = null;
						else {
							rv = new PackageInstaller(instanceId);
							sInstallerInstancesPerDevice.put(instanceId, rv);
						}
					}
				}
			}
			return rv;
		}
	}

	/**
	 * Current-operation record for an uninstall. Equality and hashing use the package UUID.
	 */
	@SuppressWarnings("unused")
	protected static class CurrentUninstallOperation extends CurrentOperation {

		public final UUID packageUuid;
		public final boolean retainOldPackageData;

		/**
		 * Held weakly so the operation does not keep a finished task alive. Once the task is
		 * collected, every query below answers false.
		 */
		ClassTricks.WeakEqualReference<ManagedRemoveWatchAppTask> taskRef;

		public CurrentUninstallOperation(UUID uuid) {
			this(uuid, false);
		}

		public CurrentUninstallOperation(UUID uuid, boolean retain) {
			packageUuid = uuid;
			retainOldPackageData = retain;
		}

		public static CurrentUninstallOperation operatingOn(UUID packageUuid) {
			return new CurrentUninstallOperation(packageUuid);
		}

		public static CurrentUninstallOperation operatingOn(UUID packageUuid, boolean retainOldPackageData) {
			return new CurrentUninstallOperation(packageUuid, retainOldPackageData);
		}

		/**
		 * A String matches the UUID's text form, a UUID matches directly, and another uninstall
		 * operation is asked to compare itself against this UUID. A null UUID never matches. Two
		 * operations on the same UUID but with different serials are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof String) {
				return ((packageUuid == null) ? false : packageUuid.toString().equals((String) o));
			} else if (o instanceof UUID) {
				return ((packageUuid == null) ? false : packageUuid.equals((UUID) o));
			} else if (o instanceof CurrentUninstallOperation) {
				return o.equals(packageUuid);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			// Matches operation-to-operation equality: the same UUID gives the same hash, and a
			// null UUID gives 0.
			return (packageUuid == null) ? 0 : packageUuid.hashCode();
		}

        @Override
        public String toString() {
            return toJsonString();
        }

        @Override
        public synchronized String toJsonString() {
            return toJsonString(true);
        }

        @Override
        public synchronized String toJsonString(boolean noDescendingCalls) {
            try {
                return toJson(noDescendingCalls).toString();
            } catch (Exception je) {
                return Constants.EmptyJsonObjectString();
            }
        }

        @Override
        public synchronized JSONObject toJson() {
            return toJson(true);
        }

        /**
         * Only this operation's own fields are written, whatever noDescendingCalls is.
         */
        @Override
        public synchronized JSONObject toJson(boolean noDescendingCalls) {
            try {
                JSONObject rv = new JSONObject();
                rv.put("class", this.getClass().getCanonicalName());
                rv.put("serial", serial);
                rv.put("packageUuid", (packageUuid == null ? "(null)" : packageUuid.toString()));
                rv.put("retainOldPackageData", retainOldPackageData);
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonObject();
            }
        }

		/**
		 * A null task is ignored, and any earlier reference stays in place.
		 */
		public void setTaskRef(ManagedRemoveWatchAppTask t) {
			if (t != null) {
				taskRef = new ClassTricks.WeakEqualReference<ManagedRemoveWatchAppTask>(t);
			}
		}

		public boolean qValidTask() {
			return ((taskRef != null) && (taskRef.get() != null));
		}

		public boolean qTaskRunning() {

			boolean rv = false;
			if (taskRef != null) {
				ManagedRemoveWatchAppTask t = taskRef.get();
				if (t != null) {
					rv = t.isRunning();
				}
			}

			return rv;
		}

		public boolean qTaskCancelled() {

			// defaults to false when there is no live task
			boolean rv = false;
			if (taskRef != null) {
				ManagedRemoveWatchAppTask t = taskRef.get();
				if (t != null) {
					rv = t.isCancelled();
				}
			}

			return rv;
		}

		public boolean qTaskDone() {
			boolean rv = false;
			if (taskRef != null) {
				ManagedRemoveWatchAppTask t = taskRef.get();
				if (t != null) {
					rv = t.isDone();
				}
			}

			return rv;
		}

		/**
		 * Reports SUCCESS through the task's completion callback, so the uninstall is recorded as
		 * completed and cleared. Nothing happens if the task has been collected.
		 */
		public void threadunsafeEmitSynthesizedDoneSignal() {
			if (taskRef != null) {
				ManagedRemoveWatchAppTask t = taskRef.get();
				if (t != null) {
					t.onCompletion(PebbleProtocol.AppRemoveResultCode.SUCCESS);
				}
			}
		}

	}

	/**
	 * Current-operation record for an install. It ties together the bundle Uri, the origin of the
	 * request and a weak reference to the transfer task.
	 */
	protected static class CurrentInstallOperation extends CurrentOperation {

		public final Uri bundleUri;
		public final InstallOriginatedE originOrRequestedBy;

		ClassTricks.WeakEqualReference<ManagedBundleTransferTask> taskRef;

		/**
		 * Uses the same scheme as the uninstall record, on the bundle Uri: a String matches by
		 * text, a Uri directly, and another install operation by its Uri.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof String) {
				return ((bundleUri == null) ? false : bundleUri.toString().equals((String) o));
			} else if (o instanceof Uri) {
				return ((bundleUri == null) ? false : bundleUri.equals((Uri) o));
			} else if (o instanceof CurrentInstallOperation) {
				return o.equals(bundleUri);
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return (bundleUri == null) ? 0 : bundleUri.hashCode();
		}

        @Override
        public String toString() {
            return toJsonString();
        }

        @Override
        public synchronized String toJsonString() {
            return toJsonString(true);
        }

        @Override
        public synchronized String toJsonString(boolean noDescendingCalls) {
            try {
                return toJson(noDescendingCalls).toString();
            } catch (Exception je) {
                return Constants.EmptyJsonObjectString();
            }
        }

        @Override
        public synchronized JSONObject toJson() {
            return toJson(true);
        }

        /**
         * task_ref is false when no task was ever set. With noDescendingCalls false and a live
         * task, it holds the task's JSON. In every other case the key is left out.
         */
        @Override
        public synchronized JSONObject toJson(boolean noDescendingCalls) {
            try {
                JSONObject rv = new JSONObject();
                rv.put("class", this.getClass().getCanonicalName());
                rv.put("serial", serial);
                rv.put("bundleUri", ((bundleUri == null) ? "(null)" : bundleUri.toString()));
                if (taskRef != null) {
                    if (!noDescendingCalls) {
                        try {
                            // A collected task makes get() return null, so this call throws. The
                            // exception is swallowed and task_ref is omitted.
                            rv.put("task_ref", taskRef.get().toJson());
                        } catch (Exception e) {
                        }
                    }
                } else {
                    rv.put("task_ref", false);
                }
                rv.put("origin", originOrRequestedBy.name());
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonObject();
            }
        }

        /**
         * Lists the terminal signals already marked on this operation, by enum name. The set is a
         * plain HashSet with no locking of its own.
         */
        public JSONArray nolockTerminalSignalsSetToJsonArray() {
            try {
                JSONArray rv = new JSONArray();
                for (TerminalSignalsE s : terminalSignalsEmitted) {
                    rv.put(s.toString());
                }
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonArray();
            }
        }

		public CurrentInstallOperation(Uri uri) {
			bundleUri = uri;
			originOrRequestedBy = InstallOriginatedE.Unspecified;
		}

		/**
		 * A null origin becomes Unspecified. Both constructors therefore leave originOrRequestedBy
		 * non-null, which qSideloadInstall() and toJson() rely on.
		 */
		public CurrentInstallOperation(Uri uri, InstallOriginatedE originOfRequest) {
			bundleUri = uri;
			originOrRequestedBy = (originOfRequest == null) ? InstallOriginatedE.Unspecified : originOfRequest;
		}

		public static CurrentInstallOperation operatingOn(Uri uri) {
			return operatingOn(uri, InstallOriginatedE.Unspecified);

		}
		public static CurrentInstallOperation operatingOn(Uri uri, InstallOriginatedE originOfRequest) {
			return new CurrentInstallOperation(uri, originOfRequest);
		}

		/**
		 * Builds an operation already bound to an existing task, taking the Uri from that task. A
		 * null task gives null.
		 */
		public static CurrentInstallOperation operatingOn(ManagedBundleTransferTask t, InstallOriginatedE originOfRequest) {
			if (t != null) {
				CurrentInstallOperation rv = new CurrentInstallOperation(t.mBundleUri, originOfRequest);
				rv.taskRef = new ClassTricks.WeakEqualReference<PackageInstaller.ManagedBundleTransferTask>(t);
				return rv;
			}
			return null;
		}

		public static CurrentInstallOperation operatingOn(ManagedBundleTransferTask t) {
			return operatingOn(t, InstallOriginatedE.Unspecified);

		}


		public void setTaskRef(ManagedBundleTransferTask t) {
			if (t != null) {
				taskRef = new ClassTricks.WeakEqualReference<ManagedBundleTransferTask>(t);
			}
		}

		public boolean qValidTask() {
			return ((taskRef != null) && (taskRef.get() != null));
		}

		public boolean qTaskRunning() {
			return qTaskRunning(true);
		}

		/**
		 * For example, a task whose isRunning() is still true after isDone() became true counts as
		 * running when pendantic is false, but not when it is true.
		 */
		public boolean qTaskRunning(boolean pendantic) {
			// We do a more pedantic check by robustly checking 
			// isRunning() isCancelled() and isDone() if pendantic
			// is specified, since it is possible to have both
			// conditions true at the same moment; and a new CurrentOperation
			// is too important to let the zombie operation hang through 
			// that
			boolean rv = false;
			if (taskRef != null) {
				ManagedBundleTransferTask t = taskRef.get();
				if (t != null) {
					if (pendantic) {
						rv = t.isRunning() && !t.isCancelled() && !t.isDone();
					} else {
						rv = t.isRunning();
					}
				}
			}
			return rv;
		}

		public boolean qTaskCancelled() {

			// defaults to false when there is no live task
			boolean rv = false;
			if (taskRef != null) {
				ManagedBundleTransferTask t = taskRef.get();
				if (t != null) {
					rv = t.isCancelled();
				}
			}

			return rv;
		}

		public boolean qTaskDone() {
			boolean rv = false;
			if (taskRef != null) {
				ManagedBundleTransferTask t = taskRef.get();
				if (t != null) {
					rv = t.isDone();
				}
			}

			return rv;
		}

		/**
		 * DeveloperConnection, PebbleCommander and LaunchLink count as sideload; Unspecified and
		 * __INVALID__ do not. For sideload installs, runNew() enables setStartAppOnLoad on the
		 * transfer task.
		 */
		public boolean qSideloadInstall() {
			return (originOrRequestedBy.equals(InstallOriginatedE.PebbleCommander)
					|| originOrRequestedBy.equals(InstallOriginatedE.DeveloperConnection)
					|| originOrRequestedBy.equals(InstallOriginatedE.LaunchLink));
		}

		/**
		 * Routes an OK result through the same completion callback that a real finish uses. A
		 * collected task makes this a no-op. No lock is taken here; the monitor calls it while
		 * holding its own checkout.
		 */
		public void threadunsafeEmitSynthesizedDoneSignal() {
			if (taskRef != null) {
				ManagedBundleTransferTask t = taskRef.get();
				if (t != null) {
					t.onCompletion(BundleLoadResult.OK, null, false);
				}
			}
		}

		/**
		 * Same as the done signal, but with CANCELLED and the cancelled flag set.
		 */
		public void threadunsafeEmitSynthesizedCancelSignal() {
			if (taskRef != null) {
				ManagedBundleTransferTask t = taskRef.get();
				if (t != null) {
					t.onCompletion(BundleLoadResult.CANCELLED, null, true);
				}
			}
		}

		/**
		 * Asks the task to cancel with interruption and returns true once that request is made,
		 * whatever the task does next. Returns false when there is no live task or when the call
		 * throws.
		 */
		public boolean forwardCancelToTransferTask() {
			try {
				if (taskRef != null) {
					ManagedBundleTransferTask t = taskRef.get();
					if (t != null) {
						t.cancel(true);
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}

	}

	/**
	 * Base class for the current-operation records. It gives each record a serial at construction
	 * and tracks which terminal signals were sent, so the monitor does not send the same one
	 * twice.
	 */
	protected abstract static class CurrentOperation {

        public void setSignalSentDone() {
            terminalSignalsEmitted.add(TerminalSignalsE.Done);
        }

        public void setSignalSentCancelled() {
            terminalSignalsEmitted.add(TerminalSignalsE.Cancelled);
        }

        public boolean qAnyTerminalSignalSent() {
            return (!terminalSignalsEmitted.isEmpty());
        }

        public boolean qDoneSignalSent() {
            return (terminalSignalsEmitted.contains(TerminalSignalsE.Done));
        }

        public boolean qCancelledSignalSent() {
            return (terminalSignalsEmitted.contains(TerminalSignalsE.Cancelled));
        }

        public enum TerminalSignalsE {
            __INVALID__,
            Done,
            Cancelled,
        }

        /**
         * The callers in this class read and write this set while holding the installer's
         * operation lock.
         */
        public final Set<TerminalSignalsE> terminalSignalsEmitted = new HashSet<TerminalSignalsE>();

        public abstract String toJsonString();
        public abstract String toJsonString(boolean noDescendingCalls);
        public abstract JSONObject toJson();
        public abstract JSONObject toJson(boolean noDescendingCalls);

		/**
		 * Serial 0 means no operation. Every non-Started init result carries it, and
		 * History.fromJson() rejects it.
		 */
		public static final long InvalidSerialV = 0L;
		/**
		 * Shared by all installers. Because the counter is pre-incremented, the first serial
		 * handed out is Long.MIN_VALUE + 1, that is -9223372036854775807.
		 */
		public static long sOperationSerial = Long.MIN_VALUE;

		public static long InvalidSerial() {
			return InvalidSerialV;
		}

		// yields InvalidSerialV if the counter ever reaches zero
		public static synchronized long nextOperationSerial() {
			// The increment runs under the class lock. If it lands on 0, that call returns the
			// invalid serial 0, and the next call yields 1.
			return (++sOperationSerial != 0L) ? sOperationSerial : InvalidSerialV;
		}

		/**
		 * Each operation takes a new serial when it is constructed, before the subclass
		 * constructor body runs.
		 */
		public final long serial = nextOperationSerial();

		public CurrentOperation() {}

	}

	/**
	 * Transfer task that reports its lifecycle back to the owning installer. Each callback looks
	 * up the owner through a weak reference and is dropped if the installer is gone.
	 */
	protected static final class ManagedBundleTransferTask extends BundleTransferTask {

		private final WeakReference<PackageInstaller> mOwnerRef;
		private final Uri mBundleUri;

		/**
		 * Gathers four collaborators from the owner; if any is null, nothing starts and null is
		 * returned. Otherwise the task is bound to op, submitted to the worker executor and
		 * returned. An exception from submission propagates, and install() turns it into
		 * UnspecifiedError.
		 */
		public static ManagedBundleTransferTask runNew(PackageInstaller ownerRef, Uri bundleUri, CurrentInstallOperation op) {

			ManagedBundleTransferTask rv = null;
			if ((ownerRef != null) && (bundleUri != null)) {

				PebblePreferences preferences = ownerRef.installerRelativePebblePreferencesRef();
				PebbleSysLog sysLog = ownerRef.installerRelativePebbleSysLog();
				Context context = ownerRef.installerRelativeContextForTransferTasks();
				WakeLock wakeLock = ownerRef.installerRelativePowerManagerWakeLock();

				if ((preferences != null) && (sysLog != null) && (context != null) && (wakeLock != null)) {

					rv = new ManagedBundleTransferTask(ownerRef, bundleUri, preferences, sysLog, context, wakeLock);
					// Sideload-originated installs enable setStartAppOnLoad.
					if (op.qSideloadInstall()) {
						rv.setStartAppOnLoad(true);
					}
					rv.setRescanImmediatelyAfterAppTransfer();

					// The task is bound before execute(), so the operation already refers to it
					// when the task's first callback arrives.
					if (op != null) {
						op.setTaskRef(rv);
					}

					PebbleApplication.AuxWorkerThreadsExecutorService().execute(rv);
				}
			}

			return rv;
		}

		/**
		 * Private, so tasks come only from runNew(), which also binds each one to its operation.
		 */
		private ManagedBundleTransferTask(PackageInstaller ownerRef, Uri bundleUri, PebblePreferences preferences, PebbleSysLog sysLog, Context context, WakeLock wakeLock) {
			super(bundleUri, preferences, sysLog, context, wakeLock);
			mOwnerRef = new WeakReference<PackageInstaller>(ownerRef);
			mBundleUri = bundleUri;
		}

        @Override
        public String toString() {
            return toJsonString();
        }

        public synchronized String toJsonString() {
            return toJsonString(true);
        }

        public synchronized JSONObject toJson() {
            return toJson(true);
        }

        public synchronized String toJsonString(boolean noDescendingCalls) {
            try {
                return toJson(noDescendingCalls).toString();
            } catch (Exception je) {
                return Constants.EmptyJsonObjectString();
            }
        }

        /**
         * When noDescendingCalls is false, the owning installer's JSON is added with descent
         * disabled. This stops installer, operation and task from expanding one another without
         * end.
         */
        public synchronized JSONObject toJson(boolean noDescendingCalls) {
            try {
                JSONObject rv = new JSONObject();
                rv.put("class", this.getClass().getCanonicalName());
                rv.put("bundleUri", (mBundleUri == null ? "(null)" : mBundleUri.toString()));
                if (!noDescendingCalls) {
                    if (mOwnerRef != null) {
                        PackageInstaller ref = (PackageInstaller) mOwnerRef.get();
                        if (ref != null) {
                            rv.put("via_installer", ref.toJson(true));
                        }
                    }
                }
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonObject();
            }
        }

		/**
		 * Forwarded as a non-failure completion with error code 0. The installer decides between
		 * done, cancelled and error from result and isCancelled.
		 */
		@Override
		protected void onCompletion(BundleLoadResult result, Throwable exception, boolean isCancelled) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedBundleTransferTaskCompleted(mBundleUri, result, exception, isCancelled, false, 0);
			}
		}

		@Override
		protected void onProgress(int current, int max) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedBundleTransferTaskProgress(mBundleUri, current, max);
			}
		}

		@Override
		protected void onStateChange(String state) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedBundleTransferTaskStateChange(mBundleUri, state);
			}
		}

		@Override
		protected void onBundleDownloaded(PebbleBundleFile bundleFile) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedBundleTransferTaskBundleDownloaded(bundleFile);
			}
		}

		/**
		 * Forwarded as a completion with no result and isFailure set, which the installer treats
		 * as an error carrying errorCode.
		 */
		@Override
		protected void onFailure(int errorCode) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				// smells like a connection/runtime error, not just 
				// a normal queued failure
				tempRefRoot.managedBundleTransferTaskCompleted(mBundleUri, null, null, false, true, errorCode);
			}
		}

		/**
		 * The start is announced before the transfer body runs. That callback checks out the
		 * operation lock, so while install() still holds its checkout, the worker waits here.
		 */
		@Override
		public void run() {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managerBundleTransferTaskStarted(mBundleUri);
			}
			super.run();
		}

	}

	/**
	 * Issues a watch app removal or upgrade command, waits for its result, and reports to the
	 * owner the way the transfer task does.
	 */
	@SuppressWarnings("unused")
	protected static final class ManagedRemoveWatchAppTask {

		/**
		 * Future of the issued command. It is null until run() issues the command, and the isX
		 * queries answer false while it is null.
		 */
		private Future<PebbleProtocol.AppRemoveResultCode> mFref;

		private final WeakReference<PackageInstaller> mOwnerRef;
		private final UUID mPackageUuid;
		private final boolean mRetainPreviousPackageDataOnWatch;

		/**
		 * Needs no collaborators: a non-null owner and UUID always produce a task, which is bound
		 * to op and submitted. Submission failures are reported through onFailure rather than
		 * thrown.
		 */
		public static ManagedRemoveWatchAppTask runNew(PackageInstaller ownerRef, UUID packageUuid, boolean retainPreviousPackageDataOnWatch, CurrentUninstallOperation op) {

			ManagedRemoveWatchAppTask rv = null;
			if ((ownerRef != null) && (packageUuid != null)) {

				rv = new ManagedRemoveWatchAppTask(ownerRef, packageUuid, retainPreviousPackageDataOnWatch);

				if (op != null) {
					op.setTaskRef(rv);
				}

				rv.run(PebbleApplication.AuxWorkerThreadsExecutorService());
			}

			return rv;

		}

		private ManagedRemoveWatchAppTask(PackageInstaller ownerRef, UUID packageUuid, boolean retainPreviousPackageDataOnWatch) {
			mOwnerRef = new WeakReference<PackageInstaller>(ownerRef);
			mPackageUuid = packageUuid;
			mRetainPreviousPackageDataOnWatch = retainPreviousPackageDataOnWatch;
		}

        @Override
        public String toString() {
            return toJsonString();
        }

        public synchronized String toJsonString() {
            return toJsonString(true);
        }

        public synchronized JSONObject toJson() {
            return toJson(true);
        }

        public synchronized String toJsonString(boolean noDescendingCalls) {
            try {
                return toJson(noDescendingCalls).toString();
            } catch (Exception je) {
                return Constants.EmptyJsonObjectString();
            }
        }

        public synchronized JSONObject toJson(boolean noDescendingCalls) {
            try {
                JSONObject rv = new JSONObject();
                rv.put("class", this.getClass().getCanonicalName());
                rv.put("packageUuid", (mPackageUuid == null ? "(null)" : mPackageUuid.toString()));
                rv.put("retainData", mRetainPreviousPackageDataOnWatch);
                rv.put("taskRef", (mFref == null ? "(null)" : mFref.toString()));
                if (!noDescendingCalls) {
                    if (mOwnerRef != null) {
                        PackageInstaller ref = (PackageInstaller) mOwnerRef.get();
                        if (ref != null) {
                            rv.put("via_installer", ref.toJson(true));
                        }
                    }
                }
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonObject();
            }
        }

		/**
		 * Forwarded with isFailure false. The installer treats only SUCCESS as done and judges
		 * other codes by isErrorValue().
		 */
		protected void onCompletion(PebbleProtocol.AppRemoveResultCode result) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedRemoveWatchAppTaskCompleted(mPackageUuid, mRetainPreviousPackageDataOnWatch, result, null, /*isCancelled*/ false, /*isFailure*/ false, 0);
			}

		}

		protected void onProgress(int current, int max) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedRemoveWatchAppTaskProgress(mPackageUuid, mRetainPreviousPackageDataOnWatch, current, max);
			}
		}

		protected void onStateChange(String state) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				tempRefRoot.managedRemoveWatchAppTaskStateChange(mPackageUuid, mRetainPreviousPackageDataOnWatch, state);
			}
		}

		protected void onFailure(int errorCode) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				// smells like a connection/runtime error, not just 
				// a normal queued failure
				tempRefRoot.managedRemoveWatchAppTaskCompleted(mPackageUuid, mRetainPreviousPackageDataOnWatch, null, null, /*isCancelled*/ false, /*isFailure*/ true, errorCode);
			}
		}

		protected void onFailure(Throwable exception, int errorCode) {
			PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
			if (tempRefRoot != null) {
				// smells like a connection/runtime error, not just 
				// a normal queued failure
				tempRefRoot.managedRemoveWatchAppTaskCompleted(mPackageUuid, mRetainPreviousPackageDataOnWatch, null, exception, /*isCancelled*/ false, /*isFailure*/ true, errorCode);
			}
		}

		/**
		 * Wraps the blocking run() in a Runnable for the executor. If submission throws, the
		 * failure is reported with error code -2.
		 */
		public void run(ExecutorService executorForRunningOnOtherThreads) {
			try {
				executorForRunningOnOtherThreads.execute(new Runnable() {

					@Override
					public void run() {
						ManagedRemoveWatchAppTask.this.run();
					}
				});
			} catch (Exception e) {
				onFailure(e, -2);
			}
		}

		/**
		 * Runs on an executor thread. It announces the start, issues the command, blocks on the
		 * future, and then reports exactly one outcome.
		 */
		public void run() {
			try {

				{
					// call back to manager, so it knows task is running
					PackageInstaller tempRefRoot = (PackageInstaller) mOwnerRef.get();
					if (tempRefRoot != null) {
						tempRefRoot.managedRemoveWatchAppTaskStarted(mPackageUuid, mRetainPreviousPackageDataOnWatch);
					}
				}

				// make it happen, on any thread
				if (mRetainPreviousPackageDataOnWatch) {
					// Keeping the package data selects upgradeWatchapp; otherwise removeWatchapp
					// is used.
					mFref = PebbleCommands.upgradeWatchapp(mPackageUuid);
				} else {
					mFref = PebbleCommands.removeWatchapp(mPackageUuid);
				}
				PebbleProtocol.AppRemoveResultCode result = mFref.get(); // blocks us until complete
				if (result != null) {
					onCompletion(result);
					return;
				}
			} catch (Exception e) {
				// Any exception, including an interruption or an ExecutionException from the
				// future, is reported with error code -1.
				onFailure(e, -1);
				return;
			}
			// A null result also ends as failure -1, reported without an exception.
			onFailure(-1);
		}

		/**
		 * mFref is null before the command is issued; the resulting exception is swallowed and
		 * false is returned.
		 */
		public boolean isCancelled() {
			boolean rv = false;
			try {
				rv = mFref.isCancelled();
			} catch (Exception e) {
			}
			return rv;
		}

		public boolean isDone() {
			boolean rv = false;
			try {
				rv = mFref.isDone();
			} catch (Exception e) {
			}
			return rv;
		}

		/**
		 * Running means the command was issued and is neither done nor cancelled, so this is false
		 * before the command is issued.
		 */
		public boolean isRunning() {
			boolean rv = false;
			try {
				rv = !mFref.isDone() && !mFref.isCancelled();
			} catch (Exception e) {
			}
			return rv;
		}
	}

	/**
	 * Immutable record of a finished operation: its serial, its kind and its outcome, plus the
	 * bundle Uri for installs or the package UUID for uninstalls. It round-trips through JSON by
	 * enum name.
	 */
	protected static final class History {

        @Override
        public String toString() {
            return toJsonString();
        }

        public String toJsonString() {
            return toJson().toString();
        }

        /**
         * The _ord fields are written but ignored by fromJson(), which parses names. An
         * __INVALID__ opType writes neither bundleUri nor packageUuid.
         */
        public JSONObject toJson() {
            try {
                JSONObject rv = new JSONObject();
                rv.put("class", this.getClass().getCanonicalName());
                rv.put("serial", serial);
                rv.put("opType", opType.name());
                rv.put("opType_ord", opType.ordinal());
                if (opType.equals(OpTypeE.Install)) {
                    addJsonInstallOpInfo(rv);
                } else if (
                        opType.equals(OpTypeE.UninstallComplete)
                        || opType.equals(OpTypeE.UninstallForUpgrade)
                        ) {
                    addJsonUninstallOpInfo(rv);
                }
                rv.put("descriptive", descriptive.name());
                rv.put("descriptive_ord", descriptive.ordinal());
                return rv;
            } catch (Exception je) {
                return Constants.EmptyJsonObject();
            }
        }

        private void addJsonInstallOpInfo(JSONObject jo) {
            try {
                jo.put("bundleUri", (bundleUri == null ? "" : bundleUri.toString()));
            } catch (Exception e) {}
        }

        private void addJsonUninstallOpInfo(JSONObject jo) {
            try {
                jo.put("packageUuid", (packageUuid == null ? "" : packageUuid.toString()));
            } catch (Exception e) {}
        }

        /**
         * Any parse failure, including malformed JSON text, yields null.
         */
        public static History fromJsonString(String src) {
            try {
                return fromJson(new JSONObject(src));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns null for a null source, a serial of 0, or an __INVALID__ opType or descriptive.
         * Only JSONException is caught, so an unknown enum name or a malformed UUID throws
         * IllegalArgumentException to the caller.
         */
        public static History fromJson(JSONObject src) {
            try {
                if (src == null) return null;
                long itemSerial = src.getLong("serial");
                if (itemSerial == CurrentOperation.InvalidSerial()) return null;
                else {

                    OpTypeE opType = OpTypeE.valueOf(src.getString("opType"));
                    if (opType.equals(OpTypeE.__INVALID__)) return null;
                    else {

                        Uri bundleUri = null;
                        UUID packageUuid = null;
                        // Install entries need bundleUri. Every other opType is read as an
                        // uninstall and needs packageUuid.
                        if (opType.equals(OpTypeE.Install)) {
                            bundleUri = Uri.parse(src.getString("bundleUri"));
                            if (bundleUri == null) return null;
                        } else {
                            packageUuid = UUID.fromString(src.getString("packageUuid"));
                        }

                        DescriptiveE descriptive = DescriptiveE.valueOf(src.getString("descriptive"));
                        if (descriptive.equals(DescriptiveE.__INVALID__)) return null;
                        return new History(opType, itemSerial, bundleUri, packageUuid, descriptive);

                    }
                }
            } catch (JSONException je) {
                return null;
            }
        }

        public enum OpTypeE {
            __INVALID__,            // specifies an invalid history item
            Install,                // corresponds to a finished install operation
            UninstallComplete,      // corresponds to a finished full uninstall operation
            UninstallForUpgrade,    // corresponds to a finished uninstall with data retention, done for an upgrade
        }

        public enum DescriptiveE {
            __INVALID__,        // describes an invalid history item
            CompletedNormally,  // meaning OK, operation fully completed
            Cancelled,          // meaning CANCELLED, operation did not run to completion
            ErroredOut,         // meaning an error condition occurred and processing could not complete normally
        }

        public final long serial;
        public final OpTypeE opType;
        public final DescriptiveE descriptive;

        // Only valid if opType (derived) is Install
        public final Uri bundleUri;

        // Only valid if some kind of UninstallX opType (derived)
        public final UUID packageUuid;

        public History(OpTypeE optype, long opSerial, Uri opBundleUri, UUID packageuuid, DescriptiveE whatHappened) {
            serial = opSerial;
            bundleUri = opBundleUri;
            packageUuid = packageuuid;
            opType = optype;
            descriptive = whatHappened;
        }

        /**
         * A null operation gives an __INVALID__ record with serial 0, which fromJson() would
         * reject if it were serialized and read back.
         */
        public History(CurrentInstallOperation fromOp, DescriptiveE whatHappened) {
            if (fromOp == null) {
                opType = OpTypeE.__INVALID__;
                serial = 0;
                bundleUri = null;
                packageUuid = null;
                descriptive = DescriptiveE.__INVALID__;
            } else {
                opType = OpTypeE.Install;
                serial = fromOp.serial;
                bundleUri = fromOp.bundleUri;
                packageUuid = null;
                descriptive = whatHappened;
            }
        }

        public History(CurrentUninstallOperation fromOp, DescriptiveE whatHappened) {
            if (fromOp == null) {
                opType = OpTypeE.__INVALID__;
                serial = 0;
                bundleUri = null;
                packageUuid = null;
                descriptive = DescriptiveE.__INVALID__;
            } else {
                // retainOldPackageData chooses UninstallForUpgrade over UninstallComplete.
                opType = (fromOp.retainOldPackageData ? OpTypeE.UninstallForUpgrade : OpTypeE.UninstallComplete);
                serial = fromOp.serial;
                bundleUri = null;
                packageUuid = fromOp.packageUuid;
                descriptive = whatHappened;
            }
        }

	}

	/**
	 * Static, so every installer instance shares one history regardless of device. The methods
	 * here synchronize on the map itself.
	 */
	protected static final Map<Long, History> mPackageTaskHistory = new HashMap<Long, History>();

	public boolean qHistoryDone(long serial) {
		return didTaskComplete(serial, /* only successful completions */ true);
	}

	/**
	 * With onlySuccessfulCompletions true, only a CompletedNormally entry counts; with false, any
	 * recorded outcome does. A serial with no entry, such as one whose operation is still running,
	 * gives false.
	 */
	protected boolean didTaskComplete(long serial, boolean onlySuccessfulCompletions) {

		synchronized (mPackageTaskHistory) {
			History rv = mPackageTaskHistory.get(serial);
			return ((rv == null) ? false : (onlySuccessfulCompletions ? rv.descriptive.equals(History.DescriptiveE.CompletedNormally) : true));
		}
	}

	/**
	 * Removing a serial that has no entry does nothing.
	 */
	public void clear(long serial) {
		synchronized (mPackageTaskHistory) {
			mPackageTaskHistory.remove(Long.valueOf(serial));
		}
	}

	public void clearAll() {
		synchronized (mPackageTaskHistory) {
			mPackageTaskHistory.clear();
		}
	}

	/**
	 * Entries are keyed by serial, so recording the same operation again replaces the earlier
	 * outcome. Any other CurrentOperation subclass is ignored.
	 */
	public void recordAsCompleted(CurrentOperation op) {
		if (op == null) return;
		synchronized (mPackageTaskHistory) {
			if (op instanceof CurrentInstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentInstallOperation)op, History.DescriptiveE.CompletedNormally));
			}
			else if (op instanceof CurrentUninstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentUninstallOperation)op, History.DescriptiveE.CompletedNormally));
			}
		}
	}

	public void recordAsCancelled(CurrentOperation op) {
		if (op == null) return;
		synchronized (mPackageTaskHistory) {
			if (op instanceof CurrentInstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentInstallOperation)op, History.DescriptiveE.Cancelled));
			}
			else if (op instanceof CurrentUninstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentUninstallOperation)op, History.DescriptiveE.Cancelled));
			}
		}
	}

	public void recordAsErroredOut(CurrentOperation op) {
		if (op == null) return;
		synchronized (mPackageTaskHistory) {
			if (op instanceof CurrentInstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentInstallOperation)op, History.DescriptiveE.ErroredOut));
			}
			if (op instanceof CurrentUninstallOperation) {
				mPackageTaskHistory.put(op.serial, new History((CurrentUninstallOperation)op, History.DescriptiveE.ErroredOut));
			}
		}
	}

	/**
	 * Returns null when serialization fails.
	 */
	public static String serializeToStringPackageTaskHistory(String forMyDevice, Map<Long, History> map) {
		try {
			return serializeToJsonPackageTaskHistory(forMyDevice, map).toString();
		} catch (Exception je) {
			return null;
		}
	}

	public String serializeToStringPackageTaskHistory() {
		return serializeToStringPackageTaskHistory(mForDevice, mPackageTaskHistory);
	}

	/**
	 * The JSON has three keys: class holds the map's class name, for_device the given key, and map
	 * an object keyed by each serial in decimal. For example, serial -9223372036854775807 is
	 * stored under the key "-9223372036854775807". The map is locked while its entries are copied,
	 * and any failure returns null.
	 */
	public static JSONObject serializeToJsonPackageTaskHistory(String forMyDevice, Map<Long, History> map) {
		try {
			JSONObject rv = new JSONObject();
			rv.put("class", (map.getClass()).getCanonicalName());
			rv.put("for_device", forMyDevice);
			JSONObject mapInnerObject = new JSONObject();
			synchronized (map) {
				for (Entry<Long, History> entry : map.entrySet()) {
					mapInnerObject.put(""+entry.getKey().longValue(), entry.getValue().toJson());
				}
			}
			rv.put("map", mapInnerObject);
			return rv;
		} catch (Exception e) {
		}
		return null;
	}

	public JSONObject serializeToJsonPackageTaskHistory() {
		return serializeToJsonPackageTaskHistory(mForDevice, mPackageTaskHistory);
	}

	public static Map<Long, History> fromStringRecreatePackageTaskHistory(String src) {
		return fromJsonStringRecreatePackageTaskHistory(src);
	}

	public static Map<Long, History> fromJsonStringRecreatePackageTaskHistory(String src) {
		try {
			return fromJsonRecreatePackageTaskHistory(new JSONObject(src));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a fresh map and leaves the live one untouched. An entry is skipped on its own when
	 * its key is not a decimal long or its value fails History.fromJson(). Only a problem with the
	 * root or the map key makes the whole result null.
	 */
	public static Map<Long, History> fromJsonRecreatePackageTaskHistory(JSONObject src) {
		try {
			Map<Long, History> rv = new HashMap<Long, History>();
			JSONObject mapInnerObject = src.getJSONObject("map");
			// getJSONObject throws for a missing key, so that case ends in the outer catch.
			if (mapInnerObject == null) return null;
			Iterator<String> it = mapInnerObject.keys();
			String key;
			Long actualLongSerialKey;
			while (it.hasNext()) {
				try {
					key = it.next();
					if (key != null) {
						actualLongSerialKey = Long.parseLong(key, 10);
						if (actualLongSerialKey != null) {
							JSONObject serializedHistoryValue = (JSONObject) mapInnerObject.optJSONObject(key);
							History h = History.fromJson(serializedHistoryValue);
							if (h != null) {
								// Reachable only when two distinct keys parse to the same number,
								// such as "5" and "05"; the entry read later wins.
								if (rv.containsKey(actualLongSerialKey)) {
									DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "fromJsonRecreatePackageTaskHistory: duplicate serial "+actualLongSerialKey+" detected. The older entry is about to be overwritten");
								}
								rv.put(actualLongSerialKey, h);				
							}
						}
					}
				} catch (Exception parseSerialOrRebuildHistoryItemEx) {
					// Don't fail the entire restoration operation if one is wrong
					// in the data in storage
				}
			}
			return rv;
		} catch (Exception mainEx) {
			// only occurs if the root object is botched, or 
			// if the "map" key cannot be found
		}
		return null;
	}

	/**
	 * Saved as a string, using this class's canonical name as the preference key. Holding the map
	 * lock during serialization keeps the saved text consistent with the map.
	 */
	public boolean savePackageTaskHistory() {
		try {
			synchronized (mPackageTaskHistory) {
				PebblePreferences.pebblePreferences().setStringData(this.getClass().getCanonicalName(), 
						serializeToStringPackageTaskHistory());
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the same preference key. When nothing is stored, the null default fails to parse, so
	 * false is returned and the map is untouched. On success, the restored entries replace every
	 * current entry for all installers.
	 */
	public boolean restorePackageTaskHistory() {
		try {
			Map<Long, History> rv = fromStringRecreatePackageTaskHistory(PebblePreferences.pebblePreferences().
					getStringData(this.getClass().getCanonicalName(), null));
			if (rv != null) {
				synchronized (mPackageTaskHistory) {
					// Remove existing entries before putting in the restored ones
					mPackageTaskHistory.clear();
					mPackageTaskHistory.putAll(rv);
				}
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	public PebblePreferences installerRelativePebblePreferencesRef() {
		return PebblePreferences.pebblePreferences();
	}

	public PebbleSysLog installerRelativePebbleSysLog() {
		return PebbleModule.providePebbleSysLog();
	}

	public Context installerRelativeContextForTransferTasks() {
		return PebbleApplication.getAppContext();
	}

	/**
	 * Creates a screen-dim wake lock with a bulk-transfer tag. Any failure returns null, and
	 * runNew() then refuses to start the install.
	 */
	public WakeLock installerRelativePowerManagerWakeLock() {
        WakeLock lock = null;
        try {
            PowerManager pMgr = (PowerManager) PebbleApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            lock = pMgr.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK,
                            "pebbleBulkTransfer");
        } catch (Exception e) { }
        return lock;
	}

    private static String bundleUriToStringSafe(Uri bundleUri) {
        return (bundleUri == null ? "" : bundleUri.toString());
    }

    private static String packageUuidToStringSafe(UUID packageUuid) {
        return (packageUuid == null ? "" : packageUuid.toString());
    }

    /**
     * Runs on the executor thread as the transfer begins. It makes sure the monitor timer is
     * scheduled, then announces the start as 0 of 100 if the current operation is an install.
     */
    private void managerBundleTransferTaskStarted(Uri bundleUri) {
		startGlobalMonitorTimerIfNecessary();
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managerBundleTransferTaskStarted : [" + bundleUriToStringSafe(bundleUri) + "]");
		CurrentInstallOperation op = currentOpTryExclusiveCheckoutAsInstallOp();
		if (op == null) {
			return;
		}

		propagateInstallStatusToRegistrants(
				bundleUri, op.serial, /* install_started */ true, /* doneOk */ false, /* doneCancelled */ false,
				/* doneError */ false, /* doneErrorCode */ 0, /* progressV */ 0, /* progressMax */ 100);

		currentOpExclusiveRelease(op);
	}

	private void managedBundleTransferTaskStateChange(Uri bundleUri, String state) {
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedBundleTransferTaskStateChange : ["+bundleUriToStringSafe(bundleUri)+"] , "+
				(state == null ? "{}" : "{"+state+"}"));
	}

	private void managedBundleTransferTaskBundleDownloaded(PebbleBundleFile bundleFile) {
		CurrentInstallOperation op = currentOpTryExclusiveCheckoutAsInstallOp();
		if (op == null) {
			return;
		}

		propagateBundleDownloadedStatusToRegistrants(bundleFile);
		currentOpExclusiveRelease(op);
	}

	/**
	 * Progress is forwarded only while an install operation is current. current and max pass
	 * through unchanged.
	 */
	private void managedBundleTransferTaskProgress(Uri bundleUri, int current, int max) {
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedBundleTransferTaskProgress : ["+bundleUriToStringSafe(bundleUri)+"] , current "+current+" max "+max);
		CurrentInstallOperation op = currentOpTryExclusiveCheckoutAsInstallOp();
		if (op == null) {
			return;
		}

		propagateInstallStatusToRegistrants(
				bundleUri, op.serial, /* install_started */ false, /* doneOk */ false, /* doneCancelled */ false,
				/* doneError */ false, /* doneErrorCode */ 0, /* progressV */ current, /* progressMax */ max);

		currentOpExclusiveRelease(op);
	}

	/**
	 * Final step for an install, reached from a real task callback or from one the monitor
	 * triggered. It classifies the outcome, records it in the history, reports 100 of 100 to
	 * sinks, and clears the current operation so a new request can start.
	 */
	private void managedBundleTransferTaskCompleted(Uri bundleUri, Constants.BundleLoadResult result, Throwable exception, boolean isCancelled, boolean isFailure, int errorCode) {
		String logString;
		if (isFailure) {
			logString = "error: " + errorCode;
		} else {
			logString = "result = "+(result == null ? "null" : result.toString())
                    +" , cancelled = "+isCancelled;
		}
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedBundleTransferTaskCompleted : ["+bundleUriToStringSafe(bundleUri)+"] , "+
				logString);

		// onFailure() reports without a result
		if (result == null) result = BundleLoadResult.UNKNOWN_ERROR;

		// Example: onFailure(7) arrives with a null result, which became UNKNOWN_ERROR. doneOk and
		// doneCancelled are false, isFailure makes doneError true, and the code stays 7. An OK
		// result counts as success even when isCancelled is set.
		final boolean doneOk = result.equals(BundleLoadResult.OK);
		final boolean doneCancelled = (doneOk) ? false : (isCancelled || result.equals(BundleLoadResult.CANCELLED));
		int effectiveErrorCode = errorCode;
		final boolean doneError = (doneOk || doneCancelled) ? false : (isFailure || result.isErrorValue());
		// When no explicit code was given, the result's ordinal is used as the error code.
		if (doneError) {
			if (errorCode != 0) {
				effectiveErrorCode = errorCode;
			} else {
				effectiveErrorCode = result.ordinal();
			}
		}

		// If the current operation is gone or is an uninstall, the outcome is only logged above;
		// it is neither recorded nor sent to sinks.
		CurrentInstallOperation op = currentOpTryExclusiveCheckoutAsInstallOp();
		if (op == null) {
			return;
		}

		op.setSignalSentDone();
		if (doneOk) {
			op.setSignalSentDone();
			recordAsCompleted(op);
		} else if (doneCancelled) {
			op.setSignalSentCancelled();
			recordAsCancelled(op);
		} else if (doneError) {
			op.setSignalSentDone();
			recordAsErroredOut(op);
		}

		// triggered when the install task completes, no matter 
		// what the status; when doneOk is true, the operation
		// is regarded as successful
		propagateInstallStatusToRegistrants(
				bundleUri, op.serial, /* install_started */ false, /* doneOk */ doneOk, /* doneCancelled */ doneCancelled, 
				/* doneError */ doneError, effectiveErrorCode, /* progressV */ 100, /* progressMax */ 100);

		// Released first, then cleared under a fresh lock. When the monitor triggered this call,
		// its own checkout is still held and the monitor releases it afterwards.
		currentOpExclusiveRelease(op);
		currentOpExclusiveClear();
	}

	/**
	 * Only logs; the log text reuses the completion label.
	 */
	private void managedRemoveWatchAppTaskStateChange(UUID packageUuid, boolean retainPreviousPackageDataOnWatch, String state) {
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedRemoveWatchAppTaskCompleted : ["+packageUuidToStringSafe(packageUuid)+"] , "+
				(state == null ? "{}" : "{"+state+"}"));		
	}

	/**
	 * Progress reaches uninstall sinks only while an uninstall operation is current.
	 */
	private void managedRemoveWatchAppTaskProgress(UUID packageUuid, boolean retainPreviousPackageDataOnWatch, int current, int max) {
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedRemoveWatchAppTaskCompleted : ["+packageUuidToStringSafe(packageUuid)+"] , current "+current+" max "+max);
		CurrentUninstallOperation op = currentOpTryExclusiveCheckoutAsUninstallOp();
		if (op == null) {
			return;
		}

		propagateUninstallStatusToRegistrants(
				packageUuid, op.serial, /* started */ false, /* doneOk */ false,
				/* doneError */ false, /* doneErrorCode */ 0, /* progressV */ current, /* progressMax */ max);

		currentOpExclusiveRelease(op);
	}

	/**
	 * Announces the start as 0 of 100. Its checkout waits until uninstall() has released the lock.
	 */
	private void managedRemoveWatchAppTaskStarted(UUID packageUuid, boolean retainPreviousPackageDataOnWatch) {
		DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedRemoveWatchAppTaskCompleted : ["+packageUuidToStringSafe(packageUuid)+"]");
		CurrentUninstallOperation op = currentOpTryExclusiveCheckoutAsUninstallOp();
		if (op == null) {
			return;
		}

		propagateUninstallStatusToRegistrants(
				packageUuid, op.serial, /* started */ true, /* doneOk */ false,
				/* doneError */ false, /* doneErrorCode */ 0, /* progressV */ 0, /* progressMax */ 100);

		currentOpExclusiveRelease(op);
	}

	/**
	 * Counterpart of managedBundleTransferTaskCompleted() for uninstalls: only SUCCESS is done,
	 * and a null result becomes GENERAL_FAILURE. When no code was given, the result's ordinal is
	 * used as the error code.
	 */
	private void managedRemoveWatchAppTaskCompleted(UUID packageUuid, boolean retainPreviousPackageDataOnWatch, PebbleProtocol.AppRemoveResultCode result, Throwable exception, boolean isCancelled, boolean isFailure, int errorCode) {
        String logString;
        if (isFailure) {
            logString = "error: " + errorCode;
        } else {
            logString = "result = "+(result == null ? "null" : result.toString())
                    +" , cancelled = "+isCancelled;
        }
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.PACKAGES, "managedRemoveWatchAppTaskCompleted : ["+packageUuidToStringSafe(packageUuid)+"] , "+
                logString);

		// onFailure() reports without a result
		if (result == null) result = PebbleProtocol.AppRemoveResultCode.GENERAL_FAILURE;

		final boolean doneOk = result.equals(PebbleProtocol.AppRemoveResultCode.SUCCESS);
		final boolean doneCancelled = (doneOk) ? false : isCancelled;
		int effectiveErrorCode = errorCode;
		final boolean doneError = (doneOk || doneCancelled) ? false : (isFailure || result.isErrorValue());
		if (doneError) {
			if (errorCode != 0) {
				effectiveErrorCode = errorCode;
			} else {
				effectiveErrorCode = result.ordinal();
			}
		}

		// With no uninstall operation current, nothing is recorded or sent.
		CurrentUninstallOperation op = currentOpTryExclusiveCheckoutAsUninstallOp();
		if (op == null) {
			return;
		}

		// triggered when the uninstall task completes, no matter 
		// what the status; when doneOk is true, the operation
		// is regarded as successful
		if (doneOk) {
			recordAsCompleted(op);
		} else if (doneCancelled) {
			recordAsCancelled(op);
		} else if (doneError) {
			recordAsErroredOut(op);
		}
		propagateUninstallStatusToRegistrants(
				packageUuid, op.serial, /* started */ false, /* doneOk */ doneOk, /* doneError */ doneError, effectiveErrorCode, /* progressV */ 100, /* progressMax */ 100);

		// Released and then cleared, which frees the installer for the next request.
		currentOpExclusiveRelease(op);
		currentOpExclusiveClear();
	}

	/**
	 * Callbacks arrive on the thread that reported the event: an executor worker, or the monitor's
	 * timer thread for triggered signals.
	 */
	public static interface InstallStatusSinkI {

        public void installQueued(Uri bundleUri, long serial);
        public void installStarted(Uri bundleUri, long serial);
        public void bundleFileParsed(PebbleBundleFile bundleFile);
        public void installProgress(Uri bundleUri, long serial, int progressV, int progressMax, InstallStatusMilestoneE milestone, int errorCode);

	}

	/**
	 * The install broadcasts in this class send Progress, Normal, Cancelled or UnspecifiedError.
	 */
	public static enum InstallStatusMilestoneE {
		__INVALID__,

		Progress,
		Normal,
		Stalled,
		Cancelled,
		UnspecifiedError,

        ;


        /**
         * __INVALID__, Stalled and UnspecifiedError are errors. Cancelled is a non-success but not
         * an error, Normal alone is success, and Progress is none of these.
         */
        public boolean isError() {
            return ((this == __INVALID__
                    || this == Stalled
                    || this == UnspecifiedError
                    ));
        }

        public boolean isNonSuccess() {
            return isError() || (this == Cancelled);
        }

        public boolean isSuccess() {
            return this == InstallStatusMilestoneE.Normal;
        }

        ;
	}

	public static interface UninstallStatusSinkI {
        public void uninstallQueued(UUID packageUuid, long serial);
        public void uninstallStarted(UUID packageUuid, long serial);
        public void uninstallProgress(UUID packageUuid, long serial, int progressV, int progressMax, UninstallStatusMilestoneE milestone);
	}

	/**
	 * Uninstall sinks get Progress, Normal or UnspecifiedError. There is no cancelled milestone.
	 */
	public static enum UninstallStatusMilestoneE {
		__INVALID__,

		Progress,
		Normal,
		UnspecifiedError;

	}

	/**
     * We pick 'API' style class names on package installer types to make
     * it more synactically obvious as to what they are related to
	 *
	 */
	public static enum InstallOriginatedE {
		__INVALID__,
		/**
		 * Unspecified is the default origin and does not count as sideload.
		 */
		Unspecified,
		DeveloperConnection,
		PebbleCommander,
		LaunchLink,
	}

    /**
     * We pick 'API' style class names on package installer types to make
     * it more syntactically obvious as to what they are related to
     *
     */
    public static class InstallInitResult {

        /**
         * install() returns Started, BadParameters, Conflicting or UnspecifiedError.
         */
        public static enum InstallInitResultE {
            __INVALID__,

            Started,
            BadParameters,
            Conflicting,

            ConnectionError,
            UnspecifiedError,

            ;

        }

        /**
         * This is 0, the same as CurrentOperation's invalid serial. Every factory result other
         * than Started carries it.
         */
        public static final long InvalidOperationSerialV = CurrentOperation.InvalidSerial();
        public static long InvalidOperationSerial() {
            return InvalidOperationSerialV;
        }

        public final InstallInitResultE installOperationResult;
        public final long installOperationSerial;

        /**
         * The default result is __INVALID__ with serial 0, so qSuccess() is false.
         */
        public InstallInitResult() {
            installOperationResult = InstallInitResultE.__INVALID__;
            installOperationSerial = InvalidOperationSerialV;
        }

        public InstallInitResult(InstallInitResultE result, long serial) {
            installOperationResult = result;
            installOperationSerial = serial;
        }

        /**
         * Only Started counts as success.
         */
        public boolean qSuccess() {
            return installOperationResult.equals(InstallInitResultE.Started);
        }

        public static InstallInitResult Started(long serial) {
            return new InstallInitResult(InstallInitResultE.Started, serial);
        }

        public static InstallInitResult BadParameters() {
            return new InstallInitResult(InstallInitResultE.BadParameters, InvalidOperationSerialV);
        }

        public static InstallInitResult Conflicting() {
            return new InstallInitResult(InstallInitResultE.Conflicting, InvalidOperationSerialV);
        }

        public static InstallInitResult ConnectionError() {
            return new InstallInitResult(InstallInitResultE.ConnectionError, InvalidOperationSerialV);
        }

        public static InstallInitResult UnspecifiedError() {
            return new InstallInitResult(InstallInitResultE.UnspecifiedError, InvalidOperationSerialV);
        }

        ;

    };

    /**
     * We pick 'API' style class names on package installer types to make
     * it more syntactically obvious as to what they are related to
     *
     */
    public static class UninstallInitResult {

        public static enum UninstallInitResultE {
            __INVALID__,

            Started,
            BadParameters,
            Conflicting,

            ConnectionError,
            UnspecifiedError,

            ;

        }

        public static final long InvalidOperationSerialV = CurrentOperation.InvalidSerial();
        public static long InvalidOperationSerial() {
            return InvalidOperationSerialV;
        }

        public final UninstallInitResultE uninstallOperationResult;
        public final long uninstallOperationSerial;

        public UninstallInitResult() {
            uninstallOperationResult = UninstallInitResultE.__INVALID__;
            uninstallOperationSerial = InvalidOperationSerialV;
        }

        public UninstallInitResult(UninstallInitResultE result, long serial) {
            uninstallOperationResult = result;
            uninstallOperationSerial = serial;
        }

        public boolean qSuccess() {
            return uninstallOperationResult.equals(UninstallInitResultE.Started);
        }

        public static UninstallInitResult Started(long serial) {
            return new UninstallInitResult(UninstallInitResultE.Started, serial);
        }

        public static UninstallInitResult BadParameters() {
            return new UninstallInitResult(UninstallInitResultE.BadParameters, InvalidOperationSerialV);
        }

        public static UninstallInitResult Conflicting() {
            return new UninstallInitResult(UninstallInitResultE.Conflicting, InvalidOperationSerialV);
        }

        public static UninstallInitResult ConnectionError() {
            return new UninstallInitResult(UninstallInitResultE.ConnectionError, InvalidOperationSerialV);
        }

        public static UninstallInitResult UnspecifiedError() {
            return new UninstallInitResult(UninstallInitResultE.UnspecifiedError, InvalidOperationSerialV);
        }

        ;

    };

}
