/*
 * Answers an HTTP request with an HTML page listing apps on the watch and apps in the remote
 * locker, each with a removal control, plus the current access token. handle first acts on any
 * removeLocal query parameters by asking for that watchapp's removal, and only then builds the
 * page. Each block builder forces a fresh query into a static cache, and the per-entry builders
 * then read that cache. Local removal links carry the parameter handle looks for. Locker removals
 * are HTML forms that post to the locker's own remove URL with the access token appended.
 */
package com.elmetor.android.util.remotecmdr.responders.appstore;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.PebbleCommands;
import com.elmetor.android.comm.message.AppBankUuidInfo;
import com.elmetor.android.migration.RemoteApplicationOperations;
import com.elmetor.android.migration.WatchApplicationQueries;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpHelper;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.PebbleServer;
import com.elmetor.android.util.remotecmdr.StaticsAndConsts;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

// Shows the local and remote (app locker) apps, with links to remove them.

public class AppStoreCommandInterface implements HttpServerResponders.CopyableHttpRequestHandler {

	public static final String PREF_SUBKEY = AppStoreCommandInterface.class.getSimpleName();
	@Override
	public String specificHandlerClassPrefKey() {
		// The key comes from the simple class name via standardSubkeyFormat, and preferencesLoad
		// and preferencesSave store under it.
		return com.elmetor.android.util.remotecmdr.responders.HttpServerResponders.standardSubkeyFormat(PREF_SUBKEY);
	}

	/**
	 * As a nested holder, this loads the asset page only when its fields are first touched. A null
	 * field makes the accessors below fall back to a built-in page.
	 */
	protected static class StaticPageRefs {

		public static final String sStaticPageServerProcError = null;

		public static final String sStaticPageErrorNoValidParams = HttpServerResponders.staticPageLoaderFromAssetManager("appstorecmd/appstorecmd_err_no_valid_params.html");

	}

	/**
	 * sStaticPageServerProcError is a null constant, so this always returns
	 * StaticsAndConsts.UnspecifiedServerProcError().
	 */
	protected static String StaticPageUnspecifiedServerProcError() {
		return StaticPageRefs.sStaticPageServerProcError != null ? StaticPageRefs.sStaticPageServerProcError : StaticsAndConsts.UnspecifiedServerProcError();
	}

	protected static String StaticPageErrorNoValidParams() {
		return StaticPageRefs.sStaticPageErrorNoValidParams != null ? StaticPageRefs.sStaticPageErrorNoValidParams : StaticsAndConsts.GeneralHardcodedErrorPage();
	}

	/**
	 * Returns null if building the UTF-8 entity throws, because the exception is swallowed.
	 */
	protected static StringEntity newStringEntityStaticPageUnspecifiedServerProcError() {
		StringEntity rv = null;
		try {
			rv = new StringEntity(StaticPageUnspecifiedServerProcError(), "UTF-8");
		}
		catch (Exception ignored) {
		}
		return rv;
	}

	protected static StringEntity newStringEntityStaticPageErrorNoValidParams() {
		StringEntity rv = null;
		try {
			rv = new StringEntity(StaticPageErrorNoValidParams(), "UTF-8");
		}
		catch (Exception ignored) {
		}
		return rv;
	}

	/**
	 * Script that reloads the page from the server after 6000 ms.
	 */
	protected static final String sAutoReloadJsCode = new String("<script type=\"text/javascript\">\n" + 	// 
			"setTimeout(function(){window.location.reload(true)},6000);\n" + //
			"</script>");

	protected static String AutoReloadJsCode() {
		return sAutoReloadJsCode;
	}

	@Override
	public HttpServerResponders.CopyableHttpRequestHandler copyOf() {
		return new AppStoreCommandInterface(this);
	}

	public AppStoreCommandInterface() {
		super();

		{
			// Calling the accessor forces StaticPageRefs to load its asset page at construction
			// rather than on first use. The value itself is discarded.
			String tmp = StaticPageErrorNoValidParams();
			if (tmp == null)
				tmp = StaticsAndConsts.GeneralHardcodedErrorPage();
		}

	}

