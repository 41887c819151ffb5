/*
 * Serves an HTML control page for staging boot-config launch links, built from a link base named
 * `sPebbleProtocolLinkBase` plus a URL-encoded target URL. A GET renders the current boot-config
 * URL from `WebservicesConstants`, the POST form fragment, the staged link, links for the
 * predefined relative URLs and a no-parameter link. A multipart POST updates static state: the
 * base server name, the https flag and the composited staged URL. It then redirects back to the
 * /default page. All state is static, so every handler instance made by `copyOf` shares and
 * changes the same values.
 */
package com.elmetor.android.util.remotecmdr.responders.test;

import android.net.Uri;
import android.text.TextUtils;

import com.elmetor.android.util.WebservicesConstants;
import com.elmetor.android.util.remotecmdr.StaticsAndConsts;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

//provides a rudimentary setup of a means for staging/launching Pebble apps with a custom bootconfig
//url string in effect ... 
public class CustomBootConfig implements HttpServerResponders.CopyableHttpRequestHandler
{
   /**
    * Open/close pair indexed by `OPEN_TAG_IDX` and `CLOSE_TAG_IDX`.
    */
   protected static final String[] HEADER_TAG = {"<h2>", "</h2>"};
   protected static final String NEWLINE_TAG = "<br>";
   protected static final String SPACE = "&nbsp";
   
   protected static final int OPEN_TAG_IDX = 0;
   protected static final int CLOSE_TAG_IDX = 1;
   
   /**
    * Server name used for the preset links until a POST in base-server mode replaces it.
    */
   protected static final String sDefaultFallbackFormSetServerAddrname = "config.vendor.example";
   protected static final String sPebbleProtocolLinkBase = "pebble://custom-boot-config-url";
   
   //html text of the asset/static page, loaded once on first use and then re-served from memory
   protected static String sStaticPageHtmlText = null;
   
   public static final String DEFAULT_BASEDIR_LOCATION_URL = "file:///android_asset/pbcmdr_test_help/";
   public static final String DEFAULT_LOADPAGE_LOCATION_URL = 
         DEFAULT_BASEDIR_LOCATION_URL+"custom_bootconfig_default_control.html";
   public static final String PREF_SUBKEY = CustomBootConfig.class.getSimpleName();
   
   /**
    * Returns the first predefined relative URL, or "/" if the list is empty; composited
    * base-server links use it as their path.
    */
   protected static String DefaultFallbackBootconfigRelativeUrl()
   {
      String defaultFallbackBootconfigRelativeUrl = "/";
      try
      {
         if (sPredefinedBootconfigRelativeUrls.length > 0)
         {
            defaultFallbackBootconfigRelativeUrl = sPredefinedBootconfigRelativeUrls[0];
         }
      }
      catch(Exception expt){}
      return defaultFallbackBootconfigRelativeUrl;
   }
   
   /**
    * Loads the asset page lazily and caches it. A failed load leaves the cache null, so the next
    * call retries, and returns "" meanwhile.
    */
   protected static String StaticPageHtmlText()
   {
      if (sStaticPageHtmlText == null)
         sStaticPageHtmlText = StaticsAndConsts.loadAssetDirRootedPageHtmlText(DEFAULT_LOADPAGE_LOCATION_URL);
      return sStaticPageHtmlText == null ? "" : sStaticPageHtmlText;
   }
   
   public static final String FORM_FRAGMENT_HTML_LOCATION_URL = 
         DEFAULT_BASEDIR_LOCATION_URL+"custom_boot_config_form_post_fragment.html";
   protected static String sStaticFormHtmlFragmentText = null;
   /**
    * Same lazy cache-and-retry rule for the form fragment that
    * `formSetNewBootConfigUrlHtmlPostForm` embeds.
    */
   protected static String PostFormHtmlFragmentText()
   {
      if (sStaticFormHtmlFragmentText == null)
         sStaticFormHtmlFragmentText = StaticsAndConsts.loadAssetDirRootedPageHtmlText(FORM_FRAGMENT_HTML_LOCATION_URL);
      return sStaticFormHtmlFragmentText == null ? "" : sStaticFormHtmlFragmentText;
   }
   
