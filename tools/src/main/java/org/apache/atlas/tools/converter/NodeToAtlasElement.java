/*
 * A caller pairs getProcessedValue and assignValues for each spec of an element, as
 * NamespaceConverter.apply does. The first computes a value from the spec's sources and method
 * chain; the second writes it at a path of a MultiNodeContainer, or into variables. Variables live
 * in a thread-local map bound to the element last processed on that thread. A new element clears
 * them and seeds clusterName, so a var: spec is seen by later specs of the same element. Methods
 * are found by name and parameter count through reflection, and their arguments are coerced to the
 * declared String or String[] types.
 */
package org.apache.atlas.tools.converter;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.tools.models.Conversion.Method;
import org.apache.atlas.tools.models.Conversion.Spec;
import org.apache.atlas.tools.models.Conversion.Specs;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.commons.lang.StringUtils;

/**
 * Applies specs to an incoming element. A spec's source ("from") is a field of the element, a
 * constant ('text), a variable ($name; clusterName is always there), or several of these joined
 * by commas (a list). Its methods, static methods of ConversionMethods or
 * ProcessQualifiedNameGenerator called by name in turn, take params: $value (the value so far),
 * $session, $vars (the variables), $name (a variable), @field (a field of the element) or a
 * literal ('text or text); with no params the value alone. A chain stops at a null. A method
 * whose value parameter is a String, given a list, is applied to each element. The target ("to") is a dotted path in the
 * result (attributes.x, a sub-attribute a.b.c, or typeName, guid, status...), rel.x for a
 * relationship attribute, var:name for a variable of the element being converted, a path ending
 * in "." takes the source field's name, and a "+" appends to a list. A typeName value is mapped
 * through the specs' type map when it has one.
 */
public class NodeToAtlasElement {
    /**
     * Searched in this order, so a ConversionMethods method shadows a
     * ProcessQualifiedNameGenerator method with the same name and parameter count.
     */
    private static final Class<?>[] METHOD_CLASSES          = {ConversionMethods.class, ProcessQualifiedNameGenerator.class};
    private static final String     FROM_CONSTANT           = "'";
    private static final String     FROM_VARIABLE           = "$";
    private static final String     PARAM_VALUE             = "$value";
    private static final String     PARAM_SESSION           = "$session";
    private static final String     PARAM_VARIABLES         = "$vars";
    private static final String     PARAM_FIELD             = "@";
    private static final String     VARIABLE_CLUSTER_NAME   = "clusterName";
    private static final String     TO_TYPE_NAME            = "typeName";
    private static final String     REL_PREFIX              = "rel.";
    /**
     * "rel.owner" is rewritten to "relationshipAttributes.owner".
     */
    private static final String     RELATIONSHIP_ATTRIBUTES = "relationshipAttributes.";

    protected final Session          session;
    protected final Specs            specs;
    protected final AtlasTypeFactory atlasTypeFactory;

    /** The element being converted on this thread and its variables: one instance serves all workers. */
    private final ThreadLocal<Object>              currentElement   = new ThreadLocal<>();
    /**
     * Each thread gets its own map, so workers sharing this instance never see each other's
     * variables.
     */
    private final ThreadLocal<Map<String, Object>> currentVariables = ThreadLocal.withInitial(HashMap::new);

    public NodeToAtlasElement(Session session, Specs specs, AtlasTypeFactory atlasTypeFactory) {
        this.session          = session;
        this.specs            = specs;
        this.atlasTypeFactory = atlasTypeFactory;
    }

    public boolean shouldCombineConvertedEntities() {
        return specs.getShouldCombineEntities();
    }

