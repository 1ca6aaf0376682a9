package com.pelrara.sametime.core.constants;

/**
 * The kinds of meeting an invitation is for.
 */
public class MeetingTypes {

	/** A text chat among several users (a place). */
	public static final int ST_CHAT_MEETING = 1;
}
