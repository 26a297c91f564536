/*
 * A DELETE event that names exactly one entity, as a one-element list of object ids.
 */
package org.apache.atlas.s3.bridge;

import java.util.Collections;
import java.util.List;

import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3Entity;

public class AtlasAwsS3DeleteEvent extends AtlasAwsS3Event {

	private final List<AtlasObjectId> deletedObjectIds;

	public AtlasAwsS3DeleteEvent(AtlasAwsS3Entity entity) {
		super(AtlasAwsS3EventType.DELETE);
		// The id is built from the entity's type and its qualifiedName as the unique attribute,
		// with no guid. The list from singletonList cannot be changed.
		deletedObjectIds = Collections.singletonList(new AtlasObjectId(entity.getAtlasEntity().getTypeName(),
				Collections.singletonMap(AtlasAwsS3Entity.PROPERTY_QUALIFIED_NAME, entity.getQualifiedName())));
	}

	public List<AtlasObjectId> getObjectIdsForDeletion() {
		return deletedObjectIds;
	}
}
