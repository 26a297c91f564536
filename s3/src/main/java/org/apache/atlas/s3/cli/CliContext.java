/*
 * Turns parsed command-line options into a fixed set of extraction settings: a fail-on-error flag,
 * the S3 source type, an extraction type and a readable configuration file. The constructor
 * resolves the extraction type before the configuration file, so a bad type is reported even when
 * the file is also missing. Either failure surfaces as an AtlasBaseException, and then no instance
 * is built.
 */
package org.apache.atlas.s3.cli;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliContext {
  private static final Logger LOG = LoggerFactory.getLogger(CliContext.class);

  static final String OPTION_EXTRACTION_TYPE_SHORT = "e";
  static final String OPTION_EXTRACTION_TYPE_LONG  = "extraction";
  static final String OPTION_EXTRACTION_CONFIGURATION = "c";
  static final String OPTION_EXTRACTION_CONFIGURATION_LONG = "config";
  static final String OPTION_EXTRACTION_FAIL_ON_ERROR = "f";
  static final String OPTION_EXTRACTION_FAIL_ON_ERROR_LONG = "failOnError";
  static final String OPTION_EXTRACTION_HELP  = "h";
  static final String OPTION_EXTRACTION_HELP_LONG  = "help";
  static final String DEFAULT_AWS_S3_CONFIG_FILE_NAME = "aws-s3.conf";

  private final boolean failOnError;
  private final File configFile;
  private final SourceType sourceType;
  private final ExtractionType extractionType;

  public enum SourceType {
    S3;
  }

  public enum ExtractionType {
    BULK, INCREMENTAL
  }

  public CliContext(CommandLine cmd) throws AtlasBaseException {
    // The flag is true whenever -f is present; the option takes no value.
    failOnError = cmd.hasOption(OPTION_EXTRACTION_FAIL_ON_ERROR);
    sourceType = SourceType.S3;
    extractionType = getExtractionType(cmd);
    configFile = getConfigFile(cmd);

    LOG.info("Preparing extractor with extraction type {}.", extractionType.name());
  }
  
  public static CliContext createInstance(CommandLine cmd) throws AtlasBaseException {
    return new CliContext(cmd);
  }
  
  public File getConfigFile() {
    return configFile;
  }

  public boolean isFailOnError() {
    return failOnError;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public ExtractionType getExtractionType() {
    return extractionType;
  }

  /**
   * Uses the -c value when it is non-empty. Otherwise it searches the classpath for aws-s3.conf,
   * first as given and then with a leading slash. If neither is found it keeps the bare name,
   * which then resolves against the working directory.
   */
  private File getConfigFile(CommandLine cmd) throws AtlasBaseException {
    String configFileName = cmd.getOptionValue(OPTION_EXTRACTION_CONFIGURATION);
    
    if (StringUtils.isEmpty(configFileName)) {
      String msg = "Missing extraction configuration file parameter. Using the default file: " + DEFAULT_AWS_S3_CONFIG_FILE_NAME;
      LOG.info(msg);
      
      configFileName = DEFAULT_AWS_S3_CONFIG_FILE_NAME;
      LOG.info("Looking for {} in classpath",configFileName);
      URL url = CliContext.class.getClassLoader().getResource(configFileName);
      
      if (url == null) {
        LOG.info("Looking for /{} in classpath",configFileName);
        url = CliContext.class.getClassLoader().getResource("/" + configFileName);
      }
      if (url != null) {
        // A resource packed inside a jar has no file path and fails the checks below.
        try {
          // Going through a URI decodes escapes such as %20 in the path, while url.getPath() keeps
          // them encoded.
          configFileName = new File(url.toURI()).getPath();
        } catch (URISyntaxException | IllegalArgumentException e) {
          configFileName = url.getPath();
        }
      }
    }

    File file = new File(configFileName);

    // Whichever path was chosen must name an existing, readable regular file; a directory or a
    // missing file throws.
    if(file.exists() == true && file.isFile()  == true && file.canRead() == true) {
      return file;
    }  else {
      String msg = "The configuration file " + configFileName + " is not a file or it does not exist or it is not readable.";
      LOG.error(msg);
      throw new  AtlasBaseException(msg);
    }
  }
  
  /**
   * Reads the -e value without regard to case, so "incremental" maps to INCREMENTAL. A missing
   * option means BULK, and any other text, such as "full", throws.
   */
  private ExtractionType getExtractionType(CommandLine cmd) throws AtlasBaseException {
    String extractionType = cmd.getOptionValue(OPTION_EXTRACTION_TYPE_SHORT);
    
    if (extractionType == null) {
      LOG.info("No extraction type provided. Defaulting to Bulk extraction.");
      return ExtractionType.BULK;
    }
    
    try {
      return ExtractionType.valueOf(extractionType.toUpperCase());
    } catch (IllegalArgumentException e) {
      String msg = "Received unsupported extraction type " + extractionType + ".";
      LOG.error(msg);
      throw new AtlasBaseException(msg);
    }
  }
}
