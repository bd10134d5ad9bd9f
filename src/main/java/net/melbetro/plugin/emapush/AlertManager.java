/*
 * Keeps the list of alert payloads fetched from the alert server and turns it into app updates, a
 * background local notification and repeating alarm sounds. Server responses (full list, single
 * alert, state update) reach setAlerts or shouldHandleAlert, which then run refreshNotifications.
 * That method recomputes the available count, detail text, sound asset and priority. It then
 * either pushes the data to the plugin (foreground) or posts or updates a notification
 * (background). A single Handler runnable held in soundRunnable replays playAlertSound every
 * soundRepeatSeconds until no alerts are available or every available alert is a Night Owl alert.
 * Building a new instance shuts down the previous one's sound loop, request queue and players.
 */
package net.melbetro.plugin.emapush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.android.volley.VolleyError;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley delivers responses on the main thread by default, and the Handler is bound to the
 * constructing thread, so list, key-set and runnable updates normally all run on one looper
 * thread.
 */
public class AlertManager {
	/**
	 * Only updateLoginState sets this, and it is forced to false while logged out; when true,
	 * refreshNotifications builds the per-alert detail text.
	 */
	private boolean includeDetails = false;				// should we show alert notification details
	/**
	 * Rebuilt on every refresh with a blank line between alerts; it stays empty when
	 * includeDetails is false, and then the notification shows only the instruction text.
	 */
	private String alertSummaryText = "";		

	// Reference to main plugin class
    private final EmaPushPlugin plugin;
    
    /**
     * Used for assets, system services (audio, vibrator) and the package's launch intent.
     */
    private final Context context;
    /**
     * Created per instance; a later instance's constructor stops it.
     */
    private final com.android.volley.RequestQueue requestQueue;
    
    /**
     * A non-null builder means a local notification is currently posted under notificationId;
     * every cancel path sets it back to null, and updateLocalNotification uses that to choose
     * between updating, creating or skipping.
     */
    private final androidx.core.app.NotificationManagerCompat notificationManager;
    private androidx.core.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Read and swapped under audioLock; holds the focus request of the critical sound now playing
     * on API 26 and later, and is cleared when that sound completes.
     */
    private volatile AudioFocusRequest audioFocusRequest;
    
    // Central list of alert payloads (both available and completed)
    private ArrayList alerts = new ArrayList();
    /**
     * Count from the previous refresh; it is compared with the new count to detect an increase and
     * is written back before the notification or foreground sound code reads it.
     */
    private int availableCount = 0; 			// counter variable for available alerts
    /**
     * Starts at -1 and is incremented before each new notification, so the first posted id is 0;
     * each forced notification cancels the old id and uses the next one.
     */
    private int notificationId = -1; 			// counter variable for notification id
    /**
     * Created without an explicit Looper, so it posts to the looper of the thread that builds the
     * AlertManager.
     */
    private final Handler handler = new Handler(); 					// used as background loop
    /**
     * Holds at most one repeating sound loop; null means no loop is scheduled, and every creation
     * site cancels or checks the old one first.
     */
    private Runnable soundRunnable = null;     // can hold the current Runnable

	/**
	 * Defaults, replaced through setNotificationTexts; the plural title is the count, a space and
	 * this text, for example "3 available alerts".
	 */
	private String singleAlertTitle = "One available alert";
	private String multipleAlertsTitle = "available alerts";
	private String instructionText = "Open Contoso mobile to start alert task.";
    
    // Audio configuration and playback state
    private AssetFileDescriptor currentSoundAsset;
    /**
     * Delay between repeats of the alert sound; setSoundRepeatSeconds keeps it at 5 or more.
     */
    private int soundRepeatSeconds = 45;         // default 45 seconds
    
    /**
     * Maps an alarm type to its SoundAsset (priority and descriptor); setSoundPriorities replaces
     * the whole content.
     */
    private final Map soundConfigs = new HashMap();
    
    /**
     * Clamped to 0..100; when it is above the stream's current percentage, the stream is raised
     * for one sound and restored when that sound completes.
     */
    private int volumePercent = 0; 				// 0 = never force change, 0–100 to enforce minimum
    /**
     * When true and the current user has started alerts, non-critical alert sounds and the offline
     * sound are skipped.
     */
    private boolean suppressWhenBusy = false;
    
    /**
     * Previous login state, kept so updateLoginState can detect a logged-in to logged-out
     * transition.
     */
    private boolean loggedIn = false;

    /**
     * Both players are null when any sound asset failed to open, and the play methods then return
     * at once.
     */
    private final MediaPlayer alertPlayer;
    private final MediaPlayer offlinePlayer;
    
    /**
     * Recomputed on each refresh from every alert in the list, in any state, whose startedBy
     * equals currentUserId.
     */
    private boolean hasStartedAlerts = false;			// alerts started by the current user exist
    /**
     * Smallest configured priority across all listed alerts, not only available ones; 8 when none
     * has a configuration. playAlertSound treats 0 and 1 as critical.
     */
    private int lowestPriority = 8;   					// higher --> lower priority 
    
    /**
     * Guards the read and swap of audioFocusRequest between playAlertSound and onSoundCompleted.
     */
    private final Object audioLock = new Object(); 		// audioFocusRequest synchronization

    /**
     * The six descriptors are opened once in the constructor, shared by the default sound and
     * setSoundPriorities, and closed by the next instance's constructor.
     */
    private AssetFileDescriptor sound1Asset;
    private AssetFileDescriptor sound2Asset;
    private AssetFileDescriptor sound3Asset;
    private AssetFileDescriptor sound4Asset;
    private AssetFileDescriptor sound5Asset;
    private AssetFileDescriptor sound6Asset;
    /**
     * Aliases sound2Asset, so the offline sound and the SOUND2 setting play the same file.
     */
    private final AssetFileDescriptor offlineSoundAsset;
    
    /**
     * True when every available alert is a Night Owl alert, and also when none is available; every
     * sound loop stops once it becomes true.
     */
    private boolean allNightOwl = true; 	// all alerts are NighOwl
    
    /**
     * Set when a refresh happens while the app is backgrounded; flushPendingNotifications reruns
     * the refresh only in that case.
     */
    private boolean pendingFlush = false; 	// has pending alerts from background --> must flush when activity resume
    
    /**
     * Keys are alarmId and timestamp joined by a colon; this set holds the available keys seen at
     * the previous refresh.
     */
    private Set previousAlertKeys = new HashSet();
    /**
     * Keys already covered by a background notification; each refresh prunes it to the current
     * available keys, so a key that disappears and returns counts as new again.
     */
    private Set notifiedAlertKeys = new HashSet();
    
    /**
     * Last constructed instance, used only so the next constructor can release its resources.
     */
    private static AlertManager instance;
    
    /**
     * Maps alarmId to a completed payload for one minute after writing; shouldHandleAlert uses it
     * to drop late updates for an alert it already removed.
     */
    private final com.google.common.cache.Cache completedAlertCache;

