/*
 * A finite state machine that moves only when crank is called with a transition id. States and
 * transitions are registered by integer id, and each state maps transition ids to target states
 * and holds its own listeners. On crank, the current state fires exit callbacks on itself and
 * entry callbacks on the target, each after the FSM's private hook. That entry hook is what makes
 * the target current. There is no current state until forceToState is called, so crank returns
 * null before that.
 */
package com.elmetor.android.discovery.bluetooth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Simple, small finite state machine, advanced by hand ("cranked") on transition ids.
 */

public class HandcrankFSM {

    /**
     * Per-state callbacks: the state being left gets pre-exit and exit, and the state being
     * entered gets pre-entry and entry. All but entry also receive the transition id.
     */
    public interface I_StateTransitionListener {
        void statePreEntry(int sid, int tid);
        void stateEntry(int sid);
        void statePreExit(int sid, int tid);
        void stateExit(int sid, int tid);
    }

    /**
     * Generated state and transition ids both start at 1, and each call uses one up even if the id
     * is then rejected.
     */
    private Integer mSidGenerator = 1;
    private Integer mTidGenerator = 1;
    protected Map<Integer, HandcrankFSMState> mStates = null;
    protected HandcrankFSMState mCurrentState = null;

    public HandcrankFSM() {
        mStates = new HashMap<Integer, HandcrankFSMState>();
    };

    private int getNextGendSid() {
        synchronized(mSidGenerator) {
            return mSidGenerator++;
        }
    }

    private int getNextGendTid() {
        synchronized(mTidGenerator) {
            return mTidGenerator++;
        }
    }

    /**
     * Generated ids can collide with assigned ones: after createNewState(1, ...), the first
     * generated call also tries 1 and returns null.
     */
    public Integer createNewState(I_StateTransitionListener... listeners) {
        return createNewState(getNextGendSid(), listeners);
    }

    /**
     * A duplicate id leaves the existing state untouched and returns null; otherwise the id is
     * returned.
     */
    public Integer createNewState(int assignSid, I_StateTransitionListener... listeners) {
        if (!mStates.containsKey(assignSid)) {
            HandcrankFSMState newState = new HandcrankFSMState(this, assignSid, listeners);
            mStates.put(assignSid, newState);
        } else {
            return null;
        }
        return assignSid;
    }

    public Integer connectStates(int originStateSid, int targetStateSid) {
        return connectStates(getNextGendTid(), originStateSid, targetStateSid);
    }

    /**
     * Returns null if either state id is unknown. Transition ids are looked up per origin state,
     * so one id can lead to different targets from different states, and reusing an id on the same
     * origin replaces its target.
     */
    public Integer connectStates(int assignTid, int originStateSid, int targetStateSid) {
        HandcrankFSMState originState = mStates.get(originStateSid);

        if (originState == null) {
            return null;
        }

        HandcrankFSMState targetState = mStates.get(targetStateSid);

        if (targetState == null) {
            return null;
        }

        originState.connectTo(targetState, assignTid);
        return assignTid;
    }

    private void triggerPreEntry(int sid, int tid) { }

    /**
     * Entering a state is what makes it current; the exit hook below clears it in between.
     */
    private void triggerEntry(int sid) {
        mCurrentState = mStates.get(sid);
    }

    private void triggerPreExit(int sid, int tid) { }

    private void triggerExit(int sid, int tid) {
        mCurrentState = null;
    }

    /**
     * With an unknown onTid nothing fires and the current id comes back unchanged. Example: with
     * states 1 and 2 joined by transition 7, after forceToState(1), crank(7) returns 2, and a
     * second crank(7) also returns 2 because state 2 has no transition 7.
     */
    public Integer crank(int onTid) {
        if (mCurrentState == null) {
            return null;
        } else {
            mCurrentState.transition(onTid);
        }

        return mCurrentState.sid();
    }

    public Integer currentState() {
        return mCurrentState == null ? null : mCurrentState.sid();
    }

    /**
     * Sets the current state without firing any listener; an unknown id returns false and changes
     * nothing.
     */
    public boolean forceToState(int sid) {
        HandcrankFSMState nextState = mStates.get(sid);

        if (nextState == null) {
            return false;
        } else {
            mCurrentState = nextState;
            return true;
        }
    }

    private static List<Integer> pair(int first, int second) {
        return new ArrayList<Integer>(Arrays.asList(first, second));
    }

    private static class HandcrankFSMState {
        private Map<Integer, HandcrankFSMState> m_transStates = null;     // map of transition id --> next state
        private I_StateTransitionListener[] m_stateListeners = null;
        private HandcrankFSM m_fsm = null;
        private int m_sid;

        public int sid() {
            return m_sid;
        }

        private void triggerPreEntry(int sid, int tid) {
            if(m_fsm != null) m_fsm.triggerPreEntry(sid, tid); // global hook first for state
            for (I_StateTransitionListener listener : m_stateListeners) listener.statePreEntry(sid, tid);
        }

        private void triggerEntry(int sid) {
            if(m_fsm != null) m_fsm.triggerEntry(sid); // global hook first for state
            for (I_StateTransitionListener listener : m_stateListeners) listener.stateEntry(sid);
        }

        private void triggerPreExit(int sid, int tid) {
            if(m_fsm != null) m_fsm.triggerPreExit(sid, tid); // global hook first for state
            for (I_StateTransitionListener listener : m_stateListeners) listener.statePreExit(sid, tid);
        }

        private void triggerExit(int sid, int tid) {
            if(m_fsm != null) m_fsm.triggerExit(sid, tid); // global hook first for state
            for (I_StateTransitionListener listener : m_stateListeners) listener.stateExit(sid, tid);
        }

        public HandcrankFSMState(HandcrankFSM fsm, int sid, I_StateTransitionListener... stateListeners) {
            m_sid = sid;
            m_fsm = fsm;

            // Null listeners are skipped
            Vector<I_StateTransitionListener> tmp = new Vector<I_StateTransitionListener>();

            // Null varargs arrays and null elements are dropped, so the trigger loops never meet a
            // null listener.
            if (stateListeners != null) { for (I_StateTransitionListener listener : stateListeners) { if (listener != null) tmp.add(listener); } }
            m_stateListeners = tmp.toArray(new I_StateTransitionListener[0]);

            // A map of transition ids to states we're moving towards
            m_transStates = new HashMap<Integer, HandcrankFSMState>();
        }

        public void connectTo(HandcrankFSMState targetState, int tid) {
            m_transStates.put(tid, targetState);
        }

        /**
         * Returns a copy, so callers cannot alter the transitions.
         */
        public Set<Integer> outgoingTransitions() {
            return new HashSet<Integer>(m_transStates.keySet());
        }


        /**
         * Exit callbacks go to this state's listeners and entry callbacks to the target's, in the
         * order pre-exit, exit, pre-entry, entry. The exit hook clears the FSM's current state, so
         * listeners called in between see currentState() as null.
         */
        public HandcrankFSMState transition(int onTid) {
            HandcrankFSMState next = m_transStates.get(onTid);

            // attempt to transition on trigger onTid; if there is no such tid to transition on, return null and don't invoke triggers
            if (next == null) {
                next = null;
            } else {
                triggerPreExit(sid(), onTid);
                triggerExit(sid(), onTid);
                next.triggerPreEntry(next.sid(), onTid);
                next.triggerEntry(next.sid());
            }

            return next;
        }
    }
}
