package com.garnelio.colorin;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads template files. The key parts are kept for subclasses; the container has no cipher.
 */
public abstract class BaseConfigProvider {

    public abstract byte[] getKeyPart1();

    public abstract byte[] getKeyPart2();

    public abstract byte[] getKeyPart3();

    public abstract byte[] getKeyPart4();

    public abstract byte[] getKeyPart5();

    public abstract byte[] getKeyPart6();

    /**
     * @param path the template file
     */
    public List<ItemReader.Item> loadItems(Context context, String path) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(path))) {
            return ItemReader.read(in);
        }
    }
}
