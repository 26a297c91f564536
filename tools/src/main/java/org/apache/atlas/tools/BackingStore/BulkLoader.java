package org.apache.atlas.tools.BackingStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.atlas.tools.models.Session;
import org.apache.atlas.tools.utils.MapStoringJsonList;
import org.apache.commons.io.FileUtils;

/**
 * Bulk loading of the relations and the identity and type maps: each is written to a CSV file
 * of its own under the session's temporary base name, then the files are sorted and loaded into
 * the backing store in one pass each, and handed to the relations repository.
 */
public class BulkLoader {
    private static final String[] COLLECTIONS = {"instanceOf", "dataFlowInputs", "dataFlowOutputs", "controlFlowInputs", "controlFlowOutputs",
                                                 "childParent", "parentChild", "templateInstances", "identity-guid-map", "guid-type-map"};

    private final Session      session;
    private final List<String> files = new ArrayList<>();

    public BulkLoader(Session session) {
        this.session = session;
    }

    /** Writes each kind of relation to its own file. */
    public void separate(InputStream inputStream) throws IOException {
        RelationsTypeSeparator separator = new RelationsTypeSeparator(session.getTemporaryFileToWriteWithoutExtension());

        separator.read(inputStream);
        files.addAll(separator.getSeparatedFilesPath());
    }

    /** Copies a key,value CSV collection to its file. */
    public void writeToTemporaryLocation(String collectionName, InputStream inputStream) throws IOException {
        String file = String.format("%s-%s.csv", session.getTemporaryFileToWriteWithoutExtension(), collectionName);

        FileUtils.copyInputStreamToFile(inputStream, new File(file));
        files.add(file);
    }

    public void load() throws IOException {
        new FileSortAndMerge().run(files);

        Map<String, SinkLoader> loaders = new HashMap<>();

        for (String collection : COLLECTIONS) {
            loaders.put(collection, SinkLoader.create(session, collection));
        }

        session.getRelationsRepository().load(result(loaders, "instanceOf"),
                new MapStoringJsonList(result(loaders, "dataFlowInputs")),
                new MapStoringJsonList(result(loaders, "dataFlowOutputs")),
                new MapStoringJsonList(result(loaders, "controlFlowInputs")),
                new MapStoringJsonList(result(loaders, "controlFlowOutputs")),
                result(loaders, "childParent"),
                new MapStoringJsonList(result(loaders, "parentChild")),
                new MapStoringJsonList(result(loaders, "templateInstances")),
                result(loaders, "identity-guid-map"),
                result(loaders, "guid-type-map"));

        SinkLoader.deleteTemporarySortedCsvFiles(session, COLLECTIONS);
        files.forEach(file -> FileUtils.deleteQuietly(new File(file)));
    }

    private static ConcurrentMap<String, String> result(Map<String, SinkLoader> loaders, String collection) {
        return loaders.get(collection).getResult();
    }
}
