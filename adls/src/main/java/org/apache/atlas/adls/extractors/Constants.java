/*
 * Holds the property keys, default values, separators and endpoint formats shared by the ADLS
 * extractors. Configuration keys are built by joining a short name onto one of two fixed prefixes.
 * Members without a public modifier are visible only inside this package. So classes in the bulk
 * and incremental subpackages can reach only the public members, such as the progress-file
 * start-time key.
 */
package org.apache.atlas.adls.extractors;

import java.time.Duration;

public class Constants {
    // General Constants
    public static final String PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE = "EXTRACTION_START_TIME";
    public static final String DEFAULT_PREFIX_DELIMITER                         = "/";
    public static final String DEFAULT_ADLS_GEN2_ACCOUNT_HOST_SUFFIX            = ".dfs.core.windows.net";
    public static final String DEFAULT_CONTAINER_ACCOUNT_DELIMITER              = "@";
    /**
     * Two literal path fragments. A string built as prefix + container + separator + blob name can
     * be split back into its parts on them.
     */
    public static final String DEFAULT_SUBJECT_PREFIX                           = "/blobServices/default/containers/";
    public static final String DEFAULT_SUBJECT_BLOB_NAME_SEPARATOR              = "/blobs/";
    public static final String IS_DIRECTORY_METADATA_KEY                        = "hdi_isfolder";
    public static final String EVENT_DATA_SOURCE_URL                            = "sourceUrl";

    // Incremental Extraction related Constants
    public static final int DEFAULT_QUEUE_MAX_MESSAGES_PER_REQUEST  = 10;
    public static final int MIN_FOR_QUEUE_MAX_MESSAGES_PER_REQUEST  = 1;
    /**
     * MIN and MAX bound a range from 1 to 32, and the default of 10 lies inside it.
     */
    public static final int MAX_FOR_QUEUE_MAX_MESSAGES_PER_REQUEST  = 32;
    public static final int DEFAULT_QUEUE_REQUEST_WAIT_TIME         = 50;
    public static final int DEFAULT_MAX_RETRY                       = 20;
    public static final int DEFAULT_QUEUE_VISIBILITY_TIMEOUT        = 60;
    /**
     * These separators are char values, not Strings, so they need String.valueOf or char-based
     * handling before being used with String.split.
     */
    public static final char CONFIG_PATH_SEPARATOR                  = ',';
    public static final char CONFIG_ACCOUNT_QUEUE_SEPARATOR         = ':';


    // Extractor Configuration
    static final String  ADLS_EXTRACTION_CONFIG_PREFIX                  = "atlas.adls.extraction.";
    static final String  INCREMENTAL_EXTRACTION_CONFIG_PREFIX           = "atlas.adls.extraction.incremental.";
    /**
     * Public, unlike the two prefixes it is built from. For example, this key expands to
     * atlas.adls.extraction.incremental.queueNames.
     */
    public static final String  CONFIG_QUEUE_NAMES                               = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "queueNames";
    public static final String  CONFIG_QUEUE_MAX_MESSAGES_PER_REQUEST            = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "messagesPerRequest";
    public static final String  CONFIG_QUEUE_REQUEST_WAIT_TIME                   = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "requestWaitTime";
    public static final String  CONFIG_MAX_RETRY                                 = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "max.retry";
    public static final String  CONFIG_QUEUE_VISIBILITY_TIMEOUT                  = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "visibility.timeout";
    public static final String  CONFIG_DELETE_NEEDED_FOR_RENAME                  = INCREMENTAL_EXTRACTION_CONFIG_PREFIX + "delete.needed.for.rename";
    /**
     * A bare public scheme string. The package-private DEFAULT_FILE_SYSTEM_SCHEME below holds a
     * different scheme, abfs.
     */
    public static final String  FILE_SYSTEM_SCHEME_FOR_ID_BROKER                 = "azure";

