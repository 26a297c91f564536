/*
 * Builds one export zip before all tests, then runs the bridge as a separate Java process and
 * inspects its exit code, captured console output and the import zips it writes. Settings reach
 * the child process only through a generated atlas-application.properties named by -Datlas.conf.
 * The tests check the zip layout and entity links, that bulk-loaded relations give the same
 * entities as in-memory ones, splitting by entity count, and failure on a missing input.
 */
package org.apache.atlas.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.type.AtlasType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * NavigatorBridge as the README starts it, in a process of its own with its own settings, on the
 * example export (example/export: a database, a table with two columns, a file and a query with
 * an execution loading the file into the table, and a namespace).
 */
class NavigatorBridgeTest {
    /**
     * Static, so one directory is shared across the class: the export zip from zipTheExample and
     * every test's outputs live there.
     */
    @TempDir
    static File dir;
    static File export;
    /**
     * Console output of the most recent bridge run, read by tests after bridge returns.
     */
    static String bridgeOutput;

    @BeforeAll
    static void zipTheExample() throws Exception {
        export = new File(dir, "export.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(export))) {
            for (File file : new File("example/export").listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
            // The export summary goes in as the zip comment, trimmed of surrounding whitespace.
            zip.setComment(Files.readString(new File("example/summary.json").toPath()).trim());
        }
    }

    /** Runs the bridge with the given settings; the exit code. */
    static int bridge(File output, String input, String... settings) throws Exception {
        // A fresh conf directory per run keeps each run's settings and log apart.
        File conf = Files.createTempDirectory(dir.toPath(), "conf").toFile();
        // The backing store's temporary files go into the test directory. Each extra setting
        // becomes one properties line, e.g. "atlas.nav2atlas.conversion.entity.count.per.file=3".
        Files.writeString(new File(conf, "atlas-application.properties").toPath(),
                "atlas.nav2atlas.backing.store.temp.directory=" + dir + "\n" + String.join("\n", settings) + "\n");

        // Uses the same JVM and classpath as the test, with cluster name "cm". Stderr is merged
        // into stdout and both go to out.log, which is read only after waitFor so the file is
        // complete.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Datlas.conf=" + conf,
                "-cp", System.getProperty("java.class.path"), NavigatorBridge.class.getName(),
                "-f", input, "-o", output.getPath(), "-c", "cm").redirectErrorStream(true)
                .redirectOutput(new File(conf, "out.log")).start();
        int exitCode = process.waitFor();
        bridgeOutput = Files.readString(new File(conf, "out.log").toPath());
        return exitCode;
    }

    /** The entities of an import zip (entities.json, an array ending in {}), by qualified name. */
    static Map<String, AtlasEntity.AtlasEntityWithExtInfo> entities(File zipFile) throws Exception {
        Map<String, AtlasEntity.AtlasEntityWithExtInfo> ret = new HashMap<>();
        try (ZipFile zip = new ZipFile(zipFile)) {
            String json = new String(zip.getInputStream(zip.getEntry("entities.json")).readAllBytes(), StandardCharsets.UTF_8);
            List<?> list = AtlasType.fromJson(json, List.class);

            // The array must end in an empty object; this is asserted, and that object is then
            // left out of the entities.
            assertEquals(Collections.emptyMap(), list.get(list.size() - 1));
            for (Object item : list.subList(0, list.size() - 1)) {
                // Each item is turned back into JSON and read as AtlasEntityWithExtInfo. Entities
                // sharing a qualified name would overwrite one another in the map.
                AtlasEntity.AtlasEntityWithExtInfo e = AtlasType.fromJson(AtlasType.toJson(item), AtlasEntity.AtlasEntityWithExtInfo.class);
                ret.put((String) e.getEntity().getAttribute("qualifiedName"), e);
            }
        }
        return ret;
    }

    static String guidOf(Object objectId) {
        // References are read as generic JSON, so an object id is a map whose "guid" holds the
        // target.
        return (String) ((Map<?, ?>) objectId).get("guid");
    }

    @Test
    void convertsAnExportIntoAnImportZip() throws Exception {
        File output = new File(dir, "import.zip");
        assertEquals(0, bridge(output, export.getPath()));

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(output)) {
            zip.stream().forEach(e -> names.add(e.getName()));
            assertTrue(zip.getComment().contains("\"entitiesCount\":7"));

            AtlasTypesDef typesDef = AtlasType.fromJson(new String(zip.getInputStream(zip.getEntry("atlas-typesdef.json")).readAllBytes(), StandardCharsets.UTF_8), AtlasTypesDef.class);
            assertEquals("finance_tier_enum", typesDef.getBusinessMetadataDefs().get(0).getAttribute("tier").getTypeName());
            assertEquals("array<string>", typesDef.getBusinessMetadataDefs().get(0).getAttribute("reviewers").getTypeName());
        }
        // Entry names are collected in zip order, so this also fixes the order in which the writer
        // adds them.
        assertEquals(List.of("atlas-typesdef.json", "entities.json", "atlas-export-order.json", "atlas-export-info.json"), names);

