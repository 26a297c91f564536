/*
 * Wraps one S3 bucket from a listing, together with its optional ACL response, its tags and an
 * encryption label, and turns them into an Atlas bucket entity. The entity is built once, in the
 * constructor, and cached. The qualified name is built from the extractor context's file-system
 * scheme, the bucket name and the hook's metadata namespace. Callers take either the bare entity
 * or a one-entity batch ready to send to Atlas.
 */
package org.apache.atlas.s3.bridge.models;

import java.util.List;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntity.AtlasEntitiesWithExtInfo;
import org.apache.atlas.s3.bridge.AwsS3DataTypes;
import org.apache.atlas.s3.bridge.AwsS3Hook;
import org.apache.atlas.s3.extractors.ExtractorContext;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketAclResponse;
import software.amazon.awssdk.services.s3.model.Grant;
import software.amazon.awssdk.services.s3.model.Tag;

public class AtlasAwsS3BucketEntity implements AtlasAwsS3Entity {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasAwsS3BucketEntity.class);

    /**
     * Attribute names used only by bucket entities; the shared names come from AtlasAwsS3Entity.
     */
    private static final String PROPERTY_PERMISSIONS    = "permissions";
    private static final String PROPERTY_CREATION_TIME  = "creationTime";

    private final Bucket                bucket;
    private final GetBucketAclResponse  bucketAcl;
    private final AtlasEntity           atlasEntity;
    private final ExtractorContext      extractorContext;
    private final List<Tag>             awsTag;
    private final String                encryption;

    /**
     * Throws IllegalArgumentException for a null bucket, an empty bucket name or a missing
     * creation date. All fields must be set before constructAtlasEntity runs, because it reads
     * each of them. extractorContext is not checked here, so a null context fails inside the
     * entity build.
     */
    public AtlasAwsS3BucketEntity(ExtractorContext extractorContext, Bucket bucket, GetBucketAclResponse bucketAcl, List<Tag> awsTag, String encryption){
        if(bucket == null || StringUtils.isEmpty(bucket.name()) || bucket.creationDate() == null){
            String msg = "Illegal bucket object received.";
            throw new IllegalArgumentException(msg);
        }

        this.extractorContext   = extractorContext;
        this.bucket             = bucket;
        this.bucketAcl          = bucketAcl;
        this.awsTag             = awsTag;
        this.encryption         = encryption;
        this.atlasEntity        = constructAtlasEntity();
    }

    @Override
    public String getQualifiedName(){
        return new StringBuilder(extractorContext.getFileSystemScheme().toLowerCase())
                            .append(SCHEME_SEPARATOR)
                            .append(bucket.name())
                            .append(QNAME_SEP_METADATA_NAMESPACE)
                            .append(AwsS3Hook.getInstance() != null ?
                                    AwsS3Hook.getInstance().getMetadataNamespace() : DEFAULT_METADATA_NAMESPACE)
                            .toString();
    }

    /**
     * The region comes from the extractor context, not from the bucket object.
     */
    public Region getAwsRegion(){
        return extractorContext.getAWSRegion();
    }

    @Override
    public String name(){
        return bucket.name();
    }

    @Override
    public AtlasEntity getAtlasEntity(){
        return atlasEntity;
    }

    /**
     * Each call makes a new wrapper that holds the same cached entity.
     */
    @Override
    public AtlasEntitiesWithExtInfo getAtlasEntitiesWithExtInfo(){
        AtlasEntitiesWithExtInfo entitiesWithExtInfo = new AtlasEntitiesWithExtInfo();
        entitiesWithExtInfo.addEntity(getAtlasEntity());
        return entitiesWithExtInfo;
    }

    /**
     * A null or empty tag list stores a null awsTags attribute, and the encryption attribute may
     * also be null.
     */
    private AtlasEntity constructAtlasEntity(){
        AtlasEntity entity = new AtlasEntity(AwsS3DataTypes.AWS_S3_BUCKET.getEntityType());
        entity.setAttribute(PROPERTY_QUALIFIED_NAME, getQualifiedName());
        entity.setAttribute(PROPERTY_NAME, bucket.name());
        entity.setAttribute(PROPERTY_REGION, extractorContext.getAWSRegion().toString());
        entity.setAttribute(PROPERTY_AWS_TAG, convertToAtlasAwsTags(awsTag));
        entity.setAttribute(PROPERTY_ENCRYPTION, encryption);

        if(bucket.creationDate() != null) {
            entity.setAttribute(PROPERTY_CREATION_TIME, bucket.creationDate().toEpochMilli());
        }

        // Owner and permission attributes are set only when an ACL response was given. Without
        // one, they stay unset rather than holding empty values.
        if(bucketAcl != null) {
            entity.setAttribute(PROPERTY_OWNER_NAME, bucketAcl.owner().displayName());
            entity.setAttribute(PROPERTY_OWNER_ID, bucketAcl.owner().id());

            List<Grant> grants = bucketAcl.grants();
            // One JSON object for each grant
            JSONArray   permissions = new JSONArray();

            // Each grant becomes one JSON object with four keys. A missing grantee type or
            // permission is written as an empty string.
            if (CollectionUtils.isNotEmpty(grants)) {
                for (Grant grant : grants) {
                    try {
                        JSONObject permission = new JSONObject();
                        permission.put("Grantee Display Name", grant.grantee().displayName());
                        permission.put("Grantee Id", grant.grantee().id());
                        permission.put("Grantee Type", grant.grantee().type() == null ? "" : grant.grantee().type().name());
                        permission.put("Permission", grant.permissionAsString() == null ? "" : grant.permissionAsString());
                        permissions.put(permission);
                    } catch (JSONException e) {
                        LOG.warn("Ignoring the Aws S3 permission for Atlas entity {}.", getQualifiedName(), e);
                    }
                }
            }

            // This is stored as a JSON string. With an ACL that has no grants, the value is "[]".
            entity.setAttribute(PROPERTY_PERMISSIONS, permissions.toString());
        }

        // The guard avoids building the qualified-name string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Constructed Atlas entity with name {} and qualified name {}", bucket.name(), getQualifiedName());
        }

        return entity;
    }
}
