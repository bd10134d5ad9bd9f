/*
 * Connects Firebase Cloud Messaging and several Android services to a Capacitor web app. Incoming
 * push messages arrive through static entry points and are either handled natively (presence
 * requests, alert updates and deletes, forced and automatic logout) or forwarded to JS as events,
 * while lifecycle callbacks track whether the app is in the foreground. Login and logout go
 * through the private setAuthenticationData, which starts and binds a monitor service, fetches a
 * poll period over HTTP and then runs a main-thread timer that emits periodic trigger events while
 * the app is visible. Static fields hold the bridge and at most one message received before load,
 * which load replays. The remaining plugin methods cover delivered notifications, channels,
 * permission queries, alert settings and reminder notifications.
 */
package net.melbetro.plugin.emapush;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with Capacitor under the name EmaPush; the phone_state, record_audio and notifications
 * aliases map to Android runtime permissions, while the receive alias lists no permission strings.
 */
@CapacitorPlugin(
        name = "EmaPush",
        permissions = {
                @com.getcapacitor.annotation.Permission(alias = "receive"),
                @com.getcapacitor.annotation.Permission(alias = "phone_state", strings = Manifest.permission.READ_PHONE_STATE),
                @com.getcapacitor.annotation.Permission(alias = "record_audio", strings = Manifest.permission.RECORD_AUDIO),
                @com.getcapacitor.annotation.Permission(alias = "notifications", strings = Manifest.permission.POST_NOTIFICATIONS)
        }
)
public class EmaPushPlugin extends Plugin {
    private static final String TAG = "EmaPushPlugin";

    // Event names emitted through notifyListeners; load picks one of the two reminder names from
    // the event name its reminder callback receives.
    public static final String EVENT_TOKEN_CHANGE = "registration";
    public static final String EVENT_TOKEN_ERROR = "registrationError";
    public static final String EVENT_NOTIFICATION_DISMISS_REMINDER = "reminderDismiss";
    public static final String EVENT_NOTIFICATION_CLICK_REMINDER = "reminderClick";
    // Broadcast action used by the reminder receiver created in load and matched by
    // FILTER_EVENT_NOTIFICATION.
    public static final String ACTION_NOTIFICATION_REMINDER = "net.melbetro.plugin.emapush.ACTION.NOTIFICATION.REMINDER";

    // Request code passed with the READ_PHONE_STATE request in requestPhoneStateAccess.
    private static final int REQUEST_PERMISSION_PHONE_STATE = 123878;


    // Filter that matches only broadcasts carrying ACTION_NOTIFICATION_REMINDER.
    private static final IntentFilter FILTER_EVENT_NOTIFICATION = new IntentFilter(ACTION_NOTIFICATION_REMINDER);


    // Process-wide handle assigned in load, so static entry points, which have no plugin
    // reference, can look up the live instance through the bridge.
    public static Bridge staticBridge;
    // Single slot for a message that arrived while no instance was reachable; a later such message
    // overwrites an earlier one, and load replays and clears it.
    public static RemoteMessage lastMessage;
    // Returns the registered instance only while the bridge exists and still has a web view;
    // otherwise null, which the static callers treat as not loaded.
    public static EmaPushPlugin getPushPluginInstance() {
        if(EmaPushPlugin.staticBridge != null && EmaPushPlugin.staticBridge.getWebView() != null) {
            PluginHandle pushPlugin = EmaPushPlugin.staticBridge.getPlugin("EmaPush");

            if(pushPlugin != null) {
                return (EmaPushPlugin) pushPlugin.getInstance();
            }
        }

        return null;
    }

    // Static entry point for a refreshed messaging token; when no instance is reachable the token
    // is neither forwarded nor kept for later.
    public static void onNewToken(String newToken) {
        EmaPushPlugin pushPlugin = EmaPushPlugin.getPushPluginInstance();

        if(pushPlugin != null) {
            pushPlugin.sendToken(newToken);
        }
    }

    public MessagingService firebaseMessagingService;
    public NotificationManager notificationManager;
    // Helpers constructed in load around the activity; fireNotification and most plugin methods
    // delegate to them, so they are null until load runs.
    private NotificationChannelManager notificationChannelManager;
    private PresenceReporter presenceReporter;
    public AutologoutManager autologoutManager;
    private AlertManager alertManager;
    private NotificationEventReceiver reminderManager;
    private BatteryOptimizationHelper batteryOptimizationHelper;
    // Permission objects keyed by alias, built in load from PermissionHelper output that is given
    // the synthetic battery permission; requestPermission and getNeededPermissions read this map.
    private Map<String, Permission> permissions;

    // Set by setServerUrls: asBaseUrl feeds the poll-period request, upsBaseUrl the presence
    // report that follows a token change.
    public String asBaseUrl = null;
    public String upsBaseUrl = null;
    // Previous login state; the private setAuthenticationData compares it with the new value to
    // detect login and logout transitions and assigns it only at the end.
    public boolean isAuthenticated = false;
    // Stored by setAuthenticationData and emptied on logout; the trigger runnable stops
    // rescheduling once apiToken or alertServerToken is empty.
    public String apiToken = "";
    public String alertServerToken = "";
    // Last token handed to sendToken.
    public String fcmToken = "";
    public String phoneNumber = "";
    public String userGroupsToken = "";
    // Cached current language
    public String currentLanguage = "en";

    // Set when the bound service connects and cleared on disconnect or logout; every use checks
    // for null because binding completes asynchronously after login.
    private OnlineMonitorService onlineMonitorService = null;

    // Permissions without an Android runtime string; the battery entry derives its state from the
    // battery optimisation helper instead.
    private final Permission.NoOpPermission[] syntheticPermissions = new Permission.NoOpPermission[] {
            new BatteryPermission("battery")
    };

