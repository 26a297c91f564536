/*
 * Parses the command line into a CliContext, builds and initializes an extractor task from it,
 * runs that task, and then ends the JVM with an exit code. main calls these steps in order.
 * createCliContext returns null when help is requested, so no task is built and the help code is
 * used. Parsing failures print usage before they are rethrown. Initialization failures are wrapped
 * in AtlasBaseException, with the cause's message appended.
 */
package org.apache.atlas.adls.cli;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.atlas.adls.extractors.ExtractorTask;
import org.apache.atlas.adls.extractors.ExtractorTaskFactory;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class which is responsible for initializing the extraction process and starting the extraction itself
 *
 * The class takes several parameters, which are documented in prepareCommandLineOptions method of this class.
 * Below is sample usage for extraction
 * <pre>
 * adls-extractor.sh -e [EXTRACTION_TYPE] -c [CONFIG_FILE_LOCATION] -f
 * </pre>
 */
public class ADLSExtractorMain {

	private static final Logger LOG = LoggerFactory.getLogger(ADLSExtractorMain.class);

	public static final int EXIT_CODE_SUCCESS = 0;
	public static final int EXIT_CODE_FAILED = 1;
	public static final int EXIT_CODE_HELP = 2;

	public static final String AZURE_EXTRACTOR_SCRIPT_NAME = "adls-extractor.sh";

	/**
	 * Starts at the failed code because the catch in main never assigns it, so any exception exits
	 * with 1.
	 */
	@VisibleForTesting
	static int exitCode = EXIT_CODE_FAILED;

	/**
	 * Prepares the components and initiates the extraction process.
	 * @param args Command line arguments.
	 */
	public static void main(String[] args) {
		try {
			CliContext cliContext = createCliContext(args);
			if (cliContext != null) {
				ExtractorTask extractorTask = getInitializedExtractorTask(cliContext);
				runExtractorTasks(extractorTask);
				// Reached only after execute returns without throwing.
				exitCode = EXIT_CODE_SUCCESS;
				LOG.info("Successfully completed execution of extraction task.");
			} else {
				exitCode = EXIT_CODE_HELP;
			}
		} catch (Exception e) {
			LOG.error("Error encountered.", e);
			// The message goes to standard output as well as to the error log.
			System.out.println(e.getMessage());
		}
		System.exit(exitCode);
	}

	@VisibleForTesting
	static CliContext createCliContext(String[] args) throws AtlasBaseException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Initializing the cli context.");
		}
		Options acceptedCliOptions = prepareCommandLineOptions();
		try {
			CommandLineParser parser = new DefaultParser();
			// The third argument makes parsing stop at the first unrecognized token instead of
			// throwing, leaving it and the rest in getArgList. For example, "-e BULK extra" leaves
			// ["extra"], which the check below rejects.
			CommandLine cmd = parser.parse(acceptedCliOptions, args, true);
			//Processing on all args are complete, now expecting no arguments to be left
			List<String> argsNotProcessed = cmd.getArgList();
			if (argsNotProcessed != null && argsNotProcessed.size() > 0) {
				throw new AtlasBaseException("Unrecognized arguments.");
			}
			if (LOG.isDebugEnabled()) {
				LOG.debug("Successfully initialized the cli context.");
			}
			CliContext ret = null;
			// Help takes precedence over the other options and returns null, so the extraction
			// type and config file are never checked.
			if (cmd.hasOption(CliContext.OPTION_EXTRACTION_HELP)) {
				printUsage(acceptedCliOptions);
			} else {
				ret = CliContext.createInstance(cmd);
			}
			return ret;
		} catch (ParseException | AtlasBaseException e) {
			// The AtlasBaseException thrown here for leftover arguments, or by CliContext for a
			// bad type or unreadable config, also lands in this catch. Its message is prefixed
			// with "Invalid arguments. Reason: ".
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
			// Catching Throwable wraps errors as well as exceptions. A cause message "x" becomes
			// "Error encountered in initializing task: x", while a blank one adds nothing.
			throw new AtlasBaseException("Error encountered in initializing task" + (StringUtils.isNotBlank(e.getMessage()) ? ": " + e.getMessage() : ""), e);
		}
	}

	@VisibleForTesting
	static void runExtractorTasks(ExtractorTask extractorTask) throws AtlasBaseException {
		// A null task is only logged, and main still reports success.
		if (extractorTask != null) {
			LOG.info("Running the extractor task {}.", extractorTask.getClass().getName());
			extractorTask.execute();
			LOG.info("Completed the execution of task: " + extractorTask.getName());
		} else {
			LOG.info("Extractor task is null. Nothing to be done.");
		}
	}

	private static Options prepareCommandLineOptions() {
		Options options = new Options();
		// The extraction type and config options take a value, while fail-on-error and help are
		// plain flags.
		return options.addOption(CliContext.OPTION_EXTRACTION_TYPE_SHORT, CliContext.OPTION_EXTRACTION_TYPE_LONG, true, "Extraction type for Azure Data Lake Storage . Possible values are “INCREMENTAL” and “BULK” extractions.")
				.addOption(CliContext.OPTION_EXTRACTION_CONFIGURATION, CliContext.OPTION_EXTRACTION_CONFIGURATION_LONG, true, "Configuration file for the Azure Data Lake Storage extraction")
				.addOption(CliContext.OPTION_EXTRACTION_FAIL_ON_ERROR, CliContext.OPTION_EXTRACTION_FAIL_ON_ERROR_LONG, false, "Fail when error is encountered")
				.addOption(CliContext.OPTION_EXTRACTION_HELP, CliContext.OPTION_EXTRACTION_HELP_LONG, false, "Print this help message");
	}

	private static void printUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(AZURE_EXTRACTOR_SCRIPT_NAME, options);
	}


}
