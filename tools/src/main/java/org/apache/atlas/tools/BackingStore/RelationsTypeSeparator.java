/*
 * Splits each parsed relation into eight CSV files, one per relation kind and direction, each
 * named "<inputFile>-<collection>.csv". The constructor opens an AsyncFileWriter for every
 * collection up front. processRelation then routes each relation by its type to key/value lines in
 * two of those files, and endRelations flushes and closes them all. Entities are ignored because
 * their callbacks do nothing. getSeparatedFilesPath exposes the paths so later steps can find the
 * files.
 */
package org.apache.atlas.tools.BackingStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.atlas.tools.converter.EntityRelationsParser;
import org.apache.atlas.tools.models.Entity;
import org.apache.atlas.tools.models.Relation;
import org.apache.atlas.tools.pc.AsyncFileWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelationsTypeSeparator extends EntityRelationsParser {
    private static final Logger LOG = LoggerFactory.getLogger(RelationsTypeSeparator.class);

    /**
     * Writers keyed by collection name; separate looks them up with the same literal names used in
     * the constructor, so a collection added in one place must use the identical string in the
     * other.
     */
    private Map<String, AsyncFileWriter> files = new HashMap<>();
    /**
     * Paths in the order the constructor opens them; each path is recorded just before its writer
     * is created.
     */
    private List<String> separatedFilesPath = new ArrayList<>();

    /**
     * An open failure propagates as UncheckedIOException from initBufferedWriter, and the finally
     * still logs Done, so that log line alone does not mean every writer was opened.
     */
    public RelationsTypeSeparator(String inputFile) {
        try {
            LOG.info("RelationsTypeSeparator: Init: Starting...");
            initBufferedWriter(inputFile, "instanceOf");

            initBufferedWriter(inputFile, "dataFlowInputs");
            initBufferedWriter(inputFile, "dataFlowOutputs");

            initBufferedWriter(inputFile, "controlFlowInputs");
            initBufferedWriter(inputFile, "controlFlowOutputs");

            initBufferedWriter(inputFile, "childParent");
            initBufferedWriter(inputFile, "parentChild");

            initBufferedWriter(inputFile, "templateInstances");
        } finally {
            LOG.info("RelationsTypeSeparator: Init: Done!");
        }
    }

    /**
     * A file that cannot be opened ends the run.
     */
    private void initBufferedWriter(String inputFile, String collectionName) {
        // The suffix is appended to the full input path, so "/data/rels" with "instanceOf" gives
        // "/data/rels-instanceOf.csv" beside the input.
        String tempFileName = String.format("%s-%s.csv", inputFile, collectionName);
        File f = new File(tempFileName);
        try {
            separatedFilesPath.add(tempFileName);
            AsyncFileWriter asyncFileWriter = new AsyncFileWriter(collectionName, tempFileName,
                    new BufferedWriter(new FileWriter(f)));
            files.put(collectionName, asyncFileWriter);
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("RelationsTypeSeparator: Error creating: {} - {} - {}", collectionName, inputFile, tempFileName, e);
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void endEntities() {

    }

    @Override
    protected void startEntities() {

    }

    @Override
    protected void endRelations() {
        try {
            // Each writer is flushed before it is closed; files are finished in HashMap iteration
            // order, which is unspecified.
            for (Map.Entry<String, AsyncFileWriter> entry : files.entrySet()) {
                entry.getValue().flush();
                entry.getValue().close();
            }
        } finally {
            LOG.info("RelationsTypeSeparator: Processing: Done!");
        }
    }

    @Override
    protected void startRelations() {
        LOG.info("RelationsTypeSeparator: Processing: Starting...");
    }

    @Override
    protected void processEntity(Entity entity) {

    }

    @Override
    protected void processRelation(Relation relation) {
        // An empty relation writes nothing and also skips the cleanup below.
        if (relation.size() == 0) {
            return;
        }

        // The finally empties the relation's list and unsets it even if writing throws, so the
        // relation holds no data afterwards.
        try {
            separate(relation);
        } finally {
            relation.get().clear();
            relation.set(null);
        }
    }

    private void separate(Relation relation) {
        // Each kind is written in both directions: a one-to-many relation becomes one line per
        // member pointing at the single end plus one line listing all members, and a flow becomes
        // one line per target listing the sources and one per source listing the targets. Unknown
        // types reach default and write nothing.
        switch (relation.getType()) {
            case "INSTANCE_OF":
                List instances = Relation.InstanceOf.getInstances(relation);
                String template = Relation.InstanceOf.getTemplate(relation);
                // instanceOf gets one line per instance with the template as value;
                // templateInstances then gets a single line keyed by the template.
                addKeysValue("instanceOf", instances, template);
                addKeyValues("templateInstances", template, instances);
                // Cleared only after both writes, since both read the same list.
                instances.clear();
                break;

            case "PARENT_CHILD":
                List children = Relation.ParentChild.getChildren(relation);
                String parent = Relation.ParentChild.getParent(relation);
                addKeysValue("childParent", children, parent);
                addKeyValues("parentChild", parent, children);
                children.clear();
                break;

            case "DATA_FLOW":
                List targets = Relation.DataFlow.getTargets(relation);
                List sources = Relation.DataFlow.getSources(relation);
                // Inputs are keyed by target with all sources as value, outputs the reverse; 2
                // targets and 3 sources give 2 lines in dataFlowInputs and 3 in dataFlowOutputs.
                addKeysValues("dataFlowInputs", targets, sources);
                addKeysValues("dataFlowOutputs", sources, targets);
                targets.clear();
                sources.clear();
                break;

            case "CONTROL_FLOW":
                targets = Relation.ControlFlow.getTargets(relation);
                sources = Relation.ControlFlow.getSources(relation);
                addKeysValues("controlFlowInputs", targets, sources);
                addKeysValues("controlFlowOutputs", sources, targets);
                targets.clear();
                sources.clear();
                break;

            default:
        }
    }

    private void addKeysValues(String collectionName, List keys, List values) {
        for (Object key : keys) {
            addKeyValues(collectionName, (String)key, values);
        }
    }

    /**
     * One line per key, each carrying the same single value.
     */
    private void addKeysValue(String collectionName, List keys, String value) {
        AsyncFileWriter bufferedWriter = files.get(collectionName);

        for (Object key : keys) {
            addToFlatFile(bufferedWriter, (String)key, value);
        }
    }

    /**
     * The list's toString is reused with commas turned into spaces: a list of a and b prints as
     * [a, b] and becomes [a  b], with two spaces since only the comma is replaced, which keeps
     * commas out of the value column.
     */
    private void addKeyValues(String collectionName, String key, List values) {
        AsyncFileWriter bufferedWriter = files.get(collectionName);
        addToFlatFile(bufferedWriter, key, values.toString().replace(',', ' '));
    }

    private void addToFlatFile(AsyncFileWriter asyncFileWriter, String key, String value) {
        String line = getKeyValue(key, value);
        asyncFileWriter.write(line);
    }

    private String getKeyValue(String key, String value) {
        // Produces key,"value" followed by the platform line separator; only the value is wrapped
        // in quotes.
        return String.format("%s,\"%s\"%n", key, value);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getSeparatedFilesPath() {
        return separatedFilesPath;
    }
}
