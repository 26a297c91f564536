/*
 * Builds a GUID-to-header map in which a column and a column lineage come before their table and
 * process, runs NavLineageInfo.transform on it with no relations, and checks that each child and
 * its parent are linked both ways. The LinkedHashMap keeps insertion order, so iterating the map
 * yields c1 and l1 before t1 and p1. The process header has a null name, and the test checks that
 * it is still taken.
 */
package org.apache.atlas.client.model.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.junit.jupiter.api.Test;

class NavLineageInfoTest {

    /**
     * Gives the header its GUID and sets the qualifiedName and name attributes. It registers the
     * header under that GUID and returns it, so a caller can add further attributes.
     */
    static AtlasEntityHeader header(Map<String, AtlasEntityHeader> headers, String typeName, String guid, String qualifiedName, String name) {
        AtlasEntityHeader header = new AtlasEntityHeader(typeName);
        header.setGuid(guid);
        header.setAttribute("qualifiedName", qualifiedName);
        header.setAttribute("name", name);
        headers.put(guid, header);
        return header;
    }

    @Test
    void columnsAndColumnLineagesSeenBeforeTheirParentsAreLinkedAndNamelessHeadersAreTaken() {
        Map<String, AtlasEntityHeader> headers = new LinkedHashMap<>();
        // The table attribute is a map holding the guid t1, which is the only reference from the
        // column to its table.
        header(headers, "hive_column", "c1", "sales.orders.id@cm", "id").setAttribute("table", Collections.singletonMap("guid", "t1"));
        // Its qualified name begins with query1@cm, the process's qualified name, before the
        // colon; that prefix is the only shown tie between l1 and p1.
        header(headers, "hive_column_lineage", "l1", "query1@cm:sales.report.id", "query1@cm:sales.report.id");
        header(headers, "hive_process", "p1", "query1@cm", null);
        header(headers, "hive_table", "t1", "sales.orders@cm", "orders");

        AtlasLineageInfo atlasLineageInfo = new AtlasLineageInfo();
        atlasLineageInfo.setGuidEntityMap(headers);
        // With an empty relation set, every link checked below must come from the headers alone.
        atlasLineageInfo.setRelations(Collections.emptySet());
        NavLineageInfo info = new NavLineageInfo();
        info.transform(atlasLineageInfo);

        // Children are grouped under the string form of the relation type, so the lookups use that
        // string as the key.
        String parentChild = NavNode.RelationType.PARENT_CHILD.toString();
        assertEquals("t1", info.getNode("c1").getEntity().getFirstClassParentId());
        assertEquals(Collections.singletonList("c1"), info.getNode("t1").getChildren().get(parentChild));
        assertEquals("p1", info.getNode("l1").getEntity().getFirstClassParentId());
        assertEquals(Collections.singletonList("l1"), info.getNode("p1").getChildren().get(parentChild));
        assertNull(info.getNode("p1").getEntity().getOriginalName());
    }
}
