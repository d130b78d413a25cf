package com.alvinia.pariswatch;

/**
 * The size of the screen, set when the surface changes, and its scale against the size the art
 * is made for.
 */
public class ScreenMetrics
{
    public static final float DESIGN_SIZE = 320f;

    public static float centerX;
    public static float centerY;
    public static float scaleX;
    public static float scaleY;

    public static void setSize(int width, int height)
    {
        centerX = width / 2f;
        centerY = height / 2f;
        scaleX = width / DESIGN_SIZE;
        scaleY = height / DESIGN_SIZE;
    }
}
