/*
 * Holds the display fields of one YouTube video, parsed from a search or playlist JSON item. The
 * constructor reads the snippet fields and then id.videoId. On the first missing key it stops and
 * only tries contentDetails.videoId, so fields read before the failure keep their values and later
 * ones stay null. firstSong fills the same object with a fixed default entry.
 */
package com.obrara.lyratica.music;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeSong {
    public String title; // Title
    public String uploader; // Channel name
    public String description;
    public String id; //Video ID
    public String thumb; // thumbnail link

    public YouTubeSong(JSONObject json){
        try {
            Log.d("YouTubeSong", "json: \n"+json);
            // Read order matters. For example, an item with a snippet but no id object gets thumb,
            // title, uploader and description here, then its id from contentDetails in the catch.
            thumb = json.getJSONObject("snippet").getJSONObject("thumbnails")
                    .getJSONObject("medium").getString("url");
            title = json.getJSONObject("snippet").getString("title");
            uploader = json.getJSONObject("snippet").getString("channelTitle");
            description = json.getJSONObject("snippet").getString("description");
            id = json.getJSONObject("id").getString("videoId");
        } catch (JSONException e) {
            // playlist items carry the video ID under contentDetails
            try {
                id = json.getJSONObject("contentDetails").getString("videoId");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every field of this object and returns it, so it can be chained after the
     * constructor.
     */
    public YouTubeSong firstSong(){
        title = "\"Reminiscences\" by Nigel Hess";
        thumb = "https://i.imgur.com/NRxbZNz.png";
        id = "Fjujv1htIGg";
        uploader = "HDSounDI";
        description = "Subscribe: http://hdsoundi.com/go/subscribe";
        return this;
    }
}
