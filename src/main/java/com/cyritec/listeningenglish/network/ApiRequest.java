/*
 * Base for POST requests that send a JSON body and turn the text reply into a typed result.
 * Subclasses supply the URL, the body and the parser. fetch builds a Volley StringRequest from
 * them and adds it to a queue shared by all instances. Replies pass through parseResponse to the
 * caller's listener; network errors are logged and handed to the error listener.
 */
package com.cyritec.listeningenglish.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyritec.listeningenglish.utils.Logger;

import java.nio.charset.Charset;

import org.json.JSONObject;

public abstract class ApiRequest<T> {
    private static final String logTag = ApiRequest.class.getSimpleName();
    protected Context context;
    private StringRequest request;
    /**
     * Static, so it is created lazily on the first fetch of any subclass and reused afterwards.
     */
    private static RequestQueue queue;

    public ApiRequest(Context context) {
        this.context = context;
    }

    protected abstract T parseResponse(String response);

    protected abstract String getUrl();

    protected abstract JSONObject buildBody();


    public void fetch(final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        // One request queue serves every call.
        if (queue == null) {
            // The application context is used so the long-lived queue does not keep the caller's
            // own context.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        String url = getUrl();
        Logger.logDebug(logTag, "URL " + url);
        // Built once and captured by getBody, so every send of this request, retries included,
        // carries the same content.
        final JSONObject body = buildBody();
        Logger.logDebug(logTag, "POST:" + body.toString());

        request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.logInfo(logTag, "response:" + response);
                try {
                    // If parsing or the listener throws, the listener is called again with the
                    // parse of an empty JSON array, which the Gson parsers turn into an empty
                    // list; an exception from that second call is not caught here.
                    listener.onResponse(parseResponse(response));
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResponse(parseResponse("[]"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.logError("Error", error.toString());
                errorListener.onErrorResponse(error);
            }
        }) {
            // JSON request body
            @Override
            public byte[] getBody() {
                return body.toString().getBytes(Charset.forName("UTF-8"));
            }

            // content type of the request body
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };


        // Volley sends the request off the main thread and delivers both callbacks afterwards.
        queue.add(request);
    }
}
