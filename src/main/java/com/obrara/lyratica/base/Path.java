package com.obrara.lyratica.base;

import android.content.Context;

import java.io.File;

/**
 * The app's own directories under its files dir, created when asked for.
 */
public class Path {
    private static String dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String get_tmpDirPath(Context context) {
        return dir(context, "tmp");
    }

    /** Sheets (note files). */
    public static String get_noteDirPath(Context context) {
        return dir(context, "notes");
    }

    public static String get_songDirPath(Context context) {
        return dir(context, "songs");
    }
}