    static final String  DEFAULT_ADLS_EXTRACTOR_PROGRESS_FILE           = "adls_extractor_progress_file.prop";
    static final String  DEFAULT_FILE_SYSTEM_SCHEME                     = "abfs";
    static final int     DEFAULT_MAX_NUMBER_OF_BLOB_PER_CALL            = 1000;
    static final int     DEFAULT_MAX_RECONNECT_COUNT                    = 2;
    static final boolean DEFAULT_RESUME_FROM_PROGRESS_FILE              = false;
    static final boolean DEFAULT_DELETE_NEEDED_FOR_RENAME               = false;
    /**
     * Stored as a Duration of 30 seconds rather than as an int count.
     */
    static final Duration DEFAULT_TIMEOUT_DURATION_IN_SEC               = Duration.ofSeconds(30);

    // Configurations
    static final String  CONFIG_MAX_RECONNECT_COUNT   = ADLS_EXTRACTION_CONFIG_PREFIX + "max.reconnect.count";
    static final String  CONFIG_ADLS_FILE_SYSTEM      = ADLS_EXTRACTION_CONFIG_PREFIX + "fs.system";
    static final String  CONFIG_DENYLIST_PATHS           = ADLS_EXTRACTION_CONFIG_PREFIX + "denylist.paths";
    static final String  CONFIG_ALLOWLIST_PATHS          = ADLS_EXTRACTION_CONFIG_PREFIX + "allowlist.paths";

    /**
     * The token and its expiry are two separate keys, both under the general extraction prefix
     * rather than the incremental one.
     */
    static final String  CONFIG_ACCESS_TOKEN            = ADLS_EXTRACTION_CONFIG_PREFIX + "access.token";
    static final String  CONFIG_ACCESS_TOKEN_EXPIRES_AT = ADLS_EXTRACTION_CONFIG_PREFIX + "access.token.expires.at";

    // Account Name and Storage Key
    static final String  CONFIG_ACCOUNT_KEY        = ADLS_EXTRACTION_CONFIG_PREFIX + "account.key";
    static final String  CONFIG_ACCOUNT_NAME       = ADLS_EXTRACTION_CONFIG_PREFIX + "account.name";

    static final String  CONFIG_RESUME_FROM_PROGRESS_FILE  = ADLS_EXTRACTION_CONFIG_PREFIX + "resume.from.progress.file";
    static final String  CONFIG_EXTRACTOR_PROGRESS_FILE    = ADLS_EXTRACTION_CONFIG_PREFIX + "progress.file";
    static final String  CONFIG_PREFIX_DELIMITER            = ADLS_EXTRACTION_CONFIG_PREFIX + "prefix.delimiter";
    static final String  CONFIG_EXTRACTOR_MAX_BLOB_PER_CALL = ADLS_EXTRACTION_CONFIG_PREFIX + "max.blob.per.call";
    static final String  CONFIG_TIMEOUT_PER_CALL_IN_SEC      = ADLS_EXTRACTION_CONFIG_PREFIX + "timeout.per.call.in.sec";


    /**
     * Each format has one %s placeholder. String.format with an account name fills it and gives
     * that account's blob or queue service endpoint over HTTPS.
     */
    static final String  BLOB_SERVICE_URL_ENDPOINT_FORMAT   = "https://%s.blob.core.windows.net";
    static final String  QUEUE_SERVICE_URL_ENDPOINT_FORMAT  = "https://%s.queue.core.windows.net";
    static final String  CORE_SITE_PROPERTIES               = "core-site.xml";

    static final String  ATLAS_LOG_DIR        = "atlas.log.dir";

    /**
     * This key carries neither prefix. ExtractorTaskFactory writes it into the loaded properties
     * after reading the file, so the command-line value overwrites any same-named entry in the
     * file.
     */
    static final String  FAIL_ON_ERROR_FLAG   = "failOnErrorFlag";
}
