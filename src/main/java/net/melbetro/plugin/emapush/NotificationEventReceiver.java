/*
 * Posts Android notifications and listens for the in-app broadcast sent when one is deleted,
 * passing the action name to a callback. register must run before any broadcast can arrive, and
 * unregister tolerates a receiver that is not registered. showNotification sets a tap intent that
 * reopens the given activity and a delete intent that broadcasts DELETE on the receiver's action
 * string. onReceive turns that extra back into a NotificationAction. cancelNotification and
 * showNotification do nothing while the notification manager is unavailable or notifications are
 * disabled.
 */
package net.melbetro.plugin.emapush;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NotificationEventReceiver extends BroadcastReceiver {
   private final Context context;

   private final String broadcastAction;

   private final Function1<String, Unit> eventCallback;

   public NotificationEventReceiver(Context context, String broadcastAction, Function1<String, Unit> notifyEventCallback) {
      super();
      this.context = context;
      this.broadcastAction = broadcastAction;
      this.eventCallback = notifyEventCallback;
   }

   /**
    * Adapts the Java callback to the Kotlin Function1 form taken by the main constructor,
    * returning Unit after each call.
    */
   public NotificationEventReceiver(Context context, String broadcastAction, EventCallback notifyEventCallback) {
      this(context, broadcastAction, action -> {
         notifyEventCallback.onEvent(action);
         return Unit.INSTANCE;
      });
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String actionName;
      if (intent != null) {
         actionName = intent.getStringExtra("notificationAction");
      } else {
         actionName = null;
      }

      // Unknown action names are ignored.
      NotificationAction action = null;
      if (actionName != null) {
         try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name other
            // than CLICK or DELETE; the catch turns that into null.
            action = NotificationAction.valueOf(actionName);
         } catch (Throwable e) {
            action = null;
         }
      }

      if (action != null) {
         // The callback gets the constant name, so only "CLICK" or "DELETE" ever reaches it.
         this.eventCallback.invoke(action.name());
      }

   }

   public final void register() {
      IntentFilter filter = new IntentFilter(this.broadcastAction);
      // From Android 13 on, the receiver is registered as not exported, so other apps' broadcasts
      // do not reach it; the delete intent still arrives because it names this app's package.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
         this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
         this.context.registerReceiver(this, filter);
      }

   }

   public final void unregister() {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
      // swallowing it makes repeated calls harmless.
      try {
         this.context.unregisterReceiver(this);
      } catch (IllegalArgumentException e) {
      }

   }

   private final PendingIntent createActionPendingIntent(NotificationAction notificationAction) {
      // Request code 10 and an explicit package; the action name travels in the notificationAction
      // extra that onReceive reads.
      return PendingIntent.getBroadcast(this.context, 10, new Intent()
              .setAction(this.broadcastAction)
              .setPackage(this.context.getPackageName())
              .putExtra("notificationAction", notificationAction.name()), NotificationUtils.getImmutableFlags());
   }

   private final PendingIntent createActivityPendingIntent(Activity activity, NotificationAction notificationAction) {
      // Starts the activity's own class with the MAIN action, so a tap opens the app rather than
      // sending a broadcast.
      return PendingIntent.getActivity(this.context, 10, new Intent(this.context, activity.getClass()).setAction("android.intent.action.MAIN"), NotificationUtils.getImmutableFlags());
   }

   public final Unit cancelNotification(int notificationId) {
      NotificationManager notificationManager = NotificationUtils.getNotificationManager(this.context);
      if (notificationManager != null) {
         notificationManager.cancel(notificationId);
         return Unit.INSTANCE;
      } else {
         // Null tells the caller that the manager was unavailable or notifications are disabled,
         // so nothing was cancelled.
         return null;
      }
   }

   public final void showNotification(Activity currentActivity, String channel, String smallIcon, String color, String title, String text, String bigText, int notificationId) {
      NotificationManager notificationManager = NotificationUtils.getNotificationManager(this.context);
      if (notificationManager != null) {
         Notification.Builder baseBuilder;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            EmaPushHelpers.init();
            baseBuilder = NotificationHelper.newNotificationBuilder(this.context, channel);
         } else {
            baseBuilder = new Notification.Builder(this.context);
         }
         Notification.Builder builder = baseBuilder.setContentIntent(this.createActivityPendingIntent(currentActivity, NotificationAction.CLICK))
            .setDeleteIntent(this.createActionPendingIntent(NotificationAction.DELETE))
            .setSmallIcon(smallIcon != null ? this.context.getResources().getIdentifier(smallIcon, "drawable", this.context.getPackageName()) : this.context.getApplicationInfo().icon);
         if (color != null) {
            // parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException otherwise.
            builder.setColor(Color.parseColor(color));
         }

         if (title != null) {
            builder.setContentTitle(title);
         }

         if (text != null) {
            builder.setContentText(text);
         }

         if (bigText != null) {
            Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(bigText);
            if (style != null) {
               builder.setStyle(style);
            }
         }

         // Posting with an id that is already shown replaces that notification.
         notificationManager.notify(notificationId, builder.build());
      }

   }
}
