/*
 * Plain value holder for one alert's settings. alertId and userId are fixed at construction, while
 * the timing, note and three int flags can be changed through setters. No validation or conversion
 * is done on any value.
 */
package com.syvetia.gomel.andy.chat.xml;

import java.io.Serializable;

public class AlertProperties implements Serializable {
	
	private static final long serialVersionUID = -8464692928248163363L;
	
	/**
	 * Both final, so an instance always refers to the same alert and user.
	 */
	private final int alertId;
	private final String userId;
	private int alertWhen;
	private String note;
	/**
	 * Recurring, notification and sound flags are kept as ints here, unlike the string-valued
	 * booleans in Alert.
	 */
	private int recurring;
	private int displayNotification;
	private int playSoundVibrate;

	public AlertProperties(final int alertId, final String userId, final int alertWhen,
	                       final String note, final int recurring, final int displayNotification, final int playSoundVibrate) {
		this.alertId = alertId;
		this.userId = userId;
		this.alertWhen = alertWhen;
		this.note = note;
		this.recurring = recurring;
		this.displayNotification = displayNotification;
		this.playSoundVibrate = playSoundVibrate;
	}

	public int getAlertId() {
		return alertId;
	}

	public String getUserId() {
		return userId;
	}

	public int getAlertWhen() {
		return alertWhen;
	}

	public String getNote() {
		return note;
	}

	public int getRecurring() {
		return recurring;
	}

	public int getDisplayNotification() {
		return displayNotification;
	}

	public int getPlaySoundVibrate() {
		return playSoundVibrate;
	}

	public void setAlertWhen(int alertWhen) {
		this.alertWhen = alertWhen;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setRecurring(int recurring) {
		this.recurring = recurring;
	}

	public void setDisplayNotification(int displayNotification) {
		this.displayNotification = displayNotification;
	}

	public void setPlaySoundVibrate(int playSoundVibrate) {
		this.playSoundVibrate = playSoundVibrate;
	}
}
