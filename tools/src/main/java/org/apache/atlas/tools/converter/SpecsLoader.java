/*
 * Builds the namespace and entity converters from JSON conversion specs. Each spec is read from a
 * bundled resource and, if a same-named file exists under the session's working directory, that
 * file is merged on top of it. Specs listed in a spec's requires list are merged in first, which
 * gives a simple inheritance. The spec index, the writing order and the Atlas types definition are
 * whole-file overrides instead, so a file in the working directory replaces the bundled one
 * entirely.
 */
package org.apache.atlas.tools.converter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.JsonUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpecsLoader {
    private static final Logger LOG = LoggerFactory.getLogger(SpecsLoader.class);

    /**
     * Loads the types definition into the session before building the type map, so createAllSpecs
     * finds it already set and does not load it a second time.
     */
    public NamespaceConverter createNamespaceConverter(Session session) {
        String currentWorkingDirectory = session.getCurrentWorkingDirectory();
        Specs specs = createSpecs(currentWorkingDirectory, "namespace");
        Specs specsProperties = createSpecs(currentWorkingDirectory, "namespace-properties");

        session.setAtlasTypesDef(getAtlasTypesDef(currentWorkingDirectory));

        Map<String, String> typeMap = getSourceTypeToAtlasTypeMap(session);

        return new NamespaceConverter(session, specs, typeMap,
                new NodeToAtlasElement(session, specsProperties, null));
    }

    /**
     * Keys are source types in spec-index order, and the first spec for a given source type
     * decides its Atlas type.
     */
    private Map<String, String> getSourceTypeToAtlasTypeMap(Session session) {
        Map<String, String> typeMap = new LinkedHashMap<>();
        Specs[] allSpecs = createAllSpecs(session);
        for (Specs sp : allSpecs) {
            String key = sp.getSourceTypeOnly();
            if (!typeMap.containsKey(key)) {
                typeMap.put(key, sp.getAtlasType());
            }
        }

        return typeMap;
    }

    public EntityConverter createEntityConverter(Session session) {
        Specs[] allSpecs = createAllSpecs(session);

        NodesToAtlasElementConverter entityConverter = new NodesToAtlasElementConverter(session, session.getAtlasTypesDef());
        for (Specs specs : allSpecs) {
            entityConverter.addSpecs(specs);
        }

        return entityConverter;
    }

    private String[] getSpecIndex(String currentWorkingDirectory) {
        return getObjectFromJsonViaOverride(currentWorkingDirectory, Constants.SPECS_DIRECTORY_NAME, Constants.SPEC_INDEX + Constants.EXT_JSON, String[].class);
    }

    /**
     * An empty or missing index stops the conversion with an exception, because no converter could
     * be built without specs.
     */
    private Specs[] createAllSpecs(Session session) {
        String currentWorkingDirectory = session.getCurrentWorkingDirectory();

        String[] specFiles = getSpecIndex(currentWorkingDirectory);
        if (ArrayUtils.isEmpty(specFiles))
            throw new RuntimeException(String.format("'%s' is empty!", Constants.SPEC_INDEX));

        if (session.getAtlasTypesDef() == null) {
            session.setAtlasTypesDef(getAtlasTypesDef(currentWorkingDirectory));
        }

        Specs[] specsAll = new Specs[specFiles.length];
        for (int i = 0; i < specFiles.length; i++) {
            String specFile = specFiles[i];

            specsAll[i] = createSpecs(currentWorkingDirectory, specFile);
        }

        return specsAll;
    }

    /**
     * Required specs are merged in the order they are listed, then the spec itself is merged over
     * them. The scalar fields are copied from the spec afterwards, so they come from the spec and
     * not from any required spec.
     */
    public Specs createSpecs(String currentWorkingDirectory, String specFile) {
        Specs specsParent = new Specs();

        Specs specs = getSpecFromFile(currentWorkingDirectory, specFile);
        if (specs == null) {
            throw new RuntimeException("Error loading spec file: " + specFile);
        }

        if (specs.requires()) {
            for (String s : specs.getRequires()) {
                specsParent.merge(getSpecFromFile(currentWorkingDirectory, s));
            }
        }

        specsParent.merge(specs);
        specsParent.setAtlasType(specs.getAtlasType());
        specsParent.setSourceType(specs.getSourceType());
        specsParent.setShouldCombineEntities(specs.getShouldCombineEntities());
        specsParent.setTypeMap(specs.getTypeMap());

        return specsParent;
    }

    public static String[] getWritingOrder(Session session) {
        return getObjectFromJsonViaOverride(session.getCurrentWorkingDirectory(), Constants.SPECS_DIRECTORY_NAME, Constants.ENTITY_TYPE_WRITING_ORDER + Constants.EXT_JSON, String[].class);
    }

    private static AtlasTypesDef getAtlasTypesDef(String currentWorkingDirectory) {
        return getObjectFromJsonViaOverride(currentWorkingDirectory, "", Constants.ATLAS_TYPES_DEF_JSON + Constants.EXT_JSON, AtlasTypesDef.class);
    }

    /**
     * The customization is merged over the bundled spec, so its values are applied on top. A
     * customization file that fails to parse is logged, and the bundled spec alone is returned.
     */
    private Specs getSpecFromFile(String currentWorkingDirectory, String specFile) {
        String defaultPath = Constants.SPECS_DIRECTORY_NAME + specFile + Constants.EXT_JSON;
        String customizedPath = getCustomizedPath(currentWorkingDirectory, defaultPath);

        Specs fromResource = JsonUtils.fromResourceFileWithExt(defaultPath, Specs.class);
        if (FileUtils.getFile(customizedPath).exists()) {
            Specs customized = JsonUtils.fromLib(customizedPath, Specs.class);
            if (customized != null) {
                // A spec with no bundled resource is taken as it is
                if (fromResource == null) {
                    fromResource = customized;
                } else {
                    fromResource.merge(customized);
                }
                LOG.info(String.format("Customizations loaded from: %s", customizedPath));
            } else {
                LOG.error(String.format("Customizations could not be loaded from: %s.", customizedPath));
            }
        }

        return fromResource;
    }

    /**
     * Unlike spec files, an existing customization replaces the bundled file entirely. If it fails
     * to parse, the method returns null without falling back to the bundled resource.
     */
    private static <T> T getObjectFromJsonViaOverride(String currentWorkingDirectory, String subDir, String fileName, Class<T> clazz) {
        String defaultPath = subDir + fileName;
        String customizedPath = getCustomizedPath(currentWorkingDirectory, defaultPath);

        if (FileUtils.getFile(customizedPath).exists()) {
            T o = JsonUtils.fromLib(customizedPath, clazz);
            if (o == null) {
                LOG.info(String.format("Customizations could not be loaded from: %s", customizedPath));
                return null;
            }

            LOG.info(String.format("Customizations loaded from: %s", customizedPath));
            return o;
        }

        return JsonUtils.fromResourceFileWithExt(defaultPath, clazz);
    }

    /**
     * Example: working directory "/work" with defaultPath "a/b.json" gives "/work/a/b.json".
     */
    private static String getCustomizedPath(String currentWorkingDirectory, String defaultPath) {
        return currentWorkingDirectory + "/" + defaultPath;
    }
}
