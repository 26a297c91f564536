/*
 * Holds the extraction settings for an ADLS extractor, turns allow-list and deny-list paths into
 * maps from container@account keys to sorted path prefixes, and keeps a progress properties file
 * that survives restarts. The constructor only stores settings, and initialize() does the work in
 * a fixed order. Core-site is loaded first, then the configuration is validated, which may create
 * the IDBroker handler. The hook is initialized, the allow list is built, the deny list then
 * prunes it, and the progress file is read. The token getters use configured values unless
 * IDBroker must supply credentials, and subclasses read the raw properties directly.
 */
package org.apache.atlas.adls.extractors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.adls.bridge.ADLSHook;
import org.apache.atlas.adls.bridge.AzureIDBrokerHandler;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.utils.XMLConfigLoader;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public abstract class ADLSExtractorContext implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(ADLSExtractorContext.class);

    /**
     * Set only by validateConfiguration when isADLSCredentialFetchNeededFromIDBroker() holds, so
     * the token getters and refreshADLSCredentialFromIDBroker depend on that call having run
     * first.
     */
    private AzureIDBrokerHandler idBrokerHandler;

    /**
     * Key is the path text before the account host suffix (container@account), and the value is a
     * sorted prefix set. After squeezing, no prefix in a set starts with another prefix in the
     * same set.
     */
    private final Map<String, Set<String>> allowableContainerPaths;
    /**
     * Account name mapped to its container names, derived from the allow-list keys by
     * populateAccountContainersMap.
     */
    private final Map<String,Set<String>>  allowingAccountAndContainers;
    /**
     * Same shape as the allow map. An entry whose set holds only the empty prefix denies the whole
     * container.
     */
    private final Map<String,Set<String>>  deniableContainerPaths;

    /**
     * Mirrors the progress file on disk, and each write stores the whole set back to the file.
     */
    private final Properties progressPropertyFile;
    private final Properties coreSiteConfiguration;
    /**
     * Becomes true only when core-site loads; IDBroker is never used while it is false.
     */
    private       boolean    isCoreConfigPresent;

    /**
     * Parsed once with Boolean.parseBoolean, so only a case-insensitive "true" enables it, and a
     * missing value gives false.
     */
    private final boolean failOnError;

    protected final Properties                extractionConfiguration;
    /**
     * Nothing in this class adds entries; it is exposed through getAccountAndQueueNames.
     */
    protected final Map<String,Set<String>>   accountAndQueueNames;


    /**
     * Performs no I/O and no validation here; those happen in initialize().
     */
    public ADLSExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        this.extractionConfiguration = extractionConfiguration;
        this.progressPropertyFile    = new Properties();
        this.coreSiteConfiguration   = new Properties();
        this.allowableContainerPaths = new HashMap<>();
        this.deniableContainerPaths = new HashMap<>();
        this.allowingAccountAndContainers = new HashMap<>();
        this.accountAndQueueNames = new HashMap<>();
        this.isCoreConfigPresent = false;
        this.failOnError = Boolean.parseBoolean(extractionConfiguration.getProperty(Constants.FAIL_ON_ERROR_FLAG));
    }
    /**
     * Validation must follow loadCoreSiteConfiguration because it reads isCoreConfigPresent.
     * loadDenyListing must follow loadAllowable because it removes allow entries. Malformed allow
     * or deny paths make this throw.
     */
    public void initialize() throws AtlasBaseException
    {
        loadCoreSiteConfiguration();
        validateConfiguration();
        ADLSHook.getInstance().initialize();
        loadAllowable();
        loadDenyListing();
        loadProgressFile();
    }

    public Map<String, Set<String>> getAllowableContainerPaths()
    {
        return allowableContainerPaths;
    }

    public Map<String, Set<String>> getAllowableAccountAndContainers()
    {
        return allowingAccountAndContainers;
    }

    public Map<String,Set<String>> getAccountAndQueueNames() { return accountAndQueueNames;}
    public Set<String> getAllowableAccountNames()
    {
        // Returns the map's live key view, not a copy.
        return allowingAccountAndContainers.keySet();
    }

    public String getQueueName()
    {
        return extractionConfiguration.getProperty(Constants.CONFIG_QUEUE_NAMES);
    }

    public String getPrefixDelimiter()
    {
        String prefixDelimiter = extractionConfiguration.getProperty(Constants.CONFIG_PREFIX_DELIMITER);

        if (StringUtils.isEmpty(prefixDelimiter)) {
            prefixDelimiter = Constants.DEFAULT_PREFIX_DELIMITER;
        }

        return prefixDelimiter;
    }

    public String getPropertyFromProgressFile(String property)
    {
        return progressPropertyFile.getProperty(property);
    }

    /**
     * A non-numeric value throws NumberFormatException; a missing or empty value gives the
     * default.
     */
    public int getMaxReconnectCount()
    {
        String maxReconnectCount = extractionConfiguration.getProperty(Constants.CONFIG_MAX_RECONNECT_COUNT);

        if (StringUtils.isEmpty(maxReconnectCount)) {
            return Constants.DEFAULT_MAX_RECONNECT_COUNT;
        }

        return Integer.parseInt(maxReconnectCount);
    }

    public String getFileSystemScheme()
    {
        String fileSystemScheme = extractionConfiguration.getProperty(Constants.CONFIG_ADLS_FILE_SYSTEM);
        if (StringUtils.isEmpty(fileSystemScheme)) {
            fileSystemScheme = Constants.DEFAULT_FILE_SYSTEM_SCHEME;
        }
        return fileSystemScheme;
    }

    /**
     * Opening the stream truncates the file before the in-memory change, and store() then rewrites
     * every current property. An empty or null value removes the property. If the file cannot be
     * opened, the in-memory properties stay unchanged and only a warning is logged.
     */
    public void writePropertyToProgressFile(String property, String value)
    {
        File   progressFile    = new File(getExtractorProgressFile());

        try (OutputStream progressFileOut = new FileOutputStream(progressFile)) {
            if (StringUtils.isEmpty(value)) {
                LOG.info("Removing the property {} from progress file", property);
                progressPropertyFile.remove(property);
            } else {
                LOG.info("Adding the property {} and value {} to progress file", property, value);
                progressPropertyFile.setProperty(property, value);
            }

            progressPropertyFile.store(progressFileOut, "");
        } catch (IOException e) {
            LOG.warn("Error while writing property {} to extraction progress file: {}", property, e.getMessage());
        }
    }

    public String getAzureAccountNameConfig()
    {
        return extractionConfiguration.getProperty(Constants.CONFIG_ACCOUNT_NAME);
    }

    public String getAzureAccountKeyConfig()
    {
        return extractionConfiguration.getProperty(Constants.CONFIG_ACCOUNT_KEY);
    }

    /**
     * Starts from the configured token and replaces it with the IDBroker token only when IDBroker
     * must supply credentials.
     */
    public String getADLSAccessToken() throws AtlasBaseException {
        String ret = getAzureAccessTokenConfig();

        if(isADLSCredentialFetchNeededFromIDBroker()) {
            refreshADLSCredentialFromIDBroker();
            ret = idBrokerHandler.getADLSAccessToken();
        }
        return ret;
    }

    /**
     * Without a configured expiry this yields the epoch, 1970-01-01T00:00Z, unless IDBroker
     * supplies a value.
     */
    public OffsetDateTime getADLSAccessTokenExpireAt() throws AtlasBaseException {
        OffsetDateTime ret = getAzureAccessTokenExpiresAtConfig();

        if(isADLSCredentialFetchNeededFromIDBroker()) {
            refreshADLSCredentialFromIDBroker();
            ret = idBrokerHandler.getADLSAccessTokenExpiresAt();
        }
        return ret;
    }

    public void refreshADLSCredentialFromIDBroker() throws AtlasBaseException {
        // When IDBroker is not enabled this does nothing, and the getters then read whatever the
        // handler already holds.
        if(idBrokerHandler.isIDBrokerEnabled()) {
            idBrokerHandler.fetchADLSCredentialIfNeeded();
        }
    }

    /**
     * Value is whole seconds: "30" gives PT30S. A non-numeric value throws NumberFormatException.
     */
    public Duration getTimeoutInSecPerCall()
    {
        Duration timeoutPerCall       = Constants.DEFAULT_TIMEOUT_DURATION_IN_SEC;
        String   timeoutPerCallConfig = extractionConfiguration.getProperty(Constants.CONFIG_TIMEOUT_PER_CALL_IN_SEC);

        if (StringUtils.isNotEmpty(timeoutPerCallConfig)) {
            timeoutPerCall = Duration.ofSeconds(Long.parseLong(timeoutPerCallConfig));
        }

        return timeoutPerCall;
    }

    public boolean getFailOnErrorFlag()
    {
        return failOnError;
    }

    boolean isResumeFromProgressFileNeeded()
    {
        boolean ret                           = Constants.DEFAULT_RESUME_FROM_PROGRESS_FILE;
        String  resumeFromProgressFileConfig  = extractionConfiguration.getProperty(Constants.CONFIG_RESUME_FROM_PROGRESS_FILE);

        // Any value other than a case-insensitive "true", including "yes", leaves the default in
        // place.
        if (StringUtils.isNotEmpty(resumeFromProgressFileConfig) && resumeFromProgressFileConfig.equalsIgnoreCase("true")) {
            ret = true;
        }

        return ret;
    }

    /**
     * Enabled only for a case-insensitive "true".
     */
    public boolean isDeleteNeededForRenameIfNewBlobNotAllowListed()
    {
        boolean ret                         = Constants.DEFAULT_DELETE_NEEDED_FOR_RENAME;
        String  deleteNeededForRenameConfig = extractionConfiguration.getProperty(Constants.CONFIG_DELETE_NEEDED_FOR_RENAME);

        if (StringUtils.isNotEmpty(deleteNeededForRenameConfig) && deleteNeededForRenameConfig.equalsIgnoreCase("true")) {
            ret = true;
        }

        return ret;
    }

    /**
     * A non-numeric value throws NumberFormatException.
     */
    int getMaxNumberOfBlobFetchPerCall()
    {
        int    maxObjectFetchPerCall = Constants.DEFAULT_MAX_NUMBER_OF_BLOB_PER_CALL;
        String maxObjectPerCall      = extractionConfiguration.getProperty(Constants.CONFIG_EXTRACTOR_MAX_BLOB_PER_CALL);

        if (StringUtils.isNotEmpty(maxObjectPerCall)) {
            maxObjectFetchPerCall = Integer.parseInt(maxObjectPerCall);
        }

        return maxObjectFetchPerCall;
    }

    // Without an allow list, a container is excluded only when its deny list holds the whole container (a single empty prefix)
    public boolean isContainerAllowListed(String containerAndAccountName)
    {
        // Squeezing reduces any set containing "" to just "", because every string starts with "".
        // So a size of 1 plus an empty first element means the whole container is denied. Example
        // without an allow list: deny {"c@a": {""}} gives false, deny {"c@a": {"logs"}} gives
        // true.
        return ((isAllowListingConfigurationPresent()
                && allowableContainerPaths.containsKey(containerAndAccountName)) ||
                (!isAllowListingConfigurationPresent()
                        && (
                        !deniableContainerPaths.containsKey(containerAndAccountName) ||
                                (deniableContainerPaths.get(containerAndAccountName).size() != 1) ||
                                (!StringUtils.isEmpty(deniableContainerPaths.get(containerAndAccountName).iterator().next()))
                )
                ));
    }

    /**
     * The allow match works both ways. With allow key "data/x", prefix "data" matches as an
     * ancestor being walked, and prefix "data/x/y" matches as lying below the key. The deny check
     * runs last and overrides the allow result, but it matches one way only: prefix "logs/a" is
     * rejected by deny key "logs", while prefix "lo" is not.
     */
    boolean doesEntityInAllowListAndNotInDenyList(String containerAndAccountName, String prefix)
    {
        boolean ret = false;
        if (!isAllowListingConfigurationPresent()) {
            ret = true;
        } else if (allowableContainerPaths.containsKey(containerAndAccountName)) {
            for (String keyFromList : allowableContainerPaths.get(containerAndAccountName)) {
                if ((prefix.indexOf(keyFromList) == 0) || (keyFromList.indexOf(prefix) == 0)) {
                    ret = true;
                    break;
                }
            }
        }

        if (deniableContainerPaths.containsKey(containerAndAccountName)) {
            for (String keyFromList : deniableContainerPaths.get(containerAndAccountName)) {
                if ((prefix.indexOf(keyFromList) == 0)) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Judged only from the raw property, so this stays true even after deny pruning empties
     * allowableContainerPaths.
     */
    public boolean isAllowListingConfigurationPresent()
    {
        return (StringUtils.isNotEmpty(extractionConfiguration.getProperty(Constants.CONFIG_ALLOWLIST_PATHS)));
    }

    protected void loadCoreSiteConfiguration()
    {
        // A missing core-site file is not an error. The flag stays false, which disables every
        // IDBroker path.
        try {
            XMLConfigLoader.loadConfig(Constants.CORE_SITE_PROPERTIES, coreSiteConfiguration);
            isCoreConfigPresent = true;
        } catch (AtlasBaseException e) {
            LOG.warn("Configuration file {} is missing and IDBroker will not be used", Constants.CORE_SITE_PROPERTIES);
        }
    }

    protected void validateConfiguration() throws AtlasBaseException
    {
        // The handler must exist before the token getters below can run against IDBroker.
        if(isADLSCredentialFetchNeededFromIDBroker()){
            idBrokerHandler = new AzureIDBrokerHandler(coreSiteConfiguration);
        }

        // With an allow list, the accounts come from the listed paths, so an account name is
        // required only without one.
        if (!isAllowListingConfigurationPresent()) {
            checkEmptinessForConfigurationParameter(Constants.CONFIG_ACCOUNT_NAME, getAzureAccountNameConfig());
        }

        // A missing account key is tolerated only when both an access token and its expiry can be
        // obtained; otherwise the second check throws.
        try {
            checkEmptinessForConfigurationParameter(Constants.CONFIG_ACCOUNT_KEY, getAzureAccountKeyConfig());
        } catch (AtlasBaseException e){
            checkEmptinessForConfigurationParameter(Constants.CONFIG_ACCESS_TOKEN, getADLSAccessToken());
            checkEmptinessForConfigurationParameter(Constants.CONFIG_ACCESS_TOKEN_EXPIRES_AT, getADLSAccessTokenExpireAt());
        }
    }

    protected void checkEmptinessForConfigurationParameter(String configurationParameter, Object configuredValue) throws AtlasBaseException
    {
        // Spring's ObjectUtils.isEmpty treats null and zero-length strings as empty.
        if (ObjectUtils.isEmpty(configuredValue)) {
            String msg = generateMissingConfigurationMessage(configurationParameter);

            LOG.error(msg);

            throw new AtlasBaseException(msg);
        }
    }

    protected String generateMissingConfigurationMessage(String extractionConfigurationName)
    {
        return String.format("There is no value specified for configuration parameter %s", extractionConfigurationName);
    }

    protected String generateInvalidConfigurationMessage(String extractionConfigurationName)
    {
        return String.format("Invalid value specified for configuration parameter %s", extractionConfigurationName);
    }

    /**
     * Each non-blank entry must start with the scheme plus "://" and contain the account host
     * suffix, otherwise this throws. The text before the suffix becomes the key, and the text
     * after ".dfs.core.windows.net/" becomes the prefix, where "" means the whole container.
     */
    private void loadAllowable() throws AtlasBaseException
    {
        if (isAllowListingConfigurationPresent()) {
            for (String eachPath : StringUtils.split(extractionConfiguration.getProperty(Constants.CONFIG_ALLOWLIST_PATHS), Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPath)) {
                    eachPath = getPathWithoutScheme(eachPath);
                    String containerAndAccountName = getContainerAndAccountNameFromPath(eachPath);
                    String prefix = getPrefixFromPath(eachPath);

                    if (allowableContainerPaths.containsKey(containerAndAccountName)) {
                        allowableContainerPaths.get(containerAndAccountName).add(prefix);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding container@Account Name " + containerAndAccountName  + " and prefix " + prefix + " to allow list");
                        }
                    } else {
                        // A TreeSet keeps prefixes sorted, which squeezePrefixEntries needs in
                        // order to drop covered prefixes in one pass.
                        Set<String> dirSet = new TreeSet<>();
                        dirSet.add(prefix);

                        allowableContainerPaths.put(containerAndAccountName, dirSet);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding container@Account Name " + containerAndAccountName + " and prefix " + dirSet + " to allow list");
                        }
                    }
                }
            }

            // Squeezing happens before the account map is derived, and the deny list has not yet
            // pruned anything at this point.
            squeezeContainerAndPrefixEntries(allowableContainerPaths);
            populateAccountContainersMap();
        }
    }

    /**
     * Keys that do not split into exactly two parts on the delimiter are skipped. This map is
     * built before loadDenyListing runs and is not changed there.
     */
    private void populateAccountContainersMap(){

        if(allowableContainerPaths!=null){
            for(String eachContainerAccount : allowableContainerPaths.keySet()){
                if(StringUtils.isNotBlank(eachContainerAccount)){
                    String containerAccount[] = StringUtils.split(eachContainerAccount, Constants.DEFAULT_CONTAINER_ACCOUNT_DELIMITER);
                    if(containerAccount.length==2){
                        if(!allowingAccountAndContainers.containsKey(containerAccount[1])){
                            allowingAccountAndContainers.put(containerAccount[1],new HashSet<String>());
                        }
                        allowingAccountAndContainers.get(containerAccount[1]).add(containerAccount[0]);
                    }
                }
            }
        }
    }

    /**
     * Each deny prefix first removes the allow prefixes it covers. Example: allow {"a", "c"} with
     * deny "a" leaves {"c"}, and "a" is still recorded as a deny entry. With allow {"a"} and deny
     * "a/b", nothing is removed, and the deny entry later excludes "a/b" below the allowed "a".
     */
    private void loadDenyListing() throws AtlasBaseException
    {
        String configDenyListing = extractionConfiguration.getProperty(Constants.CONFIG_DENYLIST_PATHS);
        if (StringUtils.isNotEmpty(configDenyListing)) {
            for (String eachPath : StringUtils.split(configDenyListing, Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPath)) {
                    boolean doesNeedToAddToDenyList = true;
                    eachPath = getPathWithoutScheme(eachPath);
                    String containerAndAccountName = getContainerAndAccountNameFromPath(eachPath);
                    String prefix = getPrefixFromPath(eachPath);

                    if (allowableContainerPaths.containsKey(containerAndAccountName)) {
                        removeAllKeysStartsWithDenyListKey(allowableContainerPaths.get(containerAndAccountName), prefix);

                        // If every allowed prefix for the container was covered, the container
                        // leaves the allow map. With an allow list configured, anything outside
                        // the allow map is already rejected, so the deny entry is not needed.
                        if (allowableContainerPaths.get(containerAndAccountName).isEmpty()) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Removing conatiner@Acoount Name " + containerAndAccountName + " from allow list");
                            }
                            allowableContainerPaths.remove(containerAndAccountName);
                            doesNeedToAddToDenyList = false;
                        }
                    }

                    if (doesNeedToAddToDenyList) {
                        if (deniableContainerPaths.containsKey(containerAndAccountName)) {
                            deniableContainerPaths.get(containerAndAccountName).add(prefix);
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Adding conatiner@Acoount Name " + containerAndAccountName + " and prefix " + prefix + " to deny list");
                            }
                        } else {
                            Set<String> dirSet = new TreeSet<>();
                            dirSet.add(prefix);
                            deniableContainerPaths.put(containerAndAccountName, dirSet);

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Adding conatiner@Acoount Name " + containerAndAccountName + " and prefix " + dirSet + " to deny list");
                            }
                        }
                    }
                }
            }

            // Collapses deny prefixes the same way; for example, {"", "x"} becomes {""}, which
            // isContainerAllowListed reads as a whole-container deny.
            squeezeContainerAndPrefixEntries(deniableContainerPaths);
        }
    }

    /**
     * Prunes each set in place and drops any container left with an empty set, using the iterator
     * so removal is legal mid-loop.
     */
    private void squeezeContainerAndPrefixEntries(Map<String, Set<String>> containerAndPrefixEntries)
    {
        Iterator<Map.Entry<String, Set<String>>> containerItr = containerAndPrefixEntries.entrySet().iterator();
        while (containerItr.hasNext()) {
            Map.Entry<String, Set<String>> eachEntry = containerItr.next();
            squeezePrefixEntries(eachEntry.getValue());
            if (CollectionUtils.isEmpty(eachEntry.getValue())) {
                containerItr.remove();
            }
        }
    }

    // Keys are sorted, so any key starting with an earlier kept key is covered by it and dropped
    private void squeezePrefixEntries(Set<String> keys)
    {
        Iterator<String> itr           = keys.iterator();
        String           lastParentKey = null;
        while (itr.hasNext()) {
            String currKey = itr.next();
            // The match is textual, not by path segment. Sorted {"a", "a/b", "ab", "b"} keeps "a"
            // and "b", because both "a/b" and "ab" start with "a".
            if ((lastParentKey != null) && (currKey.indexOf(lastParentKey) == 0)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing prefix " + currKey + " from allow list");
                }
                itr.remove();
            } else {
                lastParentKey = currKey;
            }
        }
    }

    private String getPathWithoutScheme(String path) throws AtlasBaseException
    {
        // Whitespace around each listed path is trimmed before the check.
        String pathWithoutScheme = StringUtils.trim(path);

        String fileSystemSchemeWithSeparator            = getFileSystemScheme()+"://";
        int    indexOfFileSystemSchemeWithSeparator     = pathWithoutScheme.indexOf(fileSystemSchemeWithSeparator);

        if (indexOfFileSystemSchemeWithSeparator == 0) {
            pathWithoutScheme = pathWithoutScheme.substring(indexOfFileSystemSchemeWithSeparator + fileSystemSchemeWithSeparator.length());
        } else {
            throw new AtlasBaseException("Invalid configuration for allow or deny listing: \"" + pathWithoutScheme + "\". It should start with: "+ fileSystemSchemeWithSeparator );
        }

        return pathWithoutScheme;
    }

    private void removeAllKeysStartsWithDenyListKey(Set<String> allowListSet, String denyListKey)
    {
        Iterator<String> itr = allowListSet.iterator();
        while (itr.hasNext()) {
            String eachAllowList = itr.next();
            // Uses textual prefix matching, so an empty deny key removes every allowed prefix in
            // the set.
            if (eachAllowList.indexOf(denyListKey) == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing key " + eachAllowList + " from allow list");
                }
                itr.remove();
            }

        }
    }

    private String getContainerAndAccountNameFromPath(String containerAccountPath) throws AtlasBaseException
    {
        String containerAndAccountName;

        // Takes everything before the first occurrence of the host suffix, and does not check that
        // an '@' is present.
        int endPosForAccountName = containerAccountPath.indexOf(Constants.DEFAULT_ADLS_GEN2_ACCOUNT_HOST_SUFFIX);
        if (endPosForAccountName > -1) {
            containerAndAccountName = containerAccountPath.substring(0, endPosForAccountName);
        } else {
            throw new AtlasBaseException("Invalid configuration for allow or deny listing: \"" + containerAccountPath + "\". It should contain <containerName>@<accountName>" + Constants.DEFAULT_ADLS_GEN2_ACCOUNT_HOST_SUFFIX);
        }

        return containerAndAccountName;
    }

    private String getPrefixFromPath(String path)
    {
        String prefix             = StringUtils.EMPTY;
        // This pattern is fixed here rather than built from the host-suffix constant that
        // getContainerAndAccountNameFromPath uses.
        String intermediatePatternForPath = ".dfs.core.windows.net/";
        int    startPosForPrefix  = path.indexOf(intermediatePatternForPath);

        if (startPosForPrefix > -1) {
            startPosForPrefix += intermediatePatternForPath.length();
            // A path ending right after the "/" yields "", the same as having no "/" at all, and
            // both mean the whole container.
            if (startPosForPrefix < path.length()) {
                prefix = path.substring(startPosForPrefix);
            }
        }

        return prefix;
    }

    private void loadProgressFile()
    {
        String progressFileName = getExtractorProgressFile();
        File   progressFile     = new File(progressFileName);

        // A missing, non-regular or unreadable file leaves the progress properties empty, and a
        // load failure is only logged.
        if (progressFile.exists() && progressFile.isFile() && progressFile.canRead()) {
            LOG.info("The progress file " + progressFileName + " is available.");
            try (FileInputStream progressFileStream = new FileInputStream(progressFile)) {
                progressPropertyFile.load(progressFileStream);
            } catch (IOException e) {
                LOG.error("Error while loading the extractor progress file: " + progressFileName);
            }
        }
    }

    private String getAzureAccessTokenConfig()
    {
        return extractionConfiguration.getProperty(Constants.CONFIG_ACCESS_TOKEN);
    }

    private OffsetDateTime getAzureAccessTokenExpiresAtConfig()
    {
        String expiresAtStr = extractionConfiguration.getProperty(Constants.CONFIG_ACCESS_TOKEN_EXPIRES_AT);
        long expiresAt = 0;
        if (StringUtils.isNotEmpty(expiresAtStr)) {
            expiresAt = Long.parseLong(expiresAtStr);
        }
        // The value is read as epoch seconds in UTC. An unset value gives 1970-01-01T00:00Z, and a
        // non-numeric value throws NumberFormatException.
        return OffsetDateTime.of(LocalDateTime.ofEpochSecond(expiresAt,0, ZoneOffset.UTC),ZoneOffset.UTC);
    }

    private String getExtractorProgressFile()
    {
        String extractorProgressFile = extractionConfiguration.getProperty(Constants.CONFIG_EXTRACTOR_PROGRESS_FILE);
        if (StringUtils.isEmpty(extractorProgressFile)) {
            extractorProgressFile = Constants.DEFAULT_ADLS_EXTRACTOR_PROGRESS_FILE;
        }

        // If the ATLAS_LOG_DIR system property is unset, string concatenation produces a path
        // starting with "null".
        return System.getProperty(Constants.ATLAS_LOG_DIR)+ File.separator +extractorProgressFile;
    }

    private boolean isADLSCredentialFetchNeededFromIDBroker(){
        // True when core-site loaded, the account name or key is missing, and no access token is
        // configured.
        return (isCoreConfigPresent &&
                ( StringUtils.isEmpty(getAzureAccountNameConfig())  ||  StringUtils.isEmpty(getAzureAccountKeyConfig()))
                && StringUtils.isEmpty(getAzureAccessTokenConfig())
        );
    }
}
