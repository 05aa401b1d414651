package com.garnelio.colorin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceIdUtil {
    /**
     * A random id made on the first call and kept in the preferences file prefsName, so it stays
     * the same for this install.
     */
    public static String getDeviceId(Context context, String prefsName) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String id = sp.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
