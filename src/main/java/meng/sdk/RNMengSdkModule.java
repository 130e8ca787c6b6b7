/*
 * Bridges a React Native app to a local VPN service whose tunnelling core is a Go library, and
 * also exposes text encryption and a hashed device id. Each connect call builds a Config, copies
 * two bundled data files into the app's files directory and hands the config to the service
 * through a static field. The connect call then either asks the user for VPN consent or starts the
 * service at once. The service reports back through broadcasts, which set the vpnRunning flag and
 * are forwarded to JavaScript as events, while disconnect only broadcasts a stop request.
 */
package meng.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import go.Seq;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import meng.android.Android;
import meng.android.Config;

public class RNMengSdkModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Request code passed to startActivityForResult for the consent dialog;
     * onVpnServiceActivityResult acts only on this code.
     */
    public static final int REQUEST_VPN_CONNECT = 1;

    /**
     * Event names sent to JavaScript: the failure event carries 0, and the status event carries 1
     * when running and 0 when stopped.
     */
    public static final String VPN_PREPARED_FAILURE = "VpnPreparedFailure";
    public static final String VPN_STATUS_CHANGED = "VpnStatusChanged";


    public final String deviceId;
    public final Cryptor cryptor;
    /**
     * Cached state from the last started or stopped broadcast; it stays false, so status reads 0,
     * until the service first reports it has started.
     */
    public boolean vpnRunning;
    public BroadcastReceiver broadcastReceiver;


    public RNMengSdkModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.deviceId = getDeviceId();
        this.cryptor = new Cryptor();
        this.vpnRunning = false;
        this.broadcastReceiver = createBroadcastReceiver();

        // Touches go.Seq so its setup has run before the Go-backed Config and Android types are
        // used.
        Seq.touch();

        reactContext.addLifecycleEventListener(this);

        // Routes the consent dialog's result to onVpnServiceActivityResult.
        reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                onVpnServiceActivityResult(activity, requestCode, resultCode);
            }
        });

        // The service reports its state through these broadcasts; vpnRunning changes only in this
        // receiver, which is not exported so other apps can't fake the state (the flag exists from
        // Android 13).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(this.broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STARTED), Context.RECEIVER_NOT_EXPORTED);
            reactContext.registerReceiver(this.broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STOPPED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(this.broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STARTED));
            reactContext.registerReceiver(this.broadcastReceiver, new IntentFilter(LocalVpnService.MESSAGE_VPN_STOPPED));
        }
    }



    /**
     * Shared by both connect bridges: it prepares the data files, publishes the config, then gets
     * consent before the service is started.
     */
    private void connect(Config config) throws IOException {
        File baseDir = getReactApplicationContext().getFilesDir().getAbsoluteFile();
        copyFile(R.raw.geoip, new File(baseDir, "geoip.dat"));
        copyFile(R.raw.geosite, new File(baseDir, "geosite.dat"));

        config.setAssetPath(baseDir.getAbsolutePath());
        // Stored before any startService call in this class, so the config is already in place
        // whenever the service is started from here.
        LocalVpnService.CONFIG = config;

        Activity activity = getCurrentActivity();
        if (activity == null) {
            // Thrown before any start attempt; the caller's catch turns it into a promise
            // rejection.
            throw new NullPointerException("Current activity is null");
        }

        // prepare returns null once the user has already granted consent; otherwise it returns the
        // system dialog intent.
        Intent connectIntent = VpnService.prepare(activity);
        if (connectIntent != null) {
            activity.startActivityForResult(connectIntent, REQUEST_VPN_CONNECT);
        } else {
            // With consent already given, this takes the same path as an approved dialog.
            onVpnServiceActivityResult(activity, REQUEST_VPN_CONNECT, Activity.RESULT_OK);
        }
    }

    private void copyFile(int srcId, File dst) throws IOException {
        // An existing file is kept as is, whatever its content, so a changed raw resource is not
        // copied again; a copy that fails is deleted, so that it is made again.
        if (dst.exists()) {
            return;
        }
        FileOutputStream os = new FileOutputStream(dst);
        try {
            // Copies in 256 KiB chunks, so large data files never need to fit in memory at once.
            final int chunkSize = 256 * 1024;
            InputStream is = getReactApplicationContext().getResources().openRawResource(srcId);
            try {
                byte[] buf = new byte[chunkSize];
                while (true) {
                    // read may return fewer bytes than the buffer holds, so only r bytes are
                    // written; -1 marks end of stream.
                    int r = is.read(buf);
                    if (r == -1) {
                        break;
                    }
                    os.write(buf, 0, r);
                }
            } finally {
                is.close();
            }
        } catch (IOException e) {
            dst.delete();
            throw e;
        } finally {
            os.close();
        }
    }

    private BroadcastReceiver createBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Null intents or actions, and any other action, are ignored and leave the flag
                // untouched.
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (LocalVpnService.MESSAGE_VPN_STARTED.equals(action)) {
                    vpnRunning = true;
                    // The flag is set before emitting, so the event and later getVpnStatus calls
                    // agree.
                    emitVpnStatusChanged();
                } else if (LocalVpnService.MESSAGE_VPN_STOPPED.equals(action)) {
                    vpnRunning = false;
                    emitVpnStatusChanged();
                }
            }
        };
    }

    /**
     * Emit errors, for example when no JavaScript context is ready, are swallowed so a missing
     * listener cannot break the caller.
     */
    private void emitVpnPreparedFailure() {
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(VPN_PREPARED_FAILURE, 0);
        } catch (Exception e) {
            // ignore
        }
    }

    final void emitVpnStatusChanged() {
        try {
            int running = vpnRunning ? 1 : 0;
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(VPN_STATUS_CHANGED, running);
        } catch (Exception e) {
            // ignore
        }
    }

    private String getDeviceId() {
        // ANDROID_ID is one of the two inputs to the hash.
        String id1 = Settings.System.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String id2 = "";
        try {
            // Read by reflection; if this fails, id2 stays as initialised and the hash uses only
            // the prefix and id1.
            id2 = Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception ex) {
            // ignore
        }
        // The id is derived once here and never recomputed during the module's life.
        return Md5.hex("a", id1, id2);
    }

    private void onVpnServiceActivityResult(Activity activity, int requestCode, int resultCode) {
        // Any other request code falls through and is ignored.
        switch (requestCode) {
            case REQUEST_VPN_CONNECT:
                if (resultCode == Activity.RESULT_OK) {
                    activity.startService(new Intent(activity, LocalVpnService.class));
                } else {
                    // Reached when the user refuses or dismisses the consent dialog; no promise is
                    // involved, as connect has already resolved.
                    emitVpnPreparedFailure();
                }
                return;
        }
    }



    /**
     * The promise resolves once consent is requested or the service is started, not when the
     * tunnel is up; that arrives as a VpnStatusChanged event. A null boxed argument that is
     * unboxed throws and rejects the promise.
     */
    @ReactMethod
    public void connect(Integer type, String address, String domain, Integer port, String userID, String security, Boolean global, Boolean tls, Integer alterID, String wsPath, Boolean insecure, String dns, String directDomains, String directIPs, String proxyDomains, String proxyIPs, Boolean iptv, Promise promise) {
        try {
            Config config = new Config();
            config.setType(type.intValue());
            // UDP over SOCKS and mux 0 are fixed here rather than taken from the caller.
            config.setSocksUDP(true);
            config.setMux(0L);
            config.setAddress(address);
            config.setDomain(domain);
            config.setTLS(tls);
            config.setInsecure(insecure);
            config.setPath(wsPath);
            config.setPort(port.intValue());
            config.setUserId(userID);
            config.setSecurity(security);
            // byteValue keeps only the low 8 bits, so alterID 300 becomes 44.
            config.setAlterId(alterID.byteValue());
            config.setDirectDomains(directDomains);
            config.setDirectIPs(directIPs);
            config.setProxyDomains(proxyDomains);
            config.setProxyIPs(proxyIPs);
            config.setGlobal(global);
            config.setReverse(iptv);
            // A null or empty dns falls back to the Go core's default server list.
            config.setDNSServers(
                (dns == null || dns.length() == 0) ? Android.DefaultDNSServers : dns
            );

            connect(config);

            promise.resolve(null);

        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void connectWithJSON(String json, Promise promise) {
        try {
            Config config = new Config();
            // The JSON replaces field-by-field setup; a null json throws and rejects the promise.
            config.setJSON(json.getBytes(Charset.forName("UTF-8")));
            connect(config);
            promise.resolve(null);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void decrypt(String cipherText, Promise promise) {
        try {
            String plainText = this.cryptor.decrypt(cipherText);
            promise.resolve(plainText);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void disconnect(Promise promise) {
        try {
            // Only a stop request is broadcast; vpnRunning changes when the service answers with
            // its stopped broadcast.
            Intent intent = new Intent(LocalVpnService.MESSAGE_STOP_VPN);
            getReactApplicationContext().sendBroadcast(intent);
            promise.resolve(null);
        } catch (Exception ex) {
            promise.reject(ex);
        }
    }

    @ReactMethod
    public void encrypt(String plainText, Promise promise) {
        try {
            String cipherText = this.cryptor.encrypt(plainText);
            promise.resolve(cipherText);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getDeviceId(Promise promise) {
        promise.resolve(this.deviceId);
    }

    @Override
    public String getName() {
        // Name under which JavaScript finds this module.
        return "RNMengSdk";
    }

    @ReactMethod
    public void getVpnStatus(Promise promise) {
        // Answers from the cached flag without querying the service.
        promise.resolve(this.vpnRunning ? 1 : 0);
    }

    @Override
    public void onHostDestroy() {
        // One unregister removes the receiver from both filters it was registered with.
        getReactApplicationContext().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostResume() {
    }

}
