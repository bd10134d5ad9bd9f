// Stand-in for the push service's client: its real tokens need Google Play services and Google's
// servers, which cannot run here (see README). It makes one random token and keeps it. While the
// system property firebase.messaging.unavailable is set, a token request fails as it does on a
// device that cannot reach the push service.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private boolean autoInitEnabled;
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
    }

    public synchronized Task<String> getToken() {
        if (System.getProperty("firebase.messaging.unavailable") != null) {
            return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return new Task<>(token, null);
    }
}
