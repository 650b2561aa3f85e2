/*
 * Parses one tab-separated chart row into a live note with a millisecond time, zero-based track,
 * difficulty and an optional beat flag; the no-argument form builds a note that is not alive.
 */
package com.obrara.lyratica.game;

public class Note {
    boolean alive;
    int time;
    int difficulty;
    int track;
    int id;
    boolean isBeat;
    public Note(String line, int id) {
        String[] splits = line.split("\t");
        // Column 0 holds seconds, stored as the nearest whole millisecond: 1.25 becomes 1250.
        time = (int) Math.round(Double.valueOf(splits[0]) * 1000);
        difficulty = Integer.valueOf(splits[2]);
        // Column 1 counts tracks from one, so a value of 1 becomes track 0.
        track = Integer.valueOf(splits[1]) - 1;
        isBeat = false;
        if (splits.length > 3)
            isBeat = Integer.valueOf(splits[3]) > 0;
        this.id = id;
        alive = true;
    }
    public Note() {
        alive = false;
        time = 999999999;
        difficulty = 99;
        track = 99;
        id = -1;
        isBeat = false;
    }
}
