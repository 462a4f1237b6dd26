// Stand-in for Facebook Audience Network: NativeAdsManager handing out placeholder NativeAds in turn.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    private final int numAdsRequested;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int next;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
        this.numAdsRequested = numAdsRequested;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds with placeholder ads and never calls onAdError, unlike Audience Network,
     * which fetches ads over the network and can fail.
     */
    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ads) {
                    ads.clear();
                    next = 0;
                    for (int i = 0; i < numAdsRequested; i++) {
                        ads.add(new NativeAd());
                    }
                }
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public NativeAd nextNativeAd() {
        synchronized (ads) {
            if (ads.isEmpty()) {
                return null;
            }
            NativeAd ad = ads.get(next);
            next = (next + 1) % ads.size();
            return ad;
        }
    }
}
