/*
 * Turns the command-line context into an extraction task. The config file named in the context is
 * read into a Properties object, and the command-line fail-on-error flag is added to it. The
 * extraction type then picks which task class receives that same Properties object. Neither
 * initialize nor execute is called here.
 */
package org.apache.atlas.adls.extractors;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.atlas.AtlasException;
import org.apache.atlas.adls.cli.CliContext;
import org.apache.atlas.adls.extractors.bulk.ADLSBulkExtractorTask;
import org.apache.atlas.adls.extractors.incremental.ADLSIncrementalExtractorTask;
import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractorTaskFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ExtractorTaskFactory.class);

    /**
     * With only a protected constructor, the class is used through its static method, though a
     * subclass could still instantiate it.
     */
    protected ExtractorTaskFactory() {}

    public static ExtractorTask getExtractorTask(CliContext cliContext) throws AtlasException, AtlasBaseException {

        File configFile = cliContext.getConfigFile();

        Properties extractionConfiguration = loadConfigFile(configFile);

        // Set the fail on error flag
        Boolean failOnError = cliContext.isFailOnError();
        // Stored as the string true or false, replacing any failOnErrorFlag entry read from the
        // file.
        extractionConfiguration.setProperty(Constants.FAIL_ON_ERROR_FLAG, failOnError.toString());

        switch (cliContext.getExtractionType()) {
            case BULK:
                return new ADLSBulkExtractorTask(extractionConfiguration);
            case INCREMENTAL:
                return new ADLSIncrementalExtractorTask(extractionConfiguration);
            // Reached for any extraction type besides BULK and INCREMENTAL; a null type would
            // instead throw NullPointerException at the switch.
            default:
                String msg = String.format("Received unknown/unsupported extraction type {%s}.", cliContext.getExtractionType().name());
                LOG.error(msg);
                throw new AtlasException(msg);
        }
    }

    private static Properties loadConfigFile(File configFile) throws AtlasBaseException {
        Properties configuration = new Properties();

        // try-with-resources closes the stream even when load fails.
        try (InputStream inputStream = new FileInputStream(configFile)) {
            configuration.load(inputStream);
        } catch (Exception e) {
            String msg = String.format("Error encountered in reading the configuration file %s. Reason: %s", configFile, e.getMessage());
            LOG.error(msg, e);
            throw new AtlasBaseException(msg);
        }

        return configuration;
    }
}
