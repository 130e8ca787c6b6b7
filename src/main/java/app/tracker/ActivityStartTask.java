/*
 * Runnable that reports the activity captured at construction to the tracker as started when it
 * runs.
 */
package app.tracker;

import android.app.Activity;

public class ActivityStartTask implements Runnable {

    public final Activity activity;

    public ActivityStartTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        GameTracker.onActivityStarted(this.activity);
    }

}
