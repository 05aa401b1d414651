package com.garnelio.colorin;

/**
 * Runs an action given its type, parameters, source and ad id.
 */
public interface ActionHandler {

    boolean handleResult(int actionType, String params, String actionSource, String adId);

    void showMessage(String message);

    boolean isReady();

    void refresh();
}
