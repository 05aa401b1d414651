/*
 * Base for the app's activities. Each one registers with ActivityLifecycleHelper on create and
 * resume, reports pause and resume to ActivityStatHelper, and caches the screen size. Any activity
 * other than MainActivity checks the package signature on creation and ends the process if the
 * check fails. A receiver registered in onCreate and unregistered in onDestroy sets homeKeyPressed
 * when the system closes dialogs for the home key, recent apps or screen off, or when the screen
 * turns off; onResume clears the flag. It also offers fragment add, show and hide helpers, a
 * loading dialog built on first use, and back transitions chosen through setTransitionAnim.
 */
package com.garnelio.colorin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.belribex.pixelstar.ui.MainActivity;

public abstract class BaseActivity extends FragmentActivity
        implements ActivityLifecycleHelper.LifecycleCallback {
    protected boolean homeKeyPressed = false;
    protected boolean destroyed = false;
    /**
     * Static reference to the most recently created activity whose simple class name does not
     * contain "CutPasteActivity". Any subclass's onDestroy sets it back to null.
     */
    public static BaseActivity instance = null;
    private HomeKeyReceiver receiver;
    /**
     * Read only in onBackPressed: when true, animType 1 or 2 picks a transition pair and any other
     * value overrides nothing; when false, a fixed pair is always used.
     */
    private boolean useCustomAnim = true;
    private int animType = 1;
    private int screenWidth;
    private int screenHeight;
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleHelper.onCreated(this);
        // Activities whose simple name contains "CutPasteActivity" are created without replacing
        // the stored instance.
        if (!this.getClass().getSimpleName().contains("CutPasteActivity")) {
            instance = this;
        }
        initScreenSize();
        // Every activity except MainActivity verifies the app signature and kills the process on mismatch
        if (!MainActivity.class.getName().equals(this.getClass().getName())) {
            // If the check fails, the process is killed here, before the home-key receiver is
            // registered.
            if(!AppSignUtil.checkSignature(this,this.getPackageName(),"bdec72506e8739f77af709bbcd3d9df1")){
                Process.killProcess(Process.myPid());
            }
        }
        // 注册广播
        receiver = new HomeKeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS); // Home键和长按Home键
        filter.addAction(Intent.ACTION_SCREEN_OFF); // 锁屏
        // Paired with unregisterReceiver in onDestroy. The receiver writes homeKeyPressed on this
        // activity only.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void initScreenSize() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The deprecated Display size getters are tried first. If they throw, the resource
        // DisplayMetrics values are used instead.
        try {
            screenWidth = windowManager.getDefaultDisplay().getWidth();
            screenHeight = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        }
    }

    protected abstract void setupViews();

    protected abstract void loadData();

    public final void setTransitionAnim(boolean useCustomAnim, int animType) {
        this.useCustomAnim = useCustomAnim;
        this.animType = animType;
    }

    @Override
    public void onBackPressed() {
        try {
            // super.onBackPressed can throw, for example when fragment state has already been
            // saved. In that case the activity is finished directly. The transition below is
            // applied in both cases.
            super.onBackPressed();
        } catch (Exception e) {
            super.finish();
        }

        if (useCustomAnim) {
            switch (animType) {
                case 1:
                    overridePendingTransition(R.anim.y, R.anim.z);
                    break;
                case 2:
                    overridePendingTransition(R.anim.a9, R.anim.ab);
                    break;
                default:
                    break;
            }
        } else {
            overridePendingTransition(R.anim.s, R.anim.u);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // NullPointerException and IndexOutOfBoundsException from view dispatch are logged
            // rather than crashing the app. Returning true marks the event as consumed.
            return super.dispatchTouchEvent(ev);
        } catch (NullPointerException e) {
            Log.e("dispatchTouchEvent", BaseActivity.class.getSimpleName()
                    + " ate NullPointerException.", e);
            return true;
        } catch (IndexOutOfBoundsException e) {
            Log.e("dispatchTouchEvent", BaseActivity.class.getSimpleName()
                    + " ate IndexOutOfBoundsException.", e);
            return true;
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // 注销广播
        unregisterReceiver(receiver);
        try {
            // Only a RuntimeException whose message mentions AdapterDataSetObserver is swallowed.
            // Any other, including one with a null message, is rethrown, and then instance is not
            // cleared.
            super.onDestroy();
        } catch (RuntimeException e) {
            String message = e.getLocalizedMessage();
            if (message == null || !message.contains("AdapterDataSetObserver")) {
                throw e;
            }
        }
        instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityStatHelper.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycleHelper.onResumed(this);
        ActivityStatHelper.onResume(this);
        // Cleared on every resume, so the flag only reflects home, recent-apps or screen-off
        // events since the last return to the foreground.
        homeKeyPressed = false;
    }

    /****************************************
     * fragment utils                       *
     ****************************************/

    public final Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Neither branch adds to the back stack. The fragment is added to the container beside the
     * ones already there; when show is false it starts hidden.
     */
    public final void addFragment(Fragment fragment, int containerId,
                                      int enterAnim, int outAnim, String tag, boolean show) {
        // commit() throws IllegalStateException if it is called after state has been saved. Unlike
        // BaseFragment.addFragment, it does not allow state loss.
        FragmentManager manager = getSupportFragmentManager();
        if (show) {
            manager.beginTransaction()
                    .setCustomAnimations(enterAnim, outAnim)
                    .add(containerId, fragment, tag)
                    .commit();
        } else {
            manager.beginTransaction()
                    .setCustomAnimations(enterAnim, outAnim)
                    .add(containerId, fragment, tag).hide(fragment)
                    .commit();
        }
        try {
            // Runs the commit synchronously so the fragment is attached when this method returns.
            // An IllegalStateException, such as one from a transaction already executing, is
            // ignored and the commit stays queued.
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    /**
     * Does nothing for a fragment that is not added. When show is true, it shows the fragment only
     * if it is hidden. When show is false, it always commits a hide, even for a fragment that is
     * already hidden.
     */
    public final void switchFragment(Fragment fragment, int enterAnim,
                                     int outAnim, boolean show) {
        FragmentManager manager = getSupportFragmentManager();
        if (fragment.isAdded()) {
            if (fragment.isHidden() && show) {
                manager.beginTransaction()
                        .setCustomAnimations(enterAnim, outAnim).show(fragment)
                        .commit();
            } else if (!show) {
                manager.beginTransaction()
                        .setCustomAnimations(enterAnim, outAnim).hide(fragment)
                        .commit();
            }
            try {
                manager.executePendingTransactions();
            } catch (IllegalStateException e) {
                // ignore
            }
        }
    }

    /**
     * Null-safe. Returns true only for an added fragment that is not hidden.
     */
    public static boolean isFragmentShowing(Fragment fragment) {
        if (fragment == null) {
            return false;
        }
        return fragment.isAdded() && !fragment.isHidden();
    }

    private void createLoadingDialog() {
        if (loadingDialog != null) {
            return;
        }
        loadingDialog = new ImageDialog(this);
    }

    /**
     * The same ImageDialog is reused across calls. Its cancelable flag is reset on each call.
     */
    public final void showLoading(boolean cancelable) {
        if (loadingDialog == null) {
            createLoadingDialog();
        }
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show();
    }

    public final void hideLoading() {
        // A no-op if showLoading was never called.
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
    }

    @SuppressLint("PackageManagerGetSignatures")
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo packageInfo;
        try {
            // The signature flag is requested, but only whether the package exists decides the
            // result. NameNotFoundException means the package is not installed.
            packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    /**
     * Inner class, so onReceive writes the enclosing activity's homeKeyPressed field directly.
     */
    final class HomeKeyReceiver extends BroadcastReceiver {

        private final String reasonKey;
        private final String homeKeyValue;
        private final String recentAppsValue;

        private HomeKeyReceiver() {
            reasonKey = "reason";
            homeKeyValue = "homekey";
            recentAppsValue = "recentapps";
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                // ACTION_CLOSE_SYSTEM_DIALOGS broadcasts without a reason extra are ignored.
                if (reason == null) {
                    return;
                }
                // The reason is also compared with the ACTION_SCREEN_OFF action string. Any other
                // reason leaves the flag unchanged.
                if (reason.equals(homeKeyValue) || reason.equals(recentAppsValue) || reason.equals(Intent.ACTION_SCREEN_OFF)) {
                    homeKeyPressed = true;
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                homeKeyPressed = true;
            }
        }
    }
}
