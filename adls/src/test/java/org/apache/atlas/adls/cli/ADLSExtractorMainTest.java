/*
 * Drives the extractor end to end. Each test makes its own container, queue and settings file
 * through the static helpers, calls run (or the launcher in a child process), then reads the
 * resulting entities back from the AtlasServerStub's store by qualified name. The stub, the blob
 * client and the temporary folder are set up once in start and shared by every test, so tests stay
 * apart only through random container and settings file names. Bulk tests check the entity tree
 * and the progress file. Incremental tests run a bulk pass first, change storage, queue matching
 * events and run again.
 */
package org.apache.atlas.adls.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.queue.QueueClient;
import com.azure.storage.queue.QueueServiceClientBuilder;

import org.apache.atlas.adls.extractors.incremental.ADLSIncrementalExtractorContext;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.stub.AtlasServerStub;
import org.apache.atlas.stub.IDBrokerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The extractor's jobs through ADLSExtractorMain's own steps, against Azurite (started by
 * .ci/local-services.sh) and the Atlas stand-in.
 */
class ADLSExtractorMainTest {
    /**
     * The storage account name; it is the first label of every blob, queue and dfs host name the
     * tests build, and the account part of each qualified name.
     */
    static final String ACCOUNT = "devstoreaccount1";
    /** An Azure AD token in the form Azurite's basic OAuth checks: issuer, audience, times; not the signature. */
    static final String TOKEN   = jwt("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + jwt("{\"iss\":\"https://sts.windows.net/00000000-0000-0000-0000-000000000000/\","
            + "\"aud\":\"https://storage.azure.com\",\"iat\":" + (System.currentTimeMillis() / 1000 - 60) + ",\"nbf\":" + (System.currentTimeMillis() / 1000 - 60)
            + ",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}") + "." + jwt("signature");
    /**
     * Shared key for both the blob and the queue clients; conf writes it as the account key into
     * every settings file it makes, while the IDBroker test's adls.conf leaves it out.
     */
    static final String KEY     = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    /**
     * Static, so JUnit makes one folder for the whole class; it holds the Atlas client settings,
     * every settings file and the progress files, and JUnit removes it after the class.
     */
    @TempDir
    static File dir;
    static AtlasServerStub atlas;
    /**
     * Built once in start; container uses it, so every test gets fresh containers from the same
     * client.
     */
    static BlobServiceClient blobs;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 and the two nulls go to the AtlasServerStub as given. configureHook leaves the
        // Atlas client settings in dir, which the IDBroker test copies as
        // atlas-application.properties, and every qualified name checked below is expected to end
        // with the "cm" passed here.
        atlas = new AtlasServerStub(0, null, null).start().configureHook(dir, "cm");
        // Points atlas.log.dir at the temporary folder for runs inside this JVM; the child process
        // in the IDBroker test gets its own through -Datlas.log.dir.
        System.setProperty("atlas.log.dir", dir.getPath());
        // The endpoint uses the public host name form; the child process is later handed this
        // JVM's jdk.net.hosts.file and trust store, which such host names and https depend on.
        blobs = new BlobServiceClientBuilder().endpoint("https://" + ACCOUNT + ".blob.core.windows.net")
                .credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient();
    }

    @AfterAll
    static void stop() {
        atlas.stop();
    }

