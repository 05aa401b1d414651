/*
 * Sets up crash reporting through CrashReporter and installs a default uncaught-exception handler
 * that swallows finalizer timeouts and passes every other exception on. When a crash report is
 * built, the reporter's callback asks collectLogs for extra fields. Entries in the shared
 * pendingLogs list are attached only for crashes whose info mentions Gson, and putLogEntry formats
 * each one and caps its size. The remaining methods forward the user ID, user data and log lines
 * to the reporter and swallow its exceptions; the one exception is putUserData, which throws on a
 * malformed key.
 */
package com.garnelio.colorin;

import android.content.Context;

import com.belribex.pixelstar.PixelStarApplication;
import com.belribex.pixelstar.entity.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrashLogger {
    /**
     * collectLogs reads this list by index, and each entry's position becomes the numeric suffix
     * of its attached field's key.
     */
    private static final List<LogEntry> pendingLogs = new ArrayList<>(5);

    public static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when the handler is constructed, so it holds whatever default handler was
         * installed just before. In initialize, that is after CrashReporter.init and
         * CrashMonitor.start have run.
         */
        private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public final void uncaughtException(Thread thread, Throwable throwable) {
            // Finalizer watchdog timeouts are swallowed instead of crashing the app
            if (throwable instanceof TimeoutException) {
                String localizedMessage = throwable.getLocalizedMessage();
                if (localizedMessage != null && localizedMessage.contains("finalize() timed out")) {
                    CrashLogger.logWarning("UEH", "Custom UEH handles finalize() timed out.");
                    return;
                }
            }
            // If there is no previous handler, the throwable is neither logged nor rethrown.
            if (this.previousHandler != null) {
                CrashLogger.logWarning("UEH", "Custom UEH pass ex to default UEH : " + throwable);
                this.previousHandler.uncaughtException(thread, throwable);
            }
        }
    }

    public static final class LogEntry {
        public String body;
        public String label;
        public long timestamp;

    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static long dayMillis = 86400000L;

    public static void initialize(Context context, String appId, String tag) {
        CrashReporter.Strategy strategy = new CrashReporter.Strategy();
        strategy.setTag(tag);
        strategy.applyDefaults();
        strategy.setCallback(new CrashReporter.Callback() {
            @Override
            public final synchronized Map<String, String> collectExtras(String crashInfo) {
                HashMap<String, String> hashMap = null;
                try {
                    hashMap = CrashLogger.collectLogs(crashInfo);
                } catch (Exception ignored) {
                } catch (Error ignored) {
                }
                if (hashMap != null && !hashMap.isEmpty()) {
                    return hashMap;
                }
                return null;
            }
        });
        CrashReporter.init(context, appId, strategy);
        CrashMonitor.start();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        try {
            // Runs after setDefaultUncaughtExceptionHandler, so it records the CrashHandler just
            // installed. The key "defaultHandler" passes the key check in putUserData.
            putUserData(context, "defaultHandler", Thread.getDefaultUncaughtExceptionHandler().toString());
        } catch (Exception ignored) {
        }
    }

    public static void setDeviceId() {
        DeviceInfo deviceInfo = PixelStarApplication.getDeviceInfo();
        if (deviceInfo != null) {
            try {
                CrashReporter.setUserId(deviceInfo.getUuid());
            } catch (Exception ignored) {
            }
        }
    }

    public static void putUserData(Context context, String key, String value) {
        // The class [a-zA-Z[0-9]] is a union, so a key must be one or more ASCII letters or
        // digits: "defaultHandler" passes and "user_id" throws. The check sits outside the try, so
        // this exception reaches the caller, while reporter failures are only printed.
        if (!key.matches("[a-zA-Z[0-9]]+")) {
            throw new IllegalArgumentException("putUserData key should match [a-zA-Z[0-9]] : " + key);
        }
        try {
            CrashReporter.putUserData(context, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(String tag, String message) {
        try {
            CrashLog.info(tag, message);
        } catch (Exception ignored) {
        }
    }

    public static void logWarning(String tag, String message) {
        try {
            CrashLog.warn(tag, message);
        } catch (Exception ignored) {
        }
    }

    // For Gson-related crashes, attaches the recorded entries whose body is not valid JSON;
    // if none qualify, attaches all of them.
    private static HashMap<String, String> collectLogs(String crashInfo) {
        // Returns null, which the callback treats as no extras, when nothing is pending or when
        // the crash info lacks "com.google.gson".
        if (pendingLogs.isEmpty() || !crashInfo.contains("com.google.gson")) {
            return null;
        }
        HashMap<String, String> hashMap = new HashMap<>();
        int size = pendingLogs.size();
        for (int i = 0; i < size; i++) {
            LogEntry logEntry = pendingLogs.get(i);
            if (logEntry != null) {
                // An entry stays marked as not JSON unless its body begins and ends with matching
                // braces or brackets and also parses. A parse failure, or a null body, leaves the
                // flag true.
                boolean notJson = true;
                try {
                    if (logEntry.body.startsWith("{")) {
                        if (logEntry.body.endsWith("}")) {
                            new JSONObject(logEntry.body);
                            notJson = false;
                        }
                    } else if (logEntry.body.startsWith("[") && logEntry.body.endsWith("]")) {
                        new JSONArray(logEntry.body);
                        notJson = false;
                    }
                } catch (Exception ignored) {
                }
                if (notJson) {
                    putLogEntry(i, logEntry, hashMap);
                }
            }
        }
        // Fallback: if every entry was valid JSON, all non-null entries are attached so the report
        // still carries them.
        if (hashMap.size() == 0) {
            for (int i = 0; i < size; i++) {
                LogEntry logEntry = pendingLogs.get(i);
                if (logEntry != null) {
                    try {
                        putLogEntry(i, logEntry, hashMap);
                    } catch (Exception ignored) {
                    } catch (Error ignored) {
                    }
                }
            }
        }
        return hashMap;
    }

    private static void putLogEntry(int i, LogEntry logEntry, HashMap<String, String> hashMap) {
        StringBuilder sb = new StringBuilder();
        sb.append(">>>");
        sb.append(logEntry.timestamp);
        sb.append("<<<");
        sb.append(logEntry.label);
        sb.append(">>>>>");
        sb.append(logEntry.body);
        sb.append("<<<<<\n");
        String entryText = sb.toString();
        // Any text over 29500 characters keeps its first and last 14000 characters, joined by a
        // marker holding the original length. For example, a 30000-character entry becomes 14000 +
        // 17 + 14000 = 28017 characters.
        int length = entryText.length();
        if (length > 29500) {
            entryText = entryText.substring(0, 14000) + ".w.e.c.u.t(" + length + ")" + entryText.substring(length - 14000);
        }
        // The key is "url" plus the entry's index in pendingLogs, so the numbers can skip values
        // where entries were null or, in the first pass, valid JSON.
        hashMap.put("url" + i, entryText);
    }
}
