/*
 * Serves an HTTP GET handler that lists the JS applications JsKit reports as running and lets the
 * user ping or kill each one through links that point back into the same handler. handle parses
 * the request URI and checks the ping test first, then the kill-by-app-UUID test. It then either
 * performs the action and redirects to /pebblecmdr/jsping, answers a waiting ping with a small
 * JSON body, or renders generatePageHtml. The page comes from formAllContents, which asks
 * formSingleEntryElement for one line per UUID, and that method appends the link tags built by
 * formPingActionTag and formKillByAppUuidActionTag. The only shared state is the lazily cached
 * static fallback page, used when no dynamic HTML was produced.
 */
package com.elmetor.android.util.remotecmdr.responders.test;

import android.net.Uri;
import android.text.TextUtils;

import com.elmetor.android.Constants;
import com.elmetor.android.ui.webapps.JsKit;
import com.elmetor.android.ui.webapps.PebbleWebappBaseActivity;
import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.StaticsAndConsts;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class JsKitPingPongInstigator implements HttpServerResponders.CopyableHttpRequestHandler {

  /**
   * Cache for the asset fallback page. It stays null until StaticPageHtmlText first loads it, and
   * a later call tries the load again if the previous one returned null.
   */
  protected static String sStaticPageHtmlText = null;

  /**
   * Loads the asset page on first use and never returns null: a failed load yields an empty string
   * instead.
   */
  protected static String StaticPageHtmlText() {
    if (sStaticPageHtmlText == null) {
      sStaticPageHtmlText = StaticsAndConsts.loadAssetDirRootedPageHtmlText(DEFAULT_LOADPAGE_LOCATION_URL);
    }
    return (sStaticPageHtmlText != null ? sStaticPageHtmlText : "");
  }

  /**
   * Indexes into HEADER_TAG: 0 selects the opening tag and 1 the closing tag.
   */
  protected static final int OPEN_TAG_IDX = 0;
  protected static final int CLOSE_TAG_IDX = 1;

  protected static final String[] HEADER_TAG = new String[] {"<h2>", "</h2>"};

  protected static final String NEWLINE_TAG = "<br>";
  protected static final String SPACE = "&nbsp";

  public static final String DEFAULT_BASEDIR_LOCATION_URL = "file:///android_asset/pbcmdr_test_help/";
  /**
   * Asset page served when a non-GET request leaves no dynamic HTML.
   */
  public static final String DEFAULT_LOADPAGE_LOCATION_URL = DEFAULT_BASEDIR_LOCATION_URL + "jskitpingpong_default_control.html";

  protected String generatePageHtml() {

    StringBuffer sb = new StringBuffer();

    sb.append(StaticsAndConsts.GeneralHtmlPagePrefix());

    // header
    sb.append(HEADER_TAG[OPEN_TAG_IDX]);
    sb.append("CURRENT JS APPS");
    sb.append(HEADER_TAG[CLOSE_TAG_IDX]);

    sb.append(NEWLINE_TAG);

    String content = formAllContents();
    // formAllContents as shown always returns a string, empty when nothing is running, so this
    // failure text appears only if an override returns null.
    if (content != null) {
      sb.append(content);
    }
    else {
      sb.append("(failed to form any valid content!)");
    }

    // end
    sb.append(NEWLINE_TAG);
    sb.append(NEWLINE_TAG);
    sb.append(NEWLINE_TAG);

    sb.append(StaticsAndConsts.GeneralHtmlPageSuffix());

    return sb.toString();
  }

  /**
   * Turns a null result from JsKit into an empty list so formAllContents can iterate without a
   * null check.
   */
  protected List<UUID> getAllCurrentlyRunningJsApplicationsWrapperCall() {
    List<UUID> nullableResult = JsKit.jsKitAccess().currentlyRunningJsApplications(true, true);
    return (nullableResult == null ? new ArrayList<UUID>() : nullableResult);
  }

  /**
   * Returns one HTML line per running app, each followed by <br>, or an empty string when the list
   * is empty. An entry whose formatting throws or returns null is left out entirely.
   */
  protected String formAllContents() {
    List<UUID> allPairs = getAllCurrentlyRunningJsApplicationsWrapperCall();

    StringBuffer sb = new StringBuffer();

    // Tracks the parity of rows actually emitted, not of list positions, so the highlighting keeps
    // alternating even when an entry is skipped.
    boolean qEvenIndexed = false;
    try {

      for (UUID curPair : allPairs) {

        StringBuffer curEntryElementStr = null;
        // qEvenIndexed starts false, so the first emitted row is highlighted and then every other
        // one: rows 1, 3 and 5 get the blue background, and rows 2 and 4 are only bold.
        boolean qParamHighlighted = !qEvenIndexed;
        try {
          curEntryElementStr = formSingleEntryElement(curPair, qParamHighlighted);
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (curEntryElementStr != null) {
          // Flips only after a row is emitted. For entries A, B and C where B fails, A is
          // highlighted and C is plain.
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
   * Gives callers a non-null string to render. If toString throws, for example on a null UUID, an
   * error message takes the UUID's place.
   */
  private static String tryFormUuidString(UUID candidUuid) {
    String result = null;
    try {
      result = candidUuid.toString();
    } catch (Exception e) {
      result = ("Cannot Form UUID String! (cause = " + e.getMessage());
    }
    return result;
  }

  /**
   * Parses a UUID string. Parse failure or null input results in Constants.InvalidUuid() rather
   * than a null returned from this method.
   */
  private static UUID tryFormUuid(String candiUuidString) {
    UUID result = null;

    try {
      result = UUID.fromString(candiUuidString);

    } catch (Exception e) {
    }

    // no matter what, should not get here! but...
    if (result == null) {
      result = Constants.InvalidUuid();
    }

    return result;
  }

  /**
   * A UUID passes only if it is non-null. Calling toString on a null reference throws, and the
   * catch leaves the result false.
   */
  private static boolean qValidUuid(UUID applicationUuid) {
    boolean bResult = false;

    try {
      String stringValue = applicationUuid.toString();
      bResult = (stringValue != null ? true : false);
    } catch (Exception e) {
    }

    return bResult;
  }

  /**
   * Renders one app line: the UUID in a styled span, then a plain ping link, a waiting ping link
   * and a kill link, each preceded by a spacer. Any exception discards the whole line by returning
   * null, and formAllContents then skips it.
   */
  protected StringBuffer formSingleEntryElement(UUID curPair, String keyStyleString, String valueStyleString) {
    StringBuffer sb = new StringBuffer();

    String strUuid = tryFormUuidString(curPair);
    // A null style yields "<span >", which still forms a valid element.
    String optKeyStyleString = (keyStyleString == null ? "" : keyStyleString);

    try {
      // The text is HTML-encoded because, on failure, tryFormUuidString returns an exception
      // message that may contain markup characters.
      sb.append("<span " + optKeyStyleString + ">" + TextUtils.htmlEncode(strUuid) + "</span>");

      // Each link builder returns null for a null UUID. In that case the link and its spacer are
      // both left out.
      StringBuffer extraTag = formPingActionTag(curPair, false /*qUseWait*/);
      if (extraTag != null) {
        sb.append("&nbsp").append(SPACE);
        sb.append(extraTag);
      }

      extraTag = formPingActionTag(curPair, true /*qUseWait*/);
      if (extraTag != null) {
        sb.append("&nbsp").append(SPACE);
        sb.append(extraTag);
      }

      extraTag = formKillByAppUuidActionTag(curPair);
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

  /**
   * Overload with no styling on the UUID span.
   */
  protected StringBuffer formSingleEntryElement(UUID curPair) {
    return formSingleEntryElement(curPair, null, null);
  }

  /**
   * Picks the key style by row parity: highlighted rows get bold black text on a light blue
   * background, and the others are only bold.
   */
  protected StringBuffer formSingleEntryElement(UUID curPair, boolean qParamHighlighted) {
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
   * Builds a link to /pebblecmdr/jsping/ping with the UUID URL-encoded in parameter k. For
   * example, a UUID u with qUseWait gives ?k=u&wait=true, which makes handle wait for a pong and
   * answer with JSON instead of redirecting. Returns null for a null UUID or an encoding failure.
   */
  protected StringBuffer formPingActionTag(UUID appUuid, boolean qUseWait) {
    StringBuffer sb = null;

    try {
      if (!qValidUuid(appUuid)) {
        return null;
      }
      // Reached only after qValidUuid passed, so this is the real UUID text and not the error
      // message.
      String appUuidString = tryFormUuidString(appUuid);
      sb = new StringBuffer();
      sb.append("<a href=")
              .append("/pebblecmdr/jsping/ping")
              .append("?")
              .append("k" + "=")
              .append(URLEncoder.encode(appUuidString, "UTF-8"))
              .append(qUseWait ? "&" + "wait" + "=" + "true" : "")
              .append(">")
              .append(TextUtils.htmlEncode("[PING IT! " + (qUseWait ? "(http-reply waits for pong )" : "") + "]"))
              .append("</a>");

    } catch (Exception eek) {
      sb = null;
    }

    return sb;
  }

  /**
   * handle acts on kill links only when tk is app_uuid. A request carrying this tag is answered
   * with the listing page.
   */
  protected StringBuffer formKillByClientUuidActionTag(UUID clientUuid) {
    return formKillByUuidActionTag(clientUuid, "client_uuid");
  }

  protected StringBuffer formKillByAppUuidActionTag(UUID appUuid) {
    return formKillByUuidActionTag(appUuid, "app_uuid");
  }

  /**
   * Builds /pebblecmdr/jsping/kill?k=<uuid>&tk=<tagValue>, where tk tells handle which kind of
   * UUID k holds. Both values are URL-encoded, and the link text repeats the tag. Returns null for
   * a null UUID or an encoding failure.
   */
  protected StringBuffer formKillByUuidActionTag(UUID appUuid, String tagValue) {
    StringBuffer sb = null;

    try {
      if (!qValidUuid(appUuid)) {
        return null;
      }
      String appUuidString = tryFormUuidString(appUuid);
      sb = new StringBuffer();
      sb.append("<a href=")
              .append("/pebblecmdr/jsping/kill")
              .append("?")
              .append("k" + "=")
              .append(URLEncoder.encode(appUuidString, "UTF-8"))
              .append("&")
              .append("tk" + "=")
              .append(URLEncoder.encode(tagValue, "UTF-8"))
              .append(">")
              .append(TextUtils.htmlEncode("[KILL IT ! (via " + tagValue + ")]"))
              .append("</a>");


    } catch (Exception eek) {
      sb = null;
    }

    return sb;
  }

  /**
   * True when the last path segment is "ping" in any case, so /pebblecmdr/jsping/PING matches and
   * /pebblecmdr/jsping does not. A URI with no path segments makes get(-1) throw, and the catch
   * turns that into false.
   */
  protected boolean qRequestUriIsPingRequest(Uri requestUri) {
    boolean result = false;
    if (requestUri == null) {
      return false;
    }
    try {
      List<String> pathSegments = requestUri.getPathSegments();

      String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
      if (lastPathSegment.equalsIgnoreCase("ping")) {
        result = true;
      }

    } catch (Exception e) {
    }

    return result;
  }


  /**
   * True only when the last segment is "kill" and tk equals app_uuid, both ignoring case. A
   * missing tk makes getQueryParameter return null, so equalsIgnoreCase throws, which is caught
   * and gives false.
   */
  protected boolean qRequestUriIsKillByAppUuidRequest(Uri requestUri) {
    boolean result = false;
    if (requestUri == null) {
      return false;
    }
    try {
      List<String> pathSegments = requestUri.getPathSegments();

      String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
      if (lastPathSegment.equalsIgnoreCase("kill")) {
        boolean qIsAppUuidKeyTag = (requestUri.getQueryParameter("tk").equalsIgnoreCase("app_uuid"));
        if (qIsAppUuidKeyTag) {
          result = true;
        }
      }

    } catch (Exception e) {
    }

    return result;
  }

  /**
   * Same test as the app-UUID variant but for tk=client_uuid, so at most one of the two is true
   * for any request.
   */
  protected boolean qRequestUriIsKillByClientUuidRequest(Uri requestUri) {
    boolean result = false;
    if (requestUri == null) {
      return false;
    }
    try {
      List<String> pathSegments = requestUri.getPathSegments();

      String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
      if (lastPathSegment.equalsIgnoreCase("kill")) {
        boolean qIsClientUuidKeyTag = (requestUri.getQueryParameter("tk").equalsIgnoreCase("client_uuid"));
        if (qIsClientUuidKeyTag) {
          result = true;
        }
      }

    } catch (Exception e) {
    }

    return result;
  }


  /**
   * Serializes the wait-ping outcome as an object with keys uuid, uuid_type and success. Falls
   * back to Constants.EmptyJsonObjectString() if building or serializing throws.
   */
  private static String formJsonStringForWaitPingPongResponse(String uuidString, String uuidType, boolean qSuccessfulPing) {
    String strResult = null;

    try {
      JSONObject jsonResult = formJsonForWaitPingPongResponse(uuidString, uuidType, qSuccessfulPing);
      strResult = jsonResult.toString();
    } catch (Exception e) {
      strResult = Constants.EmptyJsonObjectString();
    }

    return strResult;
  }

  /**
   * put can throw JSONException. On any failure, the partly built object is replaced with
   * Constants.EmptyJsonObject().
   */
  private static JSONObject formJsonForWaitPingPongResponse(String uuidString, String uuidType, boolean qSuccessfulPing) {
    JSONObject jsonResult = null;
    try {
      jsonResult = new JSONObject();
      jsonResult.put("uuid", uuidString);
      jsonResult.put("uuid_type", uuidType);
      jsonResult.put("success", qSuccessfulPing);

    } catch (Exception e) {
      jsonResult = Constants.EmptyJsonObject();
    }
    return jsonResult;
  }

  /**
   * Handles GET requests in this order: ping, then kill by app UUID, otherwise the listing page.
   * Actions end with a 302 back to /pebblecmdr/jsping, so reloading the listing does not resend
   * them; the waiting ping is the exception and answers with JSON. Non-GET methods leave
   * dynamicHtml null and receive the static asset page.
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
        // A parse failure leaves requestUriParsed null. Every predicate answers false for null, so
        // the request falls through to the listing page.
        requestUriParsed = Uri.parse(httpRequest.getRequestLine().getUri());
      } catch (Exception e) {
      }

      // Exceptions raised while carrying out a ping or kill are swallowed by the matching catch,
      // and the request then falls through to the listing page.
      try {
        // check if this is a ping request
        if (qRequestUriIsPingRequest(requestUriParsed)) {
          String uuidString = requestUriParsed.getQueryParameter("k");

          if (uuidString != null) {
            // An absent wait parameter defaults to false, so the plain ping link sends the ping
            // and redirects straight away.
            boolean qBlockUntilPong = requestUriParsed.getBooleanQueryParameter("wait", false /*default*/);

            // if block/wait until pong
            if (qBlockUntilPong) {
              // The ping is sent before pongWait is called, so the reply can be awaited on this
              // request's thread. The boolean pongWait returns becomes the JSON success field.
              JsKit.jsKitAccess().ping(uuidString, "pebbleCmdr_has_pingd_j00", false);

              boolean qPongOkWithinTimeout = JsKit.jsKitAccess().pongWait(uuidString, 5);

              // Status is 200 whether or not a pong arrived; only the JSON success field carries
              // the outcome.
              httpResponse.setStatusCode(HttpStatus.SC_OK);
              httpResponse.addHeader("Content-Type", "application/json");
              httpResponse.setEntity(new StringEntity(
                      JsKitPingPongInstigator.formJsonStringForWaitPingPongResponse(uuidString, "app_uuid", qPongOkWithinTimeout)
              ));
              return;

            } else {
              // else, just fire-and-return
              JsKit.jsKitAccess().ping(uuidString, "pebbleCmdr_has_pingd_j00", true);

              // and return back to a valid request page
              httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
              httpResponse.setHeader("Location", "/pebblecmdr/jsping");
              return;
            }

          } // end if there is a uuid param

          // no uuid param: return immediately to ping/pong page
          httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
          httpResponse.setHeader("Location", "/pebblecmdr/jsping");

          return;
        } // end if request uri is a ping request


        // check if this is a kill-by-appuuid request
        if (qRequestUriIsKillByAppUuidRequest(requestUriParsed)) {
          String appUuidOfJsApp = requestUriParsed.getQueryParameter("k");
          // The kill link carries the app UUID, and closeWebapp is given the UUID that
          // reverseAttachedAppUuid maps it to. When no mapping exists, the kill is only logged,
          // and the redirect still happens.
          UUID clientUuidVal = JsKit.jsKitAccess().reverseAttachedAppUuid(appUuidOfJsApp);

          if (clientUuidVal == null) {
            DebugUtils.dlog("PebbleCommander[JsKitPingPongInstigator]", "could not reverse-lookup app uuid = {" + appUuidOfJsApp + "}");
          }
          else {
            PebbleWebappBaseActivity.closeWebapp(null /*appContext*/, clientUuidVal, PebbleWebappBaseActivity.WebappTypeE.NoUi);
          }

          // and return to jsping page
          httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
          httpResponse.setHeader("Location", "/pebblecmdr/jsping");

          return;
        }

      } catch (Exception eek) {
      }

      // else generate page html
      dynamicHtml = generatePageHtml();
    }

    // Reached for the listing page and for non-GET requests. The null check substitutes the cached
    // asset page when no HTML was generated.
    httpResponse.setStatusCode(HttpStatus.SC_OK);
    httpResponse.addHeader("Content-Type", "text/html");
    httpResponse.setEntity(new StringEntity(dynamicHtml != null ? dynamicHtml : StaticPageHtmlText()));
  }

  /**
   * The simple class name, which standardSubkeyFormat turns into this handler's preference key.
   */
  public static final String PREF_SUBKEY = JsKitPingPongInstigator.class.getSimpleName();

  /**
   * The handler has no instance fields, so a new default instance is a complete copy. The static
   * page cache stays shared between copies.
   */
  @Override
  public HttpServerResponders.CopyableHttpRequestHandler copyOf() {
    JsKitPingPongInstigator jsKitPingPongInstigator = new JsKitPingPongInstigator();
    return jsKitPingPongInstigator;
  }

  @Override
  public String specificHandlerClassPrefKey() {
    return HttpServerResponders.standardSubkeyFormat(PREF_SUBKEY);
  }
}
