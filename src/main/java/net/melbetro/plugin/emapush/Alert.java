/*
 * Parses a push payload into an Alert and returns null when a required field is missing or
 * invalid. The required fields are alarmID, the alertsrv object, and that object's version, state
 * and timestamp. Optional fields get defaults, and the whole payload is kept as alertObject.
 */
package net.melbetro.plugin.emapush;

import com.getcapacitor.JSObject;

import org.json.JSONException;

public class Alert {

    Alert(String id, int version, AlertState state, long timestamp, String type, String startedBy, JSObject alertObject) {

        this.id = id;
        this.version = version;
        this.state = state;
        this.timestamp = timestamp;
        this.type = type;
        this.startedBy = startedBy;
        this.alertObject = alertObject;

    }

    /**
     * Checks run in order and stop at the first failure; for example, a payload with alarmID and
     * alertsrv but no version returns null before state is read.
     */
    public static Alert fromObject(JSObject obj) {

        // Evaluate id
        String id = obj.getString("alarmID");
        if (id == null) {
            return null;
        }

        // Evaluate alertsrv
        JSObject alertsrv = obj.getJSObject("alertsrv");
        if (alertsrv == null) {
            return null;
        }

        // Evaluate alertsrv->version
        Integer version = alertsrv.getInteger("version");
        if (version == null) {
            return null;
        }

        // Evaluate alertsrv.state
        String stateString = alertsrv.getString("state");
        if (stateString == null) {
            return null;
        }

        AlertState state = null;
        try {
            // valueOf needs the exact constant name and case, so "started" throws, state stays
            // null and the method returns null.
            state = AlertState.valueOf(stateString);
        }
        catch (Exception e) {
        // Ignore exception
        }
        if (state == null) {
            return null;
        }

        // Evaluate alertsrv.timestamp
        Long timestamp = null;
        try {
            // getLong throws when the key is absent or not numeric; the catch leaves timestamp
            // null, so the method returns null.
            timestamp = alertsrv.getLong("timestamp");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        if (timestamp == null) {
            return null;
        }

        // Evaluate alarmType
        String type = obj.getString("alarmType");
        // A missing alarmType becomes "TYPE_NONE" and a missing startedBy becomes "", so these two
        // fields are never null on a built Alert.
        type = (type != null) ? type : "TYPE_NONE";

        // Evaluate alertsrv.startedBy
        String startedBy = alertsrv.getString("startedBy");
        startedBy = (startedBy != null) ? startedBy : "";

        return new Alert(id, version, state, timestamp, type, startedBy, obj);
    }

    // properties
    String id;
    int version;
    AlertState state;
    long timestamp;
    String type;
    String startedBy;
    JSObject alertObject;
}
