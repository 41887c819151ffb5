/*
 * Serves an HTTP endpoint for browsing and downloading the files of installed web apps, from two
 * roots: the bundled asset tree under /android_asset/webapps/ and the install directory that JsKit
 * reports. handle reads the query into a four-slot array (link, path, uuid, appname) and a small
 * map (name, type), then uses the first filled slot to either list a directory as HTML links or
 * stream a single file. Each listed entry links back to ./display_app_dirs with link, name, type
 * and path parameters, so browsing is a chain of requests to this same handler. Directory links of
 * type d and every file open are checked by isWithinWebappDirs. A stored JSON preference holds the
 * content type used for text-like files, and all access to it is synchronized on PREF_SUBKEY.
 */
package com.elmetor.android.util.remotecmdr.responders.vfs;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.elmetor.android.PebbleApplication;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.HttpUtils;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class JsKitVfilesysDisplayHandler implements HttpServerResponders.CopyableHttpRequestHandler  {
    /**
     * Has two roles: it is turned into the preference key by standardSubkeyFormat, and it is the
     * single lock object shared by every instance for preference load, query, update and save.
     */
    public static final String PREF_SUBKEY = JsKitVfilesysDisplayHandler.class.getSimpleName();

    /**
     * Built-in fallback pages for when the asset-loaded pages are missing; the full pages end with
     * a blank CRLF line pair.
     */
    protected static class StaticHardcodedPages {
        public static final String sGeneralErrorPage = "<html><head></head><body><p>init error. more specific pages couldn't be loaded</p></body></html>\r\n\r\n";

        public static final String sUnspecifiedServerProcError = "<html><head></head><body><p>unspecified server processing error</p></body></html>\r\n\r\n";

        public static final String sFileReadError = "<html><head></head><body><p>the file cannot be read</p></body></html>\r\n\r\n";

        public static final String sGeneralHtmlPagePrefix = "<html><head></head><body>";

        public static final String sGeneralHtmlPageSuffix = "</body></html>\r\n\r\n";
    }
    /**
     * Pages read from assets when the class initializes; a null entry makes the accessor below
     * fall back to the matching built-in page.
     */
    protected static class StaticPageRefs {
        /**
         * Always null, so StaticPageUnspecifiedServerProcError always returns the built-in
         * unspecified-error text.
         */
        public static final String sStaticPageServerProcError = null;

        public static final String sStaticPageErrorNoValidParams = HttpServerResponders.staticPageLoaderFromAssetManager("vfs/vfs_err_no_valid_params.html");

    }

    /**
     * These names are used both when parsing requests in handle and when building links in
     * generateHtmlFragmentsForFileObjectNodeInfo, so the two sides stay in step only while they
     * share these constants.
     */
    public static final String LINK_KEY_PARAM_CONST = "link";

    public static final String PATH_KEY_PARAM_CONST = "path";

    public static final String NAME_KEY_PARAM_CONST = "name";

    public static final String TYPE_KEY_PARAM_CONST = "type";

    protected static String GeneralHardcodedErrorPage() {
        return ((StaticHardcodedPages.sGeneralErrorPage != null) ? StaticHardcodedPages.sGeneralErrorPage : StaticHardcodedPages.sUnspecifiedServerProcError);
    }

    protected static String UnspecifiedServerProcError() {
        return StaticHardcodedPages.sUnspecifiedServerProcError;
    }

    protected static String GeneralFileReadError() {
        return StaticHardcodedPages.sFileReadError;
    }

    protected static String GeneralHtmlPagePrefix() {
        return StaticHardcodedPages.sGeneralHtmlPagePrefix;
    }

    protected static String GeneralHtmlPageSuffix() {
        return StaticHardcodedPages.sGeneralHtmlPageSuffix;
    }

    protected static String StaticPageUnspecifiedServerProcError() {
        return ((StaticPageRefs.sStaticPageServerProcError != null) ? StaticPageRefs.sStaticPageServerProcError : UnspecifiedServerProcError());
    }

    /**
     * Uses the asset page vfs_err_no_valid_params.html if it loaded, otherwise the built-in
     * init-error page.
     */
    protected static String StaticPageErrorNoValidParams() {
        return ((StaticPageRefs.sStaticPageErrorNoValidParams != null) ? StaticPageRefs.sStaticPageErrorNoValidParams : GeneralHardcodedErrorPage());
    }

    /**
     * Any exception while building the UTF-8 entity is swallowed, and the method then returns
     * null.
     */
    protected static StringEntity newStringEntityStaticPageUnspecifiedServerProcError() {
        StringEntity rv = null;

        try {
            rv = new StringEntity(StaticPageUnspecifiedServerProcError(), "UTF-8");
        } catch (Exception e) {
        }

        return rv;
    }

    protected static StringEntity newStringEntityStaticPageErrorNoValidParams() {
        StringEntity rv = null;

        try {
            rv = new StringEntity(StaticPageErrorNoValidParams(), "UTF-8");
        } catch (Exception e) {
        }

        return rv;
    }

    @Override
    public HttpServerResponders.CopyableHttpRequestHandler copyOf() {
        return new JsKitVfilesysDisplayHandler(this);
    }

    @Override
    public String specificHandlerClassPrefKey() {
        return HttpServerResponders.standardSubkeyFormat(PREF_SUBKEY);
    }

    public JsKitVfilesysDisplayHandler() {
        if (StaticPageRefs.sStaticPageErrorNoValidParams != null) {

        } else {
            GeneralHardcodedErrorPage();
        }

        {
            // Each construction, including each copyOf, writes "text/plain" as the display type
            // for text-like files and overwrites any earlier stored value. As a result, served
            // HTML, JSON and JavaScript show as plain text unless the preference is changed later.
            preferencesUpdateFileTypeForHtmlDisplay(null, "text/plain");
        }
    }

    @SuppressWarnings("unused")
    protected JsKitVfilesysDisplayHandler(JsKitVfilesysDisplayHandler sourceToCopyFrom) {
        this();
    }

    @Override
    public void handle(HttpRequest rq, HttpResponse rs, HttpContext hc) throws HttpException, IOException {
        // Set once and never changed, so the error pages sent further down also go out with status
        // 200.
        rs.setStatusCode(200);

        // Holds the trimmed name and type values. They never pick the branch; they only shape the
        // link and file cases.
        Map<String, String> auxParamDataMap = new HashMap<String, String>();

        // Slot layout: 0 link, 1 path, 2 uuid, 3 appname. The dispatch loop visits slots in index
        // order, so link beats uuid and uuid beats appname. Slot 1 has no switch case, so a
        // request carrying only path gets the no-valid-params page.
        final int keyAppUuidIdx = 2;
        final int keyAppNameIdx = 3;
        boolean[] successParses = new boolean[] { false, false, false, false };
        String[] successParsesData = new String[successParses.length];

        try {
            // URI.create throws on a malformed request URI. The catch at the end logs the error,
            // and with no slot filled the no-valid-params page is sent.
            URI requestObject = URI.create(rq.getRequestLine().getUri());
            String queryStringInURI = requestObject.getQuery();
            if (queryStringInURI != null) {
                // URLEncodedUtils.parse already percent-decodes values, and the URLDecoder call
                // below decodes once more. For example, "%2541" becomes "%41" and then "A". If the
                // second decode fails, the value from parse is kept.
                List<NameValuePair> nvps = URLEncodedUtils.parse(requestObject, "UTF-8");
                if (nvps != null) {
                    for (NameValuePair nvp : nvps) {
                        String nameParam = nvp.getName();
                        String valueParam = nvp.getValue();
                        if (valueParam != null) {
                            try {
                                valueParam = URLDecoder.decode(valueParam, "UTF-8");
                            } catch (Exception e) {
                            }
                        }

                        // Each pair has its own try, so a bad value only drops that pair. For
                        // example, a malformed uuid makes UUID.fromString throw
                        // IllegalArgumentException, and the other parameters are still parsed.
                        try {
                            // Names are matched ignoring case. A repeated parameter overwrites the
                            // earlier value because it writes to the same slot.
                            if (nameParam.equalsIgnoreCase(APPNAME_KEY_PARAM_CONST))  {
                                if ( (valueParam != null) && (valueParam.length() > 0) ) {
                                    successParses[keyAppNameIdx] = true;
                                    successParsesData[keyAppNameIdx] = valueParam;
                                }
                            } else if (nameParam.equalsIgnoreCase(APPUUID_KEY_PARAM_CONST)) {
                                if (valueParam != null) {
                                    // "*" is kept as a wildcard. Any other value is stored in
                                    // UUID.toString form, so a mixed-case uuid is passed to JsKit
                                    // in lowercase canonical form.
                                    if (!(valueParam.equals("*"))) {
                                        UUID vUuid = UUID.fromString(valueParam);
                                        if (vUuid != null) {
                                            successParses[keyAppUuidIdx] = true;
                                            successParsesData[keyAppUuidIdx] = vUuid.toString();
                                        }
                                    } else {
                                        successParses[keyAppUuidIdx] = true;
                                        successParsesData[keyAppUuidIdx] = "*";
                                    }
                                }
                            } else if (nameParam.equalsIgnoreCase(LINK_KEY_PARAM_CONST)) {
                                // Unlike appname, link and path accept an empty string, which
                                // still marks the slot as filled.
                                if (valueParam != null) {
                                    successParses[0] = true;
                                    successParsesData[0] = valueParam;
                                }
                            } else if (nameParam.equalsIgnoreCase(PATH_KEY_PARAM_CONST)) {
                                if (valueParam != null) {
                                    successParses[1] = true;
                                    successParsesData[1] = valueParam;
                                }
                            } else if (nameParam.equalsIgnoreCase(NAME_KEY_PARAM_CONST)) {
                                // Blank name and type values are ignored; non-blank ones are
                                // stored trimmed.
                                if ( (valueParam != null) && (!valueParam.trim().isEmpty()) ) {
                                    auxParamDataMap.put(NAME_KEY_PARAM_CONST, valueParam.trim());
                                }
                            } else if (nameParam.equalsIgnoreCase(TYPE_KEY_PARAM_CONST)) {
                                if ( (valueParam != null) && (!valueParam.trim().isEmpty()) ) {
                                    auxParamDataMap.put(TYPE_KEY_PARAM_CONST, valueParam.trim());
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugUtils.logException(e);
        }

        try {
            int i;
            final int cnt = successParses.length;
            // Handles the first parsed key only; with none parsed, i reaches cnt and the no-valid-params page is sent
            for (i = 0; i <= cnt; i++) {
                // With no slot filled, only the final pass i == cnt gets past this test. No switch
                // case matches it, so both locals stay null.
                boolean currentSubTest = (i == cnt) || successParses[i];
                if (!currentSubTest)
                    continue;

                JsKit.JsInstalledApplicationInfo appInfo = null;
                String[] continueKeys = null;
                switch (i) {
                    case 0:
                        {
                            // The link case carries the path value along, which may be null; later
                            // steps treat a null path as "".
                            continueKeys = new String[] { successParsesData[0], successParsesData[1] };
                        }
                        break;

                    case keyAppUuidIdx:
                        {
                            if (successParsesData[keyAppUuidIdx].equals("*")) {
                                continueKeys = new String[] { "*", null };
                            } else {
                                // If JsKit finds no app for this uuid, appInfo stays null and the
                                // no-valid-params page below is sent.
                                appInfo = JsKit.jsKitAccess().installedWebappsInfoForUuid(UUID.fromString(successParsesData[keyAppUuidIdx]));
                            }
                        }
                        break;

                    case keyAppNameIdx:
                        {
                            if (successParsesData[keyAppNameIdx].equals("*")) {
                                continueKeys = new String[] { "*", null };
                            } else {
                                // When several apps share the name, the first non-null entry wins.
                                // An empty list leaves appInfo null. A null list makes the
                                // for-each throw, and the outer catch then sends the
                                // unspecified-error page.
                                List<JsKit.JsInstalledApplicationInfo> appInfos = JsKit.jsKitAccess().installedWebappsInfoForName(successParsesData[keyAppNameIdx]);
                                for (JsKit.JsInstalledApplicationInfo ai : appInfos) {
                                    if (ai != null) {
                                        appInfo = ai;
                                        break;

                                    }
                                }
                            }
                        }
                        break;
                }

                // Reached on the final pass, for a path-only request, or when a uuid or name
                // lookup finds nothing.
                if ( (appInfo == null) && (continueKeys == null) ) {
                    rs.addHeader("Content-Type", "text/html");
                    rs.setEntity(newStringEntityStaticPageErrorNoValidParams());
                    return;
                }

                String htmlForDir = null;
                if (appInfo != null) {
                    String absPathOfAppInfoJsonFileT = appInfo.getInstalledAbsPathOnFilesystem();
                    // The install path is made absolute and used as both the directory and the
                    // link key, so the entries listed here carry it as their link parameter.
                    if (!absPathOfAppInfoJsonFileT.startsWith("/")) {
                        absPathOfAppInfoJsonFileT = "/" + absPathOfAppInfoJsonFileT;
                    }
                    htmlForDir = generateHtmlForDirectory(absPathOfAppInfoJsonFileT, absPathOfAppInfoJsonFileT, "");
                } else {
                    if (continueKeys[0].equals("*")) {
                        // The wildcard lists the bundled asset webapps first, then the user
                        // install directory. Both are bare bodies, so formCompleteHtmlForDirectory
                        // wraps the joined text only once.
                        htmlForDir = generateHtmlForDirectoryBareBody("/android_asset/webapps/", "/android_asset/webapps/", "");
                        JsKit jsKitAccess = JsKit.jsKitAccess();
                        String userRootDir = jsKitAccess.webAppInstallDirectoryAbsPath();
                        htmlForDir = formCompleteHtmlForDirectory(htmlForDir + generateHtmlForDirectoryBareBody(userRootDir, userRootDir, ""));
                    } else {
                        // A link request needs a type of d or f. With no type or any other value,
                        // htmlForDir stays null and the loop ends in the unspecified-error page.
                        String typeOfContinueLink = auxParamDataMap.get(TYPE_KEY_PARAM_CONST);
                        if (typeOfContinueLink != null) {
                            if (typeOfContinueLink.equalsIgnoreCase("d")) {
                                String dirPathKey = (continueKeys[1] == null) ? "" : continueKeys[1];
                                // Asset-mode checking is chosen by the link's prefix. If the check
                                // fails, htmlForDir stays null and the unspecified-error page is
                                // sent.
                                if (isWithinWebappDirs(continueKeys[0] + File.separator + dirPathKey, continueKeys[0].startsWith("/android_asset/"))) {
                                    htmlForDir = generateHtmlForDirectory(continueKeys[0], continueKeys[0], dirPathKey);
                                }
                            } else if (typeOfContinueLink.equalsIgnoreCase("f")) {
                                String fileNameWithExtension = auxParamDataMap.get(NAME_KEY_PARAM_CONST);
                                // The MIME type comes from the name parameter, which links built
                                // by this class always include.
                                String useContentType = HttpUtils.getMimeType(fileNameWithExtension).toLowerCase();

                                {
                                    // Only types containing text, json, html or javascript are
                                    // shown inline, and their type is replaced by the stored
                                    // preference. For example, "app.js" gets "text/plain" after
                                    // construction. Every other type becomes an octet-stream
                                    // download.
                                    if (!((useContentType.contains("text")) || (useContentType.contains("json")) || (useContentType.contains("html")) || (useContentType.contains("javascript")))) {
                                        useContentType = "application/octet-stream";
                                    } else {
                                        useContentType = preferencesQueryFileTypeForHtmlDisplay(null, useContentType);
                                    }
                                }

                                InputStream inpStream = openStreamToFileAt(continueKeys[0], (continueKeys[1] == null) ? "" : continueKeys[1], fileNameWithExtension);
                                // A null stream means either the path check failed or the open
                                // failed; the two cases get the same read-error page.
                                if (inpStream == null) {
                                    rs.addHeader("Content-Type", "text/html");
                                    rs.setEntity(new StringEntity(GeneralFileReadError()));
                                    return;
                                } else {
                                    rs.addHeader("Content-Type", useContentType);
                                    if (useContentType.equals("application/octet-stream")) {
                                        // Makes the browser save the file under its listed name
                                        // instead of showing it.
                                        rs.addHeader("Content-Disposition", "attachment; filename=\"" + fileNameWithExtension + "\"");
                                    }
                                    // A length of -1 marks the size as unknown. The entity streams
                                    // the file and takes over the open stream.
                                    rs.setEntity(new InputStreamEntity(inpStream, -1));
                                    return;
                                }
                            }
                        }
                    }
                }

                if (htmlForDir != null) {
                    rs.addHeader("Content-Type", "text/html");
                    rs.setEntity(new StringEntity(htmlForDir));
                    return;
                }

                // Reached when the chosen slot produced no page. The loop ends here instead of
                // trying a lower-priority slot, so the unspecified-error page below is sent.
                break;
            }
        } catch (Exception e) {
        }

        // Reached after that break and after any exception in the dispatch, including ones from
        // JsKit lookups or entity creation.
        rs.addHeader("Content-Type", "text/html");
        rs.setEntity(newStringEntityStaticPageUnspecifiedServerProcError());
        return;
    }

    /**
     * Rebuilds a file location from the link, path and name parameters that a listing link
     * carried, and opens it only after isWithinWebappDirs accepts it. Returns null on rejection or
     * failure.
     */
    protected InputStream openStreamToFileAt(String linkKey, String pathKey, String name) {
        InputStream rv = null;

        final String assetMngrPrefix = "/android_asset/";
        if (linkKey.startsWith(assetMngrPrefix)) {
            String path = linkKey.substring(assetMngrPrefix.length());
            // The path is appended without a separator of its own. For example, link
            // "/android_asset/webapps/", path "foo" and name "a.js" give "webapps/foo/a.js".
            path += pathKey + File.separator + name;
            // The prefix is added back for the check, while AssetManager receives the path
            // relative to the assets root.
            if (isWithinWebappDirs(assetMngrPrefix + path, true)) {
                rv = openStreamToFileViaAssetManager(path);
            }
        } else {
            // With an empty path, this contains a doubled separator, which java.io.File normalizes
            // away before the canonical check.
            String path = linkKey + File.separator + pathKey + File.separator + name;
            if (isWithinWebappDirs(path, false)) {
                rv = openStreamToFileInAppDataTree(path);
            }
        }

        return rv;
    }

    /**
     * Asset mode is checked purely on the text of the path, because there is no real filesystem
     * path to resolve; user mode resolves real paths. Any exception counts as outside.
     */
    private static boolean isWithinWebappDirs(String fullPath, boolean inAssets) {
        try {
            if (inAssets) {
                String normalized = FilenameUtils.normalize(fullPath);
                // normalize resolves . and .., and returns null when .. climbs above the root. For
                // example, "/android_asset/webapps/../x" becomes "/android_asset/x" and is
                // rejected. The added "/" lets the webapps directory itself pass.
                return (normalized != null) && (normalized + "/").startsWith("/android_asset/webapps/");
            }
            // Canonical paths resolve .. and symlinks on both sides. Requiring the separator after
            // the root keeps a sibling such as "apps2" from matching a root named "apps".
            String userRoot = new File(JsKit.jsKitAccess().webAppInstallDirectoryAbsPath()).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            return target.equals(userRoot) || target.startsWith(userRoot + File.separator);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes a path relative to the assets root, for example "webapps/foo/a.js". Any failure
     * returns null, and the caller must close a returned stream.
     */
    protected InputStream openStreamToFileViaAssetManager(String relativeFullAssetManagerPathToFile) {
        InputStream rv = null;

        try {
            AssetManager am = PebbleApplication.getAppContext().getAssets();
            rv = am.open(relativeFullAssetManagerPathToFile);
        } catch (Exception e) {
        }

        return rv;
    }

    /**
     * Open failures are logged and return null, and the caller must close a returned stream.
     */
    protected InputStream openStreamToFileInAppDataTree(String fqpn) {
        InputStream rv = null;

        try {
            rv = new FileInputStream(fqpn);
        } catch (Exception e) {
            DebugUtils.logException(e);
            rv = null;
        }

        return rv;
    }

    protected static String formCompleteHtmlForDirectory(String bareHtmlBody) {
        return GeneralHtmlPagePrefix() + bareHtmlBody + GeneralHtmlPageSuffix();
    }

    /**
     * Lists one directory as a full HTML page. The link and path keys are passed into every
     * generated entry link.
     */
    protected static String generateHtmlForDirectory(String fqpnOfDir, String linkKey, String pathKey) {
        String bareHtmlBody = generateHtmlForDirectoryBareBody(fqpnOfDir, linkKey, pathKey);
        return formCompleteHtmlForDirectory(bareHtmlBody);
    }

    /**
     * Returns "" when anything fails. The asset branch lists through AssetManager; other paths are
     * listed through java.io.File.
     */
    protected static String generateHtmlForDirectoryBareBody(String fqpnOfDir, String linkKey, String pathKey) {
        String rv = "";

        String trimmedDirFsPath = null;
        final String assetMngrPrefix = "/android_asset/";
        if (fqpnOfDir.startsWith(assetMngrPrefix)) {
            try {
                trimmedDirFsPath = fqpnOfDir.substring(assetMngrPrefix.length());
                // Strips the prefix and any trailing separators and dots, appends pathKey, and
                // strips again. For example, "/android_asset/webapps/" with pathKey "foo/" becomes
                // "webapps", then "webapps/foo/", then "webapps/foo", which is the form
                // AssetManager.list expects.
                while ((trimmedDirFsPath.endsWith(File.separator)) || (trimmedDirFsPath.endsWith("."))) {
                    trimmedDirFsPath = trimmedDirFsPath.substring(0, trimmedDirFsPath.length() - 1);
                }
                trimmedDirFsPath = trimmedDirFsPath + ((pathKey.isEmpty()) ? "" : File.separator + pathKey);
                while ((trimmedDirFsPath.endsWith(File.separator)) || (trimmedDirFsPath.endsWith("."))) {
                    trimmedDirFsPath = trimmedDirFsPath.substring(0, trimmedDirFsPath.length() - 1);
                }

                AssetManager am = PebbleApplication.getAppContext().getAssets();
                String[] dirContents = null;
                StringBuffer content = new StringBuffer();

                try {
                    dirContents = am.list(trimmedDirFsPath);
                } catch (IOException ioe) {
                }

                List<String> fileObjectNodeNames;
                if (dirContents != null) {
                    fileObjectNodeNames = new ArrayList<String>(Arrays.asList(dirContents));
                } else {
                    fileObjectNodeNames = new ArrayList<String>();
                    String fileName = null;
                    try { fileName = FilenameUtils.getName(trimmedDirFsPath); } catch (Exception e) {};
                    if ( (fileName != null) && (!fileName.isEmpty()) ) {
                        fileObjectNodeNames.add(fileName);
                    }
                }
                for (String node : fileObjectNodeNames) {
                    String innerPath = trimmedDirFsPath + File.separator + node;
                    String descendPath = null;
                    // Probes each entry by opening it. A FileNotFoundException marks it as a
                    // directory, while success or any other IOException marks it as a file. The
                    // stream is closed at once because only the probe is needed.
                    try {
                        InputStream stream = PebbleApplication.getAppContext().getAssets().open(innerPath);
                        stream.close();
                    } catch (FileNotFoundException fnfe) { descendPath = innerPath; } catch (IOException ioe) { }

                    List<String> htmlElements = generateHtmlFragmentsForFileObjectNodeInfo(node, (descendPath != null), linkKey, pathKey);
                    for (String htmlElement : htmlElements) {
                        if (htmlElement != null)
                            content.append(htmlElement);
                    }
                    content.append("<br>");
                }

                rv = content.toString();

                // Returning inside the try means an exception anywhere above skips to the final
                // return of "".
                return rv;
            } catch (Exception e) {
            }
        } else {
            try {
                StringBuffer content = new StringBuffer();
                // Here pathKey is joined with a separator. A path that is not a directory,
                // including one that does not exist, is listed as a single entry.
                File dirFObj = new File(fqpnOfDir + File.separator + pathKey);
                List<File> fileObjectNodes;
                if (dirFObj.isDirectory()) {
                    fileObjectNodes = getDirectoryContents(dirFObj);
                } else {
                    fileObjectNodes = new ArrayList<File>();
                    fileObjectNodes.add(dirFObj);
                }
                for (File fileObjectNode : fileObjectNodes) {
                    if (fileObjectNode != null) {
                        List<String> htmlElements = generateHtmlFragmentsForFileObjectNode(fileObjectNode, linkKey, pathKey);
                        for (String htmlElement : htmlElements) {
                            if (htmlElement != null)
                                content.append(htmlElement);
                        }
                        content.append("<br>");
                    }
                }

                rv = content.toString();
            } catch (Exception e) {
            }
        }

        return rv;
    }

    protected static List<String> generateHtmlFragmentsForFileObjectNode(File fileObjectNode, String linkKey, String pathKey) {
        return generateHtmlFragmentsForFileObjectNodeInfo(fileObjectNode.getName(), fileObjectNode.isDirectory(), linkKey, pathKey);
    }

    /**
     * Builds one anchor that points back to ./display_app_dirs relative to the current page. For a
     * directory, the link gets type=d and the node name added to path; for a file, it gets type=f
     * and the current path, so openStreamToFileAt can rebuild the location. For example, link
     * "/data/apps", path "x" and directory "y" give link=%2Fdata%2Fapps&name=y&type=d&path=x%2Fy.
     * The visible text is HTML-escaped. The list holds one anchor, or none if encoding fails.
     */
    protected static List<String> generateHtmlFragmentsForFileObjectNodeInfo(String fileObjectNodeName, boolean fileObjectNodeIsDirectory, String linkKey, String pathKey) {
        StringBuffer sb = new StringBuffer();
        List<String> rv = new ArrayList<String>();
        String workingPath = pathKey.trim();
        try {
            if (workingPath == null)
                workingPath = "";
            sb.append("<a href=");
            final String vfsDisplayUrl = "./display_app_dirs";
            sb.append(vfsDisplayUrl);
            sb.append("?").append(LINK_KEY_PARAM_CONST + "=" + URLEncoder.encode(linkKey, "UTF-8"));
            sb.append("&").append(NAME_KEY_PARAM_CONST + "=" + URLEncoder.encode(fileObjectNodeName, "UTF-8"));
            if (fileObjectNodeIsDirectory) {
                sb.append("&").append(TYPE_KEY_PARAM_CONST + "=d");
                sb.append("&").append(PATH_KEY_PARAM_CONST + "=");
                if (workingPath.isEmpty()) {
                    sb.append(URLEncoder.encode(fileObjectNodeName, "UTF-8"));
                } else {
                    sb.append(URLEncoder.encode(workingPath + File.separator + fileObjectNodeName, "UTF-8"));
                }
                sb.append(">");
                sb.append("[" + TextUtils.htmlEncode(fileObjectNodeName) + "] [DIR]");
            } else {
                sb.append("&").append(TYPE_KEY_PARAM_CONST + "=f");
                if (!workingPath.isEmpty()) {
                    sb.append("&").append(PATH_KEY_PARAM_CONST + "=");
                    sb.append(URLEncoder.encode(workingPath, "UTF-8"));
                }
                sb.append(">");
                sb.append(TextUtils.htmlEncode(fileObjectNodeName));
            }
            sb.append("</a>");

            String asItShouldThrowAnyExceptionThatYouWantMe = sb.toString();

            rv.add(asItShouldThrowAnyExceptionThatYouWantMe);
        } catch (Exception e) {
        }

        return rv;
    }

    /**
     * listFiles returns null for a non-directory or on an I/O error, which becomes an empty list.
     * Otherwise the result is the fixed-size list from Arrays.asList.
     */
    protected static List<File> getDirectoryContents(File dir) {
        List<File> rv;

        File[] dirContentList = dir.listFiles();
        if (dirContentList != null) {
            rv = Arrays.asList(dirContentList);
        } else {
            rv = new ArrayList<File>();
        }

        return rv;
    }

    /**
     * Callers handle a null result, falling back to a given value or a new object.
     */
    protected JSONObject preferencesLoad() {
        synchronized (PREF_SUBKEY) {
            JSONObject rv;

            rv = PebblePreferences.pebblePreferences().getStoredJsonizedData(specificHandlerClassPrefKey());

            return rv;
        }
    }

    /**
     * Null objects are ignored. The lock matches the other preference methods, so a save cannot
     * interleave with a load.
     */
    protected void preferencesSave(JSONObject prefObject) {
        if (prefObject != null) {
            synchronized (PREF_SUBKEY) {
                PebblePreferences.pebblePreferences().setJsonizedData(specificHandlerClassPrefKey(), prefObject);
            }
        }
    }

    /**
     * Returns the stored "useThisContentTypeForHtmlContent" value, or the fallback when the key or
     * the whole object is absent. For example, a stored "text/plain" with fallback "text/html"
     * gives "text/plain". Pass an object to skip loading.
     */
    protected String preferencesQueryFileTypeForHtmlDisplay(JSONObject prefObject, String fallbackReturnValue) {
        synchronized (PREF_SUBKEY) {
            JSONObject workingObject;
            if (prefObject == null) {
                workingObject = preferencesLoad();
            } else {
                workingObject = prefObject;
            }
            if (workingObject != null) {
                String rv = workingObject.optString("useThisContentTypeForHtmlContent", fallbackReturnValue);
                fallbackReturnValue = rv;
            }

            return fallbackReturnValue;
        }
    }

    /**
     * Runs the whole load, modify and save under one lock; the nested synchronized calls on the
     * same lock are reentrant. An empty value is treated like null and removes the key. The object
     * is saved even when nothing changed, and an exception from the JSON calls skips the save.
     */
    protected void preferencesUpdateFileTypeForHtmlDisplay(JSONObject prefObject, String value) {
        synchronized (PREF_SUBKEY) {
            JSONObject workingObject;
            if (prefObject == null) {
                workingObject = preferencesLoad();
            } else {
                workingObject = prefObject;
            }
            if (workingObject == null) {
                workingObject = new JSONObject();
            }
            try {
                if (value != null) {
                    if (value.isEmpty()) {
                        value = null;
                    }
                }
                if (value != null) {
                    workingObject.put("useThisContentTypeForHtmlContent", value);
                } else {
                    if (workingObject.has("useThisContentTypeForHtmlContent")) {
                        workingObject.remove("useThisContentTypeForHtmlContent");
                    }
                }
                preferencesSave(workingObject);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Query parameter names for the uuid and app-name lookups that handle parses into slots 2 and
     * 3.
     */
    public static final String APPUUID_KEY_PARAM_CONST = "uuid";

    public static final String APPNAME_KEY_PARAM_CONST = "appname";
}
