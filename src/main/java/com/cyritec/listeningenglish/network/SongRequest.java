/*
 * Fetches songs from the API address stored in AppPrefs. The constructor fixes the feature id,
 * limit, time offset, type and a url, all sent as the JSON body. The reply is parsed by Gson as a
 * JSON array of Song. setTimeOffset and setType change what later fetch calls send, so one object
 * can serve further requests.
 */
package com.cyritec.listeningenglish.network;

import android.content.Context;

import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SongRequest extends ApiRequest<ArrayList<Song>> {

    private int limit;
    private int type;
    private String timeOffset;
    private int featureId;
    /**
     * Sent only as a body field; the request itself always goes to the stored API address.
     */
    private String url;

    public SongRequest(Context context, int featureId, int limit, String timeOffset,int type,String url) {
        super(context);
        this.limit = limit;
        this.type = type;
        this.timeOffset = timeOffset;
        this.featureId = featureId;
        this.url = url;
    }

    protected ArrayList<Song> parseSongs(String response) {
        Type typelist = new TypeToken<ArrayList<Song>>() {
        }.getType();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // A reply that parses to another JSON shape throws here, which ApiRequest answers with the
        // empty-array fallback.
        return gson.fromJson(response, typelist);

    }

    @Override
    protected String getUrl() {
        return AppPrefs.getInstance(context).getApiUrl();
    }

    @Override
    protected JSONObject buildBody() {
        JSONObject jsonBody = new JSONObject();
        // A JSONException is only printed, so the object is still returned with whatever keys were
        // added before the failure.
        try {

            jsonBody.put("feature_id", this.featureId);
            jsonBody.put("limit", limit);
            jsonBody.put("time_offset", timeOffset);
            jsonBody.put("type", type);
            jsonBody.put("url", url);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonBody;
    }

    @Override
    protected ArrayList<Song> parseResponse(String response) {
        return parseSongs(response);
    }

    /**
     * Takes effect on the next fetch, because buildBody reads the fields only when fetch runs.
     */
    public void setTimeOffset(String timeOffset) {
        this.timeOffset = timeOffset;
    }

    public int getLimit() {
        return limit;
    }

    public void setType(int type) {
        this.type = type;
    }
}
