/*
 * Jackson binds the "bucket" and "object" members of an event's s3 part to these fields and
 * ignores other members; a member that is absent leaves its getter returning null.
 */
package org.apache.atlas.s3.extractors.incremental.models;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "s3" part of an event record: the bucket and the object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3Body implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("bucket")
    private SQSBucket bucket;
    @JsonProperty("object")
    private SQSObject sqsObject;

    public SQSBucket getBucket() {
        return bucket;
    }

    public SQSObject getSqsObject() {
        return sqsObject;
    }
}
