/*
 * Keeps the notification list, a last-poll marker and an unseen count as model properties, and
 * merges each server payload into them. performUpdate runs the base update first. It then prepends
 * newly polled notifications when the poll marker has advanced, drops those listed for deletion
 * while recounting unread ones, and trims both the list and the count to maxNotificationLength.
 * setNotificationsRead zeroes the count and flags each stored notification as read. Every step ORs
 * its result into one didChange value.
 */
package com.brimevio.valor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Notifications model is part of all models required to
 * Serialize and save to and receive and updates from server.
 * This model specifically handles the notifications sent from
 * the server.
 * 
 * Data is stored to disk for later retrieval.
 *
 */
public class NotificationsModel extends Model
{
	private static final long serialVersionUID = 2210415514635761609L;
	
	/**
	 * Upper bound for both the stored list length and the unseen count; with 20, at most twenty
	 * notifications are kept and the count never exceeds twenty.
	 */
	public static int maxNotificationLength = 20;

	public static String mNotifications = "mNotifications";
	public static String mNotificationsLastUpdated = "mLastUpdated";
	public static String mNumUnseenNotifications = "mNumUnseenNotifications";

	/**
	 * Shared by all instances and built on the first call; it holds no entries.
	 */
	private static Map<String, String> MAPPING = null;
	@Override
	public Map<String, String> mapping()
	{
		if (MAPPING==null) {
			Map<String, String> m = new HashMap<String, String>();
			MAPPING = Collections.unmodifiableMap(m);
		}
		return MAPPING;
	}
	
	/**
	 * Cached per instance. The defaults are 0 for the poll marker, 0 for the count and an empty
	 * list for notifications.
	 */
	private Map<String, Object> PROPERTIES = null;
	@Override
	public Map<String, Object> propertyTypes()
	{
		if (PROPERTIES==null) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(mNotificationsLastUpdated, 0);
			m.put(mNotifications, new ArrayList<NotificationModel>());
			m.put(mNumUnseenNotifications, 0);
			PROPERTIES = Collections.unmodifiableMap(m);
		}
		return PROPERTIES;
	}

	@Override
	public String getCacheFilename()
	{
		return "notifications";
	}

	@Override
	protected boolean performUpdate(Map<String, Object> newProperties)
	{
		boolean didChange = super.performUpdate(newProperties);
		
		@SuppressWarnings("unchecked")
		ArrayList<NotificationModel> notifications = (ArrayList<NotificationModel>)getProperty(mNotifications);
		int numUnseenNotifications = 0;
		// Starts from the stored count, or 0 when none is stored.
		if (getProperty(mNumUnseenNotifications) != null)
			numUnseenNotifications = (Integer) getProperty(mNumUnseenNotifications);
		
		//if this is a new notification
        Integer last_notification_poll = (Integer)newProperties.get("last_notification_poll");
        //if nothing has changed since the previous update do nothing
        if (last_notification_poll != null && (getProperty(mNotificationsLastUpdated) == null || last_notification_poll > (Integer) getProperty(mNotificationsLastUpdated))) {
			// Reached only when the payload carries last_notification_poll above the stored
			// marker, or no marker is stored. With a stored 100, an incoming 100 skips everything,
			// while an incoming 105 records 105 and imports the list.
			didChange |= setProperty(mNotificationsLastUpdated, last_notification_poll);
			// When the marker advances, the payload must also hold a notifications list whose
			// entries are HashMaps.
			ArrayList<?> notificationsInfo = (ArrayList<?>)newProperties.get("notifications");
			// Each incoming entry counts as unseen until the deletion pass below recounts.
			numUnseenNotifications += notificationsInfo.size();
			for (int i=0;i<notificationsInfo.size();i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> notificationData = (HashMap<String, Object>)notificationsInfo.get(i);
				NotificationModel notification = new NotificationModel();
				notification.setProperty("mId", notificationData.get("id")); // notification id
				notification.setProperty("mText", notificationData.get("text")); // notification text
				notification.setProperty("mImage", notificationData.get("image")); // notification image
				notification.setProperty("mCategory", notificationData.get("category")); // notification category
				NotificationAttribute attribute = new NotificationAttribute(
						(String)notificationData.get("attribute"),
						notificationData.get("attribute_data"));
				notification.setProperty("mAttribute", attribute); // notification attribute
				notification.setProperty("mDate", notificationData.get("created_at")); // notification date
				// Inserting at index 0 reverses payload order: payload [A, B] on existing [X]
				// gives [B, A, X], so later trimming keeps the front of the list.
				notifications.add(0, notification);
			}
			if (notifications!=null) {
				didChange |= setProperty(mNotifications, notifications);
			}
        }

		ArrayList<?> notificationsToDelete = (ArrayList<?>)newProperties.get("notifications_delete");
		// after deleting, the unseen count is recounted from the remaining
		// notifications.
		if (notificationsToDelete!=null && notificationsToDelete.size()>0) {
			ArrayList<NotificationModel> trimmed = new ArrayList<NotificationModel>();
			numUnseenNotifications = 0;
			for (int i=0;i<notifications.size();i++) {
				NotificationModel notification = notifications.get(i);
				// Ids are matched with equals, so a deletion id must have the same boxed type as
				// the stored mId.
				if (notificationsToDelete.contains(notification.getProperty("mId"))==false) {
					trimmed.add(notification);
					// Each kept notification needs a Boolean mIsRead here, because the value is
					// unboxed directly.
					boolean read = (Boolean)notification.getProperty("mIsRead");
					if (!read) numUnseenNotifications += 1;
				}
			}
			// The list property is replaced only if at least one entry was removed.
			if (notifications.equals(trimmed)==false) {
				notifications = trimmed;
				didChange |= setProperty(mNotifications, notifications);
			}
		}
		
		if (notifications!=null && notifications.size()>maxNotificationLength) {
			// subList is a view, so it is copied into a fresh ArrayList. For example, 23 entries
			// become the first 20, and the last 3 are dropped.
			List<NotificationModel> otherList = notifications.subList(0, maxNotificationLength);
			notifications = new ArrayList<NotificationModel>(otherList);
			didChange |= setProperty(mNotifications, notifications);
		}

		// Capped like the list: 25 unseen becomes 20.
		if (numUnseenNotifications>maxNotificationLength) numUnseenNotifications = maxNotificationLength;
		// Written only when a count is already stored and differs from the new value.
		if (getProperty(mNumUnseenNotifications) != null && ((Integer) getProperty(mNumUnseenNotifications))!=numUnseenNotifications) {
			didChange |= setProperty(mNumUnseenNotifications, numUnseenNotifications);
		}
		
		return didChange;
	}
	
	public boolean setNotificationsRead()
	{
		// The count and every mIsRead write are ORed together, and notifyDidChange is called once
		// after the loop, only if any write reported a change.
		boolean didChange = setProperty(mNumUnseenNotifications, 0);
		@SuppressWarnings("unchecked")
		ArrayList<NotificationModel> notifications = (ArrayList<NotificationModel>) getProperty(mNotifications);
		int size = notifications.size();
		for (int i=0; i<size; i++) {
			NotificationModel notification = notifications.get(i);
			didChange |= notification.setProperty("mIsRead", true);
		}
		
		if (didChange) {
			notifyDidChange();
		}
		
		return didChange;
	}
}
