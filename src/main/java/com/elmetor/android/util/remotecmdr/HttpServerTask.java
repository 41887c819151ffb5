package com.elmetor.android.util.remotecmdr;

import java.util.concurrent.FutureTask;

/**
 * FutureTask wrapper that runs an HttpServerInstance and records its
 * execution state and termination data.
 */
public class HttpServerTask extends FutureTask<HttpServerTask.HttpServerTaskTerminationData>
{

	// --------------------------------------------------------------------------------------------
	// Static Nested Classes

	// Termination causes reported by the wrapped instance on termination.
	
	public enum CauseOfTerminationE
	{
		_INVALID_,
		SelfCompleted,
		Cancelled,
		SelfAborted,
	}

	public interface HttpServerTaskTerminationData
	{
		public CauseOfTerminationE terminationCause();

		public String[] returnDataStringsRef();

		public String[] returnDataStringsCopy();
	}

	public interface InProgressHttpClientConnectionProcessorTaskTerminationData
	{
		CauseOfTerminationE terminationCause();

		String[] returnDataStringsRef();

		String[] returnDataStringsCopy();
	}

	public static class InProgressHttpClientConnectionProcessorTask extends FutureTask<InProgressHttpClientConnectionProcessorTaskTerminationData>
	{
		public enum ExecState
		{
			INVALID, ConstructedAlive, RunningAlive, CancelledDead, CompletedDead,
		}

		public enum CauseOfTerminationE
		{
			_INVALID_, SelfCompleted, Cancelled, SelfAborted,
		}

		public ExecState execState = ExecState.INVALID;
		public InProgressHttpClientConnectionProcessorTaskTerminationData storedReturnData = null;
		public String callableId = "";

		protected final int mHashCodeOfInternalCallable;

		@Override
		public int hashCode()
		{
			return mHashCodeOfInternalCallable;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof InProgressHttpClientConnectionProcessorTask)
			{
				return (((InProgressHttpClientConnectionProcessorTask) o).mHashCodeOfInternalCallable == mHashCodeOfInternalCallable);
			}
			else
			{
				return false;
			}
		}

		public InProgressHttpClientConnectionProcessorTask(Runnable runnable, InProgressHttpClientConnectionProcessorTaskTerminationData result)
		{
			super(runnable, result);
			mHashCodeOfInternalCallable = 0;
			execState = ExecState.INVALID;
		}

		public InProgressHttpClientConnectionProcessorTask(HttpServerInstance.InProgressHttpClientConnectionProcessor callable)
		{
			super(callable);
			mHashCodeOfInternalCallable = callable.hashCode();
			callable.bindToRunner(this);
			execState = ExecState.ConstructedAlive;
		}

		public void instanceStart()
		{
			synchronized (execState)
			{
				execState = ExecState.RunningAlive;
			}
			return;
		}

		public void instanceTerminating(InProgressHttpClientConnectionProcessorTaskTerminationData retVal)
		{
			synchronized (execState)
			{
				execState = ExecState.CompletedDead;
				storedReturnData = retVal;
			}
			return;
		}

	}

	public static enum ExecState
	{
		INVALID, ConstructedAlive, RunningAlive, CancelledDead, CompletedDead,
	}

	// --------------------------------------------------------------------------------------------
	// Instance Members

	public ExecState execState = ExecState.INVALID;
	public HttpServerTaskTerminationData storedReturnData = null;
	public String callableId = "";

	// --------------------------------------------------------------------------------------------
	// Constructors and Object/Instance methods

	public HttpServerTask(Runnable runnable, HttpServerTaskTerminationData result)
	{
		super(runnable, result);
		execState = ExecState.INVALID;
	}

	public HttpServerTask(HttpServerInstance callable)
	{
		super(callable);
		callable.bindToRunner(this);
		execState = ExecState.ConstructedAlive;
	}

	public void httpServerInstanceStart()
	{
		synchronized (execState)
		{
			execState = ExecState.RunningAlive;
		}
		return;
	}

	public void httpServerInstanceTerminating(HttpServerTaskTerminationData retVal)
	{
		synchronized (execState)
		{
			execState = ExecState.CompletedDead;
			storedReturnData = retVal;
		}
		return;
	}

}