    /**
     * Replaces any previous instance, opens the six sound assets and creates the players,
     * registers the "ema-alerts" channel and builds the completed-alert cache.
     */
    AlertManager(EmaPushPlugin plugin,Context context, NotificationChannelManager channelManager) {
    	Log.i("EmaPushAlert", "AlertManager created");
    	
    	// Shutdown of the old instance runs before this one is stored; players and descriptors are
    	// released only when its players exist, which requires that all six assets opened.
    	if (instance != null) {
    		Log.i("EmaPushAlert", "Cleaning up previous AlertManager instance");
    		instance.cancelSoundRunnable();
    		instance.requestQueue.stop();
    		if (instance.alertPlayer != null) {
    			instance.alertPlayer.release();
    			instance.offlinePlayer.release();
    			for (AssetFileDescriptor asset : new AssetFileDescriptor[] {instance.sound1Asset, instance.sound2Asset,
    					instance.sound3Asset, instance.sound4Asset, instance.sound5Asset, instance.sound6Asset}) {
    				try { asset.close(); } catch (IOException e) {}
    			}
    		}
    	}
    	
    	// From here on, this object is the one the next constructor will shut down.
    	instance = this;  
    	
        this.plugin = plugin;
        this.context = context;
        
        // Initialize Volley request queue
        this.requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
        this.notificationManager = androidx.core.app.NotificationManagerCompat.from(context);
        
        // Initialize media players
        MediaPlayer tempAlertPlayer;
        MediaPlayer tempOfflinePlayer;
        
        // If any openFd throws, both players become null; descriptors opened before the failure
        // stay assigned to their fields.
        try {
        	
            sound1Asset = context.getAssets().openFd("sound_1.mp3");
            sound2Asset = context.getAssets().openFd("sound_2.mp3");
            sound3Asset = context.getAssets().openFd("sound_3.mp3");
            sound4Asset = context.getAssets().openFd("sound_4.mp3");
            sound5Asset = context.getAssets().openFd("sound_5.mp3");
            sound6Asset = context.getAssets().openFd("sound_6.mp3");
           
            tempAlertPlayer = new MediaPlayer();
            tempOfflinePlayer = new MediaPlayer();

        } catch (IOException e) {
        	Log.i("EmaPushAlert", "Unable to open sound asset");
        	tempAlertPlayer = null;
            tempOfflinePlayer = null;
        }
        
        // The players are final, so their values are staged in locals that the catch block can
        // also set.
        alertPlayer = tempAlertPlayer;
        offlinePlayer = tempOfflinePlayer;        
        
        // Default sounds (will be overridden by alert-specific soundType)
        currentSoundAsset = sound1Asset;         
        // The offline sound has no setting of its own and always uses this asset.
        offlineSoundAsset = sound2Asset;
        
        // Notification channel for available alerts
        JSObject notifChannel = new JSObject();
        notifChannel.put("id", "ema-alerts");
        notifChannel.put("name", "Available alerts");
        notifChannel.put("importance", NotificationManager.IMPORTANCE_HIGH);        
        notifChannel.put("visibility", Notification.VISIBILITY_PUBLIC);
        notifChannel.put("sound", "");
        notifChannel.put("vibration", true);
        notifChannel.put("lights", false);
        notifChannel.put("lightColor", null);
        channelManager.createChannel(notifChannel);
        
        // Called for every removal, including expiry after one minute.
        com.google.common.cache.RemovalListener listener =
        		removal -> logCacheRemoval(removal);
         
        // Guava removes expired entries during later cache operations, so the removal log can come
        // somewhat after the one-minute mark.
        completedAlertCache = com.google.common.cache.CacheBuilder.newBuilder()
                .expireAfterWrite(1, TimeUnit.MINUTES)    							// entries expire after one minute
                .removalListener(listener)   						// log removals
                .build();
    }

    /**
     * Guava cache values cannot be null, so requireNonNull only states that assumption before the
     * cast value is logged.
     */
    private static void logCacheRemoval(com.google.common.cache.RemovalNotification removal) {
        AlertPayload alert = (AlertPayload) removal.getValue();
        Objects.requireNonNull(alert);
        Log.i("EmaPushAlert", "Removed alert from completed cache: " + alert.alarmId);       
    }

    /**
     * Removes only pending posts of the loop; a sound that has already started keeps playing to
     * its end.
     */
    public void cancelSoundRunnable() {

	    if (soundRunnable != null) {
	    	Log.i("EmaPushAlert", "Cleaning up stale alert sound");
	    	handler.removeCallbacks(soundRunnable);
	    	soundRunnable = null;
	    }		
	}

	/**
	 * Builds the same key format as refreshNotifications, for example alarmId "A7" with timestamp
	 * 1000 gives "A7:1000".
	 */
	private Set collectAvailableKeys() {
        Set keys = new HashSet();
        Iterator it = alerts.iterator();
        
        while (it.hasNext()) {
            AlertPayload alert = (AlertPayload) it.next();
            if (alert.state.equals(PlaybackState.AVAILABLE)) {
                keys.add(alert.alarmId + ":" + alert.timestamp);
            }
        }
        return keys;
    }

	/**
	 * Matches plugin.currentLanguage case-insensitively; null, empty or unsupported codes give
	 * "EN", for example "Fi" becomes "FI" and "de" becomes "EN".
	 */
	private String getLanguageCode() {
        String lang = this.plugin.currentLanguage;
        if (lang == null || lang.isEmpty()) {
            return "EN";
        }
        lang = lang.toLowerCase(Locale.ROOT);
        switch (lang) {
            case "en":
                return "EN";
            case "fi":
                return "FI";
            case "sv":
                return "SV";
            default:
                return "EN";
        }
    }
	
