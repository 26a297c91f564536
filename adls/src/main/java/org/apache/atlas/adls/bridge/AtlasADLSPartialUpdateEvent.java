/*
 * Rename-style partial update that pairs an object id for the old entity, found by its type and
 * old qualified name, with the new entity state.
 */
package org.apache.atlas.adls.bridge;

import java.util.Collections;

import org.apache.atlas.adls.bridge.models.AtlasADLSEntity;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;

public class AtlasADLSPartialUpdateEvent extends AtlasADLSEvent {

	private static final String PROPERTY_QUALIFIED_NAME = "qualifiedName";
	
	private final AtlasEntity.AtlasEntityWithExtInfo entityExtInfo;
    private final AtlasObjectId oldObjectId;

    public AtlasADLSPartialUpdateEvent(AtlasADLSEntity oldAtlasADLSEntity, AtlasADLSEntity newAtlasADLSEntity) {
        super(AtlasADLSEventType.PARTIAL_UPDATE);

        // Relationship attributes are cleared on a new AtlasEntity built from the new entity, so
        // the update carries none.
        AtlasEntity renamedEntityForPartialUpdate = new AtlasEntity(newAtlasADLSEntity.getEntity());
        renamedEntityForPartialUpdate.setRelationshipAttributes(null);
        entityExtInfo = new AtlasEntity.AtlasEntityWithExtInfo(renamedEntityForPartialUpdate);

        // The old qualified name is the lookup key, and the type name also comes from the old
        // entity.
        String qualifiedName = oldAtlasADLSEntity.getQualifiedName();
        oldObjectId = new AtlasObjectId(oldAtlasADLSEntity.getEntity().getTypeName(),
				Collections.singletonMap(PROPERTY_QUALIFIED_NAME, qualifiedName));
    }

	public AtlasObjectId getOldObjectId() {
		return oldObjectId;
	}

	public AtlasEntity.AtlasEntityWithExtInfo getEntityExtInfo() {
		return entityExtInfo;
	}

}
