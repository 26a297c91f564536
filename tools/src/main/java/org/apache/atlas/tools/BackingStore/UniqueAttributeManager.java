/*
 * Keeps two lookups used while loading entities: a backing-store map from qualifiedName to guid
 * that spots duplicate qualified names, and a guid-to-creation-time map held by the session's
 * relations repository. register fills both, each gated by its own type set read from properties;
 * validate consults the first, and getQualifiedNameTimestamp reads the second.
 */
package org.apache.atlas.tools.BackingStore;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqueAttributeManager {
    private static final Logger LOG = LoggerFactory.getLogger(UniqueAttributeManager.class);

    /**
     * These settings are read once when the class is initialized, so later property changes are
     * not seen.
     */
    private static final boolean PERFORM_QUALIFIED_NAME_VALIDATION = PropertiesUtils.getPerformQualifiedNameValidation();
    private static Set<String> TYPES_TO_CONSIDER_FOR_QUALIFIED_NAME_VALIDATION_CHECK = PropertiesUtils.getTypesToConsiderForPerformQualifiedNameValidation();
    private static Set<String> TYPES_TO_CONSIDER_FOR_STORING = PropertiesUtils.getTypesToConsiderForReferenceStore();

    /**
     * Keyed by qualifiedName alone, so the same name registered under two checked types counts as
     * a duplicate, and a later put replaces the stored guid.
     */
    protected ConcurrentMap<String, String> typeQualifiedNameGuid;
    protected BackingStoreProvider backingStoreProvider;
    private Session session;

    public UniqueAttributeManager(Session session) {
        this.session = session;
        backingStoreProvider = session.getBackingStoreProvider();
        typeQualifiedNameGuid = backingStoreProvider.createMap("typeQualifiedNameGuid");
    }

    /**
     * Call validate before register for the same entity: once registered, its own qualifiedName is
     * found and validate returns false.
     */
    public void register(String guid, String typeName, String qualifiedName, String qualifiedNameCreateTime) {
        addToGuidQualifiedNameCreateTime(guid, typeName, qualifiedNameCreateTime);
        addToQualifiedNameId(guid, typeName, qualifiedName);
    }

    public boolean validate(String guid, String typeName, String qualifiedName) {
        // Returns false only when validation is on, the type is in the checked set and the name is
        // already stored; every other case accepts.
        if (PERFORM_QUALIFIED_NAME_VALIDATION &&
                TYPES_TO_CONSIDER_FOR_QUALIFIED_NAME_VALIDATION_CHECK.contains(typeName)) {
            if (typeQualifiedNameGuid.containsKey(qualifiedName)) {
                LOG.warn("Entity: {}: Duplicate qualifiedName: {} - {}",
                        guid, typeQualifiedNameGuid.get(qualifiedName), qualifiedName);
                return false;
            }

            return true;
        }

        return true;
    }

    public String getQualifiedNameTimestamp(String guid) {
        // Gives an empty string for a null or empty guid and for a guid that was never stored.
        if (!StringUtils.isEmpty(guid) && session.getRelationsRepository().getGuidQualifiedNameCreatedTime().containsKey(guid)) {
            return session.getRelationsRepository().getGuidQualifiedNameCreatedTime().get(guid);
        }

        LOG.debug("UniqueAttributeManager: Entry not found for: {}", guid);
        return "";
    }

    protected void addToQualifiedNameId(String guid, String typeName, String qualifiedName) {
        // Names are stored for checked types even when validation is switched off, so the map
        // fills regardless of the flag.
        if (!TYPES_TO_CONSIDER_FOR_QUALIFIED_NAME_VALIDATION_CHECK.contains(typeName)) {
            return;
        }

        typeQualifiedNameGuid.put(qualifiedName, guid);
    }

    protected void addToGuidQualifiedNameCreateTime(String guid, String typeName, String qualifiedNameCreateTime) {
        if (!TYPES_TO_CONSIDER_FOR_STORING.contains(typeName)) {
            return;
        }

        // A repeated guid overwrites its earlier timestamp.
        session.getRelationsRepository().getGuidQualifiedNameCreatedTime().put(guid, qualifiedNameCreateTime);
    }

    public void clearTypeQualifiedName() {
        // After clearing, names registered earlier no longer count as duplicates.
        typeQualifiedNameGuid.clear();
    }
}
