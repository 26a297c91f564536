package org.apache.atlas.client;

import org.apache.commons.lang.StringUtils;

/**
 * This class is used to create an {@link AtlasConfig} object.
 *
 */
public class AtlasConfigBuilder {
    private String fileName = null;

    public AtlasConfig build() {
        // Blank or null names, including whitespace only, fall back to the default file instead of
        // failing.
        if (StringUtils.isNotBlank(fileName)) {
            return new AtlasConfig(fileName);
        }
        return new AtlasConfig();
    }

    public AtlasConfigBuilder withPropertiesFile(String fileName) {
        this.fileName = fileName;
        return this;
    }
}
