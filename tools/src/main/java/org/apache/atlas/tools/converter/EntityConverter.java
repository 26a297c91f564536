/*
 * Contract for turning parsed input entities and relations into Atlas entities, one at a time or
 * by streaming an input into an EntityRelationsWriter. It also exposes validation, type
 * definitions, an order set and a job summary.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.JobSummary;
import org.apache.atlas.tools.models.Relation;

public interface EntityConverter {
    void addSpecs(Specs specs);

    /**
     * Converter.convertFromJson treats a null return as a failed conversion and skips that entity.
     */
    List<AtlasEntity.AtlasEntityWithExtInfo> convert(Entity input) throws ConversionException;

    void convert(Relation r) throws ConversionException;

    void convert(InputStream is, EntityRelationsWriter w) throws IOException;

    boolean isValid(AtlasEntity.AtlasEntityWithExtInfo entity);

    String getTypesDef();

    Set<String> getOrder();

    void clearValidationErrors();

    boolean hasConverter(Entity e);

    JobSummary getJobSummary();
}
