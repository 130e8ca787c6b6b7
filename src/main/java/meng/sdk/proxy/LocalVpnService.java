package meng.sdk.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class LocalVpnService extends VpnService {
    // command to stop vpn service
    public static final String COMMAND_STOP_VPN = "com.galtazo.veeevpn:STOP_VPN";
    // broadcast message when vpn service has been started
    public static final String MESSAGE_VPN_STARTED = "com.galtazo.veeevpn:VPN_STARTED";
    // broadcast message when vpn service has been stopped
    public static final String MESSAGE_VPN_STOPPED = "com.galtazo.veeevpn:VPN_STOPPED";
    // the config for vpn server
    public static Server.Config CONFIG;
    // for logs filtering
    private static final String TAG = "LocalVpnService";
    // notification channel ID
    private static final String NOTIFICATION_CHANNEL_ID = "com.galtazo.veeevpn:VPN";

    // this is set only when vpn service has been started
    private volatile ParcelFileDescriptor pfd;

    // receive command to stop vpn service
    private final BroadcastReceiver onStopVpn = new BroadcastReceiver() {
        // Runs on the main thread, so stop() is moved to a new thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if (COMMAND_STOP_VPN.equals(intent.getAction())) {
                new Thread(LocalVpnService.this::stop).start();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 13 the receiver can be marked not exported; ProxyClient targets it with
        // setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onStopVpn, new IntentFilter(COMMAND_STOP_VPN), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onStopVpn, new IntentFilter(COMMAND_STOP_VPN));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            start();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        // The system will not recreate the service after killing it, because there is no config to
        // restart with.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // unregister broadcast receiver for command `stop vpn`
        unregisterReceiver(onStopVpn);
    }

    /**
     * Requires CONFIG to be set beforehand. Synchronized with stop() so a stop cannot see a
     * half-set pfd.
     */
    private synchronized void start() throws IOException {
        if (CONFIG == null) {
            throw new IllegalArgumentException("CONFIG must not null");
        }
        // init vpn service
        Builder builder = new Builder()
                .setMtu(1500)
                .addAddress("10.255.0.1", 30)
                .addRoute("0.0.0.0", 0);
        // split dns by comma
        String[] dnsServers = CONFIG.dnsServer.split(",");
        for (String dnsServer : dnsServers) {
            dnsServer = dnsServer.trim();
            if (!dnsServer.isEmpty()) {
                builder.addDnsServer(dnsServer);
            }
        }
        pfd = builder.establish();
        // null when the VPN permission was revoked after prepare
        if (pfd == null) {
            throw new IOException("VPN permission not granted");
        }

        // pass the file descriptor to the server
        CONFIG.fd = pfd.detachFd();

        // start server
        // this service is the protect callback, so the server's outgoing sockets
        // are not routed through the VPN again
        Server.setProtectCallback(this);
        // start the server on a separate thread
        Threads.start(() -> {
            // MESSAGE_VPN_STARTED is only sent after startServerAsync returns.
            Server.startServerAsync(CONFIG, getApplication());
            sendBroadcast(new Intent(MESSAGE_VPN_STARTED));
        });

        // display the foreground notification for vpn service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create notification channel
            updateForegroundNotification();
        }
    }

    private void updateForegroundNotification() {
        // create notification channel
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "VPN", 0);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // create notification
        // startForeground rejects a notification without a small icon
        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock);
        Notification notification = builder.build();
        // notification ID must not be 0
        startForeground(1, notification);
    }

    // make this sychronized in case pfd not completed init
    private synchronized void stop() {
        // A stop before a start, or a second stop, does nothing.
        if (pfd == null) return;

        // make sure server is stopped
        Server.stopServer();
        // Cleared after the server stops so no stale service is kept as the callback.
        Server.setProtectCallback(null);
        // close the VPN interface
        try {
            pfd.close();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        pfd = null;
        // notify vpn service has been stopped
        sendBroadcast(new Intent(MESSAGE_VPN_STOPPED));

        // remove foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the notification.
            stopForeground(true);
        }
        // stop service
        stopSelf();
    }
}
