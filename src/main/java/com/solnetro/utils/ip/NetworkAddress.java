/*
 * Holds a host and port, either set directly or parsed from "host:port" text by update. isValid
 * checks the result, and toString rebuilds the same text.
 */
package com.solnetro.utils.ip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** A mutable "host:port" address; toString gives the text update reads. */
public class NetworkAddress {

    private String hostIp;
    private int port = -1;

    public NetworkAddress() {
    }

    public NetworkAddress(String hostIp, int port) {
        this.hostIp = hostIp;
        this.port = port;
    }

    /** Takes "host:port"; a missing or unreadable port leaves the address invalid. */
    public void update(String ipPort) {
        // This splits on the last colon, so "a:b:80" gives host "a:b" and port 80. Text with no
        // colon becomes the host with port -1.
        int colon = ipPort.lastIndexOf(':');
        hostIp = colon < 0 ? ipPort : ipPort.substring(0, colon);
        try {
            port = colon < 0 ? -1 : Integer.parseInt(ipPort.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            port = -1;
        }
    }

    public boolean isValid() {
        // The port must be 1 to 65535, so the default -1 and a failed parse both count as invalid.
        return hostIp != null && !hostIp.isEmpty() && port > 0 && port <= 65535;
    }

    public InetAddress getIpAsInet() throws UnknownHostException {
        return InetAddress.getByName(hostIp);
    }

    public String getHostIp() {
        return hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return hostIp + ":" + port;
    }
}
