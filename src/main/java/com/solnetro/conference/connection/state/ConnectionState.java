/*
 * Names the stages of the connection, from having no internet up to being authorized.
 */
package com.solnetro.conference.connection.state;

public enum ConnectionState
{
	NO_INTERNET,
	CONNECTING,
	CONNECTED,
	AUTHENTICATING,
	AUTHORIZED
};
