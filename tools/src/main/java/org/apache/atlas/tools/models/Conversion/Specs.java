/*
 * Holds the full set of mapping rules for one source type: a map from source field name to a list
 * of Spec, plus source and target type names, optional required types, an optional type mapping,
 * and a flag for combining entities. setSpecs turns the loosely typed map from JSON into Spec
 * objects, and getSpec or getSpecWithDefault look them up per field. merge copies the rule lists
 * of another Specs into this one.
 */
package org.apache.atlas.tools.models.Conversion;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility=JsonAutoDetect.Visibility.PUBLIC_ONLY, fieldVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Specs {
    private static final Logger LOG = LoggerFactory.getLogger(Specs.class);

    /**
     * A LinkedHashMap keeps source fields in insertion order, so iteration follows the order in
     * which the rules were added.
     */
    private Map<String, List<Spec>> specs;
    private String sourceType;
    private String atlasType;
    private String[] requires; //optional list of source types that are required to build a proper atlas type
    private Map<String, String> typeMap; //project from source type -> atlas type, this is useful when combining a whole bunch of near identical entities from source system into one atlas type
    private boolean shouldCombineEntities = true; // This flag weather should we combine multiple inputs into one output
                                                // if set to false, then we won't combine in input in our output map
                                                // It'll fall to the o/p job/client to decide what to do.

    public Specs() {
        this.specs = new LinkedHashMap<>();
    }

    public Map<String, List<Spec>> getSpecs() {
        return specs;
    }

    @SuppressWarnings("unchecked")
    public void setSpecs(Map<String, Object> specMap) {
        for (Map.Entry<String, Object> spec : specMap.entrySet()) {
            String from = spec.getKey();
            Object toMapObj = spec.getValue();
            if (this.specs.containsKey(from) == false) {
                this.specs.put(from, new ArrayList<Spec>());
            }
            if (toMapObj instanceof String) {
                this.specs.get(from).add(new Spec(from, (String) toMapObj));
            } else if (toMapObj instanceof HashMap) {
                this.specs.get(from).add(new Spec(from, (Map<String, String>) toMapObj));
            } else if (toMapObj instanceof List) {
                // Each list element must be a Map; any other element type fails the cast.
                for (Object objAttribute : (List<Map<String, String>>) toMapObj) {
                    this.specs.get(from).add(new Spec(from, (Map<String, String>) objAttribute));
                }
            } else {
                LOG.error(String.format("Cannot process: %s - %s", from, toMapObj));
            }
        }
    }

    public String getAtlasType() {
        return this.atlasType;
    }

    public void setAtlasType(String type) {
        this.atlasType = type;
    }

    /**
     * Counts distinct source fields, not the total number of Spec entries.
     */
    public int size() {
        return this.specs.size();
    }

    public List<Spec> getSpec(String key) {
        return this.specs.get(key);
    }

    /**
     * For an unknown key this returns a new one-element list with Spec(key), whose target, flags
     * and methods are unset; the list is not stored in the map.
     */
    public List<Spec> getSpecWithDefault(final String key) {
        if (this.specs.containsKey(key)) {
            return this.specs.get(key);
        }
        return new ArrayList<Spec>() {{
            add(new Spec(key));
        }};
    }

    public String getSourceType() {
        return this.sourceType;
    }

    public String getSourceTypeOnly() {
        // "table:hive" gives "table"; a value without a colon is returned whole, and null stays
        // null.
        return StringUtils.substringBefore(this.sourceType, ":");
    }

    public void setSourceType(String sType) {
        this.sourceType = sType;
    }

    public String[] getRequires() {
        return this.requires;
    }

    public void setRequires(String[] requires) {
        this.requires = requires;
    }

    public boolean requires() {
        // False for both a null array and an empty one.
        return (this.requires != null && this.requires.length > 0);
    }

    public void setTypeMap(Map<String, String> map) {
        this.typeMap = map;
    }

    public Map<String, String> getTypeMap() {
        return this.typeMap;
    }

    public boolean getShouldCombineEntities() {
        return this.shouldCombineEntities;
    }

    public void setShouldCombineEntities(boolean shouldCombine) {
        this.shouldCombineEntities = shouldCombine;
    }

    /**
     * Only the spec map is merged; the type names, requires, typeMap and combine flag stay as they
     * are. A key already present gets the other list in place of its own, and the list object
     * itself is shared rather than copied. New keys go to the end of the order.
     */
    public void merge(Specs requiresSpecs) {
        for (Map.Entry<String, List<Spec>> spec: requiresSpecs.getSpecs().entrySet()) {
            this.specs.put(spec.getKey(), spec.getValue());
        }
    }
}
