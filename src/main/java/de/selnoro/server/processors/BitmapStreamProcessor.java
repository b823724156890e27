package de.selnoro.server.processors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Decodes the stream into a bitmap. The callback gets null when there is no stream or it cannot
 * be decoded.
 */
public class BitmapStreamProcessor implements StreamProcessor {
    private final BitmapProcessor processor;

    public BitmapStreamProcessor(BitmapProcessor processor) {
        this.processor = processor;
    }

    @Override
    public void process(InputStream stream, int code) {
        Bitmap bitmap = stream != null ? BitmapFactory.decodeStream(stream) : null;
        processor.processBitmap(bitmap, code);
    }
}
