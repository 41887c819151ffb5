/*
 * Turns an Android Notification into at most one NotificationData message, with each subclass
 * handling one source app by reading its ticker text, content views or extras. Subclasses share
 * two parsing helpers here: one splits ticker text with a two-group regex, and the other reads
 * text out of a RemoteViews by reflection and picks strings by index. Both return a two-element
 * list of title then body, or null when nothing usable is found. Both also apply optional
 * String.format templates that take one argument. Preferences are built from the context once per
 * extractor.
 */
package com.elmetor.android.receivers.dataextractors;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.PebblePreferences;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseNotificationExtractor {
    protected final PebblePreferences mPreferences;
    protected final Context mContext;
    protected static String TAG = "PblNotifications";

    public BaseNotificationExtractor(Context context) {
        mPreferences = new PebblePreferences(context);
        mContext = context;
    }

    /**
     * The implementations shown return null when the notification is ignored, disabled in
     * preferences or can't be parsed, and otherwise return a list holding one message.
     */
    public abstract List<NotificationData> extractNotificationData(Notification notification);

    protected List<String> parseNotificationDataFromTickerWithRegex(String tickerText, Pattern regEx,
                                                                 String titleTemplate, String bodyTemplate) {
        if (TextUtils.isEmpty(tickerText) || regEx == null) {
            return null;
        }

        String title;
        String body = "";

        Matcher matcher = regEx.matcher(tickerText.toString());

        // matches() requires the whole ticker to match, and '.' does not cross line breaks by
        // default, so a multi-line ticker yields null. With the greedy pattern "(.*): (.*)", "Ann:
        // re: lunch" splits at the last ": " into "Ann: re" and "lunch".
        if (!(matcher.matches() && matcher.groupCount() != 0)) {
            return null;
        }

        title = matcher.group(1);

        // A pattern with only one group leaves the body as an empty string, and the body template
        // is still applied to it.
        if (matcher.groupCount() > 1) {
            body = matcher.group(2);
        }

        // Example: ticker "Ann: hi" with body template "said %s" and no title template gives
        // ["Ann", "said hi"].
        if (!TextUtils.isEmpty(titleTemplate)) {
            title = String.format(titleTemplate, title);
        }
        if (!TextUtils.isEmpty(bodyTemplate)) {
            body = String.format(bodyTemplate, body);
        }

        // Arrays.asList gives a fixed-size list, so callers can read it but not add or remove
        // elements.
        return Arrays.asList(title, body);
    }

    protected List<String> parseNotificationDataFromContentView(RemoteViews contentView, int titleIndex, int bodyIndex,
            String titleTemplate, String bodyTemplate) {
        if (contentView == null) {
            return null;
        }

        String title;
        String body = "";

        List<String> strings = extractStringsFromRemoteView(contentView);

        // An empty list comes back when reflection failed or the view held no matching text; null
        // comes back when an action declared a pendingIntent field.
        if (strings == null || strings.size() == 0) {
            return null;
        }

        // Handle indexing of arrays from the end of the array with negative indices.
        if (titleIndex < 0) {
            // Example: with three strings, -1 becomes 2 (the last string), while -4 becomes -1,
            // which the range check below rejects.
            titleIndex = strings.size() + titleIndex;
        }
        if (titleIndex < 0 || titleIndex >= strings.size()) {
            return null;
        }

        title = strings.get(titleIndex);

        // With a single string only a title exists and the body stays empty; an out-of-range body
        // index also leaves it empty instead of failing.
        if (strings.size() > 1) {
            // Handle indexing of arrays from the end of the array with negative indices.
            if (bodyIndex < 0) {
                bodyIndex = strings.size() + bodyIndex;
            }

            if (bodyIndex >= 0 && bodyIndex < strings.size()) {
                body = strings.get(bodyIndex);
            }
        }

        if (!TextUtils.isEmpty(titleTemplate)) {
            title = String.format(titleTemplate, title);
        }
        if (!TextUtils.isEmpty(bodyTemplate)) {
            body = String.format(bodyTemplate, body);
        }

        return Arrays.asList(title, body);
    }

    /**
     * Reads the private mActions list of the RemoteViews by reflection. For each action it looks
     * only at the fields declared on the action's own class, named value, type and pendingIntent,
     * and collects the values of actions whose type is 9 or 10 in action order. Any action
     * declaring a pendingIntent field makes the whole call return null. Any exception, including
     * one from a null argument or a null action list, is logged, and the strings gathered before
     * it are returned.
     */
    public static List<String> extractStringsFromRemoteView(RemoteViews remoteViews) {
        ArrayList<String> stringList = new ArrayList<String>();

        try {
            HashMap<Object, Object> texts = new HashMap<Object, Object>();
            Class<?> secretClass = remoteViews.getClass();
            Field[] fields = secretClass.getDeclaredFields();
            for (int indexFields = 0; indexFields < fields.length; ++indexFields) {
                if (fields[indexFields].getName().equals("mActions")) {
                    fields[indexFields].setAccessible(true);
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> actions = (ArrayList<Object>) fields[indexFields].get(remoteViews);
                    for (Object m : actions) {
                        Field[] innerFields = m.getClass().getDeclaredFields();
                        Object value = null;
                        Integer type = null;
                        for (Field innerField : innerFields) {
                            innerField.setAccessible(true);
                            String fName = innerField.getName();
                            if (fName.equals("value")) {
                                value = innerField.get(m);
                            } else if (innerField.getName().equals("type")) {
                                type = innerField.getInt(m);
                            } else if (innerField.getName().equals("pendingIntent")) {
                                return null;
                            }
                        }
                        if (type != null && (type == 9 || type == 10)) {
                            stringList.add(value.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugUtils.logException(e);
        }
        return stringList;
    }
}
