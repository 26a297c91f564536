/*
 * Fetches the lineage around one Atlas entity and merges it into a Navigator-format result shared
 * with other tasks. The constructor only stores the request parameters and the shared target; run
 * does all the work. It asks the API client for lineage, copies the base entity's position onto
 * its header, then calls NavLineageInfo.transform. Any exception is logged and swallowed, so run
 * always returns normally.
 */
package org.apache.atlas.client.model.nav;

import org.apache.atlas.client.AtlasApiClient;
import org.apache.atlas.client.AtlasConstants;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasEntityHeader;
import org.apache.atlas.model.lineage.AtlasLineageInfo;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One task per base entity; each instance fetches its own lineage and merges it into a shared
 * NavLineageInfo, whose transform method is synchronized.
 */
public class NavLineageTransformer implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(NavLineageTransformer.class);

    /**
     * Only transform is called on this object here; other tasks may be updating it at the same
     * time.
     */
    private final NavLineageInfo navLineageInfo;
    private final AtlasApiClient client;
    private final AtlasEntity atlasEntity;
    private final AtlasLineageInfo.LineageDirection direction;
    private final Integer depth;
    private final Boolean ignoreDeletedRelationships;
    private final Client gremlinClient;

    public NavLineageTransformer(NavLineageInfo navLineageInfo, AtlasApiClient client, AtlasEntity atlasEntity, AtlasLineageInfo.LineageDirection direction, Integer depth, Boolean ignoreDeletedRelationships, Client gremlinClient) {
        this.navLineageInfo = navLineageInfo;
        this.client = client;
        this.atlasEntity = atlasEntity;
        this.direction = direction;
        this.depth = depth;
        this.ignoreDeletedRelationships = ignoreDeletedRelationships;
        this.gremlinClient = gremlinClient;
    }

    @Override
    public void run() {
        String guid = atlasEntity.getGuid();
        String qualifiedName = (String) atlasEntity.getAttribute(AtlasConstants.KEY_QUALIFIEDNAME);

        LOG.info(qualifiedName + ": Begin transformer thread");

        try {
            LOG.info(qualifiedName + ": Retrieves Atlas column lineage. Request parameters: guid={}&direction={}&depth={}", guid, direction, depth);

            // The base entity's position is copied onto its header because transform reads
            // AtlasConstants.KEY_POSITION from headers only.
            AtlasLineageInfo atlasLineageInfo = client._getLineageInfo(guid, direction, depth, ignoreDeletedRelationships, gremlinClient);
            // Keep position information of the base entity
            AtlasEntityHeader entityHeader = atlasLineageInfo.getGuidEntityMap().get(guid);
            // If the returned map lacks the base guid, this step is skipped and transform still
            // runs, leaving that node's position unset.
            if (entityHeader != null) {
                entityHeader.setAttribute(AtlasConstants.KEY_POSITION, atlasEntity.getAttribute(AtlasConstants.KEY_POSITION));
            }

            LOG.info(qualifiedName + ": Transforms Atlas column lineage to Navigator format");
            navLineageInfo.transform(atlasLineageInfo);
        } catch (Exception e) {
            LOG.error(qualifiedName + ": Failed to retrieve and transform column lineage", e);
        }

        // Logged on both success and failure, so each begin line has a matching end line.
        LOG.info(qualifiedName + ": End transformer thread");
    }
}
