/*
 * Builds qualified-name strings for process, column-lineage and operation-execution entities from
 * the session's cluster name and the qualified names recorded for input and output entities. Each
 * input or output id is turned into a guid with ConversionMethods.getEntityGuid. The guid is then
 * looked up in the session's unique-name validator, and the guid itself is used when nothing is
 * recorded. Every result passes through sanitizeForQn, which strips "/" characters.
 */
package org.apache.atlas.tools.converter;

import java.util.List;

import org.apache.atlas.tools.models.Session;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ProcessQualifiedNameGenerator {
    private static String SEPARATOR       = "->";
    private static String STR_QUALIFIED_NAME_SEPARATOR = "@";

    public static String toProcessQualifiedName(Session session, String entityGuid, List inputs, List outputs, String salt) {
        String prefix = getQnPrefix(session.getClusterName(), salt);
        String inputQn = getQualifiedNameForEntityIds(session, inputs);
        String outputQn = getQualifiedNameForEntityIds(session, outputs);

        // With cluster "c", salt "s", inputs giving "a:b" and outputs giving "d", the result is
        // "c:s:a:b->d". The "->" appears only when both sides are non-empty. When both are empty,
        // the result is "c:s:", then the guid, then "c" again.
        return StringUtils.isEmpty(inputQn) && StringUtils.isEmpty(outputQn)
                ? sanitizeForQn(String.format("%s:%s%s", prefix, entityGuid, session.getClusterName()), entityGuid)
                : sanitizeForQn(String.format("%s:%s%s%s", prefix, inputQn, !StringUtils.isEmpty(inputQn) && !StringUtils.isEmpty(outputQn) ? SEPARATOR  : "", outputQn), entityGuid);
    }

    private static String getQualifiedNameForEntityIds(Session session, List list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }

        StringBuilder qualifiedNames = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            Object s = list.get(i);

            String guid = ConversionMethods.getEntityGuid(session, (String) s);
            String qualifiedNameTimestamp = session.getUniqueNameValidator().getQualifiedNameTimestamp(guid);
            // An id with no recorded qualified name falls back to its guid, and an id with neither
            // is skipped. Parts are lowercased and joined with ":".
            if (StringUtils.isEmpty(qualifiedNameTimestamp)) {
                if (StringUtils.isEmpty(guid))
                    continue;

                qualifiedNameTimestamp = guid;
            }

            if (i > 0) {
                qualifiedNames.append(":");
            }

            qualifiedNames.append(qualifiedNameTimestamp.toLowerCase());
        }

        return qualifiedNames.toString();
    }

    private static String getQnPrefix(String clusterName, String salt) {
        return String.format("%s:%s", clusterName,  salt);
    }

    public static String toColumnLineageQualifiedName(Session session, String fallbackId, String parentQualifiedName, List outputs) {
        String outputPartQn = "";

        if (!CollectionUtils.isEmpty(outputs)) {
            String guid = ConversionMethods.getEntityGuid(session, (String) outputs.get(0));
            String outputQn = session.getUniqueNameValidator().getQualifiedNameTimestamp(guid);

            // Keeps the text before the first "@", e.g. "db.t.col@c" gives "db.t.col". If that is
            // empty, the text after the last "." is used, and if that is empty too, fallbackId.
            // Only the first output counts.
            outputPartQn = StringUtils.substringBefore(outputQn, STR_QUALIFIED_NAME_SEPARATOR);
            if (StringUtils.isEmpty(outputPartQn)) {
                outputPartQn = StringUtils.substringAfterLast(outputQn, ".");
            }
        }

        if (StringUtils.isEmpty(outputPartQn)) {
            outputPartQn = fallbackId;
        }

        return sanitizeForQueryQn(String.format("%s:%s", parentQualifiedName, outputPartQn), fallbackId);
    }

    private static String sanitizeForQn(String s, String fallbackId) {
        String qn = s.replaceAll("/", "");
        return qn.length() > Integer.MAX_VALUE ? fallbackId : qn;
    }

    private static String sanitizeForQueryQn(String s, String fallbackId) {
        // Spaces become underscores before the "/" characters are stripped.
        return sanitizeForQn(s.replace(' ', '_'), fallbackId);
    }

    public static String toOperationExecQualifiedName(Session session, String entityGuid, String[] values) {
        // Values are joined with ":", e.g. {"a","b"} gives "a:b". A null array or empty joined
        // text falls back to the entity guid.
        String qn = StringUtils.join(values, ":");
        if (StringUtils.isEmpty(qn))
            qn = entityGuid;

        return sanitizeForQn(qn, entityGuid);
    }
}
