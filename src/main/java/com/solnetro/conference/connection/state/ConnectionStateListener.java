/*
 * Callback that receives the previous and the new connection state when the state changes.
 */
package com.solnetro.conference.connection.state;

public interface ConnectionStateListener
{
	void onConnectionStateChange(ConnectionState oldState, ConnectionState newState);
}
