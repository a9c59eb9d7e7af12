package cc.catalysts.cp.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Helper class for showing notifications in the android status ui.
 */
public final class NotificationUtil {

	private NotificationUtil() { }

	/**
	 * Shows a notification.
	 * 
	 * @param app
	 *            The context used to show the notification.
	 * @param id
	 *            The id of the notification.
	 * @param pendingIntent
	 *            The intent that should be executed, when the notification is clicked.
	 * @param icon
	 *            The icon for the notification.
	 * @param textTitle
	 *            The title of the notification.
	 * @param textSmall
	 *            The description text of the notification.
	 * @param textTicker
	 *            The text that further informs the user in the status bar. May be null, if there is
	 *            no ticker.
	 */
	public static void showAppNotification(final Context app, final int id, final Intent pendingIntent,
			final int icon, final CharSequence textTitle, final CharSequence textSmall,
			final CharSequence textTicker) {
		final NotificationManager notificationManager = getNotificationManager(app);

		// The flag value is passed to PendingIntent.getActivity unchanged. Request code 0 means
		// notifications with equal intents share one PendingIntent.
		final PendingIntent contentIntent = PendingIntent.getActivity(app.getApplicationContext(), 0,
				pendingIntent,
				268435472);

		// A null ticker shows no status-bar ticker text.
		final Notification not = new Notification(icon,
				textTicker,
				System.currentTimeMillis());
		not.setLatestEventInfo(app, textTitle, textSmall, contentIntent);

		// Enables the default sound, vibration and lights together.
		not.defaults = Notification.DEFAULT_ALL;

		// show the notification to the system
		notificationManager.notify(id, not);
	}

	/**
	 * Removes all notifications created by this app.
	 */
	public static void clearAppNotifications(final Context appContext) {
		// Only this app's notifications are cancelled, including those with other ids.
		getNotificationManager(appContext).cancelAll();
	}

	/**
	 * Removes the notification with the given id.
	 */
	public static void clearAppNotifications(final Context c, final int id) {
		getNotificationManager(c).cancel(id);
	}

	/**
	 * Returns the default notification manager for this app.
	 */
	private static NotificationManager getNotificationManager(final Context appContext) {
		return (NotificationManager) appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
