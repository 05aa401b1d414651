/*
 * Adds nothing; all of its behaviour comes from WxBaseActivity.
 */
package com.belribex.pixelstar;

import com.garnelio.colorin.WxBaseActivity;

public class WXEntryActivity extends WxBaseActivity {
}
