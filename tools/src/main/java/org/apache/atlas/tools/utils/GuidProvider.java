/*
 * Hands out GUIDs for entity and referred-entity identities using one of two strategies, chosen
 * once from properties when the class loads. The prefix strategy derives the GUID from the
 * identity plus a session prefix. The true-GUID strategy issues random UUIDs and remembers them in
 * the session's identity-GUID map. setType decides, per incoming entity type, whether newly issued
 * UUIDs are stored for later lookup.
 */
package org.apache.atlas.tools.utils;

import java.util.Set;
import java.util.UUID;

import org.apache.atlas.tools.converter.ConversionMethods;
import org.apache.atlas.tools.models.Session;

public class GuidProvider {
    private static boolean                USE_TRUE_GUID;
    private static Set<String>            INCOMING_TYPES_NOT_TO_CONSIDER_FOR_STORING;
    private final GuidProviderStrategy    guidProviderStrategy;

    static {
        // Read once per class load, so a property change affects only later JVM runs, not existing
        // instances.
        USE_TRUE_GUID = PropertiesUtils.getGuidProviderStrategy();
        INCOMING_TYPES_NOT_TO_CONSIDER_FOR_STORING = PropertiesUtils.getIncomingTypesNotConsideredForStoring();
    }

    public GuidProvider(Session session) {
        guidProviderStrategy = USE_TRUE_GUID ? new TrueGuid(session) : new PrefixBasedGuid(session);
    }

    public String get(String identity) {
        return guidProviderStrategy.get(identity);
    }

    public String getReferred(String identity) {
        return guidProviderStrategy.getReferred(identity);
    }

    public void setType(String incomingEntityType) {
        // Types in the configured exclusion set turn off storing; every other type turns it on,
        // and the choice stays in effect until the next setType call.
        guidProviderStrategy.setPreserveValuesForLookup(!INCOMING_TYPES_NOT_TO_CONSIDER_FOR_STORING.contains(incomingEntityType));
    }

    private interface GuidProviderStrategy {
        String get(String identity);
        String getReferred(String identity);
        void setPreserveValuesForLookup(boolean preserve);
    }

    private static class PrefixBasedGuid implements GuidProviderStrategy {
        private Session session;

        public PrefixBasedGuid(Session session) {
            this.session = session;
        }

        @Override
        public String get(String identity) {
            // Deterministic, so the same identity and session prefix always give the same GUID,
            // and no map is needed.
            return ConversionMethods.prefix(session.getEntityGuidPrefix(), identity);
        }

        @Override
        public String getReferred(String identity) {
            return ConversionMethods.prefix(session.getReferredEntityGuidPrefix(), identity);
        }

        @Override
        public void setPreserveValuesForLookup(boolean preserve) { }
    }

    private static class TrueGuid implements GuidProviderStrategy {
        private boolean preserve;
        private Session session;

        public TrueGuid(Session session) {
            this.session = session;
            // Storing is on until setType says otherwise.
            this.preserve = true;
        }

        @Override
        public String get(String identity) {
            String key = identity;
            return getGuid(key);
        }

        @Override
        public String getReferred(String identity) {
            // The ":1" suffix keeps a referred identity's GUID apart from the GUID of the same
            // identity looked up through get; for "x" the keys are "x" and "x:1".
            String key = String.format("%s:1", identity);
            return getGuid(key);
        }

        @Override
        public void setPreserveValuesForLookup(boolean preserve) {
            this.preserve = preserve;
        }

        /**
         * A stored key always returns its stored GUID. An unknown key gets a new UUID, stored and
         * returned when preserving, or returned without storing otherwise, so repeated calls then
         * yield different values.
         */
        private String getGuid(String key) {
            if (!session.getRelationsRepository().getIdentityGuidMap().containsKey(key)) {
                String value = UUID.randomUUID().toString();
                if(preserve) {
                    session.getRelationsRepository().getIdentityGuidMap().put(key, value);
                } else {
                    return value;
                }
            }

            return session.getRelationsRepository().getIdentityGuidMap().get(key);
        }
    }
}
