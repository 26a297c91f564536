package org.apache.atlas.s3.extractors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.AwsS3Hook;
import org.apache.atlas.s3.bridge.IDBrokerHandler;
import org.apache.atlas.utils.XMLConfigLoader;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;

/**
 * Holds the context related to the extraction.
 */
public abstract class ExtractorContext implements Serializable {
    /**
     * Bumping this value breaks deserialization of instances serialized with the current layout;
     * only change it when the fields change incompatibly.
     */
    private static final long              serialVersionUID = 1L;
    private static final Logger            LOG              = LoggerFactory.getLogger(ExtractorContext.class);

    private               String           awsRegion;
    private               IDBrokerHandler  idBrokerHandler;
    /**
     * Built by loadWhitelisting during initialize; empty until then, so bucket and key checks
     * treat an uninitialized context as having no whitelisted buckets.
     */
    private final Map<String, Set<String>> whitelistingBucketAndKey;
    private final Map<String, Set<String>> blacklistingBucketAndKey;
    /**
     * In-memory copy of the progress file; every write stores the whole set back, so this is the
     * only source of what ends up on disk.
     */
    private final Properties               progressPropertyFile;
    private final Properties               coreSiteConfiguration;
    /**
     * Stays false when core-site.xml cannot be loaded, which disables both the region fallback and
     * every IDBroker credential path.
     */
    private       boolean                  isCoreConfigPresent;
    private final boolean                  failOnError;

    protected static final String AWS_S3_SQS_QUEUE_NAME_CONFIG     = "atlas.s3.extraction.incremental.queueName";
    protected final        Properties extractionConfiguration;