	/**
	 * Copies nothing, since every piece of state this class keeps is static.
	 */
	protected AppStoreCommandInterface(AppStoreCommandInterface other) {
		this();
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext ctx) throws HttpException, IOException {

		// The status is always 200. Failures while parsing parameters or removing apps are only
		// logged, and the page is still built.
		response.setStatusCode(200);

		Map<String, List<String>> queryParamDict = new HashMap<String, List<String>>();

		// The request line may have a query element; process its commands if so
		try {
			URI uriToken = URI.create(request.getRequestLine().getUri());
			String uriTokenQueryElem = uriToken.getQuery();
			if (uriTokenQueryElem != null) {
				List<NameValuePair> nvps = URLEncodedUtils.parse(uriToken, "UTF-8");
				if (nvps != null) {
					for (NameValuePair nvp : nvps) {
						String nameParam = nvp.getName();
						String valueParam = nvp.getValue();

						if (valueParam != null) {
							try {
								// If decoding fails, the value stays as the parser returned it.
								valueParam = URLDecoder.decode(valueParam, "UTF-8");
							}
							catch (Exception ignored) {
							}
						}

						try {
							// Only removeLocal, matched case-insensitively and with a non-empty
							// value, triggers an action. Each parameter has its own catch, so one
							// failure does not stop the parameters after it.
							if (nameParam.equalsIgnoreCase(sLocalUUIDRemovalName)) {
								if (valueParam != null && valueParam.length() > 0) {
									commandDeleteFromLocalDevice(valueParam);
								}
							}
						}
						catch (Exception e) {
							DebugUtils.logException(e);
						}
					}
				}
			}
		}
		catch (Exception e) {
			DebugUtils.logException(e);
		}

		String htmlForDir = null;
		{
			StringBuffer sb = new StringBuffer();
			sb.append(StaticsAndConsts.GeneralHtmlPagePrefix());

			// Every section header, not only the local-apps one, uses the h2 pair from
			// HEADER_TAG__LocallyInstalledApps.
			sb.append(HEADER_TAG__LocallyInstalledApps[OPEN_TAG_IDX]);
			sb.append("ACCESS TOKEN");
			sb.append(HEADER_TAG__LocallyInstalledApps[CLOSE_TAG_IDX]);
			sb.append(NEWLINE_TAG);
			String at = PebbleServer.currentAccessToken();
			if (at == null)
				at = "(null)";
			sb.append(at);
			sb.append(NEWLINE_TAG);
			sb.append(NEWLINE_TAG);

			sb.append(HEADER_TAG__LocallyInstalledApps[OPEN_TAG_IDX]);
			sb.append("LOCAL APPS");
			sb.append(HEADER_TAG__LocallyInstalledApps[CLOSE_TAG_IDX]);
			sb.append(NEWLINE_TAG);

			// A null block, from a failed query or an exception, is replaced by placeholder text
			// so the page still renders.
			String blockStr = formLocallyInstalledAppEntriesBlock();
			if (blockStr == null) {
				blockStr = new String("(Locally installed app block failed to form; bad data?)");
			}
			sb.append(blockStr);

			sb.append(HEADER_TAG__LocallyInstalledApps[OPEN_TAG_IDX]);
			sb.append("REMOTE (APP LOCKER) APPS");
			sb.append(HEADER_TAG__LocallyInstalledApps[CLOSE_TAG_IDX]);
			sb.append(NEWLINE_TAG);

			blockStr = formRemoteAppLockerAppEntriesBlock();
			if (blockStr == null) {
				blockStr = new String("(Remote app locker app block failed to form; bad data?)");
			}
			sb.append(blockStr);

			sb.append(StaticsAndConsts.GeneralHtmlPageSuffix());

			htmlForDir = sb.toString();
		}
		if (htmlForDir != null) {
			response.addHeader("Content-Type", "text/html");
			response.setEntity(new StringEntity(htmlForDir));
		}
		else {
			response.addHeader("Content-Type", "text/html");
			response.setEntity(newStringEntityStaticPageUnspecifiedServerProcError());
		}
	}

	protected static final String SPACE = "&nbsp";
	/**
	 * Indices into open/close tag pairs such as HEADER_TAG__LocallyInstalledApps.
	 */
	protected static final int OPEN_TAG_IDX = 0;
	protected static final int CLOSE_TAG_IDX = 1;
	protected static final String[] HEADER_TAG__LocallyInstalledApps = { "<h2>", "</h2>" };
	protected static final String NEWLINE_TAG = "<br>";