    // Re-emits each matching broadcast to JS under the broadcast's action string, with an empty
    // payload.
    private final BroadcastReceiver RECEIVER_EVENT_NOTIFICATION = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            notifyListeners(intent.getAction(), new JSObject());
        }
    };
    
    // Starts true; the lifecycle callbacks flip it, and only a change from background to
    // foreground delivers pendingAlertData.
    private boolean isAppInForeground = true;
    // Latest alert payload held until the app returns to the foreground; each setPendingAlertData
    // call replaces the previous one, so only the newest is sent.
    private JSObject pendingAlertData = null;

    // Interval bounds: 2 * 60 * 1000 = 120000 ms is the floor applied to server values, 15 * 60 *
    // 1000 = 900000 ms the fallback used whenever no valid value is fetched.
    private static final long MIN_SYSTEM_NOTIFICATION_INTERVAL_MS = 2 * 60 * 1000;
    private static final long DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS = 15 * 60 * 1000;
    // Seconds that getAlerts waits before fetching; multiplied by 1000L to get milliseconds for
    // postDelayed.
    private static final int DELAY_ALERT_FETCH_SEC = 1;
    
    // Main-looper handler and self-rescheduling runnable created by
    // initializeSystemNotificationTimer; both stay null until load finishes, which is why start
    // and stop check them.
    private Handler systemNotificationTimer;
    private Runnable systemNotificationRunnable;
    // Current trigger period, replaced on every login by fetchPollPeriodFromServer with a server
    // value clamped to at least 120000 ms, or with the default.
    private long systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;

    // Binding at login delivers the service's local binder here; the service gets this plugin so
    // it can call back into it, and the reference is dropped again on disconnect.
    private final ServiceConnection onlineMonitorServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on the service running in this process and returning
            // OnlineMonitorService.LocalBinder from onBind.
            OnlineMonitorService.LocalBinder binder = (OnlineMonitorService.LocalBinder) service;
            onlineMonitorService = binder.getService();
            onlineMonitorService.setPlugin(EmaPushPlugin.this);
            
            Log.i(TAG, "Connected to OnlineMonitorService: " + onlineMonitorService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onlineMonitorService = null;
            Log.i(TAG, "Disconnected from OnlineMonitorService");
        }
    };

    // Named by string in load as the callback after a Capacitor alias request; it resolves the
    // call whatever state the user chose, so JS reads the outcome separately.
    @PermissionCallback
    private void neededPermissionCallback(PluginCall call) {
        call.resolve();
    }

    @Override
    public void load() {
        Log.d(TAG, "Loading EmaPushPlugin...");
        // The first lambda resolves a call with no data; the second asks Capacitor for the alias's
        // permissions and routes the dialog result to neededPermissionCallback.
        this.permissions = Permission.grouper.groupByAlias(
                PermissionHelper.createPermissions(
                        this,
                        this.syntheticPermissions,
                        (Function2<PluginCall, PermissionState, Unit>) (PluginCall call, PermissionState state) -> {
                            call.resolve();
                            return Unit.INSTANCE;
                        }, (Function2<PluginCall, String, Unit>) (PluginCall call, String alias) -> {
                            requestPermissionForAlias(alias, call, "neededPermissionCallback");
                            return Unit.INSTANCE;
                        })
        );
        this.notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        this.firebaseMessagingService = new MessagingService();

        // From here on, static entry points such as sendRemoteMessage and onNewToken can reach
        // this instance through the bridge instead of parking messages.
        this.staticBridge = this.bridge;
        this.notificationChannelManager = new NotificationChannelManager(getActivity(), this.notificationManager);
        this.presenceReporter = new PresenceReporter(this, getActivity());
        this.autologoutManager = new AutologoutManager(this, getActivity(), notificationChannelManager);
        this.alertManager = new AlertManager(this, getActivity(), notificationChannelManager);
        this.batteryOptimizationHelper = new BatteryOptimizationHelper(getActivity());
        // Maps the receiver's event name to a JS event: NotificationAction.DELETE's name becomes
        // reminderDismiss, any other name becomes reminderClick.
        this.reminderManager = new NotificationEventReceiver(getContext(), ACTION_NOTIFICATION_REMINDER, (EventCallback) eventName -> notifyListeners(NotificationAction.DELETE.name().equals(eventName) ? EVENT_NOTIFICATION_DISMISS_REMINDER : EVENT_NOTIFICATION_CLICK_REMINDER, new JSObject()));

        // The replay comes after all helpers exist, because fireNotification delegates to the
        // presence reporter, alert manager and autologout manager.
        if(EmaPushPlugin.lastMessage != null) {
            fireNotification(EmaPushPlugin.lastMessage);
            EmaPushPlugin.lastMessage = null;
        }
        
        // Registered once per load and unregistered in handleOnDestroy;
        // initializeSystemNotificationTimer afterwards only builds the runnable, which first runs
        // after a login or a resume while logged in.
        this.reminderManager.register();
        
        // Initialize system notification timer
        initializeSystemNotificationTimer();
    }

    // Foreground state is set first so batched alert data is flushed, then notifications are
    // refreshed; the timer restarts only for a logged-in user, and handleOnPause removes it again,
    // so triggers fire only while the app is visible.
    @Override
    protected void handleOnResume() {
        Log.d(TAG, "App resumed - switching to foreground mode");
        setAppForegroundState(true);

        if (alertManager != null) {
            alertManager.refreshNotifications();
        }

        if (isAuthenticated) {
            Log.d(TAG, "Restarting system notification timer - app in foreground");
            startSystemNotificationTimer();
        }
    }

    // Handles an activity intent from a tapped push notification; only extras containing
    // google.message_id are treated as one, that value becomes the notification id and every other
    // extra is stringified into data.
    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);

        Bundle intentExtras = intent.getExtras();

        if(intentExtras != null && intentExtras.containsKey("google.message_id")) {
            JSObject actionOutput = new JSObject();
            JSObject notificationOutput = new JSObject();
            JSObject dataOutput = new JSObject();

            for(String key : intentExtras.keySet()) {
                if(key.equals("google.message_id")) {
                    notificationOutput.put("id", intentExtras.get(key));
                } else {
                    Object val = intentExtras.get(key);
                    // Null extras stay null instead of becoming the text null.
                    dataOutput.put(key, val != null ? val.toString() : null);
                }
            }

            notificationOutput.put("data", dataOutput);
            actionOutput.put("actionId", "tap");
            actionOutput.put("notification", notificationOutput);
            // Sent with the retain flag, so a JS listener attached after a cold start still
            // receives the tap with actionId tap.
            notifyListeners("pushNotificationActionPerformed", actionOutput, true);
        }
    }

    // Pushes alert keys to the alert manager's sync on every pause; the timer is removed only when
    // logged in, matching the condition under which handleOnResume starts it.
    @Override
    protected void handleOnPause() {
        Log.d(TAG, "App paused - switching to background mode");
        setAppForegroundState(false);
        
        if (alertManager != null) {
            alertManager.syncAlertKeys();
        }
        
        if (isAuthenticated) {
            Log.d(TAG, "Stopping system notification timer - app in background");
            stopSystemNotificationTimer();
        }
    }

    // Builds the runnable once. Each run checks login and both tokens, emits a trigger and
    // re-posts itself after the current interval, so an interval changed by a later login takes
    // effect from the next run. When any check fails it does not re-post, ending the cycle until
    // startSystemNotificationTimer posts it again.
    private void initializeSystemNotificationTimer() {
        systemNotificationTimer = new Handler(Looper.getMainLooper());
        systemNotificationRunnable = new Runnable() {
            @Override
            public void run() {
                if (isAuthenticated && apiToken != null && !apiToken.isEmpty() && alertServerToken != null && !alertServerToken.isEmpty()) {
                    Log.i(TAG, "Sending periodic system notification trigger to Angular");
                    sendSystemNotificationTrigger();
                    
                    systemNotificationTimer.postDelayed(this, systemNotificationIntervalMs);
                } else {
                    Log.i(TAG, "User no longer authenticated when trigger fired, stopping timer");
                }
            }
        };
    }

    public void notifyPresenceUpdate(JSObject ping) {
        notifyListeners("presenceReportUpdated", ping);
    }

    // The PresenceStatus value is put into the payload as given; its JS form depends on how
    // JSObject serialises the enum.
    public void notifyOnlineStatus(PresenceStatus state) {
        JSObject status = new JSObject();
        status.put("onlineState", state);
        notifyListeners("onlineStatusUpdated", status);
    }

    public void notifyAlerts(JSObject alertStatus) {
        notifyListeners("alertListUpdated", alertStatus);
    }

    // Called from fireNotification only with a non-negative time parsed from the message.
    public void notifyForceLogout(long timestamp) {
        JSObject results = new JSObject();
        results.put("time", timestamp);
        notifyListeners("forceLogout", results);
    }

    // Clears credentials through the private setAuthenticationData before telling JS; when
    // previously logged in, that runs handleLogout with an empty user id, unbinds and stops the
    // monitor service and stops the timer.
    public void notifyAutologout() {
        setAuthenticationData(false, "", "", "", false);
        notifyListeners("autologout", new JSObject());
    }
    
    public boolean isAppInForeground() {
        return isAppInForeground;
    }
    
    // Acts only on a background-to-foreground change, so repeated resumes do not resend; the
    // batched payload is emitted first, then the alert manager flushes its own pending
    // notifications.
    public void setAppForegroundState(boolean inForeground) {
        boolean wasInForeground = isAppInForeground;
        isAppInForeground = inForeground;
        
        if (inForeground && !wasInForeground) {
            if (pendingAlertData != null) {
                Log.d(TAG, "App returned to foreground - sending batched alert notification");
                notifyAlerts(pendingAlertData);
                pendingAlertData = null;
            }
            
            if (alertManager != null) {
                alertManager.flushPendingNotifications();
            }
        }
    }
    
    public void setPendingAlertData(JSObject alertData) {
        this.pendingAlertData = alertData;
    }

    // Static entry point for a received message: handled at once when the plugin is reachable,
    // otherwise parked in lastMessage for load to replay.
    public static void sendRemoteMessage(RemoteMessage message) {
        EmaPushPlugin pushPlugin = EmaPushPlugin.getPushPluginInstance();

        if(pushPlugin != null) {
            pushPlugin.fireNotification(message);
        } else {
            EmaPushPlugin.lastMessage = message;
        }
    }

    // Copies every data entry into the JS payload while classifying the message by its type value
    // and capturing baseUrl. Exactly one branch then runs, in this order of precedence:
    // PresenceRequest, ForceLogout, AlertUpdate or AlertDelete, AboutToAutologout, Autologout.
    // VisitUpdate, unknown and missing types all go to JS as pushNotificationReceived; the handled
    // types emit no such event.
    public void fireNotification(RemoteMessage message) {
        Log.i(TAG, "Push notification received");
        JSObject notificationOutput = new JSObject();
        JSObject dataOutput = new JSObject();

        notificationOutput.put("id", message.getMessageId());

        boolean isOnlineRequest = false;
        boolean isAlertUpdate = false;
        boolean isAlertDelete = false;
        boolean isForceLogout = false;
        boolean isAboutToAutologout = false;
        boolean isAutologout = false;
        String baseUrl = "";

        // Data keys are unique, so at most one type value and one baseUrl value are seen.
        for(String key : message.getData().keySet()) {
            Object dataObj = message.getData().get(key);
            dataOutput.put(key, dataObj);


            if(key.equals("type") == true && dataObj instanceof String) {
                Log.i(TAG, "type: " + dataObj);
                String typeValue = dataObj.toString();
                if(typeValue.equals("PresenceRequest")) {
                    isOnlineRequest = true;
                } else if(typeValue.equals("AlertUpdate")) {
                    isAlertUpdate = true;
                } else if(typeValue.equals("AlertDelete")) {
                    isAlertDelete = true;
                } else if(typeValue.equals("VisitUpdate")) {
                    // no special handling
                } else if(typeValue.equals("ForceLogout")) {
                    isForceLogout = true;
                } else if(typeValue.equals("AboutToAutologout")) {
                    isAboutToAutologout = true;
                } else if(typeValue.equals("Autologout")) {
                    isAutologout = true;
                }
            } else if(key.equals("baseUrl") == true && dataObj instanceof String) {
                baseUrl = dataObj.toString();
            }
        }

        notificationOutput.put("data", dataOutput);

        // Title, body, click action and link are only added for messages with a notification part;
        // data-only messages carry just id and data.
        RemoteMessage.Notification notification = message.getNotification();

        if(notification != null) {
            notificationOutput.put("title", notification.getTitle());
            notificationOutput.put("body", notification.getBody());
            notificationOutput.put("click_action", notification.getClickAction());

            Uri link = notification.getLink();

            if(link != null) {
                notificationOutput.put("link", link.toString());
            }
        }

        if(isOnlineRequest == true) {
            // Uses the baseUrl captured from the data; when the message has none, the empty string
            // is passed on.
            presenceReporter.reportPresence(baseUrl);
            if(onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if(isForceLogout == true) {
            // A missing or unparsable time leaves -1, so no forceLogout event is sent, but the
            // monitor notification is still refreshed.
            long timestamp = -1;
            
            {
                String timestampString = dataOutput.getString("time");
                
                if(timestampString != null) {
                    try {
                        timestamp = Long.parseLong(timestampString);
                    } catch (NumberFormatException e) {
                    }
                    
                    if(timestamp >= 0) {
                        notifyForceLogout(timestamp);
                    }
                }
            }

            if(onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if(isAlertUpdate == true || isAlertDelete == true) {
            String id = dataOutput.getString("alertId");
            String baseUrlString = dataOutput.getString("baseUrl");
            int version = -1;
            long timestamp = -1;
            
            {
                // Integer.parseInt and Long.parseLong throw NumberFormatException for null as well
                // as for bad text, so a missing field also ends at -1.
                String versionString = dataOutput.getString("version");
                
                try {
                    version = Integer.parseInt(versionString);
                } catch(NumberFormatException e) {
                }
            }
            
            {
                String timestampString = dataOutput.getString("timestamp");
                
                try {
                    timestamp = Long.parseLong(timestampString);
                } catch(NumberFormatException e) {
                }
            }
            
            // Incomplete messages are dropped: alertId and baseUrl present with version 2 and
            // timestamp 5000 reach handleAlertUpdate or removeAlert, while a missing version stays
            // -1 and nothing is forwarded. The monitor notification is refreshed either way.
            if(id == null || baseUrlString == null || version < 0 || timestamp < 0) {
            } else {
                if(isAlertUpdate == true) {
                    alertManager.handleAlertUpdate(id, timestamp, version, baseUrlString);
                } else {
                    alertManager.removeAlert(id, timestamp);
                }
            }
            
            if(onlineMonitorService != null) {
                onlineMonitorService.refreshNotification();
            }
        } else if(isAboutToAutologout == true) {
            // Both autologout branches forward only when userId is present and emit no JS event
            // themselves.
            String userId = dataOutput.getString("userId");
            Log.i(TAG, "About to autologout " + userId);
            if(userId != null) {
                autologoutManager.aboutToLogout(userId);
            }
        } else if(isAutologout == true) {
            String requestedUserId = dataOutput.getString("userId");
            Log.i(TAG, "Autologout " + requestedUserId);
            if(requestedUserId != null) {
                autologoutManager.handleLogout(requestedUserId, false);
            }
        } else {
            notifyListeners("pushNotificationReceived", notificationOutput, true);
        }
    }

    // Stores the token and emits it with the retain flag, so a listener added after register still
    // gets it; when logged in with a known upsBaseUrl it also re-runs the presence report.
    public void sendToken(String token) {
        final JSObject resultObj = new JSObject();
        resultObj.put("value", token);
        this.fcmToken = token;
        notifyListeners("registration", resultObj, true);
        
        if (isAuthenticated && presenceReporter != null && upsBaseUrl != null && !upsBaseUrl.isEmpty()) {
            presenceReporter.reportPresence(upsBaseUrl);
        }
    }

    public void sendError(String error) {
        final JSObject resultObj = new JSObject();
        resultObj.put("error", error);
        notifyListeners("registrationError", resultObj, true);
    }

    @PluginMethod
    public void checkBootStatus(PluginCall call) {
        final boolean bootDetected = BootReceiver.isBootDetected(getActivity());
        final JSObject output = new JSObject();
        output.put("bootDetected", bootDetected);
        call.resolve(output);
    }

    // Resolves immediately, before the token arrives; the token or failure reaches JS later
    // through the registration or registrationError event, with the success listener bound to the
    // activity's lifecycle.
    @PluginMethod
    public void register(PluginCall call) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(getActivity(), token -> sendToken(token)).addOnFailureListener(err -> sendError(err.getLocalizedMessage()));
        call.resolve();
    }

    // Looks the alias from the permission key up in the alias map; an unknown or missing alias
    // rejects, otherwise the Permission object decides whether to resolve or prompt.
    @PluginMethod
    public void requestPermission(PluginCall call) {
        String alias = this.getPermissionAlias(call);
        Permission permission = this.permissions.get(alias);

        if(permission == null) {
            call.reject("Not a valid permission");
            return;
        }

        permission.ensurePermission(call);
    }

    // Resolves at once; the outcome of the system dialog is not reported through this call, so JS
    // can query hasPhoneStateAccess afterwards.
    @PluginMethod
    public void requestPhoneStateAccess(PluginCall call) {
        requestPhoneStateAccess();
        call.resolve();
    }

    @PluginMethod
    public void hasPhoneStateAccess(PluginCall call) {
        final boolean hasAccess = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        final JSObject output = new JSObject();
        output.put("hasAccess", hasAccess);
        call.resolve(output);
    }

    @PluginMethod
    public void ignoresBatteryOptimisation(PluginCall call) {
        final boolean willIgnore = batteryOptimizationHelper.isIgnoringBatteryOptimizations();
        final JSObject output = new JSObject();
        output.put("willIgnore", willIgnore);
        call.resolve(output);
    }

    // Calls disarm on the autologout manager; setAuthenticationExpirationTime schedules a new
    // autologout.
    @PluginMethod
    public void resetAuthenticationExpirationTime(PluginCall call) {
        Log.i(TAG, "resetAuthenticationExpirationTime");
        autologoutManager.disarm();
        call.resolve();
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimisation(PluginCall call) {
        batteryOptimizationHelper.requestIgnoreBatteryOptimizations();
        call.resolve();
    }

    @PluginMethod
    public void dismissAutologoutNotification(PluginCall call) {
        Log.i(TAG, "dismissAutologoutNotification");
        
        autologoutManager.cancelAutologoutNotification();
        call.resolve();
    }

    // Lists the status bar notifications this app currently shows; title and body come from the
    // standard android.title and android.text extras, and every extra is copied into data.
    @PluginMethod
    public void getDeliveredNotifications(PluginCall call) {
        final JSArray notificationList = new JSArray();

        for(StatusBarNotification notification : this.notificationManager.getActiveNotifications()) {
            JSObject data = new JSObject();
            data.put("id", notification.getId());

            Notification sourceNotification = notification.getNotification();

            if(sourceNotification != null) {
                data.put("title", sourceNotification.extras.getCharSequence("android.title"));
                data.put("body", sourceNotification.extras.getCharSequence("android.text"));
                data.put("group", sourceNotification.getGroup());
                // Marks entries that are the summary of a notification group by testing the
                // FLAG_GROUP_SUMMARY bit.
                data.put("groupSummary", (sourceNotification.flags & Notification.FLAG_GROUP_SUMMARY) != 0);

                JSObject extras = new JSObject();

                for(String key : sourceNotification.extras.keySet()) {
                    extras.put(key, sourceNotification.extras.get(key));
                }

                data.put("data", extras);
            }

            notificationList.put(data);
        }

        final JSObject output = new JSObject();
        output.put("notifications", notificationList);
        call.resolve(output);
    }

    @PluginMethod
    public void removeAllDeliveredNotifications(PluginCall call) {
        this.notificationManager.cancelAll();
        call.resolve();
    }

    // Validates every entry before cancelling anything, so one non-object entry or a JSON error
    // rejects the whole call and leaves all notifications in place.
    @PluginMethod
    public void removeDeliveredNotifications(PluginCall call) {
        final JSArray notificationsToRemove = call.getArray("notifications");
        final List<Integer> notificationNumbersToRemove = new ArrayList<>();

        if(notificationsToRemove == null) {
            call.reject("Expected notifications to be a list of notification objects");
            return;
        }

        try {
            for(Object notificationSource : notificationsToRemove.toList()) {
                if(notificationSource instanceof JSONObject) {
                    JSObject notificationData = JSObject.fromJSONObject((JSONObject) notificationSource);
                    notificationNumbersToRemove.add(notificationData.getInteger("id"));
                } else {
                    call.reject("Expected notifications to be a list of notification objects");
                    return;
                }
            }
        } catch(JSONException e) {
            call.reject(e.getMessage());
            return;
        }

        for(int notificationNumberToRemove : notificationNumbersToRemove) {
            this.notificationManager.cancel(notificationNumberToRemove);
        }

        call.resolve();
    }

    // Reports Capacitor's state for each annotated alias, using the enum name as the value, for
    // example GRANTED or DENIED.
    @PluginMethod
    public void getPermissionStates(PluginCall call) {
        final JSObject output = new JSObject();
        this.getPermissionStates().entrySet().forEach((entry) -> output.put(entry.getKey(), entry.getValue().name()));
        call.resolve(output);
    }

    // Lists aliases whose state is PROMPT, PROMPT_WITH_RATIONALE or DENIED; only GRANTED aliases
    // are left out. For example, the battery alias is listed while optimisations are not being
    // ignored.
    @PluginMethod
    public void getNeededPermissions(PluginCall call) {
        call.resolve(new JSObject().put(
                "neededPermissions",
                JSArray.from(this.permissions.entrySet().stream()
                        .filter((entry) -> {
                            PermissionState permissionState = entry.getValue().getPermissionState();

                            return PermissionState.PROMPT_WITH_RATIONALE.equals(permissionState) || PermissionState.PROMPT.equals(permissionState) || PermissionState.DENIED.equals(permissionState);
                        })
                        .map(Map.Entry::getKey)
                        .toArray(String[]::new))
        ));
    }

    // A missing expirationTime becomes 0; the other fields may be null and are passed to
    // scheduleAutologout unchanged.
    @PluginMethod
    public void setAuthenticationExpirationTime(PluginCall call) {
        final long time = call.getLong("expirationTime", 0L);
        final String userId = call.getString("userId");
        final String autologoutTitle = call.getString("autologoutTitle");
        final String aboutToAutologoutMessage = call.getString("aboutToAutologoutMessage");
        final String autologoutMessage = call.getString("autologoutMessage");
        final String autologoutTimeoutMessage = call.getString("autologoutTimeoutMessage");
        
        Log.i(TAG, "setAuthenticationExpirationTime " + time + ", userId " + userId);

        autologoutManager.scheduleAutologout(userId, time, autologoutTitle, aboutToAutologoutMessage, autologoutMessage, autologoutTimeoutMessage);

        call.resolve();
    }

    // Missing keys become null, which fetchPollPeriodFromServer and sendToken treat the same as
    // unset.
    @PluginMethod
    public void setServerUrls(PluginCall call) {
        this.asBaseUrl = call.getString("asBaseUrl");
        this.upsBaseUrl = call.getString("upsBaseUrl");

        call.resolve();
    }

    // A missing isAuthenticated counts as false. When false, every string becomes empty and
    // enriched alerts off, which the private overload turns into a logout if previously logged in.
    @PluginMethod
    public void setAuthenticationData(PluginCall call) {
        final boolean isAuthenticated = Boolean.TRUE.equals(call.getBoolean("isAuthenticated"));
        final String userId = (isAuthenticated) ? call.getString("userId", "") : "";
        final String apiToken = (isAuthenticated) ? call.getString("apiToken", "") : "";
        final String alertServerToken = (isAuthenticated) ? call.getString("alertServerToken", "") : "";
        
        // A login with any empty field rejects before touching state, so no service is started for
        // half-filled credentials.
        if(isAuthenticated && (userId.isEmpty() || apiToken.isEmpty() || alertServerToken.isEmpty())) {
            call.reject("Conflicting data provided");
            return;
        }
        
        final Boolean enrichedAlertEnabled = (isAuthenticated) ? call.getBoolean("enrichedAlertEnabled") : null;

        // Enriched alerts are on only when logged in and the flag is explicitly true; a missing
        // flag counts as false.
        setAuthenticationData(isAuthenticated, userId, apiToken, alertServerToken, isAuthenticated && Boolean.TRUE.equals(enrichedAlertEnabled));

        call.resolve();
    }

    @PluginMethod
    public void setPhoneNumber(PluginCall call) {
        this.phoneNumber = call.getString("phoneNumber");
        call.resolve();
    }

    @PluginMethod
    public void setUserGroupsToken(PluginCall call) {
        // A missing key stores null, which the log line reports as cleared.
        this.userGroupsToken = call.getString("userGroupsToken");
        Log.i(TAG, "userGroupsToken " + (this.userGroupsToken != null ? "set" : "cleared"));
        call.resolve();
    }

    // The channel methods hand the call itself to NotificationChannelManager, which resolves or
    // rejects it.
    @PluginMethod
    public void createChannel(PluginCall call) {
        this.notificationChannelManager.createChannel(call);
    }

    @PluginMethod
    public void deleteChannel(PluginCall call) {
        this.notificationChannelManager.deleteChannel(call);
    }

    @PluginMethod
    public void listChannels(PluginCall call) {
        this.notificationChannelManager.listChannels(call);
    }

    // Missing input is logged and resolved rather than rejected, leaving the previous setting;
    // setMutedOnStartedAlert and setAlertSoundProperties follow the same rule.
    @PluginMethod
    public void setAlertMinimumVolume(PluginCall call) {
        Integer volumePercentage = call.getInt("volumePercentage");
        
        if (volumePercentage == null) {
            Log.w(TAG, "setAlertMinimumVolume: invalid input");
            call.resolve();
            return;
        }

        alertManager.setVolumePercent(volumePercentage);
        call.resolve();
    }

    @PluginMethod
    public void setMutedOnStartedAlert(PluginCall call) {
        Boolean mutedOnStartedAlert = call.getBoolean("mutedOnStartedAlert");
        
        if (mutedOnStartedAlert == null) {
            Log.w(TAG, "mutedOnStartedAlert: invalid input");
            call.resolve();
            return;
        }

        alertManager.setSuppressWhenBusy(mutedOnStartedAlert);
        call.resolve();
    }

    @PluginMethod
    public void setAlertSoundProperties(PluginCall call) {
        Integer periodSeconds = call.getInt("periodSeconds");

        if (periodSeconds == null) {
            Log.w(TAG, "setAlertSoundProperties: invalid input");
            call.resolve();
            return;
        }

        alertManager.setSoundRepeatSeconds(periodSeconds);
        call.resolve();
    }

    // Reads properties as a map from alert type to an object with priority and sound. Entries that
    // are not objects or lack either field are skipped, and the rest are passed on together. Any
    // exception while reading, including a missing properties object, resolves without changing
    // the stored priorities.
    @PluginMethod
    public void setAlertTypeProperties(PluginCall call) {
        var properties = new HashMap<String, Pair<Integer, String>>();
        try {
            var jsonObject = call.getObject("properties");
            var iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                var value = jsonObject.getJSObject(key);
                if (value == null) {
                    continue;
                }

                Integer priority = value.getInteger("priority");
                if (priority == null) {
                    continue;
                }

                String sound = value.getString("sound");
                if (sound == null) {
                    continue;
                }

                Log.i(TAG, key + ": " + priority + " " + sound);

                properties.put(key, new Pair<>(priority, sound));
            }
        } catch (Exception ex) {
            Log.w(TAG, "setAlertTypeProperties: parsing failed");
            call.resolve();
            return;
        }

        alertManager.setSoundPriorities(properties);

        Log.i(TAG, "Updated properties of " + properties.size() + " alert types");

        call.resolve();
    }

    // Holds the call for DELAY_ALERT_FETCH_SEC seconds on the main looper, then starts the alert
    // fetch and resolves; the resolve does not wait for the fetch's result.
    @PluginMethod
    public void getAlerts(PluginCall call) {
        final Handler handler = new Handler(Looper.getMainLooper());

        Runnable fetch = () -> {
            Log.i(TAG, "Delaying alert fetch");
            alertManager.fetchAlerts();
            
            if(call != null) {
                call.resolve();
            }

        };

        handler.postDelayed(fetch, DELAY_ALERT_FETCH_SEC * 1000L);
    }

    // PlaybackState.valueOf throws for an unknown name and for null; both are caught, leaving
    // newState null and rejecting the call with the requested text.
    @PluginMethod
    public void updateAlertState(PluginCall call) {
        final String alertId = call.getString("alertId");
        final String requestedState = call.getString("newState");
        PlaybackState newState = null;

        try {
            newState = PlaybackState.valueOf(requestedState);
        } catch (Exception e) {}

        if(newState == null) {
            call.reject("Illegal state: " + requestedState);
            return;
        }

        Log.i(TAG, "Alert " + alertId + " --> " + requestedState + " requested");
        alertManager.setAlertState(alertId, newState);

        call.resolve();
    }

    // Unregisters the reminder receiver registered in load, unbinds the monitor service bound at login
    // and cancels any pending timer trigger.
    @Override
    protected void handleOnDestroy() {
        Log.d(TAG, "Destroying EmaPushPlugin...");

        if (this.reminderManager != null) {
            this.reminderManager.unregister();
        }

        if (this.isAuthenticated) {
            getActivity().unbindService(onlineMonitorServiceConnection);
        }
        
        stopSystemNotificationTimer();
    }

    // Requests READ_PHONE_STATE only when it is not yet granted, so a call with access in place
    // shows no dialog.
    private void requestPhoneStateAccess() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{
                            Manifest.permission.READ_PHONE_STATE
                    },
                    REQUEST_PERMISSION_PHONE_STATE
            );
        }
    }

    // Updates the presence reporter and alert manager and stores both tokens on every call, then
    // acts only on a change of login state: a login starts and binds the monitor service and
    // starts the timer after the poll period fetch, a logout tears both down. Repeated calls with
    // the same state only refresh tokens and user data.
    private void setAuthenticationData(boolean isAuthenticated, String userId, String apiToken, String alertServerToken, boolean enrichedAlertEnabled) {
        presenceReporter.updatePresence(isAuthenticated, userId, apiToken);
        alertManager.updateLoginState(isAuthenticated, userId, enrichedAlertEnabled);
        
        this.apiToken = apiToken;
        this.alertServerToken = alertServerToken;
        
        if(this.isAuthenticated == false && isAuthenticated == true) {
            Log.i(TAG, "Logged in");
            Context activity = getActivity();
            Intent startIntent = new Intent(activity, OnlineMonitorService.class);
            startIntent.putExtra("userId", userId);
            activity.startService(startIntent);
            
            activity.bindService(startIntent, onlineMonitorServiceConnection, Context.BIND_AUTO_CREATE);
            
            // The timer starts only after the poll-period request finishes or fails, so its first
            // random delay is drawn from the fetched interval.
            fetchPollPeriodFromServer(() -> {
                startSystemNotificationTimer();
            });
        } else if(this.isAuthenticated == true && isAuthenticated == false) {
            Log.i(TAG, "Logged out");
            Context activity = getActivity();
            
            // Steps that need the service object run only while it is connected; unbinding and
            // stopService run either way.
            if(this.onlineMonitorService != null) {
                autologoutManager.handleLogout(userId, false);
                this.onlineMonitorService.stopForeground(true);
                this.onlineMonitorService.stopSelf();
            }
            
            activity.unbindService(onlineMonitorServiceConnection);
            this.onlineMonitorService = null;
            activity.stopService(new Intent(activity, OnlineMonitorService.class));
            
            stopSystemNotificationTimer();
        }

        // Assigned last, so the comparisons above saw the previous state.
        this.isAuthenticated = isAuthenticated;
    }

    // Five strings are required and each missing one rejects before anything is applied; the
    // offline text falls back to a fixed English text when missing or empty. langCode updates
    // currentLanguage only when non-empty, and the texts then go to the alert manager and, through
    // a static method, to OnlineMonitorService.
    @PluginMethod
    public void setNotificationStrings(PluginCall call) {
        String oneAlertContentTitle = call.getString("oneAlertContentTitle");
        String manyAlertsContentTitle = call.getString("manyAlertsContentTitle");
        String alertContentText = call.getString("alertContentText");
        String onlineMonitorContentTitle = call.getString("onlineMonitorContentTitle");
        String onlineMonitorContentText = call.getString("onlineMonitorContentText");
        String onlineMonitorContentTextOffline = call.getString("onlineMonitorOfflineContentText");
        String langCode = call.getString("langCode");
        
        if (oneAlertContentTitle == null) {
            Log.w(TAG, "oneAlertContentTitle: invalid input");
            call.reject("oneAlertContentTitle: invalid input");
            return;
        }
        
        if (manyAlertsContentTitle == null) {
            Log.w(TAG, "manyAlertsContentTitle: invalid input");
            call.reject("manyAlertsContentTitle: invalid input");
            return;
        }
        
        if (alertContentText == null) {
            Log.w(TAG, "alertContentText: invalid input");
            call.reject("alertContentText: invalid input");
            return;
        }
        
        if (onlineMonitorContentTitle == null) {
            Log.w(TAG, "onlineMonitorContentTitle: invalid input");
            call.reject("onlineMonitorContentTitle: invalid input");
            return;
        }
        
        if (onlineMonitorContentText == null) {
            Log.w(TAG, "onlineMonitorContentText: invalid input");
            call.reject("onlineMonitorContentText: invalid input");
            return;
        }
        
        if (onlineMonitorContentTextOffline == null || onlineMonitorContentTextOffline.isEmpty()) {
            onlineMonitorContentTextOffline = "Melbetro mobile is offline";
        }
        
        if(langCode != null && !langCode.isEmpty()) {
            this.currentLanguage = langCode;
            Log.i(TAG, "Updated application language: " + langCode);
        }
        
        alertManager.setNotificationTexts(oneAlertContentTitle, manyAlertsContentTitle, alertContentText);
        OnlineMonitorService.setNotificationStrings(onlineMonitorContentTitle, onlineMonitorContentText, onlineMonitorContentTextOffline);
        
        Log.i(TAG, "Updated notification strings: " + oneAlertContentTitle);
        call.resolve();
    }

    // Only channel and id are validated; icon, colour, title, body and bigText may be null and are
    // passed through to the reminder manager.
    @PluginMethod
    public void showReminderNotification(PluginCall call) {
        String channel = call.getString("channel");
        String smallIcon = call.getString("smallIcon");
        String iconColor = call.getString("iconColor");
        String title = call.getString("title");
        String content = call.getString("body");
        String richContent = call.getString("bigText");
        Integer id = call.getInt("id");

        if (channel == null) {
            call.reject("Field 'channel' cannot be null", new NullPointerException());
            return;
        }
        if (id == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }

        this.reminderManager.showNotification(
                getActivity(),
                channel,
                smallIcon,
                iconColor,
                title,
                content,
                richContent,
                id
        );
        call.resolve();
    }

    @PluginMethod
    public void cancelReminderNotification(PluginCall call) {
        Integer id = call.getInt("id");

        // The id must be an integer that the reminder manager can cancel; a missing id rejects.
        if (id == null) {
            call.reject("Field 'id' must be an integer", new NumberFormatException());
            return;
        }
        reminderManager.cancelNotification(id);
        call.resolve();
    }

    // Resolves with no data, letting JS check that the plugin answers.
    @PluginMethod
    public void ping(PluginCall call) {
        call.resolve();
    }

    // Sent with the retain flag, so a trigger fired before a listener attaches is kept for it; the
    // interval text comes from getConfiguredIntervalDescription.
    private void sendSystemNotificationTrigger() {
        JSObject data = new JSObject();
        data.put("type", "periodic_trigger");
        data.put("timestamp", System.currentTimeMillis());
        data.put("interval", getConfiguredIntervalDescription());

        notifyListeners("systemNotificationReceived", data, true);
    }

    // Falls back to the default when the interval is not positive and rounds down to whole
    // minutes: 900000 ms gives 15min, 150000 ms gives 2min, and values below 60000 ms are given in
    // ms.
    private String getConfiguredIntervalDescription() {
        long effectiveInterval = systemNotificationIntervalMs > 0
                ? systemNotificationIntervalMs
                : DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
        long minutes = effectiveInterval / 60000;
        if (minutes < 1) {
            return effectiveInterval + "ms";
        }
        return minutes + "min";
    }

    // Package-private accessors for other classes in this package; both return null before load.
    AlertManager getAlertManager() {
        return alertManager;
    }

    PresenceReporter getPresenceReporter() {
        return presenceReporter;
    }

    // Reads the alias from the permission key; a missing key gives null.
    private String getPermissionAlias(PluginCall call) {
        return call.getString("permission");
    }

    // Sets systemNotificationIntervalMs and then runs onComplete on the main looper. Without a
    // base URL or alert server token it uses the default and runs onComplete directly on the
    // calling thread. Otherwise it requests the poll period in seconds, accepting a plain number
    // or a JSON object, and falls back to the default on HTTP errors, network errors and
    // unparsable bodies.
    private void fetchPollPeriodFromServer(Runnable onComplete) {
        if (asBaseUrl == null || asBaseUrl.isEmpty()) {
            Log.w(TAG, "Alert server base URL not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            onComplete.run();
            return;
        }
        
        if (alertServerToken == null || alertServerToken.isEmpty()) {
            Log.w(TAG, "Alert server token not set");
            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            onComplete.run();
            return;
        }
        
        String fullUrl = asBaseUrl + "/api/ema/system-notifications/settings/poll-period";
        
        // The request runs on its own thread because HttpURLConnection blocks, and network calls
        // are not allowed on the main thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                Log.i(TAG, "Fetching poll period from: " + fullUrl);
                
                URL url = new URL(fullUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("x-alertsrv-authtoken", alertServerToken);
                // Ten-second connect and read limits bound how long a login waits before the
                // default applies.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                
                int responseCode = connection.getResponseCode();
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Read response
                    StringBuilder response = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                    }
                    
                    String responseStr = response.toString().trim();
                    Log.i(TAG, "Poll period response: " + responseStr);
                    
                    try {
                        // Example: a body of 300 gives 300000 ms, kept; 60 gives 60000 ms, raised
                        // to the 120000 ms floor.
                        long pollPeriodSeconds = Long.parseLong(responseStr);
                        
                        if (pollPeriodSeconds <= 0) {
                            throw new NumberFormatException("Invalid poll period: " + pollPeriodSeconds);
                        }
                        
                        long requestedIntervalMs = pollPeriodSeconds * 1000L;
                        systemNotificationIntervalMs = Math.max(requestedIntervalMs, MIN_SYSTEM_NOTIFICATION_INTERVAL_MS);
                        
                        Log.i(TAG, "Updated poll period to " + (systemNotificationIntervalMs / 1000) + " seconds (requested: " + pollPeriodSeconds + "s)");
                    } catch (NumberFormatException e) {
                        // Not a plain number: try a JSON body instead
                        try {
                            // Tries pollPeriod, then poll_period when the first is missing or
                            // non-positive; for example, a body with poll_period 600 gives 600000
                            // ms. A bare non-positive number such as 0 is not a JSON object, so it
                            // ends in the default.
                            JSONObject jsonResponse = new JSONObject(responseStr);
                            long jsonPollPeriodSeconds = jsonResponse.optLong("pollPeriod", -1);
                            
                            if (jsonPollPeriodSeconds <= 0) {
                                jsonPollPeriodSeconds = jsonResponse.optLong("poll_period", -1);
                            }
                            
                            if (jsonPollPeriodSeconds <= 0) {
                                throw new Exception("No valid pollPeriod found in JSON");
                            }
                            
                            systemNotificationIntervalMs = Math.max(jsonPollPeriodSeconds * 1000L, MIN_SYSTEM_NOTIFICATION_INTERVAL_MS);
                            
                            Log.i(TAG, "Updated poll period from JSON to " + (systemNotificationIntervalMs / 1000) + " seconds (requested: " + jsonPollPeriodSeconds + "s)");
                        } catch (Exception jsonError) {
                            // The logged message is the plain-number parse error, not the JSON
                            // one.
                            Log.w(TAG, "Failed to parse poll period response, using default: " + e.getMessage());
                            systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                        }
                    }
                } else {
                    Log.w(TAG, "Failed to fetch poll period, HTTP " + responseCode + ", using default");
                    systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
                }
                
            } catch (IOException e) {
                Log.w(TAG, "Network error fetching poll period, using default: " + e.getMessage());
                systemNotificationIntervalMs = DEFAULT_SYSTEM_NOTIFICATION_INTERVAL_MS;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            
            // onComplete is posted after success, HTTP errors and IOException alike, so the caller
            // continues on the main thread; the fallback handler covers a timer that was never
            // initialised.
            if (systemNotificationTimer != null) {
                systemNotificationTimer.post(onComplete);
            } else {
                new Handler(Looper.getMainLooper()).post(onComplete);
            }
        }).start();
    }

    // Posts the runnable once with a random first delay below one interval, after which it
    // re-posts itself every full interval. The helper objects are checked because load creates
    // them.
    private void startSystemNotificationTimer() {
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Starting system notification timer with poll period: " + (systemNotificationIntervalMs / 1000) + " seconds");
            
            int firstTriggerDelay;

            if (systemNotificationIntervalMs > 0) {
                // Example: with the 900000 ms default, the first trigger fires at a uniformly
                // random point from 0 to 899999 ms after login or resume.
                firstTriggerDelay = new Random().nextInt((int) systemNotificationIntervalMs);
            } else {
                Log.w(TAG, "System notification interval is non-positive (" + systemNotificationIntervalMs + " ms); using immediate first trigger.");
                firstTriggerDelay = 0;
            }

            Log.i(TAG, "First trigger will fire in " + (firstTriggerDelay / 1000) + " seconds");
            
            systemNotificationTimer.postDelayed(systemNotificationRunnable, firstTriggerDelay);
        }
    }
    
    // Removes any pending post of the runnable; a run already in progress on the main thread has
    // finished by then, because both run on the same looper.
    private void stopSystemNotificationTimer() {
        if (systemNotificationTimer != null && systemNotificationRunnable != null) {
            Log.i(TAG, "Stopping system notification timer");
            systemNotificationTimer.removeCallbacks(systemNotificationRunnable);
        }
    }

    // Synthetic permission mapping battery optimisation exemption onto Capacitor permission
    // states, so it appears in the alias map next to the runtime permissions.
    final class BatteryPermission extends Permission.NoOpPermission {
        public BatteryPermission(String alias) {
            super(alias);
        }

        /**
         * Opens the exemption request and resolves at once with an empty object; the user's choice
         * shows up only in later state queries.
         */
        @Override
        protected void promptPermission(PluginCall call) {
            batteryOptimizationHelper.requestIgnoreBatteryOptimizations();
            call.resolve(new JSObject());
        }

        /**
         * GRANTED while optimisations are ignored, PROMPT when the app holds
         * REQUEST_IGNORE_BATTERY_OPTIMIZATIONS and so may ask, otherwise DENIED.
         */
        @Override
        public PermissionState getPermissionState() {
            if(batteryOptimizationHelper.isIgnoringBatteryOptimizations()) {
                return PermissionState.GRANTED;
            } else if(ContextCompat.checkSelfPermission(EmaPushPlugin.this.getContext(), Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            } else {
                return PermissionState.DENIED;
            }
        }
    }
}
