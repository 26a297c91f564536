package org.apache.atlas.hdfs.lineage;

import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;

/**
 * The contract for a CLI lineage job: it is constructed, then initialize() is called, then
 * execute() runs with the arguments.
 */
public interface LineageTask {
    /**
     * Name of task
     */
    String getName();

    /**
     * Initializes lineage task
     * 
     * @throws AtlasBaseException
     */
    void initialize() throws AtlasBaseException;

    /**
     * Executes lineage task
     * 
     * @return exit code
     * @throws AtlasBaseException
     */
    int execute(List<String> args) throws AtlasBaseException;

    /**
     * Context of the lineage task
     * 
     */
    HDFSLineageContext getLineageContext();
}