    /**
     * URL-safe Base64 without padding, the encoding each part of a JWT uses; for example "{}"
     * becomes "e30".
     */
    static String jwt(String part) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(part.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a container named "c" plus eight characters of a random UUID, so tests don't share
     * one, and uploads each named blob as a block blob.
     */
    static BlobContainerClient container(String... blobNames) {
        BlobContainerClient container = blobs.createBlobContainer("c" + UUID.randomUUID().toString().substring(0, 8));

        for (String name : blobNames) {
            // A name ending in "/" is a directory marker: an empty blob under the name without the
            // slash. For example "dir/" becomes blob "dir" with 0 bytes, while "dir/a.txt" gets
            // its own 9-byte name as content.
            byte[] content = name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
            String blob    = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;

            container.getBlobClient(blob).getBlockBlobClient().upload(new ByteArrayInputStream(content), content.length);
            // The hdi_isfolder metadata is what marks the empty blob as a directory; paths with no
            // marker, such as log in "log/a.txt", exist only as name prefixes.
            if (name.endsWith("/")) {
                container.getBlobClient(blob).setMetadata(Collections.singletonMap("hdi_isfolder", "true"));
            }
        }
        return container;
    }

    /**
     * Tests pass "q" plus their container name, so queues are as separate as containers; the queue
     * is made on the queue endpoint with the same shared key.
     */
    static QueueClient queue(String name) {
        return new QueueServiceClientBuilder().endpoint("https://" + ACCOUNT + ".queue.core.windows.net")
                .credential(new StorageSharedKeyCredential(ACCOUNT, KEY)).buildClient().createQueue(name);
    }

    /**
     * Every call writes a new, randomly named file in dir, so a test can keep earlier settings
     * while writing others.
     */
    static File conf(String... lines) throws Exception {
        File conf = new File(dir, UUID.randomUUID() + ".conf");

        // The key line comes first and every line ends with a newline; with no arguments the file
        // holds only the key, which the argument test uses to leave the account name missing.
        Files.writeString(conf.toPath(), "atlas.adls.extraction.account.key=" + KEY + "\n" + String.join("\n", lines) + "\n");
        return conf;
    }

    /**
     * Parses the arguments into a CliContext, builds the task for that context and runs it; any
     * AtlasBaseException reaches the caller, as the fail-on-error test relies on.
     */
    static void run(String... args) throws AtlasBaseException {
        CliContext cliContext = ADLSExtractorMain.createCliContext(args);

        ADLSExtractorMain.runExtractorTasks(ADLSExtractorMain.getInitializedExtractorTask(cliContext));
    }

    /**
     * Looks the entity up in the stub's store by type and unique qualifiedName; the null it gives
     * for an unknown name is what the assertNull checks expect.
     */
    static AtlasEntity entity(String type, String qualifiedName) {
        return atlas.getStore().getByUniqueAttribute(type, qualifiedName);
    }

    /**
     * Relationship attributes read back from the store are maps rather than object ids, so the
     * guid is taken by key.
     */
    static String guidOf(Object objectId) {
        return (String) ((Map<?, ?>) objectId).get("guid");
    }

    static String event(String type, String container, String blob, long time, String sourceBlob) {
        String data = sourceBlob == null ? "{}"
                : "{\"sourceUrl\":\"https://" + ACCOUNT + ".dfs.core.windows.net/" + container + "/" + sourceBlob + "\"}";
        String json = "[{\"id\":\"" + UUID.randomUUID() + "\",\"eventType\":\"Microsoft.Storage." + type + "\","
                + "\"subject\":\"/blobServices/default/containers/" + container + "/blobs/" + blob + "\","
                + "\"eventTime\":\"" + java.time.Instant.ofEpochMilli(time) + "\",\"data\":" + data + ","
                + "\"dataVersion\":\"\",\"metadataVersion\":\"1\"}]";

        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void bulkExtractsAccountContainerDirectoriesAndBlobs() throws Exception {
        // The marker "dir/" makes dir an explicit directory, while log, mylog and dir/sub exist
        // only as prefixes of blob names, yet all are expected as directory entities below.
        BlobContainerClient container = container("dir/", "dir/a.txt", "dir/sub/b.txt", "log/a.txt", "mylog/b.txt", "top.txt");
        String              name      = container.getBlobContainerName();
        String              qName     = "abfs://" + name + "@" + ACCOUNT;

        // An empty append blob and a snapshot of top.txt are added after the block blobs, to check
        // the blob type attribute and that the snapshot adds no second write of top.txt.
        container.getBlobClient("append.txt").getAppendBlobClient().create();
        container.getBlobClient("top.txt").createSnapshot();
        // The progress file name is relative, and the check at the end expects it to land in dir.
        run("-e", "BULK", "-c", conf("atlas.adls.extraction.account.name=" + ACCOUNT, "atlas.adls.extraction.progress.file=bulk.prop").getPath());

        AtlasEntity account   = entity("adls_gen2_account", "abfs://" + ACCOUNT + "@cm");
        AtlasEntity cont      = entity("adls_gen2_container", qName + "@cm");
        AtlasEntity directory = entity("adls_gen2_directory", qName + "/dir@cm");
        AtlasEntity sub       = entity("adls_gen2_directory", qName + "/dir/sub@cm");

        assertEquals(account.getGuid(), guidOf(cont.getRelationshipAttribute("account")));
        assertEquals(cont.getGuid(), guidOf(directory.getRelationshipAttribute("parent")));
        assertEquals(directory.getGuid(), guidOf(sub.getRelationshipAttribute("parent")));
        assertEquals(directory.getGuid(), guidOf(entity("adls_gen2_blob", qName + "/dir/a.txt@cm").getRelationshipAttribute("parent")));
        assertEquals(sub.getGuid(), guidOf(entity("adls_gen2_blob", qName + "/dir/sub/b.txt@cm").getRelationshipAttribute("parent")));
        assertEquals(cont.getGuid(), guidOf(entity("adls_gen2_blob", qName + "/top.txt@cm").getRelationshipAttribute("parent")));
        // a directory whose name ends with the one before it is no child of it
        AtlasEntity mylog = entity("adls_gen2_directory", qName + "/mylog@cm");
        assertEquals(cont.getGuid(), guidOf(mylog.getRelationshipAttribute("parent")));
        assertEquals(mylog.getGuid(), guidOf(entity("adls_gen2_blob", qName + "/mylog/b.txt@cm").getRelationshipAttribute("parent")));
        assertEquals("AppendBlob", entity("adls_gen2_blob", qName + "/append.txt@cm").getAttribute("type"));
        // the snapshot is no second blob
        assertEquals(Long.valueOf(1), entity("adls_gen2_blob", qName + "/top.txt@cm").getVersion());
        // A finished bulk run leaves an EXTRACTION_START_TIME entry in the progress file.
        assertTrue(Files.readString(new File(dir, "bulk.prop").toPath()).contains("EXTRACTION_START_TIME="));
    }

    @Test
    void allowAndDenyListsNarrowTheExtraction() throws Exception {
        BlobContainerClient container = container("keep/a.txt", "keep/skip/b.txt", "other.txt");
        String              name      = container.getBlobContainerName();
        // Allow and deny entries use the dfs host form ending in a slash, while qualified names
        // drop the host suffix; deny keep/skip lies inside allow keep, so only keep/a.txt is
        // expected to remain.
        String              path      = "abfs://" + name + "@" + ACCOUNT + ".dfs.core.windows.net/";
        String              qName     = "abfs://" + name + "@" + ACCOUNT;

        // No -e is given, so CliContext defaults to BULK.
        run("-c", conf("atlas.adls.extraction.account.name=" + ACCOUNT, "atlas.adls.extraction.allowlist.paths=" + path + "keep",
                "atlas.adls.extraction.denylist.paths=" + path + "keep/skip").getPath());

        assertNotNull(entity("adls_gen2_blob", qName + "/keep/a.txt@cm"));
        assertNull(entity("adls_gen2_blob", qName + "/keep/skip/b.txt@cm"));
        assertNull(entity("adls_gen2_blob", qName + "/other.txt@cm"));
    }

    @Test
    void bulkResumesFromTheProgressFile() throws Exception {
        BlobContainerClient container = container("a.txt", "b.txt");
        String              name      = container.getBlobContainerName();
        String              qName     = "abfs://" + name + "@" + ACCOUNT;
        // The continuation token after a one-blob first page points past a.txt; a listing that
        // resumes with it starts at b.txt.
        String              token     = container.listBlobs(new com.azure.storage.blob.models.ListBlobsOptions().setMaxResultsPerPage(1), null)
                .iterableByPage().iterator().next().getContinuationToken();
        File                progress  = new File(dir, name + ".prop");

        // The key is container@account followed by _NEXT_TOKEN_FOR_BLOB_FETCH, the entry a resumed
        // run reads.
        Files.writeString(progress.toPath(), name + "@" + ACCOUNT + "_NEXT_TOKEN_FOR_BLOB_FETCH=" + token + "\n");
        run("-c", conf("atlas.adls.extraction.account.name=" + ACCOUNT, "atlas.adls.extraction.progress.file=" + progress.getName(),
                "atlas.adls.extraction.allowlist.paths=" + qName.replace("@" + ACCOUNT, "@" + ACCOUNT + ".dfs.core.windows.net/"),
                "atlas.adls.extraction.resume.from.progress.file=true", "atlas.adls.extraction.max.blob.per.call=1").getPath());

        // a.txt was on the skipped page, so it is never extracted.
        assertNull(entity("adls_gen2_blob", qName + "/a.txt@cm"));
        assertNotNull(entity("adls_gen2_blob", qName + "/b.txt@cm"));
        // A completed listing removes the token from the progress file.
        assertTrue(!Files.readString(progress.toPath()).contains("_NEXT_TOKEN_FOR_BLOB_FETCH"));
    }

    @Test
    void bulkWithFailOnErrorStopsWhenTheListingFailsOnEveryTry() throws Exception {
        String name     = container("a.txt").getBlobContainerName();
        // A zero-second timeout per call makes the listing fail on every try, so both runs below
        // meet the same error.
        String settings = conf("atlas.adls.extraction.account.name=" + ACCOUNT, "atlas.adls.extraction.timeout.per.call.in.sec=0",
                "atlas.adls.extraction.allowlist.paths=abfs://" + name + "@" + ACCOUNT + ".dfs.core.windows.net/").getPath();

        // Without -f the failure stays inside the run and run returns normally.
        run("-e", "BULK", "-c", settings);
        // With -f the same failure comes out of run as an AtlasBaseException.
        assertThrows(AtlasBaseException.class, () -> run("-f", "-e", "BULK", "-c", settings));
    }

    @Test
    void incrementalAppliesQueuedBlobEvents() throws Exception {
        // early, gone and old exist for the bulk pass; the steps below delete, rename and recreate
        // them.
        BlobContainerClient container = container("early.txt", "gone.txt", "old.txt");
        String              name      = container.getBlobContainerName();
        String              qName     = "abfs://" + name + "@" + ACCOUNT;
        QueueClient         queue     = queue("q" + name);
        // queueNames pairs the account with the queue as account:queue.
        File                conf      = conf("atlas.adls.extraction.account.name=" + ACCOUNT, "atlas.adls.extraction.progress.file=" + name + ".prop",
                "atlas.adls.extraction.allowlist.paths=abfs://" + name + "@" + ACCOUNT + ".dfs.core.windows.net/",
                "atlas.adls.extraction.incremental.queueNames=" + ACCOUNT + ":" + queue.getQueueName(),
                "atlas.adls.extraction.incremental.requestWaitTime=1", "atlas.adls.extraction.incremental.max.retry=1");
        // A minute before the test started, so it precedes the bulk run below.
        long                before    = System.currentTimeMillis() - 60_000;

        run("-e", "BULK", "-c", conf.getPath());
        // The guid before the rename; the renamed blob is expected to keep it.
        String oldGuid = entity("adls_gen2_blob", qName + "/old.txt@cm").getGuid();

        container.getBlobClient("gone.txt").delete();
        container.getBlobClient("old.txt").delete();
        container.getBlobClient("new.txt").upload(new ByteArrayInputStream(new byte[] {1}), 1);
        container.getBlobClient("renamed.txt").upload(new ByteArrayInputStream(new byte[] {2}), 1);
        // One second ahead, so the three events below fall after the bulk run.
        long now = System.currentTimeMillis() + 1000;
        queue.sendMessage(event("BlobCreated", name, "new.txt", now, null));
        queue.sendMessage(event("BlobDeleted", name, "gone.txt", now, null));
        queue.sendMessage(event("BlobRenamed", name, "renamed.txt", now, "old.txt"));
        // Dated before the bulk run, and its blob is deleted right after, yet early.txt is
        // expected to stay ACTIVE, so this event must not change the entity.
        queue.sendMessage(event("BlobCreated", name, "early.txt", before, null));
        container.getBlobClient("early.txt").delete();

        run("-e", "INCREMENTAL", "-c", conf.getPath());

        assertEquals(AtlasEntity.Status.ACTIVE, entity("adls_gen2_blob", qName + "/new.txt@cm").getStatus());
        assertEquals(AtlasEntity.Status.DELETED, entity("adls_gen2_blob", qName + "/gone.txt@cm").getStatus());
        assertEquals(oldGuid, entity("adls_gen2_blob", qName + "/renamed.txt@cm").getGuid());
        // The rename moves the entity, so nothing remains under the old name.
        assertNull(entity("adls_gen2_blob", qName + "/old.txt@cm"));
        assertEquals(AtlasEntity.Status.ACTIVE, entity("adls_gen2_blob", qName + "/early.txt@cm").getStatus());
        // Every message, the early one included, is expected to be taken off the queue.
        assertEquals(0, queue.getProperties().getApproximateMessagesCount());
    }

    @Test
    void incrementalAppliesQueuedDirectoryEvents() throws Exception {
        // old/ and gone/ are directory markers; old/a.txt lies under old.
        BlobContainerClient container = container("old/", "old/a.txt", "gone/");
        String              name      = container.getBlobContainerName();
        String              qName     = "abfs://" + name + "@" + ACCOUNT;
        QueueClient         queue     = queue("q" + name);
        File                conf      = conf("atlas.adls.extraction.account.name=" + ACCOUNT,
                "atlas.adls.extraction.allowlist.paths=abfs://" + name + "@" + ACCOUNT + ".dfs.core.windows.net/",
                "atlas.adls.extraction.incremental.queueNames=" + ACCOUNT + ":" + queue.getQueueName(),
                "atlas.adls.extraction.incremental.requestWaitTime=1", "atlas.adls.extraction.incremental.max.retry=1");

        // The first pass is a default BULK run over the allow-listed container.
        run("-c", conf.getPath());
        String dirGuid  = entity("adls_gen2_directory", qName + "/old@cm").getGuid();
        String blobGuid = entity("adls_gen2_blob", qName + "/old/a.txt@cm").getGuid();

        // the storage after: old/ renamed to new/, gone/ deleted, made/ created
        for (String directory : new String[] {"new", "made"}) {
            // Markers made by hand the way container() makes them: an empty block blob plus
            // hdi_isfolder metadata.
            container.getBlobClient(directory).getBlockBlobClient().upload(new ByteArrayInputStream(new byte[0]), 0);
            container.getBlobClient(directory).setMetadata(Collections.singletonMap("hdi_isfolder", "true"));
        }
        container.getBlobClient("new/a.txt").getBlockBlobClient().upload(new ByteArrayInputStream(new byte[] {1}), 1);
        // old/a.txt, old and gone are deleted, so storage shows only the state after the three
        // events.
        for (String blob : new String[] {"old/a.txt", "old", "gone"}) {
            container.getBlobClient(blob).delete();
        }
        long now = System.currentTimeMillis() + 1000;
        // A directory rename carries the old name as sourceBlob, as a blob rename does.
        queue.sendMessage(event("DirectoryRenamed", name, "new", now, "old"));
        queue.sendMessage(event("DirectoryDeleted", name, "gone", now, null));
        queue.sendMessage(event("DirectoryCreated", name, "made", now, null));

        run("-e", "INCREMENTAL", "-c", conf.getPath());

        // The rename moves the directory entity and its child blob to the new names while both
        // keep their guids.
        assertEquals(dirGuid, entity("adls_gen2_directory", qName + "/new@cm").getGuid());
        assertEquals(blobGuid, entity("adls_gen2_blob", qName + "/new/a.txt@cm").getGuid());
        assertEquals(AtlasEntity.Status.DELETED, entity("adls_gen2_directory", qName + "/gone@cm").getStatus());
        assertEquals(AtlasEntity.Status.ACTIVE, entity("adls_gen2_directory", qName + "/made@cm").getStatus());
    }

    @Test
    void renameOutOfTheAllowListDeletesOnlyWhenConfigured() throws Exception {
        // Both blobs lie under out, which the allow list below does not cover.
        BlobContainerClient container = container("out/a.txt", "out/b.txt");
        String              name      = container.getBlobContainerName();
        String              qName     = "abfs://" + name + "@" + ACCOUNT;
        QueueClient         queue     = queue("q" + name);
        // The allow list covers only the "in" prefix of the container, so every out/ path lies
        // outside it for the incremental runs.
        String[]            settings  = {"atlas.adls.extraction.account.name=" + ACCOUNT,
                "atlas.adls.extraction.allowlist.paths=abfs://" + name + "@" + ACCOUNT + ".dfs.core.windows.net/in",
                "atlas.adls.extraction.incremental.queueNames=" + ACCOUNT + ":" + queue.getQueueName(),
                "atlas.adls.extraction.incremental.requestWaitTime=1", "atlas.adls.extraction.incremental.max.retry=1"};

        // A bulk run with no allow list first records out/a.txt and out/b.txt.
        run("-c", conf("atlas.adls.extraction.account.name=" + ACCOUNT).getPath());
        container.getBlobClient("out/a2.txt").upload(new ByteArrayInputStream(new byte[] {1}), 1);
        container.getBlobClient("out/b2.txt").upload(new ByteArrayInputStream(new byte[] {1}), 1);
        // Renaming out/a.txt with default settings: the entity under the old name is expected to
        // stay ACTIVE.
        queue.sendMessage(event("BlobRenamed", name, "out/a2.txt", System.currentTimeMillis(), "out/a.txt"));
        run("-e", "INCREMENTAL", "-c", conf(settings).getPath());
        queue.sendMessage(event("BlobRenamed", name, "out/b2.txt", System.currentTimeMillis(), "out/b.txt"));
        // The same settings plus delete.needed.for.rename=true, appended as one more line.
        String[] deleting = java.util.Arrays.copyOf(settings, settings.length + 1);
        deleting[settings.length] = "atlas.adls.extraction.incremental.delete.needed.for.rename=true";
        // This time the rename of out/b.txt, outside the allow list, is expected to mark the old
        // entity DELETED.
        run("-e", "INCREMENTAL", "-c", conf(deleting).getPath());

        assertEquals(AtlasEntity.Status.ACTIVE, entity("adls_gen2_blob", qName + "/out/a.txt@cm").getStatus());
        assertEquals(AtlasEntity.Status.DELETED, entity("adls_gen2_blob", qName + "/out/b.txt@cm").getStatus());
    }

    @Test
    void incrementalTakesQueuesOfAnAccountOutsideTheAllowList() throws Exception {
        // The allow list names only the account "other", while queues are given for both accounts.
        File conf = conf("atlas.adls.extraction.account.name=" + ACCOUNT,
                "atlas.adls.extraction.allowlist.paths=abfs://c@other.dfs.core.windows.net/",
                "atlas.adls.extraction.incremental.queueNames=" + ACCOUNT + ":q,other:q");

        // The settings are loaded straight into Properties and given to the incremental context;
        // the test passes if initialize throws nothing.
        java.util.Properties properties = new java.util.Properties();

        properties.load(new java.io.FileReader(conf));
        // the configured account is added to the allow-listed ones when the queues are checked
        new ADLSIncrementalExtractorContext(properties).initialize();
    }

    /**
     * As the launcher starts it, in a process of its own: the settings folder is on the classpath
     * and its core-site.xml names the IDBroker stand-in, which hands out the access token.
     */
    @Test
    void theAccessTokenComesFromTheIDBrokerThatCoreSiteNames() throws Exception {
        // Port 0 and the two "unused" arguments go to the stub as given; TOKEN is the access token
        // it hands out.
        IDBrokerStub idBroker = new IDBrokerStub(0, "unused", "unused", TOKEN).start();
        File         conf     = new File(dir, "idbroker");
        String       name     = container("x.txt").getBlobContainerName();

        try {
            conf.mkdirs();
            // Copies the Atlas client settings from dir and adds
            // atlas.authentication.method.kerberos=true.
            Files.writeString(new File(conf, "atlas-application.properties").toPath(),
                    Files.readString(new File(dir, "atlas-application.properties").toPath()) + "atlas.authentication.method.kerberos=true\n");
            // fs.azure.ext.cab.address and fs.azure.ext.cab.path point the extractor at the
            // IDBroker stub's port and its gateway path.
            Files.writeString(new File(conf, "core-site.xml").toPath(), "<configuration>"
                    + "<property><name>fs.azure.ext.cab.address</name><value>http://127.0.0.1:" + idBroker.getPort() + "</value></property>"
                    + "<property><name>fs.azure.ext.cab.path</name><value>/gateway/azure-cab</value></property></configuration>");
            // Unlike the files conf writes, this one has no account key line, only the account
            // name.
            Files.writeString(new File(conf, "adls.conf").toPath(), "atlas.adls.extraction.account.name=" + ACCOUNT + "\n");

            // The settings folder comes first on the classpath, so its core-site.xml and adls.conf
            // are found there; the child gets this JVM's hosts file and trust store, and inheritIO
            // shows its output with the test's.
            Process extractor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Datlas.conf=" + conf, "-Datlas.log.dir=" + conf,
                    "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                    "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", conf + File.pathSeparator + System.getProperty("java.class.path"),
                    ADLSExtractorMain.class.getName(), "-e", "BULK", "-c", new File(conf, "adls.conf").getPath()).inheritIO().start();

            // Exit code 0 means the launcher finished the bulk task; the blob then has to show up
            // in the same stub store.
            assertEquals(0, extractor.waitFor());
            assertNotNull(entity("adls_gen2_blob", "abfs://" + name + "@" + ACCOUNT + "/x.txt@cm"));
        } finally {
            idBroker.stop();
        }
    }

    @Test
    void helpAndArgumentErrors() throws Exception {
        File conf = conf("atlas.adls.extraction.account.name=" + ACCOUNT);

        // With -h the context is null even when other options follow.
        assertNull(ADLSExtractorMain.createCliContext(new String[] {"-h", "-e", "BULK"}));
        // Positional arguments left over after the options are rejected.
        assertThrows(AtlasBaseException.class, () -> ADLSExtractorMain.createCliContext(new String[] {"-c", conf.getPath(), "left", "over"}));
        // An extraction type other than BULK or INCREMENTAL is rejected by CliContext.
        assertThrows(AtlasBaseException.class, () -> ADLSExtractorMain.createCliContext(new String[] {"-e", "SOMETIMES", "-c", conf.getPath()}));

        // The arguments parse, since the settings file exists, but building the task fails because
        // the file holds only the key line.
        AtlasBaseException e = assertThrows(AtlasBaseException.class,
                () -> ADLSExtractorMain.getInitializedExtractorTask(ADLSExtractorMain.createCliContext(new String[] {"-c", conf().getPath()})));
        assertTrue(e.getMessage().contains("There is no value specified for configuration parameter atlas.adls.extraction.account.name"));
    }
}
