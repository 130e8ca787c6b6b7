/*
 * Stand-in for the TUN device behind VpnService.Builder, which Robolectric can't give: a
 * Robolectric shadow, listed in robolectric.properties. It records what it is given, and
 * establish() opens a fresh temp file that serves as the device.
 */
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Setters store their arguments and return the real builder so calls can chain, and establish()
 * publishes this shadow in a static field that reset() clears.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder that established the latest device. */
    public static volatile ShadowVpnServiceBuilder established;

    @RealObject
    private VpnService.Builder realBuilder;

    public volatile String session;
    public volatile int mtu;
    public final List<String> addresses = new CopyOnWriteArrayList<>();
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public volatile File deviceFile;
    public volatile ParcelFileDescriptor device;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    /**
     * Android throws IllegalArgumentException for an invalid address or prefix length, but this
     * stub accepts any values unchecked.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        deviceFile = File.createTempFile("tun", ".dev");
        deviceFile.deleteOnExit();
        device = ParcelFileDescriptor.open(deviceFile, ParcelFileDescriptor.MODE_READ_WRITE);
        established = this;
        return device;
    }

    @Resetter
    public static void reset() {
        established = null;
    }
}
