/*
 * Keeps every app setting in one private SharedPreferences file, reached through a single shared
 * instance. Typed getters and setters wrap private helper pairs that open the file on each call,
 * and each write is committed synchronously. Bookmarks, downloads and watched URLs are stored as
 * Gson JSON strings and rewritten whole on each change; duplicates are detected by lesson URL or
 * by exact string. Getters fall back to defaults, some of them built-in JSON, when a key was never
 * written.
 */
package com.cyritec.listeningenglish.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyritec.listeningenglish.item.Song;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AppPrefs {

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static AppPrefs instance;
    private final String prefsFileName = "BBC_PREFS";
    /**
     * Joined with a feature id, so id 3 is stored under feature_3.
     */
    private final String featureKeyPrefix = "feature_";
    private final String showAdmobKey = "show_admob";
    private final String showAdmobInterKey = "show_admob_inter";
    private final String admobIdKey = "admob_id";
    private final String admobInterIdKey = "admob_inter_id";
    private final String showFacebookAdsKey = "show_facebook_ads";
    private final String showFacebookAdsInterKey = "show_facebook_ads_inter";
    private final String facebookAdsIdKey = "facebook_ads_id";
    private final String facebookAdsInterIdKey = "facebook_ads_inter_id";
    private final String isSwitchAdsKey = "is_switch_ads";
    private final String timeDelayViewKey = "time_delay_view";
    private final String timeViewBeforeKey = "time_view_before";
    private final String admobAdsNativeKey = "admob_ads_native";
    private final String facebookAdsNativeKey = "facebook_ads_native";
    private final String adsInListStartKey = "ads_in_list_start";
    private final String adsDistanceInListKey = "ads_distance_in_list";
    /**
     * Kept from the first getInstance call; contexts passed on later calls are ignored.
     */
    private Context context;

    private AppPrefs(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized; it only creates the instance when none exists yet.
     */
    public static AppPrefs getInstance(Context context) {
        if (instance == null)
            instance = new AppPrefs(context);
        return instance;
    }

    public void setApiUrl(String apiUrl) {
        putString("api_url", apiUrl);
    }

    public String getApiUrl() {
        // This default applies until setApiUrl stores a value; both request classes read it on
        // every fetch.
        return getString("api_url", "http://203.0.113.10:3000/songs");
    }

    public void setFacebookAdsNative(String facebookAdsNative) {
        putString(facebookAdsNativeKey, facebookAdsNative);
    }

    public String getFacebookAdsNative() {
        return getString(facebookAdsNativeKey, "");
    }

    public void setAdmobAdsNative(String admobAdsNative) {
        putString(admobAdsNativeKey, admobAdsNative);
    }

    public void setAdsInListStart(int adsInListStart) {
        putInt(adsInListStartKey, adsInListStart);
    }

    public int getAdsInListStart() {
        return getInt(adsInListStartKey, 0);
    }

    public void setAdsDistanceInList(int adsDistanceInList) {
        putInt(adsDistanceInListKey, adsDistanceInList);
    }

    public int getAdsDistanceInList() {
        return getInt(adsDistanceInListKey, 0);
    }

    /**
     * Off by default; the settings screen enables its checkbox only when the chosen dictionary
     * names an offline package.
     */
    public boolean isDictOfflineEnabled() {
        return getBoolean("use_dict_offline", false);
    }

    public void setDictOfflineEnabled(boolean enabled) {
        putBoolean("use_dict_offline", enabled);
    }

    public boolean isSwitchAds() {
        return getBoolean(isSwitchAdsKey, false);
    }

    public void setSwitchAds(boolean switchAds) {
        putBoolean(isSwitchAdsKey, switchAds);
    }

    public void setTimeDelayView(int timeDelayView) {
        putInt(timeDelayViewKey, timeDelayView);
    }

    public int getTimeDelayView() {
        return getInt(timeDelayViewKey, 0);
    }

    /**
     * Stored as a long, while the delay above is an int; the two use separate helper pairs.
     */
    public long getTimeViewBefore() {
        return getLong(timeViewBeforeKey, 0);
    }

    public void setTimeViewBefore(long timeViewBefore) {
        putLong(timeViewBeforeKey, timeViewBefore);
    }

    public void setGuidePlaylist(boolean isGuidePlaylist) {
        putBoolean("guide_playlist", isGuidePlaylist);
    }

    public boolean isGuidePlaylist() {
        // Defaults to true, so the flag reads as set until it is written false.
        return getBoolean("guide_playlist", true);
    }

    public boolean isShowAdmob() {
        return getBoolean(showAdmobKey, false);
    }

    public void setShowAdmob(boolean showAdmob) {
        putBoolean(showAdmobKey, showAdmob);
    }

    public boolean isShowFacebookAds() {
        // This switch and its interstitial counterpart default to true, while the other ad
        // switches default to false.
        return getBoolean(showFacebookAdsKey, true);
    }

    public void setShowFacebookAds(boolean showFacebookAds) {
        putBoolean(showFacebookAdsKey, showFacebookAds);
    }

    public boolean isShowAdmobInter() {
        return getBoolean(showAdmobInterKey, false);
    }

    public void setShowAdmobInter(boolean showAdmobInter) {
        putBoolean(showAdmobInterKey, showAdmobInter);
    }

    public boolean isShowFacebookAdsInter() {
        return getBoolean(showFacebookAdsInterKey, true);
    }

    public void setShowFacebookAdsInter(boolean showFacebookAdsInter) {
        putBoolean(showFacebookAdsInterKey, showFacebookAdsInter);
    }

    public String getFacebookAdsId() {
        return getString(facebookAdsIdKey, "");
    }

    public void setFacebookAdsId(String facebookAdsId) {
        putString(facebookAdsIdKey, facebookAdsId);
    }

    public String getAdmobId() {
        return getString(admobIdKey, "");
    }

    public void setAdmobId(String admobId) {
        putString(admobIdKey, admobId);
    }

    public String getFacebookAdsInterId() {
        return getString(facebookAdsInterIdKey, "");
    }

    public void setFacebookAdsInterId(String facebookAdsInterId) {
        putString(facebookAdsInterIdKey, facebookAdsInterId);
    }

    public String getAdmobInterId() {
        return getString(admobInterIdKey, "");
    }

    public void setAdmobInterId(String admobInterId) {
        putString(admobInterIdKey, admobInterId);
    }

    public boolean isPurchasedAds() {
        return getBoolean("purchased_ads", false);
    }

    public void setPurchasedAds(boolean purchased_) {
        putBoolean("purchased_ads", purchased_);
    }

    public void setListMoreApp(String listMoreApp) {
        putString("list_more_app", listMoreApp);
    }

    public String getListMoreApp() {
        // The default is a built-in JSON array of app entries, each with name, id, image and
        // description fields.
        return getString("list_more_app", "[\n" +
                "    {\"name\":\"TOEIC - Test and Skills\",\"id\":\"com.scdgroup.app.toeictest\",\"image\":\"https://lh3.googleusercontent.com/egrgWBduEBkI_h1dHaf7ku7NT_6cQvsW4FOP2OK_7_ZPupBeja6yBUWvfxiAHsRf-_g=w300\",\"description\":\"\"},\n" +
                "    {\"name\":\"English Daily Conversation\",\"id\":\"com.scdgroup.app.englishconversation\",\"image\":\"https://lh3.googleusercontent.com/E1m3kja937esoeRhKeq6PnexPl8TRwSIhQaE1j6JZ82VI5kPNJd2oVfsF2_PBxHIqQ0=w300\",\"description\":\"\"},\n" +
                "    {\"name\":\"VOA Learning English\",\"id\":\"com.scdgroup.app.voalearningenglish\",\"image\":\"https://lh3.googleusercontent.com/VEaMZdTCbQOKM3BrYH6WqnH3Qsr5X_JQZsawDj4suBqiPKkMWZh0pNn65kfIQ-FTkQ=w300\",\"description\":\"\"}\n" +
                "  ]");
    }

    public void setFontSize(int position) {
        putInt("font_size", position);
    }

    public int getFontSize() {
        // Defaults to 1; the settings screen maps 0, 1 and 2 to its three size labels.
        return getInt("font_size", 1);
    }

    public void setDictTranslate(String dictTranslate) {
        putString("dict_translate_v2", dictTranslate);
    }

    public String getDictTranslate() {
        // The default object has no pkg_offline entry, so the offline checkbox stays disabled
        // until an entry that has one is picked.
        return getString("dict_translate_v2", "{\"name\":\"English - English Dictionary\",\"url\":\"https://dict.example/dict/en_en/\"}");
    }

    public void setDictList(String dictList) {
        putString("dict_list_v2", dictList);
    }

    public String getDictList() {
        // The default list has two entries; the picker shows their names and saves the chosen
        // element through setDictTranslate.
        return getString("dict_list_v2", "[{\"name\":\"Don't use dictionary\",\"url\":\"\"},{\"name\":\"English - English Dictionary\",\"url\":\"https://dict.example/dict/en_en/\"}]");
    }

    public void setFeature(int featureId, String urlJson) {
        putString(featureKeyPrefix + featureId, urlJson);
    }

    /**
     * Returns an empty string when the feature was never set.
     */
    public String getFeature(int featureId) {
        return getString(featureKeyPrefix + featureId, "");
    }

    /**
     * An unset key gives a new empty list; otherwise Gson rebuilds the stored array. Each call
     * returns a fresh list, so edits reach storage only through saveBookmarks.
     */
    public ArrayList<Song> getBookmarks() {
        ArrayList<Song> bookmarks;
        String json = getString("list_bookmark", "");
        if (json.length() == 0) {
            bookmarks = new ArrayList<>();
        } else {
            Type typelist = new TypeToken<ArrayList<Song>>() {
            }.getType();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            bookmarks = gson.fromJson(json, typelist);
        }
        return bookmarks;
    }

    /**
     * Replaces the whole stored list with the given one.
     */
    public void saveBookmarks(ArrayList<Song> bookmarks) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(bookmarks);
        putString("list_bookmark", json);
    }

    /**
     * isBookmarked loads the list once for the check, and it is loaded again here for the append.
     * Returns false and writes nothing when an entry with the same lesson URL exists.
     */
    public boolean addBookmark(Song song) {
        if (isBookmarked(song)) {
            return false;
        } else {
            ArrayList<Song> bookmarks = getBookmarks();
            bookmarks.add(song);
            saveBookmarks(bookmarks);
            return true;
        }
    }

    /**
     * Compares getUrlLesson values, so two distinct Song objects with equal lesson URLs count as
     * the same bookmark.
     */
    public boolean isBookmarked(Song song) {
        boolean ret = false;
        ArrayList<Song> bookmarks = getBookmarks();
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).getUrlLesson().equals(song.getUrlLesson())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Removes only the first match and saves only then; returns false without writing when nothing
     * matches.
     */
    public boolean removeBookmark(Song song) {
        boolean ret = false;
        ArrayList<Song> bookmarks = getBookmarks();
        for (int i = 0; i < bookmarks.size(); i++) {
            if (bookmarks.get(i).getUrlLesson().equals(song.getUrlLesson())) {
                bookmarks.remove(i);
                saveBookmarks(bookmarks);
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Same storage scheme as bookmarks, under its own key.
     */
    public ArrayList<Song> getDownloads() {
        ArrayList<Song> downloads;
        String json = getString("list_download", "");
        if (json.length() == 0) {
            downloads = new ArrayList<>();
        } else {
            Type typelist = new TypeToken<ArrayList<Song>>() {
            }.getType();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            downloads = gson.fromJson(json, typelist);
        }
        return downloads;
    }

    public void saveDownloads(ArrayList<Song> downloads) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(downloads);
        putString("list_download", json);
    }

    /**
     * Rejects a song whose lesson URL is already stored and returns false.
     */
    public boolean addDownload(Song song) {
        if (isDownloaded(song)) {
            return false;
        } else {
            ArrayList<Song> downloads = getDownloads();
            downloads.add(song);
            saveDownloads(downloads);
            return true;
        }
    }

    public boolean isDownloaded(Song song) {
        boolean ret = false;
        ArrayList<Song> downloads = getDownloads();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).getUrlLesson().equals(song.getUrlLesson())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Removes only the first match, as in removeBookmark.
     */
    public boolean removeDownload(Song song) {
        boolean ret = false;
        ArrayList<Song> downloads = getDownloads();
        for (int i = 0; i < downloads.size(); i++) {
            if (downloads.get(i).getUrlLesson().equals(song.getUrlLesson())) {
                downloads.remove(i);
                saveDownloads(downloads);
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Holds plain URL strings rather than Song objects.
     */
    public ArrayList<String> getWatched() {
        ArrayList<String> ret;
        String json = getString("list_watched", "");
        if (json.length() == 0) {
            ret = new ArrayList<>();
        } else {
            Type typelist = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            ret = gson.fromJson(json, typelist);
        }
        return ret;
    }

    public void saveWatched(ArrayList<String> watched) {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String json = gson.toJson(watched);
        putString("list_watched", json);
    }

    public boolean addWatched(String url) {
        if (isWatched(url)) {
            return false;
        } else {
            ArrayList<String> watched = getWatched();
            watched.add(url);
            saveWatched(watched);
            return true;
        }
    }

    /**
     * Uses exact string equality, so URLs differing only in case or a trailing slash are separate
     * entries.
     */
    public boolean isWatched(String url) {
        boolean ret = false;
        ArrayList<String> watched = getWatched();
        for (int i = 0; i < watched.size(); i++) {
            if (watched.get(i).equals(url)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Each put helper opens the file, writes one key and calls commit, which writes synchronously,
     * so the value is stored when the call returns; the commit result is ignored.
     */
    private void putLong(String key, long value) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * Each get helper returns the default for a missing key; reading a key stored with another
     * type throws ClassCastException.
     */
    private long getLong(String key, long defaultValue) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return shared.getLong(key, defaultValue);
    }

    private void putInt(String key, int value) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    private int getInt(String key, int defaultValue) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return shared.getInt(key, defaultValue);
    }

    private void putString(String key, String value) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getString(String key, String defaultValue) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return shared.getString(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences shared = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        return shared.getBoolean(key, defaultValue);
    }
}
