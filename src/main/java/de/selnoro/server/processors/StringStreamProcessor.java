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
                // Uses the platform default charset. The stream is not closed here.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                s = sb.toString();
            } catch (IOException e) {
                // On a read error s stays null, so any text already read is discarded.
                e.printStackTrace();
            }
        }

        if (processor != null) {
            processor.processString(s, code);
        }
    }
}
