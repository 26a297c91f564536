/*
 * Holds one lineage node's entity in Navigator form and maps it to and from JSON with Jackson,
 * through its public getters and setters only and leaving null fields out. Entities from either
 * constructor start not deleted and with empty input and output lists. For an operation, addInput
 * and addOutput then grow those lists one qualified name at a time, keeping each name once in
 * first-added order. Value equality covers every instance field, so entities whose inputs hold the
 * same names in a different order are unequal.
 */
package org.apache.atlas.client.model.nav;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The entity of a Navigator-form lineage node: names, identity (the Atlas guid), source and
 * entity type, the first-class parent, and for an operation the qualified names of its inputs and
 * outputs.
 */
@JsonAutoDetect(
        getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        setterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
        fieldVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class NavEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum SourceType { HIVE }

    public enum EntityType { TABLE, FIELD, OPERATION, SUB_OPERATION }

    private String       originalName;
    private String       identity;
    private String       qualifiedName;
    private String       originalDescription;
    private Integer      position;
    /**
     * Defaults to FALSE, so an entity whose JSON has no deleted field reads back as not deleted
     * rather than null.
     */
    private Boolean      deleted = Boolean.FALSE;
    private SourceType   sourceType;
    private EntityType   type;
    private String       firstClassParentId;
    /**
     * Both lists start empty so addInput and addOutput work at once; after setInputs or setOutputs
     * with null, the next add throws NullPointerException.
     */
    private List<String> inputs  = new ArrayList<>();
    private List<String> outputs = new ArrayList<>();

    public NavEntity() {
    }

    /**
     * Leaves type, source type, position and parent null, and NON_NULL inclusion then omits them
     * from JSON.
     */
    public NavEntity(String originalName, String identity, String qualifiedName) {
        this.originalName  = originalName;
        this.identity      = identity;
        this.qualifiedName = qualifiedName;
    }

    public String getOriginalName() { return originalName; }

    public void setOriginalName(String originalName) { this.originalName = originalName; }

    public String getIdentity() { return identity; }

    public void setIdentity(String identity) { this.identity = identity; }

    public String getQualifiedName() { return qualifiedName; }

    public void setQualifiedName(String qualifiedName) { this.qualifiedName = qualifiedName; }

    public String getOriginalDescription() { return originalDescription; }

    public void setOriginalDescription(String originalDescription) { this.originalDescription = originalDescription; }

    public Integer getPosition() { return position; }

    public void setPosition(Integer position) { this.position = position; }

    public Boolean getDeleted() { return deleted; }

    public void setDeleted(Boolean deleted) { this.deleted = deleted; }

    public SourceType getSourceType() { return sourceType; }

    public void setSourceType(SourceType sourceType) { this.sourceType = sourceType; }

    public EntityType getType() { return type; }

    public void setType(EntityType type) { this.type = type; }

    public String getFirstClassParentId() { return firstClassParentId; }

    public void setFirstClassParentId(String firstClassParentId) { this.firstClassParentId = firstClassParentId; }

    public List<String> getInputs() { return inputs; }

    public void setInputs(List<String> inputs) { this.inputs = inputs; }

    public List<String> getOutputs() { return outputs; }

    public void setOutputs(List<String> outputs) { this.outputs = outputs; }

    /** Adds an input qualified name once. */
    public void addInput(String qualifiedName) {
        // List.contains scans the list on each add; adding "sales.orders@cm" twice leaves one
        // entry, and earlier entries keep their places.
        if (!inputs.contains(qualifiedName)) {
            inputs.add(qualifiedName);
        }
    }

    /** Adds an output qualified name once. */
    public void addOutput(String qualifiedName) {
        if (!outputs.contains(qualifiedName)) {
            outputs.add(qualifiedName);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares by exact class, so a subclass instance never equals a NavEntity; the enums are
        // compared with ==, and the lists element by element in order.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NavEntity that = (NavEntity) o;
        return Objects.equals(originalName, that.originalName) && Objects.equals(identity, that.identity) &&
               Objects.equals(qualifiedName, that.qualifiedName) && Objects.equals(originalDescription, that.originalDescription) &&
               Objects.equals(position, that.position) && Objects.equals(deleted, that.deleted) && sourceType == that.sourceType &&
               type == that.type && Objects.equals(firstClassParentId, that.firstClassParentId) &&
               Objects.equals(inputs, that.inputs) && Objects.equals(outputs, that.outputs);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares; changing a field of an entity
        // already used as a hash key changes its hash.
        return Objects.hash(originalName, identity, qualifiedName, originalDescription, position, deleted, sourceType, type, firstClassParentId, inputs, outputs);
    }

    @Override
    public String toString() {
        // Leaves out originalDescription and puts each field on its own line indented by four
        // spaces, which NavNode.toString indents once more.
        return "NavEntity {\n    originalName: " + originalName + "\n    identity: " + identity + "\n    qualifiedName: " + qualifiedName
               + "\n    type: " + type + "\n    sourceType: " + sourceType + "\n    deleted: " + deleted + "\n    position: " + position
               + "\n    firstClassParentId: " + firstClassParentId + "\n    inputs: " + inputs + "\n    outputs: " + outputs + "\n}";
    }
}
