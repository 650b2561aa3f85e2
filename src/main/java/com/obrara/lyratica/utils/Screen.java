package com.obrara.lyratica.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class Screen {
    /** Screen width in px. */
    public int w;

    public Screen(Context context) {
        w = context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Scales the bitmap to the width, keeping its aspect ratio. */
    public static Bitmap getResizedBitmap(Bitmap bm, int width) {
        int height = Math.max(1, Math.round((float) bm.getHeight() * width / bm.getWidth()));
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }
}
