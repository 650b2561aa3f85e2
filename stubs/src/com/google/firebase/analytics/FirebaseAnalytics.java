// Stand-in for Firebase Analytics (FirebaseAnalytics): events are only written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Logs "logEvent <name> {key=value, ...}" under the tag "FirebaseAnalytics" at INFO. */
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("logEvent ").append(name).append(" {");
        if (params != null) {
            String sep = "";
            for (String k : params.keySet()) { sb.append(sep).append(k).append('=').append(params.get(k)); sep = ", "; }
        }
        Log.i("FirebaseAnalytics", sb.append('}').toString());
    }
}