	/**
	 * Forces a fresh watch query. formLocallyInstalledAppEntry then reads the cached result for
	 * each UUID, so this must run before the entries are built, and one page costs one query. The
	 * text (none) appears only for a complete, empty result. An incomplete empty result gives an
	 * empty string, while null data or an exception gives null.
	 */
	protected String formLocallyInstalledAppEntriesBlock() {
		String rv = null;

		// Get the locally installed apps data...
		WatchApplicationQueries.ReturnData localAppData = getLocalAppData(true);

		if (localAppData != null) {
			try {
				StringBuffer sb = new StringBuffer();

				if (localAppData.descriptive.equals(WatchApplicationQueries.ReturnData.DescriptiveE.CompleteResult)
						&& localAppData.apps.isEmpty()) {
					rv = new String("(none)");
				}
				else {
					// Put together the list of locally installed apps...
					for (UUID uuid : localAppData.apps.keySet()) {
						String entry = formLocallyInstalledAppEntry(uuid);

						if (entry == null) {
							entry = new String("(Uuid = " + uuid.toString() + " has a corrupted data entry)");
						}
						sb.append(entry);
						sb.append(NEWLINE_TAG);
					}

					rv = sb.toString();
				}
			}
			catch (Exception ignored) {
				DebugUtils.logException(ignored);
			}
		}

		return rv;
	}

	/**
	 * Reads the cached local data without querying again. Returns null when the UUID has no entry
	 * or something throws, and the caller turns that into a corrupted-entry note.
	 */
	protected String formLocallyInstalledAppEntry(UUID uuid) {
		String rv = null;

		WatchApplicationQueries.ReturnData localAppData = getLocalAppData(false);
		if (localAppData != null) {
			try {
				AppBankUuidInfo appEntry = localAppData.apps.get(uuid);

				if (appEntry != null) {

					StringBuffer sb = new StringBuffer();

					// The name is HTML-encoded, and String.valueOf turns a null name into the text
					// null. The version prints as major.minor, so 2 and 5 give 2.5.
					sb.append("Uuid = ").append(uuid.toString()).

					append(" , Name = ").append(TextUtils.htmlEncode(String.valueOf(appEntry.appName))).

					append(" , Version = ").append(appEntry.versionMajor + "." + appEntry.versionMinor);

					sb.append(" --> ");

					// The link carries removeLocal=<uuid>, which is the parameter handle acts on.
					sb.append("<a href=\"").append("/pebblecmdr/appstore/cmdi").append("/do?").append(sLocalUUIDRemovalName).append("=").append(uuid.toString()).append("\">REMOVE (uninstall)</a>");

					rv = sb.toString();

				}

			}
			catch (Exception ignored) {
				DebugUtils.logException(ignored);
			}
		}

		return rv;
	}

	/**
	 * Follows the same pattern as the local block: one forced locker query here, then cached reads
	 * per entry. The text (none) appears only when the response was not null and its map is empty.
	 */
	protected String formRemoteAppLockerAppEntriesBlock() {
		String rv = null;

		// Get the locker-cloud apps data...
		RemoteApplicationOperations.AppLockerDataResponse remoteLockerData = getAppLockerData(true);

		if (remoteLockerData != null) {

			try {
				StringBuffer sb = new StringBuffer();

				if (!remoteLockerData.wasNullResponse && remoteLockerData.map.isEmpty()) {
					rv = new String("(none)");
				}
				else {
					// Put together the list of app locker apps...
					for (UUID uuid : remoteLockerData.map.keySet()) {
						String entry = formRemoteAppLockerAppEntry(uuid);
						if (entry == null) {
							entry = new String("(Uuid = " + uuid.toString() + " has a corrupted data entry)");
						}
						sb.append(entry);
						sb.append(NEWLINE_TAG);
					}

					rv = sb.toString();
				}
			}
			catch (Exception ignored) {
				DebugUtils.logException(ignored);
			}
		}

		return rv;
	}

