/*
 * Reads S3 buckets and their ACL, tags and default encryption through the shared AwsS3Client. It
 * builds an AtlasAwsS3BucketEntity for each whitelisted bucket and publishes it to Atlas as a
 * create event. Callers list buckets with getAllRequiredBuckets, pass each one to
 * extractWhiteListedBucket, and hand the result to publishCreateBucketToAtlas, which ignores the
 * null returned for buckets that are not whitelisted. Every AWS call sits in the same retry loop,
 * bounded by the context's max reconnect count, where AwsExceptionHandler decides whether to retry
 * or stop.
 */
package org.apache.atlas.s3.extractors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.AtlasAwsS3CreateEvent;
import org.apache.atlas.s3.bridge.AwsS3Hook;
import org.apache.atlas.s3.bridge.models.AtlasAwsS3BucketEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.exception.SdkClientException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketAclRequest;
import software.amazon.awssdk.services.s3.model.GetBucketAclResponse;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionRequest;
import software.amazon.awssdk.services.s3.model.GetBucketEncryptionResponse;
import software.amazon.awssdk.services.s3.model.GetBucketTaggingRequest;
import software.amazon.awssdk.services.s3.model.GetBucketTaggingResponse;
import software.amazon.awssdk.services.s3.model.ListBucketsResponse;
import software.amazon.awssdk.services.s3.model.ServerSideEncryptionRule;
import software.amazon.awssdk.services.s3.model.Tag;

