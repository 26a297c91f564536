/*
 * Parses the command line, builds and initializes a lineage task, runs it on the leftover
 * arguments and exits with the resulting code. createCliContext turns the arguments into a
 * CliContext and stores the non-option arguments in the static hdfsArgs. getInitializedLineageTask
 * builds an HDFSLineageTask and calls initialize() on it. runLineageTasks then calls execute with
 * hdfsArgs. An exception from any of these steps is logged, its message is printed to stdout, and
 * exitCode keeps its failure value.
 */
package org.apache.atlas.hdfs.cli;

import com.google.common.annotations.VisibleForTesting;

import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hdfs.lineage.Constants;
import org.apache.atlas.hdfs.lineage.HDFSLineageTask;
import org.apache.atlas.hdfs.lineage.LineageTask;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDFSLineageMain
{
	private static final Logger LOG = LoggerFactory.getLogger(HDFSLineageMain.class);

	/**
	 * Stays 1 when an exception escapes, so failures exit non-zero; help alone exits 2.
	 */
	@VisibleForTesting
	static       int  exitCode = Constants.EXIT_CODE_FAILED;
	/**
	 * Shared between createCliContext and main; holds every token from the first non-option
	 * onward, passed unchanged to the task's execute.
	 */
	private static List<String> hdfsArgs;

	/**
	 * Always calls System.exit, so nothing after main runs in this JVM.
	 */
	public static void main(String[] args) {
		LineageTask lineageTask = null;

		try {
			CliContext cliContext = createCliContext(args);

			if (cliContext != null) {
				lineageTask = getInitializedLineageTask(cliContext);
				// hdfsArgs is filled as a side effect of createCliContext, so that call must come
				// first.
				exitCode    = runLineageTasks(lineageTask, hdfsArgs);
			} else {
				exitCode = Constants.EXIT_CODE_HELP;
			}
		} catch (Exception e) {
			LOG.error("Error encountered.", e);

			System.out.println(e.getMessage());
		}

		System.exit(exitCode);
	}

	@VisibleForTesting
	static LineageTask getInitializedLineageTask(CliContext cliContext) throws AtlasBaseException {
		try {
			LOG.info("Initializing the lineage task.");

			LineageTask lineageTask = new HDFSLineageTask(cliContext);

			lineageTask.initialize();

			LOG.info("Successfully initialized the lineage task.");

			return lineageTask;
		} catch (Throwable e) {
			// Catching Throwable turns errors from construction or initialize into
			// AtlasBaseException; a blank cause message adds no ": " suffix, leaving just "Error
			// encountered in initializing task".
			throw new AtlasBaseException("Error encountered in initializing task" + (StringUtils.isNotBlank(e.getMessage()) ? ": " + e.getMessage() : ""), e);
		}
	}

	@VisibleForTesting
	static int runLineageTasks(LineageTask lineageTask, List<String> args) throws AtlasBaseException {
		// A null task falls through to the failure code; otherwise the task's own return value is
		// passed back untouched.
		int exitCode = Constants.EXIT_CODE_FAILED;

		if (lineageTask != null) {
			LOG.info("Running the lineage task.");

			exitCode = lineageTask.execute(args);

			LOG.info("Completed the execution of task.");
		} else {
			LOG.info("Lineage task is null. Nothing to be done.");
		}

		return exitCode;
	}

	@VisibleForTesting
	static CliContext createCliContext(String[] args) throws AtlasBaseException {
		if (LOG.isDebugEnabled()) {
			LOG.debug("Initializing the cli context.");
		}

		Options acceptedCliOptions = prepareCommandLineOptions();

		try {
			// stopAtNonOption=true leaves unknown tokens and everything after them in getArgList
			// for the task instead of failing the parse.
			CommandLine cmd = new DefaultParser().parse(acceptedCliOptions, args, true);

			hdfsArgs = cmd.getArgList();

			if (LOG.isDebugEnabled()) {
				LOG.debug("Successfully initialized the cli context.");
			}

			CliContext ret = null;

			// Help takes precedence; null is returned and main exits with 2.
			if (cmd.hasOption(CliContext.OPTION_LINEAGE_HELP)) {
				printUsage(acceptedCliOptions);
			} else {
				ret = CliContext.createInstance(cmd);
			}

			return ret;
		} catch (ParseException |AtlasBaseException e ) {
			// Usage is printed for both parse errors and CliContext.createInstance failures before
			// the wrapped exception reaches main, which then exits with 1.
			printUsage(acceptedCliOptions);

			throw new AtlasBaseException("Invalid arguments. Reason: " + e.getMessage(), e);
		}
	}

	private static Options prepareCommandLineOptions() {
		Options options = new Options();

		// Only the configuration option takes a value (hasArg true); help is a bare flag.
		return options.addOption(CliContext.OPTION_LINEAGE_CONFIGURATION, CliContext.OPTION_LINEAGE_CONFIGURATION_LONG, true, "Configuration file for the HDFS lineage")
				.addOption(CliContext.OPTION_LINEAGE_HELP, CliContext.OPTION_LINEAGE_HELP_LONG, false, "Print this help message");
	}
	private static void printUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();

		formatter.printHelp(HDFSLineageMain.class.getName(), options);
	}


}
