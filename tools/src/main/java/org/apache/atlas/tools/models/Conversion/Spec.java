/*
 * Models one mapping rule from a source field ("from") to a target ("to"), optionally with a chain
 * of Methods. Setting the target classifies it by substring tests into attribute, relationship,
 * sub-attribute, variable and append flags, and strips any append marker. The constructors always
 * set from before to, because a "var:" target with no name falls back to the from value. Specs
 * builds these objects from parsed JSON maps.
 */
package org.apache.atlas.tools.models.Conversion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility=JsonAutoDetect.Visibility.PUBLIC_ONLY, fieldVisibility=JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Spec {
    private static final String COLON_SEPARATOR = ":";
    private static final String APPEND_HINT = "+";
    private static final String SUB_ATTR_SEPARATOR = ".";
    private static final String ATTR_SEPARATOR = "attributes.";
    private static final String VAR_SEPARATOR = "var:";
    private static final String REL_SEPARATOR = "rel.";
    private String from;
    private String to;

    private Method[] methods;

    /**
     * These flags change only in setTo, so a Spec built from just a source name keeps them all
     * false.
     */
    private boolean isAttr, isRel, isSubAttr, isVar;
    private String varName;
    private boolean isAppend;

    public Spec(String from) {
        setFrom(from);
    }

    public Spec(String from, String to) {
        setFrom(from);
        setTo(to);
    }

    /**
     * Reads the target from the "to" key and the methods from the "method" key; a missing "to"
     * makes setTo call contains on null and throw.
     */
    public Spec(String from, Map toWithMethods) {
        setFrom(from);
        setTo((String) toWithMethods.get("to"));
        this.methods = getMethodsFrom(toWithMethods);
    }

    /**
     * Accepts either a list of method maps or a single method map; a list of n maps gives an array
     * of n Methods in list order.
     */
    private Method[] getMethodsFrom(Map fromMap) {
        Object unknownMethods = fromMap.get("method");
        if (unknownMethods == null) {
            return null;
        }
        if (unknownMethods instanceof List) {
            List realMethods = (List) unknownMethods;
            Method[] methodInstances = new Method[realMethods.size()];
            for (int i = 0; i < realMethods.size(); i++) {
                methodInstances[i] = new Method((Map) realMethods.get(i));
            }
            return methodInstances;
        } else {
            return new Method[] {new Method((Map) unknownMethods)};
        }
    }

    public String getFrom() {
        return this.from;
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b"; the list returned from
     * split cannot grow or shrink.
     */
    public List<String> getFromList() {
        if (!isMultiSource(this.from, ",")) {
            return Collections.singletonList(this.from);
        }
        return Arrays.asList(this.from.split(","));
    }

    private boolean isMultiSource(String variable, String splitStr) {
        return variable.contains(splitStr);
    }

    /**
     * Drops everything from the first colon, e.g. "name:string" becomes "name"; a null argument
     * throws.
     */
    public void setFrom(String f) {
        int colonIdx = f.indexOf(COLON_SEPARATOR);
        this.from = (colonIdx == -1) ? f : f.substring(0, colonIdx);
    }

    public String getTo() {
        return this.to;
    }

    /**
     * The tests look for substrings anywhere, not prefixes, so "attributes.owner+" sets isAttr,
     * isSubAttr (it contains a dot) and isAppend, and stores the target as "attributes.owner".
     */
    public void setTo(String to) {
        this.isVar = isMultiSource(to, VAR_SEPARATOR);
        this.isAttr = to.contains(ATTR_SEPARATOR);
        this.isRel = to.contains(REL_SEPARATOR);
        this.isSubAttr = to.contains(SUB_ATTR_SEPARATOR);
        this.isAppend = to.contains(APPEND_HINT);

        if (this.isVar) {
            // For "var:total" the name is "total"; for a bare "var:" it becomes the already-set
            // from value.
            this.varName = StringUtils.substringAfter(to, VAR_SEPARATOR);
            if (StringUtils.isEmpty(this.varName)) {
                this.varName = this.from;
            }
        }

        if (this.isAppend) {
            // Cuts the target at the first "+", discarding anything after it.
            this.to = StringUtils.substringBefore(to, APPEND_HINT);
        } else {
            this.to = to;
        }
    }

    public Method[] getMethods() {
        return this.methods;
    }

    public void setMethods(Method[] method) {
        this.methods = method;
    }

    public boolean isAttr() {
        return this.isAttr;
    }

    public boolean isRel() {
        return this.isRel;
    }

    public boolean isSubAttr() {
        return this.isSubAttr;
    }

    public boolean isVar() {
        return this.isVar;
    }

    /**
     * Both this and getFromVariable return from minus its first character, e.g. "xabc" gives
     * "abc"; a null from gives null.
     */
    public Object getFromConstant() {
        return StringUtils.substring(this.from, 1);
    }

    public Object getFromVariable() {
        return StringUtils.substring(this.from, 1);
    }

    public String getVarName() {
        return this.varName;
    }

    public boolean isAppend() {
        return this.isAppend;
    }

    @Override
    @JsonIgnore
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("from: " + this.from);
        sb.append(", to: " + this.to);
        sb.append(", isAttr: " + this.isAttr);
        sb.append(", isRel: " + this.isRel);
        sb.append(", isVar: " + this.isVar);
        sb.append("}");
        return sb.toString();
    }
}
