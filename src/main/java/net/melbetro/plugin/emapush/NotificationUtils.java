/*
 * Static helpers for notification code: the immutable PendingIntent flag, and the system
 * notification manager, handed out only while the app may show notifications.
 */
package net.melbetro.plugin.emapush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.content.ContextCompat;

public abstract class NotificationUtils {
   /**
    * Returns FLAG_IMMUTABLE alone, with no update or cancel flag added.
    */
   public static final int getImmutableFlags() {
      return immutableFlag();
   }

   private static final int immutableFlag() {
      return PendingIntent.FLAG_IMMUTABLE;
   }

   public static final NotificationManager getNotificationManager(Context context) {
      return findNotificationManager(context);
   }

   // Returns the notification manager only while notifications are enabled.
   private static final NotificationManager findNotificationManager(Context context) {
      // ContextCompat returns null when the service cannot be found.
      NotificationManager notificationManager = (NotificationManager)ContextCompat.getSystemService(context, NotificationManager.class);
      if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
         return notificationManager;
      } else {
         return null;
      }
   }
}
