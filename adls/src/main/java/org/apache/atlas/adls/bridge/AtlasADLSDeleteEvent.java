/*
 * Delete event that identifies one entity by type name and qualified name rather than by GUID, for
 * ADLSHook to send as a delete request.
 */
package org.apache.atlas.adls.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.adls.bridge.models.AtlasADLSEntity;
import org.apache.atlas.model.instance.AtlasObjectId;

public class AtlasADLSDeleteEvent extends AtlasADLSEvent {
    private static final String PROPERTY_QUALIFIED_NAME = "qualifiedName";

    private final List<AtlasObjectId> deletedObjectId = new ArrayList<>();

    public AtlasADLSDeleteEvent(AtlasADLSEntity entity) {
        super(AtlasADLSEventType.DELETE);
        String qualifiedName = entity.getQualifiedName();
		// Only the type name is taken from the wrapped Atlas entity; the qualified name comes from
		// the wrapper.
		deletedObjectId.add(new AtlasObjectId(entity.getEntity().getTypeName(), Collections.singletonMap(PROPERTY_QUALIFIED_NAME, qualifiedName)));
    }

    public List<AtlasObjectId> getObjectIdsForDeletion() {
        return deletedObjectId;
    }
}
