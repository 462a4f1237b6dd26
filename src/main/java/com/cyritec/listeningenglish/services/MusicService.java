/*
 * Plays one Song at a time through a single MediaPlayer in a service that is both bound and
 * started, and keeps its own PlayerState alongside the player. Clients bind through LocalBinder,
 * call setSong and setPlaybackListener, then startPlayback; the notification buttons send the
 * "Play", "Pause" and "Stop" actions back through onStartCommand. playSong uses the downloaded
 * file when SongManager finds one, otherwise it streams the URL, and it prepares asynchronously.
 * onPrepared starts the sound and keeps the service in the foreground with a notification. An
 * error sets ERROR so the next start reloads, completion plays the same song again, and an
 * incoming ring pauses playback.
 */
package com.cyritec.listeningenglish.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.PlayActivity;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MusicService extends Service implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
    /**
     * getService returns this instance directly, so only clients in the same process can use the
     * binder.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * The three labels serve both as intent actions and as button choices in
     * showPlaybackNotification; onStartCommand compares them ignoring case.
     */
    private final String playLabel = "Play";
    private final String pauseLabel = "Pause";
    private final String stopLabel = "Stop";

    /**
     * Kept in step with the player by this class; the position and duration getters return 0
     * unless the state is PLAYING, and startPlayback uses it to choose between resuming and a full
     * reload.
     */
    public enum PlayerState {
        INIT, LOADING, PLAYING, PAUSE, STOP, COMPLETE, ERROR
    }
    private MediaPlayer player;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private Song song;
    private PlayerState state;
    /**
     * Reset to 100 on each init and load; onError sets 101 only for MEDIA_ERROR_UNKNOWN with an
     * I/O extra.
     */
    private int errorCode = 100;
    /**
     * The last percentage from onBufferingUpdate, set to 100 for a local file; getBufferedDuration
     * scales the duration by it.
     */
    private int bufferPercent = 0;
    /**
     * There is only one listener and it may be null, so every callback is guarded.
     */
    private PlaybackListener playbackListener;

    /**
     * For a local file, onPlaybackStarted fires in playSong before preparation ends, so a listener
     * can get it before onPlaybackPrepared.
     */
    public interface PlaybackListener {
        void onPlaybackReset();
        void onPlaybackStarted();
        void onPlaybackPaused();
        void onPlaybackStopped();
        void onPlaybackPrepared();
        void onPlaybackError();
    }
    public void setPlaybackListener(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * Only stores the song: from INIT, LOADING, COMPLETE, ERROR or STOP, the next startPlayback
     * loads it, but from PAUSE it resumes the previous one.
     */
    public void setSong(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }

    /**
     * Constructor
     */
    public MusicService() {
        super();
    }

    /**
     * init
     */
    @Override
    public void onCreate() {
        Logger.logDebug("MEDIA SERVICE", "onCreate");
        super.onCreate();
        player = createMediaPlayer(getApplicationContext());
        initMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // After a START_STICKY restart the system passes a null intent, so action stays null and
        // nothing is done.
        if (intent != null) {
            action = intent.getAction();
        }
        if (action != null) {
            if (action.equalsIgnoreCase(playLabel)) {
                startPlayback();
            } else if (action.equalsIgnoreCase(pauseLabel)) {
                pausePlayback();
            } else if (action.equalsIgnoreCase(stopLabel)) {
                stopPlayback();
            }
        }
        return START_STICKY;
    }

    private void initMediaPlayer() {
        Logger.logDebug("MEDIA SERVICE", "initMusicPlayer");
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(false);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        state = PlayerState.INIT;
        errorCode = 100;
        // Only a ringing call is handled; playback is paused and is not resumed when the call
        // ends.
        phoneStateListener = new PhoneStateListener(){
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // This state is the call-state parameter, which hides the PlayerState field of the
                // same name.
                if(state == TelephonyManager.CALL_STATE_RINGING){
                    try {
                        pausePlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Only keeps the manager; the listener is registered in startPhoneListening.
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Reloads the current song from the start; setSong must have been called, because the audio
     * link is read without a null check.
     */
    public void playSong() {
        player.reset();
        startPhoneListening();
        if (playbackListener != null) {
            playbackListener.onPlaybackReset();
        }
        String feedUrl = song.getUrlAudio();
        player.reset();
        Logger.logDebug("MEDIA SERVICE", "playSong url=" + feedUrl);
        try {
            state = PlayerState.LOADING;
            errorCode = 100;
            // The local copy is found by the same audio link that is used for streaming; the whole
            // file is available, so the buffer is set to 100.
            if (SongManager.getInstance().isDownloadedFile(song.getUrlAudio())) {
                Logger.logInfo("Data", "Audio is downloaded " + SongManager.getInstance().getDownloadedPath(song.getUrlAudio()));
                player.setDataSource(SongManager.getInstance().getDownloadedPath(song.getUrlAudio()));
                bufferPercent = 100;
                if (playbackListener != null) {
                    playbackListener.onPlaybackStarted();
                }
            } else {
                player.setDataSource(feedUrl);
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("MEDIA SERVICE", "Error setting data source", e);
            Toast.makeText(this, "Error setting data source!", Toast.LENGTH_LONG).show();
            // The player stays idle and cannot prepare: the error goes through onError, and play
            // tries again.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Returns at once; state stays LOADING until onPrepared or onError runs.
        player.prepareAsync();
    }

    public PlayerState getState() {
        return state;
    }
    /**
     * A paused player reports 0 here because only PLAYING reads the position.
     */
    public int getPosition() {
        int result = 0;
        if (state != PlayerState.PLAYING) {
            Logger.logDebug("MEDIA SERVICE", "getPosition: media is not playing");
        } else {
            try {
                result = player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public int getBufferedDuration() {
        int result = 0;
        if (state != PlayerState.PLAYING) {
            Logger.logDebug("MEDIA SERVICE", "getPosition: media is not playing");
        } else {
            try {
                // For example, a 200,000 ms track that is 40 percent buffered gives 80,000 ms.
                result = player.getDuration() * bufferPercent / 100;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public int getDuration() {
        int result = 0;
        if (state != PlayerState.PLAYING) {
            Logger.logDebug("MEDIA SERVICE", "getDuration: media is not playing");
        } else {
            try {
                result = player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Acts only in PLAYING, and it switches the notification's toggle button to Play.
     */
    public void pausePlayback() {
        if (state != PlayerState.PLAYING) {
            Logger.logDebug("MEDIA SERVICE", "pause: media is not playing");
        } else if(player != null) {
            player.pause();
            state = PlayerState.PAUSE;
            if (playbackListener != null) {
                playbackListener.onPlaybackPaused();
            }
            showPlaybackNotification(playLabel);
        }
    }

    /**
     * Ignored unless PLAYING, so a paused or loading track cannot be moved.
     */
    public void seekTo(int pos) {
        if (state != PlayerState.PLAYING) {
            Logger.logDebug("MEDIA SERVICE", "seekTo: media is not playing");
        } else if(player != null) {
            player.seekTo(pos);
        }
    }

    /**
     * ERROR, INIT, LOADING and COMPLETE reload through playSong, and calling it in LOADING
     * restarts the load; STOP reloads after onPlaybackStarted, because a stopped MediaPlayer must
     * be prepared again; PAUSE and PLAYING call player.start directly.
     */
    public void startPlayback() {
        // The player is null only after onDestroy has released it.
        if (player == null) {
            Logger.logDebug("MEDIA SERVICE", "start: media is null -> re init!");
            player = createMediaPlayer(getApplicationContext());
            initMediaPlayer();
        }
        if (state == PlayerState.ERROR) {
            Logger.logDebug("MEDIA SERVICE", "start: media is error, try to play again!");
            playSong();
        } else if (state == PlayerState.INIT ||
                state == PlayerState.LOADING ||
                state == PlayerState.COMPLETE) {
            Logger.logDebug("MEDIA SERVICE", "start: media is init or loading or complete");
            playSong();
        } else {
            if (playbackListener != null) {
                playbackListener.onPlaybackStarted();
            }
            if (state == PlayerState.STOP) {
                Logger.logDebug("MEDIA SERVICE", "start: media is stopped!");
                playSong();
            } else {
                state = PlayerState.PLAYING;
                player.start();
                showPlaybackNotification(pauseLabel);
                startPhoneListening();
            }
        }
    }

    public void stopPlayback() {
        // Sets STOP even when the player is null, and stopForeground(true) removes the playback
        // notification.
        state = PlayerState.STOP;
        this.stopForeground(true);
        if (player != null) {
            player.stop();
            if (playbackListener != null) {
                playbackListener.onPlaybackStopped();
            }
            stopPhoneListening();
        }
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.logDebug("MEDIA SERVICE", "onBind");
        return binder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as preparation ends, so no separate start call follows a load.
        state = PlayerState.PLAYING;
        mp.start();
        Logger.logDebug("MEDIA SERVICE", "onPrepared song: " + song.getTitle()[0]);
        if (playbackListener != null) {
            playbackListener.onPlaybackPrepared();
        }
        showPlaybackNotification(pauseLabel);
    }

    /**
     * The action names the toggle button to show: playLabel while paused and pauseLabel while
     * playing; a Stop button is always added.
     */
    private void showPlaybackNotification(String action) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("song_play", song);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so its "song_play"
        // extra is the current song.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Intent intentPlay = new Intent(this, MusicService.class);
        intentPlay.setAction(action);
        // This differs from the stop PendingIntent despite request code 0 because the actions
        // differ, and flag 0 reuses any existing match.
        PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0, intentPlay, 0);
        Intent intentStop = new Intent(this, MusicService.class);
        intentStop.setAction(stopLabel);
        PendingIntent pendingIntentStop = PendingIntent.getService(this, 0, intentStop, 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);
        b.setContentIntent(pIntent)
                .setSmallIcon(R.mipmap.ic_app)
                .setTicker(song.getTitle()[0])
                .setOngoing(true)
                .setContentTitle("Playing")
                .setContentText(song.getTitle()[0])
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(0L);
        if (action.equalsIgnoreCase(playLabel)) {
            b.addAction(R.drawable.ic_action_play, "Play", pendingIntentPlay);
        } else if (action.equalsIgnoreCase(pauseLabel)) {
            b.addAction(R.drawable.ic_action_pause, "Pause", pendingIntentPlay);
        } else if (action.equalsIgnoreCase(stopLabel)) {

        }
        b.addAction(R.drawable.ic_action_stop, "Stop", pendingIntentStop);
        // The fixed id 1 makes each call update the same ongoing notification while the service
        // stays in the foreground.
        this.startForeground(1, b.build());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Returning false from onError makes MediaPlayer call onCompletion afterwards, and this
        // check stops that call from reloading the song.
        if (state == PlayerState.ERROR) {
            Logger.logDebug("MEDIA SERVICE", "onCompletion with error -> return");
            return;
        }
        Logger.logDebug("MEDIA SERVICE", "onCompletion");
        // Plays the same song again from the start.
        playSong();
    }

    /**
     * playSong also calls this directly when setting the data source fails; reset returns the
     * player to idle so a later playSong can load it again.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logDebug("MEDIA SERVICE", "Error " + what + "  " + extra);
        state = PlayerState.ERROR;
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
            errorCode = 101;
        }
        mp.reset();
        if (playbackListener != null) {
            playbackListener.onPlaybackError();
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Reports a value from 0 to 100 while a stream downloads.
        bufferPercent = percent;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.logDebug("MEDIA SERVICE", "onUnbind");
        return false;
    }

    @Override
    public void onDestroy() {
        Logger.logDebug("MEDIA SERVICE", "onDestroy");
        this.stopForeground(true);
        if (player != null) {
            player.release();
            player = null;
        }
        stopPhoneListening();
    }

    private void startPhoneListening() {
        // listen with the same listener replaces its event flags, so repeated calls from playSong
        // and startPlayback do not add duplicates.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    private void stopPhoneListening() {
        // LISTEN_NONE unregisters the listener.
        if (telephonyManager != null) {
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On KitKat and later, creates the hidden SubtitleController through reflection, gives it a
     * Handler on the calling thread's looper and attaches it to the player as subtitle anchor. Any
     * failure, including a thread without a looper, is swallowed, and a plain player is returned.
     */
    private MediaPlayer createMediaPlayer(final Context context) {
        MediaPlayer player = new MediaPlayer();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // attach a subtitle controller with its own handler to the player via reflection
                final Class<?> mediaTimeProviderClass = Class.forName("android.media.MediaTimeProvider");
                final Class<?> subtitleControllerClass = Class.forName("android.media.SubtitleController");
                final Class<?> anchorClass = Class.forName("android.media.SubtitleController$Anchor");
                final Class<?> listenerClass = Class.forName("android.media.SubtitleController$Listener");

                final Constructor<?> subtitleControllerCons = subtitleControllerClass.getConstructor(Context.class,
                        mediaTimeProviderClass,
                        listenerClass);

                final Object subtitleInstance = subtitleControllerCons.newInstance(context, null, null);

                final Field f = subtitleControllerClass.getDeclaredField("mHandler");

                f.setAccessible(true);
                try {
                    f.set(subtitleInstance, new Handler());
                } catch (final IllegalAccessException e) {
                    // If the field cannot be set, the player is returned without the subtitle
                    // anchor.
                    return player;
                } finally {
                    // Runs on both paths, so the field's accessibility is always restored.
                    f.setAccessible(false);
                }

                final Method setsubtitleanchor = player.getClass().getMethod("setSubtitleAnchor",
                        subtitleControllerClass,
                        anchorClass);

                setsubtitleanchor.invoke(player, subtitleInstance, null);
            } catch (Exception e) {}
        }

        return player;
    }
}
