/*
 * Gives the bulk extraction task an extraction context built from the supplied configuration,
 * adding nothing to the inherited behaviour.
 */
package org.apache.atlas.s3.extractors.bulk;

import java.util.Properties;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.extractors.ExtractorContext;

class BulkExtractorContext extends ExtractorContext {

    private static final long serialVersionUID = 1L;

    BulkExtractorContext(Properties extractionConfiguration) throws AtlasBaseException {
        super(extractionConfiguration);
    }

}
