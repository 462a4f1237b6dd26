package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.activity.PlayActivity;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.webview.WebViewBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
    private MainActivity main;
    private View button;
    private Song song;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.launchMain();
        button = main.findViewById(R.id.img_dict_float);
        RecyclerView home = (RecyclerView) main.findViewById(R.id.recycle_view_song);
        // Waiting for exactly ten rows makes sure the list has loaded before the first song is
        // read.
        AppHost.waitUntil(() -> home.getAdapter().getItemCount() == 10);
        song = ((SongAdapter) home.getAdapter()).getSongs().get(0);
    }

    /**
     * Sends down, an optional move by (dx, dy), then up, all sharing one down time. A zero offset
     * makes a plain tap, which opens the dictionary; a non-zero one drags the button.
     */
    private void touch(float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0 || dy != 0) {
            button.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        AppHost.idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits until the dictionary page shows the given text, and returns the page. */
    private String page(final WebView web, final String text) throws InterruptedException {
        // Pages arrive through loadDataWithBaseURL, so the shadow's last call holds the current
        // page; waiting for the given text skips an earlier page that is still shown.
        AppHost.waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private void pick(int item) {
        // Clicks the row at that position of the latest dialog's list, as a tap on the row would.
        dialog().getListView().performItemClick(null, item, 0);
        AppHost.idle();
    }

    @Test
    public void floatingButtonDragsAndOpensDictionaryThatLooksUpTypedAndLinkedWords() throws Exception {
        RelativeLayout.LayoutParams where = (RelativeLayout.LayoutParams) button.getLayoutParams();
        int left = where.leftMargin;
        int top = where.topMargin;
        // Starts 10 px inside the button and moves by -100 and +150, so the margins shift by
        // exactly that. For example, left 200 and top 300 become 100 and 450.
        touch(left + 10, top + 10, -100, 150);
        assertEquals(left - 100, where.leftMargin);
        assertEquals(top + 150, where.topMargin);
        touch(20, 20, 0, 0);
        AlertDialog dict = dialog();
        EditText word = (EditText) dict.findViewById(R.id.edt_word);
        WebView web = (WebView) dict.findViewById(R.id.web_dict);
        word.setText("yawn");
        dict.findViewById(R.id.img_search).performClick();
        // The yawn page must hold a link ending in drowsy; group 1 captures its href.
        Matcher link = Pattern.compile("href=\"([^\"]*drowsy)\"").matcher(page(web, "<h2>yawn</h2>"));
        assertTrue(link.find());
        // True means the client handles the link itself: it looks up the linked word and writes it
        // into the field, as the next two lines confirm.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1)));
        page(web, "<h2>drowsy</h2>");
        assertEquals("drowsy", word.getText().toString());
        word.setText("nap");
        // The keyboard's done action searches the same way the search icon does.
        word.onEditorAction(EditorInfo.IME_ACTION_DONE);
        page(web, "<h2>nap</h2>");
        dict.findViewById(R.id.img_speaker).performClick();
        // The speaker reads the word now in the field, which the shadow records as the last spoken
        // text.
        assertEquals("nap", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        dict.findViewById(R.id.img_dict_setting).performClick();
        // Item 2 of the dictionary list set by AppHost is the offline English entry, and its name
        // becomes the dialog title.
        pick(2);
        assertEquals("English - English Offline", ((TextView) dict.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void unknownWordShowsNoDefinitionAndBlankWordIsNotSearched() throws Exception {
        touch(20, 20, 0, 0);
        AlertDialog dict = dialog();
        EditText word = (EditText) dict.findViewById(R.id.edt_word);
        WebView web = (WebView) dict.findViewById(R.id.web_dict);
        word.setText("yawn");
        dict.findViewById(R.id.img_search).performClick();
        page(web, "<h2>yawn</h2>");
        // Comparing Volley thread counts before and after the unknown word shows the lookup starts
        // no new network threads.
        long threads = AppHost.volleyThreads();
        word.setText("zzz");
        dict.findViewById(R.id.img_search).performClick();
        AppHost.waitUntil(() -> !shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>"));
        assertEquals(threads, AppHost.volleyThreads());
        Object before = shadowOf(web).getLastLoadDataWithBaseURL();
        // A whitespace-only word must not load anything: after a short wait and an idle, the last
        // load is still the very same object.
        word.setText("  ");
        dict.findViewById(R.id.img_search).performClick();
        Thread.sleep(300);
        AppHost.idle();
        assertSame(before, shadowOf(web).getLastLoadDataWithBaseURL());
    }

    private PlayActivity play() {
        // The song goes in as the song_play extra; runStartedServices then runs the services
        // PlayActivity started.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                new Intent(main, PlayActivity.class).putExtra("song_play", song)).setup().get();
        AppHost.runStartedServices();
        return play;
    }

    private void select(PlayActivity play, String word) {
        WebView transcript = (WebView) play.findViewById(R.id.web_transcript);
        ((WebViewBridge) shadowOf(transcript).getJavascriptInterface("AndroidSelection")).wordSelected(word);
        AppHost.idle();
    }

    private CheckBox settings() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.menu_setting, 0);
        AppHost.idle();
        return (CheckBox) main.findViewById(R.id.cb_dict_offline);
    }

    private void chooseDictionary(int item) {
        main.findViewById(R.id.layout_dict).performClick();
        pick(item);
    }

    @Test
    public void wordSelectedInTranscriptOpensDictionaryOnIt() throws Exception {
        // The spaces around the word are trimmed before lookup, since the page heading holds only
        // contagious.
        select(play(), " contagious ");
        page((WebView) dialog().findViewById(R.id.web_dict), "<h2>contagious</h2>");
    }

    @Test
    public void settingsSetTranscriptFontDictionaryAndOfflineUse() throws Exception {
        CheckBox offline = settings();
        TextView font = (TextView) main.findViewById(R.id.txt_font_size);
        assertEquals("Medium", font.getText().toString());
        main.findViewById(R.id.layout_font_size).performClick();
        // Font item 2 is Large, which the transcript then shows as default font size 25.
        pick(2);
        assertEquals("Large", font.getText().toString());
        WebView transcript = (WebView) play().findViewById(R.id.web_transcript);
        assertEquals(25, transcript.getSettings().getDefaultFontSize());
        // Item 0 has an empty url, so the floating button hides.
        chooseDictionary(0);
        assertEquals("Don't use dictionary", ((TextView) main.findViewById(R.id.txt_dict)).getText().toString());
        assertEquals(View.GONE, button.getVisibility());
        chooseDictionary(2);
        // Offline use for item 2, whose pkg_offline app is not installed, hides the button and
        // offers to install the app; the positive button opens the store page for that package.
        offline.performClick();
        assertTrue(AppPrefs.getInstance(main).isDictOfflineEnabled());
        assertEquals(View.GONE, button.getVisibility());
        assertEquals("Dictionary application is not installed. Install now?",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("market://details?id=" + AppHost.OFFLINE_DICT_PACKAGE + "&referrer=utm_source%3Dbbc_android_v2",
                shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineUseCountsOnlyForDictionaryWithPkgOffline() throws Exception {
        CheckBox offline = settings();
        // The offline box stays disabled while the chosen dictionary has no pkg_offline, and
        // becomes enabled once item 2 is chosen.
        assertFalse(offline.isEnabled());
        chooseDictionary(2);
        assertTrue(offline.isEnabled());
        offline.performClick();
        PackageInfo app = new PackageInfo();
        app.packageName = AppHost.OFFLINE_DICT_PACKAGE;
        // With the package installed, a selected word leaves as an ACTION_SEARCH intent to that
        // app instead of opening the floater.
        shadowOf(main.getPackageManager()).installPackage(app);
        PlayActivity play = play();
        select(play, "nap");
        Intent sent = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, sent.getAction());
        assertEquals(AppHost.OFFLINE_DICT_PACKAGE, sent.getPackage());
        assertEquals("nap", sent.getStringExtra(SearchManager.QUERY));
        // Going back to item 1, which has no pkg_offline, disables and unchecks offline use, and
        // the button shows again.
        chooseDictionary(1);
        assertFalse(offline.isEnabled() || offline.isChecked());
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
