package org.apache.atlas.tools.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.writers.ZipWriterSplitter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The converter's rules as NavigatorBridge joins them: entities converted by the specs, the
 * relations indexed both ways, and the bulk-loaded relations giving the same lookups.
 */
class ConverterTest {
    static final String EXPORT = "example/export/";

    @TempDir
    File dir;

    static FileInputStream export(String name) throws Exception {
        return new FileInputStream(EXPORT + name);
    }

    @Test
    void processConvertsEntitiesByTheirSpecs() throws Exception {
        Converter converter = new Converter(new Session("cm", dir.getPath()));

        List<AtlasEntity.AtlasEntityWithExtInfo> converted = converter.process("{\"entities\":["
                + "{\"identity\":\"1\",\"internalType\":\"hv_database\",\"type\":\"DATABASE\",\"originalName\":\"sales\",\"created\":\"2020-01-01T00:00:00.000Z\"},"
                + "{\"identity\":\"2\",\"type\":\"TABLE\",\"originalName\":\"no internal type\"},"
                + "{\"identity\":\"3\",\"internalType\":\"hv_table\",\"type\":\"TABLE\",\"originalName\":\"orders\",\"parentPath\":\"/sales\",\"deleted\":true}]}");

        assertEquals(2, converted.size());
        AtlasEntity db = converted.get(0).getEntity();
        assertEquals("hive_db", db.getTypeName());
        assertEquals("00000000-0000-0000-0000-000000000001", db.getGuid());
        assertEquals("sales@cm", db.getAttribute("qualifiedName"));
        assertEquals(1577836800000L, db.getCreateTime().getTime());

        AtlasEntity.AtlasEntityWithExtInfo table = converted.get(1);
        assertEquals("sales.orders@cm", table.getEntity().getAttribute("qualifiedName"));
        assertEquals(AtlasEntity.Status.DELETED, table.getEntity().getStatus());
        AtlasEntity sd = table.getReferredEntity("00000000-0000-0000-0001-000000000003");
        assertEquals("sales.orders@cm_storage", sd.getAttribute("qualifiedName"));
        assertNull(table.getEntity().getRelationshipAttribute("db"));
    }

    @Test
    void relationsAreIndexedBothWays() throws Exception {
        Session session = new Session("cm", dir.getPath());
        new Converter(session).processRelations(export("relations.json"));
        RelationsRepository repository = session.getRelationsRepository();

        assertEquals(Arrays.asList("000000000005"), repository.getInputs("000000000006"));
        assertEquals(Arrays.asList("000000000006"), repository.getOutputs("000000000005"));
        assertEquals("000000000001", repository.getParent("000000000002"));
        assertEquals(Arrays.asList("000000000003", "000000000004"), repository.getChildren("000000000002"));
        assertEquals("000000000006", repository.getTemplateId("000000000007"));
    }

    @Test
    void bulkLoadedRelationsGiveTheSameLookups() throws Exception {
        RelationsRepository inMemory = load();
        RelationsRepository bulk;

        ApplicationProperties.get().setProperty("atlas.nav2atlas.backing.store.bulk.load.relations", "true");
        try {
            bulk = load();
        } finally {
            ApplicationProperties.get().setProperty("atlas.nav2atlas.backing.store.bulk.load.relations", "false");
        }

        for (String id : new String[] {"000000000001", "000000000002", "000000000005", "000000000006", "000000000007"}) {
            assertEquals(inMemory.getInputs(id), bulk.getInputs(id));
            assertEquals(inMemory.getOutputs(id), bulk.getOutputs(id));
            assertEquals(inMemory.getParent(id), bulk.getParent(id));
            assertEquals(inMemory.getChildren(id), bulk.getChildren(id));
            assertEquals(inMemory.getTemplateId(id), bulk.getTemplateId(id));
        }
        assertEquals("nav-6", bulk.getIdentityGuidMap().get("000000000006"));
        assertTrue(bulk.containsInLineage("000000000005"));
    }

    private RelationsRepository load() throws Exception {
        Session   session   = new Session("cm", dir.getPath());
        Converter converter = new Converter(session);

        converter.processRelations(export("relations.json"));
        converter.loadIdentityGuid(export("identity-guid-map.csv"));
        converter.loadGuidTypeMap(export("guid-type-map.csv"));
        converter.convertEntities(export("entities.json"), new ZipWriterSplitter(new File(dir, session.isBulkLoading() + ".zip").getPath()));
        return session.getRelationsRepository();
    }
}
