/*
 * Renders the face at 320 pixels, once interactive and once ambient, and writes both frames as PNG
 * files under target for viewing by eye; it asserts nothing. Its startFace is also how the watch
 * face tests bring an engine up, with the callbacks in watch order.
 */
package com.alvinia.pariswatch;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.WindowInsets;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the watch system's part for the face under Robolectric, calling the engine's
 * callbacks in the order a watch does, and saves what it drew.
 */
@RunWith(RobolectricTestRunner.class)
public class ParisWatchPreview
{
    static CanvasWatchFaceService.Engine startFace(int size)
    {
        CanvasWatchFaceService.Engine engine = Robolectric.setupService(ParisWatchWatchFace.class).onCreateEngine();
        engine.onCreate(null);
        engine.onPropertiesChanged(new Bundle());
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        // The screen bitmap is made here at size by size; before this call getScreen returns null
        // and a posted draw does nothing.
        engine.onSurfaceChanged(null, 0, size, size);
        engine.onVisibilityChanged(true);
        // Runs the draws posted on the main looper, so the first frame is on the screen before the
        // engine is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    static void save(Bitmap screen, String path) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(path))
        {
            // PNG is lossless, so the saved file holds the exact pixels that were drawn.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void preview() throws IOException
    {
        CanvasWatchFaceService.Engine engine = startFace(320);
        save(engine.getScreen(), "target/preview-interactive.png");
        engine.onAmbientModeChanged(true);
        engine.onTimeTick();
        // Runs the draws posted by the ambient switch and the tick before the second save.
        shadowOf(Looper.getMainLooper()).idle();
        save(engine.getScreen(), "target/preview-ambient.png");
    }
}
