/*
 * Describes one named function to apply during conversion, with an optional array of string
 * parameters. It is built either from a raw spec map holding "name" and "params" entries, or from
 * a shorthand string that starts with "!". Both paths normalise params to a String array or null,
 * so callers read parameters through getParamAt without knowing the input shape.
 */
package org.apache.atlas.tools.models.Conversion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility=JsonAutoDetect.Visibility.PUBLIC_ONLY, fieldVisibility=JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Method {
    /**
     * A string passed to from() must start with this marker, and the marker is stripped to give
     * the function name.
     */
    public static final String FIELD_FUNCTION = "!";
    private static final String FIELD_NAME = "name";

    private String name;
    private String[] params;

    /**
     * The map is expected to come from parsed JSON; a non-String "name" value fails the cast with
     * a ClassCastException.
     */
    public Method(Map inSpec) {
        this.name = (String) inSpec.get(FIELD_NAME);
        this.params = getParamsFromMap(inSpec);
    }

    /**
     * An absent "params" gives null, a List becomes an array of its elements, and any other value
     * is wrapped as a one-element array, so "params": "x" and "params": ["x"] give the same
     * result.
     */
    private String[] getParamsFromMap(Map inSpec) {
        Object unknownParams = getParams(inSpec);
        if (unknownParams == null) {
            return null;
        }
        if (unknownParams instanceof List) {
            // toArray into a String array throws ArrayStoreException if any list element is not a
            // String.
            return (String[]) ((List)unknownParams).toArray(new String[0]);
        } else {
            return new String[] {(String) unknownParams};
        }
    }

    private Object getParams(Map inSpec) {
        return inSpec.get("params");
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getParams() {
        return this.params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public String getFirstParam() {
        return getParamAt(0);
    }

    /**
     * Returns null both when there are no params and when idx is past the end, e.g. params ["a"]
     * with idx 1 gives length 1 <= 1, so null; a negative idx is not guarded and throws.
     */
    public String getParamAt(int idx) {
        if (this.params == null || this.params.length <= idx) {
            return null;
        }
        return this.params[idx];
    }

    /**
     * "!upper" yields a Method named "upper" with null params, because the singleton map has no
     * "params" key; any string without the marker yields null, and a null string throws.
     */
    @JsonIgnore
    public static Method from(String functionStr) {
        if (!functionStr.startsWith(FIELD_FUNCTION)) {
            return null;
        }
        return new Method(Collections.singletonMap(FIELD_NAME, functionStr.substring(1)));
    }
}
