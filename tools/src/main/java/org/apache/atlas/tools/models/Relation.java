package org.apache.atlas.tools.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.atlas.tools.utils.JsonUtils;

/**
 * A relation of the export between two end points: {"identity":"7","type":"DATA_FLOW",
 * "ep1Ids":["1"],"ep2Ids":["2"]}. The end points' roles depend on the type (see the nested
 * helpers); their ids come padded, as the lookups pad them.
 */
public class Relation extends NameValuePairEntity {
    private static final String FIELD_EP1_IDS = "ep1Ids";
    private static final String FIELD_EP2_IDS = "ep2Ids";

    public Relation() {
        super();
    }

    public Relation(Map<String, Object> values) {
        super(values);
    }

    /** The padded ids of an end point, in a new mutable list; empty when absent. */
    private static List getIds(Relation relation, String field) {
        Object ids = relation.get(field);

        if (ids instanceof List) {
            return JsonUtils.getPaddedList((List) ids);
        }
        List ret = new ArrayList<>();

        if (ids != null) {
            ret.add(JsonUtils.getPaddedString(ids.toString()));
        }
        return ret;
    }

    private static String getFirstId(Relation relation, String field) {
        List ids = getIds(relation, field);

        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    /** INSTANCE_OF: end point 1 is the template (an operation), end point 2 its instances (executions). */
    public static class InstanceOf {
        public static String getTemplate(Relation relation) {
            return getFirstId(relation, FIELD_EP1_IDS);
        }

        public static List getInstances(Relation relation) {
            return getIds(relation, FIELD_EP2_IDS);
        }
    }

    /** PARENT_CHILD: end point 1 is the parent, end point 2 the children. */
    public static class ParentChild {
        public static String getParent(Relation relation) {
            return getFirstId(relation, FIELD_EP1_IDS);
        }

        public static List getChildren(Relation relation) {
            return getIds(relation, FIELD_EP2_IDS);
        }
    }

    /** DATA_FLOW: data flows from the sources (end point 1) to the targets (end point 2). */
    public static class DataFlow {
        public static List getSources(Relation relation) {
            return getIds(relation, FIELD_EP1_IDS);
        }

        public static List getTargets(Relation relation) {
            return getIds(relation, FIELD_EP2_IDS);
        }
    }

    /** CONTROL_FLOW: control passes from the sources (end point 1) to the targets (end point 2). */
    public static class ControlFlow {
        public static List getSources(Relation relation) {
            return getIds(relation, FIELD_EP1_IDS);
        }

        public static List getTargets(Relation relation) {
            return getIds(relation, FIELD_EP2_IDS);
        }
    }
}
