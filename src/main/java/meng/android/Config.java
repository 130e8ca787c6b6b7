/*
 * Holds one proxy configuration as a handle to an object on the native side: every getter and
 * setter is a native call keyed by refnum, so no property values live in Java. The no-argument
 * constructor asks the native side for a fresh object through __NewConfig, while the int
 * constructor wraps one that already exists. The static block calls Android.touch so the native
 * core is initialised before any native method here runs. equals, hashCode and toString read every
 * property through the getters, so each call crosses into native code once per property.
 */
package meng.android;

import go.Seq;

import java.util.Arrays;

public final class Config implements Seq.Proxy {
    /**
     * Handle identifying the native object; every native method and the Seq reference counting use
     * it.
     */
    public final int refnum;

    static {
        Android.touch();
    }

    /**
     * Both constructors register this proxy with Seq under its refnum; this one obtains the refnum
     * from __NewConfig first.
     */
    public Config() {
        this.refnum = __NewConfig();
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Wraps a refnum issued elsewhere rather than creating a new native object.
     */
    public Config(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Native factory that creates a configuration object and returns its refnum; here only the
     * no-argument constructor calls it.
     */
    public static native int __NewConfig();

    /**
     * Compares by value, not by refnum: two Config objects wrapping different native objects are
     * equal when all 29 properties match. Primitives use ==, strings use a null-safe equals, and
     * the JSON bytes use Arrays.equals, so two distinct arrays with the same content count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument falls through to the final return false, as does any object that is not
        // a Config.
        if (o != null) {
            if (!(o instanceof Config)) {
                return false;
            }
            Config config = (Config) o;
            // The checks run in the same property order as hashCode and toString, and the first
            // mismatch returns at once without reading the remaining properties.
            if (getType() != config.getType()) {
                return false;
            }
            if (getLocalSocksPort() != config.getLocalSocksPort()) {
                return false;
            }
            if (getLocalHttpPort() != config.getLocalHttpPort()) {
                return false;
            }
            if (getSniffing() != config.getSniffing()) {
                return false;
            }
            if (getSocksUDP() != config.getSocksUDP()) {
                return false;
            }
            if (getMux() != config.getMux()) {
                return false;
            }
            if (getBufferSize() != config.getBufferSize()) {
                return false;
            }
            if (getConnIdle() != config.getConnIdle()) {
                return false;
            }
            if (getDownlinkOnly() != config.getDownlinkOnly()) {
                return false;
            }
            if (getUplinkOnly() != config.getUplinkOnly()) {
                return false;
            }
            if (getHandshake() != config.getHandshake()) {
                return false;
            }
            // Strings are compared null-safely: both null counts as equal, while one null and one
            // set does not.
            String domain = getDomain();
            String domain2 = config.getDomain();
            if (domain == null) {
                if (domain2 != null) {
                    return false;
                }
            } else if (!domain.equals(domain2)) {
                return false;
            }
            String path = getPath();
            String path2 = config.getPath();
            if (path == null) {
                if (path2 != null) {
                    return false;
                }
            } else if (!path.equals(path2)) {
                return false;
            }
            if (getTLS() != config.getTLS()) {
                return false;
            }
            if (getInsecure() != config.getInsecure()) {
                return false;
            }
            String address = getAddress();
            String address2 = config.getAddress();
            if (address == null) {
                if (address2 != null) {
                    return false;
                }
            } else if (!address.equals(address2)) {
                return false;
            }
            if (getPort() != config.getPort()) {
                return false;
            }
            String userId = getUserId();
            String userId2 = config.getUserId();
            if (userId == null) {
                if (userId2 != null) {
                    return false;
                }
            } else if (!userId.equals(userId2)) {
                return false;
            }
            String security = getSecurity();
            String security2 = config.getSecurity();
            if (security == null) {
                if (security2 != null) {
                    return false;
                }
            } else if (!security.equals(security2)) {
                return false;
            }
            if (getAlterId() != config.getAlterId()) {
                return false;
            }
            if (getGlobal() != config.getGlobal()) {
                return false;
            }
            String directDomains = getDirectDomains();
            String directDomains2 = config.getDirectDomains();
            if (directDomains == null) {
                if (directDomains2 != null) {
                    return false;
                }
            } else if (!directDomains.equals(directDomains2)) {
                return false;
            }
            String directIPs = getDirectIPs();
            String directIPs2 = config.getDirectIPs();
            if (directIPs == null) {
                if (directIPs2 != null) {
                    return false;
                }
            } else if (!directIPs.equals(directIPs2)) {
                return false;
            }
            String proxyDomains = getProxyDomains();
            String proxyDomains2 = config.getProxyDomains();
            if (proxyDomains == null) {
                if (proxyDomains2 != null) {
                    return false;
                }
            } else if (!proxyDomains.equals(proxyDomains2)) {
                return false;
            }
            String proxyIPs = getProxyIPs();
            String proxyIPs2 = config.getProxyIPs();
            if (proxyIPs == null) {
                if (proxyIPs2 != null) {
                    return false;
                }
            } else if (!proxyIPs.equals(proxyIPs2)) {
                return false;
            }
            String dNSServers = getDNSServers();
            String dNSServers2 = config.getDNSServers();
            if (dNSServers == null) {
                if (dNSServers2 != null) {
                    return false;
                }
            } else if (!dNSServers.equals(dNSServers2)) {
                return false;
            }
            String assetPath = getAssetPath();
            String assetPath2 = config.getAssetPath();
            if (assetPath == null) {
                if (assetPath2 != null) {
                    return false;
                }
            } else if (!assetPath.equals(assetPath2)) {
                return false;
            }
            // JSON is compared by content with Arrays.equals; == on the arrays would compare
            // identity instead.
            byte[] json = getJSON();
            byte[] json2 = config.getJSON();
            if (json == null) {
                if (json2 != null) {
                    return false;
                }
            } else if (!Arrays.equals(json, json2)) {
                return false;
            }
            // Reverse is the last property, so its comparison decides the result once all others
            // have matched.
            return getReverse() == config.getReverse();
        }
        return false;
    }

    /**
     * Each getter reads the current value from the native object, so two reads can differ if a
     * setter ran in between.
     */
    public final native String getAddress();

    /**
     * AlterId is a byte, so from Java it can only hold values from -128 to 127.
     */
    public final native byte getAlterId();

    public final native String getAssetPath();

    public final native long getBufferSize();

    public final native long getConnIdle();

    public final native String getDNSServers();

    public final native String getDirectDomains();

    public final native String getDirectIPs();

    public final native String getDomain();

    public final native long getDownlinkOnly();

    public final native boolean getGlobal();

    public final native long getHandshake();

    public final native boolean getInsecure();

    public final native byte[] getJSON();

    public final native long getLocalHttpPort();

    public final native long getLocalSocksPort();

    public final native long getMux();

    public final native String getPath();

    public final native long getPort();

    public final native String getProxyDomains();

    public final native String getProxyIPs();

    public final native boolean getReverse();

    public final native String getSecurity();

    public final native boolean getSniffing();

    public final native boolean getSocksUDP();

    public final native boolean getTLS();

    public final native long getType();

    public final native long getUplinkOnly();

    public final native String getUserId();

    /**
     * Hashes the same 29 properties that equals compares, so equal configs get equal hashes. JSON
     * is reduced with Arrays.hashCode first because the outer Arrays.hashCode would otherwise hash
     * the byte array by identity; a null JSON hashes to 0.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getType(), getLocalSocksPort(), getLocalHttpPort(), getSniffing(), getSocksUDP(), getMux(), getBufferSize(), getConnIdle(), getDownlinkOnly(), getUplinkOnly(), getHandshake(), getDomain(), getPath(), getTLS(), getInsecure(), getAddress(), getPort(), getUserId(), getSecurity(), getAlterId(), getGlobal(), getDirectDomains(), getDirectIPs(), getProxyDomains(), getProxyIPs(), getDNSServers(), getAssetPath(), Arrays.hashCode(getJSON()), getReverse()});
    }

    /**
     * Records one more Go reference for this refnum through Seq.incGoRef and returns the refnum
     * unchanged.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    /**
     * Each setter writes straight to the native object with no Java-side copy, so later getters,
     * equals and hashCode see the change at once.
     */
    public final native void setAddress(String address);

    public final native void setAlterId(byte alterId);

    public final native void setAssetPath(String assetPath);

    public final native void setBufferSize(long bufferSize);

    public final native void setConnIdle(long connIdle);

    /**
     * Takes a comma-separated list; LocalVpnService.run splits it on commas without trimming and
     * adds each entry as a DNS server, so spaces around a comma stay part of an entry.
     */
    public final native void setDNSServers(String dnsServers);

    public final native void setDirectDomains(String directDomains);

    public final native void setDirectIPs(String directIPs);

    public final native void setDomain(String domain);

    public final native void setDownlinkOnly(long downlinkOnly);

    public final native void setGlobal(boolean global);

    public final native void setHandshake(long handshake);

    public final native void setInsecure(boolean insecure);

    public final native void setJSON(byte[] json);

    public final native void setLocalHttpPort(long localHttpPort);

    public final native void setLocalSocksPort(long localSocksPort);

    public final native void setMux(long mux);

    public final native void setPath(String path);

    public final native void setPort(long port);

    public final native void setProxyDomains(String proxyDomains);

    public final native void setProxyIPs(String proxyIPs);

    public final native void setReverse(boolean reverse);

    public final native void setSecurity(String security);

    public final native void setSniffing(boolean sniffing);

    public final native void setSocksUDP(boolean socksUDP);

    public final native void setTLS(boolean tls);

    public final native void setType(long type);

    public final native void setUplinkOnly(long uplinkOnly);

    public final native void setUserId(String userId);

    /**
     * Builds a Config{Name:value,...} string from every getter, with a trailing comma before the
     * closing brace.
     */
    @Override
    public String toString() {
        return "Config{Type:" + getType() + ",LocalSocksPort:" + getLocalSocksPort() + ",LocalHttpPort:" + getLocalHttpPort() + ",Sniffing:" + getSniffing() + ",SocksUDP:" + getSocksUDP() + ",Mux:" + getMux() + ",BufferSize:" + getBufferSize() + ",ConnIdle:" + getConnIdle() + ",DownlinkOnly:" + getDownlinkOnly() + ",UplinkOnly:" + getUplinkOnly() + ",Handshake:" + getHandshake() + ",Domain:" + getDomain() + ",Path:" + getPath() + ",TLS:" + getTLS() + ",Insecure:" + getInsecure() + ",Address:" + getAddress() + ",Port:" + getPort() + ",UserId:" + getUserId() + ",Security:" + getSecurity() + ",AlterId:" + getAlterId() + ",Global:" + getGlobal() + ",DirectDomains:" + getDirectDomains() + ",DirectIPs:" + getDirectIPs() + ",ProxyDomains:" + getProxyDomains() + ",ProxyIPs:" + getProxyIPs() + ",DNSServers:" + getDNSServers() + ",AssetPath:" + getAssetPath() + ",JSON:" + getJSON() + ",Reverse:" + getReverse() + ",}";
    }
}
