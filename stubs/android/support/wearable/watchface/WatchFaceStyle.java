/*
 * Stand-in for the Wearable Support Library's WatchFaceStyle, which no reachable registry serves:
 * the builder keeps each value as given, under the obfuscated names the face calls.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle
{
    private final Service service;
    private int a;
    private int b;
    private int c;
    private int d;
    private boolean flag;

    private WatchFaceStyle(Service service)
    {
        this.service = service;
    }

    public static class Builder
    {
        private final WatchFaceStyle style;

        public Builder(Service service)
        {
            style = new WatchFaceStyle(service);
        }

        public Builder a(int value)
        {
            style.a = value;
            return this;
        }

        public Builder b(int value)
        {
            style.b = value;
            return this;
        }

        public Builder c(int value)
        {
            style.c = value;
            return this;
        }

        public Builder d(int value)
        {
            style.d = value;
            return this;
        }

        public Builder a(boolean value)
        {
            style.flag = value;
            return this;
        }

        public WatchFaceStyle build()
        {
            return style;
        }
    }
}
