/*
 * Create event holding the entities to register in Atlas; ADLSHook sends them as one create
 * request when the list is non-empty.
 */
package org.apache.atlas.adls.bridge;

import org.apache.atlas.model.instance.AtlasEntity;

public class AtlasADLSCreateEvent extends AtlasADLSEvent {
	
	private final AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo;

	public AtlasADLSCreateEvent(AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) {
		super(AtlasADLSEventType.CREATE);
		this.entitiesWithExtInfo = entitiesWithExtInfo;
	}

	public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesWithExtInfo() {
		return entitiesWithExtInfo;
	}

}
