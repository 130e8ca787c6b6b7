/*
 * Runnable that hands the JSON object captured at construction to GameTracker.identifyUser when it
 * runs.
 */
package app.tracker;

import org.json.JSONObject;

public class JsonSendTask implements Runnable {

    public final JSONObject json;

    public JsonSendTask(JSONObject json) {
        this.json = json;
    }

    @Override
    public void run() {
        GameTracker.identifyUser(this.json);
    }

}
