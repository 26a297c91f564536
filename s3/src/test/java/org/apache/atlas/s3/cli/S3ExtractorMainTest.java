/*
 * Drives bulk, list-filtered, resumed and incremental extractions, the IDBroker credential path
 * and argument checks, then looks up entities by type and qualifiedName in the in-process Atlas
 * store. start brings up one AtlasServerStub on a free port, writes the hook settings into the
 * shared temp folder and builds the S3 and SQS clients, and all tests share these. Each test
 * creates its own randomly named bucket, so qualified names never collide across tests. run chains
 * createCliContext, getInitializedExtractorTask and runExtractorTasks in this process, so any
 * failing step throws straight into the test.
 */
package org.apache.atlas.s3.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.stub.AtlasServerStub;
import org.apache.atlas.stub.IDBrokerStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.checksums.RequestChecksumCalculation;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.sqs.SqsClient;

/**
 * The extractor's jobs through S3ExtractorMain's own steps, against s3rver and ElasticMQ (started
 * by .ci/local-services.sh; the SDK finds them through aws.endpointUrlS3 and aws.endpointUrlSqs)
 * and the Atlas stand-in.
 */
class S3ExtractorMainTest {
    /**
     * Renders times in the eventTime form of S3 notifications: UTC with milliseconds and a literal
     * Z.
     */
    static final java.time.format.DateTimeFormatter EVENT_TIME =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC);

    /**
     * One folder for the whole class; hook settings, progress files and each test's config files
     * all land here.
     */
    @TempDir
    static File dir;
    static AtlasServerStub atlas;
    static S3Client s3;
    static SqsClient sqs;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS pick a free port, and a null user turns the credential check off.
        // configureHook writes the hook settings with namespace cm, which is why every qualified
        // name ends in @cm.
        atlas = new AtlasServerStub(0, null, null).start().configureHook(dir, "cm");
        System.setProperty("atlas.log.dir", dir.getPath());

        // The same key pair is written into each config by keyedConf and served by the IDBroker in
        // the credentials test.
        StaticCredentialsProvider keys = StaticCredentialsProvider.create(AwsBasicCredentials.create("S3RVER", "S3RVER"));
        // Request checksums are computed only when an operation requires them, not for every
        // upload.
        s3  = S3Client.builder().region(Region.US_EAST_1).credentialsProvider(keys)
                .requestChecksumCalculation(RequestChecksumCalculation.WHEN_REQUIRED).build();
        sqs = SqsClient.builder().region(Region.US_EAST_1).credentialsProvider(keys).build();
    }

    @AfterAll
    static void stop() {
        atlas.stop();
    }

    /**
     * Names the bucket "b" plus eight random characters, for example b1a2b3c4d, and uploads each
     * key with its own name as content.
     */
    static String bucket(String... keys) {
        String bucket = "b" + UUID.randomUUID().toString().substring(0, 8);

        s3.createBucket(b -> b.bucket(bucket));
        for (String key : keys) {
            s3.putObject(p -> p.bucket(bucket).key(key), RequestBody.fromString(key));
        }
        return bucket;
    }

    static File conf(String... lines) throws Exception {
        // A random name keeps the config files of different tests apart in the shared folder.
        File conf = new File(dir, UUID.randomUUID() + ".conf");

        // Lines are joined with newlines and end with one, giving a properties-style file.
        Files.writeString(conf.toPath(), String.join("\n", lines) + "\n");
        return conf;
    }

    /**
     * Puts region us-east-1 and the static key pair in the first three lines, then the caller's
     * lines from the fourth on.
     */
    static File keyedConf(String... lines) throws Exception {
        String[] all = new String[lines.length + 3];

        all[0] = "atlas.s3.extraction.aws.region=us-east-1";
        all[1] = "atlas.s3.extraction.access.key=S3RVER";
        all[2] = "atlas.s3.extraction.secret.key=S3RVER";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return conf(all);
    }

    static void run(String... args) throws AtlasBaseException {
        S3ExtractorMain.runExtractorTasks(S3ExtractorMain.getInitializedExtractorTask(S3ExtractorMain.createCliContext(args)));
    }

    static AtlasEntity entity(String type, String qualifiedName) {
        // Returns null when nothing matches, which the tests use to assert that an entity was not
        // extracted.
        return atlas.getStore().getByUniqueAttribute(type, qualifiedName);
    }

    static String guidOf(Object objectId) {
        // The relationship attribute is held as a map here, so the guid is read by key.
        return (String) ((Map<?, ?>) objectId).get("guid");
    }

    static String event(String name, String bucket, String encodedKey, Instant time) {
        // Builds a notification with one record. The key is inserted as given, so callers pass it
        // already URL-encoded; size, eTag and sequencer are constant.
        return "{\"Records\":[{\"eventVersion\":\"2.1\",\"eventSource\":\"aws:s3\",\"awsRegion\":\"us-east-1\","
                + "\"eventName\":\"" + name + "\",\"eventTime\":\"" + EVENT_TIME.format(time) + "\",\"s3\":{\"s3SchemaVersion\":\"1.0\","
                + "\"bucket\":{\"name\":\"" + bucket + "\",\"arn\":\"arn:aws:s3:::" + bucket + "\"},"
                + "\"object\":{\"key\":\"" + encodedKey + "\",\"size\":3,\"eTag\":\"e\",\"sequencer\":\"1\"}}}]}";
    }

    @Test
    void bulkExtractsBucketsDirectoriesAndObjects() throws Exception {
        // The keys cover nested directories, a root object, and mylog next to log, whose name ends
        // in log.
        String bucket = bucket("dir/a.txt", "dir/sub/b.txt", "log/a.txt", "mylog/b.txt", "top.txt");
        String qName  = "s3a://" + bucket;

        // Adds a directory named after the bucket itself, under data/.
        s3.putObject(p -> p.bucket(bucket).key("data/" + bucket + "/c.txt"), RequestBody.fromString("c"));
        // The end of the test reads bulk.prop from dir and expects a recorded start time in it.
        run("-e", "BULK", "-c", keyedConf("atlas.s3.extraction.progress.file=bulk.prop").getPath());

        // A qualified name is the s3a URI plus @cm, and a directory's URI ends in a slash.
        AtlasEntity b         = entity("aws_s3_v2_bucket", qName + "@cm");
        AtlasEntity directory = entity("aws_s3_v2_directory", qName + "/dir/@cm");
        AtlasEntity sub       = entity("aws_s3_v2_directory", qName + "/dir/sub/@cm");

        // Containers are checked one level at a time: bucket to dir, dir to sub, and each object
        // to its nearest directory, or to the bucket for top.txt.
        assertEquals(b.getGuid(), guidOf(directory.getRelationshipAttribute("container")));
        assertEquals(directory.getGuid(), guidOf(sub.getRelationshipAttribute("container")));
        assertEquals(directory.getGuid(), guidOf(entity("aws_s3_v2_object", qName + "/dir/a.txt@cm").getRelationshipAttribute("container")));
        assertEquals(sub.getGuid(), guidOf(entity("aws_s3_v2_object", qName + "/dir/sub/b.txt@cm").getRelationshipAttribute("container")));
        assertEquals(b.getGuid(), guidOf(entity("aws_s3_v2_object", qName + "/top.txt@cm").getRelationshipAttribute("container")));
        // a directory whose name ends with the one before it, or that holds the bucket's name, is no child of either
        AtlasEntity mylog = entity("aws_s3_v2_directory", qName + "/mylog/@cm");
        assertEquals(b.getGuid(), guidOf(mylog.getRelationshipAttribute("container")));
        assertEquals(mylog.getGuid(), guidOf(entity("aws_s3_v2_object", qName + "/mylog/b.txt@cm").getRelationshipAttribute("container")));
        AtlasEntity data = entity("aws_s3_v2_directory", qName + "/data/" + bucket + "/@cm");
        assertEquals(entity("aws_s3_v2_directory", qName + "/data/@cm").getGuid(), guidOf(data.getRelationshipAttribute("container")));
        assertEquals(data.getGuid(), guidOf(entity("aws_s3_v2_object", qName + "/data/" + bucket + "/c.txt@cm").getRelationshipAttribute("container")));
        // No directory is made at the bucket's own name under the bucket, even though
        // data/<bucket>/ contains that name.
        assertNull(entity("aws_s3_v2_directory", qName + "/" + bucket + "/@cm"));
        assertTrue(Files.readString(new File(dir, "bulk.prop").toPath()).contains("EXTRACTION_START_TIME="));
    }

    @Test
    void whiteAndBlackListsNarrowTheExtraction() throws Exception {
        String bucket = bucket("keep/a.txt", "keep/skip/b.txt", "other.txt");
        String qName  = "s3a://" + bucket;

        // With no -e the default type runs. The whitelist admits only keep, and the blacklist then
        // removes keep/skip.
        run("-c", keyedConf("atlas.s3.extraction.whitelist.paths=s3a://" + bucket + "/keep",
                "atlas.s3.extraction.blacklist.paths=s3a://" + bucket + "/keep/skip").getPath());

        assertNotNull(entity("aws_s3_v2_object", qName + "/keep/a.txt@cm"));
        assertNull(entity("aws_s3_v2_object", qName + "/keep/skip/b.txt@cm"));
        assertNull(entity("aws_s3_v2_object", qName + "/other.txt@cm"));
    }

    @Test
    void bulkResumesFromTheProgressFileOverSeveralPages() throws Exception {
        String bucket   = bucket("a.txt", "b.txt", "c.txt", "d.txt", "e.txt");
        String qName    = "s3a://" + bucket;
        // Asks the S3 service for the token that follows a page of two keys, a.txt and b.txt.
        String token    = s3.listObjectsV2(l -> l.bucket(bucket).maxKeys(2)).nextContinuationToken();
        File   progress = new File(dir, bucket + ".prop");

        // The progress entry is keyed by bucket name, and resuming from this token means a.txt and
        // b.txt must not appear.
        Files.writeString(progress.toPath(), bucket + "_NEXT_TOKEN_FOR_OBJECT_FETCH=" + token + "\n");
        // max.object.per.call=2 keeps pages at two keys, so c.txt through e.txt take two pages.
        run("-c", keyedConf("atlas.s3.extraction.progress.file=" + progress.getName(), "atlas.s3.extraction.whitelist.paths=" + qName,
                "atlas.s3.extraction.resume.from.progress.file=true", "atlas.s3.extraction.max.object.per.call=2").getPath());

        assertNull(entity("aws_s3_v2_object", qName + "/a.txt@cm"));
        assertNull(entity("aws_s3_v2_object", qName + "/b.txt@cm"));
        for (String key : new String[] {"c.txt", "d.txt", "e.txt"}) {
            assertNotNull(entity("aws_s3_v2_object", qName + "/" + key + "@cm"));
        }
        String written = Files.readString(progress.toPath());
        // After a complete run the token entry is gone and a start time has been recorded.
        assertTrue(!written.contains("_NEXT_TOKEN_FOR_OBJECT_FETCH") && written.contains("EXTRACTION_START_TIME="));
    }

    @Test
    void incrementalAppliesQueuedObjectEvents() throws Exception {
        // Both objects exist for the bulk run and are deleted before the incremental one, but only
        // gone.txt gets a delete event.
        String bucket   = bucket("gone.txt", "early.txt");
        String qName    = "s3a://" + bucket;
        String queueUrl = sqs.createQueue(q -> q.queueName("q" + bucket)).queueUrl();
        File   conf     = keyedConf("atlas.s3.extraction.progress.file=" + bucket + ".prop",
                "atlas.s3.extraction.whitelist.paths=s3a://" + bucket,
                "atlas.s3.extraction.incremental.queueName=q" + bucket,
                "atlas.s3.extraction.incremental.requestWaitTime=1", "atlas.s3.extraction.incremental.max.retry=1");
        // Stamped on the late.txt event, a minute before the bulk run; the test expects no entity
        // from it.
        Instant before  = Instant.now().minusSeconds(60);

        run("-e", "BULK", "-c", conf.getPath());
        s3.deleteObject(d -> d.bucket(bucket).key("gone.txt"));
        s3.deleteObject(d -> d.bucket(bucket).key("early.txt"));
        s3.putObject(p -> p.bucket(bucket).key("new dir/a(1).txt"), RequestBody.fromString("new"));
        // One second ahead, so these events are newer than the bulk run.
        Instant now = Instant.now().plusSeconds(1);
        // The key arrives encoded, with + for the space and %28 and %29 for the parentheses,
        // matching the object put above.
        sqs.sendMessage(m -> m.queueUrl(queueUrl).messageBody(event("ObjectCreated:Put", bucket, "new+dir/a%281%29.txt", now)));
        sqs.sendMessage(m -> m.queueUrl(queueUrl).messageBody(event("ObjectRemoved:Delete", bucket, "gone.txt", now)));
        sqs.sendMessage(m -> m.queueUrl(queueUrl).messageBody(event("ObjectCreated:Put", bucket, "late.txt", before)));

        run("-e", "INCREMENTAL", "-c", conf.getPath());

        assertEquals(AtlasEntity.Status.ACTIVE, entity("aws_s3_v2_object", qName + "/new dir/a(1).txt@cm").getStatus());
        assertEquals(AtlasEntity.Status.DELETED, entity("aws_s3_v2_object", qName + "/gone.txt@cm").getStatus());
        assertNull(entity("aws_s3_v2_object", qName + "/late.txt@cm"));
        // No messages left means every event, the old one included, was taken off the queue.
        assertEquals("0", sqs.getQueueAttributes(a -> a.queueUrl(queueUrl).attributeNamesWithStrings("ApproximateNumberOfMessages"))
                .attributesAsStrings().get("ApproximateNumberOfMessages"));
    }

    /**
     * As the launcher starts it, in a process of its own: the settings folder is on the classpath
     * and its core-site.xml names the IDBroker stand-in, which hands out the keys.
     */
    @Test
    void credentialsComeFromTheIDBrokerThatCoreSiteNames() throws Exception {
        // Serves the key pair the S3 service accepts, plus session token "token", on a free port.
        IDBrokerStub idBroker = new IDBrokerStub(0, "S3RVER", "S3RVER", "token").start();
        File         conf     = new File(dir, "idbroker");
        String       bucket   = bucket("x.txt");

        try {
            conf.mkdirs();
            // Copies the shared hook settings and turns Kerberos on, because IDBrokerHandler
            // throws when an address is configured without it.
            Files.writeString(new File(conf, "atlas-application.properties").toPath(),
                    Files.readString(new File(dir, "atlas-application.properties").toPath()) + "atlas.authentication.method.kerberos=true\n");
            // Under the s3a scheme IDBrokerHandler reads these two keys, so the request goes to
            // /gateway/aws-cab/cab/api/v1/credentials on the broker.
            Files.writeString(new File(conf, "core-site.xml").toPath(), "<configuration>"
                    + "<property><name>fs.s3a.ext.cab.address</name><value>http://127.0.0.1:" + idBroker.getPort() + "</value></property>"
                    + "<property><name>fs.s3a.ext.cab.path</name><value>/gateway/aws-cab</value></property></configuration>");

            // A separate JVM puts the conf folder, with its core-site.xml, first on the classpath
            // and passes on the S3 and SQS endpoints. The config names only the region, so the
            // keys have to come from the broker.
            Process extractor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Datlas.conf=" + conf, "-Datlas.log.dir=" + conf,
                    "-Daws.endpointUrlS3=" + System.getProperty("aws.endpointUrlS3"), "-Daws.endpointUrlSqs=" + System.getProperty("aws.endpointUrlSqs"),
                    "-cp", conf + File.pathSeparator + System.getProperty("java.class.path"), S3ExtractorMain.class.getName(),
                    "-e", "BULK", "-c", conf("atlas.s3.extraction.aws.region=us-east-1").getPath()).inheritIO().start();

            // Exit code 0 means the extractor process finished without an error.
            assertEquals(0, extractor.waitFor());
            assertNotNull(entity("aws_s3_v2_object", "s3a://" + bucket + "/x.txt@cm"));
        } finally {
            idBroker.stop();
        }
    }

    @Test
    void helpAndArgumentErrors() throws Exception {
        File conf = keyedConf();

        // -h makes createCliContext return null rather than a context, even with other options
        // present.
        assertNull(S3ExtractorMain.createCliContext(new String[] {"-h", "-e", "BULK"}));
        // A leftover positional argument is rejected.
        assertThrows(AtlasBaseException.class, () -> S3ExtractorMain.createCliContext(new String[] {"-c", conf.getPath(), "left"}));
        // An unknown extraction type fails while the context is being built.
        assertThrows(AtlasBaseException.class, () -> S3ExtractorMain.createCliContext(new String[] {"-e", "SOMETIMES", "-c", conf.getPath()}));

        // Without a region, task setup fails and the message names the missing setting.
        AtlasBaseException noRegion = assertThrows(AtlasBaseException.class,
                () -> S3ExtractorMain.getInitializedExtractorTask(S3ExtractorMain.createCliContext(new String[] {"-c", conf("atlas.s3.extraction.access.key=k").getPath()})));
        assertTrue(noRegion.getMessage().contains("atlas.s3.extraction.aws.region"));

        // A region but no access key fails, and the message names atlas.s3.extraction.access.key.
        AtlasBaseException noKey = assertThrows(AtlasBaseException.class,
                () -> S3ExtractorMain.getInitializedExtractorTask(S3ExtractorMain.createCliContext(new String[] {"-c", conf("atlas.s3.extraction.aws.region=us-east-1").getPath()})));
        assertTrue(noKey.getMessage().contains("atlas.s3.extraction.access.key"));
    }
}
