/*
 * Answers Atlas REST reads (entities, searches, lineage, export and purge) from the EntityStore.
 * Searches scan all stored entities with predicates built from the request, and each result is
 * paged and returned as entity headers.
 */
package org.apache.atlas.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.discovery.SearchParameters;
import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.atlas.model.impexp.AtlasExportResult;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.EntityMutationResponse;
import org.apache.atlas.model.instance.EntityMutations;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.atlas.model.typedef.AtlasTypesDef;
import org.apache.atlas.type.AtlasType;

/**
 * Part of the Atlas server stand-in (stubs/): the read side over the {@link EntityStore}, as
 * Atlas's REST API answers it: entities with their referred entities, searches (basic, faceted,
 * attribute, full text, relationship and the DSL forms {@code [from] <type> [where <attr>[.<attr>]
 * =|!=|like '<value>' [and ...]] [limit n] [offset n]}), lineage over process inputs and outputs,
 * export to a zip, and purge of DELETED entities. Every answer is computed from the store.
 */
public class EntityQueries {
    /**
     * Accepts only a type name, where conditions joined by "and", limit and offset, and any other
     * query throws IllegalArgumentException; the DSL in Atlas also has select, orderby, groupby,
     * or and more.
     */
    private static final Pattern DSL       = Pattern.compile("^(?:from\\s+)?(\\w+)(?:\\s+where\\s+(.+?))?(?:\\s+limit\\s+(\\d+))?(?:\\s+offset\\s+(\\d+))?\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("^\\s*([\\w.]+)\\s*(=|!=|like)\\s*['\"](.*)['\"]\\s*$", Pattern.CASE_INSENSITIVE);

    private final EntityStore store;

    public EntityQueries(EntityStore store) {
        this.store = store;
    }

    /** The entity with the stored entities its attributes refer to, as Atlas's referredEntities. */
    public AtlasEntity.AtlasEntityWithExtInfo withExtInfo(AtlasEntity entity) {
        AtlasEntity.AtlasEntityWithExtInfo ret = new AtlasEntity.AtlasEntityWithExtInfo(entity);

        for (AtlasEntity referred : referred(entity)) {
            ret.addReferredEntity(referred);
        }
        return ret;
    }

    public AtlasEntity.AtlasEntitiesWithExtInfo withExtInfo(List<AtlasEntity> entities) {
        AtlasEntity.AtlasEntitiesWithExtInfo ret = new AtlasEntity.AtlasEntitiesWithExtInfo();

        for (AtlasEntity entity : entities) {
            ret.addEntity(entity);
            referred(entity).forEach(ret::addReferredEntity);
        }
        return ret;
    }

    public AtlasSearchResult dsl(String typeName, String query, Integer limit, Integer offset) {
        String text = query == null ? "" : query.trim();

        if (typeName != null && !text.toLowerCase().startsWith(typeName.toLowerCase()) && !text.toLowerCase().startsWith("from")) {
            text = (typeName + " " + text).trim();
        }

        Matcher matcher = DSL.matcher(text);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported DSL query: " + query);
        }

        Predicate<AtlasEntity> filter = ofType(matcher.group(1));

        if (matcher.group(2) != null) {
            for (String condition : matcher.group(2).split("(?i)\\s+and\\s+")) {
                filter = filter.and(condition(condition));
            }
        }

        int queryLimit  = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : Integer.MAX_VALUE;
        int queryOffset = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;
        List<AtlasEntity> found = page(select(filter), queryOffset, queryLimit);

        return result(query, AtlasSearchResult.AtlasQueryType.DSL, page(found, offset, limit));
    }

    public AtlasSearchResult basic(SearchParameters parameters) {
        Predicate<AtlasEntity> filter = parameters.getTypeName() == null ? e -> true : ofType(parameters.getTypeName());

        if (parameters.getExcludeDeletedEntities()) {
            filter = filter.and(e -> e.getStatus() != AtlasEntity.Status.DELETED);
        }
        if (parameters.getQuery() != null && !parameters.getQuery().equals("*")) {
            filter = filter.and(containsText(parameters.getQuery()));
        }
        if (parameters.getEntityFilters() != null) {
            filter = filter.and(criteria(parameters.getEntityFilters()));
        }
        return result(parameters.getQuery(), AtlasSearchResult.AtlasQueryType.BASIC,
                      page(select(filter), parameters.getOffset(), parameters.getLimit() > 0 ? parameters.getLimit() : null));
    }

