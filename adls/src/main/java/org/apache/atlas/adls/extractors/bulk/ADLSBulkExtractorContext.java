/*
 * Bulk-mode context that adds nothing to its parent; the constructor only passes the extraction
 * properties up to ADLSExtractorContext.
 */
package org.apache.atlas.adls.extractors.bulk;

import java.util.Properties;

import org.apache.atlas.adls.extractors.ADLSExtractorContext;
import org.apache.atlas.exception.AtlasBaseException;

class ADLSBulkExtractorContext extends ADLSExtractorContext {
    private static final long serialVersionUID = 1L;

    ADLSBulkExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        super(extractionConfiguration);
    }
}
