package org.apache.atlas.adls.cli;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes the context of the application based on the command line parameters.
 */
public class CliContext {

	private static final Logger LOG = LoggerFactory.getLogger(CliContext.class);

	static final String OPTION_EXTRACTION_TYPE_SHORT = "e";
	static final String OPTION_EXTRACTION_TYPE_LONG = "extraction";
	static final String OPTION_EXTRACTION_CONFIGURATION = "c";
	static final String OPTION_EXTRACTION_CONFIGURATION_LONG = "config";
	static final String OPTION_EXTRACTION_FAIL_ON_ERROR = "f";
	static final String OPTION_EXTRACTION_FAIL_ON_ERROR_LONG = "failOnError";
	static final String OPTION_EXTRACTION_HELP = "h";
	static final String OPTION_EXTRACTION_HELP_LONG = "help";
	static final String DEFAULT_ADLS_CONFIG_FILE_NAME = "adls.conf";

	/**
	 * The source of the extraction. Currently the only source allowed is Azure Data Lake Storage.
	 */
	public enum SourceType {
		ADLS
	}

	/**
	 * Type of the extraction operation to be performed.
	 */
	public enum ExtractionType {
		BULK,
		INCREMENTAL
	}

	private final boolean failOnError;
	private final File configFile;
	private final SourceType sourceType;
	private final ExtractionType extractionType;

	/**
	 * Instantiate an instance of the cli context.
	 *
	 * @param cmd Command line instance.
	 */
	public CliContext(CommandLine cmd) throws AtlasBaseException {
		// Presence of -f alone turns fail-on-error on; there is no way to set it false explicitly.
		this.failOnError = cmd.hasOption(OPTION_EXTRACTION_FAIL_ON_ERROR);
		this.sourceType = SourceType.ADLS;
		this.extractionType = getExtractionType(cmd);
		// Resolved after the extraction type, so an unsupported type is reported before any config
		// file lookup.
		this.configFile = getConfigFile(cmd);
		LOG.info("Preparing extractor with extraction type {}.", this.extractionType.name());
	}

	public static CliContext createInstance(CommandLine cmd) throws AtlasBaseException {
		return new CliContext(cmd);
	}

	/**
	 * Get the configuration file to be used by the extraction.
	 *
	 * @return The configuration file to be used.
	 */
	public File getConfigFile() {
		return configFile;
	}

	/**
	 * Checks whether the extraction jobs need to be terminated upon encountering an error.
	 *
	 * @return True if all jobs must exit upon any error encountered.
	 */
	public boolean isFailOnError() {
		return failOnError;
	}

	public SourceType getSourceType() {
		return sourceType;
	}

	/**
	 * Get the extraction type.
	 * @return The type of extraction to be performed.
	 */
	public ExtractionType getExtractionType() {
		return extractionType;
	}

	private File getConfigFile(CommandLine cmd) throws AtlasBaseException {
		String configFileName = cmd.getOptionValue(OPTION_EXTRACTION_CONFIGURATION);
		// An empty value such as -c "" is treated like a missing option and falls back to the
		// default file.
		if (StringUtils.isEmpty(configFileName)) {
			String msg = "Missing extraction configuration file parameter. Using the default file: " + DEFAULT_ADLS_CONFIG_FILE_NAME;
			LOG.info(msg);

			configFileName = DEFAULT_ADLS_CONFIG_FILE_NAME; //Set the default file name

			LOG.info("Looking for {} in classpath", configFileName);
			// The class loader is tried first with the bare name and then with a leading slash.
			URL url = CliContext.class.getClassLoader().getResource(configFileName);

			if (url == null) {
				LOG.info("Looking for /{} in classpath", configFileName);

				url = CliContext.class.getClassLoader().getResource("/" + configFileName);
			}

			// When neither lookup finds the resource, the bare default name is kept and resolved
			// against the working directory.
			if (url != null) {
				// A resource packed inside a jar has no file path and does not pass the file
				// checks below.
				try {
					configFileName = new File(url.toURI()).getPath(); //Set default config file from classpath resources
				} catch (URISyntaxException | IllegalArgumentException e) {
					configFileName = url.getPath();
				}
			}
		}

		File file = new File(configFileName);
		// All three checks must hold; a directory or unreadable path fails with the same message.
		if (file.exists() && file.isFile() && file.canRead()) {
			return file;
		} else {
			String msg = "The configuration file " + configFileName + " is not a file or it does not exist or it is not readable.";
			LOG.error(msg);
			throw new AtlasBaseException(msg);
		}
	}

	private ExtractionType getExtractionType(CommandLine cmd) throws AtlasBaseException {
		String extractionType = cmd.getOptionValue(OPTION_EXTRACTION_TYPE_SHORT);
		// Only a missing -e defaults to BULK; a present but blank value reaches valueOf and is
		// rejected.
		if (extractionType == null) {
			LOG.info("No extraction type provided. Defaulting to Bulk extraction.");
			return ExtractionType.BULK;
		}

		try {
			// Upper-casing makes the match case-insensitive, so "bulk" and "Incremental" are
			// accepted.
			return ExtractionType.valueOf(extractionType.toUpperCase());
		} catch (IllegalArgumentException e) {
			String msg = "Received unsupported extraction type " + extractionType + ".";
			LOG.error(msg);
			throw new AtlasBaseException(msg);
		}
	}
}
