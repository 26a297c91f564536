/*
 * Runs HDFS lineage creation as a named LineageTask. The constructor builds one HDFSLineageContext
 * from the CLI context and passes that same instance to an HDFSEventHandler. initialize() must set
 * up the shared context before execute() hands the arguments to the handler.
 */
package org.apache.atlas.hdfs.lineage;

import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hdfs.cli.CliContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSLineageTask implements LineageTask {

    private static final Logger LOG = LoggerFactory.getLogger(HDFSLineageTask.class);

    private static final String TASK_NAME = "HDFS Lineage";

    private final HDFSLineageContext lineageContext;
    private final HDFSEventHandler hdfsEventHandler;

    public HDFSLineageTask(CliContext cliContext) throws AtlasBaseException {
        lineageContext = new HDFSLineageContext(cliContext);
        hdfsEventHandler = new HDFSEventHandler(lineageContext);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void initialize() throws AtlasBaseException {
        lineageContext.initialize();
    }

    @Override
    public int execute(List<String> args) {
        // Starts as the failure code, so an exception from the handler is logged and swallowed and
        // the task returns failure instead of throwing; the completion message is logged either
        // way.
        int exitCode = Constants.EXIT_CODE_FAILED;
        LOG.info("Starting lineage creation for :  " + args);

        try {
            exitCode = hdfsEventHandler.processEvent(args);
        } catch (Exception e) {
            LOG.error("Exception occurred while processing event for : {} : {}", args, e.getMessage(), e);
        }

        LOG.info("Completed lineage creation for : " + args);
        return exitCode;
    }

    @Override
    public HDFSLineageContext getLineageContext() {
        return lineageContext;
    }
}
