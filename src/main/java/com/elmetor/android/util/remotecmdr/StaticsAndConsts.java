package com.elmetor.android.util.remotecmdr;

import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Pages, page pieces and helpers shared by the debug HTTP server's responders.
 */
public class StaticsAndConsts
{
	// --------------------------------------------------------------------------------------------
	// Hardcoded pages

	protected static final String sGeneralErrorPage = "<html><head></head><body><p>init error. more specific pages couldn't be loaded</p></body></html>\r\n\r\n";

	protected static final String sUnspecifiedServerProcError = "<html><head></head><body><p>unspecified server processing error</p></body></html>\r\n\r\n";

	protected static final String sGeneralHtmlPagePrefix = "<html><head></head><body>";

	protected static final String sGeneralHtmlPageSuffix = "</body></html>\r\n\r\n";

	public static String GeneralHardcodedErrorPage()
	{
		return sGeneralErrorPage;
	}

	public static String UnspecifiedServerProcError()
	{
		return sUnspecifiedServerProcError;
	}

	public static String GeneralHtmlPagePrefix()
	{
		return sGeneralHtmlPagePrefix;
	}

	public static String GeneralHtmlPageSuffix()
	{
		return sGeneralHtmlPageSuffix;
	}


	// --------------------------------------------------------------------------------------------
	// Asset pages

	public static final String ASSET_DIR_URL_PREFIX = "file:///android_asset/";

	/**
	 * @param assetDirRootedUrl a file:///android_asset/... url of the page
	 * @return the page text, or null if it can't be read
	 */
	public static String loadAssetDirRootedPageHtmlText(String assetDirRootedUrl)
	{
		String assetPath = assetDirRootedUrl;
		if (assetPath.startsWith(ASSET_DIR_URL_PREFIX))
		{
			assetPath = assetPath.substring(ASSET_DIR_URL_PREFIX.length());
		}
		return HttpServerResponders.staticPageLoaderFromAssetManager(assetPath);
	}


	// --------------------------------------------------------------------------------------------
	// Multipart form decoding

	public enum MimePartTypeE
	{
		Text,		// value is a String
		TextList,	// value is a List<String>, for a name sent more than once
	}

	/**
	 * Decodes a multipart/form-data request body into its named parts.
	 *
	 * @param decodedPartsResult filled with name -> { MimePartTypeE, value }
	 * @return { Integer http status (200 when decoded), String complaint (when not) }
	 */
	@SuppressWarnings("unchecked")
	public static Object[] decodeAndResolveMultipartMimeParts(HttpEntityEnclosingRequest request, HttpResponse response,
															  HttpContext context, Map<String, Object[]> decodedPartsResult)
	{
		HttpEntity entity = request.getEntity();
		Header contentType = (entity == null ? null : entity.getContentType());
		if (contentType == null)
		{
			contentType = request.getFirstHeader("Content-Type");
		}
		if ((entity == null) || (contentType == null) || !contentType.getValue().toLowerCase().startsWith("multipart/form-data"))
		{
			return new Object[] { HttpStatus.SC_UNSUPPORTED_MEDIA_TYPE, "expected a multipart/form-data post" };
		}

		try
		{
			byte[] body = EntityUtils.toByteArray(entity);
			MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, contentType.getValue()));
			for (int idx = 0; idx < multipart.getCount(); idx++)
			{
				BodyPart part = multipart.getBodyPart(idx);
				String[] disposition = part.getHeader("Content-Disposition");
				if ((disposition == null) || (disposition.length == 0))
				{
					continue;
				}
				String name = new ContentDisposition(disposition[0]).getParameter("name");
				if (name == null)
				{
					continue;
				}
				String value = IOUtils.toString(part.getInputStream(), "UTF-8");

				Object[] previous = decodedPartsResult.get(name);
				if (previous == null)
				{
					decodedPartsResult.put(name, new Object[] { MimePartTypeE.Text, value });
				}
				else if (previous[0] == MimePartTypeE.Text)
				{
					List<String> values = new ArrayList<String>();
					values.add((String) previous[1]);
					values.add(value);
					decodedPartsResult.put(name, new Object[] { MimePartTypeE.TextList, values });
				}
				else
				{
					((List<String>) previous[1]).add(value);
				}
			}
		}
		catch (Exception exc)
		{
			DebugUtils.logException(exc);
			return new Object[] { HttpStatus.SC_BAD_REQUEST, "the multipart form data could not be decoded" };
		}

		return new Object[] { HttpStatus.SC_OK, null };
	}
}
