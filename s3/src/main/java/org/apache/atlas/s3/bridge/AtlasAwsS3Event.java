package org.apache.atlas.s3.bridge;

/**
 * Base for all AWS S3 events; the event type chooses which publish path AwsS3Hook uses.
 */
public abstract class AtlasAwsS3Event {

	/**
	 * Read once per JVM, so every event reports the process user.
	 */
	private static final String userName = System.getProperty("user.name");

	public enum AtlasAwsS3EventType {
		CREATE, DELETE
	}

	private final AtlasAwsS3EventType eventType;

	AtlasAwsS3Event(AtlasAwsS3EventType eventType) {
		this.eventType = eventType;
	}

	AtlasAwsS3EventType getEventType() {
		return eventType;
	}

	String getUserName() {
		return userName;
	}
}
