/*
 * Plays one audio lesson passed in the launching intent and shows its transcript in a WebView, a
 * vocabulary drawer, ads, and a menu for bookmarking and downloading. onCreate finds the views,
 * configures the WebView, and then calls setupPlayer. setupPlayer loads the transcript from a
 * local copy or the network, starts a 200 ms progress poll and binds to MusicService. When the
 * binder arrives, bindPlayerListener either adopts the song the service already holds or hands it
 * this one, then installs the listener that drives the play/pause icon, the time labels and the
 * seek bar. The seek bar works in whole seconds while the service reports milliseconds, so values
 * are divided by 1000 going in and multiplied by 1000 coming out.
 */
package com.cyritec.listeningenglish.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.adapter.VocabAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.services.DownloadService;
import com.cyritec.listeningenglish.services.MusicService;
import com.cyritec.listeningenglish.utils.BitmapCache;
import com.cyritec.listeningenglish.utils.DictionaryFiles;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.StorageUtils;
import com.cyritec.listeningenglish.utils.StringUtils;
import com.cyritec.listeningenglish.utils.TimeFormatter;
import com.cyritec.listeningenglish.utils.webview.WebViewBridge;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Uses the inherited settings field and the inherited banner, interstitial, dictionary and
 * base-view helpers that the methods below call.
 */
public class PlayActivity extends DictionaryAdActivity {

    private ImageView playPauseImage, stopImage;
    private NetworkImageView titleImage;

    private Toolbar toolbar;
    private WebView transcriptWebView;
    private TextView reloadText;
    private TextView currentTimeText, totalTimeText;
    private SeekBar progressSeekBar;
    private FloatingActionButton downloadButton;

    /**
     * Read from the intent in setupPlayer, and replaced by the service's own Song object when the
     * service is already holding the same lesson.
     */
    private Song song;
    /**
     * Stays null until onServiceConnected runs, so click handlers and progressHandler check it
     * before use.
     */
    private MusicService musicService;
    /**
     * Created only on the first startMusicService call, so a non-null value means the service has
     * already been bound and started.
     */
    private Intent serviceIntent;

    ActionBarDrawerToggle drawerToggle;
    View drawerView;
    private DrawerLayout drawerLayout;
    private RecyclerView vocalRecyclerView;
    private FrameLayout adsContainer;

