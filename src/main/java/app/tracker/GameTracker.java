/*
 * Collects game analytics on Android: one-time setup, user identification and session timing tied
 * to the activity lifecycle. All state lives in static fields, so there is one tracker per
 * process. init must run first, because a non-null executor is the only sign of readiness that the
 * lifecycle hooks and setUserInfo check. Resume and pause events and user records go onto a single
 * worker thread as tasks, so they run in the order they were sent. Optional third-party libraries
 * are found and called by reflection, and any of them may be absent.
 */
package app.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import app.tracker.storage.KeyValueStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GameTracker {

    public static String folderName = "game_analysis";
    public static String appName = "GameAnalysis";
    public static String sdkVersion = "1.10.1";
    public static String trackerTag = "__TyrantdbGameTracker__";
    public static String[] requiredPermissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    public static int buildNumber = 154;
    /**
     * Created only by init. Other methods treat null as "not initialised" and return early, so it
     * doubles as the readiness flag.
     */
    public static ThreadPoolExecutor executor = null;
    public static Semaphore semaphore = null;
    /**
     * Holds the application context rather than the activity passed to init, so the field does not
     * keep that activity alive.
     */
    public static Context context = null;
    public static String appId = null;
    public static String channel = null;
    public static String appVersion = null;
    /**
     * Starts true and is replaced by the flag passed to init, even though the log helpers below do
     * not read it.
     */
    public static boolean debugEnabled = true;
    public static String installId = null;
    public static KeyValueStore storage = null;
    public static EventSender mobileReporter = null;
    public static EventSender userReporter = null;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static String deviceName = null;
    public static String systemVersion = null;
    public static String provider = null;
    public static String network = null;
    public static String deviceId3 = null;
    public static String deviceId2 = null;
    public static String installUuid = null;
    public static String persistUuid = null;
    public static Date sessionStart = null;
    public static Date lastStopTime = null;
    /**
     * Both maps are replaced with empty ones whenever identifyUser sees a user id that differs
     * from the current one.
     */
    public static HashMap<String,JSONObject> pendingUserData = null;
    public static HashMap<String,JSONObject> pendingIdentify = null;
    /**
     * Key under which the set of user ids is stored, both in default SharedPreferences and in the
     * key-value store.
     */
    public static String loggedUsersKey = null;
    /**
     * Grows by at most one id per identifyUser call and stops growing once it holds 100 entries.
     */
    public static HashSet<String> loggedUsers = null;
    /**
     * Keyed by class name, so two live instances of the same activity class share one entry, and
     * the first stop removes it.
     */
    public static HashSet<String> runningActivities = null;
    /**
     * Timer started when the last activity stops. A new start interrupts and clears it.
     */
    public static Thread sessionThread = null;

    /**
     * Each handle stays null when its class cannot be loaded, and later calls check for null
     * before using it.
     */
    public static Class<?> configClass = null;
    public static Class<?> inmobiClass = null;
    public static Class<?> adWordsClass = null;
    public static Class<?> unityAdsClass = null;
    public static Class<?> inmobiAnalyticsClass = null;

    /**
     * The int value, not the constant name, is what setUserInfo writes as user_sex.
     */
    public enum SexType {
        TGTSexMale(0),
        TGTSexFemale(1),
        TGTSexUnknown(2),
        ;

        private SexType(int value) {
            this.value = value;
        }

        public int value;
    }

    /**
     * The int value is written as user_type in the JSON that setUserInfo builds.
     */
    public enum UserType {
        TGTTypeAnonymous(0),
        TGTTypeRegistered(1),
        ;

        private UserType(int value) {
            this.value = value;
        }

        public int value;
    }

    /**
     * Calls made before init are ignored. Otherwise the work runs on the worker thread, after any
     * tasks already queued.
     */
    public static void onActivityResumed(Activity activity) {
        if (executor == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        executor.execute(new ActivityStartTask(activity));
    }

    /**
     * Same guard as onActivityResumed. The end task is queued behind earlier start tasks, so they
     * keep their order.
     */
    public static void onActivityPaused(Activity activity) {
        if (executor == null) {
            return;
        }

        if (activity == null) {
            return;
        }

        executor.execute(new ActivityEndTask(activity));
    }

    /**
     * Runs on the caller's thread with no null checks, so runningActivities must already exist and
     * activity must be non-null.
     */
    public static void onActivityStarted(Activity activity) {
        String activityName = activity.getClass().getName();
        // Read before the add, so only the move from zero to one running activity counts as a
        // foreground start.
        boolean firstActivity = runningActivities.isEmpty();
        runningActivities.add(activityName);
        if (firstActivity) {

            Date currentTime = new Date();

            // Coming back to the foreground cancels the timer started when the last activity
            // stopped.
            if (sessionThread != null) {
                sessionThread.interrupt();
                sessionThread = null;
            }

            // Picks one of three cases: no session yet starts one; no recorded stop keeps the
            // current one; a stop more than 30000 ms ago starts a new one. For example, a stop 20
            // s ago keeps sessionStart, while one 45 s ago replaces it.
            if (sessionStart == null) {
                sessionStart = currentTime;
            } else if (lastStopTime == null) {
                // no recorded stop: the current session continues
            } else if ((System.currentTimeMillis() - lastStopTime.getTime()) > 30000) {
                logMessage("Start with a new session.");
                sessionStart = currentTime;
            }

            // Cleared so that a later start without a new stop falls into the "session continues"
            // case.
            lastStopTime = null;
        }
    }

    public static void onActivityStopped(Activity activity) {
        String activityName = activity.getClass().getName();
        // Removing a name that is not in the set does nothing, so an extra stop does not push the
        // count below zero.
        runningActivities.remove(activityName);

        if (runningActivities.size() == 0) {
            logMessage("all activities stopped.");
            // Recorded here and read by onActivityStarted to measure how long the app was in the
            // background.
            lastStopTime = new Date();

            if (sessionThread != null) {
                sessionThread.interrupt();
            }

            // Any earlier timer is interrupted first, so at most one timer thread is tracked at a
            // time.
            sessionThread = new SessionTimerThread();
            sessionThread.start();
        }
    }

    /**
     * Synchronized so that two concurrent calls cannot both see executor as null. If appId or
     * activity is invalid, nothing is set and the tracker stays off.
     */
    public static synchronized void init(Activity activity, String appId, String channel,
                                        String appVersion, boolean debugEnabled) {

        if (appId == null || appId.length() == 0 || appId.length() > 256) {
            logInfo("appId is illegal, TyrantdbGameTracker will not work.");
            return;
        }

        if (activity == null) {
            logInfo("activity is illegal, TyrantdbGameTracker will not work.");
            return;
        }

        // A second valid call returns here before any field is changed, so the first call's
        // settings stay in place.
        if (executor != null) {
            logInfo("duplicately call init, will have no effect.");
            return;
        }

        context = activity.getApplicationContext();

        GameTracker.appId = appId;

        // An empty, null or over-256-character channel is ignored, and the field keeps its earlier
        // value (null at first). The same rule applies to appVersion below.
        if (channel != null && channel.length() != 0 && channel.length() <= 256) {
            GameTracker.channel = channel;
        }

        if (appVersion != null && appVersion.length() != 0 && appVersion.length() <= 256) {
            GameTracker.appVersion = appVersion;
        }

        GameTracker.debugEnabled = debugEnabled;

        // One core thread, one maximum thread and an unbounded queue: tasks never run in parallel
        // and are never rejected for lack of space.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue());
        // InitTask is the first task queued, so every later lifecycle or user task runs after it.
        executor.execute(new InitTask(activity));

        /** 外部工具是可选的；根据当前工程提供的JAR包，选择性的开启多个外部工具来使用 */
        String inmobiID = null;
        String activateConversionID = null;
        String activateLabel = null;
        String secondLoginConversionID = null;
        String secondLoginLabel = null;
        String unity3dAdsGameId = null;

        // The config class is optional. If it is missing, configClass stays null and every value
        // read from it stays null.
        try {
            configClass = Class.forName("com.xindong.tyrantdb.TyrantdbGameTrackerConfig");
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        }

        // Each group of values is read in its own try block, so a missing or wrongly typed field
        // clears only that group. In a pair, both values must be present for the report that uses
        // them.
        if (configClass != null) {
            try {
                inmobiID = (String) configClass.getField("inmobiID").get(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassCastException e) {
            }

            try {
                activateConversionID = (String) configClass.getField("activateConversionID").get(null);
                activateLabel = (String) configClass.getField("activateLabel").get(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassCastException e) {
            }

            try {
                secondLoginConversionID = (String) configClass.getField("secondLoginConversionID").get(null);
                secondLoginLabel = (String) configClass.getField("secondLoginLabel").get(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassCastException e) {
            }

            try {
                unity3dAdsGameId = (String) configClass.getField("unity3dAdsGameId").get(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassCastException e) {
            }
        }

        /** InMobi */
        try {
            // The class handle is stored even when no id is configured. Setup runs only when an id
            // was read from the config.
            inmobiClass = Class.forName("com.inmobi.commons.InMobi");
            if (inmobiID != null) {
                Class<?> logLevel = Class.forName("com.inmobi.commons.InMobi$LOG_LEVEL");
                Field fieldLevel = logLevel.getDeclaredField("DEBUG");

                Method setLogLevel = inmobiClass.getMethod("setLogLevel", logLevel);
                setLogLevel.invoke(null, fieldLevel.get(null));

                Method initialize = inmobiClass.getMethod("initialize", Context.class, String.class);
                initialize.invoke(null, context, inmobiID);
            }
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        /** AdWords */
        try {
            adWordsClass = Class.forName("com.google.ads.conversiontracking.AdWordsConversionReporter");
            // Sends the activation conversion on every init in which both values are set, not only
            // on the first one.
            if (activateConversionID != null && activateLabel != null) {
                Method report = adWordsClass.getMethod("reportWithConversionId",
                        Context.class, String.class, String.class, String.class, boolean.class);
                report.invoke(null, context, activateConversionID, activateLabel, "0", true);
            }

            // This block sits inside the same try as the Class.forName above, so the first-open
            // time is recorded only when the conversion reporter class loads.
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            long firstOpenTime = defaultSharedPreferences.getLong("__TyrantdbGameTracker_FirstOpenTime__", 0);

            if (firstOpenTime > 0) {
                long currentTime = (new Date()).getTime();

                // The second-login conversion fires only on a later init that falls on the same
                // computed day as the first open.
                if (daysBetween(firstOpenTime, currentTime) == 0) {
                    if (secondLoginConversionID != null && secondLoginLabel != null) {
                        Method report = adWordsClass.getMethod("reportWithConversionId",
                                Context.class, String.class, String.class, String.class, boolean.class);
                        report.invoke(null, context, secondLoginConversionID, secondLoginLabel, "0", true);
                    }
                }
            } else {
                // Written once, on the first init where no value is stored. Later inits read it
                // and never change it.
                defaultSharedPreferences.edit().putLong("__TyrantdbGameTracker_FirstOpenTime__",
                        (new Date()).getTime()).commit();
            }
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        }

        /** UnityAds */
        try {
            unityAdsClass = Class.forName("com.unity3d.ads.installtracking.UnityAdsInstallTracking");
            // track receives the activity itself, not the stored application context.
            if (unityAdsClass != null && unity3dAdsGameId != null) {
                Method track = unityAdsClass.getMethod("track", Activity.class, String.class);
                track.invoke(null, activity, unity3dAdsGameId);
            }
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        }

        /** AdWordsRemarketing */
        try {
            Class.forName("com.google.ads.conversiontracking.AdWordsRemarketingReporter");
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        }

        /** InmobiAnalytics */
        try {
            inmobiAnalyticsClass = Class.forName("com.inmobi.analytics.InMobiAnalytics");
        } catch (ClassNotFoundException e) {
        } catch (LinkageError e) {
        }
    }

    /**
     * Needs a successful init. The user record is queued on the worker thread, while the optional
     * conversion and goal reports run right away on the caller's thread.
     */
    public static synchronized void setUserInfo(String userId, UserType userType,
                                                SexType userSex, int userAge, String userName) {
        if (executor == null) {
            logInfo("please call init first.");
            return;
        }

        if (userId == null || userId.length() == 0 || userId.length() > 256) {
            logMessage("userId is illegal.");
            return;
        }

        // Age 0 is accepted. Only negative ages and null enums are rejected.
        if (userAge < 0 || userType == null || userSex == null) {
            logMessage("userAge or userType or userSex is illegal");
            return;
        }

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", userId);
            jsonObject.put("user_type", userType.value);
            jsonObject.put("user_sex", userSex.value);
            jsonObject.put("user_age", userAge);
            // The name is optional. If it is missing or invalid, the key is left out instead of
            // failing the call.
            if (userName != null && userName.length() != 0 && userName.length() <= 256) {
                jsonObject.put("user_name", userName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a put above threw, the partly filled object is still queued.
        executor.execute(new JsonSendTask(jsonObject));

        /** 调用AdWords逻辑代码与InMobi逻辑代码 */
        String userConversionID = null;
        String userLabel = null;

        // The config class is read again on every call, so these values are not cached between
        // calls.
        if (configClass != null) {
            try {
                userConversionID = (String) configClass.getField("userConversionID").get(null);
                userLabel = (String) configClass.getField("userLabel").get(null);
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            } catch (ClassCastException e) {
            }
        }

        try {
            // Reports only when the reporter class loaded in init and both config values are
            // present.
            if (adWordsClass != null && userConversionID != null && userLabel != null) {
                Method report = adWordsClass.getMethod("reportWithConversionId",
                        Context.class,
                        String.class,
                        String.class,
                        String.class,
                        boolean.class);
                report.invoke(null, context, userConversionID, userLabel, "0", true);
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        }


        try {
            // The goal name is fixed, so every accepted setUserInfo call reports the same goal.
            if (inmobiAnalyticsClass != null) {
                Method reportCustomGoal = inmobiAnalyticsClass.getMethod("reportCustomGoal", String.class);
                reportCustomGoal.invoke(null, "createUser");
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
        }
    }

    /**
     * Not synchronized and not guarded by init. It relies on context, installId, mobileReporter
     * and loggedUsers being set already; if profile has no user_id, the JSONException is caught
     * and nothing is sent.
     */
    public static void identifyUser(JSONObject profile) {
        // The user reporter is created on first use with the values current at that moment. Later
        // changes to installId do not reach it.
        if (userReporter == null) {
            userReporter = new EventSender();
            userReporter.init(context, installId, appName, "game_user", false);
        }

        try {
            String userId = profile.getString("user_id");

            // The full profile is sent only when the id changes. Repeat calls with the same id
            // skip it but still send the login events below.
            if (!userId.equals(userReporter.identifyId)) {
                /** 清空for身份切换时的临时保存用户数据 */
                pendingUserData = new HashMap<String,JSONObject>();
                pendingIdentify = new HashMap<String,JSONObject>();

                // The id is removed from the attributes because it is passed separately to
                // identify. This changes the caller's object.
                profile.remove("user_id");

                if (!profile.has("user_name")) {
                    profile.put("user_name", "undefined");
                }

                profile.put("identifyType", "user");
                profile.put("device", "Android");

                if (channel != null) {
                    profile.put("channel", channel);
                }

                profile.put("width", screenWidth);
                profile.put("height", screenHeight);
                profile.put("device_name", deviceName);
                profile.put("system_version", systemVersion);

                profile.put("provider", provider);
                profile.put("network", network);

                profile.put("ver", appVersion);
                profile.put("ga_ver", sdkVersion);

                if (deviceId2 != null) {
                    profile.put("device_id2", deviceId2);
                }

                if (deviceId3 != null) {
                    profile.put("device_id3", deviceId3);
                }

                profile.put("install_uuid", installUuid);
                profile.put("persist_uuid", persistUuid);

                // Connects the user record to the device-level identity held by mobileReporter.
                profile.put("mobile_identify", mobileReporter.identifyId);


                userReporter.identify(userId, profile);
            }

            // Covers the path where the id did not change and the maps were never created.
            if (pendingUserData == null) {
                pendingUserData = new HashMap<String,JSONObject>();
            }

            if (pendingIdentify == null) {
                pendingIdentify = new HashMap<String,JSONObject>();
            }


            // A fresh object, so the login event carries device fields but none of the profile's
            // own fields.
            JSONObject attrs = new JSONObject();

            attrs.put("identifyType", "user");
            attrs.put("device", "Android");
            attrs.put("width", screenWidth);
            attrs.put("height", screenHeight);
            attrs.put("device_name", deviceName);
            attrs.put("system_version", systemVersion);

            attrs.put("provider", provider);
            attrs.put("network", network);

            attrs.put("ver", appVersion);
            attrs.put("ga_ver", sdkVersion);

            if (deviceId2 != null) {
                attrs.put("device_id2", deviceId2);
            }

            if (deviceId3 != null) {
                attrs.put("device_id3", deviceId3);
            }

            attrs.put("install_uuid", installUuid);
            attrs.put("persist_uuid", persistUuid);

            attrs.put("mobile_identify", mobileReporter.identifyId);

            userReporter.track("login", attrs);


            JSONObject eventAttrs = new JSONObject();
            eventAttrs.put("user_id", userId);
            eventAttrs.put("identifyType", "mobile");
            eventAttrs.put("ga_ver", sdkVersion);
            eventAttrs.put("device", "Android");

            if (deviceId2 != null) {
                eventAttrs.put("device_id2", deviceId2);
            }

            if (deviceId3 != null) {
                eventAttrs.put("device_id3", deviceId3);
            }


            eventAttrs.put("install_uuid", installUuid);
            eventAttrs.put("persist_uuid", persistUuid);


            // The device-level login carries the user id, so both reporters record every login.
            mobileReporter.track("login", eventAttrs);

            // Example: with 99 stored ids a new one is added and the count reported becomes 100.
            // With 100 ids, new users are no longer stored or counted.
            if (!loggedUsers.contains(userId) && loggedUsers.size() < 100) {
                loggedUsers.add(userId);

                // The whole set is serialised again each time. If encoding fails, the value is
                // null and is still written.
                String encoded = encodeUserSet(loggedUsers);

                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                defaultSharedPreferences.edit().putString(loggedUsersKey, encoded).commit();

                // Kept in two places, SharedPreferences and the key-value store, under the same
                // key.
                storage.put(loggedUsersKey, encoded);


                JSONObject mobileAttr = new JSONObject();
                mobileAttr.put("identifyType", "mobile");
                mobileAttr.put("device", "Android");
                mobileAttr.put("ga_ver", sdkVersion);
                mobileAttr.put("user_count", loggedUsers.size());

                if (deviceId2 != null) {
                    mobileAttr.put("device_id2", deviceId2);
                }

                if (deviceId3 != null) {
                    mobileAttr.put("device_id3", deviceId3);
                }

                mobileAttr.put("install_uuid", installUuid);
                mobileAttr.put("persist_uuid", persistUuid);

                // Sent only when the stored set actually grew, so user_count changes only on
                // first-time users.
                mobileReporter.report(null, mobileAttr, null, null);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts calendar days after shifting both times forward by 28800000 ms. Example: start 0 and
     * end 57600000 give day 0 and day 1, so the result is 1 even though only 16 hours passed.
     * Negative spans are clamped to 0.
     */
    public static long daysBetween(long startTime, long endTime) {
        long startDay = (startTime + 28800000) / (24 * 60 * 60 * 1000);
        long endDay = (endTime + 28800000) / (24 * 60 * 60 * 1000);
        long days = endDay - startDay;
        if (days >= 0) {
            return days;
        } else {
            return 0;
        }
    }

    /**
     * Returns null for null input or on any serialisation failure. Otherwise it returns the
     * Java-serialised set as Base64 text.
     */
    public static String encodeUserSet(HashSet<String> userSet) {
        if (userSet == null) {
            return null;
        }

        String ret = null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;

        try {
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(userSet);
            objectOutputStream.flush();
            byte[] objectArr = outputStream.toByteArray();
            // With DEFAULT flags the output contains line breaks, and it must be decoded with
            // matching Base64 settings.
            ret = Base64.encodeToString(objectArr, Base64.DEFAULT);
        } catch (Exception e) {
            new Exception("encode logged users failed.", e).printStackTrace();
        } finally {
            // Closing the object stream also closes the byte stream under it. The bytes were
            // already copied out before the close.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Writes at debug level under a fixed tag. logInfo below behaves the same way.
     */
    public static void logMessage(String message) {
        Log.d("TyrantdbGameTracker", message);
    }

    public static void logInfo(String message) {
        Log.d("TyrantdbGameTracker", message);
    }

}
