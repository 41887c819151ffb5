/*
 * Tracks Bluetooth power and discovery state in one shared finite-state machine and uses it to
 * decide whether power and scan requests may go ahead. Each attempt method feeds an action into a
 * HandcrankFSM, whose transitions are wired once in the constructor, and reports success by
 * checking the state it lands in. Callbacks from BluetoothSystemReceiver either force transitional
 * states or re-derive the state from BluetoothAdapter. A basic scan started through findPebbles
 * arms a one-shot timer that later cranks a cancel, and its delay cycles through a fixed list.
 * Most entry points are synchronized on the single instance.
 */
package com.elmetor.android.discovery.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import com.elmetor.android.AppConfig;
import com.elmetor.android.comm.PebbleBluetoothAdapter;
import com.elmetor.android.discovery.PebbleDeviceSearchResults;
import com.elmetor.android.interfaces.IBluetoothDiscoveryListener;
import com.elmetor.android.interfaces.IBluetoothStateListener;
import com.elmetor.android.receivers.BluetoothSystemReceiver;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HandcrankFSM;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces so the receiver can deliver power and discovery events
 * straight to this object.
 */
public final class BTDiscoveryControl implements IBluetoothStateListener, IBluetoothDiscoveryListener {
	
	/**
	 * States and actions are registered with the machine by their enum ordinals, so the enums and
	 * the machine must stay in step.
	 */
	private HandcrankFSM mInternalFsm;
	
	private Timer debugLogTimer;
	
	private Timer scanTimeoutTimer;


    /**
     * Timeout delays in milliseconds; each armed scan timeout takes the next entry and wraps
     * around.
     */
    private static final int[] scanTimeoutIntervals = new int[]{
            20000, 40000, 50000, 60000
    };

	/**
	 * Created after scanTimeoutIntervals, which the instance fields use.
	 */
	private static BTDiscoveryControl sInstance = new BTDiscoveryControl();

    /**
     * The current index into the scan timeout intervals
     */
    private int mScanTimeoutIdx = scanTimeoutIntervals.length - 1;


