/*
 * One page of a navigation pager: a title and an int image reference, both fixed at construction.
 */
package com.belribex.pixelstar.entity;

public class NavigationPagerBean {

    private String title;

    private int img;

    public NavigationPagerBean(String title, int img) {
        this.title = title;
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public int getImg() {
        return img;
    }
}
