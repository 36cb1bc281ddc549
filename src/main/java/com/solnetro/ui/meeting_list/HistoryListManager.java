/*
 * Lazily created singleton that holds the meeting id and scene type the history screens share.
 * HistoryPage writes the scene type whenever the tab changes and resets the id to "-1", which is
 * also its starting value.
 */
package com.solnetro.ui.meeting_list;

public class HistoryListManager
{
    private static HistoryListManager instance = null;
    private String meetingId;
    private MeetingSceneType meetingSceneType;
    
    public static synchronized HistoryListManager getInstance()
    {
        if(instance == null)
        {
            instance = new HistoryListManager();
        }
        return instance;
    }
    
    private HistoryListManager()
    {
        meetingId = "-1";
    }
    
    public String getMeetingId()
    {
        return meetingId;
    }
    
    public void setMeetingId(String meetingId)
    {
        this.meetingId = meetingId;
    }

    public MeetingSceneType getMeetingSceneType()
    {
        return meetingSceneType;
    }

    public void setMeetingSceneType(MeetingSceneType meetingSceneType)
    {
        this.meetingSceneType = meetingSceneType;
    }
}
