/*
 * Decides which HDFS paths need lineage extraction. It reads a properties file that gives the name
 * node URI, a whitelist and an optional blacklist of path prefixes. The constructor only loads the
 * file and fetches the hook. initialize() must run next: it validates the settings, initializes
 * the hook, checks its JAAS keytab and principal, and builds the two prefix sets, so that
 * doesPathNeedExtraction can then be asked about each path. Both sets are sorted and squeezed so
 * that no kept key is a string prefix of another, and loading the blacklist also prunes the
 * whitelist.
 */
package org.apache.atlas.hdfs.lineage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hdfs.bridge.AtlasHDFSHook;
import org.apache.atlas.hdfs.cli.CliContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public class HDFSLineageContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(HDFSLineageContext.class);

    /**
     * Sorted TreeSets, so that every key sharing a prefix comes right after that prefix, which
     * squeezeKeyEntries relies on; they stay empty until initialize() fills them.
     */
    private final Set<String> whitelistingPaths;
    private final Set<String> blacklistingPaths;
    private final AtlasHDFSHook atlasHDFSHook;

    protected final Properties lineageConfiguration;

    /**
     * configFile must be non-null, because loadConfigFile reads its name for logging before
     * opening it; a missing or unreadable file fails here with AtlasBaseException.
     */
    public HDFSLineageContext(CliContext cliContext) throws AtlasBaseException {
        File configFile = cliContext.getConfigFile();
        atlasHDFSHook = AtlasHDFSHook.getInstance();
        lineageConfiguration = loadConfigFile(configFile);
        whitelistingPaths = new TreeSet<String>();
        blacklistingPaths = new TreeSet<String>();

    }

    /**
     * Order matters: the hook must be initialized before its JAAS values are checked, and the
     * whitelist must be built before the blacklist, because blacklist loading removes whitelist
     * entries.
     */
    public void initialize()throws AtlasBaseException {
        validateConfiguration();

        atlasHDFSHook.initialize();

        validateAtlasClientProperties();

        loadWhitelisting();

        loadBlacklisting();
    }

    /**
     * @return the name node url
     *
     */
    public String getNameNodeURIConfig() {
        return lineageConfiguration.getProperty(Constants.CONFIG_HDFS_NAME_NODE_URI);
    }

    public String getWhitelistPaths() {
        return lineageConfiguration.getProperty(Constants.CONFIG_WHITELIST_PATHS);
    }

    protected void validateConfiguration() throws AtlasBaseException {

        // Namenode URI
        checkEmptinessForConfigurationParameter(Constants.CONFIG_HDFS_NAME_NODE_URI, getNameNodeURIConfig());

        // HDFS Location
        checkEmptinessForConfigurationParameter(Constants.CONFIG_WHITELIST_PATHS, getWhitelistPaths());
    }

    protected void validateAtlasClientProperties() throws AtlasBaseException {
        // Validate Keytab JAAS value
        checkEmptinessForConfigurationParameter(Constants.JAAS_KEYTAB, atlasHDFSHook.getJAASKeyTab());

        // Validate principal JAAS value
        checkEmptinessForConfigurationParameter(Constants.JAAS_PRINCIPAL, atlasHDFSHook.getJAASPrincipal());
    }

    /**
     * Spring's ObjectUtils.isEmpty treats null and a zero-length string as missing, but a
     * whitespace-only value passes.
     */
    protected void checkEmptinessForConfigurationParameter(String configurationParameter, Object configuredValue)
            throws AtlasBaseException {
        if (ObjectUtils.isEmpty(configuredValue)) {
            String msg = generateMissingConfigurationMessage(configurationParameter);
            LOG.error(msg);
            throw new AtlasBaseException(msg);
        }
    }

    protected String generateMissingConfigurationMessage(String lineageConfigurationName) {
        return String.format("There is no value specified for configuration parameter %s", lineageConfigurationName);
    }

    boolean doesPathNeedExtraction(String path) {
        boolean ret = false;

        String pathKey = path.replace(getNameNodeURIConfig(), "");

        if (isWhiteListingConfigurationPresent()) {
            for (String keyFromList : whitelistingPaths) {
                // A whitelist key matches when either string starts with the other: '/data/x'
                // matches key '/data' as a descendant, and '/' matches it as an ancestor. Matching
                // is by characters only, so '/database' also matches '/data'.
                if ((pathKey.indexOf(keyFromList) != 0) && (keyFromList.indexOf(pathKey) != 0)) {
                    continue;
                }
                ret = true;
                break;

            }
        } else {
            ret = true;
        }

        // The blacklist overrides the whitelist for the key and everything starting with it: with
        // blacklist '/data/tmp', '/data/tmp/f' gives false while '/data' itself stays true.
        for (String keyFromList : blacklistingPaths) {
            if (pathKey.indexOf(keyFromList) == 0) {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Judged from the property text, not the set, so a whitelist that loadBlacklisting emptied
     * still counts as present and then matches no path.
     */
    boolean isWhiteListingConfigurationPresent() {
        return StringUtils.isNotEmpty(getWhitelistPaths());
    }

    private void loadWhitelisting() {
        if (isWhiteListingConfigurationPresent()) {
            // Entries are split on the separator, blank ones are skipped, and each is trimmed and
            // stripped of the scheme prefix; a duplicate is only logged.
            for (String eachPathKey : StringUtils.split(getWhitelistPaths(), Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPathKey)) {
                    eachPathKey = getPathWithoutScheme(eachPathKey);
                    if (whitelistingPaths.contains(eachPathKey)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("The white list{} is already present ", eachPathKey);
                        }

                    } else {
                        whitelistingPaths.add(eachPathKey);

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding path{} to white list", eachPathKey);
                        }
                    }
                }
            }

            squeezeKeyEntries(whitelistingPaths);
        }

    }

    private void loadBlacklisting() {
        final String configBlackListing = lineageConfiguration.getProperty(Constants.CONFIG_BLACKLIST_PATHS);
        if (StringUtils.isNotEmpty(configBlackListing)) {
            for (String eachPathKey : StringUtils.split(configBlackListing, Constants.CONFIG_PATH_SEPARATOR)) {
                if (StringUtils.isNotBlank(eachPathKey)) {
                    boolean doesNeedToAddToBlackList = true;
                    eachPathKey = getPathWithoutScheme(eachPathKey);
                    // Only an exact whitelist entry triggers pruning: it and every whitelist key
                    // starting with it are removed, e.g. whitelist {'/data'} plus blacklist
                    // '/data' leaves the whitelist empty.
                    if (whitelistingPaths.contains(eachPathKey)) {
                        removeAllKeysStartsWithBlacklistKey(whitelistingPaths, eachPathKey);
                        if (whitelistingPaths.isEmpty()) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("The whitelist is empty due to blacklist path{}", eachPathKey);
                            }
                            // With nothing left whitelisted, the key is not stored in the
                            // blacklist, since no path can pass the whitelist check anyway.
                            doesNeedToAddToBlackList = false;
                        }
                    }

                    if (doesNeedToAddToBlackList) {
                        if (blacklistingPaths.contains(eachPathKey)) {

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("The path{} is already present at blacklist", eachPathKey);
                            }
                        } else {
                            blacklistingPaths.add(eachPathKey);

                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Adding path{} to black list", eachPathKey);
                            }
                        }
                    }
                }
            }
            squeezeKeyEntries(blacklistingPaths);
        }

    }

    /**
     * In sorted order a prefix comes immediately before the block of keys that start with it, so
     * one pass that keeps the last retained key removes every such key: {'/data', '/data/raw',
     * '/logs'} becomes {'/data', '/logs'}.
     */
    private void squeezeKeyEntries(Set<String> keys) {
        Iterator<String> itr = keys.iterator();
        String currKey = null;
        String lastParentKey = null;

        while (itr.hasNext()) {
            currKey = itr.next();
            if ((lastParentKey != null) && (currKey.indexOf(lastParentKey) == 0)) {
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
     * Trims the value and drops the scheme prefix constant only when it begins the string; the
     * rest is returned unchanged.
     */
    private String getPathWithoutScheme(String path) {
        String pathWithoutScheme = StringUtils.trim(path);
        final String fileSystemSchemeWithSeparator = Constants.NAME_NODE_URI_PREFIX;
        int indexOfFileSystemSchemeWithSeparator = pathWithoutScheme.indexOf(fileSystemSchemeWithSeparator);
        if (indexOfFileSystemSchemeWithSeparator == 0) {
            pathWithoutScheme = pathWithoutScheme
                    .substring(indexOfFileSystemSchemeWithSeparator + fileSystemSchemeWithSeparator.length());
        }
        return pathWithoutScheme;
    }

    /**
     * The prefix test is a character-level indexOf == 0, so the blacklist key itself is removed as
     * well as its descendants.
     */
    private void removeAllKeysStartsWithBlacklistKey(Set<String> whiteListSet, String blacklistKey) {
        Iterator<String> itr = whiteListSet.iterator();
        String eachWhiteList = null;
        while (itr.hasNext()) {
            eachWhiteList = itr.next();
            if (eachWhiteList.indexOf(blacklistKey) == 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Removing key " + eachWhiteList + " from whitelist");
                }
                itr.remove();
            }
        }

    }

    private Properties loadConfigFile(File configFile) throws AtlasBaseException {
        LOG.info("Loading {} from {}", configFile.getName(), configFile.getParent());

        Properties configuration = new Properties();

        // Try-with-resources closes the stream; any read or parse failure is logged with its cause
        // and rethrown as AtlasBaseException carrying only the message.
        try (InputStream inputStream = new FileInputStream(configFile)) {
            configuration.load(inputStream);
        } catch (Exception e) {
            String msg = String.format("Error encountered in reading the configuration file %s. Reason: %s",
                    configFile, e.getMessage());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg);
        }

        return configuration;
    }

    /**
     * URI.create throws IllegalArgumentException when the configured value is not a valid URI;
     * validateConfiguration only checks that the value is non-empty.
     */
    public URI getNameNodeURI() {
        return URI.create(getNameNodeURIConfig());

    }

}
