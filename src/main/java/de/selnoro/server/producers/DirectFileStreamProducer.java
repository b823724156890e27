/*
 * Sends one file as the raw request body. setup must run before the connection's output stream is
 * opened, because HttpURLConnection refuses request properties once connected. produce then
 * streams the file bytes into that output stream.
 */
package de.selnoro.server.producers;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class DirectFileStreamProducer implements StreamProducer {
    public static final String CONTENT_LENGTH = "Content-Length";

    private final File file;
    private final String type;

    public DirectFileStreamProducer(File file, String type) {
        this.file = file;
        this.type = type;
    }

    @Override
    public void setup(HttpURLConnection connection) {
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", type);
        connection.setRequestProperty("Accept", "application/json");
        // The length is read from the file when setup runs, so a 10000-byte file declares "10000".
        // File.length returns 0 for a missing file.
        connection.setRequestProperty(CONTENT_LENGTH, Long.toString(file.length()));
    }

    @Override
    public void produce(OutputStream stream) {
        if (stream != null) {
            try {
                DataOutputStream out = new DataOutputStream(stream);

                byte[] buffer = new byte[4096];
                // A failure opening or reading the file is printed and the copy stops there. The
                // outer block still flushes what was already written.
                try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The stream is only flushed, not closed, so closing it stays with the caller.
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
