package net.melbetro.plugin.emapush;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Android creates this service itself, so it keeps no state and hands every message and token to
 * the plugin's static methods.
 */
public class MessagingService extends FirebaseMessagingService {
    /**
     * Receives push messages and forwards them to the EmaPushPlugin.
     *
     * @param message the push data sent from the backend.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        EmaPushPlugin.sendRemoteMessage(message);
    }


    /**
     * Called when the FCM token of the application has changed.
     *
     * @param token the new FCM token.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Pass the token to the EmaPushPlugin (static).
        EmaPushPlugin.onNewToken(token);
    }
}
