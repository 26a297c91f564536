/*
 * Turns one incoming Entity into an AtlasEntity using a single Specs mapping. convert gets an
 * empty container of the spec's Atlas type from the type factory, and transform fills it through
 * the inherited getProcessedValue and assignValues. The validator then checks the container before
 * it becomes an AtlasEntity. Incoming keys that no named spec reads are filled afterwards by the
 * specs listed under "*".
 */
package org.apache.atlas.tools.converter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Conversion.Spec;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeToAtlasEntity extends NodeToAtlasElement {
    private static final Logger LOG = LoggerFactory.getLogger(NodeToAtlasEntity.class);
    private final AtlasEntityValidator validator;

    public NodeToAtlasEntity(Session session, AtlasTypeFactory typeFactory, Specs specs) {
        super(session, specs, typeFactory);

        this.validator = new AtlasEntityValidator(typeFactory);
    }

    public AtlasEntity convert(Entity incoming) {
        MultiNodeContainer mnc = atlasTypeFactory.create(specs.getAtlasType());

        transform(incoming, mnc);

        // On failed validation the result is null and a warning logs the incoming "identity" field
        // and the container's JSON; the caller gets no exception.
        if (!validator.isValid(specs.getAtlasType(), mnc)) {
            LOG.warn(String.format("Validation failed: Identity: %s Atlas Entity: %s", incoming.get("identity"), JsonUtils.to(mnc)));
            return null;
        }

        return (AtlasEntity) JsonUtils.fromLinkedHashMap(mnc.get(), AtlasEntity.class);
    }

    private MultiNodeContainer transform(Entity incoming, MultiNodeContainer mnc) {
        // Starts from every incoming key and strikes out each spec's from-list, so only keys no
        // named spec reads are left for the "*" pass.
        Set<String> unmappedKeys = new HashSet<>(incoming.get().keySet());
        for (String key : specs.getSpecs().keySet()) {
            // The "*" specs run only after every named spec, so the unmapped set is complete by
            // then.
            if (key.equals("*")) {
                continue;
            }

            for (Spec spec : specs.getSpec(key)) {
                unmappedKeys.removeAll(spec.getFromList());

                Object processedValue = getProcessedValue(incoming, spec);
                assignValues(mnc, spec, processedValue);
            }
        }

        mapUnmappedKeys(specs.getSpec("*"), unmappedKeys, incoming, mnc);
        
        return mnc;
    }

    private void mapUnmappedKeys(List<Spec> specs, Set<String> unmappedKeys, Entity incoming, MultiNodeContainer mnc) {
        for (String key : unmappedKeys) {
            for (Spec spec : specs) {
                // The same spec object is pointed at each unmapped key in turn, and this happens
                // before the null check; keys whose value is null are not assigned.
                spec.setFrom(key);
                if (incoming.get(key) == null) {
                    continue;
                }

                Object processedValue = getProcessedValue(incoming, spec);
                assignValues(mnc, spec, processedValue);
            }
        }
    }
}
