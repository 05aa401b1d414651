package com.garnelio.colorin;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's entry points (named after a database, but they start the SDK
 * and record events): initDatabase starts a session, copyDatabase records an event with its
 * label. Events are kept in memory as "eventId:label" ({@link #getEvents()}) and logged; nothing
 * is sent anywhere.
 */
public final class DatabaseInitializer {
    private static final String TAG = "Analytics";
    private static final List<String> events = new ArrayList<String>();

    public static void initDatabase(Context context) {
        Log.i(TAG, "session start: " + context.getPackageName());
    }

    public static synchronized void copyDatabase(Context context, String eventId, String label) {
        events.add(eventId + ":" + label);
        Log.i(TAG, "event " + eventId + ": " + label);
    }

    /**
     * Test hook: the events recorded so far, oldest first.
     */
    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
