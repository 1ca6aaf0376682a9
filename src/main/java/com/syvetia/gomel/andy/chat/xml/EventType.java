/*
 * Maps event-type strings to constants ignoring case. getValue returns OTHER for null or unmatched
 * input, and OTHER itself never matches because its name is null.
 */
package com.syvetia.gomel.andy.chat.xml;

public enum EventType {
	AVAILABLE("available"), 
	UNAVAILABLE("unavailable"), 
	OFFLINE("offline"),
	OTHER(null);

	private final String name;

	private EventType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static EventType getValue(String source) {
		for (EventType eventType : values()) {
			if (eventType.name != null && eventType.name.equalsIgnoreCase(source)) {
				return eventType;
			}
		}
		return OTHER;
	}
}
