/*
 * Declares the Java entry points into the native core: packet input, configuration, DNS setup, and
 * starting and stopping either a plain core or a TUN-backed one. The static initializer runs
 * Seq.touch and then _init, so any class that calls touch, as Config does, brings the native side
 * up before its own native methods run. The two private proxy classes wrap native PacketFlow and
 * TunnelProtector objects by refnum.
 */
package meng.android;

import go.Seq;

public abstract class Android {
    /**
     * The body is empty; a call only forces the static initializer below to run first.
     */
    public static void touch() {
    }

    public static native void _init();

    public static native void inputPacket(byte[] data, int size);

    public static native Config newConfig();

    public static native void setLocalDNS(String localDNS);

    public static native boolean setNonblock(long fd, boolean blocking);

    public static native void start(Config config);

    public static native void startTun(Config config, PacketFlow packetFlow, TunnelProtector tunnelProtector);

    public static native void stop();

    public static native void stopTun();

    /**
     * Comma-separated list, the same format LocalVpnService.run splits on commas when adding DNS
     * servers.
     */
    public static final String DefaultDNSServers = "8.8.8.8,8.8.4.4,114.114.114.114,223.5.5.5,208.67.222.222,208.67.220.220";

    static {
        Seq.touch();
        _init();
    }

    private static final class proxyPacketFlow implements Seq.Proxy, PacketFlow {
        public final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers the proxy with Seq under the given refnum; incRefnum records one more Go
         * reference each time it is called.
         */
        public proxyPacketFlow(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native void writePacket(byte[] data);
    }

    private static final class proxyTunnelProtector implements Seq.Proxy, TunnelProtector {
        public final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        public proxyTunnelProtector(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native boolean protect(long fd);
    }
}
