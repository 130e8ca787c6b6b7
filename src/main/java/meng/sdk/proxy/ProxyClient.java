/*
 * Starts and stops the local VPN for a host activity. start encrypts the server config, publishes
 * it through the static LocalVpnService.CONFIG, asks for VPN permission, then starts the service,
 * while a single daemon scheduler arms a timer that calls stop after the given duration. The
 * activity must forward its activity result to onVpnServiceActivityResult whenever a permission
 * dialog is shown. Call destroy last, since the shut-down executor then rejects new timers.
 */
package meng.sdk.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProxyClient {

    // broadcast message when can't register VPN service
    public static final String MESSAGE_VPN_PREPARED_FAILURE = "VPN_PREPARED_FAILURE";
    // code for requesting to register VPN service
    public static final int REQUEST_VPN_CONNECT = 1;

    // random generator
    private static final Random RANDOM = new SecureRandom();

    // scheduled task executor for stopping connection
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon threads keep a pending stop timer from holding the process open.
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setDaemon(true);
        return thread;
    });
    // connection stop task
    private Future<?> future = null;
    // link to host activity
    private final Activity activity;

    // constructor
    public ProxyClient(final Activity activity) {
        this.activity = Objects.requireNonNull(activity);
    }

    /* ------------------------------ tool functions ----------------------------- */

    /**
     * encrypt the config with AES
     */
    private static void sign(Server.Config config) throws GeneralSecurityException {
        // generate key
        String key = config.password + "," + config.socksPort + "," + config.httpPort;
        // sha256
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // random nonce
        byte[] nonce = new byte[12];
        // A fresh nonce on each call, so the same derived key never reuses a GCM nonce.
        RANDOM.nextBytes(nonce);
        // encode config
        String sni = config.sni + "=" + config.address + ":" + config.port + "-" + config.wsPath;
        // encrypt data
        byte[] data = sni.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sha256, "AES"), new GCMParameterSpec(128, nonce));
        // Output layout is the nonce, then the ciphertext plus a 16-byte tag. For a 40-byte
        // string, out is 12 + 40 + 16 = 68 bytes, and encryption writes from index 12.
        byte[] out = new byte[nonce.length + cipher.getOutputSize(data.length)];
        cipher.doFinal(data, 0, data.length, out, nonce.length);
        // append nonce to the begin of cypher data
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        // set signature
        config.key = out;
    }

    /* -------------------------------- interface -------------------------------- */

    public synchronized void start(Server.Config config, long durationSeconds) {
        Objects.requireNonNull(config);
        // encrypt config
        try {
            // Signing fills config.key before the config is handed to the service.
            sign(config);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
        // set config for LocalVpnService
        LocalVpnService.CONFIG = config;
        // let user confirm to register or stop VPN service
        Intent intent = LocalVpnService.prepare(activity);
        // prepare returns null when permission is already granted, so the result handler is called
        // directly with RESULT_OK and no dialog is shown.
        if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_VPN_CONNECT);
        } else {
            onVpnServiceActivityResult(REQUEST_VPN_CONNECT, Activity.RESULT_OK);
        }
        // destroy previous task
        if (future != null) {
            // cancel(false) lets a stop that is already running finish.
            future.cancel(false);
        }
        // set new task
        future = executor.schedule(this::stop, durationSeconds, TimeUnit.SECONDS);
    }

    /**
     * Other request codes are ignored, so the activity can pass every result here.
     */
    public void onVpnServiceActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_VPN_CONNECT) return;
        if (resultCode == Activity.RESULT_OK) {
            // start vpn service
            activity.startService(new Intent(activity, LocalVpnService.class));
        } else {
            // notify that the VPN could not be prepared
            activity.sendBroadcast(new Intent(MESSAGE_VPN_PREPARED_FAILURE));
        }
    }

    /**
     * Runs on the timer thread or the caller's thread; setPackage keeps the stop broadcast inside
     * this app.
     */
    public synchronized void stop() {
        // destroy previous task
        if (future != null) {
            future.cancel(false);
            future = null;
        }
        // stop VPN service
        activity.sendBroadcast(new Intent(LocalVpnService.COMMAND_STOP_VPN).setPackage(activity.getPackageName()));
    }

    /**
     * The new timer counts from this call, not from start: start(config, 600) followed by
     * changeDuration(300) at 100 seconds stops at 400 seconds. A timer is armed even when none was
     * running.
     */
    public synchronized void changeDuration(long durationSeconds) {
        // destroy previous task
        if (future == null || future.isDone()) {
            Log.d("ProxyClient", "no running scheduled task");
        } else {
            future.cancel(false);
        }
        // set new task
        future = executor.schedule(this::stop, durationSeconds, TimeUnit.SECONDS);
    }

    public String getDeviceId() {
        byte[] deviceId = Server.getDeviceId(activity.getApplication());
        // NO_PADDING and NO_WRAP drop the trailing '=' and line breaks, so 32 bytes would give 43
        // characters.
        return Base64.encodeToString(deviceId, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String getAppSignature(byte[] nonce) {
        byte[] signature = Server.getAppSignature(activity.getApplication(), nonce);
        return Base64.encodeToString(signature, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public void destroy() {
        // Waits at most two seconds for the executor, and an interrupt is rethrown unchecked.
        executor.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
