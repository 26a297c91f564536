/*
 * Sends AWS S3 events to Atlas as hook notifications through the one shared instance. initialize
 * stores the current Hadoop user, and publishEvent must only be called after it. For each event,
 * publishEvent builds a single create or delete request. The user name inside that request comes
 * from the event. The stored user is passed with the list to AtlasHook.notifyEntities.
 */
package org.apache.atlas.s3.bridge;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hook.AtlasHook;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton hook that turns AWS S3 events into Atlas hook notifications, sent as the user captured
 * in initialize().
 */
public class AwsS3Hook extends AtlasHook {

    private static final Logger LOG = LoggerFactory.getLogger(AwsS3Hook.class);

    /**
     * Created eagerly, so getInstance returns the same hook every time.
     */
    private static final AwsS3Hook INSTANCE = new AwsS3Hook();

    /**
     * Written by initialize and read by every publishEvent; it stays null until initialize
     * succeeds.
     */
    private UserGroupInformation ugi;

    public static AwsS3Hook getInstance() {
        return INSTANCE;
    }

    private AwsS3Hook() {
    }

    @Override
    public String getMessageSource() {
        // Labels every notification from this hook as coming from aws_s3.
        return "aws_s3";
    }

    /**
     * Must run before any publish call, otherwise ugi stays null when notifications are sent.
     */
    public void initialize() throws AtlasBaseException {
        try {
            ugi = UserGroupInformation.getCurrentUser();
        } catch (IOException e) {
            String msg = "Error encountered in getting the user information.";
            LOG.error(msg, e);
            throw new AtlasBaseException(msg, e);
        }
        LOG.info("Initialization completed successfully.");
    }

    public void publishEvent(AtlasAwsS3Event event) throws Exception {
        // Stays null when there is nothing to send, and the send step below checks for that.
        List<HookNotification> notificationMessages = null;

        switch (event.getEventType()) {
            case CREATE: {
                // Of the event classes shown, only AtlasAwsS3CreateEvent passes CREATE to the base
                // constructor, so the cast matches that type.
                AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo = ((AtlasAwsS3CreateEvent) event).getEntitiesWithExtInfo();

                // A null batch or one with no entities produces no notification and no error.
                if (entitiesWithExtInfo != null && CollectionUtils.isNotEmpty(entitiesWithExtInfo.getEntities())) {
                    notificationMessages = Collections.singletonList(new HookNotification.EntityCreateRequestV2(event.getUserName(), entitiesWithExtInfo));
                }
                break;
            }
            case DELETE:
                // A delete is always sent, naming the object by type name and qualified name
                // rather than by GUID.
                notificationMessages = Collections.singletonList(new HookNotification.EntityDeleteRequestV2(event.getUserName(),
                        ((AtlasAwsS3DeleteEvent) event).getObjectIdsForDeletion()));
                break;
            default:
                throw new AtlasBaseException("Unknown event type received. EventType: " + event.getEventType());
        }

        // A skipped create reaches here with a null list and returns without notifying.
        if (notificationMessages != null) {
            super.notifyEntities(notificationMessages, ugi);
        }
    }
}
