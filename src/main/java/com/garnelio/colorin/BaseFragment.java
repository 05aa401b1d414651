package com.garnelio.colorin;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Fragment base that keeps screen width and height in pixels, read again on create and on each
 * start.
 */
public class BaseFragment extends SupportFragment
        implements ActivityLifecycleHelper.LifecycleCallback {

    private int width;
    private int height;

    /**
     * Needs an attached host activity; if the Display lookup throws, the resources' display
     * metrics are used.
     */
    private void initScreenSize() {
        WindowManager windowManager = (WindowManager) supportActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        try {
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = hostActivity().getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        ActivityLifecycleHelper.onCreated(this);
        initScreenSize();
    }

    @Override
    public final void onStarted() {
        super.onStarted();
        initScreenSize();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityLifecycleHelper.onResumed(this);
    }

    /***************************************
     * fragment utils                       *
     ****************************************/
    public final SupportFragment findFragmentByTag(String tag) {
        return supportActivity().supportFragmentManager()
                .findFragmentByTag(tag);
    }

    public final void replaceFragment(SupportFragment fragment,
                                      int containerId, int enterAnim, int outAnim, String tag) {
        FragmentManagerWrapper manager = supportActivity()
                .supportFragmentManager();
        // Unlike the activity version, this allows state loss, so it works after state is saved,
        // but the change can be lost on restore.
        manager.beginTransaction()
                .setCustomAnimations(enterAnim, outAnim)
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss();
        try {
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    /**
     * Follows the same show and hide rules as BaseActivity.switchFragment, using the host
     * activity's manager.
     */
    public final void switchFragment(SupportFragment fragment, int enterAnim,
                               int outAnim, boolean show) {
        FragmentManagerWrapper manager = supportActivity()
                .supportFragmentManager();
        if (fragment.isAdded()) {
            if (fragment.hidden && show) {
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
}
