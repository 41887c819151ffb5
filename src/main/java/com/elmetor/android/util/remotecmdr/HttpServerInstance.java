package com.elmetor.android.util.remotecmdr;

import android.os.ConditionVariable;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.HttpServerTask.CauseOfTerminationE;
import com.elmetor.android.util.remotecmdr.HttpServerTask.HttpServerTaskTerminationData;
import com.elmetor.android.util.remotecmdr.HttpServerTask.InProgressHttpClientConnectionProcessorTask;
import com.elmetor.android.util.remotecmdr.HttpServerTask.InProgressHttpClientConnectionProcessorTaskTerminationData;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseFactory;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

/**
 * An abstraction over the mechanism of creating, starting and running
 * a local HTTP server and its associated set of connections.
 *
 */
public class HttpServerInstance implements Callable<HttpServerTaskTerminationData>
{
	// --------------------------------------------------------------------------------------------
	// Static Nested Class 
	
	public static class HttpServerInstanceTerminationData implements HttpServerTaskTerminationData
	{

		public final CauseOfTerminationE	mCauseOfTermination;
		public final String[]				mReturnDataStrings;

		public HttpServerInstanceTerminationData()
		{
			mCauseOfTermination = CauseOfTerminationE._INVALID_;
			mReturnDataStrings = new String[0];
		}

		public HttpServerInstanceTerminationData(CauseOfTerminationE aCauseOfTermination)
		{
			mCauseOfTermination = (aCauseOfTermination == null ? CauseOfTerminationE._INVALID_ : aCauseOfTermination);
			mReturnDataStrings = new String[0];
		}

		public HttpServerInstanceTerminationData(CauseOfTerminationE aCauseOfTermination, String ... returnDataStrings)
		{
			mCauseOfTermination = (aCauseOfTermination == null ? CauseOfTerminationE._INVALID_ : aCauseOfTermination);
			mReturnDataStrings = (returnDataStrings == null ? new String[0] : Arrays.copyOf(returnDataStrings, returnDataStrings.length));
		}

		@Override
		public CauseOfTerminationE terminationCause()
		{
			return mCauseOfTermination;
		}

		@Override
		public String[] returnDataStringsRef()
		{
			return mReturnDataStrings;
		}

		@Override
		public String[] returnDataStringsCopy()
		{
			return Arrays.copyOf(mReturnDataStrings, mReturnDataStrings.length);
		}
	}


	// --------------------------------------------------------------------------------------------
	// Static Data Members
	
	public static final ExecutorService sConnectionTaskExecutor = PebbleApplication.HttpRequestsExecutorService();

	
	// --------------------------------------------------------------------------------------------
	// Instance Members
	
	public final String id;
	
	public ConditionVariable synchroExecutionStartCV = new ConditionVariable();
	public WeakReference<HttpServerTask> runner = null;
	
	HttpContext				mRootContext;
	HttpParams				mHttpParams;
	HttpProcessor			mHttpProcessor;
	ConnectionReuseStrategy	mConnectionReuseStrategy;
	HttpResponseFactory		mHttpResponseFactory;
	HttpService				mHttpService;
	SelectionKey			mServerConnectionListenSelectionKey;
	ServerSocketChannel		mServerSocketChannelListen;
	Selector				mServerConnectionsSelector;
	Set<SelectionKey>		mHttpServerConnectionsSet;
	Set<InProgressHttpClientConnectionProcessorTask>		mInProgressConnectionTasks;
	
	boolean mReadyToExecute = false;
	volatile boolean mExitSignal     = false;


	// --------------------------------------------------------------------------------------------
	// Constructors and Object/Instance methods
	
	/**
	 * Default Constructor; assigns a random UUID as the ID of this instance.
	 */
	public HttpServerInstance()
	{
		id = UUID.randomUUID().toString();
	}
	
	/**
	 * Basic constructor allowing caller to directly specify (Pre-define) the key/ID
	 * for this instance.
	 * 
	 * @param aId the ID to use; a random UUID is used if null
	 */
	public HttpServerInstance(String aId)
	{
		id = (aId == null ? UUID.randomUUID().toString() : aId);
	}
	
