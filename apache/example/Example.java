/*
 * Runs a DSL search for active hdfs_path_v2 entities, then fetches the lineage of each hit and
 * prints its relation count.
 */
import org.apache.atlas.client.AtlasApiClient;
import org.apache.atlas.model.discovery.AtlasSearchResult;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.lineage.AtlasLineageInfo;

/**
 * The README's example of AtlasApiClient: a DSL search, then the lineage of what it found.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        AtlasApiClient    client = new AtlasApiClient();
        // Only the first page is read: up to 100 results from offset 0.
        AtlasSearchResult paths  = client.dslSearch("hdfs_path_v2 where __state = 'ACTIVE'", 100, 0);

        for (AtlasEntityHeader path : paths.getEntities()) {
            // Lineage is followed both ways to depth 3 around each entity's guid.
            AtlasLineageInfo lineage = client.getLineageInfo(path.getGuid(), AtlasLineageInfo.LineageDirection.BOTH, 3);

            System.out.println(path.getAttribute("qualifiedName") + ": " + lineage.getRelations().size() + " lineage relation(s)");
        }
    }
}
