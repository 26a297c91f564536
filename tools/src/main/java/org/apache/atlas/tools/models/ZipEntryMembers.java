package org.apache.atlas.tools.models;

/**
 * The entries of an Atlas import zip besides entities.json, named as Atlas's import reads them
 * (the writer adds ".json").
 */
public enum ZipEntryMembers {
    ENTRY_ATLAS_TYPESDEF("atlas-typesdef"),
    ENTRY_ATLAS_EXPORT_ORDER("atlas-export-order"),
    ENTRY_ATLAS_EXPORT_INFO("atlas-export-info");

    private final String name;

    ZipEntryMembers(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
