package com.sollavo.core.requests;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app event for the server: {"event": name, "params": {...}}.
 */
public class RecordEventRequest extends ModelRequest {

    /**
     * Private, so bodies are built only through the static factories below.
     */
    private RecordEventRequest(JSONObject body) {
        super(body);
    }

    /**
     * Gives {"event": event, "params": params}, sent once send() is called.
     */
    public static RecordEventRequest getLogRequest(String event, JSONObject params) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event);
            body.put("params", params);
        } catch (JSONException e) {
            // put() only throws for a null key or a non-finite number, which cannot happen here.
            throw new IllegalStateException(e);
        }
        return new RecordEventRequest(body);
    }

    /** The "push_id" event for push message msgId, with the caller's value. */
    public static RecordEventRequest newPushIdRequest(String msgId, int value) {
        // For example, msgId "a1" with value 1 gives
        // {"event":"push_id","params":{"msg_id":"a1","value":1}}.
        JSONObject params = new JSONObject();
        try {
            params.put("msg_id", msgId);
            params.put("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return getLogRequest("push_id", params);
    }
}
