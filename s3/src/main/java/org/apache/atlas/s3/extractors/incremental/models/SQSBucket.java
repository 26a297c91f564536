/*
 * Holds the bucket name from an event's bucket member; Jackson skips the other members, such as
 * the ARN.
 */
package org.apache.atlas.s3.extractors.incremental.models;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SQSBucket implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    public String getName() {
        return name;
    }
}
