package com.solnetro.conference.configuration;

/**
 * Build settings. DEV needs no host name lookup for the default signaling address.
 */
public final class XmlConstants {
    /**
     * These are fixed per build: switching mode or server means changing these lines and
     * rebuilding.
     */
    public static final AppModeConfig APPLICATION_MODE = AppModeConfig.PRODUCTION;
    public static final ServerConfig APPLICATION_DOMAIN = ServerConfig.DEV;
    // Set by InitializeConfigurations from the mode.
    public static String APPLICATION_NAME = "KloudTalk";

    private XmlConstants() {
    }
}
