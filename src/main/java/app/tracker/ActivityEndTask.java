/*
 * Runnable that reports the activity captured at construction to the tracker as stopped when it
 * runs.
 */
package app.tracker;

import android.app.Activity;

public class ActivityEndTask implements Runnable {

    public final Activity activity;

    public ActivityEndTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GameTracker.onActivityStopped(this.activity);
    }

}
