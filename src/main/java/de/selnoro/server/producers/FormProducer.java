/*
 * Sends a map of fields as an application/x-www-form-urlencoded request body. setup sets the
 * headers, reusing FileStreamProducer's header names. produce writes the string that
 * BaseAddress.buildQuery makes from the copied map.
 */
package de.selnoro.server.producers;

import de.selnoro.server.BaseAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class FormProducer implements StreamProducer {
    private static final String CONTENT_FORM_URLENCODED = "application/x-www-form-urlencoded";

    private final Map<String, String> queries = new HashMap<>();

    public FormProducer(Map<String, String> queries) {
        // The map is copied, so later changes to the caller's map are not sent.
        this.queries.putAll(queries);
    }

    @Override
    public void setup(HttpURLConnection connection) {
        connection.setRequestProperty(FileStreamProducer.CONNECTION, FileStreamProducer.KEEP_ALIVE);
        connection.setRequestProperty(FileStreamProducer.CONTENT_TYPE, CONTENT_FORM_URLENCODED);
        connection.setRequestProperty(FileStreamProducer.ACCEPT, "application/json");
    }

    @Override
    public void produce(OutputStream stream) {
        if (stream != null) {
            try {
                String query = BaseAddress.buildQuery(queries);

                // Without a charset, OutputStreamWriter encodes with the platform default. It is
                // flushed rather than closed, leaving the underlying stream open for the caller.
                Writer writer = new OutputStreamWriter(stream);
                writer.write(query);
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
