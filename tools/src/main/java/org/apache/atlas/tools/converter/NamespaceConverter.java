/*
 * For each namespace, convert fills a business metadata definition from the namespace specs and
 * computes one applicable-types JSON list from the map entry under the namespace's name. It then
 * builds an attribute for each property: an optional enum definition, the property specs, a
 * resolved type name and fixed options. Enum definitions and business metadata definitions are
 * appended to the session's shared AtlasTypesDef as they are made, so an enum is added before the
 * definition that uses it. apply drives a NodeToAtlasElement directly, one spec at a time.
 */
package org.apache.atlas.tools.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.model.typedef.AtlasBaseTypeDef;
import org.apache.atlas.model.typedef.AtlasBusinessMetadataDef;
import org.apache.atlas.model.typedef.AtlasEnumDef;
import org.apache.atlas.model.typedef.AtlasStructDef.AtlasAttributeDef;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.tools.models.Conversion.Spec;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.JsonUtils;
import org.apache.atlas.type.AtlasType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the export's namespaces (custom metadata: a name, a description and typed properties)
 * into Atlas business metadata definitions in the session's types definition: the namespace
 * specs map a namespace, the namespace-properties specs each property; an ENUM property gets an
 * enum definition of its values. The map names, for each namespace, the source types it applies
 * to, which become the Atlas types of the attributes' applicableEntityTypes.
 */
public class NamespaceConverter {
    private static final Logger LOG = LoggerFactory.getLogger(NamespaceConverter.class);

    private static final String FIELD_PROPERTIES      = "properties";
    private static final String FIELD_NAME            = "name";
    private static final String FIELD_TYPE            = "type";
    private static final String FIELD_VALUES          = "values";
    private static final String VAR_ENUM_TYPE_NAME    = "enumTypeName";
    private static final String OPTION_APPLICABLE     = "applicableEntityTypes";
    private static final String OPTION_MAX_STR_LENGTH = "maxStrLength";
    /**
     * Set as the maxStrLength option, which Atlas attribute options take as a string.
     */
    private static final String MAX_STR_LENGTH        = "1024";

    private final Session             session;
    private final Map<String, String> typeMap;
    private final NodeToAtlasElement  namespaceConverter;
    private final NodeToAtlasElement  propertiesConverter;

    /**
     * Namespace specs get a converter built here with no AtlasTypeFactory; property specs use the
     * converter the caller passes in.
     */
    public NamespaceConverter(Session session, Specs specs, Map<String, String> typeMap, NodeToAtlasElement propertiesConverter) {
        this.session             = session;
        this.typeMap             = typeMap;
        this.namespaceConverter  = new NodeToAtlasElement(session, specs, null);
        this.propertiesConverter = propertiesConverter;
    }

    @SuppressWarnings("unchecked")
    public void convert(MultiNodeContainer[] namespaces, MultiNodeContainer map) {
        AtlasTypesDef typesDef = session.getAtlasTypesDef();

        for (MultiNodeContainer namespace : namespaces) {
            // Spec output is a plain nested map, turned into AtlasBusinessMetadataDef through
            // JSON, so spec targets must match that class's JSON field names.
            AtlasBusinessMetadataDef businessMetadataDef = JsonUtils.fromLinkedHashMap(apply(namespaceConverter, new Entity(namespace.get())).get(), AtlasBusinessMetadataDef.class);
            // Computed once per namespace and shared by all its attributes; a map entry that is
            // not a list gives "[]".
            String                   applicableTypes     = AtlasType.toJson(getApplicableTypes(map.get((String) namespace.get(FIELD_NAME))));
            Object                   properties          = namespace.get(FIELD_PROPERTIES);

            // A namespace whose properties value is missing or not a list still gets a business
            // metadata definition, with no attributes.
            for (Map<String, Object> property : properties instanceof List ? (List<Map<String, Object>>) properties : Collections.<Map<String, Object>>emptyList()) {
                // A copy, so the enumTypeName added below does not end up in the property map that
                // the property specs read.
                Map<String, Object> variables = new HashMap<>(property);
                // The enum name joins the definition's name and the property name, e.g. "Finance"
                // and "region" give "Finance_region"; a null result adds no enum and sets no
                // variable.
                AtlasEnumDef        enumDef   = ConversionMethods.createNewEnumDef(businessMetadataDef.getName() + "_" + property.get(FIELD_NAME), property.get(FIELD_VALUES));

                if (enumDef != null) {
                    typesDef.getEnumDefs().add(enumDef);
                    variables.put(VAR_ENUM_TYPE_NAME, enumDef.getName());
                }

                AtlasAttributeDef attributeDef = JsonUtils.fromLinkedHashMap(apply(propertiesConverter, new Entity(property)).get(), AtlasAttributeDef.class);
                // The variables carry enumTypeName, so an enum property's type can resolve to that
                // enum definition's name; the spec-produced type is then overwritten by this one.
                String            typeName     = (String) ConversionMethods.toAtlasAttributeType((String) property.get(FIELD_TYPE), variables, VAR_ENUM_TYPE_NAME);

                attributeDef.setTypeName(typeName);
                attributeDef.setOption(OPTION_APPLICABLE, applicableTypes);
                // A substring test, so container types whose name includes "string", such as
                // "array<string>", also get the 1024 limit.
                if (typeName.contains(AtlasBaseTypeDef.ATLAS_TYPE_STRING)) {
                    attributeDef.setOption(OPTION_MAX_STR_LENGTH, MAX_STR_LENGTH);
                }
                businessMetadataDef.addAttribute(attributeDef);
            }

            typesDef.getBusinessMetadataDefs().add(businessMetadataDef);
            LOG.info("Namespace {}: {} attribute(s)", businessMetadataDef.getName(), businessMetadataDef.getAttributeDefs().size());
        }
    }

    /**
     * Maps source types one by one and drops unmapped ones, keeping each Atlas type once in
     * first-seen order: ["A","B","C"] with A→x, B→x and C unmapped gives ["x"]. Anything but a
     * list gives an empty list.
     */
    private List<String> getApplicableTypes(Object sourceTypes) {
        List<String> ret = new ArrayList<>();

        if (sourceTypes instanceof List) {
            for (Object sourceType : (List<?>) sourceTypes) {
                String atlasType = typeMap.get(String.valueOf(sourceType));

                if (atlasType != null && !ret.contains(atlasType)) {
                    ret.add(atlasType);
                }
            }
        }
        return ret;
    }

    /**
     * Runs every spec group except the "*" key, in the specs map's iteration order, computing and
     * assigning each spec in turn. Each call gets a new Entity, and variables are tied to element
     * identity, so var: values set for one namespace or property never reach the next.
     */
    private static MultiNodeContainer apply(NodeToAtlasElement converter, Entity incoming) {
        MultiNodeContainer ret = new MultiNodeContainer();

        for (Map.Entry<String, List<Spec>> entry : converter.specs.getSpecs().entrySet()) {
            if (!entry.getKey().equals("*")) {
                for (Spec spec : entry.getValue()) {
                    converter.assignValues(ret, spec, converter.getProcessedValue(incoming, spec));
                }
            }
        }
        return ret;
    }
}
