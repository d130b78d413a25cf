/*
 * Stand-in for the Wearable Support Library's CanvasWatchFaceService, which no reachable registry
 * serves. The device screen is a bitmap of the surface's size; invalidate() posts one draw of it.
 */
package android.support.wearable.watchface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService
{
    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WatchFaceService.Engine
    {
        private final Handler drawHandler = new Handler(Looper.getMainLooper());
        private final Runnable draw = this::draw;
        private Bitmap screen;

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public void onDraw(Canvas canvas, Rect bounds)
        {
        }

        // Repeated calls before the draw runs make one draw.
        public void invalidate()
        {
            if (!drawHandler.hasCallbacks(draw))
            {
                drawHandler.post(draw);
            }
        }

        public Bitmap getScreen()
        {
            return screen;
        }

        private void draw()
        {
            if (screen != null)
            {
                screen.eraseColor(0);
                onDraw(new Canvas(screen), new Rect(0, 0, screen.getWidth(), screen.getHeight()));
            }
        }
    }
}
