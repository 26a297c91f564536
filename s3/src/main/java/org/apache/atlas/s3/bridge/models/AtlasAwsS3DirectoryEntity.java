/*
 * A specialisation of the object entity that tags it with the S3 directory entity type and passes
 * null tags. Because of that type, the base class adds an objectPrefix attribute, and the awsTags
 * attribute ends up null.
 */
package org.apache.atlas.s3.bridge.models;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.AwsS3DataTypes;
import org.apache.atlas.s3.extractors.ExtractorContext;

import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Object;

public class  AtlasAwsS3DirectoryEntity extends  AtlasAwsS3ObjectEntity {

  public AtlasAwsS3DirectoryEntity(ExtractorContext extractorContext, String bucketName, S3Object s3Object, HeadObjectResponse headObjectResponse) throws AtlasBaseException {
    super(extractorContext ,bucketName ,s3Object, headObjectResponse,  null,AwsS3DataTypes.AWS_S3_DIRECTORY.getEntityType());
  }

}
