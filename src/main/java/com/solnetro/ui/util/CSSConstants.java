/*
 * Shared CSS style-class names, so controllers reference one constant instead of repeating string
 * literals. A name only styles a node if a loaded stylesheet defines a matching class selector, so
 * renaming a value here also means renaming that selector.
 */
package com.solnetro.ui.util;

public class CSSConstants {

    public static final String RADIO_BUTTON_STYLE = "radiob";
    public static final String COMBO_BOX_STYLE = "ComboBox";

    /**
     * Each navigation button has a plain class and a separate pressed class; the code toggling
     * selection swaps between these pairs.
     */
    public static final String HOME_BUTTON_STYLE = "homeButton";
    public static final String MEETING_BUTTON_STYLE = "meetingButton";
    public static final String MEETING_BUTTON_PRESSED_STYLE = "meetingButtonPressed";
    public static final String CHATS_BUTTON_STYLE = "chatsButton";
    public static final String HOME_BUTTON_PRESSED_STYLE = "homeButtonPressed";
    public static final String CHATS_BUTTON_PRESSED_STYLE = "chatsButtonPressed";

    public static final String SCROLL_PANE_STYLE = "scrollPaneMeetPage";
    public static final String MIC_OFF = "mic-off";
    public static final String MIC_ON = "mic-on";
    public static final String VID_CAM_OFF = "vid-cam-off";
    public static final String VID_CAM_ON = "vid-cam-on";
    public static final String MORE_BUTTON = "more-button";
    public static final String POPUP_BUTTON = "popupButton";

    public static final String GENERAL_TEXT_FIELD = "general-text-field";
}
