package org.apache.atlas.client;

import com.google.common.base.Throwables;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Represents Atlas config for clients
 *
 */
public class AtlasConfig {

    /**
     * Keys to the property value in the config file
     */
    private static final String BASE_URL = "base_url";
    private static final String ATLAS_API_VERSION = "atlas_api_version";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    //auth name
    private static final String AUTH_NAME = "auth_name";

    private static final String CONNECT_GREMLIN_SERVERS_FOR_LINEAGE = "connect_gremlin_servers_for_lineage";
    private static final String GREMLIN_SERVERS_CONNECT_YAML_FILE = "gremlin_servers_connect_yaml_file";

    //use bdsp client or not
    private static final String USE_BDSP_CLIENT = "use_bdsp_client";

    private static final String EXPORT_FILE_DIRECTORY = "export_file_directory";
    private static final String NUM_CONCURRENT_THREAD = "num_concurrent_thread";
    
    private PropertiesConfiguration props;

    AtlasConfig() {
        // Falls back to a file named "atlas.conf", which PropertiesConfiguration resolves by its
        // own lookup rules rather than only the working directory.
        this("atlas.conf");
    }

    AtlasConfig(String fileName) {
        try {
            this.props = new PropertiesConfiguration(fileName);
        } catch (ConfigurationException e) {
            // ConfigurationException is checked; it is rethrown unchecked so a missing or
            // unreadable file fails construction instead of yielding an empty config.
            throw Throwables.propagate(e);
        }
    }

    /**
     * @return  Atlas Server's base Url
     */
    public String getBaseUrl() {
        return props.getString(BASE_URL);
    }

    /**
     * @param baseUrl  Atlas Server's base Url
     */
    public void setBaseUrl(String baseUrl) {
        // Setters change only the in-memory configuration; nothing here saves them back to the
        // file.
        props.setProperty(BASE_URL, baseUrl);
    }

    /**
     * @return  Atlas API Version
     */
    public int getAtlasApiVersion() {
        // No default is given, so a missing key makes getInt throw rather than return zero; a
        // non-numeric value also fails.
        return props.getInt(ATLAS_API_VERSION);
    }

    /**
     * @param atlasApiVersion  Atlas API Version
     */
    public void setAtlasApiVersion(int atlasApiVersion) {
        props.setProperty(ATLAS_API_VERSION, atlasApiVersion);
    }

    /**
     * @return  username to connect to Atlas Server
     */
    public String getUsername() {
        return props.getString(USERNAME);
    }

    /**
     * @param username  username to connect to Atlas Server
     */
    public void setUsername(String username) {
        props.setProperty(USERNAME, username);
    }

    /**
     * @return  password to connect to Atlas Server
     */
    public String getPassword() {
        return props.getString(PASSWORD);
    }

    /**
     * @param password  password to connect to Atlas Server
     */
    public void setPassword(String password) {
        props.setProperty(PASSWORD, password);
    }

    /**
     * @return  TRUE when need to connect to gremlin servers to analyze the lineage in GraphDB
     */
    public Boolean isConnectGremlinServersForLineage() {
        // Absent key reads as FALSE, so lineage via gremlin servers is opt-in.
        return props.getBoolean(CONNECT_GREMLIN_SERVERS_FOR_LINEAGE, Boolean.FALSE);
    }

    /**
     * @param connectGremlinServersForLineage TRUE when need to connect to gremlin servers to analyze the lineage in GraphDB
     */
    public void setConnectGremlinServersForLineage(Boolean connectGremlinServersForLineage) {
        props.setProperty(CONNECT_GREMLIN_SERVERS_FOR_LINEAGE, connectGremlinServersForLineage);
    }

    /**
     * @return  gremlin servers connect yaml file path to analyze the lineage in GraphDB
     */
    public String getGremlinServersConnectYamlFile() {
        return props.getString(GREMLIN_SERVERS_CONNECT_YAML_FILE);
    }

    /**
     * @param gremlinServersConnectYamlFile gremlin servers connect yaml file path to analyze the lineage in GraphDB
     */
    public void setGremlinServersConnectYamlFile(String gremlinServersConnectYamlFile) {
        props.setProperty(GREMLIN_SERVERS_CONNECT_YAML_FILE, gremlinServersConnectYamlFile);
    }

    /**
     * @return TRUE when need to use bdsp client
     */
    public Boolean isUseBdspClient() {
        // Absent key reads as FALSE, so the bdsp client is opt-in.
        return props.getBoolean(USE_BDSP_CLIENT, Boolean.FALSE);
    }

    /**
     * @param useBdspClient TRUE when need to use bdsp client
     */
    public void setUseBdspClient(Boolean useBdspClient) {
        props.setProperty(USE_BDSP_CLIENT, useBdspClient);
    }

    public String getAuthName() {
        return props.getString(AUTH_NAME);
    }

    public void setAuthName(String authName) {
        props.setProperty(AUTH_NAME, authName);
    }

    public String getExportFileDirectory() {
        return props.getString(EXPORT_FILE_DIRECTORY);
    }

    public void setExportFileDirectory(String exportFileDirectory) {
        props.setProperty(EXPORT_FILE_DIRECTORY, exportFileDirectory);
    }

    public int getNumConcurrentThread() {
        // No default is given, so a missing or non-numeric value throws instead of returning zero.
        return props.getInt(NUM_CONCURRENT_THREAD);
    }

    public void setNumConcurrentThread(int numConcurrentThread) {
        props.setProperty(NUM_CONCURRENT_THREAD, numConcurrentThread);
    }

    /**
     *
     * @param key key
     * @return  Atlas properties
     */
    public Object getProperty(String key) {
        // Returns the raw stored value, which becomes a list when addProperty has been called more
        // than once for the same key.
        return props.getProperty(key);
    }

    /**
     * configure Atlas properties
     *
     * @param key key
     * @param value value
     */
    public void addProperty(String key, Object value) {
        // Unlike the setters this appends: adding to an existing key keeps the old value and makes
        // the property multi-valued.
        props.addProperty(key, value);
    }
}
