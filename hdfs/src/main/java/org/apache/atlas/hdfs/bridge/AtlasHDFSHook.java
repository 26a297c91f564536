/*
 * Singleton hook that turns HDFS create and delete events into Atlas notifications sent under the
 * current Hadoop user. initialize() must run first to capture that user from UserGroupInformation.
 * publishEvent then dispatches on the event type to a create or delete publisher. Each publisher
 * wraps a non-empty payload in a single V2 request and hands it to AtlasHook.notifyEntities
 * together with the captured user. Keytab and principal settings are read from the inherited
 * atlasProperties.
 */
package org.apache.atlas.hdfs.bridge;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.hdfs.lineage.Constants;
import org.apache.atlas.hook.AtlasHook;
import org.apache.atlas.model.instance.AtlasEntity;
import org.apache.atlas.model.instance.AtlasObjectId;
import org.apache.atlas.model.notification.HookNotification;
import org.apache.atlas.type.AtlasType;
import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AtlasHook sends lineage information to the AtlasSever.
 */
public class AtlasHDFSHook extends AtlasHook {
	private static final Logger LOG = LoggerFactory.getLogger(AtlasHDFSHook.class);

	/**
	 * Created eagerly; the private constructor leaves getInstance() as the only way to reach the
	 * hook.
	 */
	private static final AtlasHDFSHook INSTANCE = new AtlasHDFSHook();

	public static final String HDFS_SOURCE = "hdfs";
	/**
	 * Set only by initialize(); until then null is what gets passed to notifyEntities.
	 */
	private UserGroupInformation ugi;

	public static AtlasHDFSHook getInstance() {
		return INSTANCE;
	}

	private AtlasHDFSHook() {

	}

	@Override
	public String getMessageSource() {
		return HDFS_SOURCE;
	}

	public void initialize() throws AtlasBaseException {
		try {
			// A failure here is logged and rethrown wrapped in AtlasBaseException, leaving ugi
			// unset.
			ugi = UserGroupInformation.getCurrentUser();
		} catch (IOException e) {
			String msg = "Error encountered in getting the user information.";
			LOG.error(msg, e);
			throw new AtlasBaseException(msg, e);
		}

		LOG.info("Initialization completed successfully.");
	}

	/**
	 * Publish an event to Atlas
	 *
	 * @param event
	 * @throws Exception
	 */
	public void publishEvent(AtlasHDFSEvent event) throws Exception {
		// The event's runtime class must match its type: a CREATE event that is not an
		// AtlasHDFSCreateEvent fails with ClassCastException in the publisher's cast.
		switch (event.getEventType()) {
		case CREATE: {
			publishCreateEventNotification(event);
			break;
		}

		case DELETE: {
			publishDeleteEventNotification(event);
			break;
		}

		// Reached only for an enum constant that has no case above.
		default:
			throw new AtlasBaseException("Unknown event type received. EventType: " + event.getEventType());
		}
	}

	/**
	 * Sends an delete notification message to Atlas and Logs the notification
	 * message
	 *
	 * @param event
	 */
	private void publishDeleteEventNotification(AtlasHDFSEvent event) {
		if (event instanceof AtlasHDFSEvent) {
			AtlasHDFSDeleteEvent deleteEvent = (AtlasHDFSDeleteEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending delete event to Atlas: {}", deleteEvent.getEntiObjectIds().toString());
			}

			List<HookNotification> notificationMessages = null;
			List<AtlasObjectId> atlasObjectIds = deleteEvent.getEntiObjectIds();
			// Only a non-empty id list yields one EntityDeleteRequestV2 carrying the JVM user
			// name; otherwise notificationMessages stays null and null is passed on.
			if (atlasObjectIds != null && CollectionUtils.isNotEmpty(atlasObjectIds)) {
				notificationMessages = Collections.singletonList(
						new HookNotification.EntityDeleteRequestV2(deleteEvent.getUserName(), atlasObjectIds));
			}
			super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	}

	/**
	 * Sends an createEvent notification message to Atlas and Logs the notification
	 * message
	 *
	 * @param event
	 */
	private void publishCreateEventNotification(AtlasHDFSEvent event) {
		if (event instanceof AtlasHDFSEvent) {
			AtlasHDFSCreateEvent createEvent = (AtlasHDFSCreateEvent) event;
			if (LOG.isDebugEnabled()) {
				LOG.debug("Sending create event to Atlas: {}", createEvent.getEntitiesWithExtInfo().toString());
			}

			List<HookNotification> notificationMessages = null;
			AtlasEntity.AtlasEntitiesWithExtInfo entitiesWithExtInfo = createEvent.getEntitiesWithExtInfo();
			// Only the top-level entity list is checked: a wrapper holding referred entities but
			// no entities still produces no request.
			if (entitiesWithExtInfo != null && CollectionUtils.isNotEmpty(entitiesWithExtInfo.getEntities())) {
				notificationMessages = Collections.singletonList(new HookNotification.EntityCreateRequestV2(
						createEvent.getUserName(), entitiesWithExtInfo));
			}
			super.notifyEntities(notificationMessages, ugi);
			if (LOG.isDebugEnabled()) {
				LOG.debug("Message sent is {}", AtlasType.toJson(notificationMessages));
			}
		}
	}

	public String getJAASKeyTab() {
		// Both getters return an empty string when the key is absent from the Atlas properties.
		return atlasProperties.getString(Constants.JAAS_KEYTAB, "");
	}

	public String getJAASPrincipal() {
		return atlasProperties.getString(Constants.JAAS_PRINCIPAL, "");
	}
}
