/*
 * Built once per conversion, it fixes at construction the cluster name, working directory,
 * bulk-loading flag and a unique temporary path, and hands that path to the backing store
 * provider. The relations repository is set later from outside, and the unique-name validator is
 * created on request. The order methods all read the repository's order map, so they need the
 * repository set first. The guid provider is made lazily on first request, and clear ends the
 * session by closing the backing store.
 */
package org.apache.atlas.tools.models;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.tools.BackingStore.BackingStoreProvider;
import org.apache.atlas.tools.converter.RelationsRepository;
import org.apache.atlas.tools.converter.UniqueNameValidator;
import org.apache.atlas.tools.utils.GuidProvider;
import org.apache.atlas.tools.utils.PropertiesUtils;

/**
 * The state of one conversion that its parts share: the relations repository, the unique-name
 * validator, the guid provider, the order of converted guids to their Atlas types, the types
 * definition, the cluster name, the working directory (where customized specs are looked up) and
 * the backing store with its temporary files.
 */
public class Session {
    /**
     * Guids are these prefixes and the 12-digit padded identity, a UUID's form; referred entities
     * (made beside an entity) get the second.
     */
    private static final String ENTITY_GUID_PREFIX          = "00000000-0000-0000-0000-";
    private static final String REFERRED_ENTITY_GUID_PREFIX = "00000000-0000-0000-0001-";

    private final String               clusterName;
    private final String               currentWorkingDirectory;
    private final boolean              bulkLoading;
    private final String               temporaryFileToWriteWithoutExtension;
    private final BackingStoreProvider backingStoreProvider;
    private RelationsRepository        relationsRepository;
    private UniqueNameValidator        uniqueNameValidator;
    private GuidProvider               guidProvider;
    private AtlasTypesDef              atlasTypesDef;

    public Session(String clusterName, String currentWorkingDirectory) {
        this.clusterName                          = clusterName;
        this.currentWorkingDirectory              = currentWorkingDirectory;
        // Read once here, so a change to the setting affects only sessions created afterwards.
        this.bulkLoading                          = PropertiesUtils.getBulkLoadRelations();
        // A random UUID keeps sessions' temporary files apart, e.g. <temp>/nav2atlas-<uuid>; no
        // extension is added here.
        this.temporaryFileToWriteWithoutExtension = new File(PropertiesUtils.getTempDirectory(), "nav2atlas-" + UUID.randomUUID()).getPath();
        this.backingStoreProvider                 = new BackingStoreProvider(PropertiesUtils.getBackingStoreProviderConfig(), temporaryFileToWriteWithoutExtension);
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getCurrentWorkingDirectory() {
        return currentWorkingDirectory;
    }

    public boolean isBulkLoading() {
        return bulkLoading;
    }

    public String getTemporaryFileToWriteWithoutExtension() {
        return temporaryFileToWriteWithoutExtension;
    }

    public BackingStoreProvider getBackingStoreProvider() {
        return backingStoreProvider;
    }

    public RelationsRepository getRelationsRepository() {
        return relationsRepository;
    }

    public void setRelationsRepository(RelationsRepository relationsRepository) {
        this.relationsRepository = relationsRepository;
    }

    /**
     * Must be called before getUniqueNameValidator returns anything but null; the validator is
     * given this session.
     */
    public void setupUniqueNameValidator() {
        uniqueNameValidator = new UniqueNameValidator(this);
    }

    public UniqueNameValidator getUniqueNameValidator() {
        return uniqueNameValidator;
    }

    /**
     * Synchronized so that concurrent first calls create a single provider, which then serves
     * every later call.
     */
    public synchronized GuidProvider getGuidProvider() {
        if (guidProvider == null) {
            guidProvider = new GuidProvider(this);
        }
        return guidProvider;
    }

    public String getEntityGuidPrefix() {
        return ENTITY_GUID_PREFIX;
    }

    public String getReferredEntityGuidPrefix() {
        return REFERRED_ENTITY_GUID_PREFIX;
    }

    public AtlasTypesDef getAtlasTypesDef() {
        return atlasTypesDef;
    }

    public void setAtlasTypesDef(AtlasTypesDef atlasTypesDef) {
        this.atlasTypesDef = atlasTypesDef;
    }

    /** The guids written so far, with their Atlas types. */
    public Map<String, String> getOrder() {
        // Delegates to the repository, so it throws NullPointerException until
        // setRelationsRepository has run. addOrder and containsGuid share this rule and use the
        // same map.
        return relationsRepository.getOrder();
    }

    /**
     * The map is keyed by guid, so adding a guid again replaces its type instead of adding an
     * entry.
     */
    public void addOrder(String guid, String typeName) {
        relationsRepository.getOrder().put(guid, typeName);
    }

    public boolean containsGuid(String guid) {
        return relationsRepository.getOrder().containsKey(guid);
    }

    /**
     * The validator and repository may be absent. The repository is kept when bulk loading, while
     * the backing store provider is closed in every case.
     */
    public void clear() {
        if (uniqueNameValidator != null) {
            uniqueNameValidator.clear();
        }
        if (relationsRepository != null && !bulkLoading) {
            relationsRepository.clear();
        }
        backingStoreProvider.close();
    }
}
