package com.elmetor.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.elmetor.android.Constants;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.comm.message.PebbleMessage;
import com.elmetor.android.core.PebbleService;
import com.elmetor.android.ui.webapps.JsKit;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static helpers used across the app. The nested classes group the wait-signal, disk, networking
 * and geometry helpers.
 */
public class PebbleUtils {
    /**
     * Any negative timeout passed to retrieveFuture makes it block on Future.get() with no limit,
     * not only this value.
     */
    public static final long WAIT_INDEFINITELY = -1L;

    public static <T> T pickRandomElement(T[] picks) {
        // Math.random() is in [0, 1), so the index always falls in [0, length - 1]. An empty array
        // throws ArrayIndexOutOfBoundsException.
        return picks[(int) ((double) picks.length * Math.random())];
    }

    /**
     * <p>
     * Returns the rounded to integer percentage of {@code numerator} from {@code denominator}.
     * <p>
     * Note that "rounding to an integer" in this case uses Java primitive integral type truncation rules.
     * <p>
     * It is expected that the truncated numeric value returned will be in the range [0-100]. Users' responsibility is
     * to pass accurate values of {@code numerator} and {@code denominator}.
     * 
     * @param numerator
     *            the numerator.
     * @param denominator
     *            the denominator.
     * @return the integer percentage.
     */
    public static int getIntegerPercentage(int numerator, int denominator) {
        // The division is done in float, so a zero denominator does not throw. 0/0 is NaN and
        // casts to 0, and a positive numerator over 0 is Infinity and casts to Integer.MAX_VALUE.
        // Example: 1 of 3 gives 33.33…, truncated to 33.
        return (int) (100.0 * ((float) numerator / denominator));
    }

    /**
     * <p>
     * Conveniently wait for a {@code Future} object to decide to move on and <i>retrieve</i> the object result.
     * <p>
     * This method can be used as a one-line retrieval method for {@code Future} objects existing pending events.
     * 
     * @param fut
     *            the {@code Future} object.
     * @param calledBy
     *            the tag to log failures with.
     * @param timeout
     *            the timeout; a negative value waits indefinitely.
     * @param units
     *            the units of time in which timeout is expressed.
     * @return the retrieved object on success or {@code null} otherwise.
     */
    public static <T> T retrieveFuture(Future<T> fut, String calledBy, long timeout, TimeUnit units) {
        // Callers cannot tell apart the cases that return null: a null future, any caught failure,
        // and a future whose value is itself null.
        T result = null;
        if (fut != null) {
            try {
                // A negative timeout waits with no limit, and units is ignored in that case.
                result = ((timeout < 0) ? fut.get() : fut.get(timeout, units));
            } catch (InterruptedException e) {
                DebugUtils.wlog(calledBy, "Interrupted while waiting for response", e);
            } catch (ExecutionException e) {
                DebugUtils.wlog(calledBy, "Caught execution exception, this should never happen", e);
            } catch (TimeoutException e) {
                DebugUtils.wlog(calledBy, "Timed out waiting for a response, device is probably uncontactable", e);
            }
        }
        return result;
    }

    /**
     * <p>
     * Broadcast a pair of intents to press the given media key. That includes both, the down and up keys.
     * 
     * @param context
     *            the {@code Context} instance in which to broadcast.
     * @param keycode
     *            the key code from {@link android.view.KeyEvent} of the key to press.
     */
    public static void broadcastMediaKeyIntents(Context context, int keycode) {

        // The same time is used as both the down-time and the event-time of both key events.
        long eventtime = SystemClock.uptimeMillis();

        // Send the equivalent of a KeyDown for the media key in question...
        {
            // The down event goes out before the up event, the same order as a physical press. A
            // null receiver permission lets any registered receiver get each broadcast.
            Intent _downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent _downEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_DOWN, keycode, 0);
            _downIntent.putExtra(Intent.EXTRA_KEY_EVENT, _downEvent);
            context.sendOrderedBroadcast(_downIntent, null);
        }

