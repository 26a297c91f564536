/*
 * Holds one process-wide SQS client, built from the extractor context's region and credentials
 * with a URL-connection HTTP client. initialize builds it only on the first call or after
 * reinitialize clears the flag, and getSQSClient throws until then.
 */
package org.apache.atlas.s3.extractors;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;

public class AwsSQSClient implements AwsClient, Serializable {
    private final static long serialVersionUID = 1L;
    private final static Logger LOG = LoggerFactory.getLogger(AwsSQSClient.class);

    private final static AwsSQSClient INSTANCE = new AwsSQSClient();

    private SqsClient queueClient;
    private ExtractorContext extractorContext;
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);

    public static AwsSQSClient getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize(ExtractorContext extractorContext) throws AtlasBaseException {
        // Later calls are ignored while the flag is set, even when they pass a different context.
        if (!isInitialized.get()) {
            if (extractorContext == null) {
                throw new AtlasBaseException("Invalid extractor context");
            }
            queueClient = ((SqsClientBuilder) SqsClient.builder()
                    .region(extractorContext.getAWSRegion())
                    .credentialsProvider(new AwsS3CredentialsProvider(extractorContext)))
                    .httpClient(UrlConnectionHttpClient.builder().build())
                    .build();
            this.extractorContext = extractorContext;
            isInitialized.set(true);
        }
    }

    @Override
    public void reinitialize() throws AtlasBaseException {
        LOG.info("Reconnecting to Aws SQS");
        isInitialized.set(false);
        initialize(extractorContext);
    }

    public SqsClient getSQSClient() throws AtlasBaseException {
        if (isInitialized.get()) return queueClient;
        else {
            throw new AtlasBaseException("Aws S3 client is not initialized");
        }
    }

    /**
     * Private, so the static INSTANCE is the only object of this class.
     */
    private AwsSQSClient() {
        //to make singleton class
    }
}
