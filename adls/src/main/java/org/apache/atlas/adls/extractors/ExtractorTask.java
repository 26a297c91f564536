/*
 * Contract every extraction job implements: a display name, an initialize step, an execute step,
 * and its context.
 */
package org.apache.atlas.adls.extractors;

import org.apache.atlas.exception.AtlasBaseException;

public interface ExtractorTask {
    public String getName();

    void initialize() throws AtlasBaseException;

    void execute() throws AtlasBaseException;

    public ADLSExtractorContext getExtractorContext();
}