	/**
	 * Returns null when the UUID is not in the cached map or anything throws, including a
	 * non-String remove link that fails its cast. The caller turns that null into a
	 * corrupted-entry note.
	 */
	protected String formRemoteAppLockerAppEntry(UUID uuid) {
		String rv = null;

		RemoteApplicationOperations.AppLockerDataResponse remoteLockerData = getAppLockerData(false);

		if (remoteLockerData != null) {

			try {

				Map<String, Object> appSrcData = remoteLockerData.map.get(uuid);
				if (remoteLockerData.map.containsKey(uuid)) {
					String name = remoteLockerData.name(uuid);

					StringBuffer sb = new StringBuffer();

					sb.append("Uuid = ").append(uuid.toString()).

					append(" , Name = ").append(TextUtils.htmlEncode(String.valueOf(name))).

					append(" , Pbw File: ").append("<a href=\"" + TextUtils.htmlEncode(String.valueOf(remoteLockerData.rawPbwFileUriString(uuid))) + "\">download file</a>");

					sb.append(" --> ");

					String urlString = (String) remoteLockerData.links(uuid).get("remove");

					// Without a usable remove link, the entry gets a disabled anchor pointing at
					// javascript:void(0). With one, a POST form is emitted and urlString is
					// cleared so that the anchor is skipped.
					if (urlString == null)
						urlString = "\"javascript:void(0)\"";
					else if (urlString.isEmpty())
						urlString = "\"javascript:void(0)\"";
					else {
						// Provide a form with a submit button to post the removal,
						// instead of a plain link.
						urlString = decorateWithAccessToken(urlString);
						// The form id is remove_ plus the UUID's hashCode. The action is the
						// remove URL with access_token added by decorateWithAccessToken.
						String formID = "remove_" + uuid.hashCode();
						String actionUrl = urlString;
						sb.append("<form method=\"post\"")//
								.append(" id=\"").append(formID).append("\"")//
								.append(" action=\"").append(actionUrl).append("\"")//
								.append(">")//
								.append("<input type=\"submit\" name=\"submit\" value=\"Remove\" />")//
								.append("</form>")//
						;
						urlString = null;
					}
					if (urlString != null)
						sb.append("<a href=" + urlString + ">remove (error; disabled for this app)</a>");

					rv = sb.toString();
				}
			}
			catch (Exception ignored) {
				DebugUtils.logException(ignored);
			}

		}

		return rv;
	}

	/**
	 * Strips trailing slashes, then appends the token as a query string, so a/b// with token T
	 * becomes a/b?access_token=T.
	 */
	protected static String decorateWithAccessToken(String urlStringWithoutAccessToken) {
		String rv = noSlash(urlStringWithoutAccessToken) + "?access_token=" + PebbleServer.currentAccessToken();
		return rv;
	}

	/**
	 * Returns a separator, not the segment: empty for null or for a segment ending in /, and /
	 * otherwise. So a gives / and a/ gives an empty string.
	 */
	public static String optSlash(String pathSegment) {
		if (pathSegment == null)
			pathSegment = "";
		else
			pathSegment = pathSegment.endsWith("/") ? "" : "/";
		return pathSegment;
	}

	/**
	 * Removes every trailing slash, so a/b// gives a/b, and null gives an empty string.
	 */
	public static String noSlash(String pathSegment) {
		if (pathSegment == null)
			pathSegment = "";
		else
			while (pathSegment.endsWith("/"))
				pathSegment = pathSegment.substring(0, pathSegment.length() - 1);
		return pathSegment;
	}

	/**
	 * Paths under /android_asset/ lose that prefix and open through the AssetManager. They are
	 * joined as base + segment + separator + file, with no separator after the base, so
	 * /android_asset/web/, css, a.css gives web/css/a.css. Other paths join all three parts with
	 * separators and open as plain files. Both routes return null on failure, but only the file
	 * route logs it.
	 */
	protected InputStream openStreamToFileAt(String pathToBaseDirTree, String pathSegmentFromBase, String fileName) {
		InputStream rv = null;

		// Files under /android_asset/ come from within the apk
		if (pathToBaseDirTree.startsWith("/android_asset/")) {

			String pathReform = pathToBaseDirTree.substring("/android_asset/".length());

			// Path composition...
			String fqpnInAssetManager = pathReform + pathSegmentFromBase + File.separator + fileName;

			// special processing for assets...
			rv = openStreamToFileViaAssetManager(fqpnInAssetManager);
		}
		else {

			// Path composition...
			String fqpnInAppPrivateTree = pathToBaseDirTree + File.separator + pathSegmentFromBase + File.separator + fileName;

			// regular file I/O...
			rv = openStreamToFileInAppDataTree(fqpnInAppPrivateTree);

		}

		return rv;
	}

	protected InputStream openStreamToFileViaAssetManager(String relativeFullAssetManagerPathToFile) {
		InputStream rv = null;

		try {
			AssetManager al = PebbleApplication.getAppContext().getAssets();
			rv = al.open(relativeFullAssetManagerPathToFile);
		}
		catch (Exception ignored) {
		}

		return rv;
	}

