/*
 * Maps remote dictionary URLs to local file names, reads and writes local dictionary text files,
 * and fetches dictionary pages over HTTP. isDownloaded and buildLocalPath use the same rule:
 * trailing slashes are stripped and the last path segment becomes the file name inside a folder.
 * Fetches go through one lazily created Volley queue shared by every call.
 */
package com.cyritec.listeningenglish.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyritec.listeningenglish.item.SongManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DictionaryFiles {
    private static RequestQueue queue;

    public static boolean isDownloaded(String folder, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        // Strips trailing slashes so a directory-style URL still yields a name, as in
        // ".../dict/abc.html/" → "abc.html". A URL made only of slashes reduces to an empty name,
        // so the check then falls on the folder itself.
        url = url.replaceAll("/+$", "");
        String[] arrayUrl = url.split("/");
        String pathFile = arrayUrl[arrayUrl.length - 1];
        File file = new File(folder, pathFile);

        return file.exists();
    }

    /**
     * Returns "" for a null or empty URL; otherwise the same last-segment rule as isDownloaded,
     * joined to the folder with the platform separator.
     */
    public static String buildLocalPath(String folder, String url) {
        String localPath;
        if (url == null || url.length() == 0) {
            return "";
        }
        url = url.replaceAll("/+$", "");
        String[] arrayUrl = url.split("/");
        String pathFile = arrayUrl[arrayUrl.length - 1];
        localPath = folder + File.separator + pathFile;

        return localPath;
    }

    /**
     * Reads a dictionary file; non-empty content gets the dictionary stylesheet and scripts appended.
     * Returns an empty string if the file cannot be read.
     */
    public static String readDictionaryFile(String filePath) {
        String text = "";
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String line = reader.readLine();
            while (line != null) {
                // Every line gets a "\n" terminator, including the last one, so the text always
                // ends with a newline when the file has any lines.
                text += line + "\n";
                line = reader.readLine();
            }
            reader.close();
            // Whitespace-only content counts as empty and gets no assets appended.
            if (text.trim().length() != 0) {
                final String str = "<link rel=\"stylesheet\" href=\"file:///android_asset/data/css/sample.css\"/>\n" +
                        "<script src='file:///android_asset/dict/jquery-1.8.3.js'></script>\n" +
                        "<script src='file:///android_asset/dict/jpntext.js'></script>\n" +
                        "<script src='file:///android_asset/dict/rangy-core.js'></script>\n" +
                        "<script src='file:///android_asset/dict/rangy-serializer.js'></script>\n" +
                        "<script src='file:///android_asset/dict/android.selection.js'></script>";
                text += str;
            }
        } catch (IOException e) {
            e.printStackTrace();
            text = "";
        }
        return text;
    }

    /**
     * Write content to text file
     */
    public static void writeTextFile(String fileName, String content) {
        // Creates SongManager.FOLDER_PATH rather than the parent of fileName. mkdirs returns false
        // when the folder already exists, so the log line appears only when it is newly created.
        if (new File(SongManager.FOLDER_PATH).mkdirs()) {
            Logger.logInfo("Create Directory", SongManager.FOLDER_PATH);
        }
        BufferedWriter writer;
        try {
            // FileWriter without an append flag replaces any existing file. IOException is printed
            // and swallowed, so callers get no failure signal.
            writer = new BufferedWriter(new FileWriter(fileName));
            writer.append(content);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the response body, or "" on a failed request.
     */
    public interface Callback {
        void onResult(String result);
    }

    /**
     * Asynchronous: the return value is always "" and the result arrives through the callback.
     * Network errors deliver "" instead of reaching the error path. One request queue serves
     * every call.
     */
    public static String fetchDictionary(Context context, String finalUrl, final Callback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, finalUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String arg0) {
                callback.onResult(arg0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError arg0) {
                callback.onResult("");
            }
        });
        if (queue == null) {
            // Built from the application context because the queue is static and outlives the
            // caller.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        queue.add(stringRequest);
        return "";
    }
}
