/*
 * Tests the whole face by driving its engine through the watch callbacks and reading the screen
 * bitmap back. Hands are found by their exact colours and compared with the time from Calendar,
 * backgrounds are checked by single pixels, and timing is checked by erasing the screen, advancing
 * the main looper and seeing whether a draw refilled it. The default time zone is put back after
 * each test, since one test changes it.
 */
package com.alvinia.pariswatch;

import static com.alvinia.pariswatch.ParisWatchPreview.startFace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService.Engine;
import android.support.wearable.watchface.WatchFaceService;
import android.view.WindowInsets;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParisWatchWatchFaceTest
{
    /**
     * A pixel must equal one of these values exactly to count, so blended pixels along a hand's
     * edges are left out of its direction.
     */
    static final int HOUR = 0xFFC81E1E, MINUTE = 0xFF149614, SECOND = 0xFF1E3CE6, HOUR_AMBIENT = 0xFF780000;
    static final int ROUND = 0xFFF0E6C8, SQUARE = 0xFFC8DCF0, ROUND_AMBIENT = 0xFF3C3C3C;

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone()
    {
        TimeZone.setDefault(zone);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Erases the screen, runs the looper for the given time and tells whether the face drew. */
    private static boolean drawsWithin(Engine engine, long millis)
    {
        // On a 320 screen the pixel read is (160, 300), which the round background fills, so after
        // the erase any non-zero value there means a new draw ran.
        engine.getScreen().eraseColor(0);
        // With 0 the looper only runs tasks that are already due; a longer time advances the clock
        // and also runs ticks scheduled within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return engine.getScreen().getPixel(engine.getScreen().getWidth() / 2, engine.getScreen().getHeight() - 20) != 0;
    }

    /** The mean position of the pixels of a colour, as {angle clockwise from 12, distance}. */
    private static double[] direction(Bitmap screen, int colour)
    {
        double sumX = 0, sumY = 0, count = 0;
        for (int y = 0; y < screen.getHeight(); y++)
        {
            for (int x = 0; x < screen.getWidth(); x++)
            {
                if (screen.getPixel(x, y) == colour)
                {
                    sumX += x - screen.getWidth() / 2.0;
                    // Y is flipped so that up is positive, which makes atan2(x, y) read clockwise
                    // from 12: a pixel straight to the right of centre gives 90.
                    sumY += screen.getHeight() / 2.0 - y;
                    count++;
                }
            }
        }
        // The distance is the length of the mean offset; with no matching pixels the sums and the
        // count are all 0, so it comes out as 0 / 0, which is NaN.
        return new double[] {(Math.toDegrees(Math.atan2(sumX, sumY)) + 360) % 360, Math.hypot(sumX, sumY) / count};
    }

    // The tolerance allows for a hand partly covered by the one drawn over it.
    private static void assertAngle(double expected, double actual)
    {
        // The expected angle is reduced first because hour angles pass 360 after noon; expected
        // 365 against actual 355 gives 5 against 355, a difference of 350, which wraps to 10 and
        // passes.
        double difference = Math.abs(expected % 360 - actual) % 360;
        assertTrue("expected " + expected + " got " + actual, Math.min(difference, 360 - difference) < 12);
    }

    private static double hourAngle()
    {
        Calendar now = Calendar.getInstance();
        // The angle is 30 degrees per hour plus the minutes' share: 14:30 gives 14.5 × 30 = 435,
        // which assertAngle reduces to 75.
        return (now.get(Calendar.MINUTE) / 60.0 + now.get(Calendar.HOUR_OF_DAY)) * 30;
    }

    private static int timeZoneReceivers()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size();
    }

    @Test
    public void startsWithStyleAndLayers() throws Exception
    {
        Engine engine = startFace(320);
        // Reads the private style field kept by the engine base to check that the face set a
        // style.
        Field style = WatchFaceService.Engine.class.getDeclaredField("style");
        style.setAccessible(true);
        assertNotNull(style.get(engine));
        assertEquals(ROUND, engine.getScreen().getPixel(160, 300));
    }

    @Test
    public void showsTheTimeOnTheScreenShape()
    {
        Engine engine = startFace(320);
        Calendar now = Calendar.getInstance();
        Bitmap screen = engine.getScreen();
        assertAngle(hourAngle(), direction(screen, HOUR)[0]);
        assertAngle(now.get(Calendar.MINUTE) * 6, direction(screen, MINUTE)[0]);
        // The second hand turns 6 degrees per second, and the milliseconds are added so the
        // expected angle includes the part of the current second already gone.
        assertAngle((now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND) / 1000.0) * 6, direction(screen, SECOND)[0]);
        // The round face leaves the corner clear.
        assertEquals(0, screen.getPixel(2, 2));

        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(false).build());
        // invalidate posts one draw and idle runs it, so the read sees the square background.
        engine.invalidate();
        idle();
        assertEquals(SQUARE, engine.getScreen().getPixel(2, 2));
    }

    @Test
    public void fitsALargerScreen()
    {
        Bitmap screen = startFace(480).getScreen();
        // (240, 475) lies 5 pixels above the bottom edge, which shows the round background was
        // scaled up to 480.
        assertEquals(ROUND, screen.getPixel(240, 475));
        // The second hand's bar runs from the centre to 150 of 320, so its middle lies at 75 scaled.
        assertEquals(75 * 1.5, direction(screen, SECOND)[1], 8);
    }

    @Test
    public void ambientDropsTheSecondHandAndTimeTickRedraws()
    {
        Engine engine = startFace(320);
        engine.onAmbientModeChanged(true);
        idle();
        // With no second hand pixels the count is 0, so the distance is NaN.
        assertTrue(Double.isNaN(direction(engine.getScreen(), SECOND)[1]));
        assertEquals(ROUND_AMBIENT, engine.getScreen().getPixel(160, 300));
        assertAngle(hourAngle(), direction(engine.getScreen(), HOUR_AMBIENT)[0]);

        engine.onTimeTick();
        // With no time passed, only a draw already posted by onTimeTick can refill the screen.
        assertTrue(drawsWithin(engine, 0));

        engine.onAmbientModeChanged(false);
        idle();
        // Back at 320, the second hand's mean distance is again the unscaled 75.
        assertEquals(75, direction(engine.getScreen(), SECOND)[1], 8);
    }

    @Test
    public void propertiesShapeTheAmbientBitmapsAtTheNextSurfaceChange()
    {
        // The engine is built by hand rather than with startFace so that it can be given
        // properties with low-bit ambient off. The 400-pixel size makes the ambient picture
        // resize, so the filter shows at the edge.
        Engine engine = Robolectric.setupService(ParisWatchWatchFace.class).onCreateEngine();
        engine.onCreate(null);
        Bundle properties = new Bundle();
        properties.putBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
        engine.onPropertiesChanged(properties);
        engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.onSurfaceChanged(null, 0, 400, 400);
        engine.onAmbientModeChanged(true);
        idle();
        assertTrue(ImageLayerTest.edgeColours(engine.getScreen()) > 2);

        properties.putBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, true);
        engine.onPropertiesChanged(properties);
        // The surface change rebuilds the bitmaps with the new properties and makes a fresh
        // screen, which invalidate then draws on.
        engine.onSurfaceChanged(null, 0, 400, 400);
        engine.invalidate();
        idle();
        assertEquals(2, ImageLayerTest.edgeColours(engine.getScreen()));
    }

    @Test
    public void ticksEachSecondOnlyWhileVisibleAndInteractive()
    {
        Engine engine = startFace(320);
        // Each of two one-second steps must bring a tick.
        assertTrue(drawsWithin(engine, 1000) && drawsWithin(engine, 1000));
        engine.onAmbientModeChanged(true);
        idle();
        assertTrue(!drawsWithin(engine, 3000));
        engine.onAmbientModeChanged(false);
        idle();
        assertTrue(drawsWithin(engine, 1000));
        engine.onVisibilityChanged(false);
        assertTrue(!drawsWithin(engine, 3000));
        engine.onVisibilityChanged(true);
        engine.onDestroy();
        assertTrue(!drawsWithin(engine, 3000));
    }

    @Test
    public void tickWaitsForTheNextWholeSecond()
    {
        startFace(320);
        // The delay to the first scheduled tick, taken from the looper's queue.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        long arrival = (System.currentTimeMillis() + delay) % 1000;
        // The tick must land within 100 ms of a whole wall-clock second: at 300 ms past, a delay
        // of 690 lands at 990, which passes.
        assertTrue("delay " + delay + " lands at " + arrival, delay > 0 && delay <= 1000 && (arrival < 100 || arrival > 900));
    }

    @Test
    public void followsTheTimeZoneOnlyWhileVisible()
    {
        // Starting at GMT means the move to GMT+06:00 shifts the hour hand by 180 degrees, far
        // beyond the tolerance.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        Engine engine = startFace(320);
        // Registering and unregistering twice leaves one receiver, then none.
        engine.onVisibilityChanged(true);
        assertEquals(1, timeZoneReceivers());
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+06:00"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // hourAngle now reads the new default zone, so the hand only matches if the face followed
        // the broadcast.
        engine.invalidate();
        idle();
        assertAngle(hourAngle(), direction(engine.getScreen(), HOUR)[0]);

        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(false);
        assertEquals(0, timeZoneReceivers());
    }

    @Test
    public void redrawsOnlyWhenTheMuteStateChanges()
    {
        Engine engine = startFace(320);
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        assertTrue(drawsWithin(engine, 0));
        // Sending the same filter again must not draw.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        assertTrue(!drawsWithin(engine, 0));
        // Any other value counts as a change and draws.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE + 1);
        assertTrue(drawsWithin(engine, 0));
    }
}