    /**
     * Stays null when the dictionary settings hold a blank url, so every use of it checks for null
     * first.
     */
    private WebViewBridge jsBridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // Must be assigned before setupWebView and setupPlayer, which read font size, ad flags,
        // bookmarks and downloads from it.
        settings = AppPrefs.getInstance(this);
        findViews();
        setupWebView();
        setupPlayer();
        // Registered here and unregistered in onDestroy, so the two calls must stay paired.
        registerReceiver(networkReceiver, new IntentFilter("INTERNET_STATUS"));
    }

    @SuppressWarnings("ConstantConditions")
    private void setupWebView() {
        final WebSettings webSettings = transcriptWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The stored font size choice 0, 1 or 2 maps to 17, 20 or 25; any other value leaves the
        // WebView's default size.
        switch (settings.getFontSize()) {
            case 0:
                webSettings.setDefaultFontSize(17);
                break;
            case 1:
                webSettings.setDefaultFontSize(20);
                break;
            case 2:
                webSettings.setDefaultFontSize(25);
                break;
        }

        // The dictionary stays enabled unless the stored JSON parses and its "url" is blank. For
        // example, {"url":"  "} disables it, while text that fails to parse or has no "url" key
        // falls into the catch and enables it.
        boolean isDictionaryUrlEnable;
        try {
            JSONObject translateData = new JSONObject(settings.getDictTranslate());
            String urlData = translateData.getString("url");
            isDictionaryUrlEnable = urlData.trim().length() != 0;
        } catch (Exception ex) {
            isDictionaryUrlEnable = true;
            ex.printStackTrace();
        }

        if (isDictionaryUrlEnable) {
            // The bridge reports text selections made in the transcript page back to Java through
            // this listener.
            jsBridge = WebViewBridge.create(this, transcriptWebView);
            jsBridge.setListener(new WebViewBridge.WebViewListener() {

                @Override
                public void onWordSelected(final String value) {
                    Logger.logInfo("Word select", value);
                    // runOnUiThread posts the lookup so it runs on the main thread, whatever
                    // thread the bridge calls back on.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            openDictionary(value.trim());
                        }
                    });
                }

                @Override
                public void onSelectionCleared() {
                }

                @Override
                public void onSelectionStarted() {
                }
            });
        }
        transcriptWebView.getSettings().setJavaScriptEnabled(true);
        transcriptWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleImage = (NetworkImageView) findViewById(R.id.img_title_play);
        transcriptWebView = (WebView) findViewById(R.id.web_transcript);
        reloadText = (TextView) findViewById(R.id.txt_reload);
        currentTimeText = (TextView) findViewById(R.id.txt_current_time);
        totalTimeText = (TextView) findViewById(R.id.txt_total_time);
        progressSeekBar = (SeekBar) findViewById(R.id.seek_bar_progress);
        playPauseImage = (ImageView) findViewById(R.id.img_play_pause);
        stopImage = (ImageView) findViewById(R.id.img_stop);
        downloadButton = (FloatingActionButton) findViewById(R.id.fab_download);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.navigation_drawer);
        // The vocabulary list lives inside the drawer view, so it is looked up there.
        vocalRecyclerView = (RecyclerView) drawerView.findViewById(R.id.recycle_view_vocal);
        adsContainer = (FrameLayout) findViewById(R.id.adsContainer);
        // The base-class view setup runs only after this class's fields are found, and before
        // initBaseData.
        initBaseViews();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        // The toggle is attached as the drawer's listener so it sees open and close events.
        drawerLayout.setDrawerListener(drawerToggle);
        initBaseData();
    }

    private void setupPlayer() {
        // The extras must hold a Serializable Song under "song_play". getExtras() returns null
        // when there are no extras, and this line would then throw.
        song = (Song) getIntent().getExtras().getSerializable("song_play");
        setupToolbar();

        vocalRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        vocalRecyclerView.setAdapter(new VocabAdapter(song));
        titleImage.setImageUrl(song.getUrlImage(),
                BitmapCache.getImageLoader(this));
        // The transcript is fetched only for a non-empty URL. Otherwise the reload text shows a
        // fixed message, and its click handler below does nothing for the same reason.
        if (song.getUrlHtml() != null && song.getUrlHtml().length() > 0) {
            loadTranscript();
        } else {
            transcriptWebView.setVisibility(View.GONE);
            reloadText.setVisibility(View.VISIBLE);
            reloadText.setText("No transcript available");
        }
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (song.getUrlHtml() != null && song.getUrlHtml().length() > 0) {
                    loadTranscript();
                }
            }
        });
        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the service connects are ignored.
                if (musicService == null) {
                    return;
                }
                if (!musicService.isPlaying()) {
                    musicService.startPlayback();
                } else {
                    musicService.pausePlayback();
                }
            }
        });

        stopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the labels and both bars here, including the secondary buffer bar, which
                // onPlaybackStopped leaves as it is.
                if (musicService != null) {
                    musicService.stopPlayback();
                    currentTimeText.setText(TimeFormatter.formatTime(0L));
                    totalTimeText.setText(TimeFormatter.formatTime(0L));
                    progressSeekBar.setProgress(0);
                    progressSeekBar.setSecondaryProgress(0);
                }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks are skipped while the service is loading. The bar's seconds become
                // milliseconds, so a thumb released at 75 seeks to 75000.
                if (musicService != null &&
                        musicService.getState() != MusicService.PlayerState.LOADING) {
                    musicService.seekTo(seekBar.getProgress() * 1000);
                }
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup titles reflect bookmark and download state at the moment it opens.
                // Items 0 and 1 of more_popup are addressed by position, so the menu order must
                // match.
                PopupMenu popupMenu = new PopupMenu(PlayActivity.this, downloadButton);
                popupMenu.getMenuInflater().inflate(R.menu.more_popup, popupMenu.getMenu());
                // Both flags are captured when the menu opens, so a click acts on the state as it
                // was then, even if that state has since changed.
                final boolean isBookMark = settings.isBookmarked(song);
                if (isBookMark) {
                    popupMenu.getMenu().getItem(0).setTitle("Un-bookmark");
                } else {
                    popupMenu.getMenu().getItem(0).setTitle("Bookmark");
                }

                final boolean isDownloaded = settings.isDownloaded(song);
                if (isDownloaded) {
                    popupMenu.getMenu().getItem(1).setTitle("Delete lesson");
                } else {
                    popupMenu.getMenu().getItem(1).setTitle("Download");
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.pop_book_mark:
                                if (isBookMark) {
                                    settings.removeBookmark(song);
                                    showToast("Deleted from bookmark");
                                } else {
                                    showToast("Added to bookmark success");
                                    settings.addBookmark(song);
                                }
                                break;
                            case R.id.pop_download:
                                if (isDownloaded) {
                                    confirmDeleteFile();
                                } else {
                                    downloadLesson();
                                }
                                break;
                        }
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        // Polling starts before the service is bound; progressHandler returns early until
        // musicService is set.
        startProgressUpdates();
        startMusicService();
        // A vocabulary string shorter than 6 characters counts as no vocabulary. The drawer is
        // locked closed here, and setupToolbar hides the matching menu item.
        if (song.getVoc() == null || song.getVoc().length() < 6) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        // The banner tries AdMob first, then Facebook, and otherwise hides the container. A
        // purchase of ad removal turns off both.
        if (settings.isShowAdmob() && !settings.isPurchasedAds()) {
            showAdMobBanner(adsContainer);
        } else if (settings.isShowFacebookAds() && !settings.isPurchasedAds()) {
            showFacebookBanner(adsContainer);
        } else {
            adsContainer.setVisibility(View.GONE);
        }
        // Interstitials follow the same priority; when neither applies, nothing is loaded.
        if (settings.isShowAdmobInter() && !settings.isPurchasedAds()) {
            loadAdMobInterstitial();
        } else if (settings.isShowFacebookAdsInter() && !settings.isPurchasedAds()) {
            loadFacebookInterstitial();
        }
        // The lesson URL is recorded as watched on every opening of this screen.
        settings.addWatched(song.getUrlLesson());
    }

    @SuppressWarnings("deprecation")
    private void loadTranscript() {
        // Hides the reload text and stops any pending load before the new client and content are
        // set.
        reloadText.setVisibility(View.GONE);
        transcriptWebView.stopLoading();
        transcriptWebView.setVisibility(View.VISIBLE);
        transcriptWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed in the transcript load inside the same WebView rather than in an
                // outside browser.
                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logInfo("Webview", "On Page finished");
                // After each page finishes, injected JavaScript forces black text on a white
                // background.
                transcriptWebView.loadUrl("javascript:(function() {document.body.style.color = '#000000';})()");
                transcriptWebView.loadUrl("javascript:(function() {document.body.style.backgroundColor = '#FFFFFF';})()");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error swaps the page for the reload text, which retries on tap.
                showTranscriptError();
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                // The bridge only exists when a dictionary url is configured
                if (jsBridge != null) {
                    jsBridge.onScaleChanged(oldScale, newScale);
                }
            }
        });
        // The saved copy is used only when read permission is granted and SongManager reports the
        // file as downloaded; otherwise the HTML is fetched.
        if (StorageUtils.isReadStorageGranted(this) && SongManager.getInstance().isDownloadedFile(song.getUrlHtml())) {
            String html = DictionaryFiles.readDictionaryFile(SongManager.getInstance().getDownloadedPath(song.getUrlHtml()));
            // The lesson HTML is followed by a bundled stylesheet and the jQuery, rangy and
            // selection scripts from assets. The asset base URL lets those file URLs load.
            transcriptWebView.loadDataWithBaseURL("file:///android_asset/dict",
                    html + "<link rel=\"stylesheet\" href=\"file:///android_asset/data/css/sample.css\"/>\n" +
                            "<script src='file:///android_asset/dict/jquery-1.8.3.js'></script>\n" +
                            "<script src='file:///android_asset/dict/jpntext.js'></script>\n" +
                            "<script src='file:///android_asset/dict/rangy-core.js'></script>\n" +
                            "<script src='file:///android_asset/dict/rangy-serializer.js'></script>\n" +
                            "<script src='file:///android_asset/dict/android.selection.js'></script>", "text/html", "utf-8", "");
        } else {
            DictionaryFiles.fetchDictionary(PlayActivity.this, song.getUrlHtml(), new DictionaryFiles.Callback() {
                @Override
                public void onResult(String html) {
                    // A blank response is treated as a failed fetch.
                    if (StringUtils.isBlank(html)) {
                        showTranscriptError();
                    } else {
                        transcriptWebView.loadDataWithBaseURL("file:///android_asset/dict",
                                html + "<link rel=\"stylesheet\" href=\"file:///android_asset/data/css/sample.css\"/>\n" +
                                        "<script src='file:///android_asset/dict/jquery-1.8.3.js'></script>\n" +
                                        "<script src='file:///android_asset/dict/jpntext.js'></script>\n" +
                                        "<script src='file:///android_asset/dict/rangy-core.js'></script>\n" +
                                        "<script src='file:///android_asset/dict/rangy-serializer.js'></script>\n" +
                                        "<script src='file:///android_asset/dict/android.selection.js'></script>", "text/html", "utf-8", "");
                        // The fetched HTML is saved to the download path only with write
                        // permission, so a later opening can take the local branch above.
                        if (StorageUtils.isWriteStorageGranted(PlayActivity.this)) {
                            DictionaryFiles.writeTextFile(SongManager.getInstance().getDownloadedPath(song.getUrlHtml()), html);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the retry message in place of the transcript.
     */
    private void showTranscriptError() {
        transcriptWebView.setVisibility(View.GONE);
        reloadText.setVisibility(View.VISIBLE);
        reloadText.setText("Cannot load Transcript! Please check your network connection and try again!");
    }

    private void setupToolbar() {
        // Only the first element of the song's title array is shown.
        toolbar.setTitle(song.getTitle()[0]);
        toolbar.inflateMenu(R.menu.menu_play);
        toolbar.setNavigationIcon(R.drawable.ic_action_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Uses the same 6-character threshold as the drawer lock in setupPlayer.
        if (song.getVoc() == null || song.getVoc().length() < 6) {
            toolbar.getMenu().findItem(R.id.menu_item_vocal).setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.menu_item_vocal:
                        if (drawerLayout.isDrawerOpen(drawerView)) {
                            drawerLayout.closeDrawer(drawerView);
                        } else {
                            // The vocabulary check is repeated before opening the drawer.
                            if (song.getVoc() != null && song.getVoc().length() >= 6) {
                                drawerLayout.openDrawer(drawerView);
                            }
                        }
                        break;
                    // Any other toolbar item closes the screen.
                    default:
                        finish();
                        break;
                }
                return false;
            }
        });
    }

    private void startMusicService() {
        // On the first call the service is both bound, which creates it if needed, and started. A
        // started service keeps running after onDestroy unbinds it. Later calls only re-sync the
        // UI with the already bound service.
        if (serviceIntent == null) {
            serviceIntent = new Intent(this, MusicService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            startService(serviceIntent);
        } else {
            bindPlayerListener();
        }
    }

    private void downloadLesson() {
        try {
            // If the lesson files are already present, only the download record is added to
            // preferences. With no external storage the user is told so. Otherwise the song and
            // folder name go to DownloadService. Any exception is only logged.
            if (SongManager.getInstance().isDownloadedData(song)) {
                showToast("Lesson is downloaded");
                AppPrefs.getInstance(getApplicationContext()).addDownload(song);
            } else if (!DownloadService.isExternalStorageAvailable()) {
                showToast("Storage is not available");
            } else {
                Intent intent = new Intent(PlayActivity.this, DownloadService.class);

                Bundle bundle = new Bundle();
                bundle.putSerializable("song", song);
                bundle.putString("FOLDER_PATH", SongManager.FOLDER_NAME);
                intent.putExtras(bundle);
                startService(intent);
                showToast("Downloading lesson");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // The cast only holds for MusicService's in-process LocalBinder.
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            MusicService.LocalBinder localBinder = (MusicService.LocalBinder) binder;
            musicService = localBinder.getService();
            Logger.logDebug("Service", "connected");
            // Syncs the screen with the service as soon as it becomes available.
            bindPlayerListener();
        }

        public void onServiceDisconnected(ComponentName className) {

        }
    };

    private void bindPlayerListener() {
        // Lessons are matched by URL. When the service already holds this lesson, its Song is
        // adopted and the UI refreshed without restarting playback. A different lesson, or none,
        // makes the service play this one.
        if (musicService.getSong() != null) {
            if (musicService.getSong().getUrlLesson().equals(song.getUrlLesson())) {
                song = musicService.getSong();
                updateUi();
            } else {
                playSong();
            }
        } else {
            playSong();
        }
        // The listener is installed after the song decision and updates the views from service
        // callbacks.
        musicService.setPlaybackListener(new MusicService.PlaybackListener() {
            @Override
            public void onPlaybackStarted() {
                playPauseImage.setImageResource(R.drawable.ic_action_pause);
                // Positions arrive in milliseconds and are shown in seconds, so 93500 ms gives 93.
                currentTimeText.setText(TimeFormatter.formatTime(musicService.getPosition() / 1000));
                progressSeekBar.setProgress(musicService.getPosition() / 1000);

            }

            @Override
            public void onPlaybackPaused() {
                playPauseImage.setImageResource(R.drawable.ic_action_play);

            }

            @Override
            public void onPlaybackStopped() {
                // Each view is null-checked before it is reset.
                if (playPauseImage != null) {
                    playPauseImage.setImageResource(R.drawable.ic_action_play);
                }
                if (totalTimeText != null) {
                    totalTimeText.setText("00:00");
                }
                if (currentTimeText != null) {
                    currentTimeText.setText("00:00");
                }
                if (progressSeekBar != null) {
                    progressSeekBar.setProgress(0);
                }

            }

            @Override
            public void onPlaybackError() {

            }

            @Override
            public void onPlaybackPrepared() {
                // On prepare, the duration sets the bar's range in seconds; for example, 245000 ms
                // gives a maximum of 245.
                totalTimeText.setText(TimeFormatter.formatTime(musicService.getDuration() / 1000));
                progressSeekBar.setMax(musicService.getDuration() / 1000);
                playPauseImage.setImageResource(R.drawable.ic_action_pause);

            }

            @Override
            public void onPlaybackReset() {
                progressSeekBar.setProgress(0);
                currentTimeText.setText("00:00");
                totalTimeText.setText("00:00");
            }
        });
    }

    private void playSong() {
        // The song must be set on the service before playSong starts it.
        musicService.setSong(song);
        musicService.playSong();
    }

    private ScheduledExecutorService executorService;

    public void startProgressUpdates() {
        // A single thread posts a message every 200 ms after a first 200 ms delay. progressHandler
        // then handles it on the main thread, where the view updates happen.
        executorService = Executors.newScheduledThreadPool(1);
        executorService.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                progressHandler.sendMessage(progressHandler.obtainMessage());
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Created during construction of the activity without a Looper argument, so it runs its
     * messages on the main thread's looper.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While not connected or not playing, the last shown values are left in place.
            if (musicService == null || !musicService.isPlaying()) {
                return;
            }
            currentTimeText.setText(TimeFormatter.formatTime(musicService.getPosition() / 1000));
            progressSeekBar.setProgress(musicService.getPosition() / 1000);
            // The secondary progress shows how much has buffered, in seconds.
            progressSeekBar.setSecondaryProgress(musicService.getBufferedDuration() / 1000);
        }
    };

    BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A STATUS of 0, which is also the result when the extra is missing, shows the ad
            // container again unless ads were purchased.
            int result = intent.getIntExtra("STATUS", 0);
            Logger.logInfo("Status network receiver", String.valueOf(result));
            if (result == 0 && !settings.isPurchasedAds()) {
                adsContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Copies the full playback state from the service. It is used when returning to a lesson that
     * is already loaded.
     */
    private void updateUi() {
        Logger.logInfo("MusicService", "Update State");
        totalTimeText.setText(TimeFormatter.formatTime(musicService.getDuration() / 1000));
        currentTimeText.setText(TimeFormatter.formatTime(musicService.getPosition() / 1000));
        if (musicService.isPlaying()) {
            playPauseImage.setImageResource(R.drawable.ic_action_pause);
        } else {
            playPauseImage.setImageResource(R.drawable.ic_action_play);
        }
        progressSeekBar.setMax(musicService.getDuration() / 1000);
        progressSeekBar.setProgress(musicService.getPosition() / 1000);
        progressSeekBar.setSecondaryProgress(musicService.getBufferedDuration() / 1000);
    }

    private void confirmDeleteFile() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.action_delete_file)
                .setMessage(R.string.prompt_delete_file)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The download record is removed only when the files were actually
                        // deleted; on failure a toast is shown and the record is kept.
                        if (SongManager.getInstance().deleteDownloadedSong(song)) {
                            settings.removeDownload(song);
                        } else {
                            showToast(getString(R.string.delete_file_error));
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onDestroy() {
        Logger.logInfo("Play Activity", "OnDestroy");
        super.onDestroy();
        unregisterReceiver(networkReceiver);
        // Stops the polling thread so it posts no further progress messages.
        executorService.shutdownNow();
        try {
            // unbindService throws when the connection is not bound, so the exception is caught
            // and logged.
            unbindService(serviceConnection);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showToast(String message) {
        Toast.makeText(PlayActivity.this, message, Toast.LENGTH_SHORT).show();
    }
}
