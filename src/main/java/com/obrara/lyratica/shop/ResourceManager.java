/*
 * Turns the stored skin index into image resource ids. SKINS holds one row of 22 ids per skin, and
 * the constructor copies the chosen row into named fields by position, so every row must keep the
 * same order and length. getSkin reads the index and turns anything out of range into 0, while
 * setSkin stores whatever it is given. An instance keeps the ids of the skin stored when it was
 * built; a skin change needs a new instance.
 */
package com.obrara.lyratica.shop;

import android.content.Context;

import com.obrara.lyratica.R;
import com.obrara.lyratica.base.Pref;

/**
 * Image ids of the skin chosen in the shop, read once at construction. A stored index outside
 * SKINS falls back to the first skin.
 */
public class ResourceManager {
    /**
     * Preference key of the skin index; ShopFragment writes it through setSkin.
     */
    public static final String KEY_SKIN = "shop.skin";

    // Per skin: main bg, track bg 0-5, track light 0-5, track perfect 0-5, note dots A-C.
    static final int[][] SKINS = {
            {R.mipmap.skin1_main_bg,
                    R.mipmap.skin1_track_bg0, R.mipmap.skin1_track_bg1, R.mipmap.skin1_track_bg2, R.mipmap.skin1_track_bg3, R.mipmap.skin1_track_bg4, R.mipmap.skin1_track_bg5,
                    R.mipmap.skin1_track_light0, R.mipmap.skin1_track_light1, R.mipmap.skin1_track_light2, R.mipmap.skin1_track_light3, R.mipmap.skin1_track_light4, R.mipmap.skin1_track_light5,
                    R.mipmap.skin1_track_perfect0, R.mipmap.skin1_track_perfect1, R.mipmap.skin1_track_perfect2, R.mipmap.skin1_track_perfect3, R.mipmap.skin1_track_perfect4, R.mipmap.skin1_track_perfect5,
                    R.mipmap.skin1_note_dot_a, R.mipmap.skin1_note_dot_b, R.mipmap.skin1_note_dot_c},
            {R.mipmap.skin2_main_bg,
                    R.mipmap.skin2_track_bg0, R.mipmap.skin2_track_bg1, R.mipmap.skin2_track_bg2, R.mipmap.skin2_track_bg3, R.mipmap.skin2_track_bg4, R.mipmap.skin2_track_bg5,
                    R.mipmap.skin2_track_light0, R.mipmap.skin2_track_light1, R.mipmap.skin2_track_light2, R.mipmap.skin2_track_light3, R.mipmap.skin2_track_light4, R.mipmap.skin2_track_light5,
                    R.mipmap.skin2_track_perfect0, R.mipmap.skin2_track_perfect1, R.mipmap.skin2_track_perfect2, R.mipmap.skin2_track_perfect3, R.mipmap.skin2_track_perfect4, R.mipmap.skin2_track_perfect5,
                    R.mipmap.skin2_note_dot_a, R.mipmap.skin2_note_dot_b, R.mipmap.skin2_note_dot_c}
    };

    /**
     * Copied by position: bg at 1 to 6, lights at 7 to 12, perfects at 13 to 18, dots at 19 to 21,
     * so trackLight2 is s[9].
     */
    public int mainBG;
    public int trackBG0, trackBG1, trackBG2, trackBG3, trackBG4, trackBG5;
    public int trackLight0, trackLight1, trackLight2, trackLight3, trackLight4, trackLight5;
    public int trackPerfect0, trackPerfect1, trackPerfect2, trackPerfect3, trackPerfect4, trackPerfect5;
    public int noteDotA, noteDotB, noteDotC;

    public ResourceManager(Context context) {
        // getSkin keeps the index inside SKINS; a row shorter than 22 would throw on the copies
        // below.
        int[] s = SKINS[getSkin(context)];
        mainBG = s[0];
        trackBG0 = s[1]; trackBG1 = s[2]; trackBG2 = s[3]; trackBG3 = s[4]; trackBG4 = s[5]; trackBG5 = s[6];
        trackLight0 = s[7]; trackLight1 = s[8]; trackLight2 = s[9]; trackLight3 = s[10]; trackLight4 = s[11]; trackLight5 = s[12];
        trackPerfect0 = s[13]; trackPerfect1 = s[14]; trackPerfect2 = s[15]; trackPerfect3 = s[16]; trackPerfect4 = s[17]; trackPerfect5 = s[18];
        noteDotA = s[19]; noteDotB = s[20]; noteDotC = s[21];
    }

    public static int getSkin(Context context) {
        int skin = new Pref(context).getInt(KEY_SKIN, 0);
        // With two skins, a stored 5 and a stored -1 both give 0.
        return skin >= 0 && skin < SKINS.length ? skin : 0;
    }

    public static void setSkin(Context context, int skin) {
        // No range check; an out-of-range value is stored and read back as 0.
        new Pref(context).saveInt(KEY_SKIN, skin);
    }
}
