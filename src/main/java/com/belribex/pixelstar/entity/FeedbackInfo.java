/*
 * Feedback payload holding one text content, with a getter and a setter.
 */
package com.belribex.pixelstar.entity;

public class FeedbackInfo {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