	/**
	 * Refresh local notifications based on current list of alerts:
	 *  - determine how many available alerts exist
	 *  - see if a new alert has been added to list
	 *  - see if the alarm sound should be updated
	 *  - see if notification needs to be updated
	 *  Updates alarm sound counters and plays sound if new alert added
	 *  Sends notifications to listener if app is running in foreground
	 *  Store pending notification data if app is running in background
	 */
	void refreshNotifications() {
		// Only the "alerts" key is set, and it holds every listed alert's payload, not only the
		// available ones.
		JSObject data = new JSObject();
		JSONArray alertsList = new JSArray();				// JSON array with all alerts (published via notifyAlerts)
		
		boolean newAlertAdded = false;
		Set availableKeys = new HashSet();
		int newAvailableCount = 0;
		
		// Derived state is reset before the scan, so values from removed alerts cannot survive,
		// for example a critical priority from an alert that is gone.
		currentSoundAsset = sound1Asset;
		allNightOwl = true;
		hasStartedAlerts = false;
  
		// 8 is above the clamped maximum of 7 from setSoundPriorities, so any configured type
		// wins; with no configured types the priority stays 8 and sound1 is used.
		int lowestSoundPriority = 8;                 // Start below LOWEST
		StringBuilder summaryBuilder = new StringBuilder();

		Iterator iterator = alerts.iterator();
		while (iterator.hasNext()) { 
		    AlertPayload alert = (AlertPayload) iterator.next();
		    alertsList.put(alert.payload);

		    // Only AVAILABLE alerts add to the count, the keys, the detail text and the Night Owl
		    // check.
		    if (alert.state.equals(PlaybackState.AVAILABLE)) {
		        newAvailableCount++;
		        availableKeys.add(alert.alarmId + ":" + alert.timestamp);
		        Log.d("EmaPushAlert", "AVAILABLE alert seen during notifyAlerts()");

		        if (includeDetails) {
		            if (summaryBuilder.length() > 0) summaryBuilder.append("\n\n");

		            // appendLine skips blank fields, so device "Pump 3", an empty place and
		            // message "Fire" give "Pump 3\nFire" with no empty middle line.
		            String deviceName = alert.payload.getString("deviceName");
		            String place      = alert.payload.getString("place");
		            String alertMessage = extractAlertMessage(alert.payload);


		            String deviceSafe = (deviceName == null) ? "" : deviceName;
		            String placeSafe  = (place == null) ? "" : place;
		            String msgSafe= (alertMessage == null) ? "" : alertMessage;

		            StringBuilder alertDetailsText = new StringBuilder();

		            appendLine(alertDetailsText, deviceSafe);
		            appendLine(alertDetailsText, placeSafe);
		            appendLine(alertDetailsText, msgSafe);
		            summaryBuilder.append(alertDetailsText);
		      
		        }

		        // Night Owl status needs all three values to match; one available alert that
		        // misses any of them clears allNightOwl for the whole refresh.
		        String  prefix = alert.payload.getString("devicePrefixClass");
		        int 	group  = alert.payload.getInteger("alarmGroup");
		        int 	node   = alert.payload.getInteger("alarmNode");
		        
		        if (!prefix.equals("34-4") || group != 2 || node != 10) 	// not Night Owl alert (AG2:N10)
		            allNightOwl = false;
		    }		    
		    
		    // evaluate sound priority of the alert type
		    SoundAsset config = (SoundAsset) soundConfigs.get(alert.alarmType);		    
		    
		    if (config != null) {	    		    	
		    	int priority = config.priority;	

			    if (priority < lowestSoundPriority) {
			    	
			      	lowestSoundPriority = priority;									// update lowest priority
			        currentSoundAsset   = config.fileDescriptor;					// update alarm sound asset			       
			    }	
		    }

		    // Compared against currentUserId, which stays empty until updateLoginState sets it.
		    if (alert.startedBy.equals(this.currentUserId))
		        hasStartedAlerts = true;
		}

		alertSummaryText = summaryBuilder.toString();
		lowestPriority = lowestSoundPriority;
		Log.i("EmaPushAlert", "Lowest alert priority: " + lowestPriority + " , has started alerts: " + hasStartedAlerts);	 

		data.put("alerts", alertsList);

		// app in foreground --> send data/message to Mobile
		boolean isShown = this.plugin.isAppInForeground();

		// In the foreground, any posted local notification is cancelled because the app itself now
		// shows the alerts.
		if (isShown) {		
			this.plugin.notifyAlerts(data);	
			this.pendingFlush = false;
			
			if (notificationBuilder != null) {
		    	notificationManager.cancel(notificationId);
		        notificationBuilder = null;
		    }
		}
		else {
			Log.d("EmaPushAlert", "App backgrounded - batching alert notification");
			// The plugin keeps the latest data so it can be delivered when the activity resumes.
			this.pendingFlush = true;
			this.plugin.setPendingAlertData(data);   
		}
		
		boolean availableCountChanged = false;										// set if number of available alerts have changed		
		boolean availableCountIncreased = false;									// set if number of available alerts have inceased
		boolean hasUnnotifiedAvailableAlert = false;
		// An available key missing from notifiedAlertKeys means no background notification has
		// announced that alert yet.
		Iterator keyIt = availableKeys.iterator();
		while (keyIt.hasNext()) {
		    String key = (String) keyIt.next();
		    if (!this.notifiedAlertKeys.contains(key)) {
		        hasUnnotifiedAvailableAlert = true;
		        Log.i("EmaPushAlert", "Unnotified AVAILABLE alert key detected: " + key);
		        break;
		    }
		}
		Log.i("EmaPushAlert", "Available alert key compare: previous=" + this.previousAlertKeys + ", current=" + availableKeys);

		
		// A key missing from the previous refresh means an alert became available since then, even
		// if the count stayed the same (one alert replaced by another).
		Iterator keyScan = availableKeys.iterator();
		while (keyScan.hasNext()) {
		    String key = (String) keyScan.next();
		    if (!previousAlertKeys.contains(key)) {
		        newAlertAdded = true;
		        Log.i("EmaPushAlert", "New AVAILABLE alert key detected: " + key);
		        break;
		    }
		}

		if (hasUnnotifiedAvailableAlert) {
		    newAlertAdded = true;
		    Log.i("EmaPushAlert", "New AVAILABLE alert detected from unnotified key tracking");
		}

		// Replaced after both comparisons so the next refresh compares against this one.
		this.previousAlertKeys = availableKeys;

		// For example, going from 2 to 3 sets both flags, while going from 3 to 2 sets only
		// availableCountChanged.
		if (availableCount != newAvailableCount) availableCountChanged = true;			// number of available alerts changed
		if (newAvailableCount > availableCount) availableCountIncreased = true;		// new available alert added

		if (availableCountChanged)  // data changed --> notify counter variables
			Log.i("EmaPushAlert", "Number of AVAILABLE alerts: " + availableCount + " --> " + newAvailableCount);
		if (newAlertAdded)
			Log.i("EmaPushAlert", "New AVAILABLE alert detected while evaluating notifications");

		// app in background --> update local notification
		if (!isShown) {
			// no need to update what notification to show
			if (!availableCountChanged && newAvailableCount <= 0) {
				this.availableCount = newAvailableCount;
				this.notifiedAlertKeys.retainAll(availableKeys);
				return;
			}

			// A new notification, with sound, is forced when the count grew or an unseen or
			// unannounced key appeared; otherwise the existing notification is only updated.
			boolean forceNewNotification = availableCountIncreased || newAlertAdded;
			Log.i("EmaPushAlert", "Background notify decision: forceNew=" + forceNewNotification + ", availableCountIncreased=" + availableCountIncreased + ", hasNewAvailableAlert=" + newAlertAdded + ", builderNull=" + (notificationBuilder == null) + ", nrOfAvailableAlerts=" + newAvailableCount + ", notificationId=" + notificationId);

			// Must be assigned before updateLocalNotification, which reads the field rather than a
			// parameter.
			this.availableCount = newAvailableCount;
			updateLocalNotification(forceNewNotification, allNightOwl);
			// Pruning then adding makes notifiedAlertKeys equal to the current available keys once
			// the notification is handled.
			this.notifiedAlertKeys.retainAll(availableKeys);
			this.notifiedAlertKeys.addAll(availableKeys);
		}
		else {
			// app in foreground --> play alarm sound
			this.availableCount = newAvailableCount;
			this.notifiedAlertKeys.retainAll(availableKeys);
			// Immediate play is forced only by a higher count here; starting a new loop also plays
			// at once.
			updateForegroundSound(availableCountIncreased, allNightOwl);
		}

	}
	
	/**
	 * Empty until updateLoginState runs, and it is compared against each alert's startedBy.
	 */
	private String currentUserId = ""; 
	
	/**
	 * The update is not forced, so it only rewrites a notification that is already posted; with a
	 * zero count it clears the notification and the sound loop instead.
	 */
	public void setNotificationTexts(String singleTitle, String multipleTitle, String instruction) {
	    this.singleAlertTitle = singleTitle;
	    this.multipleAlertsTitle = multipleTitle;
	    this.instructionText = instruction;

	    updateLocalNotification(false, allNightOwl); // update the shown notification immediately, if any
	}	
	
