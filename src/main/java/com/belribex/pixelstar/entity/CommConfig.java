/*
 * Gathers app-wide constants and storage paths, and resolves several of them from app resources
 * when the class is first loaded.
 */
package com.belribex.pixelstar.entity;

import com.garnelio.colorin.PathUtil;
import com.garnelio.colorin.R;
import com.belribex.pixelstar.PixelStarApplication;

/**
 * 常量配置类
 */
public class CommConfig {
    public static final boolean DEBUG = false;

    public static final boolean BLOCK_CANARY_OPEN = false;
    public static final boolean LEAK_CANARY_OPEN = false;

    public static final String FOLDER_CUT_STR = "2341";

    /**
     * Static fields initialize in text order, so SDCARD_PATH must stay above SDCARDDIR_PATH, whose
     * builder reads it; if they were swapped, the path would start with "null/". Both also need
     * PixelStarApplication.instance to be set before this class loads.
     */
    public static final String SDCARD_PATH = getDir();
    public static final String SDCARDDIR_PATH = buildSdcardDirPath();
    // 默认值
    public static String APP_SHARE_URL = defaultShareUrl();
    public static String sAppHelpUrl = defaultHelpUrl();
    public static String sAppMarketingUrl = "";
    public static String NOW_TS = "";

    private static String defaultHelpUrl() {
        return PixelStarApplication.instance.getString(R.string.cz);
    }

    private static String defaultShareUrl() {
        return PixelStarApplication.instance.getString(R.string.d0);
    }

    private static String buildSdcardDirPath() {
        return SDCARD_PATH + "/" + PixelStarApplication.instance.getString(R.string.cu);
    }


    /**
     * 获取外部应用数据储存路径
     */
    public static String getDir() {
        return PathUtil.getExternalDir(PixelStarApplication.instance);
    }


    public static String getApkPath() {
        return SDCARD_PATH + "/" + PixelStarApplication.instance.getString(R.string.d2);
    }

    /**
     * Returns the absolute path of the app's private files directory, unlike getDir, which goes
     * through PathUtil.
     */
    public static String getInternalPath() {
        return PixelStarApplication.instance.getFilesDir().getAbsolutePath();
    }



}
