/*
 * Base for hook events: it holds the type that AtlasHDFSHook switches on and reports the JVM's
 * user.name property as the requesting user.
 */
package org.apache.atlas.hdfs.bridge;

public abstract class AtlasHDFSEvent {
	private static final String userName = System.getProperty("user.name");
	private final AtlasHDFSEventType eventType;
	
	public enum AtlasHDFSEventType {
		CREATE, DELETE
	};
	
	AtlasHDFSEvent(AtlasHDFSEventType eventType) {
		this.eventType = eventType;
	 }
	
	AtlasHDFSEventType getEventType() {
		return eventType;
	}
	
	String getUserName() {
		return userName;
	}
	
	
}
