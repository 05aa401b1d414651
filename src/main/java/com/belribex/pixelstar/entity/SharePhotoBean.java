/*
 * Share option entry: an int id, an int drawable reference and a caption text, all set once in the
 * constructor and exposed read-only.
 */
package com.belribex.pixelstar.entity;

public class SharePhotoBean {

    private int id;

    private int drawable;

    private String text;

    public SharePhotoBean(int id, int drawable, String text) {
        this.id = id;
        this.drawable = drawable;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public int getDrawable() {
        return drawable;
    }

    public String getText() {
        return text;
    }
}
