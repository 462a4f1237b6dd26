/*
 * Lists either the bookmarked playlist or the downloaded lessons, selected by the "mode" argument,
 * and lets the user reorder and remove them by touch. The list is reloaded from AppPrefs on every
 * onResume, and in download mode songs whose data SongManager no longer finds are dropped from
 * both the list and the saved downloads. Reorders and removals are written back to AppPrefs
 * through the adapter's PlaybackListener, so the saved order matches what is shown.
 */
package com.cyritec.listeningenglish.activity.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.adapter.SortableSongAdapter;
import com.cyritec.listeningenglish.adapter.TouchCallback;
import com.cyritec.listeningenglish.callback.PlaybackListener;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.item.SongManager;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.Logger;

import java.util.ArrayList;

public class PlaylistFragment extends BaseFragment {

    private final String tag = getClass().getSimpleName();

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SortableSongAdapter adapter;
    private AppPrefs database;
    /**
     * Mode values passed to newInstance; a missing argument leaves mode at 0, the download mode.
     */
    public static int MODE_DOWNLOAD = 0;
    public static int MODE_PLAYLIST = 1;
    private int mode;
    private TextView emptyText;
    private View guideLayout;
    private ImageView readImage;

    public static PlaylistFragment newInstance(int mode) {
        PlaylistFragment fragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_song);
        layoutManager = recyclerView.getLayoutManager();
        emptyText = (TextView) view.findViewById(R.id.txt_no_lesson);
        guideLayout = view.findViewById(R.id.layout_guide);
        readImage = (ImageView) view.findViewById(R.id.img_read);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_playlist;
    }

    /**
     * Runs after setupViews in onActivityCreated, so the views found there are already set; songs
     * are not loaded here but in onResume.
     */
    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
        }
        adapter = new SortableSongAdapter(getActivity(), new ArrayList<Song>(), true);
        database = AppPrefs.getInstance(getContext());
        recyclerView.setAdapter(adapter);
        // The whole list is local, so the adapter starts in DONE_ALL and never pages.
        adapter.setState(SongAdapter.SongLoadState.DONE_ALL);


        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(2);
        }

        // TouchCallback drives drag and swipe on the adapter, which reports the outcomes through
        // the listener set below.
        TouchCallback callback = new TouchCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.setListener(new PlaybackListener() {

            @Override
            public void onOrderChanged() {
                if(mode == MODE_PLAYLIST){
                    database.saveBookmarks(adapter.getSongs());
                }else{
                    database.saveDownloads(adapter.getSongs());
                }
            }

            @Override
            public void onItemRemoved(int position) {
                // The bounds check skips positions past the end; the saved entry and, in download
                // mode, the downloaded data are removed before the song leaves the adapter's list.
                ArrayList<Song> songs = adapter.getSongs();

                if (songs.size() > position) {
                    Song removedSong = songs.get(position);

                    if (mode == MODE_PLAYLIST) {
                        database.removeBookmark(removedSong);
                        showToast("Removed lesson from our playlist");
                    } else {
                        database.removeDownload(removedSong);
                        SongManager.getInstance().deleteDownloadedSong(removedSong);
                        showToast("Deleted lesson success");
                    }

                    songs.remove(position);
                }
            }
        });

        // Tapping the image only hides the guide overlay.
        readImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the saved songs or, when there are none, hides the list and the guide and shows an
     * empty message for the current mode.
     */
    private void loadSongs() {
        if (mode == MODE_PLAYLIST) {
            ArrayList<Song> songs = database.getBookmarks();

            if (songs.size() > 0) {
                showSongs(songs);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("There is no lesson in your playlist");
                guideLayout.setVisibility(View.GONE);
            }

        } else {
            ArrayList<Song> songs = database.getDownloads();

            // Example: three saved downloads with one no longer on the device show two lessons,
            // and the missing one is also removed from AppPrefs.
            ArrayList<Song> filter = new ArrayList<>();
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                // Logs the first entry of each song's title array.
                Logger.logInfo("Check lesson", song.getTitle()[0]);

                if(SongManager.getInstance().isDownloadedData(song)){
                    filter.add(song);
                }else{
                    AppPrefs.getInstance(getContext()).removeDownload(song);
                }
            }

            if (filter.size() > 0) {
                showSongs(filter);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("There is no lesson in your download");
                guideLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces the adapter's list and shows it; the guide overlay appears only the first time,
     * because the flag is cleared as soon as it is shown.
     */
    private void showSongs(ArrayList<Song> songs) {
        adapter.setSongs(songs);
        adapter.notifyDataSetChanged();
        recyclerView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        if(database.isGuidePlaylist()){
            guideLayout.setVisibility(View.VISIBLE);
            database.setGuidePlaylist(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSongs();
    }
}