    /**
     * A shared timer.
     */
    public final Timer mTimeoutTimer = new Timer();

	
	public synchronized boolean attemptTurningBluetoothOn() {
		// REQUEST_ON is wired only as a self-loop on BTHW_OFF, so this returns true only when the
		// state after cranking is BTHW_OFF.
		STATE newState = crank(ACTION.REQUEST_ON);
		boolean retval = false;
		switch(newState){
		case BTHW_OFF:
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 
	}

	public synchronized boolean attemptTurningBluetoothOff() {
		// REQUEST_OFF is wired only as a self-loop on BTHW_ON_AND_IDLE; any of the three listed
		// resulting states counts as success.
		STATE newState = crank(ACTION.REQUEST_OFF);
		boolean retval = false;
		switch(newState){
		case BTHW_OFF:
		case BTHW_ON_AND_IDLE:
		case BTHW_TURNING_OFF:
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 

	}
	
	public synchronized boolean attemptStartingBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Attempting to start basic BT scan");
		// BASIC_SCAN_REQUESTED is reachable only from BTHW_ON_AND_IDLE; starting the adapter's
		// discovery is left to the caller (see findPebbles).
		STATE newState = crank(ACTION.REQUEST_BASIC_SCAN);
		boolean retval = false;
		switch(newState){
		case BASIC_SCAN_REQUESTED:
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 

	}
	public synchronized boolean attemptCancellingBasicScan() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Attempting to cancel basic BT scan");
		// CANCEL_BASIC_SCAN is wired only from BASIC_SCAN_RUNNING, and the adapter's discovery is
		// cancelled only when that transition lands. The scan timeout task also calls this from
		// its own timer thread.
		STATE newState = crank(ACTION.CANCEL_BASIC_SCAN);
		boolean retval = false;
		switch(newState){
		case BASIC_SCAN_CANCELLED:
			PebbleBluetoothAdapter.cancelDiscovery();
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 

	}
	
	
	public synchronized boolean attemptStartingSdpScan() {
		STATE newState = crank(ACTION.REQUEST_SDP_SCAN);
		boolean retval = false;
		switch(newState){
		case SDP_SCAN_REQUESTED:
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 

	}
	public synchronized boolean attemptCancellingSdpScan() {
		// Wired only from SDP_SCAN_RUNNING; success here does not touch the adapter.
		STATE newState = crank(ACTION.CANCEL_SDP_SCAN);
		boolean retval = false;
		switch(newState){
		case SDP_SCAN_CANCELLED:
			retval=true;
			break;
		default:
            retval = false;
            break;
		}
		return retval; 
	}

	
	public synchronized boolean attemptConnection() {
		return true;
	}
	
	
	private void restartDebugTimer() {
	}
	
	private enum STATE {
		BTHW_OFF 				,
		BTHW_ON_AND_IDLE 		,
		BTHW_TURNING_OFF 		,
		BTHW_TURNING_ON			,
		BASIC_SCAN_REQUESTED 	,
		BASIC_SCAN_RUNNING   	,
		BASIC_SCAN_CANCELLED 	,
		SDP_SCAN_REQUESTED 		,
		SDP_SCAN_RUNNING   		,
		SDP_SCAN_CANCELLED 		,
		CONNECTION_REQUESTED 	,
	}
	
	private enum ACTION {
		REQUEST_ON				,
		REQUEST_OFF  			,
		REQUEST_BASIC_SCAN 		,
		CANCEL_BASIC_SCAN 		,
		REQUEST_SDP_SCAN 		,
		CANCEL_SDP_SCAN 		,
	}
	
	
	
	private BTDiscoveryControl(){
		
		this.mInternalFsm = new HandcrankFSM();
		// Every state must be created before connectStates can refer to it.
		for(STATE s : STATE.values()){
			mInternalFsm.createNewState(s.ordinal());
		}
		
		connectStates(ACTION.REQUEST_ON, STATE.BTHW_OFF, STATE.BTHW_OFF);
		connectStates(ACTION.REQUEST_OFF, STATE.BTHW_ON_AND_IDLE, STATE.BTHW_ON_AND_IDLE);
		connectStates(ACTION.REQUEST_BASIC_SCAN, STATE.BTHW_ON_AND_IDLE, STATE.BASIC_SCAN_REQUESTED);
		connectStates(ACTION.REQUEST_SDP_SCAN, STATE.BTHW_ON_AND_IDLE, STATE.SDP_SCAN_REQUESTED);
		connectStates(ACTION.CANCEL_BASIC_SCAN, STATE.BASIC_SCAN_RUNNING, STATE.BASIC_SCAN_CANCELLED);
		connectStates(ACTION.CANCEL_SDP_SCAN, STATE.SDP_SCAN_RUNNING, STATE.SDP_SCAN_CANCELLED);
		
		// Takes the initial state from the live adapter rather than assuming one.
		synchronizeFsmWithSystemState();
	}
	
	
    /**
     * The index starts at length-1 (3), so the first call gives (3+1)%4=0, which is 20000 ms.
     * Later calls give 40000, 50000 and 60000, then wrap back to 20000.
     */
    private int scanTimeout() {
        this.mScanTimeoutIdx = (++this.mScanTimeoutIdx) % scanTimeoutIntervals.length;
        return scanTimeoutIntervals[this.mScanTimeoutIdx];
    }

    private void restartScanTimeoutTimer() {
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Resetting BT scan timeout interval index");
        if (scanTimeoutTimer != null) {
            DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "Cancelling in-use timer");
            // Cancelling the old Timer drops its pending task, so an earlier scan's timeout cannot
            // fire after a new one is armed.
            scanTimeoutTimer.cancel();
            scanTimeoutTimer.purge();
        }

        final int scanTimeoutV = scanTimeout();
        this.scanTimeoutTimer = new Timer();
        // The task runs on the new Timer's own thread. Because attemptCancellingBasicScan is
        // synchronized, it is serialized with the event methods.
        this.scanTimeoutTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                attemptCancellingBasicScan();
            }
        }, scanTimeoutV);
    }
	

	public synchronized void eventOnResume(){
		restartDebugTimer();
		synchronizeFsmWithSystemState();
	}
	
	private synchronized void synchronizeFsmWithSystemState() {
		// A machine with no current state starts at BTHW_OFF, so later steps always have a state
		// to work from.
		if(mInternalFsm.currentState() == null)
			mInternalFsm.forceToState(STATE.BTHW_OFF.ordinal());

		// Locks the shared adapter wrapper so this re-derivation does not interleave with other
		// code holding the same lock.
		synchronized (PebbleBluetoothAdapter.INSTANCE) {
			final BluetoothAdapter btAdapt;
			try {
				btAdapt = BluetoothAdapter.getDefaultAdapter();
			} catch (NullPointerException e) {
				return;
			}

			// getDefaultAdapter returns null on hardware without Bluetooth; in that case the state
			// is left unchanged.
			if(btAdapt != null) {
				if(!btAdapt.isEnabled()) {
					mInternalFsm.forceToState(STATE.BTHW_OFF.ordinal());
				} else {
					// Moves to ON_AND_IDLE first and upgrades to BASIC_SCAN_RUNNING only while
					// discovering. SDP states are never restored here, so an SDP state is
					// overwritten.
					mInternalFsm.forceToState(STATE.BTHW_ON_AND_IDLE.ordinal());
					if(btAdapt.isDiscovering()) {
						mInternalFsm.forceToState(STATE.BASIC_SCAN_RUNNING.ordinal());
					}
				}
			}
		}

	}
	
	
	/**
	 * Works on the singleton's field. Setting it to null marks that no timer is held.
	 */
	private synchronized void killDebugTimer(){
		if(sInstance != null && sInstance.debugLogTimer != null) {
			sInstance.debugLogTimer.cancel();
			sInstance.debugLogTimer.purge();
			sInstance.debugLogTimer = null;
		}
	}
	/**
	 * Called when a scan ends, so a timeout armed for that scan cannot later crank a cancel.
	 */
	private synchronized void killScanTimeoutTimer(){
		if(sInstance != null && sInstance.scanTimeoutTimer != null){
			sInstance.scanTimeoutTimer.cancel();
			sInstance.scanTimeoutTimer.purge();
			sInstance.scanTimeoutTimer = null;
		}
	}
	
	public synchronized void eventOnDestroy(){
		killDebugTimer();
		killScanTimeoutTimer();
	}
	
	public synchronized void eventBluetoothTurningOn(){
		// Transitional states are forced directly without consulting the adapter; the later on/off
		// events re-derive the settled state.
		mInternalFsm.forceToState(STATE.BTHW_TURNING_ON.ordinal());
	}
	public synchronized void eventBluetoothTurningOff(){
		mInternalFsm.forceToState(STATE.BTHW_TURNING_OFF.ordinal());
	}
	public synchronized void eventBluetoothOn(){
		synchronizeFsmWithSystemState();
	}
	public synchronized void eventBluetoothOff(){
		synchronizeFsmWithSystemState();
	}
	public synchronized void eventBasicScanStarted(){
		// Re-syncing should yield BASIC_SCAN_RUNNING while the adapter discovers, which is the
		// only origin the timeout's cancel action is wired from.
		synchronizeFsmWithSystemState();
		
		restartScanTimeoutTimer();
		
	}
	public synchronized void eventBasicScanEnded(){
		synchronizeFsmWithSystemState();
		
		killScanTimeoutTimer();
	}
	
	
	private STATE crank(ACTION transition){
		// Converts the returned state ordinal back to the enum by indexing STATE.values().
		Integer sid = mInternalFsm.crank(transition.ordinal());
		return STATE.values()[sid];
	}
	
	private void connectStates(ACTION transition, STATE origin, STATE target){
		mInternalFsm.connectStates(transition.ordinal(), origin.ordinal(), target.ordinal());
	}
	
	public static BTDiscoveryControl systemInstance(){
		return sInstance;
	}

	
	public synchronized void connectBluetoothSystemReceiver(BluetoothSystemReceiver btSystemReceiver){
        DebugUtils.debugLogDomain(AppConfig.DebugDomain.BT, "connecting to new btsystemreceiver");
		synchronizeFsmWithSystemState();
		restartDebugTimer();
		// Registration uses static methods of BluetoothSystemReceiver, which route the callbacks
		// below into the event methods.
		BluetoothSystemReceiver.attachDirectRefStatefListener(this);
		BluetoothSystemReceiver.attachDirectRefDiscoveryListener(this);
	}


	@Override
	public void onEntGotNewlyReportedUuid(BTEntity ent, ParcelUuid uuid) {
		
	}


	@Override
	public void onEntDiscovered(BTEntity ent) {
        // Forwards each discovered entity to the shared search results.
        PebbleDeviceSearchResults.systemInstance().reportNewPebble(ent);
		
	}


	@Override
	public void onStartedBasicScan() {
        eventBasicScanStarted();

	}


	@Override
	public void onFinishedBasicScan() {
		eventBasicScanEnded();
	}







	@Override
	public void bluetoothIsOff() {
		eventBluetoothOff();		
	}






    @Override
    public void bluetoothIsOn() {
        eventBluetoothOn();
    }



    @Override
	public void bluetoothIsChangingStateOff2On() {
		eventBluetoothTurningOn();
	}







	@Override
	public void bluetoothIsChangingStateOn2Off() {
        eventBluetoothTurningOff();
	}


	public void findPebbles(){
		// Re-syncing first lets the BASIC_SCAN_REQUESTED transition succeed whenever the adapter
		// is actually on and idle. Discovery starts only when that transition lands.
		synchronizeFsmWithSystemState();
		if(attemptStartingBasicScan())
			PebbleBluetoothAdapter.startDiscovery();
	}
	

	private void logCurrentState() {
		String currentStateName;
		
		{	Integer sid = mInternalFsm.currentState();
			// A missing state prints as "(null)" instead of failing on the array index.
			if(sid == null) currentStateName = "(null)";
			else currentStateName = STATE.values()[sid].name();
		}
        DebugUtils.dlog(getClass().getSimpleName(),
                " $$$$ debug print: current state: " + currentStateName);
	}


}
