package org.apache.atlas.s3.extractors.incremental.models;

import java.io.Serializable;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An S3 event notification as SQS delivers it: {"Records":[...]}. Fields not mapped here are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SQSEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("Records")
    private List<Record> records;

    public List<Record> getRecords() {
        return records;
    }
}
