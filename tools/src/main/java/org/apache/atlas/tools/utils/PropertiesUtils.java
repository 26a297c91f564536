/*
 * Supplies conversion settings to the rest of the tool. Most getters read one key from
 * ApplicationProperties and fall back to a hard-coded default below when the key is absent or
 * loading throws AtlasException. Three getters turn comma-separated type lists into fresh
 * HashSets: two take the list from configuration, one from a fixed string. Two more hand out
 * static sets of incoming type names directly. No getter caches a configured value, so each call
 * repeats the ApplicationProperties lookup.
 */
package org.apache.atlas.tools.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.atlas.ApplicationProperties;
import org.apache.atlas.AtlasException;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each getter reads the Atlas application properties and falls back to its default when the
 * properties cannot be loaded. The "Error fetching" messages mix %s with {} placeholders, so the
 * property name is not substituted into them.
 */
public class PropertiesUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PropertiesUtils.class);

    /**
     * Worker count returned by getNumWorkers when the numWorkers key is missing or the properties
     * fail to load.
     */
    private static int     CONVERSION_NUM_WORKERS_DEFAULT = 8;
    /**
     * Batch size returned by getBatchSize in the same two fallback cases.
     */
    private static int     CONVERSION_BATCH_SIZE_DEFAULT = 500;
    /**
     * Default entities-per-file threshold. It is far larger than the batch size.
     */
    private static int     APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE_DEFAULT = 10000000;
    /**
     * Default for getAllFSElement, so all file-system elements are left out unless the key turns
     * them on.
     */
    private static final boolean CONVERSION_INCLUDE_ALL_FS_ELEMENT = false;

    /**
     * Defaults for the boolean switches below. Each is used both when its key is absent and when
     * the properties cannot be loaded.
     */
    private static final boolean APPLICATION_PROPERTY_BULK_LOAD_RELATIONS_DEFAULT           = false;
    private static final boolean APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION_DEFAULT     = true;
    private static final boolean APPLICATION_PROPERTY_USE_TRUE_GUID_DEFAULT                 = false;
    private static final boolean APPLICATION_PROPERTY_USE_SPAWNER_DEFAULT                   = true;
    /**
     * Default list for qualified-name validation. Split on commas, it yields seven type names.
     */
    private static String APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK_DEFAULT = "hdfs_path,aws_s3_v2_bucket,aws_s3_v2_object,aws_s3_v2_directory,hive_db,hive_table,hive_column";
    /**
     * Default list for reference storing. Split on commas, it yields eleven type names, including
     * the hive, impala and spark process types.
     */
    private static String APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING_DEFAULT = "hdfs_path,aws_s3_v2_bucket,aws_s3_v2_object,aws_s3_v2_directory,hive_db,hive_table,hive_storagedesc,hive_column,hive_process,impala_process,spark_process";

    /**
     * Fixed list of six type names read only by getTypesInLineageDoNotSeekParent. No configuration
     * key overrides it.
     */
    private static String TYPES_IN_LINEAGE_DO_NOT_NEED_PARENT = "hdfs_path,aws_s3_v2_bucket,aws_s3_v2_object,aws_s3_v2_directory,hive_table,hive_db";
    /**
     * Entities of these incoming types do not get their GUIDs stored for lookup.
     */
    private static Set<String> INCOMING_TYPES_NOT_TO_CONSIDER_FOR_STORING = new HashSet<String>() {{
        // Double-brace initialization fills the set inside the instance initializer of an
        // anonymous HashSet subclass.
        add("OPERATION_EXECUTION");
        add("SUB_OPERATION");
    }};

    /**
     * Incoming query and operation-execution type names. getIncomingOperationTypes returns this
     * same object, so changes made by a caller are seen by all callers.
     */
    private static Set<String> INCOMING_TYPES_PROCESS = new HashSet<String>() {{
        add("hv_query");
        add("hv_query_exec");
        add("impala_query");
        add("impala_query_exec");
        add("spark_op");
        add("spark_operation_execution");
    }};


    public static int getBatchSize() {
        // getInt with a default covers a missing key. The catch covers only AtlasException raised
        // while loading the properties.
        try {
            return ApplicationProperties.get().getInt(Constants.APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE, CONVERSION_BATCH_SIZE_DEFAULT);
        } catch (AtlasException exception) {
            LOG.error(String.format("Error fetching: %s. Using default: %d", Constants.APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE, CONVERSION_BATCH_SIZE_DEFAULT), exception);
            return CONVERSION_BATCH_SIZE_DEFAULT;
        }
    }

    public static int getNumWorkers() {
        // Same pattern as getBatchSize: a missing key or a load failure both give the default of
        // 8.
        try {
            return ApplicationProperties.get().getInt(Constants.APPLICATION_PROPERTY_CONVERSION_NUM_WORKERS, CONVERSION_NUM_WORKERS_DEFAULT);
        } catch (AtlasException exception) {
            LOG.error(String.format("Error fetching: %s. Using default: %d.", Constants.APPLICATION_PROPERTY_CONVERSION_NUM_WORKERS, CONVERSION_NUM_WORKERS_DEFAULT), exception);
            return CONVERSION_NUM_WORKERS_DEFAULT;
        }
    }

    public static boolean getAllFSElement() {
        // Missing key or load failure both give false.
        try {
            return ApplicationProperties.get().getBoolean(Constants.APPLICATION_PROPERTY_INCLUDE_ALL_FS_ELEMENT, CONVERSION_INCLUDE_ALL_FS_ELEMENT);
        } catch (AtlasException exception) {
            // The message prints the worker-count default, not the boolean default that is
            // actually returned.
            LOG.error(String.format("Error fetching: %s. Using default: %d.", Constants.APPLICATION_PROPERTY_INCLUDE_ALL_FS_ELEMENT, CONVERSION_NUM_WORKERS_DEFAULT), exception);
            return CONVERSION_INCLUDE_ALL_FS_ELEMENT;
        }
    }

    public static int getEntitiesPerFileThreshold() {
        // Reads the per-file entity count key. Its default of 10,000,000 means files are
        // effectively unsplit unless the key is configured.
        try {
            return ApplicationProperties.get().getInt(Constants.APPLICATION_PROPERTY_ENTITY_COUNT_PER_FILE, APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE_DEFAULT);
        } catch (AtlasException exception) {
            // The message names the batchSize property, although the value read is
            // entity.count.per.file.
            LOG.error(String.format("Error fetching: %s. Using default: %d", Constants.APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE, APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE_DEFAULT), exception);
            return APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE_DEFAULT;
        }
    }

    public static String getTempDirectory() {
        // Computed before the lookup so the JVM temp directory serves as both the missing-key
        // default and the load-failure fallback.
        final String defaultTempDirectory = System.getProperty("java.io.tmpdir");
        try {
            return ApplicationProperties.get().getString(Constants.APPLICATION_PROPERTY_TEMP_DIRECTORY, defaultTempDirectory);
        } catch (AtlasException exception) {
            LOG.error(String.format("Error fetching: %s. Using default: %s", Constants.APPLICATION_PROPERTY_TEMP_DIRECTORY, defaultTempDirectory), exception);
            return defaultTempDirectory;
        }
    }

    /**
     * Reads the backing-store directory key as a boolean. false selects the in-memory provider.
     */
    public static boolean getBackingStoreProviderConfig() {
        // The same key name is used for the lookup and for the error message.
        final String applicationPropertyReferenceStoreDirectory = Constants.APPLICATION_PROPERTY_BACKING_STORE;
        try {
            return ApplicationProperties.get().getBoolean(applicationPropertyReferenceStoreDirectory, false);
        } catch (AtlasException e) {
            LOG.error(String.format("Error fetching: %s. Using in-memory provider.", applicationPropertyReferenceStoreDirectory), e);
            return false;
        }
    }

    public static boolean getBulkLoadRelations() {
        // Missing key or load failure both give false, so relations are not bulk-loaded by
        // default.
        final String applicationPropertyBulkLoadRelations = Constants.APPLICATION_PROPERTY_BULK_LOAD_RELATIONS;
        try {
            return ApplicationProperties.get().getBoolean(applicationPropertyBulkLoadRelations, APPLICATION_PROPERTY_BULK_LOAD_RELATIONS_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. Bulk-load: {}: {}}!", applicationPropertyBulkLoadRelations, APPLICATION_PROPERTY_BULK_LOAD_RELATIONS_DEFAULT, e);
            return APPLICATION_PROPERTY_BULK_LOAD_RELATIONS_DEFAULT;
        }
    }

    public static boolean getPerformQualifiedNameValidation() {
        // Defaults to true, so validation stays on unless the key sets it to false.
        final String applicationProperty = Constants.APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION;
        try {
            return ApplicationProperties.get().getBoolean(applicationProperty, APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. {}: {}}!", applicationProperty, APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION_DEFAULT, e);
            return APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION_DEFAULT;
        }
    }

    /**
     * Splits on commas with no trimming, so spaces around names become part of the type names.
     */
    public static Set<String> getTypesToConsiderForPerformQualifiedNameValidation() {
        String typesValue = getTypesToConsiderForPerformQualifiedNameValidationStr();
        // For example, "hive_db,hive_table,hive_db" becomes the two-element set {hive_db,
        // hive_table}, because the HashSet drops duplicates.
        String[] types = typesValue.split(",");
        return new HashSet<>(Arrays.asList(types));
    }

    private static String getTypesToConsiderForPerformQualifiedNameValidationStr() {
        final String applicationProperty = Constants.APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK;
        try {
            return ApplicationProperties.get().getString(applicationProperty, APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. {}: {}}!", applicationProperty, APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK_DEFAULT, e);
            return APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK_DEFAULT;
        }
    }

    public static Set<String> getTypesToConsiderForReferenceStore() {
        // Splits the same way as the validation list, with no trimming. Each call builds a new
        // set, so callers may modify the result freely.
        String typesValue = getTypesToConsiderForReferenceStoreStr();
        String[] types = typesValue.split(",");
        return new HashSet<>(Arrays.asList(types));
    }

    /**
     * This set is fixed in code and cannot be changed through configuration.
     */
    public static Set<String> getTypesInLineageDoNotSeekParent() {
        String typesValue = TYPES_IN_LINEAGE_DO_NOT_NEED_PARENT;
        // Built fresh on each call from the fixed six-name string, so changes to the returned set
        // do not persist.
        String[] types = typesValue.split(",");
        return new HashSet<>(Arrays.asList(types));
    }

    /**
     * Public raw form of the reference-store list, returned as a comma-separated string before any
     * splitting.
     */
    public static String getTypesToConsiderForReferenceStoreStr() {
        final String applicationProperty = Constants.APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING;
        try {
            return ApplicationProperties.get().getString(applicationProperty, APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. {}: {}}!", applicationProperty, APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING_DEFAULT, e);
            return APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING_DEFAULT;
        }
    }

    /**
     * true selects random UUID GUIDs, false selects prefix-based GUIDs. The value is read once by
     * GuidProvider's static initializer.
     */
    public static boolean getGuidProviderStrategy() {
        final String applicationProperty = Constants.APPLICATION_PROPERTY_USE_TRUE_GUID;
        try {
            // Missing key or load failure both give false, which selects prefix-based GUIDs.
            return ApplicationProperties.get().getBoolean(applicationProperty, APPLICATION_PROPERTY_USE_TRUE_GUID_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. {}: {}}!", applicationProperty, APPLICATION_PROPERTY_USE_TRUE_GUID_DEFAULT, e);
            return APPLICATION_PROPERTY_USE_TRUE_GUID_DEFAULT;
        }
    }

    public static boolean useSpawner() {
        final String applicationProperty = Constants.APPLICATION_PROPERTY_USE_SPAWNER;
        try {
            // Missing key or load failure both give true.
            return ApplicationProperties.get().getBoolean(applicationProperty, APPLICATION_PROPERTY_USE_SPAWNER_DEFAULT);
        } catch (AtlasException e) {
            LOG.error("Error fetching: %s. {}: {}}!", applicationProperty, APPLICATION_PROPERTY_USE_SPAWNER_DEFAULT, e);
            return APPLICATION_PROPERTY_USE_SPAWNER_DEFAULT;
        }
    }

    /**
     * Returns the live mutable set, so callers that modify it change it for everyone.
     */
    public static Set<String> getIncomingTypesNotConsideredForStoring() {
        return INCOMING_TYPES_NOT_TO_CONSIDER_FOR_STORING;
    }

    /**
     * Hands out the static process-type set itself, not a copy.
     */
    public static Set<String> getIncomingOperationTypes() { return INCOMING_TYPES_PROCESS; }
}
