/*
 * A mutable pair of float x and y coordinates.
 */
package com.obrara.lyratica.game;

public class FloatPoint {
    public float x, y;

    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
