/*
 * Supplies six byte arrays through the BaseConfigProvider overrides and exposes one shared
 * instance of this class. Each getter builds its array on the first call and caches it in a field,
 * so later calls return that same array object. Item loading is handed straight to the superclass.
 */
package com.garnelio.colorin;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class ConfigProvider extends BaseConfigProvider {
    /**
     * Created lazily by getInstance. The field is public, so code that reads it directly sees null
     * until getInstance has run once.
     */
    public static ConfigProvider instance;
    private byte[] keyPart1;
    private byte[] keyPart2;
    private byte[] keyPart3;
    private byte[] keyPart4;
    private byte[] keyPart5;
    private byte[] keyPart6;

    private ConfigProvider() {
    }

    /**
     * Locks on the class object so that two threads calling at the same time still create only one
     * instance. Every call takes the lock, even after the instance exists.
     */
    public static ConfigProvider getInstance() {
        synchronized (ConfigProvider.class) {
            if (instance == null) {
                instance = new ConfigProvider();
            }
            return instance;
        }
    }

    /**
     * The array lengths are 16 bytes for parts 1, 2, 3 and 5, 48 bytes for part 4 and 32 bytes for
     * part 6.
     */
    @Override
    public final byte[] getKeyPart1() {
        if (this.keyPart1 != null) {
            // The cached array itself is returned, not a copy, so any change a caller makes to it
            // is seen by every later caller of this getter.
            return this.keyPart1;
        }
        this.keyPart1 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart1;
    }

    @Override
    public final byte[] getKeyPart2() {
        if (this.keyPart2 != null) {
            return this.keyPart2;
        }
        this.keyPart2 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart2;
    }

    @Override
    public final byte[] getKeyPart3() {
        if (this.keyPart3 != null) {
            return this.keyPart3;
        }
        this.keyPart3 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart3;
    }

    @Override
    public final byte[] getKeyPart4() {
        if (this.keyPart4 != null) {
            return this.keyPart4;
        }
        this.keyPart4 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart4;
    }

    @Override
    public final byte[] getKeyPart5() {
        if (this.keyPart5 != null) {
            return this.keyPart5;
        }
        this.keyPart5 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart5;
    }

    @Override
    public final byte[] getKeyPart6() {
        if (this.keyPart6 != null) {
            return this.keyPart6;
        }
        this.keyPart6 = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return this.keyPart6;
    }

    @Override
    public final List<ItemReader.Item> loadItems(Context context, String name) throws IOException {
        // Delegates without change; the override only marks the method final.
        return super.loadItems(context, name);
    }
}