    /**
     * Plays the currently selected alert sound once, choosing the stream and audio focus by
     * priority, raising volume if configured, and skipping the sound in some phone states; it
     * vibrates either way.
     */
    private void playAlertSound() {
        if (alertPlayer == null) return;

        try {
        	
            // Stop then reset returns the player to the idle state, which setDataSource requires.
            if (alertPlayer.isPlaying()) {
                alertPlayer.stop();
            }
            
            alertPlayer.reset();

            boolean isCriticalAlert = lowestPriority <= 1; 	// Critical = priority 0 or 1
            
            Log.i("EmaPushAlert", "Playing alert sound - Priority: " + lowestPriority + ", isCriticalAlert: " + isCriticalAlert);

            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);                        

            int targetStream;
            
            // Critical alerts use the alarm stream and request exclusive transient focus, which
            // asks other audio to pause for the duration.
            if (isCriticalAlert) {
            	// Critical: ALARM stream + exclusive transient audio focus
            	alertPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                targetStream = AudioManager.STREAM_ALARM;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                	AudioAttributes audioAttrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();

                    AudioFocusRequest newFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(audioAttrs)
                            .setAcceptsDelayedFocusGain(false)
                            .build();
                    
                    // The old request is abandoned only if the new one is granted; on failure the
                    // stored request is left unchanged.
                    AudioFocusRequest oldFocus = null;
                    synchronized (audioLock) {
                        oldFocus = this.audioFocusRequest;
                        int result = audioManager.requestAudioFocus(newFocus);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            this.audioFocusRequest = newFocus;
                            Log.i("EmaPushAlert", "Audio focus granted for critical alert");
                        } else {
                            Log.w("EmaPushAlert", "Audio focus request failed for critical alert: " + result + " (0=failed, 2=delayed)");
                            oldFocus = null; 
                        }
                    }
                    
                    // Abandoning happens outside the lock to keep the critical section to the swap
                    // itself.
                    if (oldFocus != null) {
                        audioManager.abandonAudioFocusRequest(oldFocus);
                        Log.i("EmaPushAlert", "Abandoned previous audio focus request");
                    }
                } else {
                    // Before API 26 focus is tied to the listener object, and onSoundCompleted
                    // abandons it with the same listener.
                    int legacyResult = audioManager.requestAudioFocus(audioFocusListener, 
                            AudioManager.STREAM_ALARM, 
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                    if (legacyResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        Log.i("EmaPushAlert", "Legacy audio focus granted for critical alert");
                    } else {
                        Log.w("EmaPushAlert", "Legacy audio focus request failed for critical alert: " + legacyResult);
                    }
                }
            } else {
                // Priority 2-7: No audio focus --> music continues
            	alertPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
                targetStream = AudioManager.STREAM_MUSIC;
            }

            // Asset descriptors point into the packaged APK, so the offset and length select this
            // sound's bytes.
            alertPlayer.setDataSource(
                    currentSoundAsset.getFileDescriptor(),
                    currentSoundAsset.getStartOffset(),
                    currentSoundAsset.getLength()
            );                                 
            
            // Integer percentages, for example current 5 of max 15 gives 33; with volumePercent 60
            // the stream is set to 9 and originalVolume keeps the raw 5 for restoring, while -1
            // means nothing to restore.
            int currentVol = audioManager.getStreamVolume(targetStream);
            int maxVol = audioManager.getStreamMaxVolume(targetStream);
            int originalVolume = (currentVol * 100 / maxVol);
            
            if (volumePercent > originalVolume) {
            	int newVolume = (volumePercent * maxVol) / 100;
                audioManager.setStreamVolume(targetStream, newVolume, 0);
                originalVolume = currentVol;
            } else {
                originalVolume = -1;
            }     
            
            // Release audio focus when sound completes
            AudioFocusRequest focusToAbandon = null;
            synchronized (audioLock) {
                focusToAbandon = this.audioFocusRequest;
            }
            
            final int finalOriginal = originalVolume;
            final int finalTargetStream = targetStream;
            final boolean wasCritical = isCriticalAlert;
            final AudioFocusRequest finalFocus = focusToAbandon;
            alertPlayer.setOnCompletionListener(
                    mp -> onSoundCompleted(finalOriginal, audioManager, finalTargetStream, wasCritical, finalFocus, mp)
            );
            
            // Critical sounds always play; others are skipped during a call or when busy
            // suppression applies, and onSoundCompleted is called directly so the raised volume
            // and focus are still handed back.
            String callState = PhoneStateReceiver.callState;
            if ((!callState.equals(TelephonyManager.EXTRA_STATE_IDLE) && !isCriticalAlert)
                    || (suppressWhenBusy && hasStartedAlerts && !isCriticalAlert)) {
                Log.i("EmaPushAlert", "Phone not idle and not critical alert --> will not play alert sound (" + callState + ")");
                onSoundCompleted(finalOriginal, audioManager, finalTargetStream, wasCritical, finalFocus, alertPlayer);
            }
            else {
            	// The synchronous prepare blocks the calling thread while the asset is prepared.
            	alertPlayer.prepare(); 
                alertPlayer.start();
            }
            
