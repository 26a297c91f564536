/*
 * Carries the entities of a CREATE event; the type is fixed in the constructor. The event keeps
 * the caller's object, not a copy, so later changes to it show here.
 */
package org.apache.atlas.s3.bridge;

import org.apache.atlas.model.instance.AtlasEntity;

public class AtlasAwsS3CreateEvent extends AtlasAwsS3Event {

	private final AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo;

	public AtlasAwsS3CreateEvent(AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo) {
		super(AtlasAwsS3EventType.CREATE);
		this.entitiesWithExtInfo = entitiesWithExtInfo;
	}

	public AtlasEntity.AtlasEntitiesWithExtInfo getEntitiesWithExtInfo() {
		return entitiesWithExtInfo;
	}
}
