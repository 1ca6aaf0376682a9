/*
 * Holds one alert definition as a map of string attributes plus a separate custom message, the two
 * parts AlertsParser reads from and writes to XML. Typed getters and setters convert between those
 * strings and booleans or plain strings. The constants name both the XML elements and the
 * attribute keys.
 */
package com.syvetia.gomel.andy.chat.xml;

import android.util.Log;

import java.io.Serializable;
import java.util.Map;

public class Alert implements Serializable{
	//Elements
	static final String ALERTS = "alerts";
	static final String ALERT_ME_WHEN = "alertMeWhen";
	static final String CUSTOM_MESSAGE = "customMessage";
	//Attributes
	static final String VERSION = "version";	
	static final String LAST_UPDATED = "lastUpdated";
	private static final String RECURRING = "recurring";
	private static final String DISPLAY_POPUP = "displayPopup";
	private static final String PLAY_SOUND = "playSound";
	private static final String TARGET_COMMUNITY_ALIAS = "targetCommunityAlias";
	private static final String TARGET_ID = "targetId";
	private static final String TARGET_TYPE = "targetType";
	private static final String EVENT_TYPE = "eventType";
	private static final String SOUND_PATH = "soundPath";
	private static final String TARGET_IS_EXTERNAL = "targetIsExternal";
	private static final String SELECT_DEFAULT_SOUND_PATH = "selectDefaultSoundPath";

	private static final long serialVersionUID = -8248163363846469292L;
	/**
	 * Stored outside the attribute map because it is read and written as a child element, not as
	 * an attribute.
	 */
	private String customMessage;
	/**
	 * Kept by reference, so setters write straight into the map the caller passed in, and writeXml
	 * serializes every entry of it as an XML attribute.
	 */
	private final Map<String,String> attributes;
	/**
	 * Identity hash code taken at construction; AlertsParser uses it as the key when collecting
	 * alerts.
	 */
	private final int internalId;
	private static final String TAG = Alert.class.getSimpleName();

	public Alert(Map<String, String> attributes) {
		Log.d(TAG, "An alert has been created");
		this.attributes = attributes;
		this.internalId = System.identityHashCode(this);
	}

	/**
	 * Package-private so AlertsParser can write the raw attributes without going through the typed
	 * accessors.
	 */
	Map<String, String> getAttributes() {
		return attributes;
	}

	public int getInternalId() {
		return internalId;
	}

	public String getCustomMessage() {
		return customMessage;
	}
	
	public void setCustomMessage(final String customMessage) {
		this.customMessage = customMessage;
	}
	
	/**
	 * Boolean.valueOf yields true only for the text "true" in any case, so a missing key or any
	 * other value reads as false.
	 */
	public boolean isDisplayPopup() {
		return Boolean.valueOf(attributes.get(DISPLAY_POPUP));
	}

	/**
	 * Booleans are stored as "true" or "false", which the matching getter reads back unchanged.
	 */
	public void setDisplayPopup(final boolean displayPopup) {
		this.attributes.put(DISPLAY_POPUP, String.valueOf(displayPopup));
	}

	public String getEventType() {
		return attributes.get(EVENT_TYPE);
	}

	public void setEventType(final String eventType) {
		this.attributes.put(EVENT_TYPE, eventType);
	}

	public boolean isPlaySound() {
		return Boolean.valueOf(attributes.get(PLAY_SOUND));
	}

	public void setPlaySound(final boolean playSound) {
		this.attributes.put(PLAY_SOUND, String.valueOf(playSound));
	}

	public String getSoundPath() {
		return attributes.get(SOUND_PATH);
	}

	public void setSoundPath(final String soundPath) {
		this.attributes.put(SOUND_PATH, soundPath);
	}

	public boolean isRecurring() {
		return Boolean.valueOf(attributes.get(RECURRING));
	}

	public void setRecurring(final boolean recurring) {
		this.attributes.put(RECURRING, String.valueOf(recurring));
	}

	public String getTargetCommunityAlias() {
		return attributes.get(TARGET_COMMUNITY_ALIAS);
	}

	public void setTargetCommunityAlias(final String targetCommunityAlias) {
		this.attributes.put(TARGET_COMMUNITY_ALIAS, targetCommunityAlias);
	}

	public String getTargetId() {
		return attributes.get(TARGET_ID);
	}

	public void setTargetId(final String targetId) {
		this.attributes.put(TARGET_ID, targetId);
	}

	public boolean isTargetIsExternal() {
		return Boolean.valueOf(attributes.get(TARGET_IS_EXTERNAL));
	}
	
	public void setTargetIsExternal(final boolean targetIsExternal) {
		this.attributes.put(TARGET_IS_EXTERNAL, String.valueOf(targetIsExternal));
	}
	
	public String getTargetType() {
		return attributes.get(TARGET_TYPE);
	}
	
	public void setTargetType(final String targetType) {
		this.attributes.put(TARGET_TYPE, targetType);
	}

	public boolean isSelectDefaultSoundPath() {
		return Boolean.valueOf(attributes.get(SELECT_DEFAULT_SOUND_PATH));
	}
	
	public void setSelectDefaultSoundPath(final boolean selectDefaultSoundPath) {
		this.attributes.put(SELECT_DEFAULT_SOUND_PATH, String.valueOf(selectDefaultSoundPath));
	}	
}
