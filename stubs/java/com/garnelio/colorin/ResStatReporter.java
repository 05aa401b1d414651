package com.garnelio.colorin;

import android.util.Log;

import com.belribex.pixelstar.entity.ResStatBean;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK's resource-stat reporter: each report is kept in memory
 * ({@link #getReports()}) and logged as JSON; nothing is sent anywhere.
 */
public final class ResStatReporter {
    private static final List<ResStatBean> reports = new ArrayList<ResStatBean>();

    public static synchronized void reportResStat(ResStatBean bean) {
        reports.add(bean);
        Log.i("Analytics", "res stat: " + new Gson().toJson(bean));
    }

    /**
     * Test hook: the reports recorded so far, oldest first.
     */
    public static synchronized List<ResStatBean> getReports() {
        return new ArrayList<ResStatBean>(reports);
    }
}
