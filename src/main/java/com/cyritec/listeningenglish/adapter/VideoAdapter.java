/*
 * Lists videos in a RecyclerView, followed by a footer row whose look follows the load state.
 * getItemCount adds the footer in LOADING, ERROR and DONE_ALL_NO_DATA, getItemViewType treats
 * position videos.size() as the footer and picks its type from the state, and onBindViewHolder
 * fills the video rows and sets up the retry button. Tapping a video opens PlayVideoActivity with
 * that video, and setState swaps the footer and redraws the list. There are no ad rows, so adapter
 * positions are the list indexes.
 */
package com.cyritec.listeningenglish.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.PlayVideoActivity;
import com.cyritec.listeningenglish.item.Video;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.BitmapCache;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.TimeFormatter;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Only LOADING, ERROR and DONE_ALL_NO_DATA add a footer row in getItemCount.
     */
    public enum LoadState {HAVE_NOT_LOAD, LOADING, DONE_CHUNK, DONE_ALL, DONE_ALL_NO_DATA, ERROR}

    private ArrayList<Video> videos;
    /**
     * Starts at LOADING, so the loading footer shows until setState is called.
     */
    private LoadState state = LoadState.LOADING;
    private Runnable retryListener;

    private Activity activity;

    public VideoAdapter(Activity activity, ArrayList<Video> videos) {
        this.activity = activity;
        this.videos = videos;
    }

    /**
     * View types are 0 for the loading footer, 1 for the error footer, 2 for the no-data footer, 3
     * for the first video row with the first-item layout, and any other value for a regular row,
     * and the video rows reuse the song list layouts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        VideoViewHolder videoHolder;
        RecyclerView.ViewHolder holder = null;
        VideoErrorViewHolder errorHolder;
        // Video rows are inflated with the application context and footers with the parent's
        // context.
        Context applicationContext = activity.getApplicationContext();
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view_error_load, parent, false);
            errorHolder = new VideoErrorViewHolder(v);
            errorHolder.retryButton = (Button) v.findViewById(R.id.btn_retry);
            errorHolder.message = (TextView) v.findViewById(R.id.txt_msg_connect);
            holder = errorHolder;
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            holder = new VideoFooterViewHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view_nodata, parent, false);
            holder = new VideoEmptyViewHolder(v);
        } else {
            if (viewType == 3) {
                v = LayoutInflater.from(applicationContext).inflate(R.layout.item_list_song_first, parent,
                        false);
            } else {
                v = LayoutInflater.from(applicationContext).inflate(R.layout.item_list_song, parent,
                        false);
            }
            videoHolder = new VideoViewHolder(v);
            videoHolder.layout = v.findViewById(R.id.layout_holder);
            videoHolder.image = (NetworkImageView) v.findViewById(R.id.img_title);
            videoHolder.title = (TextView) v.findViewById(R.id.txt_title);
            videoHolder.desc = (TextView) v.findViewById(R.id.txt_desc);
            videoHolder.time = (TextView) v.findViewById(R.id.txt_time);
            videoHolder.complete = (TextView) v.findViewById(R.id.txt_complete);
            holder = videoHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            // The position is used directly as the list index, which works because the only extra
            // row is the footer after the last video.
            final Video video = videos.get(position);
            VideoViewHolder videoHolder = (VideoViewHolder) holder;
            videoHolder.title.setText(video.getTitle());
            videoHolder.desc.setText(video.getDesc());
            String time = TimeFormatter.format(video.getTime());
            // Set in both branches because rows are reused, and a mark left from an earlier video
            // would otherwise stay.
            if (AppPrefs.getInstance(activity).isWatched(video.getUrlLesson())) {
                videoHolder.complete.setVisibility(View.VISIBLE);
            } else {
                videoHolder.complete.setVisibility(View.GONE);
            }
            videoHolder.time.setText(time);
            videoHolder.image.setImageUrl(video.getUrlImage(),
                    BitmapCache.getImageLoader(activity.getApplicationContext()));
            // The video is captured as final, so each row opens PlayVideoActivity with its own
            // video under the extra key "video_play".
            videoHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PlayVideoActivity.class);
                    intent.putExtra("video_play", video);
                    activity.startActivity(intent);
                }
            });
        } else if (holder instanceof VideoErrorViewHolder) {
            VideoErrorViewHolder errorHolder = (VideoErrorViewHolder) holder;
            // The retry runs whatever retryListener holds at click time.
            errorHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (retryListener != null) {
                        retryListener.run();
                    }
                }
            });
        }
    }

    /**
     * Returns the list the adapter reads, not a copy.
     */
    public ArrayList<Video> getVideos() {
        return videos;
    }

    @Override
    public int getItemCount() {
        int baseCount = videos.size();
        // For example, 10 videos while LOADING give 11 rows with the footer at position 10, while
        // DONE_CHUNK or DONE_ALL give 10.
        if (state == LoadState.LOADING || state == LoadState.ERROR || state == LoadState.DONE_ALL_NO_DATA) {
            return baseCount + 1;
        }
        return baseCount;
    }

    /**
     * Replaces the list reference without notifying.
     */
    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    public void setRetryListener(Runnable retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * Notifies the whole list because the footer row may be added, removed or change type.
     */
    public void setState(LoadState state) {
        Logger.logDebug("BUG_TOP", "SET STATUS: " + state);
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list, position 0 equals videos.size(), so the footer wins over the
        // first-row type.
        if (isFooterPosition(position)) {
            if (state == LoadState.ERROR) {
                return 1;
            } else if (state == LoadState.DONE_ALL_NO_DATA) {
                return 2;
            }
            return 0;
        }

        if (position == 0) {
            return 3;
        }

        return 4;
    }

    /**
     * Position videos.size() only exists when getItemCount has added a footer, so checking the
     * position alone is enough.
     */
    private boolean isFooterPosition(int position) {
        return position == videos.size();
    }

    /**
     * onCreateViewHolder fills in these fields rather than this constructor.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public NetworkImageView image;
        public TextView title;
        public TextView desc;
        public TextView time;
        public TextView complete;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class VideoErrorViewHolder extends RecyclerView.ViewHolder {
        public Button retryButton;
        public TextView message;

        public VideoErrorViewHolder(View itemView) {
            super(itemView);
        }
    }

    class VideoFooterViewHolder extends RecyclerView.ViewHolder {
        VideoFooterViewHolder(View v) {
            super(v);
        }
    }

    class VideoEmptyViewHolder extends RecyclerView.ViewHolder {
        VideoEmptyViewHolder(View v) {
            super(v);
        }
    }
}
