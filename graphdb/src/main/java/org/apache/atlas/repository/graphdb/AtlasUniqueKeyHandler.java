/*
 * Abstract contract for recording which vertex or edge holds a given unique property value, either
 * globally or scoped to a type name, and for dropping those records per value or per element id.
 */
package org.apache.atlas.repository.graphdb;

public abstract class AtlasUniqueKeyHandler {

    public abstract void addUniqueKey(String uniqueProperty, Object value, Object elementId, boolean isVertex);

    /**
     * Removal takes no element id, so a key is identified only by property, value and element
     * kind.
     */
    public abstract void removeUniqueKey(String uniqueProperty, Object value, boolean isVertex);

    public abstract void addTypeUniqueKey(String typeName, String uniqueProperty, Object value, Object elementId, boolean isVertex);

    public abstract void removeTypeUniqueKey(String typeName, String uniqueProperty, Object value, boolean isVertex);

    /**
     * Drops all keys for one element at once, without needing its property values.
     */
    public abstract void removeUniqueKeysForVertexId(Object vertexId);

    public abstract void removeUniqueKeysForEdgeId(Object edgeId);
}
