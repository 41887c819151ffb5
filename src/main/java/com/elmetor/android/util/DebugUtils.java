/*
 * Static helpers for diagnostics: level-specific log calls that go through SLF4J, reading the
 * device log through a logcat process, walking the app's storage directories, and debug lines
 * stamped with their caller. Every log call uses one logger bound to MainActivity and carries the
 * domain string as a marker, so output can be filtered by domain rather than by logger name. The
 * file walker serves two purposes. It prints sizes for inspection, and when told to delete it
 * removes bundle and log files. The caller-stamped debug path only logs when the matching
 * AppConfig.DebugDomain flag is enabled.
 */
package com.elmetor.android.util;

import com.elmetor.android.AppConfig;
import com.elmetor.android.PebbleApplication;
import com.elmetor.android.ui.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DebugUtils {
    private static final String TAG = "PBL-DEBUG";
    /**
     * Both commands pass -d, which makes logcat dump its buffer and exit, so the reader eventually
     * reaches end of stream. getLogCatReader always uses the verbose form.
     */
    public static String logCatCmdShort = "logcat -t 12000 -v threadtime -d";
    public static String logCatCmdVerbose = "logcat -v threadtime -d";
    final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    private static final int DEFAULT_BUFFER_SIZE_FOR_COPY = 4096;

    private DebugUtils() {}

    public static void dlog(String domain, String message) {
        dlog(domain, message, null);
    }

    public static void dlog(String domain, String message, Throwable throwable) {
        // All levels share the MainActivity logger, and the domain lives only in the marker.
        // Configuration that routes by logger name therefore sees all of this output as a single
        // source.
        Logger l = LoggerFactory.getLogger(MainActivity.class);
        Marker m = MarkerFactory.getMarker(domain);
        if (throwable != null) {
            l.debug(m, message, throwable);
        } else {
            l.debug(m, message);
        }
    }

    public static void elog(String domain, String message) {
        elog(domain, message, null);
    }

    public static void elog(String domain, String message, Throwable throwable) {
        Logger l = LoggerFactory.getLogger(MainActivity.class);
        Marker m = MarkerFactory.getMarker(domain);
        if (throwable != null) {
            l.error(m, message, throwable);
        } else {
            l.error(m, message);
        }
    }

    public static void ilog(String domain, String message) {
        ilog(domain, message, null);
    }

    public static void ilog(String domain, String message, Throwable throwable) {
        Logger l = LoggerFactory.getLogger(MainActivity.class);
        Marker m = MarkerFactory.getMarker(domain);
        if (throwable != null) {
            l.info(m, message, throwable);
        } else {
            l.info(m, message);
        }
    }

    public static void vlog(String domain, String message) {
        vlog(domain, message, null);
    }

    public static void vlog(String domain, String message, Throwable throwable) {
        Logger l = LoggerFactory.getLogger(MainActivity.class);
        Marker m = MarkerFactory.getMarker(domain);
        if (throwable != null) {
            l.trace(m, message, throwable);
        } else {
            l.trace(m, message);
        }
    }

    public static void wlog(String domain, String message) {
        wlog(domain, message, null);
    }

    public static void wlog(String domain, String message, Throwable throwable) {
        Logger l = LoggerFactory.getLogger(MainActivity.class);
        Marker m = MarkerFactory.getMarker(domain);
        if (throwable != null) {
            l.warn(m, message, throwable);
        } else {
            l.warn(m, message);
        }
    }

    /**
     * Logs at error level under the fixed marker EXCEPTION, so the throwable's stack trace is
     * attached to the entry.
     */
    public static void logException(Throwable e) {
        elog("EXCEPTION", "Exception:", e);
    }

    /**
     * Starts a new logcat process on each call and wraps its standard output. The caller must read
     * the stream to the end and close it.
     */
    protected static BufferedReader getLogCatReader() throws IOException {
        String logCatCmd = logCatCmdVerbose;
        Process process = Runtime.getRuntime().exec(logCatCmd);
        return new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /**
     * Collects the whole dump into one string, ending each line with the platform line separator.
     * If an IOException occurs, this logs a warning and returns an empty string instead of
     * throwing.
     */
    public static String getLogcatLogs() {
        String retVal = "";
        try {
            BufferedReader bufferedReader = getLogCatReader();
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            bufferedReader.close();
            retVal = builder.toString();
        } catch (IOException e) {
            wlog("PblAndroid", "Failed to get logs from logcat");
        }
        return retVal;
    }

    /**
     * Streams the dump straight to out without building a string. It returns false only when an
     * IOException occurs, and it leaves out open.
     */
    public static boolean copyLogcatLogs(OutputStream out) {
        boolean retVal;
        try {
            BufferedReader bufferedReader = getLogCatReader();
            copy(bufferedReader, out);
            retVal = true;
        } catch (IOException e) {
            wlog("PblAndroid", "Failed to get logs from logcat");
            retVal = false;
        }
        return retVal;
    }

    /**
     * Copies in chunks of 4096 chars until read returns -1, keeping a long count so that very
     * large inputs do not overflow the total.
     */
    private static long copyLarge(Reader input, Writer output) throws IOException {
        char[] buffer = new char[DEFAULT_BUFFER_SIZE_FOR_COPY];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private static int copy(Reader input, Writer output) throws IOException {
        long count = copyLarge(input, output);
        // Any count above Integer.MAX_VALUE, for example 2147483648 chars, is reported as -1
        // rather than as a wrapped negative int.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    /**
     * Encodes chars with the platform default charset. It flushes the writer but does not close
     * it, so the caller's OutputStream stays usable.
     */
    private static void copy(Reader input, OutputStream output) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(output);
        copy(input, out);
        out.flush();
    }

    public static void dumpFileUsage(PrintStream out) {
        dumpFileUsage(out, false);
    }

    /**
     * Walks the external files dir, the internal files dir and the cache dir, in that order. A
     * null from getExternalFilesDir is handled in the File overload.
     */
    private static void dumpFileUsage(PrintStream out, boolean deleteFiles) {
        dumpFileUsage(PebbleApplication.getAppContext().getExternalFilesDir(null), out, deleteFiles);

        dumpFileUsage(PebbleApplication.getAppContext().getFilesDir(), out, deleteFiles);

        dumpFileUsage(PebbleApplication.getAppContext().getCacheDir(), out, deleteFiles);
    }

    /**
     * Because run() is called directly rather than start(), the cleanup walk executes on the
     * calling thread and finishes before this method returns.
     */
    public static void cleanupFileUsage() {
        Thread thread = new FileCleanupThread();
        thread.run();
    }

    /**
     * A null dir, such as external storage that is unavailable, is logged as a warning and skipped
     * so the other directories are still walked.
     */
    private static void dumpFileUsage(File dir, PrintStream out, boolean deleteFiles) {
        if (dir == null) {
            wlog(TAG, "null dir to dump");
            return;
        }
        dlog(TAG, "walking.. " + dir.toString());
        try {
            walk(dir, out, deleteFiles);
        } catch (IOException e) {
            wlog(TAG, "error walking files", e);
        }
    }

    private static void walk(File root, PrintStream out, boolean deleteFiles) throws IOException {
        String content;
        File[] list = root.listFiles();
        // listFiles returns null when root is not a readable directory. In that case this level is
        // skipped instead of throwing.
        if (list == null) {
            wlog(TAG, "null list to walk: " + root);
            return;
        }
        // Directories are printed and then recursed into, but never deleted. Only regular files
        // whose names end in .pbw, .pbz, .log or .gz are removed, and only when deleteFiles is
        // true.
        for (File f : list) {
            if (f.isDirectory()) {
                content = "Dir: " + f.getAbsoluteFile();
                dlog(TAG, content);
                // A null PrintStream, as passed by the cleanup path, means entries are written
                // only to the debug log.
                if (out != null)
                    out.println(content);
                walk(f, out, deleteFiles);
            } else {
                content = "File: " + f.getAbsoluteFile() + " Size: " + f.length();
                dlog(TAG, content);
                if (out != null)
                    out.println(content);
                // delete app bundles, firmware bundles and log files
                if (deleteFiles &&
                        (f.getName().endsWith(".pbw") || f.getName().endsWith(".pbz") ||
                                f.getName().endsWith(".log") || f.getName().endsWith(".gz"))
                        ) {
                    dlog(TAG, "deleting..");
                    f.delete();
                }
            }
        }
    }

    /**
     * Runs the walk over all three directories with deletion turned on and no print output.
     */
    private static class FileCleanupThread extends Thread {
        @Override
        public void run() {
            dumpFileUsage((PrintStream) null, true);
        }
    }

    /**
     * Show caller and line number of calling code
     * @param domain
     * @param message
     */
    private static void logWithCallerAndLineNumber(String domain, String message) {
        // Index 2 assumes exactly this method and debugLog or debugLogDomain sit between
        // the Throwable and the caller (a Throwable's trace starts here on every VM, unlike
        // Thread.getStackTrace). Calling this method directly, or adding another wrapper,
        // shifts which frame gets reported.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String className = caller.getClassName();
        // Keeps only the simple class name. For example, com.x.Foo becomes Foo, and a name with no
        // dot is kept whole because lastIndexOf gives -1, so the substring starts at 0.
        className = className.substring(className.lastIndexOf(".") + 1);
        String methodName = caller.getMethodName();
        int lineNumber = caller.getLineNumber();
        String ts = timeFormat.format(new Date());
        StringBuilder log = new StringBuilder();
        // Produces lines such as "12:03:04.567 Foo.bar():42> message", which are then logged at
        // debug level under the given domain.
        log.append(ts).append(" ").append(className).append(".").append(methodName).append("():").append
                (lineNumber).append("> ").append(message);
        dlog(domain, log.toString());
    }

    /**
     * Uses the MISC domain, and its name becomes the marker. When MISC is disabled, the stack
     * trace is never captured.
     */
    public static void debugLog(String message) {
        if (AppConfig.DebugDomain.MISC.isEnabled)
            logWithCallerAndLineNumber(AppConfig.DebugDomain.MISC.toString(), message);
    }

    /**
     * Checks the domain's flag before building the Throwable, so disabled domains cost only one
     * field read.
     */
    public static void debugLogDomain(AppConfig.DebugDomain domain, String message) {
        if (domain.isEnabled)
            logWithCallerAndLineNumber(domain.toString(), message);
    }


    /**
     * Always throws a RuntimeException carrying message, so callers never continue past this call.
     */
    public static void warnOrThrow(String domain, String message) {
        throw new RuntimeException(message);
    }
}
