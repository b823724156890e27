/*
 * Parses a string into an org.json JSONArray and passes it with the unchanged code to a
 * JSONArrayProcessor. A null string or unparsable text reaches the processor as null.
 */
package de.selnoro.server.processors;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayStringProcessor implements StringProcessor {
    private final JSONArrayProcessor processor;

    public JSONArrayStringProcessor(JSONArrayProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void processString(String s, int code) {
        JSONArray jsonArray = null;
        if (s != null) {
            try {
                jsonArray = new JSONArray(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // With a null processor the parse still runs, but its result is dropped.
        if (processor != null) {
            processor.processJSONArray(jsonArray, code);
        }
    }
}
