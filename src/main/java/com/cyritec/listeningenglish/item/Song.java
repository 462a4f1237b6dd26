/*
 * Holds one lesson record that Gson fills from the JSON keys named in the SerializedName
 * annotations. Because it is Serializable, it can travel in Intent extras, and DownloadService and
 * MusicService read it that way. The audio, html and image getters return the "_backup" link
 * fields, so downloads, local-file checks and playback here all work from those values.
 */
package com.cyritec.listeningenglish.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Song implements Serializable {
    @SerializedName("desc")
    private String desc;

    @SerializedName("time")
    private String time;

    @SerializedName("title")
    private String[] title;

    @SerializedName("audio_link")
    private String urlAudio;

    @SerializedName("html_link")
    private String urlHtml;

    @SerializedName("image_link")
    private String urlImage;

    @SerializedName("audio_link_backup")
    private String urlAudioBackup;

    @SerializedName("html_link_backup")
    private String urlHtmlBackup;

    @SerializedName("feature_id")
    private String featureId;

    @SerializedName("image_link_backup")
    private String urlImageBackup;

    @SerializedName("voc")
    private String voc;

    @SerializedName("url")
    private String urlLesson;

    public String[] getTitle() {
        return title;
    }

    public void setTitle(String[] title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Returns the audio_link_backup value, which is used both as the download URL and as the key
     * for the local file path.
     */
    public String getUrlAudio() {
        return urlAudioBackup;
    }

    public String getUrlHtml() {
        return urlHtmlBackup;
    }

    public String getVoc() {
        return voc;
    }

    public String getTime() {
        return time;
    }

    public String getUrlImage() {
        return urlImageBackup;
    }

    public String getFeatureId() {
        return featureId;
    }

    public String getUrlLesson() {
        return urlLesson;
    }

}
