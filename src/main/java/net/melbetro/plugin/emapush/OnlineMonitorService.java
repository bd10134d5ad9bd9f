/*
 * A foreground service that keeps a partial wake lock, shows an ongoing notification and runs two
 * repeating handler tasks once started. The first is a 30-second poll that works out a presence
 * status from the times of the plugin's last presence response and last alert fetch. The second
 * sends "armed" watchdog pings every second. The plugin is attached through the binder and
 * setPlugin; until then the poll finds no plugin and treats presence as unknown. Status changes go
 * to the plugin and into the notification text, and onDestroy undoes the lock, the tasks and the
 * armed state.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * This service runs in the background and monitors online status of the application.
 */
public class OnlineMonitorService extends Service {
    /**
     * These strings are static so setNotificationStrings can change them before the service
     * starts; onStartCommand and refreshNotification read them when building the notification
     * text.
     */
    private static String onlineTitle = "Melbetro mobile";
    private static String onlineText = "Melbetro mobile is receiving alerts.";
    private static String offlineText = "Melbetro mobile is offline";
    /**
     * The builder is replaced on each onStartCommand, and refreshNotification reuses it to post
     * new text under notification id 1.
     */
    private static NotificationCompat.Builder notificationBuilder;

    /**
     * Set only from the start intent's extra; performAutoLogout does nothing while this is null.
     */
    private String userId;

    /**
     * Both handlers are created in onCreate with the no-argument constructor, so they use that
     * thread's looper and their tasks never run concurrently with each other.
     */
    private Handler pollHandler;
    private Handler armHandler;
    /**
     * A non-null task means it is scheduled; onStartCommand checks this so repeated starts don't
     * schedule a second chain, and onDestroy sets both back to null.
     */
    private Runnable pollTask = null;
    private Runnable armTask = null;
    private EmaPushPlugin plugin = null;
    private PresenceStatus onlineState = PresenceStatus.Online;
    /**
     * Flipped on every tick while presence is stale, so alerts are fetched on every other tick,
     * that is every 60 seconds.
     */
    private boolean fetchingAlerts = false;
    /**
     * Caps offline sounds at 3 per offline spell; reset when the state becomes NoPush or Online.
     */
    private int offlineSoundCount = 0;

    private PowerManager.WakeLock wakeLock = null;

    /**
     * Alternates a trailing space so two refreshes in a row with the same status still produce
     * different text.
     */
    private boolean notificationToggle = false;

    @Override
    public IBinder onBind(Intent bindIntent) {
        // Every bind gets the same LocalBinder, whose getService returns this instance so the
        // caller can hand over the plugin with setPlugin.
        return binder;
    }

    // Local binder for plugin communication
    public class LocalBinder extends Binder {
        OnlineMonitorService getService() {
            // Return this instance of the service
            return OnlineMonitorService.this;
        }
    }

