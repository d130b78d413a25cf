/*
 * Stand-in for the Wearable Support Library's WatchFaceService, which no reachable registry
 * serves: only the members ParisWatchWatchFace uses, keeping the state the face asks for.
 */
package android.support.wearable.watchface;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.WindowInsets;

public abstract class WatchFaceService extends WallpaperService
{
    public static final int INTERRUPTION_FILTER_NONE = 3;
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    public class Engine extends WallpaperService.Engine
    {
        private boolean inAmbientMode;
        private boolean visible;
        private WatchFaceStyle style;

        public void onInterruptionFilterChanged(int interruptionFilter)
        {
        }

        public void onPropertiesChanged(Bundle properties)
        {
        }

        public void onAmbientModeChanged(boolean inAmbientMode)
        {
            this.inAmbientMode = inAmbientMode;
        }

        public void onTimeTick()
        {
        }

        public void onApplyWindowInsets(WindowInsets insets)
        {
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            this.visible = visible;
        }

        // The framework's own flag stays false when no system attaches the engine.
        @Override
        public boolean isVisible()
        {
            return visible;
        }

        public boolean isInAmbientMode()
        {
            return inAmbientMode;
        }

        public void setWatchFaceStyle(WatchFaceStyle style)
        {
            this.style = style;
        }
    }
}
