/*
 * Plays the click sound before the normal click handling, for taps and for performClick called
 * from code alike.
 */
package com.obrara.lyratica.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.obrara.lyratica.music.SoundEffectManager;

/**
 * An ImageButton that plays a tap sound on every click.
 */
public class GameImageButton extends ImageButton {
    public GameImageButton(Context context) {
        super(context);
    }

    public GameImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GameImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        SoundEffectManager.playClickSFX(getContext());
        return super.performClick();
    }
}
