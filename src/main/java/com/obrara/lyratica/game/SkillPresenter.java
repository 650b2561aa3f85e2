/*
 * Shows and hides the skill warning image on the play screen's ivSkillCanvas view. The constructor
 * applies a shine effect once and leaves the view invisible.
 */
package com.obrara.lyratica.game;

import android.view.View;
import android.widget.ImageView;

import com.obrara.lyratica.R;
import com.obrara.lyratica.utils.AnimEffectsKt;

public class SkillPresenter {
    private ImageView ivSkillCanvas;
    private PlayGameActivity2 activity;

    public SkillPresenter(PlayGameActivity2 activity) {

        this.activity = activity;
        ivSkillCanvas = activity.findViewById(R.id.ivSkillCanvas);
        AnimEffectsKt.Companion.shinyEffectAssigned(ivSkillCanvas, 0.2f, 0.9f);
        ivSkillCanvas.setVisibility(View.INVISIBLE);
    }
    public void showSkillBg() {
        ivSkillCanvas.setVisibility(View.VISIBLE);
        // The warning image is set on every show, which replaces any other image on the view.
        ivSkillCanvas.setImageResource(R.mipmap.e_skill_warning);
    }
    public void hideSkillBg() {
        ivSkillCanvas.setVisibility(View.INVISIBLE);
    }
}
