/*
 * Enum mapping bridge constants to Atlas entity type names, here hdfs_process.
 */
package org.apache.atlas.hdfs.bridge;

public enum HDFSDataTypes {
	HDFS_PROCESS("hdfs_process");

	private final String entityType;

	public String getEntityType() {
		return entityType;
	}

	HDFSDataTypes(String entityType) {
		this.entityType = entityType;
	}
}
