package org.apache.atlas.adls.bridge.models;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;

/**
 * Common view of account, container, blob and directory wrappers; each qualified name is built as
 * scheme + "://" + path + '@' + metadata namespace.
 */
public interface AtlasADLSEntity {
    String SCHEME_SEPARATOR = "://";
    /**
     * Used when no hook instance is available.
     */
    String DEFAULT_METADATA_NAMESPACE = "primary";
    char QNAME_SEP_METADATA_NAMESPACE = '@';

    String PROPERTY_URL = "url";
    String PROPERTY_NAME = "name";
    String PROPERTY_QUALIFIED_NAME = "qualifiedName";

    String name();

    String getParentName();

    AtlasEntity getEntity();

    AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo();

    String getQualifiedName();
}
