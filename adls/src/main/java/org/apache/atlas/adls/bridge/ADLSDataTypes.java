/*
 * Maps each ADLS Gen2 resource kind, from account down to blob, to the Atlas entity type name that
 * getEntityType returns.
 */
package org.apache.atlas.adls.bridge;

/**
 * Types for typedefs for ADLS data set in Atlas.
 */
public enum ADLSDataTypes {
    ADLS_GEN2_ACCOUNT("adls_gen2_account"),
    ADLS_GEN2_CONTAINER("adls_gen2_container"),
    ADLS_GEN2_DIRECTORY("adls_gen2_directory"),
    ADLS_GEN2_BLOB("adls_gen2_blob"),
    ;

    private final String entityType;
    public String getEntityType() {
        return entityType;
    }

    private ADLSDataTypes(String entityType) {
        this.entityType = entityType;
    }
}
