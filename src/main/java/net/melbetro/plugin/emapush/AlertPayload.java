package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;

import org.json.JSONException;

/**
 * An alert parsed from push data, together with the state of the related alarm.
 */
public class AlertPayload {
    String alarmId;
    int version;
    PlaybackState state;
    long timestamp;
    String alarmType;
    String startedBy;
    /**
     * Original alert payload.
     */
    JSObject payload;

    /** The primary constructor. */
    AlertPayload(
            String alarmId,
            int version,
            PlaybackState state,
            long timestamp,
            String alarmType,
            String startedBy,
            JSObject payload
    ) {
        this.alarmId = alarmId;
        this.version = version;
        this.state = state;
        this.timestamp = timestamp;
        this.alarmType = alarmType;
        this.startedBy = startedBy;
        // The payload holds the whole push data, not just the "alertsrv" part.
        this.payload = payload;
    }

    /**
     * Parses alert data to create an AlertPayload.
     *
     * @param data alert data sent by the backend.
     * @return the AlertPayload instance in case the data contains all necessary fields, otherwise null.
     */
    public static AlertPayload parse(JSObject data) {
        // alarmID, alertsrv, version, state and timestamp are required, and a missing one yields
        // null. alarmType and startedBy get defaults.
        String alarmId = data.getString("alarmID");
        if (alarmId == null) return null;

        JSObject alertsrvData = data.getJSObject("alertsrv");
        if (alertsrvData == null) return null;

        // Parse version and state
        Integer version = alertsrvData.getInteger("version");
        if (version == null) return null;
        String stateString = alertsrvData.getString("state");
        if (stateString == null) return null;
        PlaybackState state = null;
        try {
            // An unknown state name makes valueOf throw, which also results in null.
            state = PlaybackState.valueOf(stateString);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        if (state == null) return null;

        // Parse timestamp
        Long timestamp = null;
        try {
            // getLong throws JSONException when the field is missing or not numeric.
            timestamp = alertsrvData.getLong("timestamp");
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
        if (timestamp == null) return null;

        String alarmType = data.getString("alarmType");
        if (alarmType == null) alarmType = "TYPE_NONE";

        String startedBy = alertsrvData.getString("startedBy");
        if (startedBy == null) startedBy = "";

        return new AlertPayload(alarmId, version, state, timestamp, alarmType, startedBy, data);
    }
}
