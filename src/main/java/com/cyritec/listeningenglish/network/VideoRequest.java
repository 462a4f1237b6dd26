/*
 * Fetches the video list from the API address stored in AppPrefs. It always sends a body with
 * feature_id 8 and parses the reply with Gson as a JSON array of Video.
 */
package com.cyritec.listeningenglish.network;

import android.content.Context;

import com.cyritec.listeningenglish.item.Video;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoRequest extends ApiRequest<ArrayList<Video>> {


    public VideoRequest(Context context) {
        super(context);
    }

    protected ArrayList<Video> parseVideos(String response) {
        Type typelist = new TypeToken<ArrayList<Video>>() {
        }.getType();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Gson returns null rather than a list for an empty reply; the empty-array fallback in
        // ApiRequest applies only when an exception is thrown.
        return gson.fromJson(response, typelist);

    }

    @Override
    protected String getUrl() {
        return AppPrefs.getInstance(context).getApiUrl();
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject jsonBody = new JSONObject();
        try {

            // The id is fixed, so every instance sends the same body; ProgramNames gives the
            // display title for id 8.
            jsonBody.put("feature_id", 8);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody;
    }

    @Override
    protected ArrayList<Video> parseResponse(String response) {
        return parseVideos(response);
    }

}
