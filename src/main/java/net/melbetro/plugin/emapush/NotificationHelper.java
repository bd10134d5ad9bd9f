/*
 * Creates a Notification.Builder bound to the given notification channel id and returns it with
 * nothing else set, for callers to configure.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationHelper {
  public static Notification.Builder newNotificationBuilder (Context context, String pushChannelId) {
    Notification.Builder notBuilder = new Notification.Builder(context, pushChannelId);
    return notBuilder;
  }
}
