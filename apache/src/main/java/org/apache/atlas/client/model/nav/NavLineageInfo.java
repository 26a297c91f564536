/*
 * Builds and holds a lineage graph as a flat list of nodes and fills it from an Atlas lineage
 * result. transform makes one node per entity header, creating it or updating an existing node
 * with the same guid. Columns are attached to their table nodes, and column-lineage entries to
 * their operation nodes, through PARENT_CHILD child lists. Each relation then becomes a DATA_FLOW
 * child edge, and table-operation pairs also record input and output qualified names on the
 * operation. Lookups scan the node list, and JSON and XML binding goes through the public getters
 * and setters only.
 */
package org.apache.atlas.client.model.nav;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.atlas.client.AtlasConstants;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.lineage.AtlasLineageInfo;

@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class NavLineageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Guid of the entity the lineage was requested for; transform never sets it, so callers fill
     * it separately.
     */
    private String baseEntityGuid;

    /**
     * Starts empty so addNode and transform can append without a setter call; both lookups scan it
     * in order, so their cost is linear and they return the first match when ids or names repeat.
     */
    private List<NavNode> nodes = new ArrayList<>();

    public String getBaseEntityGuid() {
        return baseEntityGuid;
    }

    public void setBaseEntityGuid(String baseEntityGuid) {
        this.baseEntityGuid = baseEntityGuid;
    }

    public List<NavNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<NavNode> nodes) {
        this.nodes = nodes;
    }

    /**
     * Appends without checking for an existing node with the same id; transform calls it only
     * after getNode found none.
     */
    public void addNode(NavNode node) {
        nodes.add(node);
    }

    /**
     * Returns the first node whose id equals the argument, or null; every stored node needs a
     * non-null id, because equals is called on the node's id rather than on the argument.
     */
    public NavNode getNode(String id) {
        for (NavNode node : nodes) {
            if (node.getId().equals(id)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Every node's entity and its qualified name must be non-null, or the scan throws
     * NullPointerException before it reaches later nodes.
     */
    public NavNode getNodeByQualifiedName(String qualifiedName) {
        for (NavNode node : nodes) {
            if (node.getEntity().getQualifiedName().equals(qualifiedName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Transform Atlas lineage to Navigator format. Merge qualified name / identity, hierarchy information and lineage information.
     *
     * @param atlasLineageInfo
     */
    public synchronized void transform(AtlasLineageInfo atlasLineageInfo) {
        // Only the node list of this object changes; the Atlas result's map and set are read as
        // they are.
        Map<String, AtlasEntityHeader> guidEntityMap = atlasLineageInfo.getGuidEntityMap();
        Set<AtlasLineageInfo.LineageRelation> relations = atlasLineageInfo.getRelations();

        /** Transform entities to Navigator nodes **/

        // Tables and processes first, so that their columns and column lineages find their parent node
        List<AtlasEntityHeader> entityHeaders = new ArrayList<>(guidEntityMap.values());
        // Boolean key: false sorts before true, so headers whose type name does not start with the
        // column type constant come first; List.sort is stable, so the map's iteration order is
        // kept within each group.
        entityHeaders.sort(Comparator.comparing(header -> header.getTypeName().startsWith(AtlasConstants.ATLAS_TYPE_HIVE_COLUMN)));

        for (AtlasEntityHeader entityHeader : entityHeaders) {
            String guid = entityHeader.getGuid();
            // A node already present for this guid, from an earlier transform call, is updated in
            // place instead of duplicated.
            NavNode navNode = getNode(guid);
            NavEntity navEntity = null;
            if (navNode != null) {
                navEntity = navNode.getEntity();
            }

            String typeName = entityHeader.getTypeName();
            AtlasEntity.Status status = entityHeader.getStatus();
            String displayText = entityHeader.getDisplayText();
            String qualifiedName = (String) entityHeader.getAttribute(AtlasConstants.KEY_QUALIFIEDNAME);
            Integer position = (Integer) entityHeader.getAttribute(AtlasConstants.KEY_POSITION);
            String name = (String) entityHeader.getAttribute(AtlasConstants.KEY_NAME);

            // Example: a 60-character name keeps its first 52 characters plus three dots, giving
            // 55; a name of exactly 55 characters is kept whole.
            if (name != null && name.length() > 55) {
                // Truncate long names
                name = name.substring(0, 52) + "...";
            }

            if (navEntity == null) {
                navEntity = new NavEntity(name, guid, qualifiedName);
            } else {
                navEntity.setOriginalName(name);
                navEntity.setIdentity(guid);
                navEntity.setQualifiedName(qualifiedName);
            }
            navEntity.setOriginalDescription(displayText);
            navEntity.setPosition(position);

            // The flag is only ever set and never cleared, so a reused node stays marked deleted
            // even if a later header is active.
            if (AtlasEntity.Status.DELETED.equals(status)) {
                navEntity.setDeleted(Boolean.TRUE);
            }

            if (AtlasConstants.ATLAS_TYPE_HIVE_TABLE.equals(typeName)) {
                navEntity.setSourceType(NavEntity.SourceType.HIVE);
                navEntity.setType(NavEntity.EntityType.TABLE);
            }

            if (AtlasConstants.ATLAS_TYPE_HIVE_COLUMN.equals(typeName)) {
                navEntity.setSourceType(NavEntity.SourceType.HIVE);
                navEntity.setType(NavEntity.EntityType.FIELD);

                Object table = entityHeader.getAttribute(AtlasConstants.KEY_TABLE);
                NavNode tableNode;

                // A parent found by map guid or derived name links only if its node already exists
                if (table instanceof Map) {
                    // Table given as an object id
                    String tableGuid = (String) ((Map) table).get(AtlasConstants.KEY_GUID);
                    tableNode = getNode(tableGuid);
                } else {
                    // Derive the table qualified name from the column qualified name
                    String[] splits = qualifiedName.split("@");
                    // Precondition: the qualified name holds an '@' with at least two
                    // dot-separated parts before it, or the indexing throws. Example:
                    // db.orders.amount@prod splits into db, orders and amount and yields
                    // db.orders@prod.
                    String[] columnSplits = splits[0].split("\\.");
                    String tableQualifiedName = columnSplits[0] + "." + columnSplits[1] + "@" + splits[1];

                    tableNode = getNodeByQualifiedName(tableQualifiedName);
                }

                if (tableNode != null) {
                    // Children are grouped by relation type name; the PARENT_CHILD list is created
                    // on first use and kept free of duplicate guids, so running transform again
                    // does not list a column twice.
                    List<String> children = tableNode.getChildren().get(NavNode.RelationType.PARENT_CHILD.toString());
                    if (children == null) {
                        children = new ArrayList<>();
                        tableNode.getChildren().put(NavNode.RelationType.PARENT_CHILD.toString(), children);
                    }
                    if (!children.contains(guid)) {
                        children.add(guid);
                    }
                    // Set only when a parent node is found; otherwise the column stays without a
                    // parent id.
                    navEntity.setFirstClassParentId(tableNode.getId());
                }
            }

            if (AtlasConstants.ATLAS_TYPE_HIVE_PROCESS.equals(typeName)) {
                navEntity.setSourceType(NavEntity.SourceType.HIVE);
                navEntity.setType(NavEntity.EntityType.OPERATION);
            }

            if (AtlasConstants.ATLAS_TYPE_HIVE_COLUMN_LINEAGE.equals(typeName)) {
                navEntity.setSourceType(NavEntity.SourceType.HIVE);
                navEntity.setType(NavEntity.EntityType.SUB_OPERATION);

                Object query = entityHeader.getAttribute(AtlasConstants.KEY_QUERY);
                NavNode operationNode;

                if (query instanceof Map) {
                    // Operation given as an object id
                    String operationGuid = (String) ((Map) query).get(AtlasConstants.KEY_GUID);
                    operationNode = getNode(operationGuid);
                } else {
                    // Derive the operation qualified name from the column lineage qualified name
                    String operationQualifiedName = qualifiedName.substring(0, qualifiedName.lastIndexOf(":"));
                    operationNode = getNodeByQualifiedName(operationQualifiedName);
                }

                if (operationNode != null) {
                    List<String> children = operationNode.getChildren().get(NavNode.RelationType.PARENT_CHILD.toString());
                    if (children == null) {
                        children = new ArrayList<>();
                        operationNode.getChildren().put(NavNode.RelationType.PARENT_CHILD.toString(), children);
                    }
                    if (!children.contains(guid)) {
                        children.add(guid);
                    }
                    // Mirrors the column case: the operation lists this guid under PARENT_CHILD
                    // and the entry points back to the operation.
                    navEntity.setFirstClassParentId(operationNode.getId());
                }
            }

            // New nodes are added only after all their fields are set, so a later header in the
            // loop can find this one as a parent.
            if (navNode == null) {
                navNode = new NavNode(guid, navEntity);
                this.addNode(navNode);
            }
        }

        /** Transform relations to lineage of Navigator nodes **/

        for (AtlasLineageInfo.LineageRelation relation : relations) {
            // Both endpoints must already be nodes, which holds when each relation guid is a key
            // of the entity map; a missing node makes the checks below throw NullPointerException.
            NavNode fromEntityNode = getNode(relation.getFromEntityId());
            NavNode toEntityNode = getNode(relation.getToEntityId());

            // Add input dependency to operations
            if (NavEntity.EntityType.TABLE.equals(fromEntityNode.getEntity().getType()) && NavEntity.EntityType.OPERATION.equals(toEntityNode.getEntity().getType())) {
                // Only table-to-operation pairs add input names; other pairs, such as column-level
                // ones, still get a DATA_FLOW child below but no input or output name.
                toEntityNode.getEntity().addInput(fromEntityNode.getEntity().getQualifiedName());
            }

            // Add output dependency to operations
            if (NavEntity.EntityType.OPERATION.equals(fromEntityNode.getEntity().getType()) && NavEntity.EntityType.TABLE.equals(toEntityNode.getEntity().getType())) {
                fromEntityNode.getEntity().addOutput(toEntityNode.getEntity().getQualifiedName());
            }

            // Every relation, whatever its types, becomes a DATA_FLOW child of its source node,
            // with duplicate target ids skipped.
            List<String> children = fromEntityNode.getChildren().get(NavNode.RelationType.DATA_FLOW.toString());
            if (children == null) {
                children = new ArrayList<>();
                fromEntityNode.getChildren().put(NavNode.RelationType.DATA_FLOW.toString(), children);
            }
            if (!children.contains(toEntityNode.getId())) {
                children.add(toEntityNode.getId());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NavLineageInfo that = (NavLineageInfo) o;
        // Nodes are compared as an ordered list, so the same nodes in a different order are not
        // equal; hashCode uses the same two fields to stay consistent.
        return Objects.equals(baseEntityGuid, that.baseEntityGuid) &&
                Objects.equals(nodes, that.nodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseEntityGuid, nodes);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NavLineageInfo {");

        sb.append("    baseEntityGuid: ").append(toIndentedString(baseEntityGuid)).append("\n");
        sb.append("    nodes: ").append(toIndentedString(nodes)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    protected String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Example: "a\nb" becomes "a\n    b".
        return o.toString().replace("\n", "\n    ");
    }

}