   protected static String sCurrentlyFormSetBaseServerAddrname = sDefaultFallbackFormSetServerAddrname;
   /**
    * Relative paths appended to the current server name when building the preset links.
    */
   protected static final String sPredefinedBootconfigRelativeUrls[] = new String[]
   {
      "/api/config/ios/v1/1/1?debug=true",
      "/api/config/android/v1/3?debug=true",
      "/api/config/ios/v1/1/1",
      "/api/config/android/v1/3"
   };
   /**
    * Set on every POST from whether a "use_https_scheme" part was present; it adds https variants
    * to the presets and switches the staged URL to https.
    */
   protected static boolean sHttpsUrlSchemesAlsoToBeGenerated = false;
   /**
    * The staged link from the last POST with a URL; an empty string hides the staged section's
    * link.
    */
   protected static String sCurrentCompositedFinalFormSetUrl = "";
   
   /**
    * Assembles the page in fixed order: current URL (plain and linked), form, staged link,
    * presets, no-param link, wrapped in the shared page prefix and suffix.
    */
   protected String generatePageHtml()
   {
      StringBuffer pResult = new StringBuffer();
      pResult.append(StaticsAndConsts.GeneralHtmlPagePrefix());
      
      //show the currently set bootconfig url
      pResult.append(HEADER_TAG[OPEN_TAG_IDX]); pResult.append("CURRENT BOOTCONFIG URL");
      pResult.append(HEADER_TAG[CLOSE_TAG_IDX]);
      pResult.append(formPlainCurrentBootConfigHtmlElementString());
      pResult.append(formLinkableCurrentBootConfigHtmlElementString());
      pResult.append(SPACE).append("(click to view boot config data)");
      
      //set a new bootconfig url, embedded in a form to support POST capture and then processing ...
      pResult.append(HEADER_TAG[OPEN_TAG_IDX]); pResult.append("SET BOOTCONFIG URL");
      pResult.append(HEADER_TAG[CLOSE_TAG_IDX]);
      pResult.append(formSetNewBootConfigUrlHtmlPostForm());
      pResult.append(NEWLINE_TAG);
      
      //show the composited bootconfig url staged by the last successful form post
      pResult.append(HEADER_TAG[OPEN_TAG_IDX]); pResult.append("COMPOSITED & READY STAGED BOOTCONFIG URL");
      pResult.append(HEADER_TAG[CLOSE_TAG_IDX]);
      pResult.append(formReadyStagedFinalCompositeUrl());
      
      //show the preset composited/url encoded urls that can be used in place of
      //any data...
      pResult.append(HEADER_TAG[OPEN_TAG_IDX]); pResult.append("PRESET/PREDEFINED STAGED BOOTCONFIG URLS");
      pResult.append(HEADER_TAG[CLOSE_TAG_IDX]);
      pResult.append(formPredefinedStagedFinalCompositeUrls());
      
      //show the no-param launch option
      pResult.append(HEADER_TAG[OPEN_TAG_IDX]); pResult.append("NO-PARAM (DEFAULT) LAUNCH");
      pResult.append(HEADER_TAG[CLOSE_TAG_IDX]);
      pResult.append(formNopLaunchUrl());
      pResult.append(NEWLINE_TAG).append(NEWLINE_TAG);
      
      pResult.append(StaticsAndConsts.GeneralHtmlPageSuffix());
      String finalPageHtml = pResult.toString();
      return finalPageHtml;
   }

   /**
    * The no-param link is the link base plus a trailing "/" with no encoded target.
    */
   protected String formNopLaunchUrl()
   {
      String pResult = "";
      try
      {
         StringBuffer pWorkBuff = new StringBuffer();
         //here we just have the "/" at the end without an encoded part
         String directHrefElementGeneratedString = sPebbleProtocolLinkBase+"/";
         pWorkBuff.append("<a href=").append(directHrefElementGeneratedString).append(">");
         pWorkBuff.append(TextUtils.htmlEncode(directHrefElementGeneratedString)).append("</a>");
         pResult = pWorkBuff.toString();
      }
      catch(Exception expt)
      {
      }
      return pResult;
   }
   
