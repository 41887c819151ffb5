/*
 * Tracks the phone's call state in one shared instance and mirrors it to the watch; onRing, onIdle
 * and onOffhook dispatch on the current state to a transition method. Going from IDLE to RINGING
 * creates a random call cookie, sends the incoming-call notification and starts a timer task that
 * resends ring messages every two seconds. Answering sends a call-start message and hanging up
 * sends a call-end message, both tagged with that cookie. On the way back to IDLE, the ring task
 * is stopped, a registered cleanup callback runs and reset clears the call state.
 */
package com.elmetor.android.notifications;

import com.elmetor.android.Constants;
import com.elmetor.android.comm.message.NotificationMessageFactory;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.util.ByteUtils;
import com.elmetor.android.util.PebbleUtils;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * States & corresponding values
 *    IDLE: Not present on an ongoing call
 *    RINGING: (Typically) Present on an incoming call
 *    OFFHOOK: (Typically) In a in-progress call
 *
 * Incoming call:
 *
 * IDLE -> RINGING -> OFFHOOK -> IDLE
 *
 */
public class PhoneCallStateMachine {

    private final static PhoneCallStateMachine INSTANCE = new PhoneCallStateMachine();

    public static enum PhoneState {
        IDLE,
        RINGING,
        OFFHOOK
    }

    /**
     * Starts as IDLE and is changed only by the transition methods and reset.
     */
    private PhoneState mCurrentState;

    /**
     * Non-null only while a ring task is scheduled; stopRingTimer cancels it and clears it.
     */
    private TimerTask mRingTask;

    /**
     * Read by the ring task on the timer thread to stop sending ring messages without cancelling
     * the task.
     */
    private boolean mIgnoringCurrentCall;

    private Runnable mEndCallCleanupCallback;

    private Timer mTimer;

    /**
     * Identifies the current call in every message sent to the watch; replaced with a random
     * cookie each time a call goes from IDLE to RINGING.
     */
    private byte[] mCurrentCallCookie;

    private int mCurrentNumber;

    private PhoneCallStateMachine() {
        mCurrentState = PhoneCallStateMachine.PhoneState.IDLE;
        mIgnoringCurrentCall = false;
        mEndCallCleanupCallback = null;
        // One named Timer thread runs every ring task for the life of the instance.
        mTimer = new Timer("PblRingTimer");
        mCurrentCallCookie = new byte[] {0, 0, 0, 0};
        mCurrentNumber = 0;
    }

    public static PhoneCallStateMachine getInstance() {
        return INSTANCE;
    }

    public PhoneState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Clears call state but keeps any registered cleanup callback, which is cleared only after it
     * runs.
     */
    public void reset() {
        mCurrentState = PhoneState.IDLE;
        Arrays.fill(mCurrentCallCookie, (byte) 0);
        mIgnoringCurrentCall = false;
        mCurrentNumber = 0;
        stopRingTimer();
    }

    /**
     * Takes effect only while RINGING; in other states it just reports the current flag, which is
     * false after reset.
     */
    public boolean ignoreCurrentCall() {
        if (mCurrentState == PhoneState.RINGING)
            mIgnoringCurrentCall = true;

        return mIgnoringCurrentCall;
    }

    /**
     * Only one callback is held; registering again replaces the previous one.
     */
    public void registerCallEndCleanupCallback(Runnable r) {
        mEndCallCleanupCallback = r;
    }

    private void doCallEndCleanup() {
        if (mEndCallCleanupCallback != null) {
            mEndCallCleanupCallback.run();
            mEndCallCleanupCallback = null;
        }
    }

    // Caller has started hitting our number - create notification on pebble device
    public void onRing(String callerNumber, String callerName) {
        debugDumpState("BEFORE");

        // Stores only the number's hash code, with 0 when no number was given.
        if (callerNumber != null)
            mCurrentNumber = callerNumber.hashCode();
        else
            mCurrentNumber = 0;

        switch (mCurrentState) {
            case IDLE:
                idleToRinging(callerNumber, callerName);
                break;
            case RINGING:
                ringingToRinging(callerNumber, callerName);
                break;
            case OFFHOOK:
                offhookToRinging(callerNumber, callerName);
                break;
        }

        debugDumpState("AFTER");
    }

