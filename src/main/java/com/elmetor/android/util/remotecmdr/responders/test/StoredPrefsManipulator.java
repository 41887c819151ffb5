/*
 * Serves an HTTP GET handler that shows every stored preference as a key/value line with a delete
 * link. After the preferences come a block of fixed custom-scheme links, the boot config URL
 * stored at last launch, and the current boot config text. handle checks whether the path ends in
 * delete_key: if so, it clears the key given in parameter k and redirects to
 * /pebblecmdr/storedprefs; otherwise it renders generatePageHtml. The listing passes from
 * passthroughGetAll through formAllOfMapContents and formSingleEntryElement to
 * formDeleteActionTag. Non-GET requests receive the lazily cached static asset page instead.
 */
package com.elmetor.android.util.remotecmdr.responders.test;

import android.net.Uri;
import android.text.TextUtils;

import com.elmetor.android.redesign.model.BootConfig;
import com.elmetor.android.util.PebblePreferences;
import com.elmetor.android.util.WebservicesConstants;
import com.elmetor.android.util.remotecmdr.StaticsAndConsts;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class StoredPrefsManipulator implements HttpServerResponders.CopyableHttpRequestHandler {

  /**
   * Stays null until the first successful asset load, and a later call tries the load again after
   * a null result.
   */
  protected static String sStaticPageHtmlText = null;

  /**
   * Never returns null: a failed load yields an empty string.
   */
  protected static String StaticPageHtmlText() {
    if (sStaticPageHtmlText == null) {
      sStaticPageHtmlText = StaticsAndConsts.loadAssetDirRootedPageHtmlText(DEFAULT_LOADPAGE_LOCATION_URL);
    }
    return (sStaticPageHtmlText != null ? sStaticPageHtmlText : "");
  }

  protected static final int OPEN_TAG_IDX = 0;
  protected static final int CLOSE_TAG_IDX = 1;

  protected static final String[] HEADER_TAG = new String[] {"<h2>", "</h2>"};

  protected static final String NEWLINE_TAG = "<br>";
  protected static final String SPACE = "&nbsp";

  public static final String DEFAULT_BASEDIR_LOCATION_URL = "file:///android_asset/pbcmdr_test_help/";
  /**
   * Asset page served when a non-GET request leaves no dynamic HTML.
   */
  public static final String DEFAULT_LOADPAGE_LOCATION_URL = DEFAULT_BASEDIR_LOCATION_URL + "stored_prefs_default_control.html";

  /**
   * Builds fixed sections in order: all preferences, related links, the boot config URL stored at
   * last launch, and the current boot config. If copying or formatting the preferences throws,
   * that section is simply empty.
   */
  protected String generatePageHtml() {

    StringBuffer sb = new StringBuffer();

    sb.append(StaticsAndConsts.GeneralHtmlPagePrefix());




    // header
    sb.append(HEADER_TAG[OPEN_TAG_IDX]);
    sb.append("ALL PREFS");
    sb.append(HEADER_TAG[CLOSE_TAG_IDX]);

    sb.append(NEWLINE_TAG);

    Map<String, ?> prefToValueMapRaw = PebblePreferences.pebblePreferences().passthroughGetAll();
    String strContents = null;
    try {

      // Copying gives the Map<String, Object> type that formAllOfMapContents takes. A null map
      // makes the HashMap constructor throw, which leaves strContents null and the section blank.
      // Rows follow HashMap iteration order, so they are not sorted.
      HashMap<String, Object> prefToValueMap = new HashMap<String, Object>(prefToValueMapRaw);
      strContents = formAllOfMapContents(prefToValueMap);
    } catch (Exception e) {
      e.printStackTrace();
    }

    if (strContents != null) {
      sb.append(strContents);
    }







    sb.append(HEADER_TAG[OPEN_TAG_IDX]);
    sb.append("(OTHER RELATED)");
    sb.append(HEADER_TAG[CLOSE_TAG_IDX]);

    // misc actions
    sb.append("<a href=pebble://skip-onboarding>Skip Onboarding launch-url</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://support-email>Email Support (With Logs)</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://support-email-nologs>Email Support (No Logs)</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://logout-user>Logout User</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://appstore/5300368d2a525b48d1000370>Sample appstore link</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://custom-boot-config-url/" + TextUtils.htmlEncode("https://boot.vendor.example/api/config/ios/v1/3") + ">Give it a fake boot config Url #1</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://custom-boot-config-url/" + TextUtils.htmlEncode("https://boot.vendor.example/api/config/this/is/obviously/bogus") + ">Give it a fake boot config Url #2</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://custom-boot-config-url/" + TextUtils.htmlEncode("http://boot.vendor.example/api/config/ios/v1/1/1?debug=true") + ">Give it a real iOS url</a>");
    sb.append(NEWLINE_TAG);

    // The two revert links differ only by a trailing slash, which gives an empty final path
    // segment.
    sb.append("<a href=pebble://custom-boot-config-url>Revert boot config url</a>");
    sb.append(NEWLINE_TAG);

    sb.append("<a href=pebble://custom-boot-config-url/>Revert boot config url sloppily</a>");
    sb.append(NEWLINE_TAG);



    sb.append(HEADER_TAG[OPEN_TAG_IDX]);
    sb.append("(LAST LAUNCH STORED BOOT CONFIG)");
    sb.append(HEADER_TAG[CLOSE_TAG_IDX]);
    // Both boot config values are HTML-encoded because they are raw text placed into the page.
    sb.append(TextUtils.htmlEncode(WebservicesConstants.getPebbleLastLaunchedWithBootConfigUrl("")));


    sb.append(HEADER_TAG[OPEN_TAG_IDX]);
    sb.append("(CURRENT BOOT CONFIG)");
    sb.append(HEADER_TAG[CLOSE_TAG_IDX]);
    sb.append(TextUtils.htmlEncode(BootConfig.instanceToString()));


    // end
    sb.append(NEWLINE_TAG);
    sb.append(NEWLINE_TAG);
    sb.append(NEWLINE_TAG);

    sb.append(StaticsAndConsts.GeneralHtmlPageSuffix());

    return sb.toString();
  }




  /**
   * Uses the same parity scheme as the app listing: the first emitted row is highlighted, parity
   * flips only on emitted rows, and rows that fail are skipped. The outer catch still returns
   * whatever was appended before a failure.
   */
  protected String formAllOfMapContents(Map<String, Object> targetMap) {
    StringBuffer sb = new StringBuffer();

    boolean qEvenIndexed = false;
    try {
      Set<Map.Entry<String, Object>> allPairs = targetMap.entrySet();

      for (Map.Entry<String, Object> curPair : allPairs) {

        StringBuffer curEntryElementStr = null;
        boolean qParamHighlighted = !qEvenIndexed;
        try {
          curEntryElementStr = formSingleEntryElement(curPair, qParamHighlighted);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (curEntryElementStr != null) {
          qEvenIndexed = (!qEvenIndexed ? true : false);
          sb.append(curEntryElementStr).append(NEWLINE_TAG);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }


    return sb.toString();
  }

  /**
   * Renders "key : value" in two separately styled spans, followed by a delete link. A null value
   * shows as an empty span, and other values use toString, so a Boolean true shows as true. Both
   * parts are HTML-encoded, and any exception returns null so the caller skips the row.
   */
  protected StringBuffer formSingleEntryElement(Map.Entry<String, Object> curPair, String keyStyleString, String valueStyleString) {
    StringBuffer sb = new StringBuffer();

    try {
      String optKeyStyleString = (keyStyleString == null ? "" : keyStyleString);
      String optValueStyleString = (valueStyleString == null ? "" : valueStyleString);

      sb.append(
              "<span " + optKeyStyleString + ">" + TextUtils.htmlEncode(curPair.getKey()) + "</span>"
                      + " : " +
                      "<span " + optValueStyleString + ">" + TextUtils.htmlEncode((curPair.getValue() == null ? "" : curPair.getValue().toString())) + "</span>"
      );

      StringBuffer extraTag = formDeleteActionTag(curPair.getKey());
      if (extraTag != null) {
        sb.append("&nbsp").append(SPACE);
        sb.append(extraTag);
      }
    } catch (Exception e) {
      e.printStackTrace();
      sb = null;
    }

    return sb;
  }

  protected StringBuffer formSingleEntryElement(Map.Entry<String, Object> curPair) {
    return formSingleEntryElement(curPair, null, null);
  }

  /**
   * Highlighted rows style both key and value on a light blue background. Other rows bold the key
   * and leave the value unstyled.
   */
  protected StringBuffer formSingleEntryElement(Map.Entry<String, Object> curPair, boolean qParamHighlighted) {
    String keyStyleString = null;
    String valueStyleString = null;

    if (qParamHighlighted) {
      keyStyleString = "style=\"font-weight: bold; color: #000000; background-color: #D6EBFF\"";
    } else {
      keyStyleString = "style=\"font-weight: bold\"";
    }
    valueStyleString = (qParamHighlighted ? "style=\"color: #000000; background-color: #D6EBFF\"" : null);

    return formSingleEntryElement(curPair, keyStyleString, valueStyleString);
  }

  /**
   * Builds /pebblecmdr/storedprefs/delete_key?k=<key>, with the key URL-encoded: a key such as a&b
   * becomes a%26b, so the & does not split the query. A null key makes URLEncoder.encode throw,
   * and the method returns null, so that row gets no delete link.
   */
  protected StringBuffer formDeleteActionTag(String prefKey) {
    StringBuffer sb = null;

    try {
      sb = new StringBuffer();
      sb.append("<a href=")
              .append("/pebblecmdr/storedprefs/delete_key")
              .append("?")
              .append("k" + "=")
              .append(URLEncoder.encode(prefKey, "UTF-8"))
              .append(">")
              .append(TextUtils.htmlEncode("[DELETE THIS PREF!]"))
              .append("</a>");

    } catch (Exception eek) {
      sb = null;
    }

    return sb;
  }

  /**
   * True when the last path segment is delete_key in any case. An empty path throws on get(-1),
   * and the catch turns that into false.
   */
  protected boolean qRequestUriIsDeleteRequest(Uri requestUri) {
    boolean result = false;
    if (requestUri == null) {
      return false;
    }
    try {
      List<String> pathSegments = requestUri.getPathSegments();

      String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
      if (lastPathSegment.equalsIgnoreCase("delete_key")) {
        result = true;
      }

    } catch (Exception e) {
    }

    return result;
  }


  /**
   * Handles GET requests: a delete request clears the key and redirects so that reloading does not
   * repeat the delete; any other GET renders the listing. Non-GET methods fall through to the
   * static asset page.
   */
  public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {

    String dynamicHtml = null;

    if (httpRequest.getRequestLine().getMethod().equalsIgnoreCase("post")) {

      if (httpRequest instanceof HttpEntityEnclosingRequest) {
      }
    }
    else if (httpRequest.getRequestLine().getMethod().equalsIgnoreCase("get")) {

      Uri requestUriParsed = null;
      try {
        // A parse failure leaves requestUriParsed null, which qRequestUriIsDeleteRequest rejects,
        // so the listing page is rendered.
        requestUriParsed = Uri.parse(httpRequest.getRequestLine().getUri());
      } catch (Exception e) {
      }

      // check if this is a delete request
      try {
        if (qRequestUriIsDeleteRequest(requestUriParsed)) {
          String nullableDeleteKeyString = requestUriParsed.getQueryParameter("k");
          if (nullableDeleteKeyString != null) {
            PebblePreferences.pebblePreferences().clearData(nullableDeleteKeyString);
          }
          // no matter what, return to main storedprefs page - either after deleting or if there
          // was no key
          httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
          httpResponse.setHeader("Location", "/pebblecmdr/storedprefs");
          return;

        } // end if request uri is a delete request
      } catch (Exception eek) {
      }

      // else, generate normal page html
      dynamicHtml = generatePageHtml();

    }

    // The null check substitutes the cached asset page whenever no dynamic HTML was generated.
    httpResponse.setStatusCode(HttpStatus.SC_OK);
    httpResponse.addHeader("Content-Type", "text/html");
    httpResponse.setEntity(new StringEntity(dynamicHtml != null ? dynamicHtml : StaticPageHtmlText()));
  }

  /**
   * The simple class name, which standardSubkeyFormat turns into this handler's preference key.
   */
  public static final String PREF_SUBKEY = StoredPrefsManipulator.class.getSimpleName();

  /**
   * The handler has no instance fields, so a new default instance is a complete copy; the static
   * page cache stays shared.
   */
  @Override
  public HttpServerResponders.CopyableHttpRequestHandler copyOf() {
    StoredPrefsManipulator storedPrefsManipulator = new StoredPrefsManipulator();
    return storedPrefsManipulator;
  }

  @Override
  public String specificHandlerClassPrefKey() {
    return HttpServerResponders.standardSubkeyFormat(PREF_SUBKEY);
  }
}
