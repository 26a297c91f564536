/*
 * Runs each HDFS command through the same steps HDFSLineageMain takes between parsing and exit,
 * then reads the resulting entities back from the store of an AtlasServerStub. One server and one
 * config file are shared by all tests. Each test uses its own paths and run ids, so entities from
 * other tests don't collide with its lookups. The config sets the namenode URI, whitelists /data
 * and /other, and blacklists /data/tmp, which decides which commands are refused.
 */
package org.apache.atlas.hdfs.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.stub.AtlasServerStub;
import org.apache.atlas.stub.EntityStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each HDFS command through HDFSLineageMain's own steps, its messages taken by the Atlas stand-in.
 */
class HDFSLineageMainTest {
    private static final String NN = "hdfs://namenode:8020";

    @TempDir
    static File dir;
    static AtlasServerStub atlas;
    static File conf;

    @BeforeAll
    static void start() throws Exception {
        // The server is started on port 0, and the hook is configured with cm, which is the suffix
        // the tests expect after @ in every qualified name.
        atlas = new AtlasServerStub(0, null, null).start().configureHook(dir, "cm");
        conf  = new File(dir, "hdfs.conf");
        Files.writeString(conf.toPath(), "atlas.hdfs.lineage.namenode.uri=" + NN + "\n"
                + "atlas.hdfs.lineage.whitelist.paths=/data,/other\n"
                + "atlas.hdfs.lineage.blacklist.paths=/data/tmp\n");
    }

    @AfterAll
    static void stop() {
        atlas.stop();
    }

    /** What main does between parsing and exit: the exit code of the command. */
    private static int run(String... hdfsArgs) throws AtlasBaseException {
        // Prepends -conf and the config path for context creation; only the HDFS arguments
        // themselves go on to runLineageTasks.
        String[] args = new String[hdfsArgs.length + 2];
        args[0] = "-conf";
        args[1] = conf.getPath();
        System.arraycopy(hdfsArgs, 0, args, 2, hdfsArgs.length);

        CliContext cliContext = HDFSLineageMain.createCliContext(args);

        return HDFSLineageMain.runLineageTasks(HDFSLineageMain.getInitializedLineageTask(cliContext), Arrays.asList(hdfsArgs));
    }

    private static AtlasEntity path(String path) {
        return atlas.getStore().getByUniqueAttribute("hdfs_path_v2", NN + path + "@cm");
    }

    private static String guidOf(Object objectId) {
        // Relationship attributes come back as maps, and the linked entity's GUID is read from
        // their guid key.
        return (String) ((Map<?, ?>) objectId).get("guid");
    }

    @Test
    void putCreatesThePathAndItsParents() throws Exception {
        // Each command takes a source, a destination and a trailing run id; here the id is 100.
        assertEquals(0, run("-put", "local.txt", "/data/put/dir/a.txt", "100"));
        assertEquals(0, run("-copyFromLocal", "local.txt", "/data/put/b.txt", "101"));

        AtlasEntity file   = path("/data/put/dir/a.txt");
        AtlasEntity parent = path("/data/put/dir");

        assertEquals(NN + "/data/put/dir/a.txt", file.getAttribute("path"));
        assertEquals(parent.getGuid(), guidOf(file.getRelationshipAttribute("container")));
        assertEquals(path("/data/put").getGuid(), guidOf(parent.getRelationshipAttribute("container")));
        // Every missing parent is created, up to /data, and each is linked to the next one up
        // through container.
        assertEquals(path("/data").getGuid(), guidOf(path("/data/put").getRelationshipAttribute("container")));
        // The namenode gets its own entity, qualified by the URI and @cm.
        assertNotNull(atlas.getStore().getByUniqueAttribute("hdfs_path_namenode", NN + "@cm"));
        assertNotNull(path("/data/put/b.txt"));
    }

    @Test
    void copyJoinsBothPathsByAProcess() throws Exception {
        assertEquals(0, run("-cp", "/data/a/x", "/other/b/x", "200"));

        // The qualified name joins both paths without the leading slash using " -> ", then adds
        // @cm: and the run id 200.
        AtlasEntity process = atlas.getStore().getByUniqueAttribute("hdfs_process", "data/a/x -> other/b/x@cm:200");

        assertEquals("COPY", process.getAttribute("process_type"));
        assertEquals(path("/data/a/x").getGuid(), guidOf(((List<?>) process.getRelationshipAttribute("inputs")).get(0)));
        assertEquals(path("/other/b/x").getGuid(), guidOf(((List<?>) process.getRelationshipAttribute("outputs")).get(0)));
        // A copy leaves its source active.
        assertEquals(AtlasEntity.Status.ACTIVE, path("/data/a/x").getStatus());
    }

    @Test
    void moveRenamesAndDeletesTheSource() throws Exception {
        assertEquals(0, run("-mv", "/data/m/old.txt", "/data/m/new.txt", "300"));

        // For this move within one directory, the qualified name holds only the file names,
        // old.txt and new.txt.
        AtlasEntity process = atlas.getStore().getByUniqueAttribute("hdfs_process", "old.txt -> new.txt@cm:300");

        assertEquals("RENAME", process.getAttribute("process_type"));
        assertEquals(AtlasEntity.Status.DELETED, path("/data/m/old.txt").getStatus());
        assertEquals(AtlasEntity.Status.ACTIVE, path("/data/m/new.txt").getStatus());
    }

    @Test
    void removeDeletesThePath() throws Exception {
        assertEquals(0, run("-put", "local.txt", "/data/r/x", "400"));
        // rm takes the path twice, then its run id.
        assertEquals(0, run("-rm", "/data/r/x", "/data/r/x", "401"));

        assertEquals(AtlasEntity.Status.DELETED, path("/data/r/x").getStatus());
        // Deleting a file leaves its parent directory active.
        assertEquals(AtlasEntity.Status.ACTIVE, path("/data/r").getStatus());
    }

    @Test
    void pathsOutsideTheWhitelistOrInTheBlacklistAreRefused() throws Exception {
        EntityStore store = atlas.getStore();
        // The count is taken before the refused commands and compared afterwards to show that
        // nothing was stored.
        int         count = store.all().size();

        // /elsewhere is outside both whitelisted roots, so the command returns 3.
        assertEquals(3, run("-put", "local.txt", "/elsewhere/x", "500"));
        // /data/tmp is under the whitelisted /data but is blacklisted, and the blacklist wins.
        assertEquals(3, run("-rm", "/data/tmp/x", "/data/tmp/x", "501"));
        assertEquals(3, run("-cp", "/data/tmp/x", "/elsewhere/x", "502"));
        assertEquals(count, store.all().size());
    }

    @Test
    void helpAndArgumentErrors() throws Exception {
        // main exits with 2 when no context is made
        assertNull(HDFSLineageMain.createCliContext(new String[] {"-h"}));
        // too few arguments: the task fails
        assertEquals(1, run("-rm", "/data/x"));
        // A config file that doesn't exist fails while the context is created, before any task
        // runs.
        assertThrows(AtlasBaseException.class, () -> HDFSLineageMain.createCliContext(new String[] {"-conf", new File(dir, "none.conf").getPath(), "-rm"}));
    }
}
