/*
 * The contract shared by the S3 bucket and object wrappers: a name, the cached Atlas entity, a
 * one-entity batch and a qualified name. It also holds the attribute-name constants and the pieces
 * used to build qualified names. A default method turns S3 tags into Atlas structs, so each
 * implementation converts tags the same way.
 */
package org.apache.atlas.s3.bridge.models;

import java.util.ArrayList;
import java.util.List;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.commons.collections.CollectionUtils;

import software.amazon.awssdk.services.s3.model.Tag;

public interface AtlasAwsS3Entity {
    /**
     * Qualified names take the form scheme + "://" + path + '@' + namespace.
     * DEFAULT_METADATA_NAMESPACE fills the namespace when no hook instance is available.
     */
    String SCHEME_SEPARATOR               = "://";
    String AWS_TAG_TYPE                   = "awsTags";
    String DEFAULT_METADATA_NAMESPACE     = "primary";
    char   QNAME_SEP_METADATA_NAMESPACE   = '@';

    String PROPERTY_TAG_KEY = "key";
    String PROPERTY_TAG_VALUE = "value";
    String PROPERTY_ENCRYPTION = "encryption";
    String PROPERTY_AWS_TAG = "awsTags";
    String PROPERTY_REGION = "region";
    String PROPERTY_NAME = "name";
    String PROPERTY_OWNER_ID = "ownerId";
    String PROPERTY_OWNER_NAME = "ownerName";
    String PROPERTY_QUALIFIED_NAME = "qualifiedName";

    String            name                      ();
    AtlasEntity       getAtlasEntity            ();
    AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo();
    String            getQualifiedName          ();

    /**
     * Returns null, not an empty list, when tags is null or empty. Otherwise each tag becomes one
     * "awsTags" struct with key and value, in the same order as the input.
     */
    default List<AtlasStruct> convertToAtlasAwsTags(List<Tag> tags) {
        List<AtlasStruct> awsTags = null;

        if (CollectionUtils.isNotEmpty(tags)) {
            awsTags = new ArrayList<>(tags.size());
            for (Tag tag : tags) {
                AtlasStruct atlasAwsTag = new AtlasStruct(AWS_TAG_TYPE);
                atlasAwsTag.setAttribute(PROPERTY_TAG_KEY, tag.key());
                atlasAwsTag.setAttribute(PROPERTY_TAG_VALUE, tag.value());
                awsTags.add(atlasAwsTag);
            }
        }

        return awsTags;
    }
}
