/*
 * Runs a full metadata pass over ADLS containers. The constructor builds one context and hands it
 * to a container extractor and a blob extractor, so all three share the same settings. initialize
 * prepares that context first and then the ADLSClient instance from it. execute picks the account
 * and container pairs to visit, extracts each container's account, container and blobs in turn,
 * and finally records in the progress file the time the run began.
 */
package org.apache.atlas.adls.extractors.bulk;

import com.azure.storage.blob.BlobContainerClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.atlas.adls.bridge.models.AtlasADLSAccountEntity;
import org.apache.atlas.adls.bridge.models.AtlasADLSContainerEntity;
import org.apache.atlas.adls.extractors.ADLSBlobExtractor;
import org.apache.atlas.adls.extractors.ADLSClient;
import org.apache.atlas.adls.extractors.ADLSContainerExtractor;
import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.adls.extractors.ExtractorTask;
import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.atlas.adls.extractors.Constants.PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE;

public class ADLSBulkExtractorTask implements ExtractorTask {
    private static final Logger LOG = LoggerFactory.getLogger(ADLSBulkExtractorTask.class);
    private static final String TASK_NAME = "Azure Data Lake Storage Bulk Extractor";

    private final ADLSExtractorContext extractorContext;
    private final ADLSContainerExtractor containerHandler;
    private final ADLSBlobExtractor blobExtractor;
    /**
     * Set at the start of execute and written to the progress file only after every container has
     * been processed.
     */
    private long extractionStartTime;


    public ADLSBulkExtractorTask(Properties extractionConfiguration) throws AtlasBaseException {
        extractorContext = new ADLSBulkExtractorContext(extractionConfiguration);
        containerHandler = new ADLSContainerExtractor(extractorContext);
        blobExtractor    = new ADLSBlobExtractor(extractorContext);
    }



    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void initialize() throws AtlasBaseException {
        extractorContext.initialize();
        // Runs after the context's own initialize, so the client is set up from an already
        // initialized context.
        ADLSClient.getInstance().initialize(extractorContext);
    }

    @Override
    public void execute() throws AtlasBaseException {
        try {
            LOG.info("Starting bulk extraction for Azure Data Lake Storage.");

            // Captured before any listing, so the recorded time is never later than the first
            // container read; a run starting at 1000 ms and ending at 9000 ms records 1000.
            initializeExtractionStartTime();
            final Map<String, Set<String>> accountContainerList;

            // Get list of containers to extract for
            if (extractorContext.isAllowListingConfigurationPresent()) {
                accountContainerList  = extractorContext.getAllowableAccountAndContainers();
            } else {
                accountContainerList = new HashMap<>();
                String adlsAccountName = extractorContext.getAzureAccountNameConfig();
                Set<String> allContainerNames = containerHandler.getAllContainerNames(adlsAccountName);
                accountContainerList.put(adlsAccountName, allContainerNames);
            }

            // Containers are processed one at a time; a failed container either aborts the loop or
            // is skipped, depending on the fail-on-error flag.
            for (Map.Entry<String, Set<String>> eachEntry : accountContainerList.entrySet()) {
                for(String eachContainer: eachEntry.getValue()) {
                    extractContainerWithBlobs(containerHandler.getContainerClient(eachEntry.getKey(), eachContainer));
                }
            }

            // Reached only if no container or listing step threw, so an aborted run writes no
            // start time.
            writeExtractionStartTimeToProgressFile();
            LOG.info("Completed bulk meta data extraction for Azure Data Lake Storage.");

        } catch (AtlasBaseException e) {
            throw new AtlasBaseException("Error encountered while performing bulk meta data extraction for Azure Data Lake Storage.", e);
        }
    }

    @Override
    public ADLSExtractorContext getExtractorContext() {
        return this.extractorContext;
    }

    private void extractContainerWithBlobs(BlobContainerClient blobContainerClient) throws AtlasBaseException {
        try {
            // check if there is any add/update container metadata to be created in Atlas
            AtlasADLSAccountEntity accountEntity = containerHandler.extractAccount(blobContainerClient);
            AtlasADLSContainerEntity azureADLSContainerEntity = containerHandler.extractContainer(accountEntity, blobContainerClient);

            // Get all blob under this container
            blobExtractor.extractAllRequiredBlobs(blobContainerClient, azureADLSContainerEntity);
        } catch (AtlasBaseException e) {
            // The failure is logged at info level with the exception. When the fail-on-error flag
            // is off, the method returns normally and the loop moves on to the next container.
            LOG.info("Unable to extract container {} completely", blobContainerClient.getBlobContainerName(), e);
            if(extractorContext.getFailOnErrorFlag()) {
                throw new AtlasBaseException(e.getMessage(), e);
            }
        }
    }

    private void initializeExtractionStartTime() {
        extractionStartTime = System.currentTimeMillis();
    }

    private void writeExtractionStartTimeToProgressFile() {
        // Stores the epoch milliseconds as a decimal string under the EXTRACTION_START_TIME key.
        extractorContext.writePropertyToProgressFile(PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE, String.valueOf(extractionStartTime));
    }
}
