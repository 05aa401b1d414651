package com.garnelio.colorin;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the crash-report SDK: keeps the app id, strategy, user id and user data in memory.
 * When CrashMonitor sees an uncaught exception, {@link #report} builds the crash report (stack,
 * user data, the strategy callback's extras and the last CrashLog lines) and writes it to
 * android.util.Log. Nothing is sent anywhere.
 */
public final class CrashReporter {
    private static String appId;
    private static Strategy strategy = new Strategy();
    private static String userId;
    private static final Map<String, String> userData = new LinkedHashMap<String, String>();

    public static class Strategy {
        private String tag;
        private int logLines;
        private Callback callback;

        public void setTag(String tag) {
            this.tag = tag;
        }

        /**
         * Reports attach the last 50 log lines.
         */
        public void applyDefaults() {
            logLines = 50;
        }

        public void setCallback(Callback callback) {
            this.callback = callback;
        }
    }

    public abstract static class Callback {
        /**
         * Extra key/value pairs for the report of this crash, or null.
         */
        public abstract Map<String, String> collectExtras(String crashInfo);
    }

    public static void init(Context context, String id, Strategy crashStrategy) {
        appId = id;
        strategy = crashStrategy;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    static synchronized void report(Thread thread, Throwable throwable) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        StringBuilder report = new StringBuilder();
        report.append("Crash in thread ").append(thread.getName())
                .append(" (app ").append(appId).append(", tag ").append(strategy.tag)
                .append(", user ").append(userId).append(")\n").append(stack);
        report.append("User data: ").append(userData).append('\n');
        if (strategy.callback != null) {
            Map<String, String> extras = strategy.callback.collectExtras(stack.toString());
            if (extras != null) {
                report.append("Extras: ").append(extras).append('\n');
            }
        }
        for (String line : CrashLog.lastLines(strategy.logLines)) {
            report.append(line).append('\n');
        }
        Log.e("CrashReporter", report.toString());
    }
}