	public void bindToRunner(HttpServerTask arunner)
	{
		if ((arunner != null) && (runner == null))
		{
			runner = new WeakReference<HttpServerTask>(arunner);
		}
		return;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof HttpServerInstance)
		{
			return id.equals(((HttpServerInstance) o).id);
		}
		else
		{
			return false;
		}
	}

	@Override
	public int hashCode()
	{
		return id.hashCode();
	}
	
	public String key()
	{
		return id;
	}
	
	protected boolean signalRunnerForStart()
	{
		boolean rv = false;	
		do
		{
			try
			{
				runner.get().httpServerInstanceStart();
				rv = true;
			}
			catch (Exception exc)
			{}
		} while (false);		
		return rv;
	}
	
	protected boolean signalRunnerForTermination(HttpServerTaskTerminationData retVal)
	{
		boolean rv = false;	
		do
		{
			try
			{
				runner.get().httpServerInstanceTerminating(retVal);
				rv = true;
			}
			catch (Exception exc)
			{}
		} while (false);		
		return rv;
	}
	
	@Override
	public HttpServerTaskTerminationData call() throws HttpServerInstanceCallableException
	{
		HttpServerTaskTerminationData retVal;
		
		synchroExecutionStartCV.block();
		
		signalRunnerForStart();
		
		runDelayedConstruction();
		retVal = executeCall();
		
		signalRunnerForTermination(retVal);		
		return retVal;
	}
	
	protected HttpServerTaskTerminationData executeCall() throws HttpServerInstanceCallableException
	{
		execute();
		return new HttpServerInstanceTerminationData();
	}
	
	public void startExecuting()
	{
		synchroExecutionStartCV.open();
	}
	
	public void runDelayedConstruction()
	{	
		mRootContext = newHttpContext();
		
		mHttpParams = newHttpParams();
		mHttpProcessor = newHttpProcessor();
		
		mConnectionReuseStrategy = newConnectionReuseStrategy();
		mHttpResponseFactory     = newHttpResponseFactory();
		mHttpService = newHttpService(mHttpProcessor,
								      mConnectionReuseStrategy,
								      mHttpResponseFactory, 
								      mHttpParams);		
		mHttpService.setHandlerResolver(HttpServerResponders.newMultiRequestHandlerRegistry());
		
		// Create the data structure used to keep track of all the connections
		mHttpServerConnectionsSet = new HashSet<SelectionKey>();
		mInProgressConnectionTasks = new HashSet<InProgressHttpClientConnectionProcessorTask>();
		
		// Set up the socket connection listening and its associated selector
		do
		{	
			try
			{				
				InetSocketAddress addr = new InetSocketAddress(8129);

				// The server socket channel used to listen for new client connections
				mServerSocketChannelListen = ServerSocketChannel.open();
				
				// Configure the server socket channel to be non-blocking 
				mServerSocketChannelListen.configureBlocking(false);
				
				// Retrieve the server socket associated with server socket channel
				ServerSocket serverAccept = mServerSocketChannelListen.socket();
				
				// Bind the socket to port specified
				serverAccept.bind(addr);
				
				// Open the selector used to wait for incoming client connections
				mServerConnectionsSelector = Selector.open();
				
				// Set up the listener registration
				mServerConnectionListenSelectionKey = mServerSocketChannelListen.register(mServerConnectionsSelector, SelectionKey.OP_ACCEPT);
				
				mReadyToExecute = true;
			}
			catch (Exception exc)
			{
				mReadyToExecute = false;
			}
		} while (false);		
	}
	
	public void execute()
	{
		if (mReadyToExecute)
		{
			int actionableOpsCount;
			Set<SelectionKey> readySelectionKeys;
			Iterator<SelectionKey> readySelectionKeyItr;
			SelectionKey aKey;
			while (!mExitSignal)
			{
				try 
				{
					actionableOpsCount = mServerConnectionsSelector.select(1000);
				} 
				catch (IOException ignored) 
				{
		   			if (mExitSignal)
		   			{
		   				break;
		   			}
		   			else
		   			{
		   				continue;
		   			}
				}
		   		
				if (actionableOpsCount == 0) 
				{
					// Drop finished connection tasks while idle
					Iterator<InProgressHttpClientConnectionProcessorTask> taskIterator = mInProgressConnectionTasks.iterator();
					while (taskIterator.hasNext())
					{
						InProgressHttpClientConnectionProcessorTask aTask = taskIterator.next();
						if ((aTask != null) && ((aTask.isCancelled()) || (aTask.isDone())))
						{
							taskIterator.remove();
						}
					}
					continue;
				}
		   			
				// Get set of ready objects from selection key set
				readySelectionKeys = mServerConnectionsSelector.selectedKeys();
			
				readySelectionKeyItr = readySelectionKeys.iterator();
			
				while (readySelectionKeyItr.hasNext()) 
				{
					aKey = readySelectionKeyItr.next();
					if (aKey.isAcceptable())
					{
						// client is requesting a connection
						handleNewClientConnection();
					}
					else if (aKey.isConnectable()) 
					{
					} 
					else if (aKey.isReadable()) 
					{
					} 
					else if (aKey.isWritable()) 
					{
					} 
		
					/* Remove currently checked key from Set as it was handled*/
					readySelectionKeyItr.remove();
				} 
				// end of readySelectionKey-loop
			}
		}
	}	// end of execute()

	protected static String formRemoteHostIdentifier(SocketChannel socketChannel)
	{
		String rv = null;

		if (socketChannel != null)
		{
			try
			{
				rv = socketChannel.socket().getRemoteSocketAddress() + ";" + socketChannel.toString();
			}
			catch (Exception exc)
			{}
		}
		
		return rv;
	}
	
	/**
	 * Logic for accepting in-coming (or not!) connections.
	 */
	protected void handleNewClientConnection() 
	{
		try
		{	
	   		// Accept the incoming request
	   		SocketChannel sc = mServerSocketChannelListen.accept();
	   		if (sc != null)
	   		{
				DefaultHttpServerConnection connection = new DefaultHttpServerConnection();
				connection.bind(sc.socket(), 
					            newHttpParams());
				
				InProgressHttpClientConnectionProcessor processor = new InProgressHttpClientConnectionProcessor();
				processor.setConnectionContext(connection);		
					        
			    InProgressHttpClientConnectionProcessorTask localInstanceTask = new InProgressHttpClientConnectionProcessorTask(processor);
	
				mInProgressConnectionTasks.add(localInstanceTask);				    				    	
				
		    	// Run the connection task and release it to start processing
		    	sConnectionTaskExecutor.execute(localInstanceTask);				    

		    	processor.startExecuting();
	   		}
		}
   		catch (IOException exc)
   		{  
   			DebugUtils.logException(exc);
   		}
	}
	
	protected static HttpParams newHttpParams()
	{
	    HttpParams params = new BasicHttpParams();
        params
        	.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)	
        	.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
        	.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpTest/1.1");
        return params;
	}
	
	protected static HttpProcessor newHttpProcessor()
	{
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());
        return httpproc;
	}

	protected static ConnectionReuseStrategy newConnectionReuseStrategy()
	{
		return new DefaultConnectionReuseStrategy();
	}

	protected static HttpResponseFactory newHttpResponseFactory()
	{
		return new DefaultHttpResponseFactory();
	}
	
	protected static HttpService newHttpService(HttpProcessor httpProc, ConnectionReuseStrategy connStrat, HttpResponseFactory httpRespFactory, HttpParams httpParams)
	{
		HttpService svc = new HttpService(httpProc, connStrat, httpRespFactory);
		svc.setParams(httpParams);
        return svc;
	}
	
	protected static HttpContext newHttpContext()
	{
		return new BasicHttpContext();
	}
	
   public class InProgressHttpClientConnectionProcessor implements Callable<InProgressHttpClientConnectionProcessorTaskTerminationData>
   {
		public ConditionVariable synchroExecutionStartCV = new ConditionVariable();
		public WeakReference<InProgressHttpClientConnectionProcessorTask> runner = null;
		public DefaultHttpServerConnection mConnectionContext = null;
		
		public final String id;
		
		public InProgressHttpClientConnectionProcessor()
		{
			id = UUID.randomUUID().toString();
		}
		
		public InProgressHttpClientConnectionProcessor(String aId)
		{
			id = (aId == null ? UUID.randomUUID().toString() : aId);
		}
		
		public void setConnectionContext(DefaultHttpServerConnection connectionContext)
		{
			mConnectionContext = connectionContext;
		}
		
		protected void runDelayedConstruction() {	}

		public void bindToRunner(InProgressHttpClientConnectionProcessorTask arunner)
		{
			if ((arunner != null) && (runner == null))
			{
				runner = new WeakReference<InProgressHttpClientConnectionProcessorTask>(arunner);
			}
			return;
		}

		@Override
		public boolean equals(Object o)
		{
			if (o instanceof InProgressHttpClientConnectionProcessor)
			{
				return id.equals(((InProgressHttpClientConnectionProcessor) o).id);
			}
			else
			{
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			return id.hashCode();
		}
		
		public String key()
		{
			return id;
		}
		
		protected boolean signalRunnerForStart()
		{
			boolean rv = false;	
			do
			{
				try
				{
					runner.get().instanceStart();
					rv = true;
				}
				catch (Exception exc)
				{}
			} while (false);		
			return rv;
		}
		
		protected boolean signalRunnerForTermination(InProgressHttpClientConnectionProcessorTaskTerminationData retVal)
		{
			boolean rv = false;	
			do
			{
				try
				{
					runner.get().instanceTerminating(retVal);
					rv = true;
				}
				catch (Exception exc)
				{}
			} while (false);		
			return rv;
		}
		
		@Override
		public InProgressHttpClientConnectionProcessorTaskTerminationData call() throws InProgressHttpClientConnectionProcessorCallableException
		{
			InProgressHttpClientConnectionProcessorTaskTerminationData retVal;
			
			synchroExecutionStartCV.block();
			
			signalRunnerForStart();
			
			runDelayedConstruction();
			retVal = executeCall();
			
			signalRunnerForTermination(retVal);		
			return retVal;
		}
		
		protected InProgressHttpClientConnectionProcessorTaskTerminationData executeCall() throws InProgressHttpClientConnectionProcessorCallableException
		{
			execute();
			return new InProgressHttpClientConnectionProcessorTerminationData();
		}
		
		public void startExecuting()
		{
			synchroExecutionStartCV.open();
		}
		
		protected void execute() 
		{
			boolean handlingHttpRequests = true;
	        
			if (mConnectionContext != null)
			{
				try 
				{
		        	while(handlingHttpRequests && mConnectionContext.isOpen()) 
		        	{
			        	mHttpService.handleRequest(mConnectionContext, new BasicHttpContext(mRootContext));
		        	}
				}
				catch (HttpException ex) 
				{
					DebugUtils.logException(ex);
				} 
				catch (IOException e) 
				{
					DebugUtils.logException(e);
				}
			
		
				try 
				{
					mConnectionContext.shutdown();
				} 
				catch (IOException e) 
				{
					DebugUtils.logException(e);
				}
			}
		}	// end of execute()
		
		protected boolean handleHttpRequestOnConnection(HttpServerConnection aConnContext, HttpRequest aRequest)
		{
			if ((aConnContext != null) && (aRequest != null))
			{
				if (aRequest instanceof HttpEntityEnclosingRequest) 
		        {
					try
					{
			            aConnContext.receiveRequestEntity((HttpEntityEnclosingRequest) aRequest);
			            HttpEntity entity = ((HttpEntityEnclosingRequest) aRequest).getEntity();

			            handleHttpEntity(aConnContext, entity);
		            }
					catch (Exception exc)
					{
						DebugUtils.logException(exc);
					}
		        }
	                    
				// Set up a Response...
			    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
			    try
			    {
			    	StringEntity stringEntity =  new StringEntity("Got it");
				    response.setEntity(stringEntity);
				    
				    // Send immediately
				    aConnContext.sendResponseHeader(response);				    
				    aConnContext.sendResponseEntity(response);
			    }
			    catch (Exception exc)
			    {
			    	DebugUtils.logException(exc);
			    }
			}
			
		    return false;
		}

		protected void handleHttpEntity(HttpServerConnection aConnContext, HttpEntity aEntity)
		{
			// For now we will not really use the entity in any way;
			// we did need to wait for it to arrive, however,
			// and we therefore should consume it now.
			if ((aConnContext != null) && (aEntity != null))
			{
				try
				{
					aEntity.consumeContent();
				}
				catch (Exception exc)
				{
					DebugUtils.logException(exc);
				}
			}
			return;		
		}

    }


    //--------------------------------------------------------------------------------------------
	// Termination data returned by an in-progress connection processor.
   
   public static class InProgressHttpClientConnectionProcessorTerminationData implements 
   	InProgressHttpClientConnectionProcessorTaskTerminationData
   {
		public final CauseOfTerminationE	mCauseOfTermination;
		public final String[]				mReturnDataStrings;
	
		public InProgressHttpClientConnectionProcessorTerminationData()
		{
			mCauseOfTermination = CauseOfTerminationE._INVALID_;
			mReturnDataStrings = new String[0];
		}
	
		public InProgressHttpClientConnectionProcessorTerminationData(CauseOfTerminationE aCauseOfTermination)
		{
			mCauseOfTermination = (aCauseOfTermination == null ? CauseOfTerminationE._INVALID_ : aCauseOfTermination);
			mReturnDataStrings = new String[0];
		}
	
		public InProgressHttpClientConnectionProcessorTerminationData(CauseOfTerminationE aCauseOfTermination, String ... returnDataStrings)
		{
			mCauseOfTermination = (aCauseOfTermination == null ? CauseOfTerminationE._INVALID_ : aCauseOfTermination);
			mReturnDataStrings = (returnDataStrings == null ? new String[0] : Arrays.copyOf(returnDataStrings, returnDataStrings.length));
		}
	
		public CauseOfTerminationE terminationCause()
		{
			return mCauseOfTermination;
		}
	
		public String[] returnDataStringsRef()
		{
			return mReturnDataStrings;
		}
	
		public String[] returnDataStringsCopy()
		{
			return Arrays.copyOf(mReturnDataStrings, mReturnDataStrings.length);
		}
   }

}
