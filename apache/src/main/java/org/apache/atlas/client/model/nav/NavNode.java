/*
 * Holds one node of Navigator-form lineage as an id, its NavEntity, and lists of child ids grouped
 * under relation names, and maps it to JSON with Jackson through public accessors, leaving out
 * null fields. The children map is keyed by strings, so callers use a RelationType's toString,
 * such as "DATA_FLOW", as the key.
 */
package org.apache.atlas.client.model.nav;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A node of Navigator-form lineage: the id (the Atlas guid), its entity, and the ids of its
 * children by relation type (PARENT_CHILD for columns of a table or sub-operations of an
 * operation, DATA_FLOW for lineage).
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class NavNode implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum RelationType { PARENT_CHILD, DATA_FLOW }

    private String                    id;
    private NavEntity                 entity;
    /**
     * Starts empty rather than null so callers can put into getChildren() directly; the getter
     * returns this map itself, so changes made through it reach this node.
     */
    private Map<String, List<String>> children = new HashMap<>();

    public NavNode() {
    }

    public NavNode(String id, NavEntity entity) {
        this.id     = id;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public NavEntity getEntity() {
        return entity;
    }

    public void setEntity(NavEntity entity) {
        this.entity = entity;
    }

    public Map<String, List<String>> getChildren() {
        return children;
    }

    public void setChildren(Map<String, List<String>> children) {
        this.children = children;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NavNode that = (NavNode) o;
        // Equal nodes need equal ids, equal entities and equal children maps, with each child list
        // compared in order.
        return Objects.equals(id, that.id) && Objects.equals(entity, that.entity) && Objects.equals(children, that.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, entity, children);
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for a missing entity, and the replace pushes each of the
        // entity's lines four more spaces in: "\n    identity: g1" becomes "\n        identity:
        // g1".
        return "NavNode {\n    id: " + id + "\n    entity: " + String.valueOf(entity).replace("\n", "\n    ") + "\n    children: " + children + "\n}";
    }
}
