package com.obrara.lyratica.utils;

import android.content.Context;
import android.content.Intent;

public class IntentUtil {
    /** Shares the text through the system chooser; the context need not be an activity. */
    public static void shareTextIntent(String text, Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
