/*
 * Exercises the bookmark playlist and the downloads list end to end. Lessons are opened from the
 * home list into PlayActivity, bookmarked or downloaded through the download button's popup, then
 * checked in the drawer's playlist and download screens, in AppPrefs and on disk. setUp empties
 * SongManager's folder, so files left by earlier tests don't show up as downloads. The helpers
 * share the main activity and the home list: open taps a row and builds the PlayActivity it
 * starts, choose drives the popup, drawer switches screens, touch fakes drags and swipes, and
 * notice finds a posted notification by title.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.activity.PlayActivity;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.prefs.AppPrefs;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private MainActivity main;
    private RecyclerView home;
    private Song first;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        prefs = AppPrefs.getInstance(AppHost.app);
        // DownloadService saves under this test's external storage dir, SongManager looks in the
        // one of the test that loaded it: make them one folder, and empty it.
        File folder = new File(SongManager.FOLDER_PATH);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        File[] old = folder.listFiles();
        // listFiles returns null when the folder doesn't exist yet, which the loop guard covers;
        // File.delete removes files and empty folders only.
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        main = AppHost.launchMain();
        home = (RecyclerView) main.findViewById(R.id.recycle_view_song);
        // first is read from the loaded page, so setUp waits for all ten rows before taking index
        // 0.
        AppHost.waitUntil(() -> home.getAdapter().getItemCount() == 10);
        first = ((SongAdapter) home.getAdapter()).getSongs().get(0);
    }

    private PlayActivity open(int row) {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so row must
        // be one on screen.
        home.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.layout_holder).performClick();
        // The click only records the intent; building the activity from getNextStartedActivity is
        // what creates PlayActivity, and runStartedServices then runs the services it started.
        PlayActivity play = Robolectric.buildActivity(PlayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHost.runStartedServices();
        return play;
    }

    /** The first lesson, its transcript kept as a file. */
    private PlayActivity openFirst() throws Exception {
        PlayActivity play = open(0);
        // The wait is on the transcript's URL, so tests that go on to download or play from files
        // start with the transcript already kept.
        AppHost.waitUntil(() -> SongManager.getInstance().isDownloadedFile(first.getUrlHtml()));
        return play;
    }

    /** Picks popup item 0 (bookmark) or 1 (download) and returns the title it had. */
    private String choose(PlayActivity play, int item) {
        // The item's text is read before the click because it changes with state, e.g. Bookmark or
        // Un-bookmark, Download or Delete lesson.
        play.findViewById(R.id.fab_download).performClick();
        ListView menu = (ListView) shadowOf(AppHost.app).getLatestPopupWindow().getContentView();
        String title = menu.getAdapter().getItem(item).toString();
        // The view and id passed are null and 0, so the test relies on the item position alone.
        menu.performItemClick(null, item, 0);
        AppHost.idle();
        return title;
    }

    private RecyclerView drawer(int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        AppHost.idle();
        return (RecyclerView) main.findViewById(R.id.recycle_view_song);
    }

    private String noLesson() {
        return ((TextView) main.findViewById(R.id.txt_no_lesson)).getText().toString();
    }

    /** A finger on the row moves by (dx, dy) and lifts; it first waits for a long press to drag. */
    private void touch(RecyclerView list, int row, float dx, float dy, boolean drag) {
        View v = list.findViewHolderForAdapterPosition(row).itemView;
        // x sits 10 px from the left edge and y at the row's vertical middle, both in the list's
        // coordinates.
        float x = 10;
        float y = v.getTop() + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (drag) {
            // A second of looper time with the finger down lets the long press fire and start a
            // drag; swipes skip this.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // The move is split into ten equal steps 10 ms apart; e.g. dy of 1.5 row heights moves
        // 0.15 heights per step instead of jumping.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        // Two seconds of idling after the lift let whatever the release posted run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private Notification notice(String title) {
        NotificationManager nm = (NotificationManager) AppHost.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the first notification whose EXTRA_TITLE matches, or null if none does, which
        // the tests use to check that a notification is gone.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void bookmarksListInPlaylistWhereDragReordersAndSwipeRemoves() throws Exception {
        assertEquals("Bookmark", choose(open(0), 0));
        assertEquals("Added to bookmark success", ShadowToast.getTextOfLatestToast());
        choose(open(1), 0);
        RecyclerView list = drawer(R.id.menu_playlist);
        assertEquals(2, list.getAdapter().getItemCount());
        // Lesson 0 is dragged down one and a half rows after the long press, which should put it
        // below lesson 1.
        touch(list, 0, 0, list.getChildAt(0).getHeight() * 1.5f, true);
        // Opening the playlist again rebuilds the list; lesson 0 no longer leading shows the new
        // order was kept.
        list = drawer(R.id.menu_playlist);
        assertFalse(first.getUrlLesson().equals(((SongAdapter) list.getAdapter()).getSongs().get(0).getUrlLesson()));
        // A horizontal move of 80% of the width without the long press swipes row 0, now lesson 1,
        // so the bookmark left is lesson 0.
        touch(list, 0, list.getWidth() * 0.8f, 0, false);
        assertEquals("Removed lesson from our playlist", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(first.getUrlLesson(), prefs.getBookmarks().get(0).getUrlLesson());
    }

    @Test
    public void emptyPlaylistSaysSoAndUnbookmarkRemovesOnlyItsLesson() throws Exception {
        // The playlist is shown empty first, so the later resume meets a screen that last showed
        // the no-lesson text.
        drawer(R.id.menu_playlist);
        assertEquals("There is no lesson in your playlist", noLesson());
        // Lesson 0 is opened but not bookmarked yet; lesson 1 is the one bookmarked here.
        PlayActivity play = open(0);
        choose(open(1), 0);
        // Back on the playlist that was empty when last shown
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        AppHost.idle();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle_view_song);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txt_no_lesson).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        // The first choose bookmarks lesson 0; the second finds Un-bookmark and removes it again.
        choose(play, 0);
        assertEquals("Un-bookmark", choose(play, 0));
        assertEquals("Deleted from bookmark", ShadowToast.getTextOfLatestToast());
        // removeBookmark returning false shows lesson 0 was already gone, leaving lesson 1 as the
        // one bookmark.
        assertFalse(prefs.removeBookmark(first));
        assertEquals(1, prefs.getBookmarks().size());
    }

    @Test
    public void downloadIsListedAndSwipeDeletesFilesAndEntry() throws Exception {
        assertEquals("Download", choose(openFirst(), 1));
        assertEquals("Downloading lesson", ShadowToast.getTextOfLatestToast());
        // The download itself runs in a started service, so it is only carried out here.
        AppHost.runStartedServices();
        assertNotNull(notice("Download Success!"));
        File audio = new File(SongManager.getInstance().getDownloadedPath(first.getUrlAudio()));
        assertEquals(2048, audio.length());
        RecyclerView list = drawer(R.id.menu_download);
        assertEquals(1, list.getAdapter().getItemCount());
        touch(list, 0, list.getWidth() * 0.8f, 0, false);
        assertEquals("Deleted lesson success", ShadowToast.getTextOfLatestToast());
        // The swipe must remove both the audio and the kept transcript, and the entry in prefs.
        assertFalse(audio.exists() || SongManager.getInstance().isDownloadedFile(first.getUrlHtml()));
        assertTrue(prefs.getDownloads().isEmpty());
    }

    @Test
    public void downloadedLessonPlaysFromFilesAndDeleteLessonAsksFirst() throws Exception {
        choose(openFirst(), 1);
        AppHost.runStartedServices();
        final List<DataSource> played = new ArrayList<>();
        // Each data source the player opens is recorded and given a 90 s length, so the last entry
        // shows where playback read from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(90000, 0);
        });
        // A fresh PlayActivity gets the song through the song_play extra; only create has run when
        // the transcript is checked.
        ActivityController<PlayActivity> again = Robolectric.buildActivity(PlayActivity.class,
                new Intent(AppHost.app, PlayActivity.class).putExtra("song_play", first)).create();
        // Read at once, where a fetch would answer later
        WebView transcript = (WebView) again.get().findViewById(R.id.web_transcript);
        assertTrue(shadowOf(transcript).getLastLoadDataWithBaseURL().data.contains("<p>"));
        PlayActivity play = again.start().resume().visible().get();
        AppHost.idle();
        // Stop then play makes the player open its source again, and that last source must be the
        // local audio file.
        play.findViewById(R.id.img_stop).performClick();
        play.findViewById(R.id.img_play_pause).performClick();
        String audio = SongManager.getInstance().getDownloadedPath(first.getUrlAudio());
        assertEquals(DataSource.toDataSource(audio), played.get(played.size() - 1));
        assertEquals("Delete lesson", choose(play, 1));
        assertTrue(new File(audio).exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(new File(audio).exists());
        assertFalse(prefs.isDownloaded(first));
    }

    @Test
    public void cancelledOrVanishedDownloadIsNotListed() throws Exception {
        choose(openFirst(), 1);
        final Notification[] progress = new Notification[1];
        // The user presses Cancel while the file downloads: once the service logs its file name
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("FileName=") && progress[0] == null) {
                    progress[0] = notice("Downloading");
                    try {
                        progress[0].actions[0].actionIntent.send();
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    AppHost.idle();
                }
            }
        };
        try {
            AppHost.runStartedServices();
        } finally {
            // Reset in finally so later logging doesn't keep calling the hook, even if the run
            // throws.
            ShadowLog.stream = null;
        }
        // The progress notification had a maximum of 100 and a Cancel action, and after the cancel
        // none titled Downloading is left.
        assertEquals(100, progress[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Cancel", progress[0].actions[0].title);
        assertNull(notice("Downloading"));
        drawer(R.id.menu_download);
        assertEquals("There is no lesson in your download", noLesson());
        // A second download completes, then its audio is deleted outside the app; the list must
        // still show nothing and prefs must drop the entry.
        choose(open(0), 1);
        AppHost.runStartedServices();
        assertTrue(new File(SongManager.getInstance().getDownloadedPath(first.getUrlAudio())).delete());
        drawer(R.id.menu_download);
        assertEquals("There is no lesson in your download", noLesson());
        assertTrue(prefs.getDownloads().isEmpty());
    }
}
