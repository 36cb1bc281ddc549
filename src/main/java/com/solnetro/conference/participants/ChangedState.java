/*
 * Gives each kind of participant state change a fixed numeric id.
 */
package com.solnetro.conference.participants;

public enum ChangedState
{
	AUDIO(1),
	VIDEO(2),
	DISPLAY_NAME(3),
	REACTION(4),
	PROFILE_PICTURE(5),
	SCREEN_SHARE(6);

	private int id;

	ChangedState(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Searches the values in order; an unknown id returns null rather than throwing.
	 */
	public static ChangedState getCode(int id)
	{
		for(ChangedState stateCode : values())
		{
			if(stateCode.id == id)
				return stateCode;
		}

		return null;
	}
}
