/*
 * Keeps the player's server record mirrored in shared preferences. The constructor copies each
 * stored value into the public fields, and each setter writes both the field and its key, so a
 * User built later sees the change. createUser asks the game server for a record only while no
 * server id is stored, copies the reply into the fields and preferences, and posts
 * UserInfoUpdatedEvent. updateBasicInfoToServer sends the current name and email to the id's own
 * URL, so it does nothing until some start has stored a nonzero id.
 */
package com.obrara.lyratica.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obrara.lyratica.base.Pref;
import com.obrara.lyratica.base.PrefKeys;
import com.obrara.lyratica.main.MainActivity;
import com.obrara.lyratica.utils.LyraApiClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The player as the game server knows it, read from the preferences at construction. The email
 * is kept under PrefKeys.KEY_TEMP_EMAIL.
 */
public class User {
    public static final String KEY_SERVER_ID = "user.server.id";
    public static final String KEY_USERNAME = "user.name";
    public static final String KEY_LEVEL = "user.level";
    public static final String KEY_EXP = "user.exp";
    public static final String KEY_NEXT_EXP = "user.next.exp";
    public static final String KEY_IS_LOGIN = "user.is.login";
    /**
     * createUser posts to this URL; updateBasicInfoToServer appends "/" and the id, so id 7 gives
     * this URL followed by /7.
     */
    static final String API_USERS = "https://api.music.example:9527/v1/users";

    private SharedPreferences sp;
    /**
     * createUser's reply writes these fields on an OkHttp thread; the tests read fresh values by
     * building a new User.
     */
    public int userID;
    public String username;
    public int level;
    public int exp;
    public int nextExp;
    public String email;
    public boolean isLogin;

    /**
     * Defaults when nothing is stored: id 0, name Player, level 1, exp 0, next 100, signed out.
     * The fields are a snapshot taken here.
     */
    public User(Context context) {
        sp = new Pref(context).getSp();
        userID = sp.getInt(KEY_SERVER_ID, 0);
        username = sp.getString(KEY_USERNAME, "Player");
        level = sp.getInt(KEY_LEVEL, 1);
        exp = sp.getInt(KEY_EXP, 0);
        nextExp = sp.getInt(KEY_NEXT_EXP, 100);
        // Every caller divides by nextExp.
        if (nextExp <= 0) nextExp = 100;
        email = sp.getString(PrefKeys.Companion.getKEY_TEMP_EMAIL(), "");
        isLogin = sp.getBoolean(KEY_IS_LOGIN, false);
    }

    public int getUserID() {
        return userID;
    }

    /**
     * Local only; the server gets the new name on the next updateBasicInfoToServer. Returns this
     * so calls chain.
     */
    public User setUsername(String username) {
        this.username = username;
        sp.edit().putString(KEY_USERNAME, username).apply();
        return this;
    }

    /** Stores the signed-in account's email, which marks the user signed in. */
    public User setEmail(String email) {
        this.email = email;
        isLogin = true;
        // One apply stores the email and the signed-in flag together.
        sp.edit().putString(PrefKeys.Companion.getKEY_TEMP_EMAIL(), email).putBoolean(KEY_IS_LOGIN, true).apply();
        return this;
    }

    /**
     * Asks the game server for a new user when none is stored. The reply is stored, then
     * UserInfoUpdatedEvent is posted.
     */
    public void createUser() {
        // Reads the stored id, not the field, so an id stored by another User since this one was
        // built still stops a second create.
        if (sp.getInt(KEY_SERVER_ID, 0) != 0) return;
        Request request = new Request.Builder().url(API_USERS)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}"))
                .build();
        // enqueue returns at once; both callbacks run on an OkHttp thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing is stored, so the next call, with the id still 0, tries again.
                Log.e("User", "createUser failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A parse error, a missing success flag or a missing result id ends in the
                    // catch below and stores nothing.
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.getBoolean("success")) {
                        JSONObject result = json.getJSONObject("result");
                        // Only id is required; the rest fall back to defaults, and username keeps
                        // the current name when absent.
                        userID = result.getInt("id");
                        username = result.optString("username", username);
                        level = result.optInt("level", 1);
                        exp = result.optInt("exp", 0);
                        nextExp = result.optInt("nextExp", 100);
                        if (nextExp <= 0) nextExp = 100;
                        // One commit, finished before the event is posted, so a subscriber that
                        // builds a new User reads the new values.
                        sp.edit().putInt(KEY_SERVER_ID, userID).putString(KEY_USERNAME, username)
                                .putInt(KEY_LEVEL, level).putInt(KEY_EXP, exp)
                                .putInt(KEY_NEXT_EXP, nextExp).commit();
                        EventBus.getDefault().post(new MainActivity.Companion.UserInfoUpdatedEvent());
                    }
                } catch (Exception e) {
                    Log.e("User", "createUser reply", e);
                }
            }
        });
    }

    public void updateBasicInfoToServer() {
        // No server record yet: nothing is sent and nothing is queued for later.
        if (userID == 0) return;
        new LyraApiClient().addBody("username", username).addBody("email", email)
                .put(API_USERS + "/" + userID, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("User", "updateBasicInfoToServer failed", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // A failed status is only logged; the local values stay as set.
                        if (!response.isSuccessful()) Log.e("User", "updateBasicInfoToServer: " + response.code());
                        response.close();
                    }
                });
    }
}
