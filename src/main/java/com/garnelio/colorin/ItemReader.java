package com.garnelio.colorin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a template container, big-endian: int32 count, then count times
 * {int32 type; int32 length; byte[length] data}.
 */
public final class ItemReader {

    static List<Item> read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.readInt();
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Item item = new Item();
            item.type = in.readInt();
            item.data = new byte[in.readInt()];
            in.readFully(item.data);
            items.add(item);
        }
        return items;
    }

    /**
     * One typed entry: 102 the colour image, 202 the line image (both PNG).
     */
    public static final class Item {
        public int type;
        public byte[] data;
    }
}
