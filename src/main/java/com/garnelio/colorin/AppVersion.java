package com.garnelio.colorin;

/**
 * A dotted version such as "1.2.10", compared part by part as numbers; a missing part counts as 0.
 */
public class AppVersion implements Comparable<AppVersion> {
    private final String[] parts;

    public AppVersion(String version) {
        this.parts = version.trim().split("\\.");
    }

    @Override
    public int compareTo(AppVersion other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = partAt(i);
            int b = other.partAt(i);
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    private int partAt(int i) {
        return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
    }
}
