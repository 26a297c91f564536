/*
 * Holds one process-wide S3Client, built from an ExtractorContext and rebuilt when
 * AwsExceptionHandler sees an expired token. initialize must succeed before getS3Client is called,
 * or getS3Client throws. Callers fetch the client on each use because reinitialize swaps in a new
 * instance.
 */
package org.apache.atlas.s3.extractors;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

public class AwsS3Client implements AwsClient, Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(AwsS3Client.class);
  private static final AwsS3Client INSTANCE = new AwsS3Client();

  private S3Client s3Client;
  private ExtractorContext extractorContext;
  private final AtomicBoolean isInitialized = new AtomicBoolean(false);

  public static AwsS3Client getInstance() {
    return INSTANCE;
  }

  @Override
  public void initialize(ExtractorContext extractorContext) throws AtlasBaseException {
    // Later calls are ignored while the flag is set, so the first context passed in is the one
    // kept.
    if (isInitialized.get() == false) {
      if (extractorContext == null) {
        throw new AtlasBaseException("Invalid extractor context");
      }
      // Building the credentials provider checks the access and secret keys. If that throws, the
      // flag stays false and the existing client is not replaced.
      s3Client = S3Client.builder().
                   region(extractorContext.getAWSRegion()).
                   credentialsProvider(new AwsS3CredentialsProvider(extractorContext)).
                   httpClient(UrlConnectionHttpClient.builder().build()).
                   build();
      this.extractorContext = extractorContext;
      isInitialized.set(true);
    }
  }

  @Override
  public void reinitialize() throws AtlasBaseException {
    LOG.info("Reconnecting to Aws S3");
    // Expired token exception. Need to re-create a new client
    isInitialized.set(false);
    initialize(extractorContext);
  }

  /**
   * @return S3Client instance
   * @throws AtlasBaseException
   */
  public S3Client getS3Client() throws AtlasBaseException {
    if(isInitialized.get()) {
      return s3Client;
    } else {
      throw new AtlasBaseException("Aws S3 client is not initialized");
    }
  }
  private AwsS3Client() {
  }
}
