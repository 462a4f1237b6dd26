/*
 * Robolectric tests that open MainActivity's drawer items and poll each list's adapter until
 * loading settles, then check what it shows. Each test starts the app host, saves the configured
 * API URL and launches MainActivity. Failure cases point the URL at CLOSED, then restore the saved
 * URL before a retry or refresh. The expected counts, titles and file names come from whatever
 * data that saved URL serves. The open, row, type and pull helpers find the list, read its rows
 * and fake a swipe gesture on it.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.activity.PlayVideoActivity;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.Video;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.programs.ProgramNames;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The program lists and the pronunciation videos, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {
    /**
     * A loopback port that normally has no listener, so any request sent there fails to connect.
     */
    private static final String CLOSED = "http://127.0.0.1:1/songs";
    private MainActivity main;
    private String goodUrl;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Saved before launch so tests that switch to CLOSED can put the working URL back
        // afterwards.
        goodUrl = AppPrefs.getInstance(AppHost.app).getApiUrl();
        main = AppHost.launchMain();
    }

    /**
     * Fires the drawer item as a tap would and lets pending work run, then looks the list up
     * again, because the item may have replaced the fragment that holds it.
     */
    private RecyclerView open(int menuId) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuId, 0);
        AppHost.idle();
        return (RecyclerView) main.findViewById(R.id.recycle_view_song);
    }

    /**
     * Works only for a position whose holder is already laid out; findViewHolderForAdapterPosition
     * gives null otherwise, and this line then throws.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * The failure tests treat view type 1 as the error row that carries the retry button.
     */
    private static int type(RecyclerView list, int position) {
        return list.getAdapter().getItemViewType(position);
    }

    /** Pulls the list down from its top as a finger would; the spinner then calls the fragment. */
    private void pull(RecyclerView list) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=10, drags to 40 and then to 900, far past the refresh
        // distance, and lifts there; x stays at 100.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 900},
                {MotionEvent.ACTION_UP, 900}};
        for (int[] m : moves) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
        }
        // Fails if the gesture did not start a refresh, before the listener is called by hand.
        assertTrue(layout.isRefreshing());
        // Robolectric draws nothing, so the spinner's animation, whose end calls the listener, never ends.
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.root_layout)).onRefresh();
    }

    @Test
    public void eachProgramShowsItsOwnLessonsAndAShortPageEndsPaging() throws Exception {
        // Eight programs; each list may hold only lessons whose feature id maps back to the
        // toolbar title.
        int[] menus = {R.id.menu_6_min, R.id.menu_en_work, R.id.menu_express_english, R.id.menu_word_in_news,
                R.id.menu_english_we_speak, R.id.menu_drama, R.id.menu_news_report, R.id.menu_lingo_hack};
        for (int menu : menus) {
            final RecyclerView list = open(menu);
            final SongAdapter adapter = (SongAdapter) list.getAdapter();
            AppHost.waitUntil(() -> adapter.getState() == SongAdapter.SongLoadState.DONE_ALL);
            String program = ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
            assertFalse(program, adapter.getSongs().isEmpty());
            for (Song song : adapter.getSongs()) {
                // parseInt throws on a feature id that is not a number, which fails the test with
                // an exception rather than an assertion.
                assertEquals(program, ProgramNames.getProgramName(Integer.parseInt(song.getFeatureId())));
            }
            // With paging done, any footer row such as a loader or an error row would make the
            // item count exceed the song count.
            assertEquals(adapter.getSongs().size(), adapter.getItemCount());
        }
    }

    @Test
    public void failedLoadShowsErrorRowWhoseRetryLoadsAgain() throws Exception {
        // Set before opening, so the very first load fails.
        AppPrefs.getInstance(AppHost.app).setApiUrl(CLOSED);
        final RecyclerView list = open(R.id.menu_6_min);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 1 && type(list, 0) == 1);
        // Restored before the tap, so the retry reaches a working server.
        AppPrefs.getInstance(AppHost.app).setApiUrl(goodUrl);
        row(list, 0, R.id.btn_retry).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void pullToRefreshReloadsAndASeenListOpensFromItsCache() throws Exception {
        RecyclerView list = open(R.id.menu_drama);
        final SongAdapter seen = (SongAdapter) list.getAdapter();
        AppHost.waitUntil(() -> seen.getState() == SongAdapter.SongLoadState.DONE_ALL);
        // Counted after the first load, so the refreshes that follow can be checked to leave the
        // Volley thread count unchanged.
        long threads = AppHost.volleyThreads();
        open(R.id.menu_home);
        // With the server closed when the list reopens, the title checked next can only come from
        // what the first load kept.
        AppPrefs.getInstance(AppHost.app).setApiUrl(CLOSED);
        list = open(R.id.menu_drama);
        assertEquals("The lost key, episode one", ((SongAdapter) list.getAdapter()).getSongs().get(0).getTitle()[0]);
        pull(list);
        // A pull while the server is closed must report the connection failure in a toast.
        AppHost.waitUntil(() -> "Failed to connect to server".equals(ShadowToast.getTextOfLatestToast()));
        AppPrefs.getInstance(AppHost.app).setApiUrl(goodUrl);
        pull(list);
        AppHost.waitUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((SongAdapter) list.getAdapter()).getSongs().size());
        assertEquals(threads, AppHost.volleyThreads());
    }

    @Test
    public void pronunciationListsVideosAndATapStreamsOneAndMarksItWatched() throws Exception {
        final RecyclerView list = open(R.id.menu_pronunciation);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        row(list, 0, R.id.layout_holder).performClick();
        // Robolectric records started activities instead of running them, so the intent is taken
        // here and the player is built from it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        String url = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
        assertTrue(url, url.endsWith("/files/pron-03.mp4"));
        assertEquals("Pronunciation: the schwa sound", ((Toolbar) player.findViewById(R.id.toolbar)).getTitle());
        Video video = (Video) intent.getSerializableExtra("video_play");
        // Checked after the player has started, so either the tap or the player may be what marks
        // the lesson URL as watched.
        assertTrue(AppPrefs.getInstance(AppHost.app).isWatched(video.getUrlLesson()));
    }

    @Test
    public void videoListRetryAndRefreshWork() throws Exception {
        AppPrefs.getInstance(AppHost.app).setApiUrl(CLOSED);
        final RecyclerView list = open(R.id.menu_pronunciation);
        // Same failure-then-retry path as the song list, but it ends with the three video rows.
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 1 && type(list, 0) == 1);
        AppPrefs.getInstance(AppHost.app).setApiUrl(goodUrl);
        row(list, 0, R.id.btn_retry).performClick();
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // Clears earlier toasts, so the wait that follows can only match a toast raised by this
        // pull.
        ShadowToast.reset();
        pull(list);
        AppHost.waitUntil(() -> "Update success".equals(ShadowToast.getTextOfLatestToast()));
    }
}
