/*
 * Tracks whether the app as a whole is entered, sent to the background, brought back or exited,
 * using activity lifecycle callbacks and a count of created but not yet destroyed activities. The
 * first creation registers a receiver for close-system-dialogs broadcasts and fires onEnterApp. A
 * resume clears the paused name and fires onAppResume after entry or after a background stop. A
 * pause records the activity name so that a following stop fires onAppPause. The last destruction
 * unregisters the receiver and resets the flags and names before onExitApp. Subclasses override
 * the empty hook methods.
 */
package com.garnelio.colorin;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
  private static final String TAG = "ang";
  /**
   * Goes from 0 to 1 when the app is entered and from 1 to 0 when it is exited; only those two
   * transitions trigger work.
   */
  private AtomicInteger activityCount = new AtomicInteger(0);
  private BroadcastReceiver homeKeyReceiver;
  private boolean justEntered;
  private boolean appInBackground;
  /**
   * Set by onActivityPaused and cleared by onActivityResumed, so it is non-null only between a
   * pause and the next resume.
   */
  private String pausedActivityName;
  private String resumedActivityName;

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    if (this.activityCount.getAndIncrement() == 0) {
      this.homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
          if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra("reason");
            // A null paused name means an activity is still resumed, so the home key reaches
            // onHomePressed only while the app is in front; the null test on reason keeps a
            // broadcast without that extra from throwing on equals.
            if (reason != null && reason.equals("homekey") && AppForegroundTracker.this.pausedActivityName == null) {
              AppForegroundTracker.this.onHomePressed();
            }
          }
        }
      };
      IntentFilter filter = new IntentFilter();
      filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
      activity.getApplicationContext().registerReceiver(homeKeyReceiver,
          filter);
      this.justEntered = true;
      this.onEnterApp(activity);
    }
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    String activityName = activity.getClass().getName();
    this.pausedActivityName = null;
    this.resumedActivityName = activityName;
    // justEntered holds only until the first resume after onEnterApp, so it is true
    // once per session. Later calls follow a stop that set appInBackground.
    if (this.appInBackground || this.justEntered) {
      this.appInBackground = false;
      this.onAppResume(activity, this.justEntered);
      this.justEntered = false;
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {
    String activityName = activity.getClass().getName();
    this.pausedActivityName = activityName;
    this.resumedActivityName = null;
  }

  @Override
  public void onActivityStopped(Activity activity) {
    String activityName = activity.getClass().getName();
    // A stop counts as going to the background only if a pause came before it with no resume in
    // between. When one activity opens another, the new one resumes before the old one stops,
    // which clears the name, so no onAppPause fires.
    if (this.pausedActivityName != null) {
      this.appInBackground = true;
      boolean finishing = activity.isFinishing();
      this.onAppPause(activity, finishing);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    if (this.activityCount.decrementAndGet() == 0) {
      // A failure to unregister is ignored so that the reset and onExitApp still run.
      try {
        activity.getApplicationContext().unregisterReceiver(this.homeKeyReceiver);
      } catch (Exception e) {
      }
      this.justEntered = false;
      this.appInBackground = false;
      this.pausedActivityName = null;
      this.resumedActivityName = null;
      this.onExitApp(activity);
    }
  }

  public void onHomePressed() {}

  public void onEnterApp(Activity activity) {

  }

  public void onAppResume(Activity activity, boolean justEntered) {

  }

  public void onExitApp(Activity activity) {

  }

  public void onAppPause(Activity activity, boolean finishing) {

  }
}
