/*
 * Contract for an AWS client built from an ExtractorContext and rebuilt on demand.
 */
package org.apache.atlas.s3.extractors;

import org.apache.atlas.exception.AtlasBaseException;

public interface AwsClient {

  void initialize(ExtractorContext extractorContext) throws AtlasBaseException;

  void reinitialize() throws AtlasBaseException;
}
