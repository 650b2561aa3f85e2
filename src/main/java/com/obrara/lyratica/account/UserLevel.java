package com.obrara.lyratica.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrara.lyratica.base.Pref;

/**
 * Level and experience under the same preference keys that User reads.
 */
public class UserLevel {
    private static SharedPreferences sp(Context context) {
        return new Pref(context).getSp();
    }

    public static int getLevel(Context context) {
        return sp(context).getInt(User.KEY_LEVEL, 1);
    }

    public static int getExp(Context context) {
        return sp(context).getInt(User.KEY_EXP, 0);
    }

    public static void setExp(Context context, int exp) {
        sp(context).edit().putInt(User.KEY_EXP, exp).apply();
    }

    public static void setNextExp(Context context, int nextExp) {
        if (nextExp > 0) sp(context).edit().putInt(User.KEY_NEXT_EXP, nextExp).apply();
    }

    /**
     * One level up; the new level starts from 0 exp, so the next bar sweep starts empty.
     */
    public static void levelUp(Context context) {
        sp(context).edit().putInt(User.KEY_LEVEL, getLevel(context) + 1).putInt(User.KEY_EXP, 0).apply();
    }
}
