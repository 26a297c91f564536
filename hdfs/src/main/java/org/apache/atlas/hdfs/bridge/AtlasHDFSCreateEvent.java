/*
 * Event carrying the entities to create, tagged CREATE so AtlasHDFSHook turns it into an
 * entity-create notification.
 */
package org.apache.atlas.hdfs.bridge;

import org.apache.atlas.model.instance.AtlasEntity;

public class AtlasHDFSCreateEvent extends AtlasHDFSEvent {
	/**
	 * May be null or hold no entities; the hook then builds no create request.
	 */
	private final AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo;
		
	public AtlasHDFSCreateEvent(AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) {
		super(AtlasHDFSEventType.CREATE);
		this.entitiesWithExtInfo = entitiesWithExtInfo;
	}

	public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesWithExtInfo() {
		return entitiesWithExtInfo;
	}

}
