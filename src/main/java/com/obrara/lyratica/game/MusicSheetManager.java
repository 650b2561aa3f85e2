package com.obrara.lyratica.game;

import android.content.Context;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads a note sheet into all_notes, then derives easy_notes from it.
 */
public class MusicSheetManager {

    public ArrayList<ImageView> ivs;
    public ArrayList<Note> easy_notes = new ArrayList<>();
    public ArrayList<Note> all_notes = new ArrayList<>();

    public MusicSheetManager(Context context, int resId){
        readSheet(getSheet(context, resId));
    }

    public MusicSheetManager(Context context, String songName){
        readSheet(getSheet(context, songName));
    }

    private BufferedReader getSheet(Context context, int resId){
        InputStream inputStream =  context.getResources().openRawResource(resId);
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    private BufferedReader getSheet(Context context, String timeFilePath){
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(timeFilePath);
        } catch (FileNotFoundException e) {
            // A missing sheet is reported here and read as one without notes.
            e.printStackTrace();
            return new BufferedReader(new StringReader(""));
        }
        return new BufferedReader(new InputStreamReader(inputStream));
    }

    private void readSheet(BufferedReader noteStream){
        String line = "";
        int i = 0;
        try {
            // Only note lines advance i, so comment lines do not shift note indices.
            while ((line = noteStream.readLine()) != null) {
                // Blank lines and lines starting with "%" or "#" are not notes
                if (line.trim().isEmpty()   ||   line.startsWith("%")   ||   line.startsWith("#")) {
                }
                else {
                    Note n = new Note(line, i);
                    all_notes.add(n);
                    i++;
                }
            }
            noteStream.close();
            // easy_notes is built only after the whole stream is read. An IOException midway
            // leaves it empty while all_notes stays partly filled, and the stream open.
            easy_notes = genEasySheet(all_notes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("LoadSheet", "size:" + all_notes.size() + "/" + easy_notes.size());
    }

    // Keeps the first two notes, then notes more than 400 apart or at the same time as the last kept one
    private ArrayList<Note> genEasySheet(ArrayList<Note> all_notes){
        // With fewer than 3 notes the same list is returned, so easy_notes and all_notes become
        // one object.
        if(all_notes.size()<3) return all_notes;
        int lastTime = -100;
        // Adds to the easy_notes field and returns it. Note times 0, 100, 300, 600, 600, 900 keep
        // 0, 100, 600 and 600.
        easy_notes.add(all_notes.get(0));
        easy_notes.add(all_notes.get(1));
        lastTime = all_notes.get(1).time;
        int index=1;
        for(index = 2; index<all_notes.size(); index++){
            Note n = all_notes.get(index);
            int gapTime = n.time - lastTime;
            if(gapTime>400 || n.time==lastTime) {
                easy_notes.add(n);
                lastTime = n.time;
            }
        }
        return easy_notes;
    }

}
