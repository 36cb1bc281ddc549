/*
 * Describes one network extension: a numeric code paired with a media address. It is read from and
 * written to JSON under the keys mExt, medIP and medPort. A fixed static order, UDP_HEADER then
 * TCP_SSL then TCP_HEADER, drives getNextPriorityExtension, which picks the next usable entry
 * after the current code from a list.
 */
package com.solnetro.network.util;

import com.solnetro.utils.ip.NetworkAddress;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONObject;

public class NetworkExtensions {
    public final static int UDP_HEADER = 100;
    public final static int TCP_HEADER = 500;
    public final static int TCP_SSL = 501;
    private int extension;
    private NetworkAddress ipPort;

    public int getExtension() {
        return extension;
    }

    public NetworkAddress getIpPort() {
        return ipPort;
    }

    @Override
    public String toString() {
        return "NetworkExtensions{" +
                "extension=" + extension +
                ", ipPort=" + ipPort +
                '}';
    }
    /**
     * getInt and getString throw JSONException when a key is missing or has the wrong type,
     * leaving any field set before the failure in place.
     */
    public void parseFromJSON(JSONObject jsonObject) throws UnknownHostException {
        this.extension = jsonObject.getInt("mExt");
        this.ipPort = new NetworkAddress(
                jsonObject.getString("medIP"),
                jsonObject.getInt("medPort"));
    }

    /**
     * Uses the same keys as parseFromJSON, so the result parses back; ipPort must be set first.
     */
    public JSONObject getAsJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mExt", extension);
        jsonObject.put("medIP", ipPort.getHostIp());
        jsonObject.put("medPort", ipPort.getPort());
        return jsonObject;
    }
    /**
     * Order of preference; a code's index here decides which code is tried after it.
     */
    private static final ArrayList<Integer> priorityList = new ArrayList<>();
    static {
        priorityList.add(NetworkExtensions.UDP_HEADER);
        priorityList.add(NetworkExtensions.TCP_SSL);
        priorityList.add(NetworkExtensions.TCP_HEADER);
    }
    // Picks the first available extension after currentExtension in priority order, wrapping around
    public static NetworkExtensions getNextPriorityExtension(ArrayList<NetworkExtensions> availableExtensions, int currentExtension) {
        // A code of zero or less, or one not in the list, starts the search at UDP_HEADER. For
        // example, TCP_SSL sits at index 1, so the start is 2 and the order tried is TCP_HEADER,
        // UDP_HEADER, then TCP_SSL, leaving the current code for last.
        int startIndex = 0;
        if(currentExtension > 0) {
            for(int i = 0; i < priorityList.size(); ++i) {
                if(priorityList.get(i) == currentExtension) {
                    startIndex = (i + 1) % priorityList.size();
                    break;
                }
            }
        }

        // For each code in that order, returns the first available entry carrying it.
        for(int i = 0; i < priorityList.size(); ++i) {
            currentExtension = priorityList.get(startIndex);
            for(NetworkExtensions networkExtensions: availableExtensions) {
                if(networkExtensions.getExtension() == currentExtension) {
                    return networkExtensions;
                }
            }

            startIndex = (startIndex + 1) % priorityList.size();
        }

        // Reached only when no available entry carries any listed code.
        for(int i = 0; i < availableExtensions.size() - 1; ++i) {
            if(availableExtensions.get(i).getExtension() == currentExtension) {
                return availableExtensions.get(i + 1);
            }
        }
        // The final fallback is the first entry; an empty list makes this throw
        // IndexOutOfBoundsException.
        return availableExtensions.get(0);
    }
}
