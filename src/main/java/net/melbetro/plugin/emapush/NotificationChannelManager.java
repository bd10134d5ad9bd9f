/*
 * Bridges Capacitor call data and Android notification channels through the NotificationManager
 * handed to the constructor. createChannel(PluginCall) checks that id and name are present, then
 * passes the whole call data to createChannel(JSObject), which fills every missing field with a
 * default before creating the channel. deleteChannel removes a channel by id, and listChannels
 * turns each channel the manager returns into an object and resolves them as an array under
 * "channels". The only state is the context, used for the package name in sound URIs, and the
 * manager.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Creates, lists and deletes the app's notification channels.
 */
public class NotificationChannelManager {
    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationChannelManager(Context context, NotificationManager notificationManager) {
        this.context = context;
        this.notificationManager = notificationManager;
    }

    /**
     * Creates the channel that the object describes. An empty sound makes a silent channel, a
     * missing one keeps the system's default sound.
     */
    public void createChannel(JSObject channel) {
        // Importance falls back to IMPORTANCE_DEFAULT. Id and name are not checked here, so
        // callers other than the PluginCall overload must supply both.
        NotificationChannel notificationChannel = new NotificationChannel(
                channel.getString("id"),
                channel.getString("name"),
                channel.getInteger("importance", NotificationManager.IMPORTANCE_DEFAULT)
        );
        // Missing keys give an empty description, public lockscreen visibility, and vibration and
        // lights switched off.
        notificationChannel.setDescription(channel.getString("description", ""));
        notificationChannel.setLockscreenVisibility(channel.getInteger("visibility", Notification.VISIBILITY_PUBLIC));
        notificationChannel.enableVibration(channel.getBoolean("vibration", false));
        notificationChannel.enableLights(channel.getBoolean("lights", false));
        String lightColor = channel.getString("lightColor");
        if (lightColor != null) {
            // Color.parseColor throws IllegalArgumentException on a string it cannot read, so a
            // bad lightColor aborts creation. "#FF0000" and the "#AARRGGBB" form written by
            // listChannels are both accepted.
            notificationChannel.setLightColor(Color.parseColor(lightColor));
        }
        String sound = channel.getString("sound");
        // An empty string and a missing key mean different things: "" clears the sound so the
        // channel is silent, while null leaves the system default.
        if (sound != null && sound.isEmpty()) {
            notificationChannel.setSound(null, null);
        } else if (sound != null) {
            // Raw resources are named without extension, so the last dot and what follows are cut:
            // "alarm.mp3" becomes "alarm", and "a.b.mp3" becomes "a.b".
            String name = sound.contains(".") ? sound.substring(0, sound.lastIndexOf('.')) : sound;
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + name);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(uri, audioAttributes);
        }
        // On Android, creating a channel whose id already exists updates only a few properties
        // such as name and description, so sound, vibration and lights keep their first values.
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public void createChannel(PluginCall call) {
        // The check runs before the JSObject overload so NotificationChannel never gets a null id
        // or name; a call with an id but no name is rejected.
        if (call.getString("id") == null || call.getString("name") == null) {
            call.reject("Channel missing identifier or name");
            return;
        }
        createChannel(call.getData());
        call.resolve();
    }

    public void deleteChannel(PluginCall call) {
        String id = call.getString("id");
        if (id == null) {
            call.reject("Channel missing identifier");
            return;
        }
        notificationManager.deleteNotificationChannel(id);
        call.resolve();
    }

    public void listChannels(PluginCall call) {
        JSArray channels = new JSArray();
        for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
            JSObject channel = new JSObject();
            channel.put("id", notificationChannel.getId());
            channel.put("name", notificationChannel.getName());
            channel.put("description", notificationChannel.getDescription());
            channel.put("importance", notificationChannel.getImportance());
            channel.put("visibility", notificationChannel.getLockscreenVisibility());
            // getSound is a Uri, or null for a silent channel.
            channel.put("sound", notificationChannel.getSound());
            channel.put("vibration", notificationChannel.shouldVibrate());
            channel.put("lights", notificationChannel.shouldShowLights());
            // %08X prints the ARGB int as eight hex digits, negatives in two's complement: opaque
            // red 0xFFFF0000 gives "#FFFF0000", and an unset colour of 0 gives "#00000000".
            channel.put("lightColor", String.format("#%08X", notificationChannel.getLightColor()));
            channels.put(channel);
        }
        JSObject result = new JSObject();
        result.put("channels", channels);
        call.resolve(result);
    }
}
