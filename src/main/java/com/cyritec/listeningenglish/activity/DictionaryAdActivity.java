/*
 * Shared base activity for the app's screens. onCreate fetches the preferences singleton. A
 * subclass then calls initBaseViews once its layout is set, and initBaseData after that, which
 * builds the DictionaryFloater around the views it found and sets the button's visibility. The
 * visibility rule and openDictionary both parse the chosen dictionary from the preferences as a
 * JSON string with a "url" and an optional "pkg_offline". A word goes either to an installed
 * offline dictionary app through an ACTION_SEARCH intent or to the floater. The ad helpers add a
 * banner to a given container or load an interstitial that shows itself once loaded.
 */
package com.cyritec.listeningenglish.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.AppUtils;
import com.cyritec.listeningenglish.utils.DictionaryFloater;
import com.cyritec.listeningenglish.utils.StringUtils;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: the floating dictionary button, when the layout has one, and the
 * banner and interstitial ads.
 */
public class DictionaryAdActivity extends AppCompatActivity {
    /**
     * Set in onCreate, so every method below that reads it needs onCreate to have run first.
     */
    protected AppPrefs settings;
    private ImageView floatButton;
    private View floatRoot;
    private DictionaryFloater floater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppPrefs.getInstance(this);
    }

    public void initBaseViews() {
        // Either view may be absent from a subclass's layout; findViewById then gives null, and
        // the visibility rule returns early on a null button.
        floatButton = (ImageView) findViewById(R.id.img_dict_float);
        floatRoot = findViewById(R.id.layout_dict_float);
    }

    public void initBaseData() {
        // Takes the views found by initBaseViews, so this call must come after that one; called
        // earlier, it would hand the floater nulls.
        floater = new DictionaryFloater(this, settings, floatButton, floatRoot);
        updateFloatButtonVisibility();
    }

    /**
     * The button shows while the chosen dictionary has a url and offline use is off.
     */
    public void updateFloatButtonVisibility() {
        if (floatButton == null) {
            return;
        }
        boolean hasUrl;
        try {
            // A stored value that is not valid JSON, or has no "url" key, throws JSONException and
            // counts as no url. For example {"name":"Don't use dictionary","url":""} gives a blank
            // url and hides the button.
            hasUrl = !StringUtils.isBlank(new JSONObject(settings.getDictTranslate()).getString("url"));
        } catch (JSONException e) {
            hasUrl = false;
        }
        // The button is visible only when there is a url and offlineDictionary() returns "". So
        // turning on offline use for a dictionary with a pkg_offline hides it even though a url is
        // set.
        floatButton.setVisibility(hasUrl && offlineDictionary().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * The chosen dictionary's offline app while offline use is on; offline use counts only for a
     * dictionary with a "pkg_offline". Otherwise "".
     */
    private String offlineDictionary() {
        try {
            // optString gives "" for a missing key, so only a string that is not valid JSON
            // reaches the catch.
            String offlinePackage = new JSONObject(settings.getDictTranslate()).optString("pkg_offline");
            return settings.isDictOfflineEnabled() && !StringUtils.isBlank(offlinePackage) ? offlinePackage : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Sends the word to the offline dictionary app when it is in use and installed, otherwise
     * looks it up in the floating dictionary.
     */
    public void openDictionary(String word) {
        String offlinePackage = offlineDictionary();
        // An offline choice whose app is not installed falls back to the floater instead of
        // failing.
        if (!offlinePackage.isEmpty() && AppUtils.isPackageInstalled(offlinePackage, this)) {
            Intent intent = new Intent(Intent.ACTION_SEARCH);
            intent.setPackage(offlinePackage);
            intent.putExtra(SearchManager.QUERY, word);
            startActivity(intent);
        } else {
            // Uses the floater built in initBaseData.
            floater.lookUp(word);
        }
    }

    public void showAdMobBanner(FrameLayout container) {
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(settings.getAdmobId());
        // The view is attached to the container before the request starts, and each call adds a
        // new banner rather than reusing one.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void showFacebookBanner(FrameLayout container) {
        com.facebook.ads.AdView adView = new com.facebook.ads.AdView(this, settings.getFacebookAdsId(),
                com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        container.addView(adView);
        adView.loadAd();
    }

    public void loadAdMobInterstitial() {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(settings.getAdmobInterId());
        // The listener shows the ad as soon as it loads, so each call means "load and show one
        // interstitial". The final local is what the anonymous listener captures.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void loadFacebookInterstitial() {
        final com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(this,
                settings.getFacebookAdsInterId());
        // Same load-then-show pattern as the other interstitial, through this library's listener.
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The floater exists only if initBaseData ran; its speaker is released along with the
        // activity.
        if (floater != null) {
            floater.stopSpeaker();
        }
    }
}
