/*
 * Keeps the lineage and structure relations between source entities, with instance-to-template
 * links, data-flow and control-flow edges kept in both directions, and parent-child links, all
 * held in maps from the session's backing store. Relations come in through add, which dispatches
 * by relation type to the addX methods, or arrive wholesale through load. The query methods then
 * lift edges to parent level or combine them across all instances of a template. containsInLineage
 * decides whether an entity's neighbours reach an incoming process type, using the
 * identity-to-guid and guid-to-type maps that loadMap fills from CSV.
 */
package org.apache.atlas.tools.converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;

import org.apache.atlas.tools.BackingStore.BackingStoreProvider;
import org.apache.atlas.tools.models.Relation;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.MapStoringList;
import org.apache.atlas.tools.utils.PropertiesUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationsRepository {
    private static final Logger LOG = LoggerFactory.getLogger(RelationsRepository.class);
    /**
     * Used by getParentsOfList: a neighbour whose recorded type is in this set is reported as
     * itself instead of being replaced by its parent.
     */
    private static final Set<String> TYPES_TO_NOT_SEEK_PARENTS = PropertiesUtils.getTypesInLineageDoNotSeekParent();
    /**
     * Used by containsInLineageList to decide whether a neighbour's type makes the entity part of
     * lineage.
     */
    private static final Set<String> TYPES_INCOMING_PROCESS = PropertiesUtils.getIncomingOperationTypes();

    private final BackingStoreProvider backingStoreProvider;
    private final Session session;

    /**
     * Maps an instance id to its template id; templateInstances holds the reverse, one template to
     * many instances, and addInstanceOf fills both.
     */
    private Map<String, String> instanceOf;

    /**
     * Input maps are keyed by target and list its sources; output maps are keyed by source and
     * list its targets, so each edge is stored from both ends.
     */
    private MapStoringList dataFlowInputs;
    private MapStoringList dataFlowOutputs;

    private MapStoringList controlFlowInputs;
    private MapStoringList controlFlowOutputs;

    /**
     * Maps a child to a single parent, while parentChild keeps the list of children per parent.
     */
    private Map<String, String> childParent;
    private MapStoringList parentChild;

    private MapStoringList templateInstances;
    /**
     * Together these two resolve an identity to a guid and then to a type name; loadMap fills them
     * from CSV.
     */
    private Map<String, String> identityGuidMap;
    private Map<String, String> guidTypeMap;
    private Map<String, String> guidQualifiedNameCreatedTime;
    private Map<String, String> order;

    public RelationsRepository(Session session) {
        if (session != null)
            session.setRelationsRepository(this);

        this.session = session;
        this.backingStoreProvider = session.getBackingStoreProvider();

        initCollections(session);
    }

    /**
     * guidQualifiedNameCreatedTime and order are always created. In bulk loading every other
     * collection stays null until load supplies it, so load must run before add, any lookup or
     * clear.
     */
    private void initCollections(Session session) {
        this.guidQualifiedNameCreatedTime = this.backingStoreProvider.createMap("guidQualifiedNameCreatedTime");
        this.order = this.backingStoreProvider.createMap("order");

        if (session != null && session.isBulkLoading())
            return;

        this.instanceOf = this.backingStoreProvider.createMap("instanceOf");

        this.dataFlowInputs = new MapStoringList(this.backingStoreProvider.createMap("dataFlowInputs"));
        this.dataFlowOutputs = new MapStoringList(this.backingStoreProvider.createMap("dataFlowOutputs"));

        this.controlFlowInputs = new MapStoringList(this.backingStoreProvider.createMap("controlFlowInputs"));
        this.controlFlowOutputs = new MapStoringList(this.backingStoreProvider.createMap("controlFlowOutputs"));

        this.childParent = this.backingStoreProvider.createMap("childParent");
        this.parentChild = new MapStoringList(this.backingStoreProvider.createMap("parentChild"));

        this.templateInstances = new MapStoringList(this.backingStoreProvider.createMap("templateInstances"));
        this.identityGuidMap = this.backingStoreProvider.createMap("identity-guid-map");
        this.guidTypeMap = this.backingStoreProvider.createMap("guid-type-map");
    }

    /**
     * Replaces the relation collections with the caller's instances rather than copying into them;
     * guidQualifiedNameCreatedTime and order keep their current maps.
     */
    public void load(ConcurrentMap<String, String> instanceOf,
                     MapStoringList dataFlowInputs,
                     MapStoringList dataFlowOutputs,
                     MapStoringList controlFlowInputs,
                     MapStoringList controlFlowOutputs,
                     ConcurrentMap<String, String> childParent,
                     MapStoringList parentChild,
                     MapStoringList templateInstances,
                     ConcurrentMap<String, String> identityGuidMap,
                     ConcurrentMap<String, String> guidTypeMap) {
        this.instanceOf = instanceOf;
        this.dataFlowInputs = dataFlowInputs;
        this.dataFlowOutputs = dataFlowOutputs;
        this.controlFlowInputs = controlFlowInputs;
        this.controlFlowOutputs = controlFlowOutputs;
        this.childParent = childParent;
        this.parentChild = parentChild;

        this.templateInstances = templateInstances;
        this.identityGuidMap = identityGuidMap;
        this.guidTypeMap = guidTypeMap;

        LOG.info("RelationsRepository: Load: Done!");
    }

    /**
     * A relation with an empty type, or a type other than the four handled here, is dropped
     * without error.
     */
    public void add(Relation relation) {
        if (StringUtils.isEmpty(relation.getType())) {
            return;
        }

        String type = relation.getType();
        if (type.equals("INSTANCE_OF")) {
            addInstanceOf(Relation.InstanceOf.getInstances(relation), Relation.InstanceOf.getTemplate(relation));
        } else if (type.equals("DATA_FLOW")) {
            addDataFlow(Relation.DataFlow.getTargets(relation), Relation.DataFlow.getSources(relation));
        } else if (type.equals("PARENT_CHILD")) {
            addParentChild(Relation.ParentChild.getChildren(relation), Relation.ParentChild.getParent(relation));
        } else if (type.equals("CONTROL_FLOW")) {
            addControlFlow(Relation.ControlFlow.getTargets(relation), Relation.ControlFlow.getSources(relation));
        }
    }

    /**
     * Each element of instanceIds is cast to String. If an instance is registered again, its new
     * template replaces the old one in instanceOf.
     */
    public void addInstanceOf(List instanceIds, String templateId) {
        for (Object id : instanceIds) {
            this.instanceOf.put((String) id, templateId);
        }
        this.templateInstances.addList(templateId, instanceIds);
    }

    public int getInstancesOfSize() {
        return this.instanceOf.size();
    }

    /**
     * Example: targets [t] and sources [s1, s2] add s1 and s2 under t in dataFlowInputs, and add t
     * under both s1 and s2 in dataFlowOutputs.
     */
    public void addDataFlow(List targets, List sources) {
        addElementsToMap(targets, this.dataFlowInputs, sources);
        addElementsToMap(sources, this.dataFlowOutputs, targets);
    }

    public void addControlFlow(List targets, List sources) {
        addElementsToMap(targets, this.controlFlowInputs, sources);
        addElementsToMap(sources, this.controlFlowOutputs, targets);
    }

    public int getDataFlowInputsSize() {
        return this.dataFlowInputs.size();
    }

    public int getDataFlowOutputsSize() {
        return this.dataFlowOutputs.size();
    }

    public int getControlFlowInputsSize() {
        return this.controlFlowInputs.size();
    }

    public int getControlFlowOutputsSize() {
        return this.controlFlowOutputs.size();
    }

    /**
     * A child registered under a second parent keeps only the latest parent in childParent, but
     * stays listed under both parents in parentChild.
     */
    public void addParentChild(List children, String parent) {
        for (Object id : children) {
            this.childParent.put((String) id, parent);
        }
        this.parentChild.addList(parent, children);
    }

    public int getChildParentSize() {
        return this.childParent.size();
    }

    public int getParentChildSize() {
        return this.parentChild.size();
    }

    public String getTemplateId(String id) {
        return this.instanceOf.get(id);
    }

    public List getInputs(String id) {
        return this.dataFlowInputs.get(id);
    }

    public List getOutputs(String id) {
        return this.dataFlowOutputs.get(id);
    }

    /**
     * Returns the parents of the data-flow and control-flow inputs of the children of id, which
     * gives lineage at parent level.
     */
    public List getInferredInputs(String id) {
        return getInferredList(id, this.dataFlowInputs, this.controlFlowInputs);
    }

    public List getInferredOutputs(String id) {
        return getInferredList(id, this.dataFlowOutputs, this.controlFlowOutputs);
    }

    /**
     * Returns the direct data-flow and control-flow neighbours of id, each replaced by its parent
     * where one is known.
     */
    public List getParentsOfInputs(String id) {
        return getParentsOfList(id, this.dataFlowInputs, this.controlFlowInputs);
    }

    public List getParentsOfOutputs(String id) {
        return getParentsOfList(id, this.dataFlowOutputs, this.controlFlowOutputs);
    }

    public List getAllTemplateInstanceInputs(String id) {
        return getAllTemplateInstanceList(id, this::getParentsOfInputs);
    }

    public List getAllTemplateInstanceOutputs(String id) {
        return getAllTemplateInstanceList(id, this::getParentsOfOutputs);
    }

    /**
     * Returns null if id is not a known template. Otherwise it unions fn over every instance of
     * the template, skips null results and removes duplicates, so the order of the result is not
     * defined.
     */
    public List getAllTemplateInstanceList(String id, Function<String, List> fn) {
        if (!this.templateInstances.containsKey(id)) {
            return null;
        }

        Set<String> ids = new HashSet<>();
        List tis = this.templateInstances.get(id);
        for (Object o : tis) {
            List cids = fn.apply((String) o);
            if (cids == null) {
                continue;
            }
            ids.addAll(cids);
        }

        return new ArrayList<>(ids);
    }

    /**
     * Returns null when id has no children. Example: parent P has children c1 and c2, c1 has input
     * x1, and childParent maps x1 to Q. The result is [Q], and neighbours that have no parent are
     * left out.
     */
    private List getInferredList(String id, MapStoringList... flowCollections) {
        List children = this.parentChild.get(id);
        if (children == null) {
            return null;
        }

        Set<String> parents = new HashSet<>();
        for (MapStoringList flowCollection : flowCollections) {
            for (Object cid : children) {
                List dataFlowOutputs = flowCollection.get((String) cid);
                if (CollectionUtils.isEmpty(dataFlowOutputs)) {
                    continue;
                }

                for (Object cidx : dataFlowOutputs) {
                    String parent = getParent((String) cidx);
                    if (StringUtils.isEmpty(parent)) {
                        continue;
                    }

                    parents.add(parent);
                }
            }
        }

        return new ArrayList<>(parents);
    }

    private List getParentsOfList(String id, MapStoringList... flowCollections) {
        Set<String> parents = new HashSet<>();
        for (MapStoringList flowCollection : flowCollections) {
            List list = flowCollection.get(id);
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }

            for (Object cidx : list) {
                // The guid is resolved from the neighbour's identity, and the value that
                // session.getOrder() holds for that guid is tested against
                // TYPES_TO_NOT_SEEK_PARENTS.
                String guid = ConversionMethods.getEntityGuid(session, (String) cidx);
                if (StringUtils.isNotEmpty(guid) && session.getOrder().containsKey(guid)) {
                    if (TYPES_TO_NOT_SEEK_PARENTS.contains(session.getOrder().get(guid))) {
                        parents.add((String) cidx);
                        continue;
                    }
                }

                // A neighbour with no childParent entry stands for itself, so top-level entities
                // still show up in the result.
                String parent = this.childParent.containsKey(cidx) ? getParent((String) cidx) : (String) cidx;
                if (StringUtils.isEmpty(parent)) {
                    continue;
                }

                parents.add(parent);
            }
        }

        return new ArrayList<>(parents);
    }

    public String getParent(String childId) {
        return this.childParent.get(childId);
    }

    public List<String> getChildren(String parentId) {
        return this.parentChild.get(parentId);
    }

    /**
     * Every entry key receives the whole list of elements; the elements are not paired with the
     * entries one to one.
     */
    private void addElementsToMap(List<String> entriesToBeAffected,
                                  MapStoringList map,
                                  List<String> elementsToBeAdded) {
        for (String entry : entriesToBeAffected) {
            String key = entry;
            map.addList(key, elementsToBeAdded);
        }
    }

    private void addElementToListWithinMap(Map<String, List> map,
                                           String key,
                                           List<String> elementsToBeAdded) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<>());
        }
        List<String> list = map.get(key);
        list.addAll(elementsToBeAdded);
        map.put(key, list);
    }

    /**
     * Checks control inputs, control outputs, data inputs and data outputs in that order and stops
     * at the first match. Any exception, such as a non-String element, is logged and the method
     * returns false.
     */
    public boolean containsInLineage(String id) {
        try {
            return (this.controlFlowInputs.containsKey(id) && CollectionUtils.isNotEmpty(this.controlFlowInputs.get(id)) && containsInLineageList(id, this.controlFlowInputs)) ||
                    (this.controlFlowOutputs.containsKey(id) && CollectionUtils.isNotEmpty(this.controlFlowOutputs.get(id)) && containsInLineageList(id, this.controlFlowOutputs)) ||
                    (this.dataFlowInputs.containsKey(id) && CollectionUtils.isNotEmpty(this.dataFlowInputs.get(id)) && containsInLineageList(id, this.dataFlowInputs)) ||
                    (this.dataFlowOutputs.containsKey(id) && CollectionUtils.isNotEmpty(this.dataFlowOutputs.get(id)) && containsInLineageList(id, this.dataFlowOutputs));
        } catch (Exception ex) {
            LOG.warn("containsInLineage: {}: Exception!", id, ex);
        }

        return false;
    }

    private boolean containsInLineageList(String identity, MapStoringList flowList) {
        if (!flowList.containsKey(identity)) {
            return false;
        }

        List list = flowList.get(identity);
        if (CollectionUtils.isEmpty(list)) {
            return false;
        }

        // Neighbours without a known guid or type are skipped. The first neighbour whose type is
        // known decides the result, and the neighbours after it are not examined.
        for (Object cid : list) {
            String id = (String) cid;
            if (!this.identityGuidMap.containsKey(id)) {
                continue;
            }

            String guid = this.identityGuidMap.get(id);
            if (StringUtils.isEmpty(guid)) {
                continue;
            }

            if (!this.guidTypeMap.containsKey(guid))
                continue;

            String type = this.guidTypeMap.get(guid);
            return TYPES_INCOMING_PROCESS.contains(type);
        }


        return false;
    }

    public void clear() {
        this.templateInstances.clear();
        this.parentChild.clear();
        this.childParent.clear();
        this.controlFlowOutputs.clear();
        this.controlFlowInputs.clear();
        this.dataFlowOutputs.clear();
        this.dataFlowInputs.clear();
        this.instanceOf.clear();
        this.identityGuidMap.clear();
        this.guidQualifiedNameCreatedTime.clear();
        this.order.clear();
    }

    /**
     * Any collection name other than "identity-guid-map" loads into guidTypeMap.
     */
    public void loadMap(String collectionName, InputStream inputStream) throws IOException {
        Map<String, String> map = collectionName.equals("identity-guid-map") ?
                this.identityGuidMap : this.guidTypeMap;

        parseCsv(inputStream, map);
    }

    private void parseCsv(InputStream inputStream, Map<String, String> map) throws IOException {
        CSVParser csvParser = new CSVParser(new InputStreamReader(inputStream), CSVFormat.DEFAULT);
        for (CSVRecord csvRecord : csvParser) {
            // Column 0 is the key and column 1 the value. A later row with the same key overwrites
            // the earlier one, and a row with only one column makes get(1) throw.
            map.put(csvRecord.get(0), csvRecord.get(1));
        }
    }

    public Map<String, String> getIdentityGuidMap() {
        return this.identityGuidMap;
    }

    public Map<String, String> getGuidQualifiedNameCreatedTime() {
        return this.guidQualifiedNameCreatedTime;
    }

    public Map<String, String> getOrder() {
        return this.order;
    }
}