   /**
    * Trims the staged URL and stores the trimmed value back. The href carries the raw value, while
    * the visible text is HTML-encoded; a blank value yields "".
    */
   protected String formReadyStagedFinalCompositeUrl()
   {
      String pResult = "";
      try
      {
         sCurrentCompositedFinalFormSetUrl =
               sCurrentCompositedFinalFormSetUrl.trim();
         pResult = sCurrentCompositedFinalFormSetUrl.isEmpty() ?
               "" :
               "<a href="+sCurrentCompositedFinalFormSetUrl+">"+TextUtils.htmlEncode(sCurrentCompositedFinalFormSetUrl)+"</a>";
      }
      catch(Exception expt)
      {
      }
      return pResult;
   }
   
   protected String formPredefinedStagedFinalCompositeUrls()
   {
      String pResult = "";
      try
      {
         StringBuffer pWorkBuff = new StringBuffer();
         for (String relUrlStr : sPredefinedBootconfigRelativeUrls)
         {
            relUrlStr = relUrlStr.trim();
            if (!relUrlStr.startsWith("/"))
               relUrlStr = "/"+relUrlStr;
            String directHrefElementGeneratedString = sPebbleProtocolLinkBase+"/"+
                  URLEncoder.encode("http://"+
                                    sCurrentlyFormSetBaseServerAddrname+
                                    relUrlStr, "UTF-8");
            pWorkBuff.append("<a href=").append(directHrefElementGeneratedString).append(">");
            pWorkBuff.append(TextUtils.htmlEncode(directHrefElementGeneratedString)).append("</a>");
            pWorkBuff.append(NEWLINE_TAG).append(NEWLINE_TAG);
            //gen the https: variant too if the flag is set
            if (sHttpsUrlSchemesAlsoToBeGenerated)
            {
               directHrefElementGeneratedString = sPebbleProtocolLinkBase+"/"+
                     URLEncoder.encode("https://"+
                                       sCurrentlyFormSetBaseServerAddrname+
                                       relUrlStr, "UTF-8");
               pWorkBuff.append("<a href=").append(directHrefElementGeneratedString).append(">");
               pWorkBuff.append(TextUtils.htmlEncode(directHrefElementGeneratedString)).append("</a>");
               pWorkBuff.append(NEWLINE_TAG).append(NEWLINE_TAG);
            }
         }
         pResult = pWorkBuff.toString();
      }
      catch(Exception expt)
      {
      }
      return pResult;
   }
   
   /**
    * Reads the same value as `formPlainCurrentBootConfigHtmlElementString`, but renders it as a
    * link whose href and text are both HTML-encoded; null or blank gives "(none set)".
    */
   protected String formLinkableCurrentBootConfigHtmlElementString()
   {
      String pResult;
      
      String directReferenceStringWithoutPostfix = WebservicesConstants.getPebbleLastLaunchedWithBootConfigUrl();
      if (directReferenceStringWithoutPostfix == null)
         pResult = "(none set)";
      else
      {
         //trim off whitespace at start/end
         directReferenceStringWithoutPostfix = directReferenceStringWithoutPostfix.trim();
         if (directReferenceStringWithoutPostfix.isEmpty())
            pResult = "(none set)";
         else
         {
            pResult = "<a href=\""+TextUtils.htmlEncode(directReferenceStringWithoutPostfix)+"\">"+TextUtils.htmlEncode(directReferenceStringWithoutPostfix)+"</a>";
         }
      }
      
      return pResult;
   }
   
   /**
    * Shows the current boot-config URL as an HTML-encoded paragraph, or "(none set)" when it is
    * null or blank after trimming.
    */
   protected String formPlainCurrentBootConfigHtmlElementString()
   {
      String pResult;
      
      String directReferenceStringWithoutPostfix = WebservicesConstants.getPebbleLastLaunchedWithBootConfigUrl();
      if (directReferenceStringWithoutPostfix == null)
         pResult = "(none set)";
      else
      {
         //trim off whitespace at start/end
         directReferenceStringWithoutPostfix = directReferenceStringWithoutPostfix.trim();
         if (directReferenceStringWithoutPostfix.isEmpty())
            pResult = "(none set)";
         else
            pResult = "<p>"+TextUtils.htmlEncode(directReferenceStringWithoutPostfix)+"</p>";
      }
      
      return pResult;
   }
   
