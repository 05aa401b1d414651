package com.garnelio.colorin;

public final class TimeUtils {
    /**
     * @return current Unix time in seconds, as a string
     */
    public static String currentTimestamp() {
        String millis = System.currentTimeMillis() + "";
        return millis.substring(0, millis.length() - 3);
    }
}
