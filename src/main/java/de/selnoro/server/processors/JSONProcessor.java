/*
 * Callback that receives a JSON object together with an integer code.
 */
package de.selnoro.server.processors;

import org.json.JSONObject;

public interface JSONProcessor {
    void processJSON(JSONObject json, int code);
}
