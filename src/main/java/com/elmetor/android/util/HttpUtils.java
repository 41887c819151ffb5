package com.elmetor.android.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

public class HttpUtils {

    private HttpUtils() {}

    /** Same check as Utils.isConnectionAvailable: an active network that is connected. */
    public static boolean hasDataConnection(Context context) {
        return Utils.isConnectionAvailable(context);
    }

    /**
     * The MIME type for a file name's extension, e.g. "index.html" gives "text/html". A name with
     * no extension, or one Android doesn't know, gives "application/octet-stream"; never null.
     */
    public static String getMimeType(String fileName) {
        String mimeType = null;
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return (mimeType == null) ? "application/octet-stream" : mimeType;
    }
}
