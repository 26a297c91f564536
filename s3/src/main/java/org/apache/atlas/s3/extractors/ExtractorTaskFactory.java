/*
 * Builds the extraction task for one CLI run. It reads the properties file named by the CLI
 * context, adds the CLI's fail-on-error choice to those properties, and then returns a bulk or
 * incremental task based on the extraction type. A file that cannot be read stops the run with an
 * AtlasBaseException before any task is built.
 */
package org.apache.atlas.s3.extractors;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.atlas.AtlasException;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.cli.CliContext;
import org.apache.atlas.s3.extractors.bulk.BulkExtractorTask;
import org.apache.atlas.s3.extractors.incremental.IncrementalExtractorTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractorTaskFactory implements Serializable {
    private static final long   serialVersionUID = 1L;
    private static final Logger LOG              = LoggerFactory.getLogger(ExtractorTaskFactory.class);

    /**
     * Instances hold no state, and getExtractorTask is static.
     */
    protected ExtractorTaskFactory() {
    }

    public static ExtractorTask getExtractorTask(CliContext cliContext) throws AtlasException, AtlasBaseException {
        File configFile = cliContext.getConfigFile();

        Properties extractionConfiguration = loadConfigFile(configFile);
        Boolean failOnError = cliContext.isFailOnError();
        // The CLI flag is injected as the property that ExtractorContext reads, so a same-named
        // entry in the config file is always overridden.
        extractionConfiguration.setProperty(Constants.FAIL_ON_ERROR_FLAG, failOnError.toString());

        // Each task receives the same loaded properties, with the fail-on-error flag already
        // added.
        switch (cliContext.getExtractionType()) {
            case BULK:
                return new BulkExtractorTask(extractionConfiguration);

            case INCREMENTAL:
                return new IncrementalExtractorTask(extractionConfiguration);

            default:
                // Reached only for extraction types other than BULK and INCREMENTAL; the message
                // names the type, and the run stops with an AtlasException.
                String msg = String.format("Received unknown/unsupported extraction type %s.", cliContext.getExtractionType().name());
                LOG.error(msg);
                throw new AtlasException(msg);
        }

    }

    private static Properties loadConfigFile(File configFile) throws AtlasBaseException {
        Properties configuration = new Properties();

        try (InputStream inputStream = new FileInputStream(configFile)) {
            configuration.load(inputStream);
        } catch(Exception e) {
            String msg = String.format("Error encountered in reading the configuration file %s. Reason: %s", configFile, e.getMessage());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg);
        }

        return configuration;

    }
}
