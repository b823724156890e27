/*
 * Builds a multipart/form-data body. Each text field becomes a part, then each file becomes a
 * part, all separated by the fixed boundary, and the body ends with the closing delimiter. setup
 * declares that boundary in Content-Type and must run before the output stream is opened. Both
 * maps are copied at construction, so later changes to the caller's maps do not affect the body.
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
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FileStreamProducer implements StreamProducer {
    public static final String ACCEPT = "Accept";
    public static final String CONNECTION = "Connection";
    public static final String KEEP_ALIVE = "Keep-Alive";
    public static final String BOUNDARY = "AaB03x";
    public static final String CONTENT_FORM_DATA = "multipart/form-data; boundary=" + BOUNDARY;
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String DELIMITER = "--";
    /**
     * With these constants every part opens with "--AaB03x\r\n" and the body closes with
     * "--AaB03x--\r\n". This must match the boundary sent in CONTENT_FORM_DATA.
     */
    public static final String START_LINE = DELIMITER + BOUNDARY + "\r\n";
    public static final String END_LINE = DELIMITER + BOUNDARY + DELIMITER + "\r\n";
    public static final String LINE_BREAK = "\r\n";
    public static final String PARAM_DISPOSITION = "Content-Disposition: form-data; name=\"%s\"\r\n";
    public static final String CONTENT_DISPOSITION = "Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding: binary\r\n";

    /**
     * Being HashMaps, the order of parts follows hash order, not the caller's insertion order.
     */
    private final Map<String, String> queries = new HashMap<>();
    private final Map<String, File> files = new HashMap<>();

    /**
     * putAll throws NullPointerException for a null map, so both arguments are required.
     */
    public FileStreamProducer(Map<String, String> queries, Map<String, File> files) {
        this.queries.putAll(queries);
        this.files.putAll(files);
    }

    @Override
    public void setup(HttpURLConnection connection) {
        connection.setRequestProperty(CONNECTION, KEEP_ALIVE);
        connection.setRequestProperty(CONTENT_TYPE, CONTENT_FORM_DATA);
        connection.setRequestProperty(ACCEPT, "application/json");
    }

    @Override
    public void produce(OutputStream stream) {
        if (stream != null) {
            try {
                DataOutputStream out = new DataOutputStream(stream);

                // Each field part is the start line, the disposition naming the key, a blank line,
                // then the value. For example, value "a\r\nb" is sent as "ab\r\n".
                for (Map.Entry<String, String> pair : queries.entrySet()) {
                    // writeBytes keeps only the low byte of each char, which is enough for these
                    // ASCII constants. Header lines that carry keys or names are therefore encoded
                    // as UTF-8 instead.
                    out.writeBytes(START_LINE);
                    out.write(String.format(PARAM_DISPOSITION, pair.getKey()).getBytes(StandardCharsets.UTF_8));
                    out.writeBytes(LINE_BREAK);
                    // CRLF pairs are removed so the value stays on one line. Text goes out as UTF-8.
                    out.write((pair.getValue().replace(LINE_BREAK, "") + LINE_BREAK).getBytes(StandardCharsets.UTF_8));
                }

                // One buffer is reused for every file, since each copy finishes before the next
                // starts.
                byte[] buffer = new byte[4096];
                for (Map.Entry<String, File> pair : files.entrySet()) {
                    File file = pair.getValue();
                    out.writeBytes(START_LINE);
                    out.write(String.format(CONTENT_DISPOSITION, pair.getKey(), file.getName()).getBytes(StandardCharsets.UTF_8));
                    out.writeBytes(CONTENT_TRANSFER_ENCODING);
                    out.writeBytes(LINE_BREAK);

                    // A file that cannot be opened or read is printed and leaves an empty or
                    // partial part. The following parts and the closing line are still written.
                    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The CRLF ends the binary content, so the next boundary starts on its own
                    // line.
                    out.writeBytes(LINE_BREAK);
                }

                out.writeBytes(END_LINE);

                // Flushed but not closed; the caller owns the stream.
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
