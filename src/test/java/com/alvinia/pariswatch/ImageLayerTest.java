/*
 * Checks ImageLayer against the round background drawables under Robolectric by reading pixels of
 * the bitmaps that updateBitmaps builds. ScreenMetrics is static and shared by every test, so each
 * test sets the size before it calls updateBitmaps, which reads the scale at the moment it runs.
 */
package com.alvinia.pariswatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLayerTest
{
    /** Counts the colours on the diagonal across the round background's edge, clear of the hands. */
    static int edgeColours(Bitmap bitmap)
    {
        Set<Integer> colours = new HashSet<>();
        // The diagonal starts at the corner and runs for a fifth of the width, which is 80 pixels
        // on a 400-pixel bitmap. An unfiltered edge leaves two colours there, while filtering
        // blends them and raises the count above 2.
        for (int i = 0; i < bitmap.getWidth() / 5; i++)
        {
            colours.add(bitmap.getPixel(i, i));
        }
        return colours.size();
    }

    private static ImageLayer roundBackground(boolean antiAliasAmbient)
    {
        // Passing true for keepAspectRatio makes both axes scale by ScreenMetrics.scaleX.
        return new ImageLayer(RuntimeEnvironment.getApplication(), "background_interactive_round", "background_ambient_round", true, antiAliasAmbient);
    }

    @Test
    public void bitmapFollowsTheRenderModeOnceBuilt()
    {
        ImageLayer layer = roundBackground(false);
        assertNull(layer.getBitmap());
        // At 320, the design size, both scales are 1, so (160, 160) is the centre of the unscaled
        // picture.
        ScreenMetrics.setSize(320, 320);
        layer.updateBitmaps(false, false);
        assertEquals(ParisWatchWatchFaceTest.ROUND, layer.getBitmap().getPixel(160, 160));
        // No rebuild is needed here, because the mode only picks which of the two built bitmaps
        // getBitmap returns.
        layer.setRenderMode(ImageLayer.RenderMode.AMBIENT);
        assertEquals(ParisWatchWatchFaceTest.ROUND_AMBIENT, layer.getBitmap().getPixel(160, 160));
    }

    @Test
    public void scalesToTheScreenKeepingTheAspectOfTheRoundLayerOnly()
    {
        // This size gives scaleX 2 and scaleY 1.5.
        ScreenMetrics.setSize(640, 480);
        assertEquals(320, ScreenMetrics.centerX, 0);
        assertEquals(240, ScreenMetrics.centerY, 0);
        ImageLayer round = roundBackground(false);
        ImageLayer hand = new ImageLayer(RuntimeEnvironment.getApplication(), "hour_hand_interactive", "hour_hand_ambient", false, false);
        round.updateBitmaps(false, false);
        hand.updateBitmaps(false, false);
        // A kept aspect scales the height by scaleX as well, so a 320-high source becomes 640
        // rather than 480.
        assertEquals(640, round.getBitmap().getHeight());
        assertEquals(hand.width * 2, hand.getBitmap().getWidth());
        assertEquals(hand.height * 3 / 2, hand.getBitmap().getHeight());
    }

    @Test
    public void ambientIsFilteredOnlyWithoutLowBitAndBurnInOrWhenAntiAliased()
    {
        // At a scale of 1.25 the picture is really resized, so the filter flag changes the edge
        // pixels.
        ScreenMetrics.setSize(400, 400);
        ImageLayer layer = roundBackground(false);
        layer.setRenderMode(ImageLayer.RenderMode.AMBIENT);
        layer.updateBitmaps(false, false);
        assertTrue(edgeColours(layer.getBitmap()) > 2);
        // Either low-bit ambient or burn-in protection on its own turns the ambient filter off.
        layer.updateBitmaps(true, false);
        assertEquals(2, edgeColours(layer.getBitmap()));
        layer.updateBitmaps(false, true);
        assertEquals(2, edgeColours(layer.getBitmap()));

        // Anti-aliasing keeps the filter on even when both flags are set.
        ImageLayer antiAliased = roundBackground(true);
        antiAliased.setRenderMode(ImageLayer.RenderMode.AMBIENT);
        antiAliased.updateBitmaps(true, true);
        assertTrue(edgeColours(antiAliased.getBitmap()) > 2);
    }
}
