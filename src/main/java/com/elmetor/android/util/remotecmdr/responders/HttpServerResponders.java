package com.elmetor.android.util.remotecmdr.responders;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.LogLineRepeater;
import com.elmetor.android.util.remotecmdr.responders.appstore.AppStoreCommandInterface;
import com.elmetor.android.util.remotecmdr.responders.logs.JsKitConsoleLogRepeater;
import com.elmetor.android.util.remotecmdr.responders.test.CustomBootConfig;
import com.elmetor.android.util.remotecmdr.responders.test.JsKitPingPongInstigator;
import com.elmetor.android.util.remotecmdr.responders.test.StoredPrefsManipulator;
import com.elmetor.android.util.remotecmdr.responders.vfs.JsKitVfilesysDisplayHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpRequestHandlerResolver;

/**
 * The set of responders the debug HTTP server ("commander") answers with, and the shared
 * state they use (the log line repeater and its waiting long-poll entities).
 */
public class HttpServerResponders
{
	// --------------------------------------------------------------------------------------------
	// Nested Types

	/**
	 * A request handler that hands out a fresh copy of itself for each request, so that
	 * concurrent connections never share one handler's state.
	 */
	public interface CopyableHttpRequestHandler extends HttpRequestHandler
	{
		public CopyableHttpRequestHandler copyOf();

		/** The preferences key under which this handler keeps its own settings. */
		public String specificHandlerClassPrefKey();
	}

	/** An entity that waits for something to happen and is told so through trigger(). */
	public interface TriggerableHttpEntity
	{
		public void trigger();

		public void triggerWithContext(Object... contextData);
	}

	/** An entity with an id of its own, so it can be kept in (and removed from) a set. */
	public static abstract class IdentifiableHttpEntity extends AbstractHttpEntity
	{
		public final String id = UUID.randomUUID().toString();

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof IdentifiableHttpEntity) && id.equals(((IdentifiableHttpEntity) o).id);
		}

		@Override
		public int hashCode()
		{
			return id.hashCode();
		}
	}

	/** The registry, handing out a copy of each copyable handler for every request it resolves. */
	protected static class MultiRequestHandlerRegistry extends HttpRequestHandlerRegistry
	{
		@Override
		public HttpRequestHandler lookup(String requestURI)
		{
			HttpRequestHandler handler = super.lookup(requestURI);
			if (handler instanceof CopyableHttpRequestHandler)
			{
				handler = ((CopyableHttpRequestHandler) handler).copyOf();
			}
			return handler;
		}
	}


	// --------------------------------------------------------------------------------------------
	// Handler registry

	public static HttpRequestHandlerResolver newMultiRequestHandlerRegistry()
	{
		MultiRequestHandlerRegistry registry = new MultiRequestHandlerRegistry();
		registry.register("/pebblecmdr/storedprefs*", new StoredPrefsManipulator());
		registry.register("/pebblecmdr/custom_boot_config*", new CustomBootConfig());
		registry.register("/pebblecmdr/jsping*", new JsKitPingPongInstigator());
		registry.register("/pebblecmdr/appstore/cmdi*", new AppStoreCommandInterface());
		registry.register("/pebblecmdr/vfs/display_app_dirs*", new JsKitVfilesysDisplayHandler());
		registry.register("/pebblecmdr/jslogs*", new JsKitConsoleLogRepeater());
		return registry;
	}

	public static String standardSubkeyFormat(String subkey)
	{
		return "android.debugging.pebblecmdr." + subkey;
	}

	/**
	 * @param assetPath path of the page relative to the assets root
	 * @return the page text, or null if it can't be read
	 */
	public static String staticPageLoaderFromAssetManager(String assetPath)
	{
		String rv = null;
		InputStream in = null;
		try
		{
			in = PebbleApplication.getAppContext().getAssets().open(assetPath);
			rv = IOUtils.toString(in, "UTF-8");
		}
		catch (Exception exc)
		{
			DebugUtils.logException(exc);
		}
		IOUtils.closeQuietly(in);
		return rv;
	}


	// --------------------------------------------------------------------------------------------
	// Log repeater

	protected static final LogLineRepeater sLogLineRepeater = new LogLineRepeater();

	// The long-poll entities still waiting for log lines
	protected static final Set<JsKitConsoleLogRepeater.LogRepeaterHttpEntity> sPendingLogRepeaterEntities =
		new HashSet<JsKitConsoleLogRepeater.LogRepeaterHttpEntity>();

	public static LogLineRepeater logLineRepeaterRef()
	{
		return sLogLineRepeater;
	}

	/**
	 * Adds a line to the repeated log.
	 *
	 * @param line the log line
	 * @param triggerWaiting if true, the waiting long-poll entities are woken to send it
	 */
	public static void logRepeater(String line, boolean triggerWaiting)
	{
		sLogLineRepeater.addNewLine(line);
		if (triggerWaiting)
		{
			List<JsKitConsoleLogRepeater.LogRepeaterHttpEntity> waiting;
			synchronized (sPendingLogRepeaterEntities)
			{
				waiting = new ArrayList<JsKitConsoleLogRepeater.LogRepeaterHttpEntity>(sPendingLogRepeaterEntities);
			}
			for (JsKitConsoleLogRepeater.LogRepeaterHttpEntity entity : waiting)
			{
				entity.trigger();
			}
		}
	}

	/**
	 * @param lastSeenLogNumber number of the last line the client has, or null for all lines
	 * @return a long-poll entity, waiting until lines newer than that are logged
	 */
	public static AbstractHttpEntity newLogRepeaterHttpEntity(Long lastSeenLogNumber)
	{
		JsKitConsoleLogRepeater.LogRepeaterHttpEntity entity =
			JsKitConsoleLogRepeater.LogRepeaterHttpEntity.newHttpEntity(lastSeenLogNumber);
		if (entity != null)
		{
			synchronized (sPendingLogRepeaterEntities)
			{
				sPendingLogRepeaterEntities.add(entity);
			}
		}
		return entity;
	}

	/** Called by an entity once it has sent its lines; it no longer waits for more. */
	public static void exitLogRepeaterHttpEntity(JsKitConsoleLogRepeater.LogRepeaterHttpEntity entity)
	{
		synchronized (sPendingLogRepeaterEntities)
		{
			sPendingLogRepeaterEntities.remove(entity);
		}
	}
}
