/*
 * Sets up a started conference whose media extension points at a UDP socket on the loopback
 * address, so tests can receive what the client sends to its media server. The constructor parses
 * the extension, marks the conference started, starts media and registers it as the running
 * conference. close clears that static state and then closes the socket, so the class is meant for
 * try-with-resources.
 */
package com.solnetro.conference;

import com.solnetro.conference.current.running.RunningConferenceManager;
import com.solnetro.network.util.NetworkExtensions;
import com.solnetro.network.util.NetworkMonitorThread;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;

/** A running conference whose media goes to a local socket standing in for the media server. */
public class LocalMeeting implements AutoCloseable {
    public final DatagramSocket mediaServer;

    public LocalMeeting() throws Exception {
        NetworkMonitorThread.getInstance();
        // Port 0 lets the OS pick a free port; it is read back with getLocalPort when the media
        // extension is built.
        mediaServer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A receive gives up after 5000 ms with a SocketTimeoutException instead of blocking a
        // test forever.
        mediaServer.setSoTimeout(5000);
        Conference conference = new Conference();
        conference.parseMediaExtensions(new JSONArray().put(new JSONObject().put("mExt", NetworkExtensions.UDP_HEADER)
                .put("medIP", "127.0.0.1").put("medPort", mediaServer.getLocalPort())));
        conference.setStartedAt(System.currentTimeMillis() - 1000);
        conference.setStarted(true);
        conference.startMedia();
        RunningConferenceManager.getInstance().setRunningConference(conference);
    }

    @Override
    public void close() {
        // Application.mediamanager is static, so it is shut down and set to null here to keep it
        // from carrying over into the next test.
        Application.mediamanager.shutDown();
        Application.mediamanager = null;
        RunningConferenceManager.getInstance().setRunningConference(null);
        mediaServer.close();
    }
}
