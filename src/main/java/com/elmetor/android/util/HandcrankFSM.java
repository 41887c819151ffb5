package com.elmetor.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * A Finite State Machine, that you can manually trigger to perform state transitions.
 */
public class HandcrankFSM {

	/**
	 * Generated state and transition ids both start at 1 and share their range with explicit ids.
	 * For example, after createNewState(2, ...), the second generated create gets 2 and returns
	 * null, but the counter still advances.
	 */
	private Integer				  mSidGenerator = 1;

	private Integer				  mTidGenerator = 1;
		
	/**
	 * Map of STATE-ID ---> STATE 
	 */
	protected Map<Integer, HandcrankFSMState> mStates = null;
	
	/**
	 * The state the system is at
	 */
	protected HandcrankFSMState mCurrentState = null;
	
	/**
	 * Inner class to represent state
	 */
	private static class HandcrankFSMState 
	{
		private int											   m_sid;
		/**
		 * Transition ids are scoped to their origin state. Reusing a tid on the same state
		 * replaces its target.
		 */
		private Map<Integer, HandcrankFSMState>  	   		   m_transStates = null;
		private I_StateTransitionListener[] 				   m_stateListeners = null;
		private HandcrankFSM 									   m_fsm = null;
		
		public int sid()
		{
			return m_sid;
		}
		
		/**
		 * The FSM's own hook runs before this state's listeners, so the current state is already
		 * updated when listeners are told of entry or exit.
		 */
		private void triggerPreEntry(int sid, int tid)
		{
			if(m_fsm != null)
			{
				m_fsm.triggerPreEntry(sid, tid);
			}
			for(I_StateTransitionListener t : m_stateListeners)
			{
				t.statePreEntry(sid, tid);
			}
		}

		private void triggerEntry(int sid)
		{
			if(m_fsm != null)
			{
				m_fsm.triggerEntry(sid);
			}
			for(I_StateTransitionListener t : m_stateListeners)
			{
				t.stateEntry(sid);
			}
		}
		private void triggerPreExit(int sid, int tid)
		{
			if(m_fsm!= null)
			{
				m_fsm.triggerPreExit(sid, tid);
			}
			for(I_StateTransitionListener t : m_stateListeners)
			{
				t.statePreExit(sid, tid);
			}
		}
		private void triggerExit(int sid, int tid)
		{
			if(m_fsm != null)
			{
				m_fsm.triggerExit(sid, tid);
			}
			for(I_StateTransitionListener t : m_stateListeners)
			{
				t.stateExit(sid,tid);
			}
		}
		
		/**
		 * A null listener array and null entries are dropped. The listener set is fixed after
		 * construction.
		 */
		public HandcrankFSMState(HandcrankFSM fsm, int sid, I_StateTransitionListener... stateListeners)
		{
			m_sid = sid;
			m_fsm = fsm;
			Vector<I_StateTransitionListener> tmp = new Vector<I_StateTransitionListener>();
			if(stateListeners != null)
				for(I_StateTransitionListener t : stateListeners)
				{
					if(t != null)
						tmp.add(t);
				}
			m_stateListeners = tmp.toArray(new I_StateTransitionListener[] {});
			m_transStates = new HashMap<Integer, HandcrankFSMState>();
		}
		
		/**
		 * Connect to another state
		 * @param targetState
		 */
		public void connectTo(HandcrankFSMState targetState, int tid)
		{
			m_transStates.put(tid,targetState);
		}
		/**
		 * 
		 * @return the outgoing transitions from this state
		 */
		public Set<Integer> outgoingTransitions()
		{
			// Returns a copy, so callers cannot alter the transition table.
			return new HashSet<Integer>(m_transStates.keySet());
		}
				
		/**
		 * transition trigger
		 * @return the target state, or null if there is no transition for the given id
		 */
		public HandcrankFSMState transition(int onTid)
		{
			// An unknown tid fires no callbacks and leaves the current state unchanged.
			HandcrankFSMState ret = m_transStates.get(onTid);
			if(ret == null)
			{
				return null;
			} else {
				// Exit callbacks go to the origin state's listeners and entry callbacks to the
				// target's. The FSM moves to the target after them.
				triggerPreExit(sid(), onTid);
				triggerExit(sid(), onTid);
				ret.triggerPreEntry(ret.sid(), onTid);
				ret.triggerEntry(ret.sid());
			}
			return ret;
		}		
	}

