/*
 * Callback that receives a JSON array together with an integer code.
 */
package de.selnoro.server.processors;

import org.json.JSONArray;

public interface JSONArrayProcessor {
    void processJSONArray(JSONArray jsonArray, int code);
}
