/*
 * Event carrying the object ids of entities to delete, tagged DELETE so AtlasHDFSHook turns a
 * non-empty id list into one delete request.
 */
package org.apache.atlas.hdfs.bridge;

import java.util.List;

import org.apache.atlas.model.instance.AtlasObjectId;

public class AtlasHDFSDeleteEvent extends AtlasHDFSEvent {
	
	private final List<AtlasObjectId> entiObjectIds;
	
	public AtlasHDFSDeleteEvent(List<AtlasObjectId> entiObjectIds) {
		super(AtlasHDFSEventType.DELETE);
		this.entiObjectIds = entiObjectIds;
	}

	public List<AtlasObjectId> getEntiObjectIds() {
		return entiObjectIds;
	}
}
