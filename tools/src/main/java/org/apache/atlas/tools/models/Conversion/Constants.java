/*
 * Shared constants for the conversion models: JSON field names, the spec directory and index
 * names, the JSON file extension, configuration key strings under the atlas.nav2atlas prefix, and
 * one padding size. The class holds only static final values and has no behaviour of its own.
 */
package org.apache.atlas.tools.models.Conversion;

public class Constants {
    public static final String INCOMING_FIELD_NAME_INTERNAL_TYPE = "internalType";
    public static final String INCOMING_FIELD_NAME_TYPE = "type";
    /**
     * The trailing slash lets a file name be appended directly without adding a separator.
     */
    public static final String SPECS_DIRECTORY_NAME = "specs/";
    public static final String SPEC_INDEX = "INDEX";
    public static final String ENTITY_TYPE_WRITING_ORDER = "ENTITY_TYPE_WRITING_ORDER";
    public static final String ATLAS_TYPES_DEF_JSON = "typesdef";

    /**
     * The leading dot is part of the value, so a bare base name can be concatenated with it as is.
     */
    public static final String EXT_JSON = ".json";

    /**
     * This and the following APPLICATION_PROPERTY constants are key names only; the values they
     * name are not held in this class.
     */
    public static final String APPLICATION_PROPERTY_BACKING_STORE = "atlas.nav2atlas.backing.store.directory";

    public static final String APPLICATION_PROPERTY_CONVERSION_NUM_WORKERS = "atlas.nav2atlas.conversion.numWorkers";
    public static final String APPLICATION_PROPERTY_CONVERSION_BATCH_SIZE = "atlas.nav2atlas.conversion.batchSize";
    public static final String APPLICATION_PROPERTY_INCLUDE_ALL_FS_ELEMENT = "atlas.nav2atlas.conversion.include.all.fselement";
    public static final String APPLICATION_PROPERTY_ENTITY_COUNT_PER_FILE = "atlas.nav2atlas.conversion.entity.count.per.file";
    public static final String APPLICATION_PROPERTY_TEMP_DIRECTORY = "atlas.nav2atlas.backing.store.temp.directory";
    public static final String APPLICATION_PROPERTY_BULK_LOAD_RELATIONS = "atlas.nav2atlas.backing.store.bulk.load.relations";

    public static final String APPLICATION_PROPERTY_QUALIFIED_NAME_VALIDATION = "atlas.nav2atlas.qualified.name.validation";
    public static final String APPLICATION_PROPERTY_TYPES_FOR_QUALIFIED_NAME_VALIDATION_CHECK = "atlas.nav2atlas.qualified.name.validation.types";
    public static final String APPLICATION_PROPERTY_TYPES_FOR_REFERENCE_STORING = "atlas.nav2atlas.reference.storing.types";

    public static final String APPLICATION_PROPERTY_USE_TRUE_GUID = "atlas.nav2atlas.use.true-guid";
    public static final String APPLICATION_PROPERTY_USE_SPAWNER = "atlas.nav2atlas.use.spawner";

    public static final String ATTRIBUTE_NAME_GUID = "guid";

    public static final int PADDING_SIZE = 12;
}
