/*
 * Walks the module through one session on the JVM. It builds the module from BridgePackage against
 * a JsSide context, then checks the device id and an encrypt/decrypt round trip. It lets the VPN
 * dialog be denied once and granted once. On the granted path it starts LocalVpnService by hand,
 * waits for its status event, pushes bytes through the device file, reads them back from
 * ShadowAndroid and then disconnects. Order matters: the activity must be resumed before connect,
 * and each onActivityResult answers the dialog opened by the call just before it.
 */
package meng.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.galtazo.veeevpn.BridgePackage;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import shadows.ShadowAndroid;
import shadows.ShadowVpnServiceBuilder;

/**
 * The start: plays React Native's part for the module, under Robolectric, and prints what it sees.
 * Not part of the test suite; run it with: mvn -q test -Dtest=ConnectExample
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {

    @Test
    public void run() throws Exception {
        // Indents every JS-side line so it sits under the step heading printed before it.
        JsSide js = new JsSide(line -> System.out.println("  " + line));
        Application application = RuntimeEnvironment.getApplication();
        ReactApplicationContext context = js.context(application);
        // Index 0 is the package's only module, as the test class asserts.
        RNMengSdkModule module = (RNMengSdkModule) new BridgePackage().createNativeModules(context).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);

        System.out.println("Module " + module.getName());
        module.getDeviceId(js.call("getDeviceId"));
        JsSide.Call encrypted = js.call("encrypt");
        // The promise settles inside the call, so its value can be passed to decrypt on the next
        // line.
        module.encrypt("hello from JS", encrypted);
        module.decrypt((String) encrypted.value, js.call("decrypt"));

        System.out.println("connectWithJSON, then the VPN dialog is denied:");
        module.connectWithJSON("{\"outbounds\":[]}", js.call("connectWithJSON"));
        // A cancelled result starts nothing, so the next line prints null.
        context.onActivityResult(activity, RNMengSdkModule.REQUEST_VPN_CONNECT, Activity.RESULT_CANCELED, null);
        System.out.println("  service started: " + shadowOf(application).getNextStartedService());

        System.out.println("connect, then the VPN dialog is granted:");
        // The empty DNS string makes the builder get the default server list, as the test class
        // checks.
        module.connect(1, "127.0.0.1", "vpn.example", 10086, "user-1", "auto", false, true, 0, "/ws", false,
                "", "direct.example", "", "", "", false, js.call("connect"));
        context.onActivityResult(activity, RNMengSdkModule.REQUEST_VPN_CONNECT, Activity.RESULT_OK, null);
        // Robolectric records started services without running them, so the intent is taken from
        // the application and the service is built from it by hand.
        Intent intent = shadowOf(application).getNextStartedService();
        System.out.println("  service started: " + intent.getComponent().getClassName());
        ServiceController<LocalVpnService> service =
                Robolectric.buildService(LocalVpnService.class, intent).create().startCommand(0, 1);
        js.await("VpnStatusChanged 1");
        module.getVpnStatus(js.call("getVpnStatus"));
        System.out.println("  core started with " + ShadowAndroid.config);
        System.out.println("  TUN DNS servers " + ShadowVpnServiceBuilder.established.dnsServers);

        // Appending to the file behind the established descriptor is how bytes enter the device
        // here; the four bytes should come out at ShadowAndroid.inputPacket.
        try (FileOutputStream device = new FileOutputStream(ShadowVpnServiceBuilder.established.deviceFile, true)) {
            device.write(new byte[] {0x45, 0, 0, 4});
        }
        // Polls every 10 ms, up to 500 times; if nothing arrived, get(0) below throws.
        for (int i = 0; i < 500 && ShadowAndroid.packets.isEmpty(); i++) {
            Thread.sleep(10);
        }
        System.out.println("  core received " + Arrays.toString(ShadowAndroid.packets.get(0)));

        System.out.println("disconnect:");
        module.disconnect(js.call("disconnect"));
        js.await("VpnStatusChanged 0");
        module.getVpnStatus(js.call("getVpnStatus"));
        // stopTun clears config, so after a disconnect this prints false.
        System.out.println("  core running: " + (ShadowAndroid.config != null));
        service.destroy();
    }
}
