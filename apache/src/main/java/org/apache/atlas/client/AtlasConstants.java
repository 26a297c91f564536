/*
 * Holds shared string constants with no behaviour of their own. They are grouped as entity field
 * keys, names of files inside an Atlas export zip, an export option name, metric keys, Hive and
 * HDFS type names, user names, a default database name and punctuation pieces. Within this
 * document only AtlasExportResult reads any of them: the info, order and type-definition file
 * names, which it compares against zip entry names. Each value must match its counterpart exactly,
 * because the comparisons are plain string equality.
 */
package org.apache.atlas.client;

/**
 *  Common constants
 */
public class AtlasConstants {
    /**
     * Field keys of an entity in key/value form; lookups by these strings are case-sensitive, so a
     * changed spelling stops matching.
     */
    public static final String KEY_TYPENAME                 = "typeName";
    public static final String KEY_ATTRIBUTES               = "attributes";
    public static final String KEY_GUID                     = "guid";
    public static final String KEY_HOME_ID                  = "homeId";
    public static final String KEY_IS_PROXY                 = "isProxy";
    public static final String KEY_PROVENANCE_TYPE          = "provenanceType";
    public static final String KEY_STATUS                   = "status";
    public static final String KEY_CREATED_BY               = "createdBy";
    public static final String KEY_UPDATED_BY               = "updatedBy";
    public static final String KEY_CREATE_TIME              = "createTime";
    public static final String KEY_UPDATE_TIME              = "updateTime";
    public static final String KEY_VERSION                  = "version";
    public static final String KEY_OWNER                    = "owner";
    public static final String KEY_QUALIFIEDNAME            = "qualifiedName";
    public static final String KEY_NAME                     = "name";
    public static final String KEY_POSITION                 = "position";
    public static final String KEY_TABLE                    = "table";
    public static final String KEY_QUERY                    = "query";

    /**
     * The prefix and suffix frame an export zip file name, for example "atlas-export-" + something
     * + ".zip".
     */
    public static final String ATLAS_EXPORT_ZIP_FILE_PREFIX     = "atlas-export-";
    public static final String ATLAS_EXPORT_ZIP_FILE_SUFFIX     = ".zip";
    /**
     * AtlasExportResult matches these three names with equals against full zip entry names, so the
     * entries must sit at the zip root under exactly these names.
     */
    public static final String ATLAS_EXPORT_INFO_FILE           = "atlas-export-info.json";
    public static final String ATLAS_EXPORT_ORDER_FILE          = "atlas-export-order.json";
    public static final String ATLAS_TYPESDEF_FILE              = "atlas-typesdef.json";
    /**
     * An option name, kept as a string key rather than a typed flag.
     */
    public static final String OPTION_IGNORE_PROCESS_RELATIONSHIPS = "ignoreProcessRelationships";

    /**
     * Most metric keys are "entity:" followed by a type name below, for example "entity:hive_db"
     * ends with ATLAS_TYPE_HIVE_DB; "entity:withExtInfo" and "entity:hive_table_ddl" have no
     * matching type constant.
     */
    public static final String ATLAS_METRICS_DURATION                   = "duration";
    public static final String ATLAS_METRICS_ENTITY_WITHEXTINFO         = "entity:withExtInfo";
    public static final String ATLAS_METRICS_ENTITY_HIVE_TABLE_DDL      = "entity:hive_table_ddl";
    public static final String ATLAS_METRICS_ENTITY_HIVE_PROCESS        = "entity:hive_process";
    public static final String ATLAS_METRICS_ENTITY_HIVE_DB             = "entity:hive_db";
    public static final String ATLAS_METRICS_ENTITY_HIVE_TABLE          = "entity:hive_table";
    public static final String ATLAS_METRICS_ENTITY_HIVE_COLUMN         = "entity:hive_column";
    public static final String ATLAS_METRICS_ENTITY_HIVE_PROCESS_EXECUTION   = "entity:hive_process_execution";
    public static final String ATLAS_METRICS_ENTITY_HIVE_COLUMN_LINEAGE = "entity:hive_column_lineage";
    public static final String ATLAS_METRICS_ENTITY_HIVE_STORAGEDESC    = "entity:hive_storagedesc";

    /**
     * Type names of the Hive and HDFS entities handled by the client.
     */
    public static final String ATLAS_TYPE_HIVE_DB                       = "hive_db";
    public static final String ATLAS_TYPE_HIVE_TABLE                    = "hive_table";
    public static final String ATLAS_TYPE_HIVE_PARTITION                = "hive_partition";
    public static final String ATLAS_TYPE_HIVE_COLUMN                   = "hive_column";
    public static final String ATLAS_TYPE_HDFS_PATH                     = "hdfs_path";
    public static final String ATLAS_TYPE_HIVE_PROCESS                  = "hive_process";
    public static final String ATLAS_TYPE_HIVE_PROCESS_EXECUTION        = "hive_process_execution";
    public static final String ATLAS_TYPE_HIVE_COLUMN_LINEAGE           = "hive_column_lineage";

    /**
     * User names kept as constants so comparisons use a single spelling.
     */
    public static final String HDFS_SUPER_USER          = "hdfs";
    public static final String HIVE_SUPER_USER          = "hive";

    public static final String DEFAULT_DATABASE_NAME    = "default";

    /**
     * Punctuation pieces for building text; the multi-character ones carry their spacing, such as
     * ", " and "->".
     */
    public static final String  L_BRACKET                   = "{";
    public static final String  R_BRACKET                   = "}";
    public static final String  E                           = "e";
    public static final String  L_SQUARE_BRACKET            = "[";
    public static final String  R_SQUARE_BRACKET            = "]";
    public static final String  COMMA_SPACE                 = ", ";
    public static final String  DASH                        = "-";
    public static final String  ARROW                       = "->";
    public static final String  EQUAL                       = "=";
}
