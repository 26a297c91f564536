/*
 * Entry point for the S3 extraction command. It parses the arguments into a CliContext, gets an
 * ExtractorTask from ExtractorTaskFactory, initializes and runs it, then exits the JVM with a
 * status code. The static exitCode starts as failed. It moves to success only after the task
 * finishes, or to the help code when -h produced no context. Any exception on the way therefore
 * leaves the process exiting with 1.
 */
package org.apache.atlas.s3.cli;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.extractors.ExtractorTask;
import org.apache.atlas.s3.extractors.ExtractorTaskFactory;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3ExtractorMain {
  private static final Logger LOG = LoggerFactory.getLogger(S3ExtractorMain.class);

  public static final int    EXIT_CODE_SUCCESS = 0;
  public static final int    EXIT_CODE_FAILED  = 1;
  public static final int    EXIT_CODE_HELP    = 2;

  @VisibleForTesting
  static int exitCode = EXIT_CODE_FAILED;

  public static void main(String[] args) {
    ExtractorTask extractorTask = null;

    try {
      CliContext cliContext = createCliContext(args);

      if (cliContext != null) {
        extractorTask = getInitializedExtractorTask(cliContext);

        runExtractorTasks(extractorTask);

        exitCode = EXIT_CODE_SUCCESS;
        LOG.info("Successfully completed execution of extraction task.");
      } else {
        exitCode = EXIT_CODE_HELP;
      }
    } catch (Exception e) {
      LOG.error("Error encountered.", e);
      // The message goes to stdout as well as the log, so a command-line user sees the reason.
      System.out.println(e.getMessage());
    }
    System.exit(exitCode);
  }

  @VisibleForTesting
  static CliContext createCliContext(String args[]) throws AtlasBaseException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Initializing the cli context.");
    }

    Options acceptedCliOptions = prepareCommandLineOptions();

    try {
      // With stopAtNonOption set to true, the parser does not throw on an unknown token. It puts
      // that token and every later one in the argument list, which the check below turns into an
      // error. For example, "-e bulk extra" leaves [extra] unprocessed.
      CommandLine cmd             =  new DefaultParser().parse(acceptedCliOptions, args, true);
      List<String> argsNotProcessed =  cmd.getArgList();

      // if invalid or unrecognized arguments detected. Throw an exception.
      // all cli arguments should processed. Arguments not processed indicates an unsupported
      // argument has been provided.
      if (argsNotProcessed != null && argsNotProcessed.size() > 0) {
        throw new AtlasBaseException("Unrecognized arguments.");
      }

      if (LOG.isDebugEnabled()) {
        LOG.debug("Successfully initialized the cli context.");
      }

      CliContext ret = null;
      // Help is checked before the CliContext is built, so -h works even without a usable
      // configuration file. The null return tells main to exit with the help code.
      if (cmd.hasOption(CliContext.OPTION_EXTRACTION_HELP)) {
        printUsage(acceptedCliOptions);
      } else {
        ret = CliContext.createInstance(cmd);
      }

      return ret;
    } catch (ParseException | AtlasBaseException e) {
      printUsage(acceptedCliOptions);
      throw new AtlasBaseException("Invalid arguments. Reason: " + e.getMessage(), e);
    }
  }

  @VisibleForTesting
  static ExtractorTask getInitializedExtractorTask(CliContext cliContext) throws AtlasBaseException {
    try {
      LOG.info("Initializing the extractor task.");

      ExtractorTask extractorTask = ExtractorTaskFactory.getExtractorTask(cliContext);

      extractorTask.initialize();

      LOG.info("Successfully initialized the extractor task.");

      return extractorTask;
    } catch (Throwable e) {
      throw new AtlasBaseException("Error encountered in initializing task" + (StringUtils.isNotBlank(e.getMessage()) ? ": " + e.getMessage() : ""), e);
    }

  }

  @VisibleForTesting
  static void runExtractorTasks(ExtractorTask extractorTask) throws AtlasBaseException {
    if(extractorTask != null) {

      LOG.info("Running the extractor task {}.",extractorTask.getClass().getName());
      extractorTask.execute();

      LOG.info("Completed the execution of task: " + extractorTask.getName());
    } else {
      LOG.info("Extractor task is null. Nothing to be done.");
    }
  }

  /**
   * -e and -c take a value, while -f and -h are flags. The short names come from CliContext, so
   * the parser and the reader of the options agree.
   */
  private static Options prepareCommandLineOptions() {
    Options options = new Options();

    return options.addOption(CliContext.OPTION_EXTRACTION_TYPE_SHORT, CliContext.OPTION_EXTRACTION_TYPE_LONG, true,
        "Extraction type for aws s3. Possible values are “INCREMENTAL” and “BULK” extractions.")
            .addOption(CliContext.OPTION_EXTRACTION_CONFIGURATION, CliContext.OPTION_EXTRACTION_CONFIGURATION_LONG,
                true, "Configuration file for the aws s3 extraction")
            .addOption(CliContext.OPTION_EXTRACTION_FAIL_ON_ERROR, CliContext.OPTION_EXTRACTION_FAIL_ON_ERROR_LONG,
                false, "Fail when error is encountered")
            .addOption(CliContext.OPTION_EXTRACTION_HELP, CliContext.OPTION_EXTRACTION_HELP_LONG, false,
                "Print this help message");
  }

  private static void printUsage(Options options) {
    HelpFormatter formatter = new HelpFormatter();
    formatter.printHelp(S3ExtractorMain.class.getName(), options);
  }
}
