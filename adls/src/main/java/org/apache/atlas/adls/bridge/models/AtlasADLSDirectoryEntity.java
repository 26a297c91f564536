package org.apache.atlas.adls.bridge.models;

import com.azure.storage.blob.models.BlobItem;

import org.apache.atlas.adls.bridge.ADLSDataTypes;
import org.apache.atlas.adls.extractors.ADLSExtractorContext;

/**
 * A wrapper class around {@link BlobItem} to construct an Atlas entity for ADLS Gen2 Directory.
 */
public class AtlasADLSDirectoryEntity extends AtlasADLSBlobEntity {

    /**
     * Same construction and validation as a blob; only the Atlas entity type differs.
     */
    public AtlasADLSDirectoryEntity(ADLSExtractorContext extractorContext, String containerAndAccountName, BlobItem blobItem) {
        super(extractorContext, containerAndAccountName, blobItem, ADLSDataTypes.ADLS_GEN2_DIRECTORY.getEntityType());
    }
}
