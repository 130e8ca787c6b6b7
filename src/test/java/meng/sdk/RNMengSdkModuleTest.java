/*
 * Checks RNMengSdkModule through the JsSide fake and the Robolectric shadows. setUp builds the
 * module from BridgePackage with fixed device settings and a resumed activity. Each test then
 * calls React methods and inspects Call results, emitted events, ShadowAndroid's core state and
 * the established ShadowVpnServiceBuilder. Connect tests keep one order: call connect, answer the
 * dialog through onActivityResult, start the recorded service intent by hand, then await the
 * status event.
 */
package meng.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.galtazo.veeevpn.BridgePackage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import meng.android.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import shadows.ShadowAndroid;
import shadows.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class RNMengSdkModuleTest {
    /**
     * Discards log lines; the tests read Call fields and events instead.
     */
    private final JsSide js = new JsSide(line -> { });
    private Application application;
    private ReactApplicationContext context;
    private Activity activity;
    private RNMengSdkModule module;
    private ServiceController<LocalVpnService> service;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Settings.System.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "id-one");
        // SERIAL is a static final field, so it is set by reflection; together with the id above
        // it feeds the device id checked below.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "serial-two");
        context = js.context(application);
        List<NativeModule> modules = new BridgePackage().createNativeModules(context);
        assertEquals(1, modules.size());
        module = (RNMengSdkModule) modules.get(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming makes this activity current; connect needs one to launch the VPN dialog and
        // rejects without it, as connectRejectsWithoutActivityOrPort shows.
        context.onHostResume(activity);
    }

    @After
    public void tearDown() {
        // service is non-null only after startRequestedService ran.
        if (service != null) {
            service.get().stop();
        }
    }

    /**
     * All arguments are fixed except dns; alterId 300 does not fit in a byte, so the config holds
     * 300 - 256 = 44, as the assertion below expects.
     */
    private JsSide.Call connect(String dns) {
        JsSide.Call call = js.call("connect");
        module.connect(2, "127.0.0.1", "vpn.example", 443, "user-1", "auto", true, true, 300, "/ws", false,
                dns, "direct.example", "127.0.0.0/8", "proxy.example", "127.1.0.0/16", true, call);
        return call;
    }

    /** Grants the VPN dialog and starts the service asked for, as Android would; waits until it runs. */
    private void startRequestedService() throws InterruptedException {
        context.onActivityResult(activity, RNMengSdkModule.REQUEST_VPN_CONNECT, Activity.RESULT_OK, null);
        // Robolectric records the service start without running it, so the intent is taken from
        // the application.
        Intent intent = shadowOf(application).getNextStartedService();
        assertNotNull(intent);
        // Runs onCreate, then one start with flags 0 and start id 1.
        service = Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1);
        js.await("VpnStatusChanged 1");
    }

    private Object vpnStatus() {
        JsSide.Call call = js.call("getVpnStatus");
        module.getVpnStatus(call);
        // Read right after the call; the tests rely on getVpnStatus settling the promise before it
        // returns.
        return call.value;
    }

    @Test
    public void bridgePackageGivesJustTheModuleAndNoViews() {
        assertEquals("RNMengSdk", module.getName());
        assertTrue(new BridgePackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() {
        JsSide.Call encrypted = js.call("encrypt");
        module.encrypt("hello, vpn", encrypted);
        JsSide.Call decrypted = js.call("decrypt");
        module.decrypt((String) encrypted.value, decrypted);
        assertEquals("hello, vpn", decrypted.value);
    }

    @Test
    public void decryptRejectsAnotherVersion() {
        JsSide.Call encrypted = js.call("encrypt");
        module.encrypt("hello", encrypted);
        byte[] bytes = Base64.decode((String) encrypted.value, Base64.DEFAULT);
        // The test treats the last byte of the decoded text as its version; writing 2 there must
        // make decrypt refuse it.
        bytes[bytes.length - 1] = 2;
        JsSide.Call decrypted = js.call("decrypt");
        module.decrypt(Base64.encodeToString(bytes, Base64.DEFAULT), decrypted);
        assertFalse(decrypted.resolved);
        assertTrue(decrypted.error instanceof IllegalArgumentException);
    }

    @Test
    public void deviceIdIsMadeFromSettingsAndBuild() {
        JsSide.Call call = js.call("getDeviceId");
        module.getDeviceId(call);
        // MD5 of "a" + "id-one" + "serial-two"
        assertEquals("5a368ee67b081d02a93f8cd0c0ab7e3a", call.value);
    }

    @Test
    public void afterHostDestroyBroadcastsNoLongerChangeStatus() {
        // After onHostDestroy the module should no longer hear VPN_STARTED, so the status stays at
        // its initial 0.
        context.onHostDestroy();
        application.sendBroadcast(new Intent(LocalVpnService.MESSAGE_VPN_STARTED));
        // Delivers the queued broadcast; without idling, the check below would pass whether or not
        // the receiver was gone.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, vpnStatus());
    }

    @Test
    public void connectStartsTheCoreWithTheGivenValues() throws Exception {
        // Two comma-separated servers become two addDnsServer calls, checked at the end.
        JsSide.Call call = connect("127.0.0.53,127.0.0.54");
        assertTrue(call.resolved);
        startRequestedService();

        Config config = ShadowAndroid.config;
        assertEquals(2, config.getType());
        assertEquals("127.0.0.1", config.getAddress());
        assertEquals("vpn.example", config.getDomain());
        assertEquals(443, config.getPort());
        assertEquals("user-1", config.getUserId());
        assertEquals("auto", config.getSecurity());
        assertTrue(config.getGlobal());
        assertTrue(config.getTLS());
        assertEquals(44, config.getAlterId());
        assertEquals("/ws", config.getPath());
        assertFalse(config.getInsecure());
        assertEquals("direct.example", config.getDirectDomains());
        assertEquals("127.0.0.0/8", config.getDirectIPs());
        assertEquals("proxy.example", config.getProxyDomains());
        assertEquals("127.1.0.0/16", config.getProxyIPs());
        assertTrue(config.getReverse());
        assertTrue(config.getSocksUDP());
        // The core's asset path is the app's files directory, and both geo data files must be
        // there once the service runs.
        File files = application.getFilesDir().getAbsoluteFile();
        assertEquals(files.getAbsolutePath(), config.getAssetPath());
        assertTrue(new File(files, "geoip.dat").exists());
        assertTrue(new File(files, "geosite.dat").exists());
        assertEquals(Arrays.asList("127.0.0.53", "127.0.0.54"), ShadowVpnServiceBuilder.established.dnsServers);
        assertEquals(1, vpnStatus());
    }

    @Test
    public void connectWithEmptyDnsGivesTheDefaultList() throws Exception {
        connect("");
        startRequestedService();
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4", "114.114.114.114", "223.5.5.5", "208.67.222.222", "208.67.220.220"),
                ShadowVpnServiceBuilder.established.dnsServers);
    }

    @Test
    public void packetAppendedToTheDeviceReachesTheCore() throws Exception {
        connect(null);
        startRequestedService();
        byte[] packet = {0x45, 0, 0, 20, 1, 2, 3};
        // Append mode puts the write after anything already in the device file; the service reads
        // the descriptor and forwards to inputPacket.
        try (FileOutputStream device = new FileOutputStream(ShadowVpnServiceBuilder.established.deviceFile, true)) {
            device.write(packet);
        }
        // The copy reaches ShadowAndroid asynchronously, so this polls every 10 ms, up to 500
        // times.
        for (int i = 0; i < 500 && ShadowAndroid.packets.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(packet, ShadowAndroid.packets.get(0));
    }

    @Test
    public void connectWithJsonHandsTheCoreTheJsonBytes() throws Exception {
        JsSide.Call call = js.call("connectWithJSON");
        module.connectWithJSON("{\"outbounds\":[]}", call);
        assertTrue(call.resolved);
        startRequestedService();
        // The JSON string must reach the core as its UTF-8 bytes, unchanged.
        assertArrayEquals("{\"outbounds\":[]}".getBytes(StandardCharsets.UTF_8), ShadowAndroid.config.getJSON());
    }

    @Test
    public void disconnectStopsTheCoreAndClosesTheDevice() throws Exception {
        connect(null);
        startRequestedService();
        ShadowVpnServiceBuilder device = ShadowVpnServiceBuilder.established;

        JsSide.Call call = js.call("disconnect");
        module.disconnect(call);
        assertTrue(call.resolved);
        // Waits for the status-0 broadcast before checking that stopTun ran and the device
        // descriptor was closed.
        js.await("VpnStatusChanged 0");

        assertNull(ShadowAndroid.config);
        assertFalse(device.device.getFileDescriptor().valid());
        assertEquals(0, vpnStatus());
    }

    @Test
    public void deniedDialogEmitsFailureAndStartsNoService() {
        assertTrue(connect(null).resolved);
        // connect resolves at once and opens an activity for result before any answer comes.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        context.onActivityResult(activity, RNMengSdkModule.REQUEST_VPN_CONNECT, Activity.RESULT_CANCELED, null);

        // Only the failure event is emitted, with data 0; no status event appears.
        assertEquals(Arrays.asList("VpnPreparedFailure 0"), js.events);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void connectRejectsWithoutActivityOrPort() {
        JsSide.Call nullPort = js.call("connect");
        // A null port makes the call reject with a NullPointerException instead of throwing.
        module.connect(2, "127.0.0.1", "vpn.example", null, "user-1", "auto", true, true, 0, "/ws", false,
                null, null, null, null, null, false, nullPort);
        assertTrue(nullPort.error instanceof NullPointerException);

        // With the host destroyed there is no current activity, so connect rejects and nothing is
        // started.
        context.onHostDestroy();
        JsSide.Call noActivity = connect(null);
        assertFalse(noActivity.resolved);
        assertNotNull(noActivity.error);
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void connectingAgainWhileRunningEndsTheOldDeviceAndAppliesTheNewConfig() throws Exception {
        connect("127.0.0.53");
        startRequestedService();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.established;

        // A second connect while the first service runs; the same service then gets start id 2
        // rather than a new instance being built.
        connect("127.0.0.54");
        context.onActivityResult(activity, RNMengSdkModule.REQUEST_VPN_CONNECT, Activity.RESULT_OK, null);
        service.startCommand(0, 2);
        // The new device comes from a later establish call, so this polls until established is a
        // different builder.
        for (int i = 0; i < 500 && ShadowVpnServiceBuilder.established == first; i++) {
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList("127.0.0.54"), ShadowVpnServiceBuilder.established.dnsServers);
        // The first descriptor must be closed once the new one is up.
        assertFalse(first.device.getFileDescriptor().valid());
    }

    @Test
    public void stopAndStateReceiversTakeNoBroadcastsFromOtherApps() {
        // Creating the service registers its receivers; no start command is needed.
        Robolectric.buildService(LocalVpnService.class).create();
        int found = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(application).getRegisteredReceivers()) {
            String action = receiver.getIntentFilter().getAction(0);
            if (Arrays.asList("STOP_VPN", "VPN_STARTED", "VPN_STOPPED").contains(action)) {
                // Each of the three actions must be registered with RECEIVER_NOT_EXPORTED set in
                // its flags.
                assertTrue(action, (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                found++;
            }
        }
        assertEquals(3, found);
    }

    @Test
    public void revokeStopsTheVpn() throws Exception {
        connect(null);
        startRequestedService();
        // onRevoke must stop the core and bring the reported status back to 0.
        service.get().onRevoke();
        js.await("VpnStatusChanged 0");
        assertNull(ShadowAndroid.config);
        assertEquals(0, vpnStatus());
    }
}
