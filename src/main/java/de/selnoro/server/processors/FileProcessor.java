/*
 * Callback that receives a file together with an integer code.
 */
package de.selnoro.server.processors;

import java.io.File;

public interface FileProcessor {
    void processFile(File file, int code);
}
