/*
 * A data holder that Jackson and JAXB bind for an assumed-role user record. It has two named
 * properties, "AssumedRole" and "Arn", each read and written through its public accessors. JSON
 * keys that match neither property go into a map through the any-setter and are written back out
 * as top-level keys through the any-getter. Properties whose value is null are left out when the
 * object is serialized.
 */
package org.apache.atlas.s3.bridge.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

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
public class AssumedRoleUser {
    @JsonProperty("AssumedRole")
    private String assumedRole;
    @JsonProperty("Arn")
    private String arn;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();
	
	@JsonProperty("AssumedRole")
	public String getAssumedRole() {
		return assumedRole;
	}
	@JsonProperty("AssumedRole")
	public void setAssumedRole(String assumedRole) {
		this.assumedRole = assumedRole;
	}
	@JsonProperty("Arn")
	public String getArn() {
		return arn;
	}
	@JsonProperty("Arn")
	public void setArn(String arn) {
		this.arn = arn;
	}
	/**
	 * Returns the live map, not a copy. Each entry is serialized as a top-level key next to
	 * AssumedRole and Arn, so a caller that changes this map changes the output.
	 */
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}
	/**
	 * Jackson calls this once for each unmatched key while deserializing. If a key repeats, the
	 * later value replaces the earlier one.
	 */
	@JsonAnySetter
	public void addAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}
}