        // ...and immediately send the equivalent of a KeyUp for the media key in question
        {
            Intent _upIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
            KeyEvent _upEvent = new KeyEvent(eventtime, eventtime, KeyEvent.ACTION_UP, keycode, 0);
            _upIntent.putExtra(Intent.EXTRA_KEY_EVENT, _upEvent);
            context.sendOrderedBroadcast(_upIntent, null);
        }
    }

    /**
     * When cut, the result is exactly wantedLen characters, the last three being "...". Example:
     * "abcdefghij" with 8 gives "abcde...". When str is longer than wantedLen, wantedLen must be
     * at least 3 or substring throws. str must not be null.
     */
    public static String ellipsis(String str, int wantedLen) {
        if (str.length() > wantedLen) {
            return str.substring(0, (wantedLen - 3)) + "...";
        } else {
            return str;
        }
    }

    public static String getRelativeDate(Date d) {
        return RelativeDateFormatter.getRelativeDate(d);
    }

    /**
     * Formats the whole backing array up to capacity and ignores position and limit. A buffer
     * without an accessible array makes array() throw.
     */
    public static String asString(ByteBuffer buf) {
        return asString(buf.array(), buf.capacity());
    }

    /**
     * iterations must not exceed buf.length. Example: {1, -2} with 2 gives "size=[2]
     * =[0[1]1[-2]]". Locking on buf only excludes other code that locks the same array.
     */
    public static String asString(byte[] buf, int iterations) {
        synchronized (buf) {
            StringBuffer sbuf = new StringBuffer();
            sbuf.append("size=[" + iterations + "] =[");
            int i = 0;
            for (i = 0; i < iterations; i++) {
                sbuf.append(i + "[");
                sbuf.append(Byte.toString(buf[i]) + "]");
            }
            sbuf.append(']');
            return sbuf.toString();
        }
    }

    /**
     * A set or helpers for distributed lock-and-wait patterns.
     */
    public static class WaitSignalling {
        /**
         * Each wait-signal is an Object[3] holding {Integer key, Lock, Condition}. Its key is
         * positive and unique among the entries still in mWaitSignals. The map and the key counter
         * are only touched under the mWaitSignals monitor.
         */
        final Map<Integer, Object[]> mWaitSignals = new HashMap<Integer, Object[]>();
        protected int mWaitSignalKeyv = (Integer) 1;

        protected Object[] newWaitSignals() {
            synchronized (mWaitSignals) {
                // The counter wraps to negative after Integer.MAX_VALUE. The loop skips
                // non-positive values and keys still in use, so a returned key is always positive
                // and unused.
                int my_key = mWaitSignalKeyv++;
                while ((my_key <= 0) || mWaitSignals.containsKey(my_key)) {
                    my_key = mWaitSignalKeyv++;
                }
                Lock lock = new ReentrantLock();
                Condition condv = lock.newCondition();
                // Slot 0 holds the key, slot 1 the lock and slot 2 the condition. This is the
                // order the keyOf, lockOf and condvOf accessors read.
                final Object[] signals = {(Integer) my_key, lock, condv};
                mWaitSignals.put(my_key, signals);
                return signals;
            }
        }

        /**
         * @return a <i>valid</i> wait-signal instance using the given key or <tt>null</tt> for an ill-defined key.
         */
        protected Object[] existingWaitSignals(int knownKey) {
            synchronized (mWaitSignals) {
                // A key that was never issued gives null instead of a fresh entry, and so do zero,
                // negative and already disposed keys. The returned array is the stored instance,
                // so its lock and condition are shared with every other holder.
                if ((knownKey <= 0) || !mWaitSignals.containsKey(knownKey)) {
                    return null;
                }
                return mWaitSignals.get(knownKey);
            }
        }

        protected void disposeWaitSignals(final Object[] knownSignals) {
            // A null or malformed array yields a null key, and then nothing is removed. Removal
            // only forgets the entry; it does not signal anyone waiting on its condition.
            Integer key = keyOfWaitSignals(knownSignals);
            if (key != null) {
                synchronized (mWaitSignals) {
                    mWaitSignals.remove(key);
                }
            }
        }

        /**
         * Returns null rather than throwing for a null array, an array that is too short, or the
         * wrong type in slot 0. The two accessors below follow the same pattern.
         */
        protected static Integer keyOfWaitSignals(final Object[] knownSignals) {
            try {
                return (Integer) knownSignals[0];
            } catch (Exception e) {
                return null;
            }
        }

        protected static Lock lockOfWaitSignals(final Object[] knownSignals) {
            try {
                return (Lock) knownSignals[1];
            } catch (Exception e) {
                return null;
            }
        }

        protected static Condition condvOfWaitSignals(final Object[] knownSignals) {
            try {
                return (Condition) knownSignals[2];
            } catch (Exception e) {
                return null;
            }
        }

    }

    public static class AndroidDiskUtils {

        /**
         * Deletes all files in the installed web app directory.
         * 
         * @return the cumulative number of bytes in all deleted files.
         */
        public static long forceClearAllInstalledJsAppDirs() {

            // Build a list of installed Web App directories...
            List<File> topLevelDirs = new ArrayList<File>();
            // The install directory itself is kept; only what is inside it is cleared.
            topLevelDirs.add(new File(JsKit.webAppInstallDirectoryAbsPath()));

            // Delete away!
            return deleteAllInDirs(topLevelDirs);
        }

        public static long clearCache() {
            // Build a list of Android cache directories...
            List<File> topLevelDirs = new ArrayList<File>();
            // The package-named folder on external storage is included only while that storage is
            // mounted. The internal cache directory is always included.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                topLevelDirs.add(new File(Environment.getExternalStorageDirectory(),
                        PebbleApplication.getAppContext().getPackageName()));
            }
            topLevelDirs.add(PebbleApplication.getAppContext().getCacheDir());

            // Delete away!
            return deleteAllInDirs(topLevelDirs);
        }

        /**
         * Works in two passes. First, files under each top-level directory are deleted
         * breadth-first: deleteInDir removes a directory's files and queues its subdirectories,
         * and the queue is drained from the front. Second, direct children of each top-level
         * directory that list no entries are deleted. Top-level directories themselves are never
         * deleted. The total is the sum of file lengths read just before each delete.
         */
        public static long deleteAllInDirs(List<File> topLevelDirList) {

            // Delete away!
            long numBytesDeleted = 0L;
            List<File> descendantDirList = new ArrayList<File>();
            File currentTLDir = null;
            // The queue is drained completely before the next top-level directory starts, so it is
            // empty again at the start of each round.
            for (Iterator<File> iter = topLevelDirList.iterator(); iter.hasNext(); currentTLDir = null) {

                // ...run excursions for each top-level files directory...
                numBytesDeleted += deleteInDir(currentTLDir = iter.next(), descendantDirList);

                // ...clear files in each encountered sub-directory...
                File currentdir = null;
                try {
                    // remove(0) on an empty list throws IndexOutOfBoundsException. Catching it
                    // leaves currentdir null, which ends the loop. The same empty-queue check is
                    // used below.
                    currentdir = descendantDirList.remove(0);
                } catch (Exception e) {
                }
                while (currentdir != null) {
                    numBytesDeleted += deleteInDir(currentdir, descendantDirList);
                    currentdir = null;
                    try {
                        currentdir = descendantDirList.remove(0);
                    } catch (Exception e) {
                    }
                }
            }

            // Collect the direct descendants of every top-level directory into a new list...
            descendantDirList = new ArrayList<File>();
            for (Iterator<File> iter = topLevelDirList.iterator(); iter.hasNext(); currentTLDir = null) {
                descendantDirList.addAll(itemsInDirAsList(currentTLDir = iter.next()));
            }
            // ...and delete the empty ones among them
            File currentdir = null;
            try {
                currentdir = descendantDirList.remove(0);
            } catch (Exception e) {
            }
            while (currentdir != null) {
                List<File> dirDirectDescList = itemsInDirAsList(currentdir);
                if (dirDirectDescList.size() > 0) {
                    dirDirectDescList.addAll(dirDirectDescList);
                    dirDirectDescList.add(currentdir);
                } else {
                    try {
                        // Reached only when the listing gives no entries. The boolean returned by
                        // delete() is not checked.
                        currentdir.delete();
                    } catch (Exception e2) {
                    }
                }

                currentdir = null;
                try {
                    currentdir = descendantDirList.remove(0);
                } catch (Exception e) {
                }
            }

            // Finally...
            return numBytesDeleted;
        }

        /**
         * Never returns null. A null argument, a plain file and an unreadable directory all give
         * an empty list, because listFiles() yields null for them.
         */
        public static List<File> itemsInDirAsList(File possibleDir) {
            // Return all direct / immediate descendants...
            List<File> rv = new ArrayList<File>();
            try {
                File[] immediateDesc = ((possibleDir != null) ? possibleDir.listFiles() : null);
                if (immediateDesc != null) {
                    rv.addAll(Arrays.asList(immediateDesc));
                }
            } catch (Exception e) {
            }
            return rv;
        }

        /**
         * The same cases as in itemsInDirAsList count as 0.
         */
        public static int numItemsInDir(File possibleDir) {
            // Return count of all direct / immediate descendants...
            int rv = 0;
            if (possibleDir != null) {
                File[] immediateDesc = null;
                try {
                    immediateDesc = possibleDir.listFiles();
                } catch (Exception e) {
                }

                if (immediateDesc != null) {
                    rv = immediateDesc.length;
                }
            }
            return rv;
        }

        /**
         * inDir must not be null; a missing or unreadable inDir gives 0. Only the immediate files
         * are deleted. Each subdirectory is appended to destRemainingDirs for the caller, so
         * nothing below the first level is touched here.
         */
        public static long deleteInDir(File inDir, List<File> destRemainingDirs) {
            long rv = 0L;
            File[] inDirFiles = inDir.listFiles();
            if (inDirFiles == null) {
                return 0L;
            }
            for (File f : inDirFiles) {
                try {
                    // A failure on one entry, such as a SecurityException, is swallowed so the
                    // remaining entries are still processed.
                    if (f.isDirectory()) {
                        destRemainingDirs.add(f);
                    } else if (f.exists()) {
                        rv += f.length();
                        f.delete();
                    }
                } catch (Exception e) {
                }
            }
            return rv;
        }

    }

    public static class Networking {

        /**
         * Converts an IPv4 address held in an int (lowest byte first) into its four octets.
         */
        public static byte[] ipIntAsOctets(int v) {
            // This is the byte order of WifiInfo.getIpAddress(), which keeps the first octet in
            // the lowest byte. Example: 0x0100A8C0 gives {0xC0, 0xA8, 0x00, 0x01}, which is
            // 192.168.0.1.
            byte[] ipByteArray = new byte[4];
            ipByteArray[0] = (byte) (v & 0xFF);
            ipByteArray[1] = (byte) ((v >> 8) & 0xFF);
            ipByteArray[2] = (byte) ((v >> 16) & 0xFF);
            ipByteArray[3] = (byte) ((v >> 24) & 0xFF);
            return ipByteArray;
        }

        /**
         * If device currently has no defined (default) WIFI IP address, an empty string (<tt>""</tt>) is returned.
         * 
         * @return the defined WIFI IP address of the device, as a string in standard dot notation or empty.
         * 
         */
        public static String defaultWifiIP() {
            // Any exception along the way, such as a missing Wi-Fi service, leaves the empty
            // string as the result.
            String rv = "";
            try {
                Context c = PebbleApplication.getAppContext();
                WifiManager mWMgr = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                WifiInfo mWI = mWMgr.getConnectionInfo();
                int oneTrueIp = mWI.getIpAddress();

                // Attach the IP in standard dot notation...
                InetAddress intAddr = InetAddress.getByAddress(ipIntAsOctets(oneTrueIp));
                rv = intAddr.getHostAddress();
            } catch (Exception e) {
            }
            return rv;
        }

    }

    public static class MoreMath {
        public static final int DEFAULT_ROUGHHORIZTEST_THRESHOLD = 50;
        public static final int DEFAULT_ROUGHVERTTEST_THRESHOLD = 50;

        /**
         * Both bounds are inclusive. Example: valueClamp(0, 150, 100) gives 100 and valueClamp(0,
         * -5, 100) gives 0. A null bound, or a compareTo that throws (such as ClassCastException),
         * returns val unchanged.
         */
        public static <T> T valueClamp(final Comparable<T> low, final T val, final Comparable<T> high) {
            Object rv = low;
            try {
                if (low.compareTo(val) > 0) {
                    // ...val is below range so use low...
                    rv = low;
                } else if (high.compareTo(val) < 0) {
                    // ...val is above range so use high...
                    rv = high;
                } else {
                    // ...val is within range.
                    rv = val;
                }
            } catch (Exception e) {
                // Also happens if low or high is null or can't be compared to val...
                rv = val;
            }
            return (T) rv;
        }

        /**
         * Determines whether a given set of coordinates, within a specified range, are roughly horizontal in relation
         * to the Y value of the middle point of that range.
         * 
         * @param pointsX
         *            The X points that should be tested.
         * @param pointsY
         *            The Y points that should be tested.
         * @param offsetStartInclusive
         *            The first index of coordinates you wish to test.
         * @param offsetEndInclusive
         *            The last index of coordinates you wish to test.
         * @return True if the given set of coordinates, within the given range, are roughly horizontal with a default
         *         threshold of 50 steps away from the middle value.
         */
        public static boolean areTheyRoughlyHorizontal(AtomicIntegerArray pointsX, AtomicIntegerArray pointsY,
                int offsetStartInclusive, int offsetEndInclusive) {
            return areTheyRoughlyHorizontal(pointsX, pointsY, offsetStartInclusive, offsetEndInclusive,
                    MoreMath.DEFAULT_ROUGHHORIZTEST_THRESHOLD);
        }

        /**
         * Determines, via a default threshold of 50 steps from the X value of the middle point of a set of
         * coordinates, whether or not a subset of points are roughly vertical.
         * 
         * @param pointsX
         *            The X points that should be tested.
         * @param pointsY
         *            The Y points that should be tested.
         * @param offsetStartInclusive
         *            The first index of coordinates you wish to test.
         * @param offsetEndInclusive
         *            The last index of coordinates you wish to test.
         * @return True if the given set of coordinates, within the given range, are roughly vertical based on the above
         *         threshold.
         */
        public static boolean areTheyRoughlyVertical(AtomicIntegerArray pointsX, AtomicIntegerArray pointsY,
                int offsetStartInclusive, int offsetEndInclusive) {
            return areTheyRoughlyVertical(pointsX, pointsY, offsetStartInclusive, offsetEndInclusive,
                    MoreMath.DEFAULT_ROUGHVERTTEST_THRESHOLD);
        }

        /**
         * Determines whether a given set of coordinates, within a specified range, are roughly horizontal in relation
         * to the Y value of the middle point of that range.
         * 
         * @param pointsX
         *            The X points that should be tested.
         * @param pointsY
         *            The Y points that should be tested.
         * @param offsetStartInclusive
         *            The first index of coordinates you wish to test.
         * @param offsetEndInclusive
         *            The last index of coordinates you wish to test.
         * @param threshold
         *            The maximum distance from the middle value.
         * @return True if the given set of coordinates, within the given range, are roughly horizontal based on the
         *         given threshold.
         */
        public static boolean areTheyRoughlyHorizontal(AtomicIntegerArray pointsX, AtomicIntegerArray pointsY,
                int offsetStartInclusive, int offsetEndInclusive, int threshold) {
            // Offsets and threshold are taken as absolute values. The test needs at least three
            // points, equal array lengths and an end index inside the arrays; otherwise it returns
            // false. Only Y values are compared, and pointsX takes part only in the length check.
            boolean rv = false;
            if ((pointsX != null) && (pointsY != null)) {
                int my_threshold = Math.abs(threshold);
                int my_start = Math.abs(offsetStartInclusive);
                int my_end = Math.abs(offsetEndInclusive);
                if ((my_end >= (my_start + 2)) && (pointsX.length() == pointsY.length())
                        && (my_end < pointsX.length())) {
                    rv = true;
                    // Subtraction binds tighter than >>, so this is start + (end - start) / 2.
                    // Example: start 2 and end 7 give index 4.
                    int my_medianOffset = my_start + (my_end - my_start >> 1);
                    int my_medianValue = pointsY.get(my_medianOffset);
                    // Do not calculate the difference from the middle to itself...
                    for (int my_index = my_start; my_index <= my_end; my_index++) {
                        if (my_index == my_medianOffset) {
                            continue;
                        }
                        // A point exactly threshold away still passes. Example: Y values 10, 40,
                        // 60 at indexes 0 to 2 with threshold 50 have middle 40 and differences 30
                        // and 20, so the result is true.
                        if (Math.abs(pointsY.get(my_index) - my_medianValue) > my_threshold) {
                            rv = false;
                            break;
                        }
                    }
                }
            }
            return rv;
        }

        /**
         * Determines whether a given set of coordinates, within a specified range, are roughly vertical in relation to
         * the X value of the middle point of that range.
         * 
         * @param pointsX
         *            The X points that should be tested.
         * @param pointsY
         *            The Y points that should be tested.
         * @param offsetStartInclusive
         *            The first index of coordinates you wish to test.
         * @param offsetEndInclusive
         *            The last index of coordinates you wish to test.
         * @param threshold
         *            The maximum distance from the middle value.
         * @return True if the given set of coordinates, within the given range, are roughly vertical based on the given
         *         threshold.
         */
        public static boolean areTheyRoughlyVertical(AtomicIntegerArray pointsX, AtomicIntegerArray pointsY,
                int offsetStartInclusive, int offsetEndInclusive, int threshold) {
            // This mirrors the horizontal test with X and Y swapped: only X values are compared
            // against the middle point's X, and pointsY takes part only in the length check.
            boolean rv = false;
            if ((pointsX != null) && (pointsY != null)) {
                int my_threshold = Math.abs(threshold);
                int my_start = Math.abs(offsetStartInclusive);
                int my_end = Math.abs(offsetEndInclusive);
                if ((my_end >= (my_start + 2)) && (pointsX.length() == pointsY.length())
                        && (my_end < pointsX.length())) {
                    rv = true;
                    int my_medianOffset = my_start + (my_end - my_start >> 1);
                    int my_medianValue = pointsX.get(my_medianOffset);
                    // Do not calculate the distance from the middle to itself...
                    for (int my_index = my_start; my_index <= my_end; my_index++) {
                        if (my_index == my_medianOffset) {
                            continue;
                        }
                        if (Math.abs(pointsX.get(my_index) - my_medianValue) > my_threshold) {
                            rv = false;
                            break;
                        }
                    }
                }
            }
            return rv;
        }

    }

    private static class RelativeDateFormatter {
        /**
         * diff is the milliseconds from date to now, and a null date throws. Each bound is
         * exclusive, so exactly 45 minutes reads "an hour ago". Months count as 30 days and years
         * as 365 days.
         */
        public static String getRelativeDate(Date date) {
            long diff = (new Date()).getTime() - date.getTime();

            String result;

            if (diff < TimeUnit.MINUTES.toMillis(1) * 1) { // < 1 minute
                // Under one minute, including 0 ms, which gives "0 seconds ago".
                result = ((toSeconds(diff) == 1) ? "one second ago" : toSeconds(diff) + " seconds ago");
            } else if (diff < TimeUnit.MINUTES.toMillis(1) * 2) { // < 2 minutes
                result = "a minute ago";
            } else if (diff < TimeUnit.MINUTES.toMillis(1) * 45) { // < 45 minutes
                result = toMinutes(diff) + " minutes ago";
            } else if (diff < TimeUnit.MINUTES.toMillis(1) * 90) { // < 90 minutes
                result = "an hour ago";
            } else if (diff < TimeUnit.HOURS.toMillis(1) * 24) { // < 24 hours
                result = toHours(diff) + " hours ago";
            } else if (diff < TimeUnit.HOURS.toMillis(1) * 48) { // < 48 hours
                result = "yesterday";
            } else if (diff < TimeUnit.DAYS.toMillis(1) * 30) { // < 30 days
                result = toDays(diff) + " days ago";
            } else if (diff < TimeUnit.DAYS.toMillis(7) * 48) { // < 48 weeks
                long months = toMonths(diff);
                result = (months <= 1) ? "one month ago" : months + " months ago";
            } else { // >= 48 weeks
                // From 336 to 364 days toYears gives 0, which the <= 1 test still shows as "one
                // year ago". 800 days gives "2 years ago".
                long years = toYears(diff);
                result = (years <= 1) ? "one year ago" : years + " years ago";
            }

            return result;
        }

        /**
         * Each step truncates, so every unit rounds down. Example: 119,999 ms is 119 seconds,
         * which is 1 minute.
         */
        private static long toSeconds(long date) {
            return date / 1000L;
        }

        private static long toMinutes(long date) {
            return toSeconds(date) / 60L;
        }

        private static long toHours(long date) {
            return toMinutes(date) / 60L;
        }

        private static long toDays(long date) {
            return toHours(date) / 24L;
        }

        private static long toMonths(long date) {
            return toDays(date) / 30L;
        }

        private static long toYears(long date) {
            return toDays(date) / 365L;
        }
    }

    /**
     * Returns true once the service has accepted the call. Returns false when there is no service
     * instance or no active connection. getInstance() is called anew for each use. A
     * NullPointerException from those calls or from inside the send is logged and reported as
     * false; other exceptions propagate.
     */
    public static boolean sendToPebble(Constants.NotificationType notificationType, PebbleMessage m) {
        if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            try {
                PebbleService.getInstance().sendNotification(notificationType, m);
                return true;
            } catch (NullPointerException npe) {
                DebugUtils.dlog("PblAndroid", "Couldn't send notification to Pebble", npe);
            }
        }

        return false;
    }

    /**
     * Follows the same rules as the overload above, but uses sendMessage.
     */
    public static boolean sendToPebble(PebbleMessage m) {
        if (PebbleService.getInstance() != null && PebbleService.getInstance().hasActiveConnection()) {
            try {
                PebbleService.getInstance().sendMessage(m);
                return true;
            } catch (NullPointerException npe) {
                DebugUtils.dlog("PblAndroid", "Couldn't send message to Pebble", npe);
            }
        }

        return false;
    }

    /**
     * null or empty input gives "". Otherwise the number is parsed with US as the default region
     * and formatted in national style: "6505550100" becomes "(650) 555-0100". If parsing fails,
     * the input is returned unchanged.
     */
    public static String shortenPhoneNumber(String number) {
        String shortNumber = number;
        if (Strings.isNullOrEmpty(number)) {
            shortNumber = "";
        } else {
            try {
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                if (phoneUtil != null) {
                    Phonenumber.PhoneNumber path = phoneUtil.parse(number, "US");// TODO: Stop using a hard coded
                                                                                 // country.
                    shortNumber = phoneUtil.format(path, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                }
            } catch (NumberParseException e) {
                DebugUtils.wlog("PblAndroid", "Failed to parse phone number");
            } catch (NullPointerException e) {
                DebugUtils.wlog("PblAndroid", "Failed to format phone number", e);
            }
        }
        return shortNumber;
    }

}
