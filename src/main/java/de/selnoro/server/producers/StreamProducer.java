package de.selnoro.server.producers;

import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Writes a request body. setup runs before the connection opens, produce gets its body stream,
 * or null when connecting failed.
 */
public interface StreamProducer {
    void setup(HttpURLConnection connection);

    void produce(OutputStream stream);
}
