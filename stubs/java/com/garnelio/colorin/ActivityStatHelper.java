package com.garnelio.colorin;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's page tracking: notes when an activity resumes and logs how
 * long it stayed in front when it pauses. Nothing is sent anywhere.
 */
public final class ActivityStatHelper {
    private static final Map<Activity, Long> resumedAt = new HashMap<Activity, Long>();

    public static void onResume(Activity activity) {
        resumedAt.put(activity, SystemClock.elapsedRealtime());
    }

    public static void onPause(Activity activity) {
        Long start = resumedAt.remove(activity);
        if (start != null) {
            Log.i("Analytics", "page " + activity.getClass().getName() + ": "
                    + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}
