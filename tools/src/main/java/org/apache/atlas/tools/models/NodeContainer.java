/*
 * Binds an export's "entities" array to a list of Entity. The list starts empty, so a missing key
 * gives no entities.
 */
package org.apache.atlas.tools.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The entities part of an export: {"entities":[...]}.
 */
public class NodeContainer {
    private List<Entity> entities = new ArrayList<>();

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntities(List<Entity> entities) {
        this.entities = entities;
    }
}
