/*
 * Supplies AWS credentials to the S3 client from the keys held in an ExtractorContext. The
 * constructor rejects a context whose access key or secret key is empty. resolveCredentials reads
 * the context again on every call, so the credentials it returns follow the context's current
 * values.
 */
package org.apache.atlas.s3.extractors;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class AwsS3CredentialsProvider implements AwsCredentialsProvider {
  private static final Logger LOG             = LoggerFactory.getLogger(AwsS3CredentialsProvider.class);

  private ExtractorContext extractorContext;

  public AwsS3CredentialsProvider(ExtractorContext extractorContext) throws AtlasBaseException {
    this.extractorContext = extractorContext;
    if(StringUtils.isEmpty(extractorContext.getAwsS3AccessKey()) || StringUtils.isEmpty(extractorContext.getAwsS3SecretKey())) {
      String msg = "Invalid AWS access credentials are provided.";
      LOG.error(msg);
      throw new AtlasBaseException(msg);
    }
  }

  @Override
  public AwsCredentials resolveCredentials() {
    Object o = null;
    try {
      // A non-empty session token means temporary credentials, so the token is sent along with the
      // key pair; otherwise only the access key and secret key are used.
      if (StringUtils.isNotEmpty(extractorContext.getAwsS3SessionToken())) {
        o = AwsSessionCredentials.create(extractorContext.getAwsS3AccessKey(), extractorContext.getAwsS3SecretKey(),
            extractorContext.getAwsS3SessionToken());
      } else {
        o = AwsBasicCredentials.create(extractorContext.getAwsS3AccessKey(), extractorContext.getAwsS3SecretKey());
      }
    } catch (AtlasBaseException e) {
      LOG.error("Error occurred while creating Aws Credential", e);
    }
    return (AwsCredentials) o;
  }
}
