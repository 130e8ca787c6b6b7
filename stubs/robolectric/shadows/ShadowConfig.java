/*
 * Stand-in for the Go core's side of meng.android.Config (gomobile's libgojni, which can't run on
 * the JVM): a Robolectric shadow, listed in robolectric.properties. Each Config holds its own
 * value for every getter and setter pair, and __NewConfig hands out a fresh refnum.
 */
package shadows;

import java.util.concurrent.atomic.AtomicInteger;

import meng.android.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Config.class)
public class ShadowConfig {
    private static final AtomicInteger lastRefnum = new AtomicInteger();

    /**
     * Counts up from 1 and never resets; gomobile's native __NewConfig creates a Go object and
     * returns its refnum.
     */
    @Implementation
    protected static int __NewConfig() {
        return lastRefnum.incrementAndGet();
    }

    /**
     * Unset strings read as null here, whereas gomobile getters return an empty string for an
     * unset Go string.
     */
    private String address;

    @Implementation
    protected String getAddress() {
        return address;
    }

    @Implementation
    protected void setAddress(String value) {
        address = value;
    }

    private byte alterId;

    @Implementation
    protected byte getAlterId() {
        return alterId;
    }

    @Implementation
    protected void setAlterId(byte value) {
        alterId = value;
    }

    private String assetPath;

    @Implementation
    protected String getAssetPath() {
        return assetPath;
    }

    @Implementation
    protected void setAssetPath(String value) {
        assetPath = value;
    }

    private long bufferSize;

    @Implementation
    protected long getBufferSize() {
        return bufferSize;
    }

    @Implementation
    protected void setBufferSize(long value) {
        bufferSize = value;
    }

    private long connIdle;

    @Implementation
    protected long getConnIdle() {
        return connIdle;
    }

    @Implementation
    protected void setConnIdle(long value) {
        connIdle = value;
    }

    private String dnsServers;

    @Implementation
    protected String getDNSServers() {
        return dnsServers;
    }

    @Implementation
    protected void setDNSServers(String value) {
        dnsServers = value;
    }

    private String directDomains;

    @Implementation
    protected String getDirectDomains() {
        return directDomains;
    }

    @Implementation
    protected void setDirectDomains(String value) {
        directDomains = value;
    }

    private String directIPs;

    @Implementation
    protected String getDirectIPs() {
        return directIPs;
    }

    @Implementation
    protected void setDirectIPs(String value) {
        directIPs = value;
    }

    private String domain;

    @Implementation
    protected String getDomain() {
        return domain;
    }

    @Implementation
    protected void setDomain(String value) {
        domain = value;
    }

    private long downlinkOnly;

    @Implementation
    protected long getDownlinkOnly() {
        return downlinkOnly;
    }

    @Implementation
    protected void setDownlinkOnly(long value) {
        downlinkOnly = value;
    }

    private boolean global;

    @Implementation
    protected boolean getGlobal() {
        return global;
    }

    @Implementation
    protected void setGlobal(boolean value) {
        global = value;
    }

    private long handshake;

    @Implementation
    protected long getHandshake() {
        return handshake;
    }

    @Implementation
    protected void setHandshake(long value) {
        handshake = value;
    }

    private boolean insecure;

    @Implementation
    protected boolean getInsecure() {
        return insecure;
    }

    @Implementation
    protected void setInsecure(boolean value) {
        insecure = value;
    }

    private byte[] json;

    @Implementation
    protected byte[] getJSON() {
        return json;
    }

    @Implementation
    protected void setJSON(byte[] value) {
        json = value;
    }

    private long localHttpPort;

    @Implementation
    protected long getLocalHttpPort() {
        return localHttpPort;
    }

    @Implementation
    protected void setLocalHttpPort(long value) {
        localHttpPort = value;
    }

    private long localSocksPort;

    @Implementation
    protected long getLocalSocksPort() {
        return localSocksPort;
    }

    @Implementation
    protected void setLocalSocksPort(long value) {
        localSocksPort = value;
    }

    private long mux;

    @Implementation
    protected long getMux() {
        return mux;
    }

    @Implementation
    protected void setMux(long value) {
        mux = value;
    }

    private String path;

    @Implementation
    protected String getPath() {
        return path;
    }

    @Implementation
    protected void setPath(String value) {
        path = value;
    }

    private long port;

    @Implementation
    protected long getPort() {
        return port;
    }

    @Implementation
    protected void setPort(long value) {
        port = value;
    }

    private String proxyDomains;

    @Implementation
    protected String getProxyDomains() {
        return proxyDomains;
    }

    @Implementation
    protected void setProxyDomains(String value) {
        proxyDomains = value;
    }

    private String proxyIPs;

    @Implementation
    protected String getProxyIPs() {
        return proxyIPs;
    }

    @Implementation
    protected void setProxyIPs(String value) {
        proxyIPs = value;
    }

    private boolean reverse;

    @Implementation
    protected boolean getReverse() {
        return reverse;
    }

    @Implementation
    protected void setReverse(boolean value) {
        reverse = value;
    }

    private String security;

    @Implementation
    protected String getSecurity() {
        return security;
    }

    @Implementation
    protected void setSecurity(String value) {
        security = value;
    }

    private boolean sniffing;

    @Implementation
    protected boolean getSniffing() {
        return sniffing;
    }

    @Implementation
    protected void setSniffing(boolean value) {
        sniffing = value;
    }

    private boolean socksUDP;

    @Implementation
    protected boolean getSocksUDP() {
        return socksUDP;
    }

    @Implementation
    protected void setSocksUDP(boolean value) {
        socksUDP = value;
    }

    private boolean tls;

    @Implementation
    protected boolean getTLS() {
        return tls;
    }

    @Implementation
    protected void setTLS(boolean value) {
        tls = value;
    }

    private long type;

    @Implementation
    protected long getType() {
        return type;
    }

    @Implementation
    protected void setType(long value) {
        type = value;
    }

    private long uplinkOnly;

    @Implementation
    protected long getUplinkOnly() {
        return uplinkOnly;
    }

    @Implementation
    protected void setUplinkOnly(long value) {
        uplinkOnly = value;
    }

    private String userId;

    @Implementation
    protected String getUserId() {
        return userId;
    }

    @Implementation
    protected void setUserId(String value) {
        userId = value;
    }
}
