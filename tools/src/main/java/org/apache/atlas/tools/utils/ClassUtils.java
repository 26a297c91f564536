/*
 * Creates an object from a class name by reflection and reshapes it as a MultiNodeContainer. It
 * serializes the instance to JSON and reads that JSON back into the container type. Lookup and
 * instantiation failures are logged and reported as null.
 */
package org.apache.atlas.tools.utils;

import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.type.AtlasType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassUtils {
    private static final Logger LOG = LoggerFactory.getLogger(ClassUtils.class);

    /**
     * The round trip through JSON means the container is filled from the instance's serialized
     * fields, not by reference.
     */
    public static MultiNodeContainer getObjectFromType(String className) {
        Object instance = createInstance(className);
        String entityJson = JsonUtils.to(instance);
        return AtlasType.fromJson(entityJson, MultiNodeContainer.class);
    }

    /**
     * Relies on a no-argument constructor being accessible; instantiation or access failures
     * return null.
     */
    public static Object createInstance(String className) {
        try {
            Class clazz = getClassFromString(className);
            return clazz.newInstance();
        } catch (InstantiationException e) {
            LOG.error("createInstance", e);
            return null;
        } catch (IllegalAccessException e) {
            LOG.error("createInstance", e);
            return null;
        }
    }

    /**
     * Returns null when the class is not on the classpath, after logging the name.
     */
    public static Class getClassFromString(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LOG.error(String.format("Class: %s: Not found!", className), e);
            return null;
        }
    }
}
