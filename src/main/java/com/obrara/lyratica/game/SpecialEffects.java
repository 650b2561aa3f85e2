/*
 * Lists two effect kinds, FADE_OUT and FADE_IN, for callers to choose from.
 */
package com.obrara.lyratica.game;

public enum SpecialEffects {
    FADE_OUT,
    FADE_IN
}
