/*
 * Appends trace text to a per-day file in the app's external files folder. One shared instance is
 * built lazily from a Context, and the file is named after the local midnight at which it was
 * built. writeTrace takes a lock, opens that file in append mode on every call, then writes,
 * flushes and closes it, and reports whether the text got written.
 */
package com.selnenia.vivabahrain.data.providers;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;

public class LogManager {
    private static LogManager instance = null;

    /**
     * Serializes writeTrace on this instance, so one append finishes and closes the file before
     * the next one opens it.
     */
    private Object lockObjectTrace = new Object();

    private File appRootFolder;

    private String traceFilename = null;

    private BufferedWriter bw = null;

    StringBuffer buffer = new StringBuffer();

    public LogManager(File appRootFolder, String suffix) {
        this.appRootFolder = appRootFolder;
        // For example, suffix "12345" gives the file name trace_12345.txt inside appRootFolder.
        this.traceFilename = "trace_" + suffix + ".txt";
    }

    public static LogManager getInstance(Context context) {
        if (instance == null) {
            try {
                Calendar todayMidnight = Calendar.getInstance();
                todayMidnight.set(Calendar.HOUR_OF_DAY, 0);
                todayMidnight.set(Calendar.MINUTE, 0);
                todayMidnight.set(Calendar.SECOND, 0);
                todayMidnight.set(Calendar.MILLISECOND, 0);
                // Epoch seconds of today's local midnight, so every instance created on the same
                // day gets the same file name. Since the milliseconds were zeroed, dividing by
                // 1000 loses nothing.
                String suffix = String.valueOf(todayMidnight.getTimeInMillis() / 1000);
                // This can be null when external storage is not available, and writeTrace then
                // returns false without writing.
                File appRootFolder = context.getExternalFilesDir(null);
                instance = new LogManager(appRootFolder, suffix);
            } catch (Exception ex) {
            }
        }

        // Stays null if any step above threw, and the next call with a Context tries again.
        return instance;
    }

    /**
     * Returns null until the Context overload has succeeded once.
     */
    public static LogManager getInstance() {
        return instance;
    }

    public boolean writeTrace(String text) {

        synchronized (lockObjectTrace) {
            BufferedWriter bwLocal = null;
            boolean writeTraceLog = false;
            try {
                if (appRootFolder != null) {
                    File traceFile = new File(appRootFolder, traceFilename);
                    if (!traceFile.exists())
                        traceFile.createNewFile();

                    // The true flag appends instead of truncating, so earlier traces in the day's
                    // file are kept.
                    bwLocal = new BufferedWriter(new java.io.FileWriter(traceFile.getAbsolutePath(), true));
                    bwLocal.write(text);
                    bwLocal.flush();
                    writeTraceLog = true;
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (bwLocal != null)
                        bwLocal.close();
                } catch (Exception ignored) {
                }
            }
            // True only once the text is written and flushed. A failure while closing afterwards
            // does not change it.
            return writeTraceLog;
        }
    }

}
