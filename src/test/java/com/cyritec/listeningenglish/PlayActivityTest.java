/*
 * Checks lesson playback. tapNewest opens a program from the main drawer, taps its first lesson,
 * builds the PlayActivity from the recorded intent and runs the music service it starts, then
 * returns the song that service holds. Tests read the toolbar, the transcript web view, the time
 * labels, the seek bar and the service's foreground notification, and drive play, pause, stop and
 * seek from the screen or from notification actions. controller and play hold the last built
 * activity for the helpers, and media failures and lengths are set through ShadowMediaPlayer.
 */
package com.cyritec.listeningenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyritec.listeningenglish.activity.MainActivity;
import com.cyritec.listeningenglish.activity.PlayActivity;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/** A lesson tapped in a program list plays in PlayActivity, with its vocabulary. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private ActivityController<PlayActivity> controller;
    private PlayActivity play;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /** Opens the program from the drawer and taps its newest lesson. */
    private Song tapNewest(int menuId) throws Exception {
        MainActivity main = AppHost.launchMain();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(menuId, 0);
        AppHost.idle();
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycle_view_song);
        // The wait is for row 0 to be laid out with view type 3, the type the test expects of a
        // lesson row, so nothing else is tapped.
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.getAdapter().getItemViewType(0) == 3);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_holder).performClick();
        controller = Robolectric.buildActivity(PlayActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        play = controller.get();
        AppHost.runStartedServices();
        AppHost.idle();
        // The song is taken from the service, so it is the one actually loaded.
        return AppHost.music.getSong();
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private SeekBar seekTo(int seconds) {
        SeekBar bar = (SeekBar) play.findViewById(R.id.seek_bar_progress);
        bar.setProgress(seconds);
        // setProgress alone doesn't seek; the listener's onStopTrackingTouch is what passes the
        // position on, in seconds as the 30 to 00:30 checks show.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        return bar;
    }

    private Notification.Action[] actions() {
        // Read from the last foreground notification; the tests use action 0 as play/pause and
        // action 1 as stop.
        return shadowOf(AppHost.music).getLastForegroundNotification().actions;
    }

    private void send(Notification.Action action) throws Exception {
        // Sending the PendingIntent only queues a service start, which runStartedServices then
        // delivers.
        action.actionIntent.send();
        AppHost.runStartedServices();
        AppHost.idle();
    }

    @Test
    public void tapOnLessonPlaysItWithTranscriptTimesAndNotification() throws Exception {
        File transcript = new File(SongManager.FOLDER_PATH, "6min-04.html");
        // Deleted first so the transcript has to be fetched and saved again, which the wait on
        // exists checks.
        transcript.delete();
        Song song = tapNewest(R.id.menu_6_min);
        assertEquals("Why do we yawn?", ((Toolbar) play.findViewById(R.id.toolbar)).getTitle());
        final NetworkImageView image = (NetworkImageView) play.findViewById(R.id.img_title_play);
        AppHost.waitUntil(() -> image.getDrawable() != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
        AppHost.waitUntil(() -> transcript.exists());
        String shown = shadowOf((WebView) play.findViewById(R.id.web_transcript)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("yawn"));
        assertEquals(MusicService.PlayerState.PLAYING, AppHost.music.getState());
        // 01:30 is an audio length of 90 s.
        assertEquals("01:30", text(R.id.txt_total_time));
        assertEquals("Pause", actions()[0].title);
        // Playing a lesson marks its lesson URL as watched.
        assertTrue(AppPrefs.getInstance(AppHost.app).isWatched(song.getUrlLesson()));

        play.findViewById(R.id.img_play_pause).performClick();
        assertFalse(AppHost.music.isPlaying());
        play.findViewById(R.id.img_play_pause).performClick();
        assertTrue(AppHost.music.isPlaying());
        seekTo(30);
        // The current-time label changes only on a later update, hence the wait.
        AppHost.waitUntil(() -> text(R.id.txt_current_time).equals("00:30"));
    }

    @Test
    public void stopResetsTheTimes() throws Exception {
        tapNewest(R.id.menu_6_min);
        SeekBar bar = seekTo(30);
        AppHost.waitUntil(() -> text(R.id.txt_current_time).equals("00:30"));
        play.findViewById(R.id.img_stop).performClick();
        // Stop resets both labels and the bar, not only the current time.
        assertEquals(MusicService.PlayerState.STOP, AppHost.music.getState());
        assertEquals("00:00", text(R.id.txt_current_time));
        assertEquals("00:00", text(R.id.txt_total_time));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void notificationPlayPauseStopReachTheService() throws Exception {
        tapNewest(R.id.menu_6_min);
        // The first send pauses and turns the action's title to Play, the second plays again, and
        // action 1 stops.
        send(actions()[0]);
        assertEquals(MusicService.PlayerState.PAUSE, AppHost.music.getState());
        assertEquals("Play", actions()[0].title);
        send(actions()[0]);
        assertEquals(MusicService.PlayerState.PLAYING, AppHost.music.getState());
        send(actions()[1]);
        assertEquals(MusicService.PlayerState.STOP, AppHost.music.getState());
        assertFalse(AppHost.music.isPlaying());
    }

    @Test
    public void lessonWithoutTranscriptOrVocabularySaysSo() throws Exception {
        // This program's newest lesson has neither transcript nor vocabulary, so the vocabulary
        // item is hidden and the drawer locked closed.
        tapNewest(R.id.menu_lingo_hack);
        assertEquals("No transcript available", text(R.id.txt_reload));
        assertEquals(View.GONE, play.findViewById(R.id.web_transcript).getVisibility());
        Toolbar toolbar = (Toolbar) play.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.menu_item_vocal).isVisible());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) play.findViewById(R.id.drawer_layout))
                .getDrawerLockMode(play.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void vocabularyItemOpensTheWordList() throws Exception {
        tapNewest(R.id.menu_6_min);
        ((Toolbar) play.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_vocal, 0);
        DrawerLayout drawer = (DrawerLayout) play.findViewById(R.id.drawer_layout);
        // Robolectric draws no frames: one frame's computeScroll, late enough, settles the sliding drawer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        AppHost.idle();
        assertTrue(drawer.isDrawerOpen(play.findViewById(R.id.navigation_drawer)));
        RecyclerView words = (RecyclerView) play.findViewById(R.id.recycle_view_vocal);
        // Row 0 holds the first word and its meaning.
        TextView word = (TextView) words.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_original);
        TextView meaning = (TextView) words.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_means);
        assertEquals("contagious", word.getText());
        assertTrue(meaning.getText().toString().startsWith("spreading easily"));
    }

    @Test
    public void audioThatCannotBeOpenedLeavesThePlayerInErrorAndPlayTriesAgain() throws Exception {
        // The audio URL is built from the API URL by swapping /songs for the file path, so the
        // exception is tied to the source the service opens.
        String audio = AppPrefs.getInstance(AppHost.app).getApiUrl().replace("/songs", "/files/6min-04.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("unreachable"));
        tapNewest(R.id.menu_6_min);
        assertEquals(MusicService.PlayerState.ERROR, AppHost.music.getState());
        assertEquals("Error setting data source!", ShadowToast.getTextOfLatestToast());
        // Resetting clears that exception, and the new provider gives 90 s, so the play tap's
        // retry succeeds.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        play.findViewById(R.id.img_play_pause).performClick();
        AppHost.idle();
        assertEquals(MusicService.PlayerState.PLAYING, AppHost.music.getState());
    }

    @Test
    public void playPauseBeforeTheServiceConnectsIsHarmlessAndClosingStopsTheTimeUpdates() throws Exception {
        Song song = tapNewest(R.id.menu_6_min);
        // The first activity is destroyed; the new one is only created, so the click comes before
        // any service connection, and once resumed the lesson still plays.
        controller.destroy();
        ActivityController<PlayActivity> again = Robolectric.buildActivity(PlayActivity.class,
                new Intent(AppHost.app, PlayActivity.class).putExtra("song_play", song)).create();
        again.get().findViewById(R.id.img_play_pause).performClick();
        again.start().resume().visible();
        AppHost.idle();
        assertEquals(MusicService.PlayerState.PLAYING, AppHost.music.getState());
        // progressHandler is read by reflection; after destroy and two rounds of a 300 ms pause
        // with idling, no message 0 may be pending, showing the time updates stopped.
        Field updates = PlayActivity.class.getDeclaredField("progressHandler");
        updates.setAccessible(true);
        Handler handler = (Handler) updates.get(again.get());
        again.pause().stop().destroy();
        for (int i = 0; i < 2; i++) {
            Thread.sleep(300);
            AppHost.idle();
        }
        assertFalse(handler.hasMessages(0));
    }
}
