package com.garnelio.colorin;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the crash-report SDK's log: each line goes to android.util.Log and into an
 * in-memory buffer of the last 200 lines, which a crash report attaches. Nothing is sent anywhere.
 */
public final class CrashLog {
    static final int MAX_LINES = 200;
    private static final Deque<String> lines = new ArrayDeque<String>();

    public static void info(String tag, String message) {
        Log.i(tag, message);
        add("I/" + tag + ": " + message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
        add("W/" + tag + ": " + message);
    }

    private static synchronized void add(String line) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(System.currentTimeMillis() + " " + line);
    }

    /**
     * The newest count lines, oldest first.
     */
    static synchronized List<String> lastLines(int count) {
        List<String> all = new ArrayList<String>(lines);
        return all.subList(Math.max(0, all.size() - count), all.size());
    }
}
