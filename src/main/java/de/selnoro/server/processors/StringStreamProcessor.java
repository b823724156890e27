/*
 * Reads a whole InputStream into one String and passes it with the code to a StringProcessor. A
 * null stream gives null. An IOException part-way also gives null, and any text read so far is
 * discarded.
 */
package de.selnoro.server.processors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringStreamProcessor implements StreamProcessor {
    private final StringProcessor processor;

    public StringStreamProcessor(StringProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void process(InputStream stream, int code) {
        String s = null;

        if (stream != null) {
            try {
                // InputStreamReader without a charset decodes with the platform default. The
                // reader is never closed here, so the stream stays open for its caller.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int count;
                // The body is handed over as it was sent, line breaks included.
                while ((count = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, count);
                }
                // This line is reached only after read returns -1, so s is set only for a complete
                // read.
                s = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (processor != null) {
            processor.processString(s, code);
        }
    }
}
