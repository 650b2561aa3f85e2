/*
 * Vibrates for the given time unless that time is not positive or the stored strength is 0.
 */
package com.obrara.lyratica.utils;

import android.content.Context;
import android.os.Vibrator;

import com.obrara.lyratica.base.Pref;
import com.obrara.lyratica.base.PrefKeys;

/**
 * Vibrates unless the stored strength (PrefKeys.KEY_VIBRATION_AMP, 0 to 3) is 0.
 */
public class GameVibrate {
    private Context context;

    public GameVibrate(Context context) {
        this.context = context;
    }

    public void vibrate(int ms) {
        // With nothing stored the strength reads as 1, so vibration is on by default.
        if (ms <= 0 || new Pref(context).getInt(PrefKeys.Companion.getKEY_VIBRATION_AMP(), 1) == 0) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) vibrator.vibrate(ms);
    }
}
