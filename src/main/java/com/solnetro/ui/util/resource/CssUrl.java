/*
 * Classpath paths of the UI stylesheets, each already starting with the slash that
 * Resource.getResourceURI would otherwise add.
 */
package com.solnetro.ui.util.resource;

public class CssUrl {
    public final static String START_MEETING_FLOW = "/css/startMeetingFlow.css";
    public final static String SETTINGS_BUTTON = "/css/settingsButton.css";
    public final static String POP_UP_BUTTON = "/css/popUpButton.css";
    public final static String TOP_ROOT_HBOX = "/css/topRootHbox.css";
    public final static String HOME_BUTTON = "/css/homeButton.css";
    public final static String MEETINGS_BUTTON = "/css/meetingsButton.css";
    public final static String SWITCH_STYLE = "/css/switchStyle.css";

}
