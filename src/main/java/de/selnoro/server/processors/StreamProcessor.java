package de.selnoro.server.processors;

import java.io.InputStream;

/**
 * Receives the response stream of a request, or null when there is none.
 */
public interface StreamProcessor {
    void process(InputStream stream, int code);
}
