package org.apache.atlas.s3.bridge;

/**
 * Types for typedefs for AWS S3 data set in Atlas.
 */
public enum AwsS3DataTypes {
    AWS_S3_BUCKET("aws_s3_v2_bucket"),
    AWS_S3_OBJECT("aws_s3_v2_object"),
    AWS_S3_DIRECTORY("aws_s3_v2_directory"),
    ;

    private final String entityType;

    public String getEntityType() {
        return entityType;
    }

    AwsS3DataTypes(String entityType) {
        this.entityType = entityType;
    }
}
