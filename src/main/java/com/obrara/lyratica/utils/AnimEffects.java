package com.obrara.lyratica.utils;

import android.animation.ObjectAnimator;
import android.view.View;

public class AnimEffects {
    /**
     * Fades the view out from its current alpha; a new call replaces the running fade.
     */
    public static void animFadeOut(View view) {
        view.animate().alpha(0f).setDuration(500).start();
    }

    /**
     * One hop up and back down, on translationY, so it runs beside the callers' alpha fades.
     */
    public static void animJumpOnce(View view) {
        ObjectAnimator.ofFloat(view, "translationY", 0f, -view.getResources().getDisplayMetrics().density * 12, 0f)
                .setDuration(200)
                .start();
    }
}
