/*
 * Stand-in for the Go core behind meng.android.Android (gomobile's libgojni, which can't run on
 * the JVM): a Robolectric shadow, listed in robolectric.properties. startTun keeps what it is
 * given as the running core, inputPacket keeps a copy of each packet, stopTun drops the core.
 */
package shadows;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import meng.android.Android;
import meng.android.Config;
import meng.android.PacketFlow;
import meng.android.TunnelProtector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Android.class)
public class ShadowAndroid {
    public static volatile Config config;
    public static volatile PacketFlow packetFlow;
    public static volatile TunnelProtector tunnelProtector;
    public static final List<byte[]> packets = new CopyOnWriteArrayList<>();

    /**
     * Native in gomobile bindings and needs libgojni; here it does nothing.
     */
    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static boolean setNonblock(long fd, boolean blocking) {
        return true;
    }

    @Implementation
    protected static void startTun(Config config, PacketFlow packetFlow, TunnelProtector tunnelProtector) {
        ShadowAndroid.config = config;
        ShadowAndroid.packetFlow = packetFlow;
        ShadowAndroid.tunnelProtector = tunnelProtector;
    }

    @Implementation
    protected static void inputPacket(byte[] data, int size) {
        packets.add(Arrays.copyOf(data, size));
    }

    @Implementation
    protected static void stopTun() {
        config = null;
        packetFlow = null;
        tunnelProtector = null;
    }

    @Resetter
    public static void reset() {
        stopTun();
        packets.clear();
    }
}
