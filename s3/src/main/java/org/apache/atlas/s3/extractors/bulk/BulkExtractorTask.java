/*
 * Runs a single pass over S3. Each bucket chosen by the bucket extractor becomes a bucket entity,
 * is published to Atlas, and then has its objects extracted. The context built in the constructor
 * is shared by both extractors and by the S3 client, which receives it during initialize. The time
 * taken at the start of execute is kept in a field and is written to the progress file only after
 * every bucket has been handled.
 */
package org.apache.atlas.s3.extractors.bulk;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3BucketEntity;
import org.apache.atlas.s3.extractors.AwsS3BucketExtractor;
import org.apache.atlas.s3.extractors.AwsS3Client;
import org.apache.atlas.s3.extractors.AwsS3ObjectExtractor;
import org.apache.atlas.s3.extractors.Constants;
import org.apache.atlas.s3.extractors.ExtractorContext;
import org.apache.atlas.s3.extractors.ExtractorTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.services.s3.model.Bucket;

public class BulkExtractorTask implements ExtractorTask, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(BulkExtractorTask.class);
    private static final String TASK_NAME = "Aws S3 Bulk Extractor";

    private final ExtractorContext extractorContext;
    private       AwsS3BucketExtractor s3BucketHandler;
    private       AwsS3ObjectExtractor awsS3ObjectExtractor;
    private       long awsS3ExtractionStartTime;

    /**
     * Parameterized Constructor which takes extraction configuration parameters as an argument.
     *
     * @param extractionConfiguration Configuration parameters for extraction.
     * @throws AtlasBaseException Atlas Base Exception
     */
    public BulkExtractorTask(Properties extractionConfiguration) throws AtlasBaseException {
        // Created first because both extractors below are constructed with this same context.
        extractorContext = new BulkExtractorContext(extractionConfiguration);
        s3BucketHandler = new AwsS3BucketExtractor(extractorContext);
        awsS3ObjectExtractor = new AwsS3ObjectExtractor(extractorContext);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void initialize() throws AtlasBaseException {
        // The context is initialized before it is handed to the S3 client, so the client receives
        // an already-initialized context.
        extractorContext.initialize();
        AwsS3Client.getInstance().initialize(extractorContext);
    }

    /**
     * Main method which is responsible for performing all extraction tasks.
     */
    @Override
    public void execute() throws AtlasBaseException {
        try {
            LOG.info("Starting bulk extraction for Aws S3.");

            // Taken before the bucket list is fetched, so the saved value is the moment the run
            // began, not when it finished.
            initializeExtractionStartTime();

            List<Bucket> buckets = s3BucketHandler.getAllRequiredBuckets();

            for (Bucket bucket : buckets) {
                try {
                    AtlasAwsS3BucketEntity awsS3BucketEntity = s3BucketHandler.extractWhiteListedBucket(bucket);

                    s3BucketHandler.publishCreateBucketToAtlas(awsS3BucketEntity);

                    awsS3ObjectExtractor.extractAllRequiredObjects(awsS3BucketEntity);
                } catch (AtlasBaseException e) {
                    LOG.info("Unable to extract bucket {} completely", bucket.name(), e);
                    if (extractorContext.getFailOnErrorFlag()) {
                        throw new AtlasBaseException(e.getMessage(), e);
                    }
                }
            }

            // Reached only when no exception escaped the loop, so a failed run does not write its
            // start time.
            writeExtractionStartTimeToProgressFile();

            LOG.info("Completed bulk extraction for S3.");
        } catch (AtlasBaseException e) {
            throw new AtlasBaseException("Error encountered while doing S3 Bulk extraction.", e);
        }
    }

    @Override
    public ExtractorContext getExtractorContext() {
        return extractorContext;
    }

    private void initializeExtractionStartTime() {
        awsS3ExtractionStartTime = System.currentTimeMillis();
    }

    private void writeExtractionStartTimeToProgressFile() {
        extractorContext.writePropertyToProgressFile(Constants.PROPERTY_EXTRACTION_START_TIME_AT_PROGRESS_FILE,
                                                     String.valueOf(awsS3ExtractionStartTime));
    }
}
