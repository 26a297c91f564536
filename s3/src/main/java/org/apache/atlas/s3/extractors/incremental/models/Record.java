package org.apache.atlas.s3.extractors.incremental.models;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One record of an S3 event notification: the event name (such as "ObjectCreated:Put"), its time
 * and the bucket and object it concerns.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Record implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("eventName")
    private String eventName;
    @JsonProperty("eventTime")
    private String eventTime;
    @JsonProperty("s3")
    private S3Body s3Body;

    public String getEventName() {
        return eventName;
    }

    public String getEventTime() {
        return eventTime;
    }

    public S3Body getS3Body() {
        return s3Body;
    }
}