    public Object getProcessedValue(Entity incoming, Spec spec) {
        Map<String, Object> variables = variablesOf(incoming);
        Object              value     = sourceValue(incoming, spec, variables);

        if (spec.getMethods() != null) {
            // The first method always runs, even on a null source value; after that a null ends
            // the chain: with [a, b, c], if a returns null then b and c are skipped and the result
            // is null.
            for (int i = 0; i < spec.getMethods().length && (i == 0 || value != null); i++) {
                value = invoke(spec.getMethods()[i], value, incoming, variables);
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public void assignValues(MultiNodeContainer mnc, Spec spec, Object value) {
        // Writes into the variables of the element this thread last passed to getProcessedValue,
        // and nothing into mnc, so it must follow getProcessedValue for the same element.
        if (spec.isVar()) {
            currentVariables.get().put(spec.getVarName(), value);
            return;
        }

        String path = spec.isRel() ? RELATIONSHIP_ATTRIBUTES + StringUtils.substringAfter(spec.getTo(), REL_PREFIX) : spec.getTo();

        // A target of "attributes." with from "description" becomes "attributes.description".
        if (path.endsWith(".")) {
            path = path + spec.getFrom();
        }
        // Only an exact "typeName" path is mapped, and only when the value's string form is a key;
        // other values pass unchanged.
        if (path.equals(TO_TYPE_NAME) && specs.getTypeMap() != null && specs.getTypeMap().containsKey(String.valueOf(value))) {
            value = specs.getTypeMap().get(String.valueOf(value));
        }
        // Merges into the list already at the path: ["a"] plus ["b","c"] gives ["a","b","c"]. A
        // null value leaves the list as it is, but the path is still set, possibly to an empty
        // list, and a non-list value already there is replaced.
        if (spec.isAppend()) {
            Object current = valueAt(mnc, path);
            List<Object> list = current instanceof List ? (List<Object>) current : new ArrayList<>();

            if (value instanceof Collection) {
                list.addAll((Collection<Object>) value);
            } else if (value != null) {
                list.add(value);
            }
            value = list;
        }
        mnc.setValue(path, value);
    }

    private Map<String, Object> variablesOf(Object element) {
        // Compared by identity, so a fresh Entity object always resets the variables even if its
        // content matches the previous one.
        if (currentElement.get() != element) {
            currentElement.set(element);
            currentVariables.get().clear();
            currentVariables.get().put(VARIABLE_CLUSTER_NAME, session.getClusterName());
        }
        return currentVariables.get();
    }

    private Object sourceValue(Entity incoming, Spec spec, Map<String, Object> variables) {
        List<String> froms = spec.getFromList();

        // One source gives its value as is; several give a list in source order, keeping nulls,
        // e.g. a field plus 'x gives [fieldValue, "x"].
        if (froms.size() == 1) {
            return single(incoming, froms.get(0), variables);
        }

        List<Object> ret = new ArrayList<>();

        for (String from : froms) {
            ret.add(single(incoming, from, variables));
        }
        return ret;
    }

    private static Object single(Entity incoming, String from, Map<String, Object> variables) {
        // "'abc" gives "abc", "$x" looks up variable x, and anything else names a field of the
        // element.
        if (from.startsWith(FROM_CONSTANT)) {
            return from.substring(FROM_CONSTANT.length());
        }
        if (from.startsWith(FROM_VARIABLE)) {
            return variables.get(from.substring(FROM_VARIABLE.length()));
        }
        return incoming.get(from);
    }

    private Object invoke(Method method, Object value, Entity incoming, Map<String, Object> variables) {
        // With no params the method is called with the value alone, so it must take exactly one
        // parameter.
        String[]               params = method.getParams() == null ? new String[] {PARAM_VALUE} : method.getParams();
        java.lang.reflect.Method target = find(method.getName(), params.length);
        Class<?>[]             types  = target.getParameterTypes();
        int                    valueAt = -1;
        Object[]               args   = new Object[params.length];

        for (int i = 0; i < params.length; i++) {
            String param = params[i];

            // $value, $session and $vars are matched before the general "$" prefix; otherwise
            // "$value" would look up a variable named "value".
            if (param.equals(PARAM_VALUE)) {
                valueAt = i;
                args[i] = value;
            } else if (param.equals(PARAM_SESSION)) {
                args[i] = session;
            } else if (param.equals(PARAM_VARIABLES)) {
                args[i] = variables;
            } else if (param.startsWith(FROM_VARIABLE)) {
                args[i] = variables.get(param.substring(FROM_VARIABLE.length()));
            } else if (param.startsWith(PARAM_FIELD)) {
                args[i] = incoming.get(param.substring(PARAM_FIELD.length()));
            } else {
                // A literal has a leading quote removed if present, so "'abc" and "abc" both pass
                // "abc".
                args[i] = StringUtils.removeStart(param, FROM_CONSTANT);
            }
        }

        // Fans out only when the value parameter is declared String: ["a","b"] through an
        // upper-casing method gives ["A","B"]. Null results are dropped, so the list can shrink,
        // and the result is a list even if empty; the other arguments are the same for every call.
        if (valueAt >= 0 && value instanceof List && types[valueAt] == String.class) {
            List<Object> ret = new ArrayList<>();

            for (Object element : (List<?>) value) {
                args[valueAt] = element;

                Object converted = call(target, args);
                if (converted != null) {
                    ret.add(converted);
                }
            }
            return ret;
        }
        return call(target, args);
    }

    /**
     * Coerces each argument to its declared type and calls the static method with a null receiver.
     * An exception thrown inside the method is unwrapped and rethrown as the cause of an
     * IllegalStateException.
     */
    private static Object call(java.lang.reflect.Method target, Object[] args) {
        Class<?>[] types     = target.getParameterTypes();
        Object[]   converted = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            converted[i] = convert(args[i], types[i]);
        }
        try {
            return target.invoke(null, converted);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Error calling " + target.getName(), e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    /**
     * Null stays null; a non-String for a String parameter goes through String.valueOf (42 becomes
     * "42"); a List for String[] becomes an array with null elements as ""; a single String
     * becomes a one-element array; anything else passes unchanged.
     */
    private static Object convert(Object arg, Class<?> type) {
        if (arg == null) {
            return null;
        }
        if (type == String.class && !(arg instanceof String)) {
            return String.valueOf(arg);
        }
        if (type == String[].class && arg instanceof List) {
            List<?>  list = (List<?>) arg;
            String[] ret  = new String[list.size()];

            for (int i = 0; i < ret.length; i++) {
                ret[i] = list.get(i) == null ? "" : String.valueOf(list.get(i));
            }
            return ret;
        }
        if (type == String[].class && arg instanceof String) {
            return new String[] {(String) arg};
        }
        return arg;
    }

    /**
     * Only public static methods are matched, by name and parameter count but not by parameter
     * types. A miss throws, e.g. "No conversion method trim with 2 parameter(s)".
     */
    private static java.lang.reflect.Method find(String name, int paramCount) {
        for (Class<?> clazz : METHOD_CLASSES) {
            for (java.lang.reflect.Method method : clazz.getMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == paramCount && java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException(String.format("No conversion method %s with %d parameter(s)", name, paramCount));
    }

    /**
     * Walks the dotted path through nested maps; a step that reaches a non-map gives null, so
     * "attributes.tags" gives the value stored there or null.
     */
    private static Object valueAt(MultiNodeContainer mnc, String path) {
        Object current = mnc.get();

        for (String name : path.split("\\.")) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(name);
        }
        return current;
    }
}