        Map<String, AtlasEntity.AtlasEntityWithExtInfo> entities = entities(output);
        AtlasEntity db     = entities.get("sales@cm").getEntity();
        AtlasEntity table  = entities.get("sales.orders@cm").getEntity();
        AtlasEntity file   = entities.get("hdfs://nn:8020/data/in/orders.csv@cm").getEntity();
        AtlasEntity amount = entities.get("sales.orders.amount@cm").getEntity();

        assertEquals(7, entities.size());
        assertEquals("hdfs_path", file.getTypeName());
        // Qualified names carry the "@cm" suffix from the -c argument, and links are checked by
        // guid.
        assertEquals(db.getGuid(), guidOf(table.getRelationshipAttribute("db")));
        assertEquals(table.getGuid(), guidOf(amount.getRelationshipAttribute("table")));
        // The storage descriptor is not a top-level entity but a referred entity of the table,
        // found by the guid in its sd attribute.
        assertEquals("hive_storagedesc", entities.get("sales.orders@cm").getReferredEntity(guidOf(table.getRelationshipAttribute("sd"))).getTypeName());

        AtlasEntity process = entities.values().stream().map(AtlasEntity.AtlasEntityWithExtInfo::getEntity)
                .filter(e -> e.getTypeName().equals("hive_process")).findFirst().get();
        // The query becomes a hive_process that reads the file and writes the table, and its
        // execution points back at it.
        assertEquals(file.getGuid(), guidOf(((List<?>) process.getRelationshipAttribute("inputs")).get(0)));
        assertEquals(table.getGuid(), guidOf(((List<?>) process.getRelationshipAttribute("outputs")).get(0)));
        AtlasEntity execution = entities.values().stream().map(AtlasEntity.AtlasEntityWithExtInfo::getEntity)
                .filter(e -> e.getTypeName().equals("hive_process_execution")).findFirst().get();
        assertEquals(process.getGuid(), guidOf(execution.getRelationshipAttribute("process")));
    }

    @Test
    void bulkLoadedRelationsGiveTheSameEntities() throws Exception {
        File inMemory = new File(dir, "in-memory.zip");
        File bulk     = new File(dir, "bulk.zip");

        assertEquals(0, bridge(inMemory, export.getPath()));
        // Runs the same export with relations bulk-loaded. Entities are compared as sets of JSON
        // strings, so their order in the zip does not matter.
        assertEquals(0, bridge(bulk, export.getPath(), "atlas.nav2atlas.backing.store.bulk.load.relations=true", "atlas.nav2atlas.backing.store.directory=true"));

        Set<String> expected = new HashSet<>();
        Set<String> actual   = new HashSet<>();
        entities(inMemory).values().forEach(e -> expected.add(AtlasType.toJson(e)));
        entities(bulk).values().forEach(e -> actual.add(AtlasType.toJson(e)));
        assertEquals(expected, actual);
    }

    @Test
    void aLowEntityCountPerFileSplitsTheOutput() throws Exception {
        // At three entities per file, the seven example entities need three parts, each named
        // split-000N-of-3.zip and each carrying the types definition.
        assertEquals(0, bridge(new File(dir, "split.zip"), export.getPath(), "atlas.nav2atlas.conversion.entity.count.per.file=3"));

        int total = 0;
        for (int i = 1; i <= 3; i++) {
            File part = new File(dir, "split-000" + i + "-of-3.zip");
            try (ZipFile zip = new ZipFile(part)) {
                assertTrue(zip.getEntry("atlas-typesdef.json") != null);
            }
            total += entities(part).size();
        }
        assertEquals(7, total);
    }

    @Test
    void aMissingInputFailsWithAMessage() throws Exception {
        // A missing export must give exit code 1, name the problem in the output and leave no
        // output zip behind.
        assertEquals(1, bridge(new File(dir, "none-out.zip"), new File(dir, "none.zip").getPath()));
        assertTrue(bridgeOutput.contains("Export file not found"));
        assertTrue(!new File(dir, "none-out.zip").exists());
    }
}
