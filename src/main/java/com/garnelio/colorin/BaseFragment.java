/*
 * Base fragment that reports creation and resume to ActivityLifecycleHelper and refreshes its
 * cached screen size on create and on every start. Its framework onCreateView delegates to a
 * two-argument overload, which returns no view unless a subclass overrides it. The fragment
 * helpers act on the host activity's support FragmentManager through getActivity(), so they,
 * getApplicationContext and initScreenSize need the fragment to be attached to an activity.
 */
package com.garnelio.colorin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class BaseFragment extends Fragment
        implements ActivityLifecycleHelper.LifecycleCallback {

    private int width;
    private int height;

    /**
     * Same fallback as BaseActivity: the deprecated Display getters are tried first, then resource
     * DisplayMetrics if they throw.
     */
    private void initScreenSize() {
        WindowManager windowManager = (WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE);
        try {
            width = windowManager.getDefaultDisplay().getWidth();
            height = windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            width = dm.widthPixels;
            height = dm.heightPixels;
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycleHelper.onCreated(this);
        initScreenSize();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Re-measured on every start, so width and height follow size changes while the fragment
        // is restarted.
        initScreenSize();
    }

    /**
     * Subclasses build their view in the two-argument onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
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

    /**
     * The application context of the host activity.
     */
    public final Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /***************************************
     * fragment utils                       *
     ****************************************/
    public final Fragment findFragmentByTag(String tag) {
        return getActivity().getSupportFragmentManager()
                .findFragmentByTag(tag);
    }

    /**
     * Always adds a visible fragment, with no back-stack entry. commitAllowingStateLoss does not
     * throw after state is saved, but the addition can be lost if the activity is restored.
     */
    public final void addFragment(Fragment fragment,
                                      int containerId, int enterAnim, int outAnim, String tag) {
        FragmentManager manager = getActivity()
                .getSupportFragmentManager();
        // Committed and then executed immediately, so the new fragment can be looked up by tag as
        // soon as this returns.
        manager.beginTransaction()
                .setCustomAnimations(enterAnim, outAnim)
                .add(containerId, fragment, tag)
                .commitAllowingStateLoss();
        try {
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // ignore
        }
    }

    public final void switchFragment(Fragment fragment, int enterAnim,
                               int outAnim, boolean show) {
        FragmentManager manager = getActivity()
                .getSupportFragmentManager();
        // Same rules as BaseActivity.switchFragment: fragments that are not added are skipped, and
        // a hide is committed whenever show is false.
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
}
