/*
 * Holds one process-wide connection state, starting at NO_INTERNET, and notifies registered
 * listeners when it changes. getInstance and setConnectionState are synchronized, and listeners
 * live in a Vector so each add or remove is guarded on its own.
 */
package com.solnetro.conference.connection;

import com.solnetro.conference.connection.state.ConnectionState;
import com.solnetro.conference.connection.state.ConnectionStateListener;

import java.util.Vector;

public class Connection {

    private static Connection connection = null;
    private ConnectionState connectionState;
    private final Vector<ConnectionStateListener> listeners;


    private Connection(ConnectionState connectionState) {

        this.connectionState = connectionState;
        listeners = new Vector<>();
    }


    public static synchronized Connection getInstance() {

        if (connection == null) {
            connection = new Connection(ConnectionState.NO_INTERNET);
        }

        return connection;
    }


    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Listeners run before the field is updated, so getConnectionState still returns the old state
     * inside a callback; setting the same state again notifies no one.
     */
    public synchronized void setConnectionState(ConnectionState connectionState) {

        if (this.connectionState != connectionState) {
            for (ConnectionStateListener listener : listeners) {
                listener.onConnectionStateChange(this.connectionState, connectionState);
            }
        }

        this.connectionState = connectionState;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) {

        if (listener != null && !listeners.contains(listener)) {

            // A new listener is told the current state at once, as both old and new, unless that
            // state is CONNECTED or AUTHORIZED.
            if (connectionState != ConnectionState.CONNECTED && connectionState != ConnectionState.AUTHORIZED) {
                listener.onConnectionStateChange(connectionState, connectionState);
            }

            listeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) {
        if (listener == null) return;
        listeners.remove(listener);
    }


}