    /**
     * Constructor instantiating empty properties (key-value) and maps (white and black listing).
     *
     * @param extractionConfiguration Extraction configuration values from the extraction
     *                                configuration file
     */
    public ExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        this.extractionConfiguration = extractionConfiguration;
        this.progressPropertyFile    = new Properties();
        this.coreSiteConfiguration   = new Properties();
        this.whitelistingBucketAndKey = new HashMap<>();
        this.blacklistingBucketAndKey = new HashMap<>();
        this.isCoreConfigPresent      = false;
        // Boolean.parseBoolean yields false for a missing or non-"true" value, so failOnError
        // defaults to false unless the factory set the flag.
        this.failOnError              = Boolean.parseBoolean(extractionConfiguration.getProperty(Constants.FAIL_ON_ERROR_FLAG));
    }

    /**
     * Initializer for ExtractionContext, it loads core configurations from core-site.xml, checks whether
     * the provided aws s3 values are valid or not and creates idbroker handler if needed.
     * It also loads white listing, black listing and the progress file.
     *
     * @throws AtlasBaseException
     */
    public void initialize() throws AtlasBaseException {
        // Must run first: the region fallback and the IDBroker decision in validateConfiguration
        // both read isCoreConfigPresent and coreSiteConfiguration.
        loadCoreSiteConfiguration();

        validateConfiguration();
        AwsS3Hook.getInstance().initialize();
        // Whitelisting has to be loaded before blacklisting, because loadBlacklisting prunes the
        // whitelist and may drop whole buckets from it.
        loadWhitelisting();
        loadBlacklisting();
        loadProgressFile();
    }

    /**
     * Returns a map containing the values of the white listing paths, where a path
     * is defined as AWS bucket name and the prefix (or folder) relative to the
     * folder specified by the prefix delimiter
     *
     * @return A map with key = bucket, value = prefix
     */
    public Map<String, Set<String>> getWhitelistingBucketAndKey() {
        return whitelistingBucketAndKey;
    }

    /**
     * Fetches AWS S3 region for communicating to cloud platform.
     *
     * @return AWS S3 region configured
     */
    public Region getAWSRegion() {
        // Only valid after initialize; before validateConfiguration sets awsRegion, Region.of
        // receives null.
        return Region.of(this.awsRegion);
    }

    /**
     * Fetches AWS S3 SQS queue name for incremental extraction.
     * @return SQS queue name if configured in extraction configuration else return null value.
     */
    public String getSQSQueueName() {
        return extractionConfiguration.getProperty(AWS_S3_SQS_QUEUE_NAME_CONFIG);
    }

    /**
     * Fetches configured AWS S3 prefix delimiter for hierarchical directory structure
     *
     * @return AWS S3 prefix delimiter value configured in extraction configuration, "/" by default
     */
    public String getPrefixDelimiter() {

        String s3PrefixDelimiter = extractionConfiguration.getProperty(Constants.CONFIG_PREFIX_DELIMITER);

        // Empty and missing values both fall back to "/", so a delimiter can never be configured
        // as the empty string.
        if (StringUtils.isEmpty(s3PrefixDelimiter)) {
            s3PrefixDelimiter = Constants.DEFAULT_S3_PREFIX_DELIMITER;
        }

        return s3PrefixDelimiter;

    }

    /**
     * Fetches list of properties added to the progress file so far
     *
     * @param property AWS S3 property to search in the progress property file
     *
     * @return AWS S3 property for the key if it is added to the progress file else return null value
     */
    public String getPropertyFromProgressFile(String property) {
        return progressPropertyFile.getProperty(property);
    }


    /**
     * Defaults to 2 when unset; a non-numeric value throws NumberFormatException rather than
     * falling back.
     */
    public int getMaxReconnectCount() {
        String stringValue = extractionConfiguration.getProperty(Constants.CONFIG_MAX_RECONNECT_COUNT);
        if(StringUtils.isEmpty(stringValue)) {
            return Constants.DEFAULT_MAX_RECONNECT_COUNT;
        } else {
            return  Integer.parseInt(stringValue);
        }
    }

    /**
     * Fetches configured file system scheme for AWS S3
     *
     * @return AWS S3 file system scheme configured in extraction configuration, "s3a" by default
     */
    public String getFileSystemScheme() {

        String stringValue = extractionConfiguration.getProperty(Constants.CONFIG_FILE_SYSTEM_SCHEME);
        if(StringUtils.isEmpty(stringValue)) {
            stringValue = Constants.DEFAULT_FILE_SYSTEM_SCHEME;
        }

        return stringValue;

    }

    /**
     * Add a property to the progress property file (available in the
     * log directory), or remove it if the value is empty
     *
     * @param property AWS S3 property name to add/remove in/from the progress property file
     * @param value Value of the AWS S3 property (could be a bucket name or a bucket and prefix value)
     */
    public void writePropertyToProgressFile(String property, String value) {
        try {
            // FileOutputStream truncates the file before storing, so the full property set is
            // rewritten on each call, not appended.
            File        progressFile    = new File(getExtractorProgressFile());
            try (OutputStream progressFileOut = new FileOutputStream(progressFile)) {

                if (StringUtils.isEmpty(value)) {
                    LOG.info("Removing the property {} from progress file", property);
                    progressPropertyFile.remove(property);
                } else {
                    LOG.info("Adding the property {} and value {} to progress file", property, value);
                    progressPropertyFile.setProperty(property, value);
                }

                progressPropertyFile.store(progressFileOut, "");
            }
        } catch (IOException e) {
            // Write failures are only logged, so extraction continues and progress may be lost for
            // a later resume.
            LOG.warn("Error while writing property {} to extraction progress file: {}", property, e.getMessage());
        }
    }

    /**
     * Fetches aws s3 access key from the extraction configuration, or from IDBroker
     * when core-site.xml is present and the access or secret key is not configured.
     *
     * @return AWS access key
     */
    public String getAwsS3AccessKey() throws AtlasBaseException {
        String ret = getAwsAccessKeyConfig();
        // When the IDBroker path is chosen, the configured key is discarded even if only the
        // secret key was missing.
        if (isAwsS3CredentialFetchNeededFromIDBroker()) {
            refreshAwsS3CredentialFromIDBroker();
            ret = idBrokerHandler.getAwsS3AccessKey();
        }
        return ret;
    }

    /**
     * Fetches aws s3 secret key from the extraction configuration, or from IDBroker
     * when core-site.xml is present and the access or secret key is not configured.
     *
     * @return AWS secret key
     */
    public String getAwsS3SecretKey() throws AtlasBaseException {
        String ret = getAwsSecretKeyConfig();
        if (isAwsS3CredentialFetchNeededFromIDBroker()) {
            refreshAwsS3CredentialFromIDBroker();
            ret = idBrokerHandler.getAwsS3SecretKey();
        }
        return ret;
    }

    /**
     * Fetches aws s3 session token from the extraction configuration, or from IDBroker
     * when core-site.xml is present and the access or secret key is not configured.
     *
     * @return AWS session token
     */
    public String getAwsS3SessionToken() throws AtlasBaseException {
        String ret = getAwsSessionTokenConfig();
        if (isAwsS3CredentialFetchNeededFromIDBroker()) {
            refreshAwsS3CredentialFromIDBroker();
            ret = idBrokerHandler.getAwsS3SessionToken();
        }
        return ret;
    }

    public void refreshAwsS3CredentialFromIDBroker() throws AtlasBaseException {
        // idBrokerHandler is only created in validateConfiguration when an IDBroker fetch is
        // needed; callers reach here only under that same condition.
        if (idBrokerHandler.isIDBrokerEnabled()) {
            idBrokerHandler.fetchAwsS3CredentialIfNeeded();
        }
    }

    public boolean getFailOnErrorFlag() {
        return this.failOnError;
    }

    /**
     * Fetches configuration parameter to resume aws data extraction from the progress file.
     *
     * @return true if resume from progress file is turned on, false otherwise.
     */
    boolean isResumeFromProgressFileNeeded() {
        boolean ret = Constants.DEFAULT_RESUME_FROM_PROGRESS_FILE;

        String resumeFromProgressFileConfig = extractionConfiguration.getProperty(Constants.CONFIG_RESUME_FROM_PROGRESS_FILE);

        // Only the exact text "true" in any case enables resume; anything else, including "yes",
        // leaves it off.
        if (StringUtils.isNotEmpty(resumeFromProgressFileConfig) && resumeFromProgressFileConfig.equalsIgnoreCase("true")) {
            ret = true;
        }

        return ret;
    }

    /**
     * Fetches configuration parameter to define the number of aws s3 object (files) to fetch per call.
     *
     * @return value of configuration parameter if defined else return default value.
     */
    int getMaxNumberOfObjectFetchPerCall() {
        // Defaults to 1000 when unset; a non-numeric value throws NumberFormatException.
        int maxObjectFetchPerCall = Constants.DEFAULT_MAX_NUMBER_OF_OBJECT_PER_CALL;

        String maxObjectPerCall = extractionConfiguration.getProperty(Constants.CONFIG_EXTRACTOR_MAX_OBJECT_PER_CALL);

        if (StringUtils.isNotEmpty(maxObjectPerCall)) {
            maxObjectFetchPerCall = Integer.parseInt(maxObjectPerCall);
        }

        return maxObjectFetchPerCall;
    }

    /**
     * Checks whether the bucket is whitelisted or not.
     *
     * -check if whitelisting configuration is present. If present, return true if bucket is found in whitelistingBucketAndKey map.
     * -if no whitelisting configuration is present, return true unless the whole bucket (a single empty key) is in blacklistingBucketAndKey map.
     *
     * @param name The name of the bucket as configured in the white listing (without the fs scheme and prefix)
     *
     * @return true if bucket found in map or no whitelisting present and bucket is not blacklisted as a whole else false
     */
    boolean isBucketWhiteListed(String name) {
        // Without a whitelist, a bucket is rejected only when its blacklist set is exactly one
        // empty key, meaning the whole bucket; e.g. {b => [""]} rejects b, while {b => ["x"]}
        // still accepts it so unlisted keys can be extracted.
        return (isWhiteListingConfigurationPresent() && whitelistingBucketAndKey.containsKey(name)) ||
                (!isWhiteListingConfigurationPresent() && (
                        !blacklistingBucketAndKey.containsKey(name) ||
                        !(blacklistingBucketAndKey.get(name).size() == 1 &&
                          StringUtils.isEmpty(blacklistingBucketAndKey.get(name).iterator().next()))
                   ));
    }

    /**
     * Checks whether the key has to be extracted or not.
     *
     * If whitelisting configuration is present, return true if bucket found in whitelistingBucketAndKey
     * map and it has either equal or parent/child key value of key.
     *
     * If whitelisting configuration is not present, return true (Need extraction).
     *
     * If blacklistingBucketAndKey contains bucket and the key has parent key value present for bucket in
     * blacklistingBucketAndKey map value, return false (Don't need extraction).
     *
     * @param bucketName The name of the bucket
     * @param key The name of the key inside the bucket
     *
     * @return true if key needs extraction else false
     */
    boolean doesKeyNeedExtraction(String bucketName, String key) {
        boolean ret = false;

        if (!isWhiteListingConfigurationPresent()) {
            ret = true;
        } else if (whitelistingBucketAndKey.containsKey(bucketName)) {
            for (String keyFromList : whitelistingBucketAndKey.get(bucketName)) {
                // A match in either direction counts: key "a" matches whitelist "a/b" because
                // parents must be traversed to reach the whitelisted child, and key "a/b/c"
                // matches whitelist "a".
                if (key.indexOf(keyFromList) == 0 || keyFromList.indexOf(key) == 0) {
                    ret = true;
                    break;
                }
            }
        }

        // The blacklist is checked after the whitelist and wins; prefix matching means an empty
        // blacklisted key excludes every key in the bucket.
        if (blacklistingBucketAndKey.containsKey(bucketName)) {
            for (String keyFromList : blacklistingBucketAndKey.get(bucketName)) {
                // Plain prefix test, not path-aware: blacklisted "a" also excludes "ab/c".
                if (key.indexOf(keyFromList) == 0) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Check if there is a white listing configuration for the extraction.
     *
     * @return true if whitelisting of paths is present
     */
    boolean isWhiteListingConfigurationPresent() {
        return StringUtils.isNotEmpty(extractionConfiguration.getProperty(Constants.CONFIG_WHITELIST_PATHS));
    }

    /**
     * load core site configuration file and mark it as present if it could be loaded
     */
    protected void loadCoreSiteConfiguration() {
        try {
            XMLConfigLoader.loadConfig(Constants.CORE_SITE_PROPERTIES, coreSiteConfiguration);
            // Set only after a successful load, so a partial failure leaves the flag false.
            isCoreConfigPresent = true;
        } catch (AtlasBaseException e) {
            LOG.warn("Configuration file {} is missing and IDBroker will not be used", Constants.CORE_SITE_PROPERTIES);
        }
    }

    /**
     * Checks whether aws s3 extraction configuration parameter such as region or key or secret is empty
     * or not and if aws s3 region is valid or not.<br>
     * Checks performed in this method <br>
     * 1. Check emptiness for aws s3 region from extraction configuration and core-site.xml<br>
     * 2. Validate provided aws s3 region<br>
     * 3. Check emptiness for aws s3 access key from extraction configuration or from IDBroker<br>
     * 4. Check emptiness for aws s3 secret key from extraction configuration or from IDBroker<br>
     *
     * @throws AtlasBaseException if any of aws s3 configuration has no value or not valid.
     */
    protected void validateConfiguration() throws AtlasBaseException {
        String awsRegion = getAwsRegionConfig();

        checkEmptinessForConfigurationParameter(Constants.CONFIG_EXTRACTION_AWS_REGION, awsRegion);

        if (isValidRegion(awsRegion)) {
            this.awsRegion = awsRegion;
        } else {
            throw new AtlasBaseException("Invalid aws Region");
        }

        if (isAwsS3CredentialFetchNeededFromIDBroker()) {
            // Must be created before the access and secret key checks below, which call
            // getAwsS3AccessKey and dereference idBrokerHandler on this path.
            idBrokerHandler = new IDBrokerHandler(getFileSystemScheme(), coreSiteConfiguration);
        }

        checkEmptinessForConfigurationParameter(Constants.CONFIG_ACCESS_KEY, getAwsS3AccessKey());
        checkEmptinessForConfigurationParameter(Constants.CONFIG_SECRET_KEY, getAwsS3SecretKey());
    }

    /**
     * Asserts and raises exception if configuration parameter has no value
     *
     * @param extractionConfiguraitonName AWS S3 related configuration from extraction configuration file
     * @param valueOfExtractionConfiguration Actual value defined for the configuration in extraction configuration file
     * @throws AtlasBaseException if extractionConfiguraitonName has no value
     */
    protected void checkEmptinessForConfigurationParameter(String extractionConfiguraitonName, String valueOfExtractionConfiguration) throws AtlasBaseException {
        if (StringUtils.isEmpty(valueOfExtractionConfiguration)) {
            String msg = generateMissingConfigurationMessage(extractionConfiguraitonName);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    /**
     * Provides message stating that there is no value specified for the passed aws s3 extraction configuration
     *
     * @param extractionConfiguraitonName AWS S3 related configuration from extraction configuration file
     * @return message stating that there is no value specified for the passed extractionConfiguraitonName
     */
    protected String generateMissingConfigurationMessage(String extractionConfiguraitonName) {
        return String.format("There is no value specified for configuration parameter %s", extractionConfiguraitonName);
    }

    /**
     * Provides message stating that an invalid value is specified for the passed aws s3 extraction configuration
     *
     * @param extractionConfigurationName AWS S3 related configuration from extraction configuration file
     * @return message stating that passed extractionConfigurationName has invalid value
     */
    protected String generateInvalidConfigurationMessage(String extractionConfigurationName) {
        return String.format("Invalid value specified for configuration parameter %s", extractionConfigurationName);
    }

    /**
     * loads white listing configuration containing bucket and key from bridge configuration file
     * and convert into Map<bucket, Set<key>>.
     *
     * Afterwards the entries are squeezed so that for each bucket only parent key values are kept
     * and child key values are removed.
     *
     * @throws AtlasBaseException If there is any path doesn't start with fs scheme
     */
    private void loadWhitelisting() throws AtlasBaseException {
        if (isWhiteListingConfigurationPresent()) {

            // StringUtils.split drops empty tokens between consecutive commas; blank tokens with
            // spaces are skipped below.
            for (String eachPath : StringUtils.split(extractionConfiguration.getProperty(Constants.CONFIG_WHITELIST_PATHS), Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPath)) {

                    eachPath = getPathWithoutScheme(eachPath);

                    String bucket = getBucketNameFromPath(eachPath);
                    String key    = getKeyFromPath(eachPath);

                    if (whitelistingBucketAndKey.containsKey(bucket)) {
                        whitelistingBucketAndKey.get(bucket).add(key);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding bucket " + bucket + " and key " + key + " to whitelist");
                        }

                    } else {
                        // TreeSet keeps keys sorted, which squeezeKeyEntries relies on so a parent
                        // always comes right before its children.
                        Set<String> dirSet = new TreeSet<>();
                        dirSet.add(key);
                        whitelistingBucketAndKey.put(bucket, dirSet);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding bucket " + bucket + " and key " + dirSet + " to whitelist");
                        }

                    }

                }
            }

            squeezeBucketAndKeyEntries(whitelistingBucketAndKey);
        }
    }

    /**
     * loads black listing configuration containing bucket and key from bridge configuration file
     * and convert into Map<bucket, Set<key>>.
     *
     * Whitelisted keys starting with a blacklisted key are removed from the white listing; if a bucket
     * loses all its whitelisted keys it is removed from the white listing and not added to the black listing.
     * Afterwards the entries are squeezed so that for each bucket only parent key values are kept.
     *
     * @throws AtlasBaseException If there is any path doesn't start with fs scheme
     */
    private void loadBlacklisting() throws AtlasBaseException {
        String configBlackListing = extractionConfiguration.getProperty(Constants.CONFIG_BLACKLIST_PATHS);

        if (StringUtils.isNotEmpty(configBlackListing)) {

            for (String eachPath : StringUtils.split(configBlackListing, Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPath)) {

                    boolean doesNeedToAddToBlackList = true;
                    eachPath                         = getPathWithoutScheme(eachPath);
                    String bucket                    = getBucketNameFromPath(eachPath);

                    String key                      = getKeyFromPath(eachPath);

                    if (whitelistingBucketAndKey.containsKey(bucket)) {
                        // A blacklisted key removes every whitelisted key it prefixes, e.g.
                        // whitelist [a, a/b] with blacklist "a" leaves the set empty.
                        removeAllKeysStartsWithBlacklistKey(whitelistingBucketAndKey.get(bucket), key);
                        if (whitelistingBucketAndKey.get(bucket).isEmpty()) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Removing bucket " + bucket + " from whitelist");
                            }
                            whitelistingBucketAndKey.remove(bucket);
                            // When the whitelist loses the bucket entirely, it is no longer
                            // whitelisted, so a blacklist entry would be redundant and is skipped.
                            doesNeedToAddToBlackList = false;
                        }
                    }

                    if (doesNeedToAddToBlackList) {
                        if (blacklistingBucketAndKey.containsKey(bucket)) {
                            blacklistingBucketAndKey.get(bucket).add(key);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Adding bucket " + bucket + " and key " + key + " to blacklist");
                            }

                        } else {
                            Set<String> dirSet = new TreeSet<>();
                            dirSet.add(key);
                            blacklistingBucketAndKey.put(bucket, dirSet);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Adding bucket " + bucket + " and key " + dirSet + " to blacklist");
                            }

                        }
                    }
                }
            }

            squeezeBucketAndKeyEntries(blacklistingBucketAndKey);
        }
    }

    /**
     * Ensure the entry contains only parent key value, another entries are removed from below example.
     *
     *      {'bucketKey' => ['a', 'a/a/b', 'a/b']}
     *
     *  key entries will be collapsed with ensuring to keep only parent key value
     *
     *      {'bucketKey' => ['a']}
     *
     *
     * It also takes care of bucket with empty set of key values, those buckets will be removed.
     *
     * @param bucketAndKeyEntries Map<bucket, Set<key>>
     */
    private void squeezeBucketAndKeyEntries(Map<String, Set<String>> bucketAndKeyEntries) {
        Iterator<Map.Entry<String, Set<String>>> bucketItr = bucketAndKeyEntries.entrySet().iterator();
        while (bucketItr.hasNext()) {
            Map.Entry<String, Set<String>> eachEntry = bucketItr.next();
            squeezeKeyEntries(eachEntry.getValue());

            if (CollectionUtils.isEmpty(eachEntry.getValue())) {
                bucketItr.remove();
            }
        }
    }

    /**
     * Ensure the keys entries only contain parent key value.
     *
     * Collapse the entries by removing the child key element value from keys collection.
     *
     * @param keys Collection of keys values. e.g: ['b', 'a', 'a/a/b', 'a/b']
     *
     */
    private void squeezeKeyEntries(Set<String> keys) {
        Iterator<String> itr            = keys.iterator();
        String           lastParentKey  = null;
        while (itr.hasNext()) {
            String currKey = itr.next();

            // Relies on sorted order: with ['a', 'a/a/b', 'a/b', 'b'], 'a' stays as parent and the
            // next two are removed because they start with it. Matching is by plain prefix, so
            // 'ab' would also be dropped after 'a'.
            if (lastParentKey != null && currKey.indexOf(lastParentKey) == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing key " + currKey + " from whitelist");
                }
                itr.remove();
            } else {
                lastParentKey = currKey;
            }

        }
    }

    /**
     * Fetches path by removing file system scheme from it.
     *
     * @param path value read from white or black listing.
     *
     * @return path by removing file system scheme.
     *
     * @throws AtlasBaseException if value read from white or black listing doesn't start with configured file system scheme.
     */
    private String getPathWithoutScheme(String path) throws AtlasBaseException {
        String pathWithoutScheme = StringUtils.trim(path);

        String fileSystemSchemeWithSeparator        = getFileSystemScheme() + "://";
        int    indexOfFileSystemSchemeWithSeparator = pathWithoutScheme.indexOf(fileSystemSchemeWithSeparator);

        if (indexOfFileSystemSchemeWithSeparator == 0) {
            pathWithoutScheme = pathWithoutScheme.substring(indexOfFileSystemSchemeWithSeparator + fileSystemSchemeWithSeparator.length());
        } else {
            throw new AtlasBaseException("Invalid configuration for white or black listing: \""+ pathWithoutScheme + "\". It should start with: " + fileSystemSchemeWithSeparator);
        }

        return pathWithoutScheme;
    }

    /**
     * Remove all keys which start with the blacklistKey value.
     *
     * E.g: Let's take an example to illustrate how this method works.
     *
     * Suppose whiteListSet contains below key elements:
     *
     *      ['a', 'a/b', 'a/c', 'b', 'b/a', 'c/a']
     *
     * blacklistKey = 'a/c'
     *
     * After method call, whiteListSet will contain below key elements.
     *
     *     ['a', 'a/b', 'b', 'b/a', 'c/a']
     */
    private void removeAllKeysStartsWithBlacklistKey(Set<String> whiteListSet, String blacklistKey) {
        Iterator<String> itr = whiteListSet.iterator();
        while (itr.hasNext()) {
            String eachWhiteList = itr.next();
            if (eachWhiteList.indexOf(blacklistKey) == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing key " + eachWhiteList + " from whitelist");
                }
                itr.remove();
            }
        }
    }


    /**
     * Fetches aws bucket name from parameter value read from configuration
     *
     * @param bucketAndKey Value read from configuration file containing
     *                     bucket and key.
     * @return bucket name present inside bucketAndKey
     */
    private String getBucketNameFromPath(String bucketAndKey) {
        String bucket = bucketAndKey;
        int firstPrefixDelimiterPos = bucketAndKey.indexOf(getPrefixDelimiter());

        // With no delimiter the whole path is the bucket and getKeyFromPath returns "", which
        // stands for the entire bucket.
        if (firstPrefixDelimiterPos > -1) {
            bucket = bucketAndKey.substring(0, firstPrefixDelimiterPos);
        }
        return bucket;
    }

    /**
     * Fetches aws key name from bucketAndKey parameter value.
     *
     * @param bucketAndKey Value read from configuration file containing
     *                     bucket and key.
     * @return key name otherwise empty string.
     */
    private String getKeyFromPath(String bucketAndKey) {
        String key = "";
        int firstPrefixDelimiterPos = bucketAndKey.indexOf(getPrefixDelimiter());

        if (firstPrefixDelimiterPos > -1) {
            key = bucketAndKey.substring(firstPrefixDelimiterPos + getPrefixDelimiter().length());
        }

        return key;
    }

    /**
     * Loads values present in progress file to the progress property file
     * (available in the log directory)
     */
    private void loadProgressFile() {
        String progressFileName = getExtractorProgressFile();

        File progressFile       = new File(progressFileName);
        // A missing or unreadable progress file is not an error; the progress properties simply
        // start empty.
        if (progressFile.exists() && progressFile.isFile() && progressFile.canRead()) {
            LOG.info("The progress file " + progressFileName + " is available.");

            try (FileInputStream progressFileIn = new FileInputStream(progressFile)) {
                progressPropertyFile.load(progressFileIn);
            } catch (IOException e) {
                LOG.error("Error while loading the extractor progress file: " + progressFileName);
            }
        }
    }

    /**
     * Fetches value of AWS S3 secret key to access and extract S3 object from AWS S3 bucket
     *
     * @return AWS S3 secret key from extraction configuration
     */
    private String getAwsSecretKeyConfig() {
        return extractionConfiguration.getProperty(Constants.CONFIG_SECRET_KEY);
    }

    /**
     * Fetches value of AWS S3 access key to access and extract S3 object from AWS S3 bucket
     *
     * @return AWS S3 access key from extraction configuration
     */
    private String getAwsAccessKeyConfig() {
        return extractionConfiguration.getProperty(Constants.CONFIG_ACCESS_KEY);
    }

    /**
     * Fetches value of AWS S3 session token to access and extract S3 object from AWS S3 bucket
     *
     * @return AWS S3 session token from extraction configuration
     */
    private String getAwsSessionTokenConfig() {
        return extractionConfiguration.getProperty(Constants.CONFIG_SESSION_TOKEN);
    }

    /**
     * Fetches AWS S3 extractor progress file name from extraction configuration or sets the default value
     * (extractor_progress_file.prop)
     *
     * @return path of the AWS S3 extractor progress file inside the atlas log directory
     */
    private String getExtractorProgressFile() {
        String s3ExtractorProgressFile = extractionConfiguration.getProperty(Constants.CONFIG_EXTRACTOR_PROGRESS_FILE);

        if (StringUtils.isEmpty(s3ExtractorProgressFile)) {
            s3ExtractorProgressFile = Constants.DEFAULT_EXTRACTOR_PROGRESS_FILE;
        }

        // If the atlas.log.dir system property is unset, the path begins with the literal text
        // "null".
        return System.getProperty(Constants.ATLAS_LOG_DIR) + File.separator + s3ExtractorProgressFile;
    }

    /**
     * Fetches AWS S3 region for communicating to cloud platform.
     *
     * @return  AWS S3 region configured in extraction configuration, or in core-site.xml
     *          if not configured there and core-site.xml is present
     */
    private String getAwsRegionConfig() {
        String awsRegion = extractionConfiguration.getProperty(Constants.CONFIG_EXTRACTION_AWS_REGION);

        // The core-site.xml value is consulted only when the extraction configuration leaves the
        // region empty.
        if (StringUtils.isEmpty(awsRegion) && isCoreConfigPresent) {
            String configParameter = String.format(Constants.CONFIG_EXTRACTION_AWS_REGION_FROM_CORE_SITE, getFileSystemScheme());
            awsRegion = coreSiteConfiguration.getProperty(configParameter);
        }

        return awsRegion;
    }

    /**
     * Checks whether access/secret keys are required to fetch from IDBroker or not.
     *
     * Check below conditions for fetching credentials from IDBroker
     * - isCoreConfigPresent = true: core-site.xml file could be loaded
     * - getAwsAccessKeyConfig() is null or empty : Check whether access key is provided in extraction configuration file
     * - getAwsSecretKeyConfig() is null or empty : Check whether secret key is provided in extraction configuration file
     *
     * @return true if credentials are required to fetch from IDBroker otherwise false.
     */
    private boolean isAwsS3CredentialFetchNeededFromIDBroker() {
        // Requires both keys to be configured to avoid IDBroker; supplying only one still routes
        // all three credentials through IDBroker.
        return isCoreConfigPresent && (StringUtils.isEmpty(getAwsAccessKeyConfig()) || StringUtils.isEmpty(getAwsSecretKeyConfig()));
    }

    /**
     * Checks whether supplied inputRegion is a valid AWS region or not.
     *
     * @param inputRegion Input region provided in configuration
     *
     * @return true if supplied inputRegion is a valid AWS region otherwise return false
     */
    private boolean isValidRegion(String inputRegion) {
        List<Region> listOfValidRegions = Region.regions();

        List<String> listOfValidRegionStrings = new ArrayList<>();

        listOfValidRegions.forEach((region) -> listOfValidRegionStrings.add(region.toString()));

        // Compares against the SDK's known region ids exactly, so case and spacing must match,
        // e.g. "us-east-1".
        return listOfValidRegionStrings.contains(inputRegion);
    }
}
