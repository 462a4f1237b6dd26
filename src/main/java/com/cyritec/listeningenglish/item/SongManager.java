/*
 * Maps song links to files in one folder on external storage and reports whether they exist,
 * leaving path building and existence checks to DictionaryFiles. A song counts as downloaded only
 * when both its audio file and its html file are present, and deleting a song removes both.
 */
package com.cyritec.listeningenglish.item;

import android.os.Environment;

import com.cyritec.listeningenglish.utils.DictionaryFiles;
import com.google.gson.GsonBuilder;

import java.io.File;

public class SongManager {

    private static SongManager songManager = null;
    public static String FOLDER_NAME = "bbc_data";
    /**
     * Evaluated once at class load from the initial FOLDER_NAME, so a later assignment to the
     * non-final FOLDER_NAME does not change this path.
     */
    public final static String FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + FOLDER_NAME;

    /**
     * singleton
     */
    public static SongManager getInstance() {
        if (songManager == null) {
            songManager = new SongManager();
        }
        return songManager;
    }

    public String toJsonString(Song song) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(song);
    }

    public boolean isDownloadedData(Song song) {
        return isDownloadedFile(song.getUrlAudio()) && isDownloadedFile(song.getUrlHtml());
    }

    public boolean isDownloadedFile(String url) {
        return DictionaryFiles.isDownloaded(FOLDER_PATH, url);
    }

    public String getDownloadedPath(String url) {
        return DictionaryFiles.buildLocalPath(FOLDER_PATH, url);
    }

    /**
     * Returns true once both delete calls have run, even when File.delete reports false for a
     * missing file; it returns false only for a null song or a thrown exception.
     */
    public boolean deleteDownloadedSong(Song song) {
        boolean result = false;
        if (song != null) {
            try {
                new File(getDownloadedPath(song.getUrlAudio())).delete();
                new File(getDownloadedPath(song.getUrlHtml())).delete();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

}
