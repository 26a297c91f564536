/*
 * Resolves the lineage configuration file from parsed command-line options and holds it. The
 * constructor does the lookup once. It uses the conf option value if one is given; otherwise it
 * searches the classpath for hdfs.conf and falls back to that bare name relative to the working
 * directory. Construction fails with AtlasBaseException unless the result is an existing, readable
 * regular file.
 */
package org.apache.atlas.hdfs.cli;

import java.io.File;
import java.net.URL;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliContext
{
    private static final Logger LOG = LoggerFactory.getLogger(CliContext.class);

    /**
     * getOptionValue below looks the value up by the short name conf.
     */
    static final String       OPTION_LINEAGE_CONFIGURATION     = "conf";
    static final String       OPTION_LINEAGE_CONFIGURATION_LONG= "config";
    static final String       OPTION_LINEAGE_HELP              = "h";
    static final String       OPTION_LINEAGE_HELP_LONG         = "help";
    static final String 		DEFAULT_HDFS_CONFIG_FILE_NAME	="hdfs.conf";


    private final File             configFile;

    public CliContext(CommandLine cmd) throws AtlasBaseException {
        configFile      = getConfigFile(cmd);
    }


    public static CliContext createInstance(CommandLine cmd) throws AtlasBaseException {
        return new CliContext(cmd);
    }


    public File getConfigFile() {
        return configFile;
    }

    private File getConfigFile(CommandLine cmd) throws AtlasBaseException {

            String configFileName = cmd.getOptionValue(OPTION_LINEAGE_CONFIGURATION);

            // An empty value is treated the same as a missing option.
            if (StringUtils.isEmpty(configFileName)) {
                String msg = "Missing configuration file parameter. Using the default file: " + DEFAULT_HDFS_CONFIG_FILE_NAME;
                LOG.info(msg);

                configFileName = DEFAULT_HDFS_CONFIG_FILE_NAME;

                // Identify the configuration file from the classpath
                LOG.info("Looking for {} in classpath", configFileName);
                // The name is tried as given, then retried with a leading slash.
                URL url = CliContext.class.getClassLoader().getResource(configFileName);

                if (url == null) {
                    LOG.info("Looking for /{} in classpath", configFileName);

                    url = CliContext.class.getClassLoader().getResource("/" + configFileName);
                }

                if (url != null) {
                    // A resource packed inside a jar yields a path that is not a plain file, so
                    // the check below rejects it.
                    configFileName = url.getPath();
                }
            }

            // If no resource was found, the bare name resolves against the working directory.
            File file = new File(configFileName);

            // Relative user-supplied paths also resolve against the working directory, hence the
            // message asks for an absolute path.
            if (!file.exists() || !file.isFile() || !file.canRead()) {
                String msg = "The configuration file " + configFileName + " is not a file or it does not exist or it is not readable. " +
                        "Please provide absolute path.";
                LOG.error(msg);

                throw new AtlasBaseException(msg);
            }

            return file;

    }
}
