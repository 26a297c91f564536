/*
 * Shared constants for the HDFS lineage code: configuration keys, Atlas type, attribute and
 * relationship names, separators used to build names and qualified names, and the exit codes
 * returned for a processed command.
 */
package org.apache.atlas.hdfs.lineage;

public class Constants {
    public static final char   CONFIG_PATH_SEPARATOR           = ',';
    /**
     * validateAndGetPathURI uses this prefix to decide whether a path is parsed as a full namenode
     * URI or appended to the configured namenode URI.
     */
    public static final String NAME_NODE_URI_PREFIX            = "hdfs://";
    public static final String HOST_PORT_DELIMITER             = ":";
    /**
     * Joined with HOST_PORT_DELIMITER into a process qualifiedName of the form
     * name@namespace:timestamp.
     */
    public static final char   QNAME_SEP_METADATA_NAMESPACE    = '@';

    // Hook configuration related Cons
    public static final String HDFS_LINEAGE_CONFIG_PREFIX      = "atlas.hdfs.lineage.";
    public static final String CONFIG_HDFS_NAME_NODE_URI       = "atlas.hdfs.lineage.namenode.uri";
    public static final String CONFIG_BLACKLIST_PATHS          = "atlas.hdfs.lineage.blacklist.paths";
    public static final String CONFIG_WHITELIST_PATHS          = "atlas.hdfs.lineage.whitelist.paths";

    // Attributes Const
    public static final String HDFS_PATH_NAMENODE              = "hdfs_path_namenode";
    /**
     * Type given to every directory and target path entity, and the type named in delete requests.
     */
    public static final String HDFS_PATH_V2                    = "hdfs_path_v2";
    public static final String ATTRIBUTE_NAME                  = "name";
    public static final String ATTRIBUTE_INPUTS                = "inputs";
    public static final String ATTRIBUTE_OUTPUTS               = "outputs";
    public static final String ATTRIBUTE_PATH                  = "path";
    public static final String RELATIONSHIP_DATASET_PROCESS_INPUTS  = "dataset_process_inputs";
    public static final String RELATIONSHIP_PROCESS_DATASET_OUTPUTS = "process_dataset_outputs";

    // Container CONFIG (Add contained reference directly while creation)
    public static final String CONTAINER                       = "container";
    /**
     * Relationship type for the container reference that links each path entity to its parent
     * directory or to the namenode entity.
     */
    public static final String HDFS_CONTAINER_CONTAINED        = "hdfs_container_contained";

    // Process Entity (hdfs_process)
    public static final String PROCESS_TYPE_ATTR               = "process_type";
    public static final String PROCESS_TYPE_VAL_HDFS_COPY      = "COPY";
    /**
     * Used for -mv, which is recorded as this kind of process and then followed by a delete of the
     * source.
     */
    public static final String PROCESS_TYPE_VAL_HDFS_RENAME    = "RENAME";
    /**
     * createTime is set on every path entity, while creationTime is set only on process entities.
     */
    public static final String CREATE_TIME_ATTR                = "createTime";
    public static final String CREATION_TIME_ATTR              = "creationTime";


    public static final String ENTITY_ATTR_QNAME               = "qualifiedName";
    /**
     * Separates the differing source and destination path tails in a process name.
     */
    public static final String MOVE_CMD_INDICATOR              = " -> ";

    // Kerberos keytab configs
    public static final String JAAS_CONFIG_PREFIX              = "atlas.jaas.KafkaClient.option.";
    public static final String JAAS_KEYTAB                     = JAAS_CONFIG_PREFIX + "keyTab";
    public static final String JAAS_PRINCIPAL                  = JAAS_CONFIG_PREFIX + "principal";

    /**
     * Returned by processEvent; FAILED is also the result for an unrecognised command, and
     * NOT_WHITELISTED is returned when no relevant path passes doesPathNeedExtraction.
     */
    public static final int EXIT_CODE_SUCCESS = 0;
    public static final int EXIT_CODE_FAILED = 1;
    public static final int EXIT_CODE_HELP = 2;
    public static final int EXIT_CODE_NOT_WHITELISTED = 3;
}
