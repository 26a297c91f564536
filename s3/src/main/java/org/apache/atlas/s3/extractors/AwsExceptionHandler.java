/*
 * Decides, for an AWS SDK failure, whether the caller's retry loop should try again. An S3
 * expired-token error rebuilds the client and returns true. Any other error is logged and returns
 * its own retryable flag.
 */
package org.apache.atlas.s3.extractors;

import org.apache.atlas.exception.AtlasBaseException;
import org.slf4j.Logger;

import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.s3.model.S3Exception;

public class AwsExceptionHandler {
  /**
   * Logs the full exception and stack only at debug level; otherwise it logs just the caller's
   * message as a warning.
   */
  public static boolean handleException(SdkException e, AwsClient awsClient, Logger LOG,String errorMsg)
      throws AtlasBaseException {
    boolean ret = true;
    if (isAwsS3ExpiredTokenException(e)) {
      LOG.info("Aws token has expired.");
      awsClient.reinitialize();
    } else {
      if (!e.retryable()) {
        ret = false;
      }
      if (LOG.isDebugEnabled()) {
        String formattedMsg = errorMsg + ": " + e.getMessage();
        LOG.debug(formattedMsg, e);
      } else {
        LOG.warn(errorMsg);
      }
    }
    return ret;
  }
  /**
   * Exceptions other than S3Exception, such as client-side SDK errors, are never treated as
   * expired tokens.
   */
  public static boolean isAwsS3ExpiredTokenException(SdkException e) {
    return (e instanceof S3Exception) ? isAwsS3ExpiredTokenException((S3Exception) e) : false;
  }

  private static boolean isAwsS3ExpiredTokenException(S3Exception e) {
    return e.awsErrorDetails().errorCode().equalsIgnoreCase(Constants.AWS_S3_EXPIRED_TOKEN_EXCEPTION_ERROR);
  }
}