    private void idleToRinging(String callerNumber, String callerName) {
        mCurrentState = PhoneState.RINGING;
        mCurrentCallCookie = ByteUtils.randomCookie();

        // create notification on watch to ring
        PebbleMessage m = NotificationMessageFactory.getIncomingCallNotificationMessage(callerNumber, callerName, mCurrentCallCookie);
        PebbleUtils.sendToPebble(Constants.NotificationType.PHONE, m);

        // kickstart loop to keep ringing (until either # of times is up
        // or we receive a 'stop ringing' due to off hook or idle trigger)
        mRingTask = new RingerTimerTask(this, mCurrentCallCookie);
        // The first ring message follows the notification by 2000 ms, then one goes out every 2000
        // ms until the task is cancelled or its own checks fail.
        mTimer.scheduleAtFixedRate(mRingTask, 2000, 2000);
    }

    /**
     * Does not resend the notification or restart the ring timer; the existing cookie stays, so a
     * later onOffhook sends call-start with it.
     */
    private void offhookToRinging(String callerNumber, String callerName) {
        mCurrentState = PhoneState.RINGING;
        return;
    }

    private void ringingToRinging(String callerNumber, String callerName) {
        mCurrentState = PhoneState.RINGING;
        return;
    }

    // Caller hung up, or call failed, etc
    public void onIdle() {
        debugDumpState("BEFORE");

        switch (mCurrentState) {
            case IDLE:
                idleToIdle();
                break;
            case RINGING:
                ringingToIdle();
                break;
            case OFFHOOK:
                offhookToIdle();
                break;
        }

        debugDumpState("AFTER");
    }

    /**
     * Even with no call in progress, a pending cleanup callback runs and all state is reset.
     */
    private void idleToIdle() {
        doCallEndCleanup();
        reset();
    }

    private void ringingToIdle() {
        stopRingTimer();

        // With no cookie held, the ring timer is still stopped, but state and the cleanup callback
        // are left untouched.
        if (mCurrentCallCookie != null) {
            PebbleMessage m = NotificationMessageFactory.getCallEndNotificationMessage(mCurrentCallCookie);
            PebbleUtils.sendToPebble(m);
            doCallEndCleanup();
            reset();
        }
    }

    private void offhookToIdle() {
        stopRingTimer();

        if (mCurrentCallCookie != null) {
            PebbleMessage m = NotificationMessageFactory.getCallEndNotificationMessage(mCurrentCallCookie);
            PebbleUtils.sendToPebble(m);
            doCallEndCleanup();
            reset();
        }
    }

    // Call was answered/started - thrown right before user gets talking so we can stop the ringing anim on pebble immediately
    public void onOffhook() {
        debugDumpState("BEFORE");

        switch (mCurrentState) {
            case IDLE:
                idleToOffhook();
                break;
            case RINGING:
                ringingToOffhook();
                break;
            case OFFHOOK:
                offhookToOffhook();
                break;
        }

        debugDumpState("AFTER");
    }

    /**
     * No call-start message is sent and no new cookie is made here, as no notification was created
     * for this call.
     */
    private void idleToOffhook() {
        mCurrentState = PhoneState.OFFHOOK;
    }

    private void ringingToOffhook() {
        stopRingTimer();

        if (mCurrentCallCookie != null) {
            PebbleMessage m = NotificationMessageFactory.getCallStartNotificationMessage(mCurrentCallCookie);
            PebbleUtils.sendToPebble(m);
            mCurrentState = PhoneState.OFFHOOK;
        }
    }

    private void offhookToOffhook() {
        stopRingTimer();
        mCurrentState = PhoneState.OFFHOOK;
    }

    //  ******************************* util **********************************

    private class RingerTimerTask extends TimerTask {

        private final PhoneCallStateMachine mStateMachine;
        private int ringCount = 0;
        private static final int MAX_RINGS = 20;
        private final byte[] cookie;

        private RingerTimerTask(PhoneCallStateMachine stateMachine, byte[] pCookie) {
            mStateMachine = stateMachine;
            cookie = pCookie;
        }

        @Override
        public void run() {
            // ringCount is compared before it increments, so counts 0 through 20 pass and at most
            // 21 ring messages are sent. After that the task keeps firing but sends nothing until
            // it is cancelled.
            if (mStateMachine.getCurrentState() == PhoneState.RINGING && mIgnoringCurrentCall == false && ringCount++ <= MAX_RINGS) {
                PebbleMessage m = NotificationMessageFactory.getRingNotificationMessage(cookie);
                PebbleUtils.sendToPebble(Constants.NotificationType.RING, m);
            }
        }
    }

    private void stopRingTimer() {
        if (mRingTask != null) {
            mRingTask.cancel();
            mRingTask = null;
        }
    }

    private void debugDumpState(String tag) {
    }

}
