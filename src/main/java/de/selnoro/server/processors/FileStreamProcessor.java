/*
 * Copies a response stream into the configured file and then reports to the FileProcessor, passing
 * the same code through. The processor gets the file only after all bytes were written and
 * flushed. It gets null if the stream is null or if opening, reading or writing fails.
 */
package de.selnoro.server.processors;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStreamProcessor implements StreamProcessor {
    private final File file;
    private final FileProcessor processor;

    public FileStreamProcessor(File file, FileProcessor processor) {
        this.file = file;
        this.processor = processor;
    }

    @Override
    public void process(InputStream stream, int code) {
        if (stream != null) {
            // FileOutputStream truncates an existing file, and try-with-resources closes it before
            // either callback runs.
            try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(
                    file))) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                out.flush();
                // This call sits inside the try, so it runs only when every read and write
                // succeeded.
                processor.processFile(file, code);
            } catch (IOException e) {
                e.printStackTrace();
                processor.processFile(null, code);
            }

        } else {
            processor.processFile(null, code);
        }
    }
}
