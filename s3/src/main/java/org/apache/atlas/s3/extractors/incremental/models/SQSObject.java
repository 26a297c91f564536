/*
 * Binds key, size and eTag from an event's object member and leaves others, such as sequencer,
 * unbound. getKey returns the key undecoded, so "new+dir/a%281%29.txt" still stands for "new
 * dir/a(1).txt".
 */
package org.apache.atlas.s3.extractors.incremental.models;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The object of an event record; the key comes URL-encoded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SQSObject implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("key")
    private String key;
    @JsonProperty("size")
    private Long   size;
    @JsonProperty("eTag")
    private String eTag;

    public String getKey() {
        return key;
    }

    public Long getSize() {
        return size;
    }

    public String geteTag() {
        return eTag;
    }
}