    public AtlasSearchResult attribute(String typeName, String attrName, String prefix, Integer limit, Integer offset) {
        Predicate<AtlasEntity> filter = ofType(typeName).and(e -> String.valueOf(e.getAttribute(attrName)).startsWith(prefix == null ? "" : prefix));

        return result(prefix, AtlasSearchResult.AtlasQueryType.ATTRIBUTE, page(select(filter), offset, limit));
    }

    public AtlasSearchResult fullText(String query, boolean excludeDeleted, Integer limit, Integer offset) {
        Predicate<AtlasEntity> filter = containsText(query);

        if (excludeDeleted) {
            filter = filter.and(e -> e.getStatus() != AtlasEntity.Status.DELETED);
        }
        return result(query, AtlasSearchResult.AtlasQueryType.FULL_TEXT, page(select(filter), offset, limit));
    }

    /** The entities that the entity's attribute or relationship attribute named relation refers to. */
    public AtlasSearchResult relationship(String guid, String relation, String sortBy, String sortOrder, boolean excludeDeleted, Integer limit, Integer offset) {
        AtlasEntity       entity  = store.getByGuid(guid);
        List<AtlasEntity> related = new ArrayList<>();

        if (entity != null) {
            Object value = entity.getRelationshipAttributes() != null && entity.getRelationshipAttributes().containsKey(relation)
                           ? entity.getRelationshipAttribute(relation) : entity.getAttribute(relation);

            for (String relatedGuid : guids(value)) {
                AtlasEntity e = store.getByGuid(relatedGuid);

                if (e != null && !(excludeDeleted && e.getStatus() == AtlasEntity.Status.DELETED)) {
                    related.add(e);
                }
            }
        }
        if (sortBy != null) {
            Comparator<AtlasEntity> order = Comparator.comparing(e -> String.valueOf(e.getAttribute(sortBy)));

            related.sort("DESCENDING".equalsIgnoreCase(sortOrder) ? order.reversed() : order);
        }
        return result(relation, AtlasSearchResult.AtlasQueryType.RELATIONSHIP, page(related, offset, limit));
    }

    /**
     * Lineage over processes (entities with inputs or outputs): from a data set through the
     * processes that read it (OUTPUT) or wrote it (INPUT), up to depth data-set hops.
     */
    public AtlasLineageInfo lineage(String guid, AtlasLineageInfo.LineageDirection direction, int depth) {
        Map<String, AtlasEntityHeader>        entities  = new LinkedHashMap<>();
        Set<AtlasLineageInfo.LineageRelation> relations = new LinkedHashSet<>();
        AtlasEntity                           base      = store.getByGuid(guid);

        if (base != null) {
            entities.put(guid, header(base));
            if (direction != AtlasLineageInfo.LineageDirection.OUTPUT) {
                walk(guid, "outputs", "inputs", depth, entities, relations);
            }
            if (direction != AtlasLineageInfo.LineageDirection.INPUT) {
                walk(guid, "inputs", "outputs", depth, entities, relations);
            }
        }
        return new AtlasLineageInfo(guid, entities, relations, direction, depth);
    }

    private void walk(String dataSet, String nearSide, String farSide, int depth, Map<String, AtlasEntityHeader> entities, Set<AtlasLineageInfo.LineageRelation> relations) {
        if (depth < 1) {
            return;
        }
        for (AtlasEntity process : select(e -> guids(reference(e, nearSide)).contains(dataSet))) {
            entities.put(process.getGuid(), header(process));
            relations.add(nearSide.equals("inputs") ? relation(dataSet, process.getGuid()) : relation(process.getGuid(), dataSet));

            for (String other : guids(reference(process, farSide))) {
                AtlasEntity otherEntity = store.getByGuid(other);

                if (otherEntity != null) {
                    boolean seen = entities.containsKey(other);

                    entities.put(other, header(otherEntity));
                    relations.add(nearSide.equals("inputs") ? relation(process.getGuid(), other) : relation(other, process.getGuid()));
                    if (!seen) {
                        walk(other, nearSide, farSide, depth - 1, entities, relations);
                    }
                }
            }
        }
    }

