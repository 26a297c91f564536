package org.apache.atlas.s3.extractors;

import java.io.Serializable;

import org.apache.atlas.exception.AtlasBaseException;

/**
 * Implementations are created by ExtractorTaskFactory; initialize is expected to be called before
 * execute.
 */
public interface ExtractorTask extends Serializable {
    /**
     * Returns name of the extractor task.
     */
    String getName();

    /**
     * Perform initialization like preparing the context etc.
     */
    void initialize() throws AtlasBaseException;

    /**
     * Performs execution of the task
     */
    void execute() throws AtlasBaseException;

    /**
     * Returns context of the execution.
     */
    ExtractorContext getExtractorContext();

}
