/*
 * Holds one entry of the more-apps list. Gson fills the private fields by their @SerializedName
 * keys, so the feed's keys, not the field names, must match. Reading is through getters only, and
 * a missing key leaves its field null, or 0 for rate.
 */
package com.cyritec.listeningenglish.item;

import com.google.gson.annotations.SerializedName;

/**
 * Entry of the more-apps list, mapped from JSON by Gson.
 */
public class AppItem {
    @SerializedName("name")
    private String title;

    @SerializedName("id")
    private String packageId;

    @SerializedName("image")
    private String linkImage;

    @SerializedName("description")
    private String desc;

    @SerializedName("rate")
    private float rate;

    public String getTitle() {
        return title;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public String getDesc() {
        return desc;
    }

    public float getRate() {
        return rate;
    }
}