	protected InputStream openStreamToFileInAppDataTree(String fullyQualifiedPathToFilename) {
		InputStream rv = null;

		try {
			rv = new FileInputStream(fullyQualifiedPathToFilename);
		}
		catch (Exception ignored) {
			DebugUtils.logException(ignored);
		}

		return rv;
	}

	// ====================================================================================================
	// Preferences storage
	// ==================================================================================================== 

	protected JSONObject preferencesLoad() {
		JSONObject rv = null;
		// Load and save both lock on the PREF_SUBKEY string constant, so all instances serialise
		// their preference access against each other.
		synchronized (AppStoreCommandInterface.PREF_SUBKEY) {
			// Load the preferences...
			rv = PebblePreferences.pebblePreferences().getStoredJsonizedData(specificHandlerClassPrefKey());
		}
		return rv;
	}

	protected void preferencesSave(JSONObject prefsToSave) {
		// A null object is ignored rather than stored.
		if (prefsToSave != null) {
			synchronized (AppStoreCommandInterface.PREF_SUBKEY) {
				// Store the preferences...
				PebblePreferences.pebblePreferences().setJsonizedData(specificHandlerClassPrefKey(), prefsToSave);
			}
		}
	}

	/**
	 * An unparsable UUID string makes this return false, since the exception is swallowed.
	 */
	protected boolean commandDeleteFromAppLocker(String uuidString) {
		boolean rv = false;
		try {
			rv = commandDeleteFromAppLocker(UUID.fromString(uuidString));
		}
		catch (Exception ignored) {
		}
		return rv;
	}

	/**
	 * Uses the cached locker data, not a fresh query, to find the app's remove link. It then posts
	 * to that link with the current access token. A true result means only that a JSON response
	 * came back.
	 */
	protected boolean commandDeleteFromAppLocker(UUID uuid) {
		boolean rv = false;
		if (uuid != null) {
			RemoteApplicationOperations.AppLockerDataResponse remoteAppsInfo = getAppLockerData(false);
			if (remoteAppsInfo != null) {
				String appDeleteUri = (String) remoteAppsInfo.links(uuid).get("remove");
				if (appDeleteUri != null) {
					JsonObject jsonResponse = HttpHelper.executeWaitForJsonPostOnServerEx(null, appDeleteUri, PebbleServer.currentAccessToken(), null);
					if (jsonResponse != null)
						rv = true;
				}
			}
		}
		return rv;
	}

	public static final String sLocalUUIDRemovalName = "removeLocal";

	protected boolean commandDeleteFromLocalDevice(String uuidString) {
		boolean rv = false;
		try {
			rv = commandDeleteFromLocalDevice(UUID.fromString(uuidString));
		}
		catch (Exception ignored) {
		}
		return rv;
	}

	/**
	 * Issues the watch removal and always returns false, whatever removeWatchapp does.
	 */
	protected boolean commandDeleteFromLocalDevice(UUID uuid) {
		PebbleCommands.removeWatchapp(uuid);
		boolean rv = false;
		return rv;
	}

	/**
	 * Last locker query result, shared by all instances. It is refreshed when a refresh is forced
	 * or when it is empty. A failed query stores null, so the next call queries again.
	 */
	protected static RemoteApplicationOperations.AppLockerDataResponse sSavedLockerData = null;

	protected synchronized static RemoteApplicationOperations.AppLockerDataResponse getAppLockerData(boolean forceRequery) {
		if (forceRequery || sSavedLockerData == null) {
			try {
				sSavedLockerData = RemoteApplicationOperations.queryCurrentAppLockerData();
			}
			catch (Exception ignored) {
				sSavedLockerData = null;
			}
		}
		return sSavedLockerData;
	}

	protected static WatchApplicationQueries.ReturnData sSavedLocalData = null;

	/**
	 * Applies the same caching scheme to watch app data. Both getters are static synchronized, so
	 * they share the class lock.
	 */
	protected synchronized static WatchApplicationQueries.ReturnData getLocalAppData(boolean forceRequery) {
		if (forceRequery || sSavedLocalData == null) {
			try {
				sSavedLocalData = WatchApplicationQueries.queryApps();
			}
			catch (Exception ignored) {
				sSavedLocalData = null;
			}
		}
		return sSavedLocalData;
	}
};
