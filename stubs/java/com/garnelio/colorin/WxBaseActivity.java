package com.garnelio.colorin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the share SDK's WeChat callback activity: takes the intent WeChat opens it with and
 * finishes. The stand-in SDK completes sign-in and shares in-process, so no reply is awaited and
 * the intent is only logged.
 */
public class WxBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("WxBaseActivity", "WeChat callback: " + getIntent());
        finish();
    }
}
