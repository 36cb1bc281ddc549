/*
 * Classpath paths of the UI images, icons and the loading animation.
 */
package com.solnetro.ui.util.resource;

public class ImageUrl {
    /**
     * Some of these paths lack a leading slash; Resource.getResourceURI adds one, so both forms
     * resolve from the classpath root there, but a direct Class.getResource call would resolve
     * slashless ones relative to the calling class's package.
     */
    public final static String ICON_IMAGE =  "images/icon/other/logo@3x.png";
    public final static String LOADING_GIF = "images/icon/other/loading.gif";

    public final static String TICK_MARK_TINY = "images/icon/tick-mark/tick-mark-logo-tiny.png";
     public final static String CROSS_MARK_TINY = "images/icon/tick-mark/cross.png";

    public final static String PERSON = "images/icon/other/person.png";


    public final static String IMG_PERSON_MEETING ="/images/icon/participant/imgPersonMeeting.png";

    public final static String CALENDAR_BG_3X = "/images/icon/calendar/calendar_bg@3x.png";

    public static final String ILLUSTRATION_3X = "/images/icon/slides/illustration@3x.png";
    public final static String SCHEDULE_MEETING_3X = "/images/icon/other/schedule_meeting@3x.png";

    public final static String JOIN_MEETING_3X = "/images/icon/other/join_meeting@3x.png";

}
