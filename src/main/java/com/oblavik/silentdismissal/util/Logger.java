/*
 * The call order is: set the log path with setDiskLogFile, turn on setDiskLogging, then
 * setLogging(true). setLogging trims an oversized file and installs the crash handler. Every log
 * overload funnels into one method that writes to logcat at the given priority and, when disk
 * logging is on, appends one tab-separated line to the file. getLogs reads the whole file back as
 * text. uncaughtException logs the stack trace through the same path and then hands the crash to
 * the handler saved at first use. All settings live on the one instance and the static path field,
 * so they apply across the whole process.
 */
package com.oblavik.silentdismissal.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A process-wide singleton that mirrors messages to logcat and can append them to one file at
 * diskLogFile. While logging is on it is also the default uncaught-exception handler.
 */
public class Logger implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "Logger";
    /**
     * Reset to null by the first getInstance call and by any failed disk write in log.
     */
    public static String diskLogFile;
    private boolean enableLogging;
    private SimpleDateFormat logTimeFormat;
    private BufferedOutputStream logDiskStream;
    private boolean logToDisk;

    private static Logger log;
    /**
     * Captured on the first getInstance call. It is restored when logging is turned off and is
     * chained to by uncaughtException.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    /**
     * 2097152 bytes is 2 * 1024 * 1024, which is 2 MiB.
     */
    private static final int LOG_FILE_LIMIT = 2097152;

    private Logger() {
    }

    /**
     * Defaults are applied only when the instance is first created; later calls return the same
     * object unchanged.
     */
    public static Logger getInstance() {
        if (log == null) {
            log = new Logger();
            log.enableLogging = false;
            log.logTimeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.S", Locale.US);
            log.logToDisk = false;
            diskLogFile = null;
            log.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }
        return log;
    }

    /**
     * A non-null path only updates the field. getLogs, the trim in setLogging and the next lazy
     * open in log all use it. If flush or close throws, the old stream and the logToDisk flag stay
     * as they were.
     */
    public static void setDiskLogFile(String logFilePath) {
        Logger logger = Logger.getInstance();
        diskLogFile = logFilePath;
        // Passing null stops disk logging: the stream is flushed, closed and dropped and logToDisk
        // is turned off.
        if (logFilePath == null) {
            if (logger.logDiskStream != null) {
                try {
                    logger.logDiskStream.flush();
                    logger.logDiskStream.close();
                    logger.logDiskStream = null;
                    logger.logToDisk = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only flips the flag; the file stream is opened later, on the first disk write in log.
     */
    public static void setDiskLogging(boolean isEnabled) {
        Logger logger = Logger.getInstance();
        logger.logToDisk = isEnabled;
    }

    public static void setLogging(boolean isEnabled) {
        Logger logger = Logger.getInstance();
        logger.enableLogging = isEnabled;
        if (isEnabled) {
            BufferedOutputStream bufferedWriter=null;
            RandomAccessFile logginFileRandom=null;
            try {
                // diskLogFile must be set first. A null path throws here, the catch skips the
                // trim, and the handler is still installed.
                File logginFile = new File(diskLogFile);
                byte[] buffer=null;
                long time = System.currentTimeMillis();
                // keep only the last LOG_FILE_LIMIT bytes of an oversized log file
                if(logginFile.exists() && logginFile.length() > Logger.LOG_FILE_LIMIT){
                    logginFileRandom = new RandomAccessFile(logginFile,"rw");
                    // For example, a 3,000,000-byte file seeks to 902,848 and copies the remaining
                    // 2,097,152 bytes into a sibling file ending in .new. The original is then
                    // deleted and the copy renamed to take its place.
                    logginFileRandom.seek(((int) logginFileRandom.length()) - Logger.LOG_FILE_LIMIT);
                    File newFile = new File(logginFile.getAbsolutePath()+".new");
                    bufferedWriter = new BufferedOutputStream(new FileOutputStream(newFile));
                    // The buffer matches the limit, so the tail is normally copied in one read;
                    // the loop still covers short reads.
                    buffer = new byte[LOG_FILE_LIMIT];
                    int read;
                    while((read = logginFileRandom.read(buffer))!=-1){
                        bufferedWriter.write(buffer, 0, read);
                    }
                    bufferedWriter.close();
                    logginFileRandom.close();
                    logginFile.delete();
                    newFile.renameTo(new File(logginFile.getAbsolutePath()));
                }
                // The time taken is written straight to logcat and does not go through log().
                Log.d(TAG,"took, "+(System.currentTimeMillis()-time));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Installs this singleton as the handler for every thread without its own handler, so
            // crashes pass through uncaughtException.
            Thread.setDefaultUncaughtExceptionHandler(log);
        }
        else
            Thread.setDefaultUncaughtExceptionHandler(logger.defaultUEH);
    }

    /**
     * Affects the timestamp of later disk lines only. SimpleDateFormat throws
     * IllegalArgumentException for an invalid pattern, and the old format is then kept.
     */
    public static void setLogTimeFormat(String pattern) {
        Logger logger = Logger.getInstance();
        logger.logTimeFormat = new SimpleDateFormat(pattern, Locale.US);
    }

    /**
     * The overloads that omit the priority use DEBUG, and this one also uses the Logger tag.
     */
    public static void log(String msg) {
        Logger.log(Log.DEBUG, TAG, msg, null);
    }

    public static void log(String tag, String msg) {
        Logger.log(Log.DEBUG, tag, msg, null);
    }

    public static void log(String tag, String msg, Throwable tr) {
        Logger.log(Log.DEBUG, tag, msg, tr);
    }

    public static void log(int priority, String tag, String msg) {
        Logger.log(priority, tag, msg, null);
    }

    /**
     * Does nothing at all, on disk or in logcat, unless setLogging(true) has been called. Each
     * known priority maps to its logcat call and a text label. ASSERT goes through Log.println, so
     * its throwable never reaches logcat. Any unknown priority is logged as VERBOSE.
     */
    public static void log(int priority, String tag, String msg, Throwable tr) {
        Logger logger = Logger.getInstance();
        if (logger.enableLogging) {
            String typeString;
            long logTime = System.currentTimeMillis();
            switch (priority) {
                case Log.ASSERT:
                    typeString = "ASSERT";
                    Log.println(priority, tag, msg);
                    break;
                case Log.DEBUG:
                    typeString = "DEBUG";
                    if (tr == null)
                        Log.d(tag, msg);
                    else
                        Log.d(tag, msg, tr);
                    break;
                case Log.ERROR:
                    typeString = "ERROR";
                    if (tr == null)
                        Log.e(tag, msg);
                    else
                        Log.e(tag, msg, tr);
                    break;
                case Log.INFO:
                    typeString = "INFO";
                    if (tr == null)
                        Log.i(tag, msg);
                    else
                        Log.i(tag, msg, tr);
                    break;
                case Log.VERBOSE:
                    typeString = "VERBOSE";
                    if (tr == null)
                        Log.v(tag, msg);
                    else
                        Log.v(tag, msg, tr);
                    break;
                case Log.WARN:
                    typeString = "WARN";
                    if (tr == null)
                        Log.w(tag, msg);
                    else
                        Log.w(tag, msg, tr);
                    break;
                default:
                    typeString = "VERBOSE";
                    if (tr == null)
                        Log.v(tag, msg);
                    else
                        Log.v(tag, msg, tr);
            }

            if (logger.logToDisk) {
                try {
                    // The append stream is opened lazily on the first disk write and reused after
                    // that. A changed file only takes effect once setDiskLogFile(null)
                    // has cleared the stream.
                    if (logger.logDiskStream == null) {
                        if (diskLogFile != null) {
                            logger.logDiskStream = new BufferedOutputStream(new FileOutputStream(new File(diskLogFile), true));
                        }
                    }
                    // Writes one tab-separated line: the formatted time, the label, tag followed
                    // by "->", the message, and the throwable's message or an empty field. For
                    // example, a missing key gives "<time>\tDEBUG\tLogger->\tExpected key: id not
                    // found\t\n". Each line is flushed at once, so it survives a crash that
                    // happens right after.
                    logger.logDiskStream.write(((logger.logTimeFormat.format(new Date(logTime))) + "\t" + typeString + "\t" + tag + "->" + "\t" + msg + "\t" + (tr == null ? "" : tr.getMessage()) + "\n").getBytes());
                    logger.logDiskStream.flush();
                } catch (Exception e) {
                    // If no path was ever set, the stream is still null and the write throws.
                    // diskLogFile is then cleared, so every later disk write fails the same way
                    // until a new path is set.
                    Log.e(TAG, "disk logging exception");
                    diskLogFile = null;
                }
            }
        }
    }

    /**
     * Reads the whole file at diskLogFile, in chunks of LOG_FILE_LIMIT bytes, decoded with the
     * platform default charset. A missing file gives an empty string.
     */
    public final static String getLogs() {
        String s = "";
        try {
            File logginFile = new File(Logger.diskLogFile);
            RandomAccessFile logginFileRandom = null;
            byte[] buffer = null;
            if (logginFile.exists()) {
                logginFileRandom = new RandomAccessFile(logginFile, "rw");
                buffer = new byte[LOG_FILE_LIMIT];
                StringBuffer logBuffer = new StringBuffer();
                int read;
                while ((read = logginFileRandom.read(buffer)) != -1) {
                    logBuffer.append(new String(buffer, 0, read));
                }
                logginFileRandom.close();
                s = logBuffer.toString();
            }
        } catch (Exception ex) {
            // Any failure, such as no log file being set, yields an empty string.
            ex.printStackTrace();
        }
        return s;
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        StringWriter sw = new StringWriter();
        sw.append("___________________ Exception Occured: " + new Date() + "___________________\n");
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        pw.close();
        Logger.log(TAG, sw.toString());
        defaultUEH.uncaughtException(t, ex);
    }
}
