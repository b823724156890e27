/*
 * Callback that receives a decoded bitmap, or null, with an integer code.
 */
package de.selnoro.server.processors;

import android.graphics.Bitmap;

public interface BitmapProcessor {
    void processBitmap(Bitmap bitmap, int code);
}
