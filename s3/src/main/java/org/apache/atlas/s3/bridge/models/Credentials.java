/*
 * A data holder that Jackson and JAXB bind for a set of temporary credentials: session token,
 * access key id, secret access key and expiration. Each value is read and written through its
 * public accessors under fixed JSON names. JSON keys that match none of these go into a map
 * through the any-setter and are written back out as top-level keys through the any-getter. Null
 * values are left out on serialization. The class is also Java-Serializable, and the
 * extra-property map is serialized along with the named fields.
 */
package org.apache.atlas.s3.bridge.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY;

@JsonAutoDetect(getterVisibility=PUBLIC_ONLY, setterVisibility=PUBLIC_ONLY, fieldVisibility=NONE)
@JsonSerialize(include=JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Credentials implements Serializable {

    /**
     * Fixed so that the Java-serialized form does not depend on the compiler's generated id.
     */
    private static final long serialVersionUID = 1L;

    @JsonProperty("SessionToken")
    private String sessionToken;
    @JsonProperty("AccessKeyId")
    private String accessKeyId;
    @JsonProperty("SecretAccessKey")
    private String secretAccessKey;
    /**
     * A boxed Long, so an absent expiration stays null and is left out of the output.
     */
    @JsonProperty("Expiration")
    private Long expiration;
    /**
     * Java serialization of this object only works if every value placed in this map is itself
     * Serializable.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("SessionToken")
    public String getSessionToken() {
        return sessionToken;
    }

    @JsonProperty("SessionToken")
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    @JsonProperty("AccessKeyId")
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @JsonProperty("AccessKeyId")
    public void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    @JsonProperty("SecretAccessKey")
    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    @JsonProperty("SecretAccessKey")
    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    @JsonProperty("Expiration")
    public Long getExpiration() {
        return expiration;
    }

    @JsonProperty("Expiration")
    public void setExpiration(Long expiration) {
        this.expiration = expiration;
    }

    /**
     * Returns the live map, so a caller's changes appear as extra top-level keys when it is
     * serialized.
     */
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    /**
     * Called once for each unmatched JSON key. If a key repeats, the last value wins.
     */
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        additionalProperties.put(name, value);
    }
}
