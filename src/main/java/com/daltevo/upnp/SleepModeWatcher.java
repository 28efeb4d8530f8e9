/*
 * Detects a resume from sleep by tracking the gap between wall-clock time and uptime, since uptime
 * stops while the device sleeps. Setting a listener starts a 10-second poll on the Handler, and
 * clearing it stops the poll. When the gap moves by more than 10 seconds, the baseline is reset
 * and the listener is called.
 */
package com.daltevo.upnp;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

public class SleepModeWatcher {
  private static final int POLL_RATE = 10 * 1000;
  private static final int MAXIMUM_SKEW = 10 * 1000;
  
  private Runnable checkTimer = new Runnable() {
    @Override
    public void run() {
      checkClockSkew();
      // Reschedules itself, so polling continues until removeCallbacks runs.
      handler.postDelayed(checkTimer, POLL_RATE);
    }
  };
  
  long currentClockSkew;
  
  Handler handler = new Handler();
  Context context;
  
  public SleepModeWatcher(Context context) {
    this.context = context;
  }
  
  private void checkClockSkew() {
    // After a 30-second sleep, wall time gains 30000 ms and uptime gains none, so the gap shifts
    // by 30000 > 10000; a manual clock change also trips this.
    long skewNow = System.currentTimeMillis() - SystemClock.uptimeMillis();
    if (Math.abs(currentClockSkew - skewNow) > MAXIMUM_SKEW) {
      currentClockSkew = skewNow;
      if (listener != null)
        listener.onResumeFromSleep();
    }
  }
  
  private void startTimer() {
    // Removing first keeps repeated listener calls from stacking several polls.
    handler.removeCallbacks(checkTimer);
    currentClockSkew = System.currentTimeMillis() - SystemClock.uptimeMillis();
    handler.postDelayed(checkTimer, POLL_RATE);
  }
  
  private void stopTimer() {
    handler.removeCallbacks(checkTimer);
  }

  ResumeFromSleepListener listener;
  
  public void setOnResumeFromSleepListener(ResumeFromSleepListener listener) {
    this.listener = listener;
    if (this.listener != null)
      startTimer();
    else
      stopTimer();
  }
  
  public static interface ResumeFromSleepListener {
    public void onResumeFromSleep();
  }
}
