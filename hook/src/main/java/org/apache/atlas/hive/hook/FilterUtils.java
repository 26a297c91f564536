/*
 * Decides which Hive entities the Atlas hook may report, using settings under the atlas.hook.hive.
 * prefix. getValidHiveEntityList joins the configured directory and file name into a path, reads
 * that file line by line, lowercases each line and returns the distinct lines as a set. The
 * enabled flag is read from the static atlasProperties field, while path building uses the
 * Configuration passed in.
 */
package org.apache.atlas.hive.hook;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {
    private static final Logger LOG = LoggerFactory.getLogger(FilterUtils.class);
    protected static Configuration atlasProperties;
    public static final String CONF_PREFIX = "atlas.hook.hive.";
    public static final String HOOK_HIVE_FILTER_ENABLED_FLAG = CONF_PREFIX + "filter.enabled";

    public static final String HOOK_HIVE_FILTER_FILE_LOCATION = CONF_PREFIX + "filter.file.location";
    public static final String HOOK_HIVE_FILTER_FILE_NAME = CONF_PREFIX + "filter.file.name";

    /**
     * Defaults to false when the key is absent; atlasProperties must be assigned before this is
     * called.
     */
    public boolean getSourceFilterFlagEnabled(){
        return atlasProperties.getBoolean(HOOK_HIVE_FILTER_ENABLED_FLAG, false);
    }

    public List<String> loadSourcesFile(String fileName) {
        File configFile = new File(fileName);
        List<String> validEntityList = null;
        try {
            validEntityList = FileUtils.readLines(configFile);
            // Entries are kept lowercase, so a line "DB.Tbl" in the file becomes "db.tbl".
            validEntityList.replaceAll(String::toLowerCase);
        } catch (IOException e) {
            LOG.error("Issue occurred when parsing source entity list");
            e.printStackTrace();
        }
        return validEntityList;
    }

    public String constructSourceFilePath(Configuration atlasProperties){
        // For example, location /etc/atlas and name sources.txt give /etc/atlas/sources.txt on
        // Unix.
        return  atlasProperties.getString(HOOK_HIVE_FILTER_FILE_LOCATION) + File.separator + atlasProperties.getString(HOOK_HIVE_FILTER_FILE_NAME);
    }

    public Set<String> getValidHiveEntityList(Configuration atlasProperties) {
        String sourceListFilePath = constructSourceFilePath(atlasProperties);
        // If the file cannot be read, loadSourcesFile returns null and no entity is valid.
        List<String> validEntityList = loadSourcesFile(sourceListFilePath);
        // Duplicate lines in the file collapse into one entry.
        return validEntityList == null ? new HashSet<>() : new HashSet<>(validEntityList);
    }



}
