/*
 * Holds one pronunciation video, filled by Gson through the @SerializedName keys and read through
 * getters only. The three URL fields come from differently named keys: urlLesson from "url",
 * urlImage from "image_link" and url from "video_link".
 */
package com.cyritec.listeningenglish.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Pronunciation video entry mapped from JSON by Gson, and Serializable so it can be passed in
 * Intent extras.
 */
public class Video implements Serializable {
    @SerializedName("title")
    private String title;

    @SerializedName("desc")
    private String desc;

    @SerializedName("time")
    private String time;

    @SerializedName("url")
    private String urlLesson;

    @SerializedName("image_link")
    private String urlImage;

    /**
     * getUrl returns the video_link value, not the "url" key, which fills urlLesson.
     */
    @SerializedName("video_link")
    private String url;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getTime() {
        return time;
    }

    public String getUrlLesson() {
        return urlLesson;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getUrl() {
        return url;
    }
}
