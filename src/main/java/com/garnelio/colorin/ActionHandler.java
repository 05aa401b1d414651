package com.garnelio.colorin;

/**
 * What the template screens ask of their host: open a template, show or close a category, and
 * whether the host is ready.
 */
public interface ActionHandler {

    boolean openTemplate(int index, String templateId, String savedPath, String spacer);

    void showCategory(String categoryId);

    boolean isReady();

    void closeCategory();
}
