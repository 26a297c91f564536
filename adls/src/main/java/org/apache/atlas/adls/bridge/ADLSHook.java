/*
 * Singleton Atlas hook that turns ADLS bridge events into Atlas V2 hook notifications and sends
 * them through the inherited notifyEntities, using the user captured at initialization. Callers
 * get the shared instance, call initialize once so the user group information is set, and then
 * pass events to publishEvent. publishEvent dispatches on the event's type tag to one private
 * method per kind. Each of those methods also checks the concrete event class, builds a
 * single-element notification list from the event's payload and user name, and sends it.
 */
package org.apache.atlas.adls.bridge;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hook.AtlasHook;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.type.AtlasType;
import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSHook extends AtlasHook {

    private static final Logger LOG = LoggerFactory.getLogger(ADLSHook.class);


    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach the
     * hook.
     */
    private static final ADLSHook INSTANCE = new ADLSHook();

    /**
     * Set by initialize and passed with every notification; it stays null if publishEvent runs
     * before initialize.
     */
    private UserGroupInformation ugi;

    public static ADLSHook  getInstance() {
        return INSTANCE;
    }

    private ADLSHook() {
    	
    }

    @Override
    public String getMessageSource() {
        return "adls";
    }

    /**
     * Captures the current Hadoop user; an IOException is logged and rethrown wrapped in
     * AtlasBaseException, and ugi is left unchanged.
     */
    public void initialize() throws AtlasBaseException {
    	try {
    		ugi = UserGroupInformation.getCurrentUser();
    	} catch (IOException e) {
    		String msg =  "Error encountered in getting the user information.";
    		LOG.error(msg, e);
    		throw new AtlasBaseException(msg, e);
    	}
        LOG.info("Initialization completed successfully.");
    }
    
	/**
	 * The switch uses the type tag given to the event's constructor, while each handler also
	 * requires the matching subclass; if the tag and class disagree, nothing is sent and nothing
	 * is thrown.
	 */
	public void publishEvent(AtlasADLSEvent event) throws Exception {
		switch (event.getEventType()) {
		case CREATE: 
			publishCreateEventNotification(event);
			break;
		case DELETE:
			publishDeleteEventNotification(event);
			break;
		case PARTIAL_UPDATE:
			publishPartialUpdateEventNotification(event);
			break;
		case UPDATE:
			publishUpdateEventNotification(event);
			break;
		default:
			throw new AtlasBaseException("Unknown event type received. EventType: " + event.getEventType());
		}
	}

	private void publishCreateEventNotification(AtlasADLSEvent event) {
		if (event instanceof AtlasADLSCreateEvent) {
			AtlasADLSCreateEvent createEvent = (AtlasADLSCreateEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending create event to Atlas: {}", createEvent.getEntitiesWithExtInfo().toString());
			}
			// Stays null when the event carries no entities, and that null list is still handed to
			// notifyEntities.
			List<HookNotification> notificationMessages = null;
            AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo = createEvent.getEntitiesWithExtInfo();
            if ((entitiesWithExtInfo != null) && CollectionUtils.isNotEmpty(entitiesWithExtInfo.getEntities())) {
                notificationMessages = Collections.singletonList(new HookNotification.EntityCreateRequestV2(createEvent.getUserName(), entitiesWithExtInfo));
            }
            super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	}
	

	private void publishDeleteEventNotification(AtlasADLSEvent event) {
		if (event instanceof AtlasADLSDeleteEvent) {
			AtlasADLSDeleteEvent deleteEvent = (AtlasADLSDeleteEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending delete event to Atlas: {}", deleteEvent.getObjectIdsForDeletion().toString());
			}
			List<HookNotification> notificationMessages = null;
            List<AtlasObjectId> objectIdsForDeletion = deleteEvent.getObjectIdsForDeletion();
            // Events built by AtlasADLSDeleteEvent always hold exactly one object id, so they pass
            // this check.
            if (CollectionUtils.isNotEmpty(objectIdsForDeletion)) {
                notificationMessages = Collections.singletonList(new HookNotification.EntityDeleteRequestV2(deleteEvent.getUserName(), objectIdsForDeletion));
            }
            super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	}
	
	private void publishPartialUpdateEventNotification(AtlasADLSEvent event) {
		if (event instanceof AtlasADLSPartialUpdateEvent) {
			AtlasADLSPartialUpdateEvent partialUpdateEvent = (AtlasADLSPartialUpdateEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending partial update event to Atlas: {}", partialUpdateEvent.getEntityExtInfo().toString());
			}
			List<HookNotification> notificationMessages = null;
            AtlasEntity.AtlasEntityWithExtInfo entityExtInfo = partialUpdateEvent.getEntityExtInfo();
            if (entityExtInfo != null) {
                // Pairs the old object id (type name plus old qualified name) with the new entity
                // state in a single request.
                notificationMessages = Collections.singletonList(new HookNotification.EntityPartialUpdateRequestV2(partialUpdateEvent.getUserName(), partialUpdateEvent.getOldObjectId(),
                        entityExtInfo));
            }
            super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	}
	

	private void publishUpdateEventNotification(AtlasADLSEvent event) {
		if (event instanceof AtlasADLSUpdateEvent) {
			AtlasADLSUpdateEvent updateEvent = (AtlasADLSUpdateEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("The update event sending to Atlas: {}", updateEvent.getEntitiesWithExtInfo().toString());
			} 
			List<HookNotification> notificationMessages = null;
            AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo = updateEvent.getEntitiesWithExtInfo();
            // Same emptiness rule as for create: a null container or an empty entity list leaves
            // the list null.
            if ((entitiesWithExtInfo != null) && CollectionUtils.isNotEmpty(entitiesWithExtInfo.getEntities())) {
                notificationMessages = Collections.singletonList(new HookNotification.EntityUpdateRequestV2(updateEvent.getUserName(), entitiesWithExtInfo));
            }
            super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	
	}
}
