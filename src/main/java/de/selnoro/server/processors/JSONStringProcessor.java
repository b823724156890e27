/*
 * Parses a string into an org.json JSONObject and forwards it with the code to a JSONProcessor. A
 * null string or invalid JSON is forwarded as null.
 */
package de.selnoro.server.processors;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONStringProcessor implements StringProcessor {
    private final JSONProcessor processor;

    public JSONStringProcessor(JSONProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void processString(String s, int code) {
        JSONObject jsonObject = null;
        if (s != null) {
            try {
                jsonObject = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A null processor turns the call into parsing only.
        if (processor != null) {
            processor.processJSON(jsonObject, code);
        }
    }
}