public class AwsS3BucketExtractor implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(AwsS3BucketExtractor.class);

  private final ExtractorContext extractorContext;

  public AwsS3BucketExtractor(ExtractorContext extractorContext) {
    this.extractorContext = extractorContext;
  }

  /**
   * Returns the account's buckets. If listing never succeeds, it falls back to one name-only
   * Bucket per whitelisted bucket key, or to an empty list when no whitelist is configured. With a
   * max reconnect count of 0 the loop is skipped and the fallback applies at once.
   */
  public List<Bucket> getAllRequiredBuckets() throws AtlasBaseException {
    List<Bucket> ret = new ArrayList<> ();

    //List all s3 buckets
    boolean isListBucketsSucceeded = false;
    int retry = 0;

    while(retry < extractorContext.getMaxReconnectCount()) {
      try {
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        ListBucketsResponse listBucketsResponse = s3Client.listBuckets();
        if (listBucketsResponse == null) {
          continue;
        }
        // After this assignment ret is the SDK's list. The fallback below only adds to ret when
        // listing failed, and in that case ret is still the ArrayList created above.
        ret = listBucketsResponse.buckets();
        isListBucketsSucceeded = true;
        break;
      } catch (AwsServiceException | SdkClientException e) {
        if(AwsExceptionHandler.handleException(e,AwsS3Client.getInstance(), LOG, "Aws S3 exception occurred while listing all buckets")) {
          retry++;
        } else {
          break;
        }
      }
    }

    // If listing the buckets failed, fall back to the buckets of the
    // bucket key whitelisting configuration.
    if (!isListBucketsSucceeded && extractorContext.isWhiteListingConfigurationPresent()) {

      for (Map.Entry<String, Set<String>> each : extractorContext.getWhitelistingBucketAndKey().entrySet()) {
        ret.add(Bucket.builder().name(each.getKey()).build());
      }
    }

    return ret;
  }

  /**
   * Returns null for a bucket that is not whitelisted and the built entity for one that is. If the
   * loop ends without returning, because retries ran out or the error was not retryable, it throws
   * with the bucket-specific message. With a max reconnect count of 3, three retryable failures in
   * a row end in that exception.
   */
  public AtlasAwsS3BucketEntity extractWhiteListedBucket(Bucket bucket) throws AtlasBaseException {

    int retry = 0;
    String errMsg = String.format("Aws S3 exception occurred while extracting bucket %s",bucket.name());

    while(retry < extractorContext.getMaxReconnectCount()) {
      try {
        AtlasAwsS3BucketEntity s3BucketEntity = null;
        if (isWhiteListedBucket(bucket)) {
          s3BucketEntity = extractBucket(bucket);
        } else {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Skipping the extraction of bucket {} from region {} as it is not whitelisted.",bucket.name(),extractorContext.getAWSRegion());
          }
        }
        return s3BucketEntity;
      } catch (AwsServiceException | SdkClientException e) {
        if(AwsExceptionHandler.handleException(e,AwsS3Client.getInstance(), LOG, errMsg)) {
          retry++;
        } else {
          break;
        }
      }
    }
    // retries exhausted or error not retryable, throw exception
    throw new AtlasBaseException(errMsg);
  }

  /**
   * Does nothing for a null entity, which is what extractWhiteListedBucket returns for buckets
   * outside the whitelist. Any failure while building or sending the event is logged and rethrown
   * as an AtlasBaseException naming the bucket and the region.
   */
  public void publishCreateBucketToAtlas(AtlasAwsS3BucketEntity awsS3BucketEntity) throws AtlasBaseException {

    if(awsS3BucketEntity != null) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Publish create bucket entity event to atlas.");
      }

      try {
        final AtlasAwsS3CreateEvent awsS3CreateEvent = new AtlasAwsS3CreateEvent(awsS3BucketEntity.getAtlasEntitiesWithExtInfo());
        AwsS3Hook.getInstance().publishEvent(awsS3CreateEvent);
      } catch ( Exception e) {
        final String msg = String.format("Error encountered while publishing create bucket entity for bucket{%s} and region{%s}." +
            "Extraction process will continue with remaining buckets." ,awsS3BucketEntity.name(),extractorContext.getAWSRegion());
        LOG.error(msg, e);
        throw new  AtlasBaseException(msg, e);
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("Published Aws S3 Bucket {} entity create event to Atlas." ,awsS3BucketEntity.name());
      }
    }
  }
  /**
   * Whether a bucket is whitelisted is decided by its name alone, through the context.
   */
  public boolean isWhiteListedBucket(Bucket bucket) {
    return extractorContext.isBucketWhiteListed(bucket.name());
  }

  /**
   * The three lookups run one after another, each with its own retry loop. A lookup that gives up
   * returns null, and that null is passed on to the entity constructor.
   */
  private AtlasAwsS3BucketEntity extractBucket(Bucket bucket) throws AtlasBaseException {
    LOG.info("Extracting bucket {} from region {} as it is whitelisted.",bucket.name(),extractorContext.getAWSRegion());

    GetBucketAclResponse bucketAclResponse = getAwsS3BucketOwnerAndGrants(bucket.name());
    List<Tag> awsTag = getAwsS3BucketTagging(bucket.name());
    String encryption = getAwsS3BucketEncryption(bucket.name());

    AtlasAwsS3BucketEntity s3BucketEntity = new AtlasAwsS3BucketEntity(extractorContext, bucket, bucketAclResponse, awsTag, encryption);

    return s3BucketEntity;
  }

  private GetBucketAclResponse getAwsS3BucketOwnerAndGrants(String bucketName) throws AtlasBaseException {
    // The client is fetched on every try, so that a retry after a token-expiry reinitialize uses
    // the new client instance. The same holds for the tagging and encryption lookups.
    GetBucketAclResponse getBucketAclResponse = null;
    int retry = 0;
    String errMsg = String.format("Error occurred while fetching bucket{%s} owner and grant",bucketName);

    while(retry < extractorContext.getMaxReconnectCount()) {
      try {
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        getBucketAclResponse = s3Client.getBucketAcl(GetBucketAclRequest.builder().bucket(bucketName).build());
        break;
      } catch (AwsServiceException | SdkClientException e) {
        if(AwsExceptionHandler.handleException(e,AwsS3Client.getInstance(), LOG, errMsg)) {
          retry++;
        } else {
          break;
        }
      }
    }

    // Null when every try failed or when the error was not retryable.
    return getBucketAclResponse;
  }

  private List<Tag> getAwsS3BucketTagging(String bucketName) throws AtlasBaseException {
    List<Tag> ret = null;
    int retry = 0;
    String errMsg = String.format("Error occurred while fetching bucket{%s} tagging",bucketName);

    while(retry < extractorContext.getMaxReconnectCount()) {
      try {
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        GetBucketTaggingRequest getBucketTaggingRequest = GetBucketTaggingRequest.builder().bucket(bucketName).build();
        GetBucketTaggingResponse getBucketTaggingResponse = s3Client.getBucketTagging(getBucketTaggingRequest);
        ret = getBucketTaggingResponse.tagSet();
        break;
      } catch (AwsServiceException | SdkClientException e) {
        if(AwsExceptionHandler.handleException(e,AwsS3Client.getInstance(), LOG, errMsg)) {
          retry++;
        } else {
          break;
        }
      }
    }

    // Null when no try succeeded, as with the ACL lookup.
    return ret;
  }

  private String getAwsS3BucketEncryption(String bucketName) throws AtlasBaseException {
    String defaultEncryption = null;
    int retry = 0;
    String errMsg = String.format("Error occurred while fetching bucket{%s} encryption",bucketName);
    while(retry < extractorContext.getMaxReconnectCount()) {
      try {
        S3Client s3Client = AwsS3Client.getInstance().getS3Client();
        GetBucketEncryptionRequest getBucketEncryptionRequest = GetBucketEncryptionRequest.builder().bucket(bucketName).build();
        GetBucketEncryptionResponse getBucketEncryptionResponse = s3Client.getBucketEncryption(getBucketEncryptionRequest);
        // Only the first server-side encryption rule is read; its default algorithm name, such as
        // AES256 or aws:kms, becomes the encryption value.
        defaultEncryption = getBucketEncryptionResponse.serverSideEncryptionConfiguration().rules().get(0).
            applyServerSideEncryptionByDefault().sseAlgorithmAsString();
        break;
      } catch (AwsServiceException | SdkClientException e) {
        if(AwsExceptionHandler.handleException(e,AwsS3Client.getInstance(), LOG, errMsg)) {
          retry++;
        } else {
          break;
        }
      }
    }

    return defaultEncryption;
  }
}
