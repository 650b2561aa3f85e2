/*
 * Draws the whole part of a number as a row of digit images inside a LinearLayout, one ImageView
 * per decimal digit, taken from the selected font table. The constructor selects the score font
 * and draws the number straight away. setFont only swaps the table, so the change shows after the
 * next updateNum call. Both methods return this, so calls can be chained.
 */
package com.obrara.lyratica.game;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obrara.lyratica.R;

public class NumberImageGenerator {
    /**
     * Each digit table is indexed by digit value, so entry d must hold the image for digit d.
     */
    public static int[] fontScore = new int[] {
            R.mipmap.number_s0 , R.mipmap.number_s1 , R.mipmap.number_s2 ,R.mipmap.number_s3 ,R.mipmap.number_s4 ,R.mipmap.number_s5 , R.mipmap.number_s6 , R.mipmap.number_s7 ,R.mipmap.number_s8 , R.mipmap.number_s9
    };
    public static int[] fontBig = new int[] {
            R.mipmap.number_s0big, R.mipmap.number_s1big, R.mipmap.number_s2big, R.mipmap.number_s3big, R.mipmap.number_s4big, R.mipmap.number_s5big, R.mipmap.number_s6big, R.mipmap.number_s7big, R.mipmap.number_s8big, R.mipmap.number_s9big
    };
    /**
     * These are the selector values for setFont; FONT_PUMP maps to the same images as FONT_SCORE.
     */
    public static final int FONT_COMBO = 1;
    public static final int FONT_SCORE = 2;
    public static final int FONT_PUMP = 3;
    public static final int FONT_BIG = 4;
    private int[] fontCombo = new int[] {
            R.mipmap.number_combo_0 , R.mipmap.number_combo_1 , R.mipmap.number_combo_2 ,R.mipmap.number_combo_3 ,R.mipmap.number_combo_4 ,R.mipmap.number_combo_5 , R.mipmap.number_combo_6 , R.mipmap.number_combo_7 ,R.mipmap.number_combo_8 , R.mipmap.number_combo_9
    };
    private int[] fontPump = new int[] {
            R.mipmap.number_s0 , R.mipmap.number_s1 , R.mipmap.number_s2 ,R.mipmap.number_s3 ,R.mipmap.number_s4 ,R.mipmap.number_s5 , R.mipmap.number_s6 , R.mipmap.number_s7 ,R.mipmap.number_s8 , R.mipmap.number_s9
    };
    private int[] fontBigCombo = new int[] {
            R.mipmap.g_combo_0  , R.mipmap.g_combo_1 , R.mipmap.g_combo_2 ,R.mipmap.g_combo_3 ,R.mipmap.g_combo_4 ,R.mipmap.g_combo_5  ,R.mipmap.g_combo_6 , R.mipmap.g_combo_7 ,R.mipmap.g_combo_8 , R.mipmap.g_combo_9
    };
    public Double number;
    private Context context;
    public int[] font;
    private LinearLayout container;
    public NumberImageGenerator(Context context, LinearLayout container, Double number) {
        this.context = context;
        this.container = container;
        this.font = fontScore;
        this.number = number;
        this.updateNum(number);
    }
    public NumberImageGenerator updateNum(double number) {
        this.number = number;
        // Truncates toward zero, so 12.9 is drawn as 12.
        int integer = Double.valueOf(number).intValue();
        // Removes the earlier digits, so each call replaces the display.
        container.removeAllViews();
        // The do-while always emits at least one digit, so 0 still shows as a single zero.
        do {
            ImageView newBit = new ImageView(this.context);
            newBit.setImageResource(font[integer % 10]);
            // Digits come out least significant first, so inserting each one at index 0 keeps
            // reading order: 305 adds 5, then 0 before it, then 3 in front.
            container.addView(newBit, 0);
            integer = integer / 10;
        } while(integer != 0);

        return this;
    }
    public NumberImageGenerator setFont(int choose) {
        switch (choose) {
            case FONT_SCORE: {
                this.font = fontScore;
                break;
            }case FONT_COMBO: {
                this.font = fontCombo;
                break;
            }case FONT_PUMP: {
                this.font = fontPump;
                break;
            }case FONT_BIG: {
                this.font = fontBigCombo;
                break;
            }
            // Unknown selectors fall back to the score font.
            default: {
                this.font = fontScore;
                break;
            }
        }
        return this;
    }
}
