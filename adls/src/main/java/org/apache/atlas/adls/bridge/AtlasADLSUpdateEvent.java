/*
 * Update event holding full entity states; ADLSHook sends them as one update request when the
 * container holds at least one entity.
 */
package org.apache.atlas.adls.bridge;

import org.apache.atlas.model.instance.AtlasEntity;

public class AtlasADLSUpdateEvent extends AtlasADLSEvent {
	
	private final AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo;

	public AtlasADLSUpdateEvent(AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) {
		super(AtlasADLSEventType.UPDATE);
		this.entitiesWithExtInfo = entitiesWithExtInfo;
	}

	public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesWithExtInfo() {
		return entitiesWithExtInfo;
	}
}
