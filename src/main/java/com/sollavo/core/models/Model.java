package com.sollavo.core.models;

import org.json.JSONObject;

/**
 * Base of what the server returns. Subclasses read their own fields from the JSON; a bare Model
 * only tells a caller that the answer was a JSON object.
 */
public class Model {

    /**
     * The JSON is ignored here; each subclass reads its own fields after calling super.
     */
    public Model(JSONObject json) {
    }
}