            // Vibration runs for one second even when the sound was skipped.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(1000);
            }
        } catch (Exception e) {
            Log.i("EmaPushAlert", "Play error");
            e.printStackTrace();
        }
    }
    
    /**
     * Only logs changes; its identity is what links the legacy focus request to its later
     * abandonment.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
    		focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.i("EmaPushAlert", "Legacy audio focus lost permanently");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.i("EmaPushAlert", "Legacy audio focus lost temporarily");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.i("EmaPushAlert", "Legacy audio focus lost with ducking");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.i("EmaPushAlert", "Legacy audio focus gained");
                    break;
            }
        }
    ;

    /**
     * Runs the logout refresh before the new user id is stored, so that refresh still compares
     * startedBy with the previous user; the empty list stops sounds and clears the notification.
     */
    public void updateLoginState(boolean isLoggedIn, String userId, boolean includeDetails) {
        // Track login transition
        if (this.loggedIn && !isLoggedIn) {
            Log.i("EmaPushAlert", "Logged out --> clearing alerts");
            alerts.clear();
            refreshNotifications();
        }
        
        this.loggedIn = isLoggedIn;
        this.currentUserId = userId;          
        
        // Detail text is only shown to a logged-in user who asked for it.
        this.includeDetails = isLoggedIn && includeDetails;   // force false when logged out
    }

    /**
     * For example 2 becomes 5 and 60 stays 60; running loops pick the new value at their next
     * reschedule.
     */
    public void setSoundRepeatSeconds(int seconds) {
        // Enforce hard limit (minimum 5 seconds)
        this.soundRepeatSeconds = seconds < 5 ? 5 : seconds;

    }

    /**
     * Called on resume; it does nothing unless a background refresh stored pending data.
     */
    public void flushPendingNotifications() {
        if (this.pendingFlush) {
            Log.d("EmaPushAlert", "Flushing pending alert notifications");
            refreshNotifications();
        }
    }
    
    /**
     * Fetches the whole alert list, with receipts, from the configured server and replaces the
     * local list through handleAlertList; without a token or base URL nothing is sent.
     */
    public void fetchAlerts() {
        if (this.plugin.alertServerToken.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server token - alerts not retrieved");
            return;
        }
        
        if (this.plugin.asBaseUrl.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server URL - alerts not retrieved");
            return;
        }
        
        String url = this.plugin.asBaseUrl + "/api/alerts?receipts=1";

        com.android.volley.toolbox.JsonArrayRequest request = new com.android.volley.toolbox.JsonArrayRequest(
                com.android.volley.toolbox.JsonArrayRequest.Method.GET,
                url,
                null,
                response -> handleAlertList(response),
                error -> logAlertListError(error)
        ) {
            @Override
            public Map getHeaders() {
            	Map headers = new HashMap();
                headers.put("x-alertsrv-authtoken", AlertManager.this.plugin.alertServerToken);
                return headers;
            }
        };

        this.requestQueue.add(request);
    }

    /**
     * A status of 0 means no HTTP response arrived, for example on a timeout or no connection.
     */
    private static void logAlertListError(VolleyError error) {
    	com.android.volley.NetworkResponse response = error.networkResponse;
        int statusCode = (response != null) ? response.statusCode : 0;
        Log.i("EmaPushAlert", "Get all alerts error: " + error.getMessage() + " " + statusCode);
    }
    
    /**
     * Treats every currently available alert as seen and announced, sets the count to match, and
     * restarts the loop without a refresh, so the next refresh sees no new alerts.
     */
    public void syncAlertKeys() {
    	
    	if (soundRunnable != null) {
    		handler.removeCallbacks(soundRunnable);
    		soundRunnable = null;
        }
    	
        Set keys = collectAvailableKeys();
        this.previousAlertKeys = keys;
        this.notifiedAlertKeys.retainAll(keys);
        this.notifiedAlertKeys.addAll(keys);
        this.availableCount = keys.size();
        
        // notifiedAlertKeys now holds every key, so a loop starts whenever alerts are available
        // and allNightOwl, from the last refresh, is false.
        startBackgroundSoundLoop(keys);
    }
    
    /**
     * Set only after a list response is handled, not on errors.
     */
    private long lastFetchTime = 0;
    
    public long getLastFetchTime() {
        return lastFetchTime;
    }
    
    /**
     * Entries that throw or fail to parse are skipped; the list is replaced even when empty, so a
     * response of [] clears every alert.
     */
    private void handleAlertList(JSONArray resp) {
        Log.i("EmaPushAlert", "Get all alerts response: " + resp.length());
        
        // Local list shadows the field and is handed to setAlerts only after every entry is
        // parsed.
        ArrayList alerts = new ArrayList();
        
        for (int i = 0; i < resp.length(); i++) {
        	AlertPayload p = null;
        	
			try {
				p = AlertPayload.parse(JSObject.fromJSONObject(resp.getJSONObject(i)));
			} catch (JSONException e) {}
            
            if (p == null) {
            	Log.i("EmaPushAlert", "Failed to get alert from alert object.");
            }
            else
            	alerts.add(p);
        }
        
        setAlerts(alerts);
        this.lastFetchTime = System.currentTimeMillis();
     }
    
    /**
     * Stores the caller's list itself, so later changes to it also change the alerts this class
     * tracks.
     */
    public void setAlerts(ArrayList newAlerts) {
    	alerts = newAlerts;
        refreshNotifications();
    }
    
    /**
     * Clears only the notification; a running sound loop is left alone.
     */
    public void clearLocalNotification() {
        if (this.notificationBuilder != null) {
        	this.notificationManager.cancel(this.notificationId);
            this.notificationBuilder = null;
        }
    }

    /**
     * For example -10 becomes 0 and 150 becomes 100.
     */
    public void setVolumePercent(int percent) {
    	this.volumePercent = percent < 0 ? 0 : (percent > 100 ? 100 : percent);
    }

    public void setSuppressWhenBusy(boolean val) {
    	this.suppressWhenBusy = val;
    }
    
    /**
     * Each value is a Pair of priority and sound name; priority is clamped to 0..7 and unknown
     * names use sound 1, so ("fire", (9, "SOUND4")) becomes priority 7 with sound 4. Changes apply
     * at the next refresh.
     */
    public void setSoundPriorities(Map soundSettings) {
    	soundConfigs.clear();
	    
	    Iterator entryIt = soundSettings.entrySet().iterator();
	    AssetFileDescriptor resourceId;
	    
	    while (entryIt.hasNext()) {
	         Map.Entry e = (Map.Entry) entryIt.next();
	         int priority = (Integer) ((Pair) e.getValue()).first;
	         String soundTypeStr = (String) ((Pair) e.getValue()).second;
	         
	         SoundAsset config;
	         
	         if (priority < 0) priority = 0;
	         if (priority > 7) priority = 7;

	         switch (soundTypeStr) {
	        	 
	             case "SOUND1": resourceId = sound1Asset; break;
	             case "SOUND2": resourceId = sound2Asset; break;
	             case "SOUND3": resourceId = sound3Asset; break;
	             case "SOUND4": resourceId = sound4Asset; break;
	             case "SOUND5": resourceId = sound5Asset; break;
	             case "SOUND6": resourceId = sound6Asset; break;
	             default:
	            	 resourceId = sound1Asset;
	         }
	         
	         config = new SoundAsset(priority, resourceId);
	         
	         soundConfigs.put((String) e.getKey(), config);	             
	     }	
    }

    /**
     * Stops the loop when nothing is available or everything is Night Owl; otherwise it makes sure
     * one loop runs and plays at once when forced or when the loop is new.
     */
    private void updateForegroundSound(boolean forcePlayNow, boolean allNightOwl) {

        Log.d("EmaPushAlert", "foreground sound update: available=" + this.availableCount + ", paused=" + allNightOwl + ", forcePlayNow=" + forcePlayNow + ", hasRunnable=" + (soundRunnable != null));

        if (this.availableCount == 0 || allNightOwl) {
            if (this.soundRunnable != null) {
            	Log.d("EmaPushAlert", "foreground sound loop stop");

                handler.removeCallbacks(this.soundRunnable);
                this.soundRunnable = null;
            }
            return;
        }

        // The first tick is delayed by the repeat interval and forcePlayNow covers time zero, so
        // with 45 seconds the sound plays at 0, 45, 90 and so on.
        if (this.soundRunnable == null) {
            Log.d("EmaPushAlert", "foreground sound loop start");
            forcePlayNow = true;
            this.soundRunnable = new Runnable() { 
                public void run() {
                    Log.d("EmaPushAlert", "foreground sound loop tick");
                    playAlertSound();
                    // Fields are read at tick time, so a refresh that changes the count or Night
                    // Owl state stops the loop at its next tick.
                    if (AlertManager.this.allNightOwl || availableCount <= 0) {
                        Log.d("EmaPushAlert", "foreground sound loop auto-stop");
                        soundRunnable = null;
                        return;
                    }
                    handler.postDelayed(this, soundRepeatSeconds * 1000L);
                }
            };

            handler.postDelayed(this.soundRunnable, this.soundRepeatSeconds * 1000L);
        }

        if (forcePlayNow) {
            Log.d("EmaPushAlert", "foreground sound play now");
            playAlertSound();
        }
    }

    /**
     * Starts a loop only if at least one key has been announced and none is running; the first
     * play waits a full interval because there is no immediate play here.
     */
    private void startBackgroundSoundLoop(Set alarms) {
        if (alarms.isEmpty() || allNightOwl) return;

        Iterator it = alarms.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (!notifiedAlertKeys.contains(key)) continue;

            if (this.soundRunnable == null) {
            	this.soundRunnable = new Runnable() { 
                    public void run() {
                        playAlertSound();
                        if (allNightOwl || availableCount <= 0) {
                            soundRunnable = null;
                            return;
                        }
                        handler.postDelayed(this, soundRepeatSeconds * 1000L);
                    }
                };
                handler.postDelayed(soundRunnable, soundRepeatSeconds * 1000L);
                Log.i("EmaPushAlert", "Started background alert sound loop after app moved to background");
            }
            // One announced key is enough, so the scan stops after the first one.
            break;
        }
    }


    /**
     * Joins instruction and details with a blank line, leaving out whichever is empty.
     */
    private androidx.core.app.NotificationCompat.Style buildBigText() {
        String instruction = this.instructionText == null ? "" : this.instructionText.trim();
        String details = this.alertSummaryText == null ? "" : this.alertSummaryText.trim();

        if (details.isEmpty()) {
            return new androidx.core.app.NotificationCompat.BigTextStyle().bigText(instruction);
        }
        if (instruction.isEmpty()) {
            return new androidx.core.app.NotificationCompat.BigTextStyle().bigText(details);
        }

        return new androidx.core.app.NotificationCompat.BigTextStyle().bigText(instruction + "\n\n" + details);
    }

    /**
     * Order matters: a zero count and disabled notifications both clear everything first; an
     * update without a posted notification is skipped; a forced update reposts under a new id with
     * sound, and any other update rewrites the existing one silently.
     */
    private void updateLocalNotification(boolean forceNewNotification, boolean allNightOwl) {
    	Log.d("EmaPushAlert", "setLocalNotification: " + availableCount + ", soundRunnable: " + (this.soundRunnable != null));

        // No alerts left → clear notification
        if (availableCount == 0) {
            if (notificationBuilder != null) {
            	notificationManager.cancel(notificationId);
                notificationBuilder = null;
            }

            if (soundRunnable != null) {
                handler.removeCallbacks(soundRunnable);
                soundRunnable = null;
            }

            return;
        }

        // With notifications blocked, the sound loop is also stopped, so no alert sound plays
        // without a visible notification.
        if (!notificationManager.areNotificationsEnabled()) {

            if (notificationBuilder != null) {
            	notificationManager.cancel(notificationId);
                notificationBuilder = null;
            }

            if (soundRunnable != null) {
                handler.removeCallbacks(soundRunnable);
                soundRunnable = null;
            }

            Log.w("EmaPushAlert", "System notifications disabled for app - local alert notification not shown");
            return;
        }

        // For example a count of 1 gives singleAlertTitle and 3 gives "3 " plus
        // multipleAlertsTitle.
        String title = this.availableCount == 1
                ? this.singleAlertTitle
                : this.availableCount + " " + this.multipleAlertsTitle;

        // Background update path must not recreate/resurface old alert when nothing new arrived.
        if (!forceNewNotification && notificationBuilder == null) {
            Log.i("EmaPushAlert", "Skipping local notification update: no active notification and no new background alert");
            return;
        }

        if (forceNewNotification) {
            // Remove existing notification
            if (notificationBuilder != null) {
            	notificationManager.cancel(notificationId);
            }

            // Only the pending posts are removed here; the field is overwritten below with a new
            // loop.
            if (soundRunnable != null) {
                handler.removeCallbacks(soundRunnable);
            }

            String packageName = this.context.getPackageName();
            Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            // FLAG_IMMUTABLE is required from API 31, and request code 0 with FLAG_UPDATE_CURRENT
            // reuses one PendingIntent for every notification.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            
            PendingIntent alertsPI = PendingIntent.getActivity(
                    this.context, 
                    0, 
                    launchIntent, 
                    flags
            );

            // A fresh id after cancelling makes the system treat the post as a new notification,
            // for example going from -1 to 0 the first time.
            notificationId++;

            String contentText = buildNotificationText();

            // From API 35 custom layouts carry the title, instruction and detail text; older
            // versions use the standard big-text style.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                RemoteViews collapsed = new RemoteViews(
                        this.context.getPackageName(),
                        R.layout.notification_compact
                );
                collapsed.setTextViewText(R.id.notification_title, title);
                collapsed.setTextViewText(R.id.notification_instruction, this.instructionText);
                collapsed.setTextViewText(R.id.notification_content, this.alertSummaryText);

                RemoteViews expanded = new RemoteViews(
                        this.context.getPackageName(),
                        R.layout.notification_multiline
                );
                expanded.setTextViewText(R.id.notification_title, title);
                expanded.setTextViewText(R.id.notification_instruction, this.instructionText);
                expanded.setTextViewText(R.id.notification_content, this.alertSummaryText);

                // setOnlyAlertOnce(false) lets this new post alert the user again.
                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this.context, "ema-alerts")
                        .setSmallIcon(R.drawable.ic_stat_access_alarm)   					// small icon
                        .setContentTitle(title)							            // collapsed title
                        .setContentText(contentText)                       	// fallback text
                        .setCustomContentView(collapsed)
                        .setCustomBigContentView(expanded)
                        .setCustomHeadsUpContentView(expanded)
                        .setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle())
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setCategory("alarm")
                        .setOnlyAlertOnce(false)
                        .setNumber(this.availableCount)
                        .setContentIntent(alertsPI);

            } else {

                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this.context, "ema-alerts")
                        .setSmallIcon(R.drawable.ic_stat_access_alarm)
                        .setContentTitle(title)
                		.setContentText(contentText)
                        .setStyle(buildBigText())              				// legacy multiline
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setCategory("alarm")
                        .setOnlyAlertOnce(false)
                        .setNumber(this.availableCount)
                        .setContentIntent(alertsPI);
            }

            // Continue looping sound while not all alerts are NightOwl alerts
            this.soundRunnable = new Runnable() { 
                public void run() {
                    playAlertSound();

                    if (AlertManager.this.allNightOwl) {
                        soundRunnable = null;
                        return;
                    }
                    
                    handler.postDelayed(this, soundRepeatSeconds * 1000L);
                }
            };

            // Play immediately unless only NightOwl alerts are available
            if (!allNightOwl) {
                handler.postDelayed(this.soundRunnable, this.soundRepeatSeconds * 1000L);
                playAlertSound();
            } else {
                Log.i("EmaPushAlert", "NightOwl-only available alerts: skip local alert sound");
                this.soundRunnable = null;
            }
            
        } else {
        	
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

                RemoteViews collapsed = new RemoteViews(context.getPackageName(), R.layout.notification_compact);
                collapsed.setTextViewText(R.id.notification_title, title);
                collapsed.setTextViewText(R.id.notification_instruction, instructionText);
                collapsed.setTextViewText(R.id.notification_content, alertSummaryText);

                RemoteViews expanded = new RemoteViews(context.getPackageName(), R.layout.notification_multiline);
                expanded.setTextViewText(R.id.notification_title, title);
                expanded.setTextViewText(R.id.notification_instruction, instructionText);
                expanded.setTextViewText(R.id.notification_content, alertSummaryText);

                notificationBuilder
                        .setOnlyAlertOnce(true)
                        .setContentTitle(title)
                        .setContentText(buildNotificationText())
                        .setCustomContentView(collapsed)
                        .setCustomBigContentView(expanded)
                        .setCustomHeadsUpContentView(expanded)
                        .setStyle(new androidx.core.app.NotificationCompat.DecoratedCustomViewStyle())
                        .setNumber(this.availableCount);
            } else {
                notificationBuilder
                        .setOnlyAlertOnce(true)
                        .setContentTitle(title)
                        .setContentText(buildNotificationText())
                        .setStyle(buildBigText())
                        .setNumber(this.availableCount);
            }

            // Only NightOwl alerts available → stop sound loop
            if (allNightOwl && soundRunnable != null) {
                handler.removeCallbacks(soundRunnable);
                soundRunnable = null;
            }
        }

        Log.i("EmaPushAlert", "Posting local notification: id=" + notificationId + ", forceNew=" + forceNewNotification + ", title=" + title + ", count=" + this.availableCount);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }


    /**
     * Plays the offline sound once on the music stream with no audio focus, and is skipped during
     * a call or under busy suppression; vibration runs either way.
     */
    public void playOfflineSound() {
        if (offlinePlayer == null) return;

        try {
            if (offlinePlayer.isPlaying()) {
                offlinePlayer.stop();
            }

            offlinePlayer.reset();
            offlinePlayer.setDataSource(
                    offlineSoundAsset.getFileDescriptor(),
                    offlineSoundAsset.getStartOffset(),
                    offlineSoundAsset.getLength()
            );

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Same percentage math as playAlertSound: raise only when volumePercent is above the
            // current level, and keep the raw level for restoring.
            int originalVolume = (currentVol * 100 / maxVol);

            if (this.volumePercent > originalVolume) {
                int newVolume = (this.volumePercent * maxVol) / 100;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                originalVolume = currentVol;
            } else {
                originalVolume = -1;
            }

            final int finalOriginal = originalVolume;
            offlinePlayer.setOnCompletionListener(
                    mp -> onOfflineSoundCompleted(finalOriginal, audioManager, mp)
            );

            String callState = PhoneStateReceiver.callState;
            if (!(callState.equals(TelephonyManager.EXTRA_STATE_IDLE)) || (this.suppressWhenBusy && this.hasStartedAlerts)) {
                Log.i("EmaPushAlert", "Phone not idle --> will not play offline sound (" + callState + ")");
                onOfflineSoundCompleted(finalOriginal, audioManager, offlinePlayer);
            }
            else {
            	offlinePlayer.prepare();
                offlinePlayer.start();
            }

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(1000);
            }
        } catch (Exception e) {
            Log.i("EmaPushAlert", "Offline play error");
            e.printStackTrace();
        }
    }
    
    /**
     * Restores a raised volume and, for critical sounds, releases focus; mp is not used.
     */
    private void onSoundCompleted(int originalVolume, AudioManager audioManager, int targetStream, 
            boolean wasCritical, AudioFocusRequest focusToAbandon, MediaPlayer mp) {
    		    	
    	if (originalVolume >= 0) {
    		audioManager.setStreamVolume(targetStream, originalVolume, 0);
    	}
    	

    	if (wasCritical) {
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        		synchronized (audioLock) {
        			// Released only if no newer critical sound has replaced the stored request, so
        			// an overlapping play keeps its own focus.
        			if (focusToAbandon != null && focusToAbandon == this.audioFocusRequest) {
        				audioManager.abandonAudioFocusRequest(focusToAbandon);
        				this.audioFocusRequest = null;
        			}
        		}
    		} else {
            	audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }
    
    /**
     * Restores the music stream level only when playOfflineSound raised it.
     */
    private static void onOfflineSoundCompleted(int originalVolume, AudioManager audioManager, MediaPlayer mp) {
    	if (originalVolume >= 0) {
    		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);        
		}
    }


    /**
     * Requires the API token; the base URL comes from the push payload instead of the plugin
     * setting, and updateVersion is only logged.
     */
    public void handleAlertUpdate(String path, long timestamp, int updateVersion, String asBaseUrlFromPayload) {
        Log.i("EmaPushAlert", "Alert: " + path + " " + updateVersion + " " + asBaseUrlFromPayload);
        
        if (this.plugin.apiToken.isEmpty()) {
            Log.w("EmaPushAlert", "No API token - alert not updated");
            return;
        }

        fetchAlertTimestamp(path, timestamp, asBaseUrlFromPayload);
    }
    
    /**
     * Removes only the first alert matching both id and timestamp, and refreshes only when
     * something was removed.
     */
    public void removeAlert(String alarmId, long timestamp) {
    	    for (int i = 0; i < this.alerts.size(); i++) {
    	        AlertPayload a = (AlertPayload) this.alerts.get(i);
    	        if (a.alarmId.equals(alarmId) && a.timestamp == timestamp) {
    	            this.alerts.remove(i);
    	            Log.i("EmaPushAlert", "Existing alert deleted: " + a.alarmId + " " + a.timestamp + " " + a.version + " " + a.state);
    	            refreshNotifications();
    	            return;
    	        }
    	    }
    }

    /**
     * Fetches one alert by path and timestamp with a bearer token; the result goes through
     * shouldHandleAlert.
     */
    private void fetchAlertTimestamp(String path, long timestamp, String asBaseUrl) {
        String url = asBaseUrl + "/api/alerts/" + path + "/timestamp/" + timestamp;

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.toolbox.JsonObjectRequest.Method.GET,
                url,
                null,
                response -> handleAlertResponse(response),
                error -> logAlertFetchError(error)
        ) {

			@Override
            public Map getHeaders() {
            	Map headers = new HashMap();
                headers.put("Authorization", "Bearer " + AlertManager.this.plugin.apiToken);
                return headers;
            }
        };

        this.requestQueue.add(request);
    }
    
    /**
     * Refreshes only when shouldHandleAlert reports the alert as handled; parse errors are only
     * printed.
     */
    private void handleAlertResponse(JSONObject resp) {
        try {
            JSObject payload = JSObject.fromJSONObject(resp);
            AlertPayload p = AlertPayload.parse(payload);
            Log.i("EmaPushAlert", "Get alert response: true, is alert: " + (p != null));
            if (p != null && shouldHandleAlert(p)) {
            	refreshNotifications();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private static void logAlertFetchError(VolleyError error) {
    	com.android.volley.NetworkResponse response = error.networkResponse;
        int statusCode = (response != null) ? response.statusCode : 0;
        Log.i("EmaPushAlert", "Get alert error: " + error.getMessage() + " " + statusCode);
    }
    
    /**
     * Deep-copies the payload by re-parsing its JSON text, so the local alert stays unchanged
     * until the server answers; every list entry with a matching id sends its own PUT.
     */
    public void setAlertState(String alertId, PlaybackState state) {
        for (int i = 0; i < this.alerts.size(); i++) {
        	AlertPayload alert = (AlertPayload)this.alerts.get(i);
            if (alert.alarmId.equals(alertId)) {
                JSObject payloadClone = null;
                try {                	
                    payloadClone = JSObject.fromJSONObject(new JSONObject(alert.payload.toString()));
                } catch (JSONException e) {
                    Log.w("EmaPushAlert", "Invalid alert in alert list (can not clone)");
                    return;
                }

                // The state is only written inside the "alertsrv" object; payloads without it are
                // not sent.
                JSObject alertsrv = payloadClone.getJSObject("alertsrv");
                if (alertsrv == null) {
                    Log.w("EmaPushAlert", "Invalid alert to update (no alertsrv property)");
                    return;
                }

                alertsrv.put("state", state.toString());
                payloadClone.put("alertsrv", alertsrv);

                pushAlertUpdate(alertId, payloadClone);
            }
        }
    }
    
    /**
     * Sends the full payload with PUT to the alert's URL; the response passes through the same
     * merge path as fetched alerts.
     */
    private void pushAlertUpdate(String alertId, JSONObject payload) {
        if (this.plugin.alertServerToken.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server token - alerts not updated");
            return;
        }
        
        if (this.plugin.asBaseUrl.isEmpty()) {
            Log.w("EmaPushAlert", "No Alert Server URL - alerts not updated");
            return;
        }

        String url = this.plugin.asBaseUrl + "/api/alerts/" + alertId;

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.toolbox.JsonObjectRequest.Method.PUT,
                url,
                payload,
                response -> handleAlertUpdateResponse(response),
                error -> logAlertUpdateError(error)
        ) {

            @Override
            public Map getHeaders() {
            	Map headers = new HashMap();
                headers.put("x-alertsrv-authtoken", AlertManager.this.plugin.alertServerToken);
                return headers;
            }
        };
        
        this.requestQueue.add(request);
    }
    
    /**
     * The server's reply is treated like a fetched alert, so a COMPLETED reply removes the alert
     * locally.
     */
    private void handleAlertUpdateResponse(JSONObject resp) {
        try {
            JSObject payload = JSObject.fromJSONObject(resp);
            AlertPayload p = AlertPayload.parse(payload);
            Log.i("EmaPushAlert", "Alert update response: true, is alert: " + (p != null));
            if (p != null && shouldHandleAlert(p)) {
            	refreshNotifications();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private static void logAlertUpdateError(VolleyError error) {
    	com.android.volley.NetworkResponse response = error.networkResponse;
        int statusCode = (response != null) ? response.statusCode : 0;
        Log.i("EmaPushAlert", "Alert update error: " + error.getMessage() + " " + statusCode);
    }
    
    // Unified update handler
    private boolean shouldHandleAlert(AlertPayload alert) {
        Log.i("EmaPushAlert", "Should handle alert: " + alert.alarmId + " " + alert.version + " " + alert.state);

        // An alert completed within the last minute with the same timestamp ignores late or
        // repeated updates; a different timestamp is treated as a new occurrence.
        AlertPayload cached = (AlertPayload) completedAlertCache.getIfPresent(alert.alarmId);
        if (cached != null && cached.timestamp == alert.timestamp) {
            Log.i("EmaPushAlert", "Already completed alert (not updated): " + alert.alarmId + " " + alert.version + " " + alert.state);
            return false;
        }
        
    	for (int i = 0; i < this.alerts.size(); i++) {
	        AlertPayload existing = (AlertPayload) this.alerts.get(i);
	        if (existing.alarmId.equals(alert.alarmId)) {
	            // A completion removes the alert whatever its version and caches it for one
	            // minute.
	            if (alert.state == PlaybackState.COMPLETED) { 	// completed --> remove
	                this.alerts.remove(i);
	                completedAlertCache.put(alert.alarmId, alert);
	                Log.i("EmaPushAlert", "Existing alert removed: " + alert.alarmId + " " + alert.version + " " + alert.state);
	            } else if (alert.version > existing.version) {
	                this.alerts.set(i, alert);
	                Log.i("EmaPushAlert", "Existing alert updated: " + alert.alarmId + " " + alert.version + " " + alert.state);
	            }
	            else
	            	Log.i("EmaPushAlert", "Existing alert is newer or same (no update): " + alert.alarmId + " " + alert.version + " " + alert.state);
	            return true;
	        }
    	}
    	
        // Unknown alerts are added in any state except COMPLETED.
        if (alert.state != PlaybackState.COMPLETED) { 	// not in list and not completed --> add
        	this.alerts.add(alert);
        	Log.i("EmaPushAlert", "New alert added: " + alert.alarmId + " " + alert.version + " " + alert.state);
        	return true;
        }

        return false;
    }    
    
    /**
     * Scans the msg array for entries with non-empty alarmType text. It returns the first entry in
     * the preferred language, else the last English entry seen, else the first non-empty entry;
     * for example, preferred FI with only SV and EN entries gives the EN text.
     */
    private String extractAlertMessage(JSObject payload) {
        if (payload == null) {
            return "";
        }

        JSONArray msgArray = payload.optJSONArray("msg");
        if (msgArray == null || msgArray.length() == 0) {
            return "";
        }

        String preferred = getLanguageCode();
        String fallback = "";
        String first = "";

        for (int i = 0; i < msgArray.length(); i++) {
            JSONObject entry = msgArray.optJSONObject(i);
            if (entry == null) {
                continue;
            }

            String text = entry.optString("alarmType", "").trim();
            if (text.isEmpty()) {
                continue;
            }

            if (first.isEmpty()) {
                first = text;
            }

            String lang = entry.optString("langID", "").trim().toUpperCase(Locale.ROOT);
            if (lang.equals("EN")) {
                fallback = text;
            }

            // For a Swedish preference, entries tagged "SE" also match.
            if (lang.equals(preferred) || (preferred.equals("SV") && lang.equals("SE"))) {
                return text;
            }
        }

        if (!fallback.isEmpty()) {
            return fallback;
        }
      
        return first;
    }
    
    /**
     * Trims the value and skips blanks, adding a newline only between non-empty lines.
     */
    private void appendLine(StringBuilder out, String value) {
        if (value == null) return;
        String v = value.trim();
        if (v.isEmpty()) return;
        if (out.length() > 0) out.append("\n");
        out.append(v);
    }

    /**
     * Returns the instruction followed by at most six non-empty detail lines; either part is left
     * out when empty.
     */
    private String buildNotificationText() {
        String instruction = (this.instructionText == null) ? "" : this.instructionText.trim();
        String details = (this.alertSummaryText == null) ? "" : this.alertSummaryText.trim();

        // expand on multiline view
        if (details.isEmpty()) {
            return instruction;
        }

        // limit lines on collapsed view
        // (non hierarchical - hard limit, say 6 lines)
        int maxDetailLines = 6;
        // Blank separator lines are dropped, so two alerts of three lines each fill exactly the
        // six-line limit.
        details = truncateLines(this.alertSummaryText, maxDetailLines);

        if (details.isEmpty()) {
            return instruction;
        }

        if (instruction.isEmpty()) {
            return details;
        }

        return instruction + "\n" + details;
    }
    
    /**
     * Splits on \n or \r\n, drops blank lines and stops after maxLines kept lines, for example
     * "a\n\nb\nc" with 2 gives "a\nb".
     */
    private String truncateLines(String text, int maxLines) {
        String[] lines = text.split("\\r?\\n");
        StringBuilder sb = new StringBuilder();
        int kept = 0;

        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;

            if (sb.length() > 0) sb.append("\n");
            sb.append(trimmed);

            kept++;
            if (kept >= maxLines) break;
        }
        return sb.toString();
    }
}
