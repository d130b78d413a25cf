/*
 * Draws an analog watch face on a Wear canvas: a background image picked by screen shape, then
 * hour, minute and second hand bitmaps rotated about the screen center. The engine's lifecycle
 * callbacks create the ImageLayer objects, rebuild their bitmaps when the surface size changes and
 * switch them between interactive and ambient render modes. While the face is visible and
 * interactive, a Handler message chain redraws it on each whole second. A time zone receiver,
 * registered only while visible, keeps the shared Calendar in the device's current zone.
 */
package com.alvinia.pariswatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ParisWatchWatchFace extends CanvasWatchFaceService
{
    @Override
    public CanvasWatchFaceService.Engine onCreateEngine()
    {
        return new ParisWatchEngine();
    }

    /**
     * A null bitmap is skipped, so a layer without an image draws nothing.
     */
    private void drawLayer(Canvas canvas, Bitmap sourceBitmap, float offsetX, float offsetY, Paint paint)
    {
        if (sourceBitmap != null)
        {
            canvas.drawBitmap(sourceBitmap, offsetX, offsetY, paint);
        }
    }

    /**
     * With save set, the rotation is undone by restore after drawing; without it the rotation
     * would stay on the canvas and add to every later layer. A null bitmap skips the save, rotate
     * and restore.
     */
    private void drawRotatedLayer(Canvas canvas, Bitmap sourceBitmap, float offsetX, float offsetY, Paint paint, boolean applyRotation, float rotation, float rotationPointX, float rotationPointY, boolean save)
    {
        if (sourceBitmap != null)
        {
            if (save) canvas.save();
            if (applyRotation) canvas.rotate(rotation, rotationPointX, rotationPointY);
            canvas.drawBitmap(sourceBitmap, offsetX, offsetY, paint);
            if (save) canvas.restore();
        }
    }

    private class ParisWatchEngine extends CanvasWatchFaceService.Engine
    {
        private String logTag = "CanvasWatchFaceService.Engine";

        private static final int MSG_UPDATE_TIME = 0;

        private boolean tickEnabled = false;
        private boolean muted;
        private boolean inAmbientMode;
        private boolean isRound;
        private boolean showSeconds = false;

        private boolean burnInProtection;
        private boolean lowBitAmbient;
        private boolean antiAliasAmbient = false;
        private Calendar calendar;

        private Paint backgroundPaint;
        private Paint bitmapPaint;
        private Rect clipBounds;

        private ImageLayer roundBackground;
        private ImageLayer squareBackground;

        private ImageLayer hourHand;
        private ImageLayer minuteHand;
        private ImageLayer secondHand;

        private int dayOfMonth;
        private int year;
        private int month;

        /**
         * Each MSG_UPDATE_TIME redraws the face and, while shouldTick holds, queues the next
         * message, so one message keeps the chain alive.
         */
        private Handler tickHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                switch (msg.what)
                {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTick())
                        {
                            long timeMillis = System.currentTimeMillis();
                            // The delay lands the next tick on a whole second: at 12345 ms the
                            // remainder is 345, so the delay is 655 and the tick fires at 13000.
                            long delay = 1000 - (timeMillis % 1000);
                            tickHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delay);
                        }
                        break;
                }
            }
        };

        /**
         * Changing the Calendar's zone is enough, since onDraw reads the hour from it on every
         * frame.
         */
        private BroadcastReceiver timeZoneReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                calendar.setTimeZone(TimeZone.getDefault());
            }
        };

        /**
         * Guards both register and unregister, because Android throws when unregistering a
         * receiver that is not registered.
         */
        private boolean receiverRegistered;

        /**
         * Antialiasing and bitmap filtering are always switched together on the one paint shared
         * by all layers.
         */
        private void applyPaintSettings(boolean antiAliasing)
        {
            bitmapPaint.setAntiAlias(antiAliasing);
            bitmapPaint.setFilterBitmap(antiAliasing);
        }

        private void registerTimeZoneReceiver()
        {
            if (!receiverRegistered)
            {
                receiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                registerReceiver(timeZoneReceiver, intentFilter);
            }
        }

        private void unregisterTimeZoneReceiver()
        {
            if (receiverRegistered)
            {
                receiverRegistered = false;
                unregisterReceiver(timeZoneReceiver);
            }
        }

        private void scheduleTick()
        {
            // Removing pending messages first keeps a second tick chain from starting next to one
            // already running.
            tickHandler.removeMessages(MSG_UPDATE_TIME);
            // With continuous seconds the draw loop redraws itself, so no tick is needed
            if (shouldTick() && !showSeconds)
            {
                tickHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTick()
        {
            // Reads the engine's own ambient state rather than the inAmbientMode field.
            return isVisible() && !isInAmbientMode();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter)
        {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode;
            if (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE)
            {
                inMuteMode = true;
            }
            else
            {
                inMuteMode = false;
            }

            // The face is redrawn only when the muted state actually changes, so repeated filter
            // events do not cost a frame.
            if (muted != inMuteMode)
            {
                muted = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds)
        {
            super.onDraw(canvas, bounds);
            long now = System.currentTimeMillis();
            calendar.setTimeInMillis(now);

            // dateCalendar uses the default zone at the time it is created.
            Date date = new Date();
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(date);
            dayOfMonth = dateCalendar.get(Calendar.DAY_OF_MONTH); // Day of the month
            month = dateCalendar.get(Calendar.MONTH) + 1; // zero based
            year = dateCalendar.get(Calendar.YEAR);

            // Six degrees per second, with milliseconds added so the hand sweeps: 15.5 s gives 93
            // degrees.
            float secondsInDegrees = ((calendar.get(Calendar.SECOND) + (calendar.get(Calendar.MILLISECOND) / 1000f)) * 6);

            float minutes = calendar.get(Calendar.MINUTE);
            // The minute hand uses whole minutes only, so it moves in 6 degree steps once a
            // minute.
            float minutesInDegrees = minutes * 6;
            // The hour angle takes HOUR_OF_DAY, so afternoon values pass 360: 14:30 gives (0.5 +
            // 14) * 30 = 435 degrees, the same position as 75 degrees, halfway between 2 and 3.
            float hoursInDegrees = ((minutes / 60) + calendar.get(Calendar.HOUR_OF_DAY)) * 30;

            if (isRound)
            {
                drawLayer(canvas, roundBackground.getBitmap(), 0, 0, bitmapPaint);
            } else
            {
                drawLayer(canvas, squareBackground.getBitmap(), 0, 0, bitmapPaint);
            }

            // Hours, minutes, and then seconds on top.
            drawRotatedLayer(canvas, hourHand.getBitmap(), ScreenMetrics.centerX - (ScreenMetrics.scaleX * hourHand.width / 2), ScreenMetrics.centerY - (ScreenMetrics.scaleY * hourHand.height / 2), bitmapPaint, true, hoursInDegrees, ScreenMetrics.centerX, ScreenMetrics.centerY, true);
            // Each hand's offset is the center minus half its scaled size: with centerX 160,
            // scaleX 1.5 and width 20, x is 160 - 15 = 145.
            drawRotatedLayer(canvas, minuteHand.getBitmap(), ScreenMetrics.centerX - (ScreenMetrics.scaleX * minuteHand.width / 2), ScreenMetrics.centerY - (ScreenMetrics.scaleY * minuteHand.height / 2), bitmapPaint, true, minutesInDegrees, ScreenMetrics.centerX, ScreenMetrics.centerY, true);

            // In ambient mode no second hand is drawn, since the face is not redrawn every second
            // there.
            if (inAmbientMode)
            {
                if (clipBounds != null) canvas.drawRect(clipBounds, backgroundPaint);
            } else
            {
                drawRotatedLayer(canvas, secondHand.getBitmap(), ScreenMetrics.centerX - (ScreenMetrics.scaleX * secondHand.width / 2), ScreenMetrics.centerY - (ScreenMetrics.scaleY * secondHand.height / 2), bitmapPaint, true, secondsInDegrees, ScreenMetrics.centerX, ScreenMetrics.centerY, true);
            }
            // With showSeconds, every frame asks for the next one while visible and interactive,
            // giving a continuous redraw loop in place of the one-second tick.
            if (showSeconds)
            {
                if (isVisible() && !isInAmbientMode())
                {
                    invalidate();
                }
            }
        }

        @Override
        public void onPropertiesChanged(Bundle properties)
        {
            super.onPropertiesChanged(properties);
            // Both flags default to false when the bundle lacks them; they only reach the bitmaps
            // on the next onSurfaceChanged, which passes them to updateBitmaps.
            lowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
            burnInProtection = properties.getBoolean(WatchFaceService.PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbient)
        {
            super.onAmbientModeChanged(inAmbient);
            inAmbientMode = inAmbient;
            // All five layers get the same mode so the background and hands never mix interactive
            // and ambient images.
            ImageLayer.RenderMode mode = inAmbient ? ImageLayer.RenderMode.AMBIENT : ImageLayer.RenderMode.INTERACTIVE;
            roundBackground.setRenderMode(mode);
            squareBackground.setRenderMode(mode);
            hourHand.setRenderMode(mode);
            minuteHand.setRenderMode(mode);
            secondHand.setRenderMode(mode);

            // On low-bit ambient screens antialiasing and filtering are turned off on entering
            // ambient and back on when leaving it.
            if (lowBitAmbient)
            {
                applyPaintSettings(!inAmbientMode);
            }

            invalidate();

            // Rescheduling after the mode change stops the tick chain on entering ambient and
            // restarts it on leaving.
            scheduleTick();
        }

        @Override
        public void onTimeTick()
        {
            super.onTimeTick();
            // The platform's time tick is what redraws the face while the per-second chain is
            // stopped in ambient mode.
            invalidate();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets)
        {
            super.onApplyWindowInsets(insets);
            // Selects which background onDraw draws.
            isRound = insets.isRound();
        }

        /**
         * Paints, layers and the calendar are built here, and the other callbacks dereference
         * them, so they must exist before any of those run.
         */
        @Override
        public void onCreate(SurfaceHolder holder)
        {
            super.onCreate(holder);

            String fontPath = "fonts/digifaw.ttf";
            Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);

            setWatchFaceStyle(new WatchFaceStyle.Builder(ParisWatchWatchFace.this)
                    .a(1)
                    .b(0)
                    .d(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .c(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .a(false).build());

            backgroundPaint = new Paint();
            backgroundPaint.setColor(Color.BLACK);
            bitmapPaint = new Paint();
            // Both backgrounds are built so onDraw can pick either one from isRound without
            // loading an image during a draw.
            roundBackground = new ImageLayer(ParisWatchWatchFace.this, "background_interactive_round", "background_ambient_round", true, antiAliasAmbient);
            squareBackground = new ImageLayer(ParisWatchWatchFace.this, "background_interactive_square", "background_ambient_square", false, antiAliasAmbient);

            hourHand = new ImageLayer(ParisWatchWatchFace.this, "hour_hand_interactive", "hour_hand_ambient", false, antiAliasAmbient);
            minuteHand = new ImageLayer(ParisWatchWatchFace.this, "minute_hand_interactive", "minute_hand_ambient", false, antiAliasAmbient);
            secondHand = new ImageLayer(ParisWatchWatchFace.this, "second_hand_interactive", "second_hand_ambient", false, antiAliasAmbient);

            // Drawing starts in interactive mode, with antialiasing and filtering on.
            applyPaintSettings(true);

            calendar = Calendar.getInstance();
        }

        @Override
        public void onDestroy()
        {
            // Dropping pending ticks keeps the handler from invalidating an engine that is being
            // destroyed.
            tickHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);

            // ScreenMetrics is updated before the layers rebuild their bitmaps, and onDraw
            // positions the hands from its center and scale.
            ScreenMetrics.setSize(width, height);
            roundBackground.updateBitmaps(lowBitAmbient, burnInProtection);
            squareBackground.updateBitmaps(lowBitAmbient, burnInProtection);
            hourHand.updateBitmaps(lowBitAmbient, burnInProtection);
            minuteHand.updateBitmaps(lowBitAmbient, burnInProtection);
            secondHand.updateBitmaps(lowBitAmbient, burnInProtection);
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            if (visible)
            {
                // Time zone changes made while hidden were not received, so the zone is reset from
                // the default on becoming visible.
                registerTimeZoneReceiver();
                calendar.setTimeZone(TimeZone.getDefault());
            } else
            {
                unregisterTimeZoneReceiver();
            }
            // Starts the tick chain when the face becomes visible and stops it when hidden.
            scheduleTick();
        }
    }
}