    // IBinder instance
    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in onStartCommand so that one handler pair serves every start
        // of this instance.
        pollHandler = new Handler();
        armHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        Log.d("EmaPushMonitor", "onDestroy()");
        super.onDestroy();
        // Release WakeLock
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
            Log.d("EmaPushMonitor", "Released wakelock");
        }
        // Stop presence handler task
        if (pollTask != null) {
            // Each run reposts itself, so removing the pending post ends the chain; both run on
            // the handler's thread, so no run is in progress at this point.
            pollHandler.removeCallbacks(pollTask);
            pollTask = null;
        }
        // Stop watchdog armer handler task
        if (armTask != null) {
            armHandler.removeCallbacks(armTask);
            armTask = null;
            // Send "not armed" watchdog ping
            WatchdogPinger.sendPings(this, WatchdogState.NotArmed);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the extra is absent, the userId from an earlier start is kept.
        if (intent != null && intent.hasExtra("userId")) {
            userId = intent.getStringExtra("userId");
            Log.d("EmaPushMonitor", "OnlineMonitorService sai userId: " + userId);
        }
        String input = intent.getStringExtra("inputExtra");

        createNotificationChannel();
        // PendingIntent with FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
        String appPackageName = this.getPackageName();
        // Tapping the notification opens the app's launch activity; newer Android versions require
        // an explicit mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            getPackageManager().getLaunchIntentForPackage(appPackageName),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        notificationBuilder = new NotificationCompat.Builder(this, "OnlineMonitorServiceChannel")
            .setSmallIcon(R.drawable.ic_stat_access_alarm)
            .setContentTitle(onlineTitle)
            .setContentText(onlineText)
            .setNumber(0)
            .setContentIntent(pendingIntent);
        notificationToggle = false;

        Notification notification = notificationBuilder.build();

        // Id 1 matches the id used in refreshNotification, so later refreshes update this
        // notification in place.
        startForeground(1, notification);

        // Acquire WakeLock
        if (wakeLock == null) {
            // A partial wake lock keeps the CPU running with the screen off so the handler tasks
            // keep firing; it has no timeout and is held until onDestroy.
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EMA::OnlineMonitorService");
            wakeLock.acquire();
            Log.d("EmaPushMonitor", "Acquired wakelock");
        }

        // Only the first start schedules the poll and resets the state to Online with cleared
        // counters; later starts just rebuild the notification and may update userId.
        if (pollTask == null) {
            onlineState = PresenceStatus.Online;
            fetchingAlerts = false;
            offlineSoundCount = 0;

            // If the plugin is already set, notify it of the initial state.
            if (this.plugin != null) {
                // The plugin may have been attached before the service was started, so it is told
                // the initial state right away.
                this.plugin.notifyOnlineStatus(onlineState);
            }

            final OnlineMonitorService monitor = this;
            pollTask = new Runnable() {
                private static void logRetryFailure(Exception error) {
                    Log.w("EmaPushMonitor", "FCM token retry failed: " + error.getMessage());
                }

                @Override
                public void run() {
                    // The plugin is read again on every tick because setPlugin can replace it at
                    // any time.
                    EmaPushPlugin plugin = monitor.plugin;
                    PresenceReporter presenceReporter = plugin == null ? null : plugin.getPresenceReporter();
                    AlertManager alertManager = plugin == null ? null : plugin.getAlertManager();

                    // Time since the last presence response and since the last alert fetch, -1 if unknown.
                    long presenceDuration = -1L, alertDuration = -1L;
                    if (plugin != null) {
                        // A missing reporter or a last time of zero or less both give a duration
                        // of -1, meaning unknown, which counts as stale below.
                        long lastPresence = presenceReporter != null ? presenceReporter.getLastResponseTime() : 0L;
                        presenceDuration = lastPresence > 0 ? (System.currentTimeMillis() - lastPresence) : -1L;

                        if (alertManager != null) {
                            long lastFetch = alertManager.getLastFetchTime();
                            alertDuration = lastFetch > 0 ? (System.currentTimeMillis() - lastFetch) : -1L;
                        }
                    }
                    // Log the timestamps of last fetch
                    Log.d("EmaPushMonitor", "Presence duration: " + presenceDuration + ", alerts fetch duration: " + alertDuration);

                    // While the user is authenticated and no token is held, each tick asks
                    // Firebase for a token and passes it to sendToken on success; a failure is
                    // only logged and is retried on the next tick.
                    if (plugin != null && plugin.isAuthenticated) {
                        String token = plugin.fcmToken;
                        if (token == null || token.isEmpty()) {
                            Log.w("EmaPushMonitor", "FCM token is empty, retrying registration");
                            FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(sessionToken -> plugin.sendToken(sessionToken))
                                .addOnFailureListener(error -> logRetryFailure(error));
                        }
                    }

                    // 140000ms = 2 min 20 sec
                    // 100000ms = 1 min 40 sec
                    if (presenceDuration == -1L || presenceDuration > 140000L) {
                        PresenceStatus newStatus = PresenceStatus.Offline;
                        // A recent alert fetch shows "NoPush" instead of "Offline"
                        if (alertDuration == -1L || alertDuration >= 100000L) {
                            newStatus = PresenceStatus.Offline;
                        } else {
                            newStatus = PresenceStatus.NoPush;
                        }

                        // Only a transition notifies the plugin and refreshes the notification.
                        // Entering Offline clears fetchingAlerts so alerts are fetched on this
                        // tick, and entering NoPush clears the sound count.
                        if (onlineState != newStatus) {
                            onlineState = newStatus;
                            if (plugin != null) plugin.notifyOnlineStatus(onlineState);
                            if (onlineState == PresenceStatus.Offline) {
                                fetchingAlerts = false;
                            } else {
                                offlineSoundCount = 0;
                            }
                            monitor.refreshNotification();
                            Log.d("EmaPushMonitor", "New online state: " + onlineState);
                        }

                        if (presenceReporter != null) {
                            // Presence is reported on every stale tick, not only on alternate
                            // ticks.
                            presenceReporter.reportPresence("");
                            Log.d("EmaPushMonitor", "Reporting presence");
                        }
                        // Fetch alerts on every other tick
                        if (alertManager != null) {
                            // With fetchingAlerts false, true, false on ticks at 0, 30 and 60 s,
                            // alerts are fetched at 0 and 60 s.
                            if (fetchingAlerts == false) {
                                alertManager.fetchAlerts();
                                Log.d("EmaPushMonitor", "Fetching alerts");
                                if (onlineState == PresenceStatus.Offline) {
                                    // No more than 3 sounds
                                    if (offlineSoundCount < 3) {
                                        // Sound plays only when the last fetch time is known and
                                        // at least 5 s old, so there is no sound if no fetch has
                                        // ever completed; at most 3 play per offline spell, and
                                        // only on fetch ticks.
                                        if (plugin != null && alertDuration != -1L && alertDuration >= 5000L) {
                                            offlineSoundCount++;
                                            Log.d("EmaPushMonitor", "Playing offline sound " + offlineSoundCount + " of 3 :alertDuration: " + alertDuration);
                                            alertManager.playOfflineSound();
                                        } else {
                                            Log.d("EmaPushMonitor", "OFFLINE - autologin not ready, no sound " + alertDuration);
                                        }
                                    }
                                }
                            }
                        }
                        // Flipped on every stale tick, even when there is no alert manager.
                        fetchingAlerts = !fetchingAlerts;
                    } else {
                        // Between 100 s and 140 s of presence age, alerts are fetched on every
                        // tick and the state is left as it is, so an Offline or NoPush state
                        // returns to Online only once presence is within 100 s.
                        if (presenceDuration > 100000L) {
                            // Presence is getting old: fetch alerts before going offline
                            if (alertManager != null) {
                                alertManager.fetchAlerts();
                                Log.d("EmaPushMonitor", "Fetching alerts (ahead of offline)");
                            }
                        } else if (onlineState != PresenceStatus.Online) {
                            onlineState = PresenceStatus.Online;
                            fetchingAlerts = false;
                            offlineSoundCount = 0;
                            if (plugin != null) plugin.notifyOnlineStatus(onlineState);
                            monitor.refreshNotification();
                            Log.d("EmaPushMonitor", "New online state: " + onlineState);
                        }
                    }
                    // Reposted after the work is done, so the period is 30 s plus the time the run
                    // takes.
                    pollHandler.postDelayed(pollTask, 30 * 1000L); // 30s
                }
            };
            // The first check comes 30 s after start, so the initial Online state holds for at
            // least that long.
            pollHandler.postDelayed(pollTask, 30 * 1000L); // 30s initial delay
        }

        // Start a new task to send watchdog signals at 1s intervals
        if (armTask == null) {
            final OnlineMonitorService monitor = this;
            armTask = new Runnable() {
                @Override
                public void run() {
                    // Send "armed" watchdog ping
                    WatchdogPinger.sendPings(monitor, WatchdogState.Armed);
                    // Each run reposts itself 1 s later; the first run is posted with no delay, so
                    // the first ping goes out at once.
                    armHandler.postDelayed(armTask, 1000); // 1 second
                }
            };
            armHandler.postDelayed(armTask, 0); // Start immediately
        }

        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder is ignored. Creating an existing channel again does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                "OnlineMonitorServiceChannel",
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_LOW
            );
            // Low importance posts the ongoing notification without sound, and badges are off.
            serviceChannel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; nothing is stopped or released when the app's task is removed.
        Log.d("EmaPushMonitor", "onTaskRemoved()");
    }

    // Called when the foreground service times out; stops the service and logs the user out
    @Override
    public void onTimeout(int startId, int fgsType) {
        // onTimeout with these parameters exists from API 34, hence the guard.
        // stopForeground(true) removes the notification, and stopSelf leads to onDestroy, which
        // releases the lock and tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            stopForeground(true);
            stopSelf();
            performAutoLogout();
        }
    }

    /**
     * Takes effect at the next onStartCommand build or refreshNotification; the notification
     * already shown is not changed until then.
     */
    public static void setNotificationStrings(String title, String online, String offline) {
        onlineTitle = title;
        onlineText = online;
        offlineText = offline;
    }

    private void performAutoLogout() {
        // The plugin, its logout manager and a userId are all needed; if any is missing, the
        // logout is skipped.
        if (plugin != null && plugin.autologoutManager != null && userId != null) {
            Log.w("EmaPushMonitor", "doLogout autologout");
            plugin.autologoutManager.handleLogout(userId, true);
        }
    }

    /**
     * For example, with the default strings an online refresh shows "Melbetro mobile is receiving
     * alerts. " and the next one shows the text without the trailing space.
     */
    public void refreshNotification() {
        notificationToggle = !notificationToggle;
        String text = (onlineState == PresenceStatus.Offline ? offlineText : onlineText);
        if (notificationToggle) text += " ";
        // Before the first onStartCommand there is no builder, so this does nothing.
        if (notificationBuilder != null) {
            notificationBuilder.setContentText(text);
            // Get the NotificationManager service
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.notify(1, notificationBuilder.build());
            Log.i("EmaPushMonitor", "Notification refreshed: " + text);
        }
    }

    /**
     * The poll task reads this field on each tick, so a new plugin takes effect at the next tick;
     * null makes presence unknown and stops status updates.
     */
    public void setPlugin(EmaPushPlugin plugin) {
        this.plugin = plugin;
        Log.i("EmaPushMonitor", "Plugin reference set: " + plugin);
    }
}
