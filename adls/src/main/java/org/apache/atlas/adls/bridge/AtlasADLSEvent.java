/*
 * Base for ADLS bridge events: keeps the kind tag that ADLSHook switches on, and a user name read
 * once from the JVM user.name property and shared by every event.
 */
package org.apache.atlas.adls.bridge;

public abstract class AtlasADLSEvent {

	private static final String userName = System.getProperty("user.name");
	
	public enum AtlasADLSEventType {
		CREATE, UPDATE, PARTIAL_UPDATE, DELETE
	}

	private final AtlasADLSEventType eventType;

    AtlasADLSEvent(AtlasADLSEventType eventType) {
		this.eventType = eventType;
	}

	AtlasADLSEventType getEventType() {
		return eventType;
	}

	String getUserName() {
    	return userName;
    }
}
