/*
 * A thread that waits 30 seconds and then, unless interrupted, reports the session's play time to
 * the tracker. Interrupting it during the wait keeps the session going and sends nothing.
 */
package app.tracker;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionTimerThread extends Thread {
    @Override
    public void run() {
        super.run();
        try {
            // An interrupt during this wait skips the catch path below, so no play_game event is
            // sent.
            Thread.sleep(30 * 1000);
            GameTracker.logMessage("session end.");
            Date endDate = GameTracker.lastStopTime;
            Date startDate = GameTracker.sessionStart;
            if (null != endDate && null != startDate) {
                // Play time is whole seconds from session start to the last stop; for example, a
                // start at 10:00:00 and a stop at 10:05:30 give 330. Zero or negative values send
                // nothing.
                long seconds = (endDate.getTime() - startDate.getTime()) / 1000;
                if (seconds > 0) {
                    // fire event
                    JSONObject sessionEvent = new JSONObject();
                    try {
                        sessionEvent.put("play_time", seconds);
                        sessionEvent.put("ga_ver", GameTracker.sdkVersion);
                        sessionEvent.put("device", "Android");
                        if (null != GameTracker.deviceId2) {
                            sessionEvent.put("device_id2", GameTracker.deviceId2);
                        }
                        if (null != GameTracker.deviceId3) {
                            sessionEvent.put("device_id3", GameTracker.deviceId3);
                        }
                        sessionEvent.put("install_uuid", GameTracker.installUuid);
                        sessionEvent.put("persist_uuid", GameTracker.persistUuid);
                        // The same object goes to the user sender first, tagged "user", and is
                        // then re-tagged "mobile" for the mobile sender; the user event is sent
                        // only when a user sender exists.
                        if (null != GameTracker.userReporter) {
                            sessionEvent.put("identifyType", "user");
                            GameTracker.userReporter.track("play_game", sessionEvent);
                        }
                        sessionEvent.put("identifyType", "mobile");
                        GameTracker.mobileReporter.track("play_game", sessionEvent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
            GameTracker.logMessage("session continue.");
        }
    }

}
