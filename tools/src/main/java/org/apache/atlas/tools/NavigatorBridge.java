/*
 * main parses the options and either prints help or runs convert, then ends the JVM with an exit
 * code. convert checks the export file, builds a Session and a Converter, and passes the zip's
 * comment and entries to the converter in a fixed order: relations, then the two CSV maps, then
 * the optional namespaces, and entities last. Entities are streamed into a ZipWriterSplitter that
 * writes under the session's temporary base name. Its files are moved to the requested output only
 * after a flush. The converter is cleared whether or not the conversion succeeds.
 */
package org.apache.atlas.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.atlas.tools.converter.Converter;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.ResourceUtils;
import org.apache.atlas.tools.writers.ZipWriterSplitter;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a metadata export zip (its comment is the summary; entries relations.json,
 * identity-guid-map.csv, guid-type-map.csv, entities.json, and optionally namespaces.json with
 * namespace-map.json) into Atlas import zip(s), split by entity count.
 */
public class NavigatorBridge {
    private static final Logger LOG = LoggerFactory.getLogger(NavigatorBridge.class);

    /**
     * Exit codes given to System.exit: 0 after a conversion, 2 when help was asked for, 1 for a
     * missing required option or a caught failure.
     */
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_FAILED  = 1;
    public static final int EXIT_CODE_HELP    = 2;

    private static final String ENTRY_RELATIONS         = "relations.json";
    private static final String ENTRY_IDENTITY_GUID_MAP = "identity-guid-map.csv";
    private static final String ENTRY_GUID_TYPE_MAP     = "guid-type-map.csv";
    private static final String ENTRY_NAMESPACES        = "namespaces.json";
    private static final String ENTRY_NAMESPACE_MAP     = "namespace-map.json";
    private static final String ENTRY_ENTITIES          = "entities.json";

    public static void main(String[] args) {
        Options options = new Options()
                .addOption("f", "file", true, "Export zip to convert")
                .addOption("o", "output", true, "Atlas import zip to write (split ones are numbered)")
                .addOption("c", "cluster", true, "Cluster name, the suffix of qualified names")
                .addOption("d", "directory", true, "Working directory with customized specs (default: the current one)")
                .addOption("h", "help", false, "Print this help message");
        // Starts as failed, so any path that does not reach an assignment below exits with 1.
        int exitCode = EXIT_CODE_FAILED;

        try {
            CommandLine cmd = new DefaultParser().parse(options, args);

            // -h wins even with the other options present: "-h -f x" prints help and exits 2,
            // while omitting only -c prints help and exits 1.
            if (cmd.hasOption("h") || !cmd.hasOption("f") || !cmd.hasOption("o") || !cmd.hasOption("c")) {
                new HelpFormatter().printHelp(NavigatorBridge.class.getName(), options);
                exitCode = cmd.hasOption("h") ? EXIT_CODE_HELP : EXIT_CODE_FAILED;
            } else {
                // -d defaults to the JVM's user.dir, the directory the tool was started from.
                convert(cmd.getOptionValue("f"), cmd.getOptionValue("o"), cmd.getOptionValue("c"), cmd.getOptionValue("d", System.getProperty("user.dir")));
                exitCode = EXIT_CODE_SUCCESS;
            }
        } catch (ParseException | IOException e) {
            LOG.error("Conversion failed", e);
            System.out.println(e.getMessage());
        }
        System.exit(exitCode);
    }

    static void convert(String fileToConvert, String fileToWrite, String clusterName, String workingDirectory) throws IOException {
        // A missing or non-regular file is rejected before ZipFile or the Session are created,
        // with a message naming the path.
        if (!new File(fileToConvert).isFile()) {
            throw new IOException("Export file not found: " + fileToConvert);
        }

        Session   session   = new Session(clusterName, workingDirectory);
        Converter converter = new Converter(session);

        // The zip comment is read by path, separately from the ZipFile opened below.
        converter.setInputSummary(ResourceUtils.getZipFileComment(fileToConvert));

        try (ZipFile zip = new ZipFile(fileToConvert)) {
            // Relations and both CSV maps are handed over before entities are converted; each
            // missing entry stops the run with an IOException.
            converter.processRelations(entry(zip, ENTRY_RELATIONS));
            converter.loadIdentityGuid(entry(zip, ENTRY_IDENTITY_GUID_MAP));
            converter.loadGuidTypeMap(entry(zip, ENTRY_GUID_TYPE_MAP));
            // Only the presence of namespaces.json is tested; once it exists namespace-map.json is
            // required too, and entry throws if it is absent.
            if (zip.getEntry(ENTRY_NAMESPACES) != null) {
                converter.convertNamespaces(ResourceUtils.getStringFromStream(entry(zip, ENTRY_NAMESPACES)),
                                            ResourceUtils.getStringFromStream(entry(zip, ENTRY_NAMESPACE_MAP)));
            }

            // The split zip(s) are first written under the session's temporary base name, and
            // moveFiles then places them at fileToWrite.
            ZipWriterSplitter writer = new ZipWriterSplitter(session.getTemporaryFileToWriteWithoutExtension() + ".zip");

            converter.convertEntities(entry(zip, ENTRY_ENTITIES), writer);
            writer.flushAndClose();
            writer.moveFiles(fileToWrite);
        } finally {
            // Runs on success and on any exception, after the ZipFile itself has been closed by
            // try-with-resources.
            converter.clear();
        }
    }

    /**
     * ZipFile.getEntry gives null for an absent name; that is turned into an IOException naming
     * the entry and the zip, so main reports it and exits 1.
     */
    private static InputStream entry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);

        if (entry == null) {
            throw new IOException("Entry " + name + " not found in " + zip.getName());
        }
        return zip.getInputStream(entry);
    }
}
