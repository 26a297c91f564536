/*
 * Checks FilterUtils through a small subclass that sets its protected atlasProperties field. The
 * filter flag is off unless the property is set. The filter file is located by a directory
 * property and a name property and read into a lower-cased set, with duplicates that differ only
 * in case merged. A missing file yields an empty set.
 */
package org.apache.atlas.hive.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterUtilsTest {
    @TempDir
    File dir;

    /** The hook that uses FilterUtils hands it its settings, as the README's example does. */
    static class Hook extends FilterUtils {
        Hook(PropertiesConfiguration properties) {
            // FilterUtils reads its settings from this inherited field, so it must be set before
            // any getter is called.
            atlasProperties = properties;
        }
    }

    @Test
    void theFlagIsOffUnlessSet() {
        PropertiesConfiguration properties = new PropertiesConfiguration();

        assertFalse(new Hook(properties).getSourceFilterFlagEnabled());
        properties.setProperty(FilterUtils.HOOK_HIVE_FILTER_ENABLED_FLAG, "true");
        assertTrue(new Hook(properties).getSourceFilterFlagEnabled());
    }

    @Test
    void theFilterFileIsReadAsALowerCasedSet() throws Exception {
        // Three lines, two of which differ only in case, so the result should have two entries.
        Files.writeString(new File(dir, "sources.txt").toPath(), "Sales.Orders\nsales.orders\nHR.People\n");

        PropertiesConfiguration properties = new PropertiesConfiguration();
        properties.setProperty(FilterUtils.HOOK_HIVE_FILTER_FILE_LOCATION, dir.getPath());
        properties.setProperty(FilterUtils.HOOK_HIVE_FILTER_FILE_NAME, "sources.txt");

        assertEquals(Set.of("sales.orders", "hr.people"), new Hook(properties).getValidHiveEntityList(properties));
        properties.setProperty(FilterUtils.HOOK_HIVE_FILTER_FILE_NAME, "missing.txt");
        // A missing file gives an empty set instead of an exception.
        assertEquals(Set.of(), new Hook(properties).getValidHiveEntityList(properties));
    }
}