   /**
    * Wraps the cached form fragment in a new buffer for appending.
    */
   protected StringBuffer formSetNewBootConfigUrlHtmlPostForm()
   {
      return new StringBuffer(PostFormHtmlFragmentText());
   }
   
   //assumes the last path segment indicates the action;
   //returns true if the requestUri's last path segment is "delete_key"
   protected boolean qRequestUriIsDeleteRequest(Uri requestUri)
   {
      // A null URI, or one with no path segments (where `get(-1)` throws and is caught), gives
      // false; the segment comparison ignores case.
      boolean qResult = false;
      if (requestUri == null)
      {}
      else
      {
         try
         {
            List<String> pathSegments = requestUri.getPathSegments();
            String lastPathSegment = pathSegments.get(pathSegments.size() - 1);
            if (lastPathSegment.equalsIgnoreCase("delete_key"))
            {
               qResult = true;
            }
         }
         catch(Exception expt){}
      }
      return qResult;
   }
   
   
    @Override
    public void handle(final HttpRequest httpRequest, final HttpResponse httpResponse, final HttpContext httpContext)
       throws HttpException, IOException
    {
       Uri requestUriParsed = null;
       try
       {
          // A URI that cannot be parsed ends the request with status 500 and no body.
          requestUriParsed = Uri.parse(httpRequest.getRequestLine().getUri());
       }
       catch(Exception expt)
       {
          httpResponse.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
          return;
       }
       //requests for the bare /pebblecmdr/custom_boot_config path are redirected
       //to /pebblecmdr/custom_boot_config/default
       boolean normalizingRedirect = false;
       try
       {
          // The comparison is made on the lower-cased path. A path ending in
          // "/PebbleCmdr/Custom_Boot_Config" is redirected, but one with a trailing "/" does not
          // match and falls through.
          String requestKnownPath = requestUriParsed.getPath();
          requestKnownPath = requestKnownPath.toLowerCase();
          if (requestKnownPath.endsWith("/pebblecmdr/custom_boot_config"))
             normalizingRedirect = true;
       }
       catch(Exception expt){}
       if (normalizingRedirect)
       {
          httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
          httpResponse.setHeader("Location", "/pebblecmdr/custom_boot_config/default");
          return;
       }
       
      String pageHtml = null;
      if (httpRequest.getRequestLine().getMethod().equalsIgnoreCase("post"))
      {
         //process the post data and compose the staged bootconfig URL from it
         if (httpRequest instanceof HttpEntityEnclosingRequest)
         {
            //we have work to do... decompose the incoming data
            Map<String, Object[]> decodedPartsResult = new HashMap<String, Object[]>();
            // Fills `decodedPartsResult` with part name → [MimePartTypeE, value]. The returned
            // array holds the status code at [0] and an optional complaint string at [1].
            Object[] mimePartParseResult = StaticsAndConsts.decodeAndResolveMultipartMimeParts((HttpEntityEnclosingRequest)httpRequest, httpResponse, httpContext, decodedPartsResult);
            // Any non-200 decode result is passed through as the response status, with a short
            // HTML message that includes the complaint when one is a String.
            if ((int) mimePartParseResult[0] != 200)
            {
               //send short suggestion of specific issue ?
               String specificComplaint = null;
               try
               {
                  specificComplaint = (String) mimePartParseResult[1];
               }
               catch(Exception expt) {}
               httpResponse.setStatusCode((int) mimePartParseResult[0]);
               httpResponse.addHeader("Content-Type", "text/html");
               StringEntity pSEntity = new StringEntity(
                  "did not complete request"+
                  (specificComplaint == null ? "" : ": "+specificComplaint));
               httpResponse.setEntity(pSEntity);
               return;
            }
            Boolean dataIsCompleteUrl = null;
            boolean explicitHttpsSet = false;
            String newUrlString = null;
            // Keys are matched case-insensitively. Only the presence of the https, "complete_url"
            // and "base_serv_ipaddrname" parts matters, not their values. If both mode keys are
            // sent, the one visited last in HashMap order decides.
            for (Map.Entry<String, Object[]> nextEntry : decodedPartsResult.entrySet())
            {
               if (nextEntry.getKey().equalsIgnoreCase("use_https_scheme"))
               {
                  explicitHttpsSet = true;
               }
               else if (nextEntry.getKey().equalsIgnoreCase("complete_url"))
               {
                  //the next URL is a complete URL
                  dataIsCompleteUrl = true;
               }
               else if (nextEntry.getKey().equalsIgnoreCase("base_serv_ipaddrname"))
               {
                  //key/value pair indicating the next URL should be composited in the style that a barebones
                  //boot config URL normally is done ...
                  dataIsCompleteUrl = false;
               }
               else if (nextEntry.getKey().equalsIgnoreCase("newurltext"))
               {
                  //newurltext
                  try
                  {
                     // A plain text part is used directly; for a text list only the first entry is
                     // taken.
                     Object[] packedVal = nextEntry.getValue();
                     if (((StaticsAndConsts.MimePartTypeE) packedVal[0]).equals(StaticsAndConsts.MimePartTypeE.Text))
                        newUrlString = (String) packedVal[1];
                     else if (((StaticsAndConsts.MimePartTypeE) packedVal[0]).equals(StaticsAndConsts.MimePartTypeE.TextList))
                        newUrlString = ((List<String>) packedVal[1]).get(0);
                  }
                  catch(Exception expt){}
               }
            }
            // Applied even when no URL text was posted, so a POST without the https part turns the
            // https presets off.
            sHttpsUrlSchemesAlsoToBeGenerated = explicitHttpsSet;
            if (newUrlString != null)
            {
               // With neither mode key present, the posted text is treated as a complete URL.
               if (dataIsCompleteUrl == null)
                  dataIsCompleteUrl = true;
               if (!dataIsCompleteUrl)
               {
                  if (newUrlString.endsWith("/"))
                     newUrlString = newUrlString.substring(0, newUrlString.length()-1);
                  sCurrentlyFormSetBaseServerAddrname = newUrlString;
                  sCurrentCompositedFinalFormSetUrl = sPebbleProtocolLinkBase+
                                                      (!newUrlString.startsWith("/")?"/":"")+
                                                      URLEncoder.encode("http://"+
                                                                        newUrlString+
                                                                        DefaultFallbackBootconfigRelativeUrl(), "UTF-8");
                  //when https is requested, the staged url uses the https scheme instead
                  if (sHttpsUrlSchemesAlsoToBeGenerated)
                  {
                     sCurrentCompositedFinalFormSetUrl = sPebbleProtocolLinkBase+
                                                         (!newUrlString.startsWith("/")?"/":"")+
                                                         URLEncoder.encode("https://"+
                                                                           newUrlString+
                                                                           DefaultFallbackBootconfigRelativeUrl(), "UTF-8");
                  }
               }
               else
               {
                  // Complete-URL mode encodes the posted text unchanged and leaves the preset
                  // server name alone.
                  sCurrentCompositedFinalFormSetUrl = sPebbleProtocolLinkBase+
                                                      (!newUrlString.startsWith("/")?"/":"")+
                                                      URLEncoder.encode(newUrlString, "UTF-8");
               }
            }
            // Redirecting back to /default after every handled POST means a page reload repeats
            // the GET, not the form submission.
            httpResponse.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
            httpResponse.setHeader("Location", "/pebblecmdr/custom_boot_config/default");
            return;
         }
      }
      else if (httpRequest.getRequestLine().getMethod().equalsIgnoreCase("get"))
      {
         pageHtml = generatePageHtml();
      }
      
      // A GET returns the generated page. A POST without an enclosed entity, or any other method,
      // gets 200 with the body "no-op".
      httpResponse.setStatusCode(HttpStatus.SC_OK);
      httpResponse.addHeader("Content-Type", "text/html");
      if (pageHtml == null)
         pageHtml = "no-op";
      StringEntity pEntity = new StringEntity(pageHtml);
      httpResponse.setEntity(pEntity);
      return;
    }

   /**
    * The new instance starts with no state of its own, because all staged values are static and
    * shared.
    */
   @Override
   public HttpServerResponders.CopyableHttpRequestHandler copyOf()
   {
      return new CustomBootConfig();
   }

   /**
    * Preference key derived from the class's simple name through the shared subkey format.
    */
   @Override
   public String specificHandlerClassPrefKey()
   {
      return HttpServerResponders.standardSubkeyFormat(PREF_SUBKEY);
   }
}
