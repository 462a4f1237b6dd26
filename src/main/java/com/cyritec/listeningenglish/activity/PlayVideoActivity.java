/*
 * Streams a video lesson from the URL passed in the launching intent, in a VideoView with standard
 * media controls, and shows the same banner and interstitial ads as the audio lesson screen.
 * onCreate finds the views and then calls setupVideo. setupVideo reads the Video extra, sets the
 * toolbar and ads, records the lesson as watched and starts streaming. A non-cancelable buffering
 * dialog stays up until the player is prepared or reports an error. A receiver for
 * "INTERNET_STATUS" is registered in onCreate and removed in onDestroy.
 */
package com.cyritec.listeningenglish.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.item.Video;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.Logger;

public class PlayVideoActivity extends DictionaryAdActivity {
    private Toolbar toolbar;
    private VideoView videoView;
    private Video video;
    /**
     * setupVideo assigns this before onCreate registers networkReceiver, which reads it.
     */
    private AppPrefs lessonStore;
    private FrameLayout adsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        findViews();
        setupVideo();
        registerReceiver(networkReceiver, new IntentFilter("INTERNET_STATUS"));
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        adsContainer = (FrameLayout) findViewById(R.id.adsContainer);
        videoView = (VideoView) findViewById(R.id.video_view);
    }

    private void setupVideo() {
        // The extras must hold a Serializable Video under "video_play".
        video = (Video) getIntent().getExtras().getSerializable("video_play");
        lessonStore = AppPrefs.getInstance(PlayVideoActivity.this);
        setupToolbar();
        // The banner tries AdMob, then Facebook, and otherwise hides the container; a purchase of
        // ad removal disables both.
        if (lessonStore.isShowAdmob() && !lessonStore.isPurchasedAds()) {
            showAdMobBanner(adsContainer);
        } else if (lessonStore.isShowFacebookAds() && !lessonStore.isPurchasedAds()) {
            showFacebookBanner(adsContainer);
        } else {
            adsContainer.setVisibility(View.GONE);
        }
        // Interstitials follow the same order; when neither applies, none is loaded.
        if (lessonStore.isShowAdmobInter() && !lessonStore.isPurchasedAds()) {
            loadAdMobInterstitial();
        } else if (lessonStore.isShowFacebookAdsInter() && !lessonStore.isPurchasedAds()) {
            loadFacebookInterstitial();
        }
        lessonStore.addWatched(video.getUrlLesson());
        startStreaming();
    }

    private void setupToolbar() {
        toolbar.setTitle(video.getTitle());
        toolbar.setNavigationIcon(R.drawable.ic_action_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startStreaming() {
        // The dialog cannot be cancelled, so only the prepared or error callbacks below dismiss
        // it.
        final ProgressDialog progressDialog = new ProgressDialog(PlayVideoActivity.this);
        progressDialog.setMessage("Buffering...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        try {
            MediaController mediaController = new MediaController(PlayVideoActivity.this);
            // Anchors the playback controls to the video view.
            mediaController.setAnchorView(videoView);
            Logger.logInfo("Streaming URL", video.getUrl());
            Uri videoUri = Uri.parse(video.getUrl());
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoUri);

        } catch (Exception e) {
            Logger.logError("Error", e.getMessage());
            e.printStackTrace();
        }

        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                // Playback starts by itself as soon as the video is prepared.
                videoView.start();
                progressDialog.dismiss();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                // Returning false leaves VideoView to show its own error message after the dialog
                // is dismissed.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo("Play Activity", "OnDestroy");
        super.onDestroy();
        unregisterReceiver(networkReceiver);
    }

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int result = intent.getIntExtra("STATUS", 0);
            Logger.logInfo("Status network receiver", String.valueOf(result));
            // A STATUS of 0, also the result when the extra is missing, shows the ad container
            // again unless ads were purchased.
            if (result == 0 && !lessonStore.isPurchasedAds()) {
                adsContainer.setVisibility(View.VISIBLE);
            }
        }
    };
}