	/**
	 * Create a new FSM
	 */
	public HandcrankFSM(){
		mStates = new HashMap<Integer, HandcrankFSMState>();
	}
	
	
	/**
	 * produce the next sid
	 * @return the next state id
	 */
	private int getNextGendSid()
	{
		synchronized (mSidGenerator) 
		{
			Integer sid = mSidGenerator;
			mSidGenerator = mSidGenerator + 1;
			return sid;
		}		
	}
	
	/**
	 * produce the next tid
	 * @return the next transition id
	 */
	private int getNextGendTid()
	{
		synchronized (mTidGenerator) 
		{
			Integer tid = mTidGenerator;
			mTidGenerator = mTidGenerator + 1;
			return tid;
		}
	}
	
	/**
	 * Create new state and assign it a state id
	 * @param listeners - Listeners that will be notified on state transitions
	 * @return state id if one can be assigned, null otherwise
	 */
	public Integer createNewState(I_StateTransitionListener... listeners)
	{
		return createNewState(getNextGendSid(), listeners);
	}
	
	/**
	 * Create a new state and assign it a given state id
	 * @param assignSid
	 * @param listeners
	 * @return the assigned SID or null if no state could be assigned
	 */
	public Integer createNewState(int assignSid, I_StateTransitionListener... listeners)
	{
		// An existing id is never overwritten; its state and listeners stay as they were.
		if(mStates.containsKey(assignSid))
		{
			return null;
		} else {
			HandcrankFSMState newState = new HandcrankFSMState(this, assignSid, listeners);
			mStates.put(assignSid, newState);
			return assignSid;
		}
	}
	
	/**
	 * Connect two states with a generated transition id
	 * @param originStateSid
	 * @param targetStateSid
	 * @return the generated transition id or null if the connection could not be made.
	 */
	public Integer connectStates(int originStateSid, int targetStateSid)
	{
		// The generated tid is used up even when either state is missing and null is returned.
		return connectStates(getNextGendTid(), originStateSid, targetStateSid);
	}
	
	/**
	 * connect two states with a given transition id
	 * @param assignTid
	 * @param originStateSid
	 * @param targetStateSid
	 * @return the assigned transition id or null if the transition could not be made.
	 */
	public Integer connectStates(int assignTid, int originStateSid, int targetStateSid)
	{
		HandcrankFSMState originState = mStates.get(originStateSid);
		if(originState != null)
		{
			HandcrankFSMState targetState = mStates.get(targetStateSid);
			if(targetState != null)
			{
				originState.connectTo(targetState, assignTid);
				return assignTid;
			}
		}
		return null;
	}
	
	private static List<Integer> pair(int a, int b)
	{
		return new ArrayList<Integer>(Arrays.asList(a,b));
	}

	
	private void triggerPreEntry(int sid, int tid)
	{
	}

	private void triggerEntry(int sid)
	{
		mCurrentState = mStates.get(sid);
	}
	private void triggerPreExit(int sid, int tid)
	{
	}
	private void triggerExit(int sid, int tid)
	{
		mCurrentState = null;
	}

	/**
	 * Trigger a given transition by id
	 * @param onTid - the transition id to trigger the transition on
	 * @return the state after this transition; or null if there is no current state.
	 */
	public Integer crank(int onTid)
	{
		// A new FSM has no current state until forceToState is called, so this returns null until
		// then. A tid with no transition returns the unchanged sid, the same result as a
		// transition back to the same state.
		if(mCurrentState == null)
		{
			return null;
		}else {
			HandcrankFSMState nextState = mCurrentState.transition(onTid);
			if (nextState != null) {
				mCurrentState = nextState;
			}
			return mCurrentState.sid();
		}
	}
	
	/**
	 * 
	 * @return the currently active state for this FSM
	 */
	public Integer currentState()
	{
		return (mCurrentState == null) ? null : mCurrentState.sid();
	}
	
	/**
	 * Force fsm to be in  a given state
	 * @param sid
	 */
	public boolean forceToState(int sid)
	{
		// Sets the state directly and fires no listener callbacks.
		HandcrankFSMState nextState = mStates.get(sid);
		if(nextState == null)
		{
			return false;
		} else {
			mCurrentState = nextState;
			return true;
		}
							
	}
	
	/**
	 * Interface that can be attached to a FSM and listen for the various state transitions available
	 */
	public static interface I_StateTransitionListener {

		/**
		 * Callbacks arrive in the order statePreExit, stateExit, statePreEntry, stateEntry. All
		 * except stateEntry carry the origin state id.
		 */
		public void statePreEntry(int sid, int onTid);
		
		public void stateEntry(int sid);
		
		public void statePreExit(int sid, int onTid);
		
		public void stateExit(int sid, int onTid);
	}
	
}
