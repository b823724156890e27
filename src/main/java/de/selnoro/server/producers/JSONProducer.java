/*
 * Sends one JSON object as a UTF-8 request body. setup sets the keep-alive, content-type and
 * accept headers before the connection opens, and produce later writes the object's text into the
 * body stream.
 */
package de.selnoro.server.producers;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

/**
 * Sends a JSON object as an application/json body.
 */
public class JSONProducer implements StreamProducer {
    private static final String CONTENT_JSON = "application/json";

    private final JSONObject json;

    public JSONProducer(JSONObject json) {
        this.json = json;
    }

    @Override
    public void setup(HttpURLConnection connection) {
        // Header names and the keep-alive value reuse FileStreamProducer's constants, so both
        // producers send the same header spelling.
        connection.setRequestProperty(FileStreamProducer.CONNECTION, FileStreamProducer.KEEP_ALIVE);
        connection.setRequestProperty(FileStreamProducer.CONTENT_TYPE, CONTENT_JSON);
        connection.setRequestProperty(FileStreamProducer.ACCEPT, CONTENT_JSON);
    }

    @Override
    public void produce(OutputStream stream) {
        // A null stream means connecting failed, and nothing is written then.
        if (stream != null) {
            try {
                Writer writer = new OutputStreamWriter(stream, "UTF-8");
                writer.write(json.toString());
                // Flush pushes the writer's buffered, encoded text into the stream. The writer is
                // never closed, so the underlying stream is left open for whoever handed it in.
                writer.flush();
            } catch (IOException e) {
                // A failed write is only printed, and the caller is not told.
                e.printStackTrace();
            }
        }
    }
}
