/*
 * Contract for Azure clients set up from an extractor context and reinitializable later.
 */
package org.apache.atlas.adls.extractors;

import org.apache.atlas.exception.AtlasBaseException;

public interface AzureClient
{
    void initialize(ADLSExtractorContext extractorContext) throws AtlasBaseException;
    void reinitialize() throws AtlasBaseException;
}
