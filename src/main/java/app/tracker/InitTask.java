/*
 * Performs the tracker's one-time setup and fills the shared static fields of GameTracker that
 * later code reads. In debug mode it first asks for any missing runtime permissions and blocks
 * while it waits for the answer. It then sets up storage and session state, restores the saved set
 * of logged users, and creates the mobile event sender. Next it gathers screen, device, OS,
 * carrier, network, advertising-ID and app-version data. Last, it sends all of this as the
 * install's identity, or as an update when the sender already has one. The session timer later
 * reads several fields set here.
 */
package app.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.identity.IdEncoder;
import app.identity.UuidProvider;
import app.storage.LocalStorage;
import app.tracker.adid.AdIdBinder;
import app.tracker.adid.AdIdInfo;
import app.tracker.adid.AdServiceConnection;

public class InitTask implements Runnable {

    public final Activity activity;

    public InitTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // should wait permission request callback?
        boolean waitCallback = false;
        // Permission prompting happens only when debug mode is on; otherwise this block is skipped
        // and setup goes on at once.
        if (GameTracker.debugEnabled) {
            int targetSdkVersion = 0;
            // Reads the app's target SDK; the package-manager flag differs by platform version,
            // and a lookup failure leaves 0, which turns the prompt off below.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ApplicationInfo applicationInfo = GameTracker.context.getPackageManager().getApplicationInfo(GameTracker.context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (null == applicationInfo) {
                        targetSdkVersion = 0;
                    } else {
                        targetSdkVersion = applicationInfo.targetSdkVersion;
                    }
                } else {
                    ApplicationInfo applicationInfo = GameTracker.context.getPackageManager().getApplicationInfo(GameTracker.context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (null == applicationInfo) {
                        targetSdkVersion = 0;
                    } else {
                        targetSdkVersion = applicationInfo.targetSdkVersion;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                targetSdkVersion = 0;
            }
            // Runtime prompts are used only when the app targets API 23 or higher and the device
            // runs Android 6.0 (M) or later.
            if (targetSdkVersion >= 23 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> needRequestPermissions = new ArrayList<>();
                // Collects the required permissions that are not yet granted; for example, if two
                // of three are granted, only the third is requested.
                for (String permission : GameTracker.requiredPermissions) {
                    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                        needRequestPermissions.add(permission);
                    }
                }
                int needPermissionCount = needRequestPermissions.size();
                if (needPermissionCount > 0) {
                    waitCallback = true;
                    String[] toPermissions = new String[needPermissionCount];
                    for (int i = 0; i < needPermissionCount; i++) {
                        toPermissions[i] = needRequestPermissions.get(i);
                    }
                    // The build number is passed as the request code for this permission request.
                    ActivityCompat.requestPermissions(activity, toPermissions, GameTracker.buildNumber);
                }
                if (waitCallback) {
                    // A new one-permit semaphore is taken at once, so the timed tryAcquire below
                    // blocks until another thread releases a permit or 60 seconds pass; on timeout
                    // it only logs and setup continues.
                    GameTracker.semaphore = new Semaphore(1);
                    try {
                        GameTracker.semaphore.acquire();
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                    try {
                        if (!GameTracker.semaphore.tryAcquire(60, TimeUnit.SECONDS)) {
                            Log.d("TyrantdbGameTracker", "receive request permission callback timeout.");
                        }
                    } catch (InterruptedException e) {
                        // Ignored
                    }
                }
            }
        }
        // Storage must exist before the logged-users fallback lookup below reads from it.
        GameTracker.storage = new LocalStorage(GameTracker.trackerTag, GameTracker.context);
        // install id
        GameTracker.installId = GameTracker.folderName + "-" + GameTracker.appId;
        // start date
        GameTracker.sessionStart = new Date();
        // Session state is reset here: the start time is now and no activities are recorded as
        // running.
        GameTracker.runningActivities = new HashSet<>();
        // The key holds the app id, so each app keeps its own saved user set.
        GameTracker.loggedUsersKey = String.format("__TyrantdbGameTracker_%s_LoggedUsers__", GameTracker.appId);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(GameTracker.context);
        // Default shared preferences are checked first; the tracker's own storage is used only
        // when they hold no entry.
        String encodedUsers = sp.getString(GameTracker.loggedUsersKey, null);
        if (null == encodedUsers) {
            encodedUsers = GameTracker.storage.get(GameTracker.loggedUsersKey);
        }
        // logged users
        HashSet<String> loggedUsers = new HashSet<>();
        if (null != encodedUsers) {
            HashSet<String> restoredUsers = null;
            ObjectInputStream inputStream = null;
            try {
                // The stored value is Base64 text of a Java-serialized HashSet; any failure to
                // decode or read it is printed and leaves the restored set null, so the result
                // stays empty.
                byte[] data = Base64.decode(encodedUsers, Base64.DEFAULT);
                inputStream = new ObjectInputStream(new ByteArrayInputStream(data));
                restoredUsers = (HashSet<String>)inputStream.readObject();
            } catch (Exception e) {
                new Exception("Decode logged users failed.", e).printStackTrace();
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (null != restoredUsers) {
                try {
                    // Copies into a fresh set; an element that is not a String fails the cast here
                    // and ends the copy, keeping the users added so far.
                    for (String user : restoredUsers) {
                        loggedUsers.add(user);
                    }
                } catch (ClassCastException e) {
                    new Exception("Decode logged users failed.", e).printStackTrace();
                }
            }
        }
        GameTracker.loggedUsers = loggedUsers;
        // The sender is set up with the install id and app name and marked "game_mobile"; its
        // identity check further down depends on this setup.
        GameTracker.mobileReporter = new EventSender();
        GameTracker.mobileReporter.init(GameTracker.context, GameTracker.installId, GameTracker.appName, "game_mobile", false);
        // screen size
        DisplayMetrics dm = GameTracker.context.getResources().getDisplayMetrics();
        GameTracker.screenWidth = dm.widthPixels;
        GameTracker.screenHeight = dm.heightPixels;
        // Width is kept as the larger side whatever the orientation; for example, 1080x2340
        // portrait is stored as width 2340 and height 1080.
        if (GameTracker.screenHeight > GameTracker.screenWidth) {
            int temp = GameTracker.screenHeight;
            GameTracker.screenHeight = GameTracker.screenWidth;
            GameTracker.screenWidth = temp;
        }
        // Device name
        String model = Build.MODEL;
        String brand = Build.BRAND;
        // A part is usable only if it is non-null and 1 to 256 characters long. Model "Pixel 5"
        // with brand "acme" gives "acme Pixel 5". An empty model with brand "acme" gives "acme
        // unknown". A valid model with an unusable brand is kept alone.
        if (((null != model && model.length() != 0 && model.length() <= 256) || (null != brand && brand.length() != 0 && brand.length() <= 256))) {
            if (null == model || model.length() == 0 || model.length() > 256) {
                model = brand + " unknown";
            } else if (null != brand && brand.length() != 0 && brand.length() <= 256) {
                model = brand + " " + model;
            }
            GameTracker.deviceName = model;
        } else {
            // Neither model nor brand is usable, so the placeholder is used.
            GameTracker.deviceName = "unknown";
        }
        // OS
        GameTracker.systemVersion = Build.VERSION.RELEASE;
        // The release string follows the same 1-to-256 rule; for example, "14" becomes "Android
        // 14".
        boolean isValidOS = (null != GameTracker.systemVersion && GameTracker.systemVersion.length() != 0 && GameTracker.systemVersion.length() <= 256);
        if (isValidOS) {
            GameTracker.systemVersion = "Android " + GameTracker.systemVersion;
        } else {
            GameTracker.systemVersion = "unknown";
        }
        // 运营商
        TelephonyManager tm = (TelephonyManager) GameTracker.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != tm) {
            // The carrier name falls back to "unknown" when it is empty, longer than 256
            // characters, or the telephony service is missing.
            GameTracker.provider = tm.getNetworkOperatorName();
            if (null == GameTracker.provider || GameTracker.provider.length() == 0 || GameTracker.provider.length() > 256) {
                GameTracker.provider = "unknown";
            }
        } else {
            GameTracker.provider = "unknown";
        }
        // Device id 3
        GameTracker.deviceId3 = Settings.Secure.getString(GameTracker.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is kept only if it is 1 to 64 characters long; otherwise it becomes null
        // and is left out of events.
        if (null != GameTracker.deviceId3 && (GameTracker.deviceId3.length() == 0 || GameTracker.deviceId3.length() > 64)) {
            GameTracker.deviceId3 = null;
        }
        // Google adid
        Context context = GameTracker.context;
        // This throws on the main thread because the service binder is fetched synchronously
        // below.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Binds to the advertising-ID service named by the intent and reads the id and
        // limit-ad-tracking flag through its binder. Any exception is printed and leaves adidInfo
        // null. The finally block always unbinds.
        AdServiceConnection connection = new AdServiceConnection(null);
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        AdIdInfo adidInfo = null;
        try {
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                IBinder binder = connection.getBinder();
                if (null != binder) {
                    AdIdBinder adIdBinder = new AdIdBinder(binder);
                    adidInfo = new AdIdInfo(adIdBinder.getId(), adIdBinder.isLimitAdTrackingEnabled(true));
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            context.unbindService(connection);
        }
        if (null != adidInfo) {
            GameTracker.deviceId2 = adidInfo.id;
            // The advertising id follows the same 1-to-64 length rule as the Android ID.
            if (null != GameTracker.deviceId2 && (GameTracker.deviceId2.length() == 0 || GameTracker.deviceId2.length() > 64)) {
                GameTracker.deviceId2 = null;
            }
        }
        // Both the install and persist UUID fields get the same value from the provider.
        GameTracker.installUuid = UuidProvider.get(GameTracker.context);
        GameTracker.persistUuid = GameTracker.installUuid;
        // Network
        ConnectivityManager cm = (ConnectivityManager) GameTracker.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork && activeNetwork.isConnected()) {
                int networkType = activeNetwork.getType();
                // Connection codes: Wi-Fi is "0", mobile is "-2", and any other connected type is
                // "-1".
                switch (networkType) {
                    case ConnectivityManager.TYPE_WIFI:
                        GameTracker.network = "0";
                        break;

                    case ConnectivityManager.TYPE_MOBILE:
                        GameTracker.network = "-2";
                        break;

                    default:
                        GameTracker.network = "-1";
                        break;
                }
            }
        }
        // When there is no connection manager, no active connection, or nothing else set the
        // value, it defaults to "-1".
        if (null == GameTracker.network || GameTracker.network.length() == 0) {
            GameTracker.network = "-1";
        }
        // version
        if (null == GameTracker.appVersion) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    PackageInfo packageInfo = GameTracker.context.getPackageManager().getPackageInfo(GameTracker.context.getPackageName(), PackageManager.MATCH_UNINSTALLED_PACKAGES);
                    if (null != packageInfo) {
                        GameTracker.appVersion = packageInfo.versionName;
                    }
                } else {
                    PackageInfo packageInfo = GameTracker.context.getPackageManager().getPackageInfo(GameTracker.context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                    if (null != packageInfo) {
                        GameTracker.appVersion = packageInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignored
            }
            if (null == GameTracker.appVersion || GameTracker.appVersion.length() == 0 || GameTracker.appVersion.length() > 256) {
                GameTracker.appVersion = "unknown";
            }
        }
        // init
        JSONObject initEvent = new JSONObject();
        try {
            initEvent.put("identifyType", "mobile");
            initEvent.put("device", "Android"); // device type
            if (null != GameTracker.channel) {
                initEvent.put("channel", GameTracker.channel);
            }
            initEvent.put("width", GameTracker.screenWidth); // resolution x
            initEvent.put("height", GameTracker.screenHeight); // resolution y
            initEvent.put("device_name", GameTracker.deviceName); // device model
            initEvent.put("system_version", GameTracker.systemVersion); // OS
            initEvent.put("provider", GameTracker.provider); // mobile carrier
            initEvent.put("network", GameTracker.network); // current network status
            initEvent.put("ver", GameTracker.appVersion); // game version
            initEvent.put("ga_ver", GameTracker.sdkVersion);
            if (null != GameTracker.deviceId2) {
                initEvent.put("device_id2", GameTracker.deviceId2);
            }
            if (null != GameTracker.deviceId3) {
                initEvent.put("device_id3", GameTracker.deviceId3);
            }
            initEvent.put("install_uuid", GameTracker.installUuid);
            initEvent.put("persist_uuid", GameTracker.persistUuid);
            // An existing identity is only updated with these properties; otherwise a new one is
            // created from an id encoded from the advertising ID and Android ID, either of which
            // may be null.
            if (GameTracker.mobileReporter.hasIdentity()) {
                GameTracker.mobileReporter.updateIdentity(initEvent);
            } else {
                GameTracker.mobileReporter.identify(IdEncoder.encode(GameTracker.deviceId2, GameTracker.deviceId3), initEvent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("TyrantdbGameTracker", String.format("Init success (%s), game version: %s, app id: %s, channel: %s", GameTracker.sdkVersion, GameTracker.appVersion, GameTracker.appId, GameTracker.channel));
    }

}
