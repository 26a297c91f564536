/*
 * Static helpers that turn raw source values into Atlas values: object ids, qualified names,
 * dates, entity status, filesystem permissions, hive sort-column structs, attribute type names and
 * enum definitions. A second group reads a Session, delegating relation lookups to its relations
 * repository and resolving guids and timestamped qualified names through its guid provider and
 * unique-name validator. All members are static, and the only shared state is the property-type
 * map, which nothing here modifies.
 */
package org.apache.atlas.tools.converter;

import com.google.common.annotations.VisibleForTesting;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.instance.AtlasRelatedObjectId;
import org.apache.atlas.model.instance.AtlasStruct;
import org.apache.atlas.model.typedef.AtlasBaseTypeDef;
import org.apache.atlas.model.typedef.AtlasEnumDef;
import org.apache.atlas.tools.models.Conversion.Constants;
import org.apache.atlas.tools.models.MultiNodeContainer;
import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.JsonUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class ConversionMethods {
    private static final Logger LOG = LoggerFactory.getLogger(ConversionMethods.class);
    private static final String QUALIFIED_NAME_AT_SIGN = "@";

    /**
     * Maps source property type names to Atlas primitive type names; any other name is handled in
     * getAtlasAttributeType.
     */
    private static Map<String, String> propertyTypeAtlasAttributeTypeMap = new HashMap<String, String>() {
        {
            put("TEXT", AtlasBaseTypeDef.ATLAS_TYPE_STRING);
            put("INTEGER", AtlasBaseTypeDef.ATLAS_TYPE_INT);
            put("BOOLEAN", AtlasBaseTypeDef.ATLAS_TYPE_BOOLEAN);
            put("DATE", AtlasBaseTypeDef.ATLAS_TYPE_DATE);
            put("DOUBLE", AtlasBaseTypeDef.ATLAS_TYPE_DOUBLE);
        }
    };

    public static String prefix(String prefixValue, String value) {
        return String.format("%s%s", prefixValue, value);
    }

    public static AtlasObjectId toAtlasObjectIdByGuid(String id) {
        return new AtlasObjectId(id);
    }

    public static AtlasRelatedObjectId toAtlasRelatedObjectIdByGuid(String id, String typeName, String relationshipTypeName) {
        AtlasObjectId atlasObjectId = toAtlasObjectIdByGuid(id);
        AtlasRelatedObjectId relatedObjectId = new AtlasRelatedObjectId(atlasObjectId);
        relatedObjectId.setTypeName(typeName);
        relatedObjectId.setRelationshipType(relationshipTypeName);

        return relatedObjectId;
    }

    public static AtlasObjectId toAtlasObjectId(String typeName, String id) {
        return new AtlasObjectId(id, typeName);
    }

    /**
     * Joins all but the last part with dots, puts the last part after "@", then appends the suffix
     * (null counts as empty): ["db","tbl","cl"] with "_x" gives "db.tbl@cl_x". An empty array
     * throws because splits[length - 1] is out of range.
     */
    public static Object toQualifiedName(String[] splits, String suffix) {
        int length = splits.length;
        return String.format("%s@%s%s",
                StringUtils.join(splits, ".", 0, length - 1),
                splits[length - 1],
                Objects.toString(suffix, ""));
    }

    public static Object toQualifiedName2(String[] splits, String suffix) {
        // Rewrites the caller's array in place: each slash becomes a space and the ends are
        // trimmed, so "/db/" turns into "db" and "a/b" into "a b".
        for (int i = 0; i < splits.length; i++) {
            splits[i] = splits[i].replace('/', ' ').trim();
        }

        return toQualifiedName(splits, suffix);
    }

    public static Object toDate(String rawValue) {
        long timestamp = getTimestamp(rawValue);
        return timestamp == -1 ? null : new Date(timestamp);
    }

    /**
     * Empty input returns 0 (the epoch) and unparsable input returns -1 after logging, for which
     * toDate gives no date; it never throws on bad text.
     */
    public static long getTimestamp(String value) {
        try {
            if (isEmpty(value)) {
                return 0;
            }

            return ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME)
                    .toInstant().toEpochMilli();
        } catch (Exception e) {
            LOG.error(String.format("Unable to parse date-time string: %s", value), e);
        }

        return -1;
    }

    public static Object strComp(String expected, String rawValue) {
        return expected.equals(rawValue);
    }

    /**
     * null and false map to ACTIVE and true maps to DELETED; any other value must match an
     * AtlasEntity.Status name exactly, or Enum.valueOf throws IllegalArgumentException.
     */
    public static AtlasEntity.Status toStatus(Object value) {
        if (value == null) {
            return AtlasEntity.Status.ACTIVE;
        }
        if (value instanceof Boolean) {
            Boolean b = (Boolean) value;
            return !b.booleanValue() ? AtlasEntity.Status.ACTIVE : AtlasEntity.Status.DELETED;
        }

        return AtlasEntity.Status.valueOf(value.toString());
    }

    /**
     * The argument order is the reverse of StringUtils.removeStart, and the prefix is removed only
     * if rawValue begins with it.
     */
    public static String removeStartsWith(String prefixToRemove, String rawValue) {
        return StringUtils.removeStart(rawValue, prefixToRemove);
    }

    public static String fixParentPath(String rawValue) {
        if(isEmpty(rawValue)) {
            return rawValue;
        }

        // Drops one leading slash and turns the remaining slashes into dots, so "/a/b/c" becomes
        // "a.b.c".
        return StringUtils.removeStart(rawValue, "/")
                .replace('/', '.');
    }

    /**
     * Reads an rwx-style string in three-letter groups: "rwxr-x---" sets user ALL, group
     * READ_EXECUTE and others NONE. A shorter string sets only the groups it fully covers, so
     * "rwxr" sets user alone; non-strings and empty strings leave the container unchanged.
     */
    public static void toFsPermissions(Object rawValue, MultiNodeContainer fsPermissions) {
        if (!(rawValue instanceof String) || isEmpty((String) rawValue)) {
            return;
        }

        String permissionsStr = (String) rawValue;
        int length = permissionsStr.length();

        if (length >= USER_INDEX) {
            fsPermissions.setValue("attributes.user", getPermissionOrdinal(StringUtils.substring(permissionsStr, 0, USER_INDEX)));
        }

        if (length >= GROUP_INDEX) {
            fsPermissions.setValue("attributes.group", getPermissionOrdinal(StringUtils.substring(permissionsStr, USER_INDEX, GROUP_INDEX)));
        }

        if (length >= OTHER_INDEX) {
            fsPermissions.setValue("attributes.others", getPermissionOrdinal(StringUtils.substring(permissionsStr, GROUP_INDEX, OTHER_INDEX)));
        }
    }

    /**
     * Exclusive end offsets of the user, group and other triples: 3, 6 and 9.
     */
    static final int USER_INDEX = 3;
    static final int GROUP_INDEX = USER_INDEX + 3;
    static final int OTHER_INDEX = GROUP_INDEX + 3;

    @VisibleForTesting
    static String getPermissionOrdinal(String permission) {
        // Any triple not listed here, such as "-w-", falls through to NONE just like "---".
        switch (permission) {
            case "rwx":
                return "ALL";
            case "rw-":
                return "READ_WRITE";
            case "r-x":
                return "READ_EXECUTE";
            case "r--":
                return "READ";
            case "-wx":
                return "WRITE_EXECUTE";
            case "--x":
                return "EXECUTE";
            case "---":
            default:
                return "NONE";
        }
    }

    /**
     * Each item becomes a struct of the given type with col set to the item and order set to its
     * position, so ["a","b"] gives (a, 0) and (b, 1).
     */
    public static List<AtlasStruct> toHiveOrderList(String typeName, List<String> items) {
        List<AtlasStruct> sortCols = new ArrayList<>();
        int itemsSize = items.size();
        for (int i = 0; i < itemsSize; i++) {
            sortCols.add(createHiveOrderType(typeName, items.get(i), i));
        }

        return sortCols;
    }

    private static AtlasStruct createHiveOrderType(String typeName, String item, int order) {
        String ATTR_NAME_COL = "col";
        String ATTR_NAME_ORDER = "order";
        AtlasStruct struct = new AtlasStruct(typeName);
        struct.setAttribute(ATTR_NAME_COL, item);
        struct.setAttribute(ATTR_NAME_ORDER, order++);

        return struct;
    }

    /**
     * Inserts "." plus rawValue just before the last "@": "db.tbl@cl1" with "id" gives
     * "db.tbl.id@cl1", since the "@" is at 6 and the text goes after the character at 5. With no
     * "@" the index is -2, so the name comes back unchanged.
     */
    public static Object toColumnQualifiedNameFromTable(String currentQualifiedName, Object rawValue) {
        if (rawValue == null) {
            return rawValue;
        }

        int indexOfAt = StringUtils.lastIndexOf(currentQualifiedName, QUALIFIED_NAME_AT_SIGN);

        return insertString(currentQualifiedName, String.format(".%s", rawValue.toString()), indexOfAt - 1);
    }

    // Inserts stringToBeInserted right after the character at index; nothing is inserted if index is out of range.
    private static String insertString(String originalString, String stringToBeInserted, int index) {
        String newString = new String();
        for (int i = 0; i < originalString.length(); i++) {
            newString += originalString.charAt(i);
            if (i == index) {
                newString += stringToBeInserted;
            }
        }

        return newString;
    }

    /**
     * These getters only delegate to the session's relations repository; the two children getters
     * map to the template-instance lookups.
     */
    public static Object getInputs(Session session, String identity) {
        return session.getRelationsRepository().getInputs(identity);
    }

    public static Object getOutputs(Session session, String identity) {
        return session.getRelationsRepository().getOutputs(identity);
    }

    public static Object getInferredInputs(Session session, String identity) {
        return session.getRelationsRepository().getInferredInputs(identity);
    }

    public static Object getInferredOutputs(Session session, String identity) {
        return session.getRelationsRepository().getInferredOutputs(identity);
    }

    public static Object getTemplateId(Session session, String identity) {
        return session.getRelationsRepository().getTemplateId(identity);
    }

    public static Object getAllChildrenInputs(Session session, String identity) {
        return session.getRelationsRepository().getAllTemplateInstanceInputs(identity);
    }

    public static Object getAllChildrenOutputs(Session session, String identity) {
        return session.getRelationsRepository().getAllTemplateInstanceOutputs(identity);
    }

    public static Object getParentsOfInputs(Session session, String identity) {
        return session.getRelationsRepository().getParentsOfInputs(identity);
    }

    public static Object getParentsOfOutputs(Session session, String identity) {
        return session.getRelationsRepository().getParentsOfOutputs(identity);
    }

    public static Object getParent(Session session, String identity) {
        return session.getRelationsRepository().getParent(identity);
    }

    public static String urlPrefix(String value) {
        return StringUtils.substringBefore(value, "://");
    }

    /**
     * Wraps the mapped type as array<...> only when tempVars holds multiValued set to true; an
     * empty mapped type is returned without wrapping.
     */
    public static Object toAtlasAttributeType(String propertyType, Map<String, Object> tempVars, String tempVarsKey) {
        String atlasType = getAtlasAttributeType(propertyType, tempVars, tempVarsKey);
        if (isNotEmpty(atlasType) && tempVars.containsKey("multiValued") && (Boolean) tempVars.get("multiValued")) {
            return String.format("array<%s>", atlasType);
        } else {
            return atlasType;
        }
    }

    /**
     * Known property types use the static map, and "ENUM" takes the type name stored in tempVars
     * under tempVarsKey. Anything else, including ENUM with no stored name, is logged and returned
     * unchanged.
     */
    private static String getAtlasAttributeType(String typeName, Map<String, Object> tempVars, String tempVarsKey) {
        if (propertyTypeAtlasAttributeTypeMap.containsKey(typeName)) {
            return propertyTypeAtlasAttributeTypeMap.get(typeName);
        } else if (typeName.equals("ENUM") && tempVars.get(tempVarsKey) != null) {
            String atlasType = (String) tempVars.get(tempVarsKey);
            return atlasType;
        } else {
            LOG.warn("Could not find appropriate mapping for property type: {}", typeName);
            return typeName;
        }
    }

    /**
     * Builds an enum named with a "_enum" suffix and numbers its elements from 0 in list order
     * using each item's toString: "color" with [RED, GREEN] gives color_enum with RED=0 and
     * GREEN=1.
     */
    public static AtlasEnumDef createNewEnumDef(String name, Object rawValue) {
        if (rawValue == null || !(rawValue instanceof List)) {
            return null;
        }

        Integer ordinal = 0;
        List list = (List) rawValue;
        AtlasEnumDef enumDef = new AtlasEnumDef(String.format("%s_enum", name));
        for (Object item : list) {
            String element = item.toString();
            enumDef.addElement(new AtlasEnumDef.AtlasEnumElementDef(element, "", ordinal++));
        }

        return enumDef;
    }

    public static Object padLeft(Object rawValue) {
        return JsonUtils.getPaddedString((String) rawValue);
    }

    /**
     * Finds the parent through the relations repository, then its timestamped qualified name,
     * keeping the part before the last ":". If the parent or its name is missing, it falls back to
     * the identity's own guid.
     */
    public static String getParentQualifiedName(Session session, String identity) {
        String parentId = (String) getParent(session, identity);
        if (isEmpty(parentId)) {
            LOG.debug("Reference not found: Parent not found: Identity: {}", identity);
            return getEntityGuid(session, identity);
        }

        return getQualifiedNameFromSession(session, identity, parentId);
    }

    public static Object getTemplateQualifiedName(Session session, String identity) {
        String parentId = (String) getTemplateId(session, identity);
        if (isEmpty(parentId)) {
            LOG.debug("Reference not found: Template not found: Identity: {}", identity);
            return getEntityGuid(session, identity);
        }

        return getQualifiedNameFromSession(session, identity, parentId);
    }

    private static String getQualifiedNameFromSession(Session session, String identity, String parentId) {
        // The parent id goes to the guid provider as given, while getEntityGuid left-pads ids with
        // zeros first.
        String qnFromSession = session.getUniqueNameValidator().getQualifiedNameTimestamp(session.getGuidProvider().get(parentId));
        if (isEmpty(qnFromSession)) {
            LOG.debug("Parent qualifiedName not found!: Identity: {}", identity);
            return getEntityGuid(session, identity);
        }

        return removeTimestamp(qnFromSession);
    }

    /**
     * "a@b:42" gives "a@b"; getParentTimestamp keeps "42" instead.
     */
    private static String removeTimestamp(String qnFromSession) {
        return StringUtils.substringBeforeLast(qnFromSession, ":");
    }

    public static String getEntityGuid(Session session, String id) {
        if (isEmpty(id)) {
            return null;
        }

        // Ids are left-padded with "0" to Constants.PADDING_SIZE before the lookup, so "7" and its
        // zero-padded form resolve to the same guid.
        return session.getGuidProvider().get(StringUtils.leftPad(id, Constants.PADDING_SIZE, "0"));
    }

    /**
     * Pads the id through JsonUtils and asks the guid provider for the referred guid rather than
     * the plain one.
     */
    public static String getEntityReferredGuid(Session session, String id) {
        return session.getGuidProvider().getReferred((String) padLeft(id));
    }

    public static List<String> getChildren(Session session, String parentId) {
        return session.getRelationsRepository().getChildren(parentId);
    }

    /**
     * Follows the same lookups as getParentQualifiedName but returns the text after the last ":".
     * It returns null, with no guid fallback, when the parent or its name is missing.
     */
    public static String getParentTimestamp(Session session, String identity) {
        String parentId = (String) getParent(session, identity);
        if (isEmpty(parentId)) {
            LOG.debug("Reference not found: Parent not found: Identity: {}", identity);
            return null;
        }

        String qnFromSession = session.getUniqueNameValidator().getQualifiedNameTimestamp(session.getGuidProvider().get(parentId));
        if (isEmpty(qnFromSession)) {
            LOG.debug("Parent qualifiedName not found!: Identity: {}", identity);
            return null;
        }

        return removeQualifiedName(qnFromSession);
    }

    private static String removeQualifiedName(String qnFromSession) {
        return StringUtils.substringAfterLast(qnFromSession, ":");
    }
}
