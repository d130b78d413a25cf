package com.alvinia.pariswatch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * One picture of the face in an interactive and an ambient form, each a drawable named by the
 * given string, scaled to the screen by updateBitmaps.
 */
public class ImageLayer
{
    public enum RenderMode
    {
        INTERACTIVE, AMBIENT
    }

    public int width;
    public int height;

    private Bitmap interactiveSource;
    private Bitmap ambientSource;
    private Bitmap interactiveBitmap;
    private Bitmap ambientBitmap;
    private boolean keepAspectRatio;
    private boolean antiAliasAmbient;
    private RenderMode renderMode = RenderMode.INTERACTIVE;

    public ImageLayer(Context context, String interactiveName, String ambientName, boolean keepAspectRatio, boolean antiAliasAmbient)
    {
        interactiveSource = loadDrawable(context, interactiveName);
        ambientSource = loadDrawable(context, ambientName);
        width = interactiveSource.getWidth();
        height = interactiveSource.getHeight();
        this.keepAspectRatio = keepAspectRatio;
        this.antiAliasAmbient = antiAliasAmbient;
    }

    private static Bitmap loadDrawable(Context context, String name)
    {
        Resources resources = context.getResources();
        return BitmapFactory.decodeResource(resources, resources.getIdentifier(name, "drawable", context.getPackageName()));
    }

    public void setRenderMode(RenderMode renderMode)
    {
        this.renderMode = renderMode;
    }

    /**
     * Null until updateBitmaps has run.
     */
    public Bitmap getBitmap()
    {
        return renderMode == RenderMode.AMBIENT ? ambientBitmap : interactiveBitmap;
    }

    public void updateBitmaps(boolean lowBitAmbient, boolean burnInProtection)
    {
        interactiveBitmap = scale(interactiveSource, true);
        // Low-bit and burn-in protected screens get the plain, unfiltered ambient picture unless
        // anti-aliasing is asked for.
        ambientBitmap = scale(ambientSource, antiAliasAmbient || !(lowBitAmbient || burnInProtection));
    }

    private Bitmap scale(Bitmap source, boolean filter)
    {
        // A layer that keeps its aspect ratio scales by the width both ways, so a round picture
        // stays round on a screen that is not square.
        float scaleY = keepAspectRatio ? ScreenMetrics.scaleX : ScreenMetrics.scaleY;
        return Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * ScreenMetrics.scaleX), Math.round(source.getHeight() * scaleY), filter);
    }
}
