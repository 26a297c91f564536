/*
 * Runs Converter and its helpers in this JVM against the example export in example/export,
 * relative to the module directory. Each test builds its own Session with cluster "cm" over a
 * fresh temporary directory and reads the session's relations repository after processRelations.
 * Bulk loading is switched through the shared ApplicationProperties, which a Session reads when
 * created, and is restored afterwards. The remaining tests cover spec lookup, the attribute and
 * reference validators, and the bulk load's list store, asynchronous writer and relations
 * separator.
 */
package org.apache.atlas.tools.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.BackingStore.RelationsTypeSeparator;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.pc.AsyncFileWriter;
import org.apache.atlas.tools.utils.AtlasTypeRegistryUtils;
import org.apache.atlas.tools.utils.MapStoringJsonList;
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

        // The entity without an internalType is not converted, so two of the three come back, in
        // input order.
        List<AtlasEntity.AtlasEntityWithExtInfo> converted = converter.process("{\"entities\":["
                + "{\"identity\":\"1\",\"internalType\":\"hv_database\",\"type\":\"DATABASE\",\"originalName\":\"sales\",\"created\":\"2020-01-01T00:00:00.000Z\"},"
                + "{\"identity\":\"2\",\"type\":\"TABLE\",\"originalName\":\"no internal type\"},"
                + "{\"identity\":\"3\",\"internalType\":\"hv_table\",\"type\":\"TABLE\",\"originalName\":\"orders\",\"parentPath\":\"/sales\",\"deleted\":true}]}");

        assertEquals(2, converted.size());
        AtlasEntity db = converted.get(0).getEntity();
        assertEquals("hive_db", db.getTypeName());
        // The guid is the entity prefix plus the identity padded to 12 digits: "1" gives
        // 000000000001.
        assertEquals("00000000-0000-0000-0000-000000000001", db.getGuid());
        assertEquals("sales@cm", db.getAttribute("qualifiedName"));
        // The ISO created timestamp is parsed to epoch milliseconds.
        assertEquals(1577836800000L, db.getCreateTime().getTime());

        AtlasEntity.AtlasEntityWithExtInfo table = converted.get(1);
        // The qualified name joins parentPath "/sales" without its slash, the originalName and the
        // cluster: sales.orders@cm.
        assertEquals("sales.orders@cm", table.getEntity().getAttribute("qualifiedName"));
        assertEquals(AtlasEntity.Status.DELETED, table.getEntity().getStatus());
        // The storage descriptor is a referred entity under the second prefix with the table's
        // identity 3. Its qualified name is the table's plus "_storage".
        AtlasEntity sd = table.getReferredEntity("00000000-0000-0000-0001-000000000003");
        assertEquals("sales.orders@cm_storage", sd.getAttribute("qualifiedName"));
        // No relations were loaded into this session, so the table has no db reference.
        assertNull(table.getEntity().getRelationshipAttribute("db"));
    }

    @Test
    void relationsAreIndexedBothWays() throws Exception {
        Session session = new Session("cm", dir.getPath());
        new Converter(session).processRelations(export("relations.json"));
        RelationsRepository repository = session.getRelationsRepository();

        // Ids come back padded to 12 digits. Data flow 5 to 6 is readable from either end, and 2's
        // children keep their order.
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

        // Set before load() builds its Session, which reads the flag only at construction. It is
        // reset in finally because ApplicationProperties is shared by every test in the JVM.
        ApplicationProperties.get().setProperty("atlas.nav2atlas.backing.store.bulk.load.relations", "true");
        try {
            bulk = load();
        } finally {
            ApplicationProperties.get().setProperty("atlas.nav2atlas.backing.store.bulk.load.relations", "false");
        }

        // Each lookup is compared on ids that appear as parent, child, flow end, template and
        // instance in the example relations.
        for (String id : new String[] {"000000000001", "000000000002", "000000000005", "000000000006", "000000000007"}) {
            assertEquals(inMemory.getInputs(id), bulk.getInputs(id));
            assertEquals(inMemory.getOutputs(id), bulk.getOutputs(id));
            assertEquals(inMemory.getParent(id), bulk.getParent(id));
            assertEquals(inMemory.getChildren(id), bulk.getChildren(id));
            assertEquals(inMemory.getTemplateId(id), bulk.getTemplateId(id));
        }
        // The identity-to-guid map loaded from identity-guid-map.csv resolves padded identity
        // 000000000006 to nav-6.
        assertEquals("nav-6", bulk.getIdentityGuidMap().get("000000000006"));
        assertTrue(bulk.containsInLineage("000000000005"));
    }

    @Test
    void aSpecOnlyInTheWorkingDirectoryIsTaken() throws Exception {
        new File(dir, "specs").mkdirs();
        // The spec exists only under <dir>/specs, so the loader must look in the working directory
        // passed to it.
        Files.writeString(new File(dir, "specs/mine.json").toPath(), "{\"atlasType\":\"hive_db\",\"sourceType\":\"mine\",\"specs\":{\"*\":[]}}");

        assertEquals("hive_db", new SpecsLoader().createSpecs(dir.getPath(), "mine").getAtlasType());
    }

    @Test
    void validatorsReportAnyFailedAttribute() throws Exception {
        Session session = new Session("cm", dir.getPath());
        // The Converter and the entity converter are created on the session before the factory
        // reads its types definition.
        new Converter(session);
        new SpecsLoader().createEntityConverter(session);
        AtlasTypeFactory     factory   = new AtlasTypeFactory(AtlasTypeRegistryUtils.getAtlasTypeRegistry(session.getAtlasTypesDef()));
        AtlasEntityValidator validator = new AtlasEntityValidator(factory);

        // There are three broken cases: no typeName, attributes that are a string instead of a
        // map, and a type name the registry lacks. A fresh hive_db container is the valid
        // baseline.
        MultiNodeContainer missing = factory.create("hive_db");
        missing.get().remove("typeName");
        MultiNodeContainer notAMap = factory.create("hive_db");
        notAMap.set("attributes", "sales");
        assertTrue(validator.isValid("hive_db", factory.create("hive_db")));
        assertFalse(validator.isValid("hive_db", missing));
        assertFalse(validator.isValid("hive_db", notAMap));
        assertFalse(validator.isValid("no_such_type", factory.create("hive_db")));

        session.addOrder("known", "hive_db");
        AtlasEntity entity = new AtlasEntity("hive_process");
        // Wrapped in an ArrayList because the validator drops the unknown reference from this list
        // itself, and a fixed-size Arrays.asList list cannot shrink.
        List<Object> inputs = new ArrayList<>(Arrays.asList(reference("unknown"), reference("known")));
        entity.setRelationshipAttribute("inputs", inputs);
        entity.setRelationshipAttribute("outputs", new ArrayList<>(Arrays.asList(reference("known"))));
        // Only "known" is in the session's order, so the unknown input makes the entity invalid
        // and is removed, leaving the known one.
        assertFalse(new ReferenceValidator(session).isValid(new AtlasEntity.AtlasEntityWithExtInfo(entity)));
        assertEquals(Arrays.asList(reference("known")), inputs);
    }

    static Map<String, Object> reference(String guid) {
        Map<String, Object> ret = new LinkedHashMap<>();
        ret.put("guid", guid);
        return ret;
    }

    @Test
    void listsAndFilesOfTheBulkLoadReadBackWhatIsWritten() throws Exception {
        MapStoringJsonList lists = new MapStoringJsonList(new ConcurrentHashMap<>());
        lists.addList("p", Arrays.asList("c1", "c2"));
        assertEquals(Arrays.asList("c1", "c2"), lists.get("p"));

        StringBuilder written = new StringBuilder();
        // The first write throws and later ones are kept, which shows that a failed write is
        // dropped and does not stop the writer.
        Writer failingOnce = new Writer() {
            boolean failed;

            @Override
            public void write(char[] chars, int offset, int length) throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("disk full");
                }
                written.append(chars, offset, length);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        AsyncFileWriter writer = new AsyncFileWriter("test", "test.csv", failingOnce);
        writer.write("a");
        writer.write("b");
        writer.flush();
        // After flush only "b" has arrived; the failed "a" was not retried.
        assertEquals("b", written.toString());

        // Building a separator under a directory that does not exist fails at once with
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> new RelationsTypeSeparator(new File(dir, "missing/relations").getPath()));
    }

    /**
     * Runs the full sequence on a new session: relations, identity-to-guid map, guid-to-type map,
     * then entities. The zip is named true.zip or false.zip after the flag, so the two runs do not
     * overwrite each other.
     */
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
