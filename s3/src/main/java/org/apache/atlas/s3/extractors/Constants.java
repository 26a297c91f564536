/*
 * Holds the progress-file property name, an AWS error code string, default values and the
 * configuration key names of the S3 extractor. Most keys are built on
 * AWS_S3_EXTRACTION_CONFIG_PREFIX; the core-site region key, the core-site file name, the log
 * directory and the fail-on-error flag are not.
 */
package org.apache.atlas.s3.extractors;

public class Constants {

    public static final String PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE = "EXTRACTION_START_TIME";

    static final String AWS_S3_EXPIRED_TOKEN_EXCEPTION_ERROR = "ExpiredToken";

    /**
     * Keep this a single character: AwsS3ObjectExtractor chops exactly one character off directory
     * keys.
     */
    static final String DEFAULT_S3_PREFIX_DELIMITER   = "/";
    static final String DEFAULT_EXTRACTOR_PROGRESS_FILE = "extractor_progress_file.prop";
    static final String DEFAULT_FILE_SYSTEM_SCHEME    = "s3a";
    /**
     * 1000 is also the largest number of keys S3 returns in one ListObjectsV2 response.
     */
    static final int    DEFAULT_MAX_NUMBER_OF_OBJECT_PER_CALL = 1000;
    static final int    DEFAULT_MAX_RECONNECT_COUNT   = 2;
    static final boolean DEFAULT_RESUME_FROM_PROGRESS_FILE = false;

    /**
     * The keys below are this prefix plus a suffix, e.g. CONFIG_MAX_RECONNECT_COUNT is
     * "atlas.s3.extraction.max.reconnect.count".
     */
    static final String AWS_S3_EXTRACTION_CONFIG_PREFIX = "atlas.s3.extraction.";
    static final char CONFIG_PATH_SEPARATOR           = ',';

    // configuration keys

    static final String CONFIG_MAX_RECONNECT_COUNT    = AWS_S3_EXTRACTION_CONFIG_PREFIX + "max.reconnect.count";
    static final String CONFIG_FILE_SYSTEM_SCHEME     = AWS_S3_EXTRACTION_CONFIG_PREFIX + "fs.scheme";
    static final String CONFIG_BLACKLIST_PATHS        = AWS_S3_EXTRACTION_CONFIG_PREFIX + "blacklist.paths";
    static final String CONFIG_WHITELIST_PATHS        = AWS_S3_EXTRACTION_CONFIG_PREFIX + "whitelist.paths";
    static final String CONFIG_EXTRACTION_AWS_REGION  = AWS_S3_EXTRACTION_CONFIG_PREFIX + "aws.region";
    static final String CONFIG_SESSION_TOKEN          = AWS_S3_EXTRACTION_CONFIG_PREFIX + "session.token";
    static final String CONFIG_SECRET_KEY             = AWS_S3_EXTRACTION_CONFIG_PREFIX + "secret.key";
    static final String CONFIG_ACCESS_KEY             = AWS_S3_EXTRACTION_CONFIG_PREFIX + "access.key";
    static final String CONFIG_RESUME_FROM_PROGRESS_FILE = AWS_S3_EXTRACTION_CONFIG_PREFIX + "resume.from.progress.file";
    static final String CONFIG_EXTRACTOR_PROGRESS_FILE  = AWS_S3_EXTRACTION_CONFIG_PREFIX + "progress.file";
    static final String CONFIG_PREFIX_DELIMITER         = AWS_S3_EXTRACTION_CONFIG_PREFIX + "prefix.delimiter";
    static final String CONFIG_EXTRACTOR_MAX_OBJECT_PER_CALL  = AWS_S3_EXTRACTION_CONFIG_PREFIX + "max.object.per.call";

    /**
     * A format string: with the scheme "s3a" it yields "fs.s3a.s3guard.ddb.region".
     */
    static final String CONFIG_EXTRACTION_AWS_REGION_FROM_CORE_SITE = "fs.%s.s3guard.ddb.region";
    static final String CORE_SITE_PROPERTIES = "core-site.xml";
    static final String ATLAS_LOG_DIR = "atlas.log.dir";

    static final String FAIL_ON_ERROR_FLAG = "failOnErrorFlag";
}
