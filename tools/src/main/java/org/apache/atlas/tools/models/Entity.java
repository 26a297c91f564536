package org.apache.atlas.tools.models;

import java.util.Map;

/**
 * An entity of the export, such as {"identity":"12","internalType":"hv_table","type":"TABLE",...}.
 */
public class Entity extends NameValuePairEntity {
    public Entity() {
        super();
    }

    public Entity(Map<String, Object> values) {
        super(values);
    }
}
