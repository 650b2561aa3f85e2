/*
 * Models a straight track between two points and finds positions along it by linear interpolation.
 */
package com.obrara.lyratica.game;

public class Track {
    FloatPoint startFloatPoint;
    FloatPoint endFloatPoint;
    public Track(FloatPoint start, FloatPoint end) {
        startFloatPoint = start;
        endFloatPoint = end;
    }
    public FloatPoint getPositionByRatio(float ratio) {
        // A ratio of 0 gives the start and 1 gives the end; from (0,0) to (10,20), 0.5 gives
        // (5,10).
        float resultX = startFloatPoint.x + (endFloatPoint.x - startFloatPoint.x) * ratio;
        float resultY = startFloatPoint.y + (endFloatPoint.y - startFloatPoint.y) * ratio;
        return new FloatPoint(resultX,resultY);
    }
}