    /**
     * A zip as Atlas's export writes it: an entry per entity (guid.json), the export order, the
     * export info and the types. FULL and CONNECTED exports take the entities the items refer to,
     * transitively.
     */
    public byte[] export(AtlasExportRequest request) throws IOException {
        Set<String>   guids = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        boolean       full  = !AtlasExportRequest.FETCH_TYPE_INCREMENTAL.equalsIgnoreCase(String.valueOf(request.getOptions().get(AtlasExportRequest.OPTION_FETCH_TYPE)));

        for (AtlasObjectId item : request.getItemsToExport()) {
            AtlasEntity entity = store.find(item);

            if (entity != null) {
                queue.add(entity.getGuid());
            }
        }
        while (!queue.isEmpty()) {
            String guid = queue.poll();

            if (guids.add(guid) && full) {
                referred(store.getByGuid(guid)).forEach(e -> queue.add(e.getGuid()));
            }
        }

        // The user, client address, host name and zero duration are fixed values, whereas Atlas
        // records those of the actual export request.
        AtlasExportResult info = new AtlasExportResult(request, "admin", "127.0.0.1", "localhost", System.currentTimeMillis(), 0L);

        info.setOperationStatus(AtlasExportResult.OperationStatus.SUCCESS);
        info.getMetrics().put("entity:withExtInfo", guids.size());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String guid : guids) {
                entry(zip, guid + ".json", AtlasType.toJson(withExtInfo(store.getByGuid(guid))));
            }
            // The types entry is always an empty AtlasTypesDef, whereas Atlas writes the
            // definitions of the exported entities' types.
            entry(zip, "atlas-typesdef.json", AtlasType.toJson(new AtlasTypesDef()));
            entry(zip, "atlas-export-order.json", AtlasType.toJson(new ArrayList<>(guids)));
            entry(zip, "atlas-export-info.json", AtlasType.toJson(info));
        }
        return bytes.toByteArray();
    }

    /** Removes the given entities that are DELETED; the others stay. */
    public EntityMutationResponse purge(Collection<String> guids) {
        EntityMutationResponse ret = new EntityMutationResponse();

        for (String guid : guids) {
            AtlasEntity entity = store.getByGuid(guid);

            if (entity != null && entity.getStatus() == AtlasEntity.Status.DELETED) {
                store.remove(guid);
                ret.addEntity(EntityMutations.EntityOperation.PURGE, header(entity));
            }
        }
        return ret;
    }

    private static void entry(ZipOutputStream zip, String name, String json) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private List<AtlasEntity> select(Predicate<AtlasEntity> filter) {
        return store.all().stream().filter(filter).collect(Collectors.toList());
    }

    private static Predicate<AtlasEntity> ofType(String typeName) {
        // The type name must match exactly because the stub keeps no type system; searches in
        // Atlas also return entities of subtypes.
        return e -> e.getTypeName().equals(typeName);
    }

    private Predicate<AtlasEntity> condition(String text) {
        Matcher matcher = CONDITION.matcher(text);

        if (!matcher.matches()) {
            throw new IllegalArgumentException("Unsupported DSL condition: " + text);
        }

        String  path     = matcher.group(1);
        String  operator = matcher.group(2).toLowerCase();
        String  value    = matcher.group(3);
        Pattern like     = Pattern.compile(Pattern.quote(value).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));

        return e -> {
            String actual = String.valueOf(path(e, path));

            switch (operator) {
                case "=":
                    return actual.equals(value);
                case "!=":
                    return !actual.equals(value);
                default:
                    return like.matcher(actual).matches();
            }
        };
    }

    /** An attribute, __state or __guid; "a.b" follows the reference a to the entity it names. */
    private Object path(AtlasEntity entity, String path) {
        int    dot  = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);

        if (entity == null) {
            return null;
        }
        if (name.equals("__state")) {
            return entity.getStatus();
        }
        if (name.equals("__guid")) {
            return entity.getGuid();
        }

        Object value = reference(entity, name);

        if (dot < 0) {
            return value;
        }

        List<String> referred = guids(value);

        return referred.isEmpty() ? null : path(store.getByGuid(referred.get(0)), path.substring(dot + 1));
    }

    private Predicate<AtlasEntity> criteria(SearchParameters.FilterCriteria criteria) {
        if (criteria.getCriterion() != null && !criteria.getCriterion().isEmpty()) {
            Predicate<AtlasEntity> ret = null;

            for (SearchParameters.FilterCriteria each : criteria.getCriterion()) {
                Predicate<AtlasEntity> next = criteria(each);

                ret = ret == null ? next : criteria.getCondition() == SearchParameters.FilterCriteria.Condition.OR ? ret.or(next) : ret.and(next);
            }
            return ret;
        }

        String name  = criteria.getAttributeName();
        String value = criteria.getAttributeValue();

        return e -> {
            String actual = String.valueOf(path(e, name));

            switch (criteria.getOperator()) {
                case EQ:          return actual.equals(value);
                case NEQ:         return !actual.equals(value);
                case STARTS_WITH: return actual.startsWith(value);
                case ENDS_WITH:   return actual.endsWith(value);
                case CONTAINS:    return actual.contains(value);
                // Only these five operators are handled here; the other operators that Atlas's
                // basic search supports, such as LT, GT or IS_NULL, throw.
                default:          throw new IllegalArgumentException("Unsupported operator " + criteria.getOperator());
            }
        };
    }

    private static Predicate<AtlasEntity> containsText(String query) {
        String text = query == null ? "" : query.replace("*", "").toLowerCase();

        // Stands in for Atlas's index-backed full-text matching with a case-insensitive substring
        // test over string attribute values, after removing stars from the query.
        return e -> e.getAttributes().values().stream().anyMatch(v -> v instanceof String && ((String) v).toLowerCase().contains(text));
    }

    private static Object reference(AtlasEntity entity, String name) {
        Object value = entity.getAttribute(name);

        return value == null && entity.getRelationshipAttributes() != null ? entity.getRelationshipAttribute(name) : value;
    }

    /** The guids an object id, or a list of them, names. */
    private static List<String> guids(Object value) {
        List<String> ret = new ArrayList<>();

        if (value instanceof Map && ((Map<?, ?>) value).get("guid") != null) {
            ret.add(String.valueOf(((Map<?, ?>) value).get("guid")));
        } else if (value instanceof AtlasObjectId && ((AtlasObjectId) value).getGuid() != null) {
            ret.add(((AtlasObjectId) value).getGuid());
        } else if (value instanceof Collection) {
            ((Collection<?>) value).forEach(v -> ret.addAll(guids(v)));
        }
        return ret;
    }

    private List<AtlasEntity> referred(AtlasEntity entity) {
        Set<String> guids = new LinkedHashSet<>();

        entity.getAttributes().values().forEach(v -> guids.addAll(guids(v)));
        if (entity.getRelationshipAttributes() != null) {
            entity.getRelationshipAttributes().values().forEach(v -> guids.addAll(guids(v)));
        }
        guids.remove(entity.getGuid());
        return guids.stream().map(store::getByGuid).filter(e -> e != null).collect(Collectors.toList());
    }

    private static AtlasEntityHeader header(AtlasEntity entity) {
        // The header copies every attribute of the entity, while Atlas's headers carry only a
        // selected few.
        AtlasEntityHeader ret  = new AtlasEntityHeader(entity.getTypeName(), entity.getGuid(), new HashMap<>(entity.getAttributes()));
        Object            name = entity.getAttribute("name");

        ret.setStatus(entity.getStatus());
        ret.setDisplayText(String.valueOf(name != null ? name : entity.getAttribute(EntityStore.QUALIFIED_NAME)));
        return ret;
    }

    private static AtlasLineageInfo.LineageRelation relation(String from, String to) {
        // The relationship id is always null, unlike Atlas, which fills it in for each lineage
        // relation.
        return new AtlasLineageInfo.LineageRelation(from, to, null);
    }

    private static <T> List<T> page(List<T> list, Integer offset, Integer limit) {
        int from = Math.min(offset == null ? 0 : offset, list.size());
        int to   = limit == null ? list.size() : (int) Math.min((long) from + limit, list.size());

        return new ArrayList<>(list.subList(from, to));
    }

    private static AtlasSearchResult result(String query, AtlasSearchResult.AtlasQueryType type, List<AtlasEntity> entities) {
        AtlasSearchResult ret = new AtlasSearchResult(query, type);

        ret.setEntities(entities.stream().map(EntityQueries::header).collect(Collectors.toList()));
        return ret;
    }
}
