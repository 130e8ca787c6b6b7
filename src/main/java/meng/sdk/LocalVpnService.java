/*
 * Runs a VPN session: onStartCommand submits run to a single-thread executor, and run builds the
 * TUN interface from the static CONFIG and starts the native core with callbacks for outgoing
 * packets and socket protection. It then reads packets into the core until running is cleared.
 * stop, reached from a STOP_VPN broadcast, onRevoke or a failed setup, shuts the core down, closes
 * the TUN fd and broadcasts VPN_STOPPED. running and pfd are shared between the worker thread and
 * the main thread, and running is volatile for that reason.
 */
package meng.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import meng.android.Android;
import meng.android.Config;
import meng.android.PacketFlow;
import meng.android.TunnelProtector;

public class LocalVpnService extends VpnService implements Runnable {
    public static final String TAG = LocalVpnService.class.getSimpleName();
    public static final String MESSAGE_STOP_VPN = "STOP_VPN";
    public static final String MESSAGE_VPN_STARTED = "VPN_STARTED";
    public static final String MESSAGE_VPN_STOPPED = "VPN_STOPPED";

    /**
     * One buffer is reused and overwritten by every read; Android.inputPacket gets the byte count
     * n with it, e.g. 60 for a 60-byte packet.
     */
    public final byte[] buffer = new byte[1501];
    /**
     * Must be assigned before the service starts, because run reads it and its DNS list without a
     * null check.
     */
    public static Config CONFIG;

    public ParcelFileDescriptor pfd = null;
    public Future<?> future = null;
    public ExecutorService executor = null;
    public volatile boolean running = false;

    /**
     * Runs on the executor thread until running is false; a read error is only logged and the loop
     * continues.
     */
    private void handlePackets(InputStream tun) {
        while (running) {
            int n;
            try {
                n = tun.read(buffer);
                if (n > 0) {
                    Android.inputPacket(buffer, n);
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read bytes from TUN fd");
            }
        }
    }

    // Broadcast receiver that stops the VPN on request
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stop the service
            if (intent != null && MESSAGE_STOP_VPN.equals(intent.getAction())) {
                stop();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Register the broadcast receiver for stop requests, not exported so other apps can't stop
        // the VPN (the flag exists from Android 13)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, new IntentFilter(MESSAGE_STOP_VPN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, new IntentFilter(MESSAGE_STOP_VPN));
        }
        // Create the executor
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the broadcast receiver
        unregisterReceiver(broadcastReceiver);
        // Free the pool of threads
        executor.shutdownNow();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // free resources here
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel the current thread if exists. Its blocked read ignores the interrupt, so the
        // current session is ended first: closing the TUN fd ends the read and the loop.
        if (future != null) {
            if (running) {
                running = false;
                Android.stopTun();
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.w(TAG, "Closing ParcelFileDescriptor error", e);
                }
            }
            future.cancel(true);
        }
        // Start the VPN thread
        future = executor.submit(this);
        // Return START_NOT_STICKY so the system does not try to recreate the service if it is killed
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        // set up the TUN interface
        VpnService.Builder builder = new VpnService.Builder().setSession("VPN").setMtu(1500).addAddress("10.233.233.233", 30).addRoute("0.0.0.0", 0);
        // Entries are split on commas, e.g. "a,b" adds two DNS servers; a null list adds none.
        if (null != CONFIG.getDNSServers()) {
            final String[] dnsArray = CONFIG.getDNSServers().split(",");
            for (String server : dnsArray) {
                builder.addDnsServer(server);
            }
        }

        // establish gives null when the app is not prepared for VPN use; that case, or a false
        // from setNonblock, ends in stop.
        pfd = builder.establish();
        if (null != pfd && Android.setNonblock(pfd.getFd(), false)) {
            final FileInputStream vpnInput = new FileInputStream(pfd.getFileDescriptor());
            final OutputStream vpnOutput = new FileOutputStream(pfd.getFileDescriptor());
            // start the go core
            Android.startTun(CONFIG, new PacketFlow() {
                @Override
                public void writePacket(byte[] pkt) {
                    try {
                        vpnOutput.write(pkt);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to write bytes to TUN fd");
                    }
                }
            }, new TunnelProtector() {
                @Override
                public boolean protect(long fd) {
                    // Exempts the core's own sockets from the VPN so their traffic does not loop
                    // back into the TUN; the fd is narrowed from long to int for
                    // VpnService.protect.
                    return LocalVpnService.this.protect((int) fd);
                }
            });
            // running is set only after startTun returns, so a stop that comes earlier still sees
            // pfd non-null and releases the device.
            running = true;
            sendBroadcast(new Intent(MESSAGE_VPN_STARTED));
            handlePackets(vpnInput);
        } else {
            stop();
        }
    }

    /**
     * A second call returns at once, because the first leaves running false and pfd null. Closing
     * pfd makes the worker's blocked read fail so its loop ends.
     */
    public void stop() {
        // A device that is established but never ran is released here too
        if (!running && pfd == null) {
            return;
        }
        running = false;
        // stop the go core
        Android.stopTun();
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing ParcelFileDescriptor error", e);
            }
        }
        pfd = null;
        try {
            // Interrupts the worker if it is still alive; a failure here is only logged, so the
            // broadcast and stopSelf below still run.
            future.cancel(true);
        } catch (Exception e) {
            Log.w(TAG, "Cancel thread error", e);
        }
        sendBroadcast(new Intent(MESSAGE_VPN_STOPPED));
        stopSelf();
    }
}
