/*
 * Keeps, in one lazily created shared instance, the conference running now and one that was
 * disconnected, and tells registered listeners when a meeting starts or stops. Setting a non-null
 * running conference fires onMeetingStart on every listener, while setting null or calling
 * setStopped fires onMeetingStop. Stop and leave requests for the running conference go out
 * through the shared MessageBuilder.
 */
package com.solnetro.conference.current.running;

import com.solnetro.conference.Conference;
import com.solnetro.conference.connection.signaling.MessageBuilder;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunningConferenceManager
{
	private Logger logger = LoggerFactory.getLogger(RunningConferenceManager.class.getName());
	private static RunningConferenceManager instance = null;
	private final List<RunningConferenceListener> listenerList;

	private Conference runningConference;
	private Conference disconnectedConference;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized RunningConferenceManager getInstance()
	{
		if(instance == null)
		{
			instance = new RunningConferenceManager();
		}

		return instance;
	}

	private RunningConferenceManager()
	{
		listenerList = new LinkedList<>();

		runningConference = null;
		disconnectedConference = null;
	}

	public synchronized void register(RunningConferenceListener listener)
	{
		if(listener == null)
			return;

		listenerList.add(listener);

		// A listener added while a conference is running gets onMeetingStart at once, so it starts
		// in step with the current meeting.
		if(isConferenceRunning() == true)
			listener.onMeetingStart();
	}

	public synchronized void unRegister(RunningConferenceListener listener)
	{
		if(listener == null)
			return;

		listenerList.remove(listener);
	}

	public Conference getRunningConference()
	{
		return runningConference;
	}

	/**
	 * Any non-null conference fires onMeetingStart, even one not yet started, although
	 * isConferenceRunning still reports false for it.
	 */
	public void setRunningConference(Conference conference)
	{
		runningConference = conference;

		if(runningConference == null)
		{
			for(RunningConferenceListener listener : listenerList)
				listener.onMeetingStop();
		}
		else
		{
			for(RunningConferenceListener listener : listenerList)
				listener.onMeetingStart();
		}
	}

	public Conference getDisconnectedConference() {
		return disconnectedConference;
	}

	public void setDisconnectedConference(Conference disconnectedConference) {
		this.disconnectedConference = disconnectedConference;
	}

	/**
	 * Notifies a stop without clearing runningConference, so getRunningConference still returns it
	 * afterwards.
	 */
	public void setStopped()
	{
		for(RunningConferenceListener listener : listenerList)
			listener.onMeetingStop();
	}

	public boolean isConferenceRunning()
	{
		return runningConference != null && runningConference.isStarted() == true;
	}

	public boolean isDisconnectedConference()
	{
		return disconnectedConference != null;
	}

	public void stopConference()
	{
		if(isConferenceRunning() == false)
			return;

		// 6: stop meeting request
		MessageBuilder.getInstance().sendMeetingRequest(6, "Stop Meeting", getRunningConference());
	}

	/**
	 * Unlike stopConference, this sends the request whenever a conference is set, whether it has
	 * started or not.
	 */
	public void leaveConference()
	{
		logger.debug("Leaving conference");
		if(getInstance().getRunningConference() == null)
			return;

		// 7: leave meeting request
		MessageBuilder.getInstance().sendMeetingRequest(7, "Leave Meeting", getRunningConference());
	}

}
