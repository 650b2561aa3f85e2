/*
 * Holds one punch's position, type and time, with an animation phase that starts at 0 and a
 * lifecycle state that starts as LIVE.
 */
package com.obrara.lyratica.game;

public class Punch {
    enum STATE {
        LIVE,
        DISAPPEAR,
        DROP,
        DEAD
    }
    protected long time;
    protected int left;
    protected int top;
    protected int type;
    protected int phase;
    protected STATE state;
    public Punch(int left, int top, int type, long time) {
        this.left = left;
        this.top = top;
        this.type = type;
        this.state = STATE.LIVE;
        this.phase = 0;
        this.time = time;
    }
}
