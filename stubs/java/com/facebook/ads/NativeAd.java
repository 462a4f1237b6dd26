// Stand-in for Facebook Audience Network: NativeAd with placeholder texts and no image address.
package com.facebook.ads;

import android.view.View;

public class NativeAd implements Ad {

    NativeAd() {
    }

    public String getAdCallToAction() {
        return "Open";
    }

    public String getAdTitle() {
        return "Ad";
    }

    public String getAdBody() {
        return "Sponsored";
    }

    public Image getAdCoverImage() {
        return new Image("");
    }

    /**
     * Empty here; Audience Network makes the view handle ad clicks.
     */
    public void registerViewForInteraction(View view) {
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
