/*
 * Lists songs in a RecyclerView, with native ad rows mixed in at a fixed interval and a last
 * footer row that follows the load state. getItemCount, getItemViewType and onBindViewHolder each
 * work out where the ads sit from adStartOffset and adInterval. Ad rows appear only after
 * setNativeAdsManager has supplied a manager. setState changes the footer and redraws the whole
 * list, while setSongs and appendSongs change the data without notifying. Tapping a song opens
 * PlayActivity with that song, and the retry button on the error footer runs the runnable from
 * setRetryListener.
 */
package com.cyritec.listeningenglish.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.PlayActivity;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.programs.ProgramNames;
import com.cyritec.listeningenglish.utils.BitmapCache;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.utils.TimeFormatter;

import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, each row's time text starts with the program name for the song's feature id.
     */
    private boolean showProgramNames = false;

    /**
     * Only LOADING, ERROR and DONE_ALL_NO_DATA add a footer row, while the other states show just
     * songs and ads.
     */
    public enum SongLoadState {HAVE_NOT_LOAD, LOADING, DONE_CHUNK, DONE_ALL, DONE_ALL_NO_DATA, ERROR}

    protected ArrayList<Song> songs;
    protected Activity activity;
    /**
     * Starts at LOADING, so a new adapter shows the loading footer until setState is called.
     */
    private SongLoadState state = SongLoadState.LOADING;
    private Runnable retryListener;

    private NativeAdsManager nativeAdsManager;

    /**
     * An adInterval of 0 turns off ad rows in counting, typing and binding, whatever manager is
     * set, and adStartOffset is the first row position that may hold an ad.
     */
    private int adInterval, adStartOffset;

    public SongAdapter(Activity activity, ArrayList<Song> songs, boolean showProgramNames, int adInterval, int adStartOffset) {
        this.activity = activity;
        this.songs = songs;
        this.showProgramNames = showProgramNames;
        this.adInterval = adInterval;
        this.adStartOffset = adStartOffset;
    }

    /**
     * Builds one holder per view type from getItemViewType: 0 is the loading footer, 1 the error
     * footer with its retry button, 2 the no-data footer, 5 an ad row, 3 the first song row with
     * its own layout, and any other value a regular song row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        SongViewHolder songHolder;
        RecyclerView.ViewHolder holder = null;
        SongErrorViewHolder errorHolder;
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view_error_load, parent, false);
            errorHolder = new SongErrorViewHolder(v);
            errorHolder.retryButton = (Button) v.findViewById(R.id.btn_retry);
            errorHolder.message = (TextView) v.findViewById(R.id.txt_msg_connect);
            holder = errorHolder;
        } else if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view, parent, false);
            holder = new SongFooterViewHolder(v);
        } else if (viewType == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_view_nodata, parent, false);
            holder = new SongEmptyViewHolder(v);
        } else if (viewType == 5) {
            v = LayoutInflater.from(activity).inflate(R.layout.ads_native, parent,
                    false);
            holder = new AdViewHolder(v);
        } else {
            if (viewType == 3) {
                v = LayoutInflater.from(activity).inflate(R.layout.item_list_song_first, parent,
                        false);
            } else {
                v = LayoutInflater.from(activity).inflate(R.layout.item_list_song, parent,
                        false);
            }
            songHolder = new SongViewHolder(v);
            // The song row views are looked up once here, so binding only has to set their
            // content.
            songHolder.container = v.findViewById(R.id.layout_holder);
            songHolder.image = (NetworkImageView) v.findViewById(R.id.img_title);
            songHolder.title = (TextView) v.findViewById(R.id.txt_title);
            songHolder.desc = (TextView) v.findViewById(R.id.txt_desc);
            songHolder.time = (TextView) v.findViewById(R.id.txt_time);
            songHolder.complete = (TextView) v.findViewById(R.id.txt_complete);
            holder = songHolder;
        }
        return holder;
    }

    /**
     * Dispatches on the holder class, not the view type, so the loading and no-data footers need
     * no binding, and ad rows are bound only while a manager is set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SongViewHolder) {
            // With offset 2 and interval 5, position 4 becomes 4 - ((4 - 2) / 5 + 1) = 3, and
            // positions below 2 are used as they are.
            if (!isNoAd()) {
                // skip the ad rows placed before this position
                position -= (adInterval == 0 ? 0 : (position < adStartOffset ? 0 : (position - adStartOffset) / adInterval + 1));
            }
            // When the mapped index falls past the end of songs, binding stops here and no song
            // data is set.
            if (position >= songs.size()) {
                return;
            }

            final Song song = songs.get(position);
            SongViewHolder songHolder = (SongViewHolder) holder;
            // Only the first entry of the song's title array is shown.
            songHolder.title.setText(song.getTitle()[0]);
            songHolder.desc.setText(song.getDesc());
            String time = TimeFormatter.format(song.getTime());
            // Visibility is set in both branches because holders are reused, and a mark left from
            // an earlier song would otherwise stay.
            if (AppPrefs.getInstance(activity).isWatched(song.getUrlLesson())) {
                songHolder.complete.setVisibility(View.VISIBLE);
            } else {
                songHolder.complete.setVisibility(View.GONE);
            }
            // A feature id that is not a number is printed and left at 0, and that 0 still goes to
            // ProgramNames when names are shown.
            int feature = 0;
            try {
                feature = Integer.parseInt(song.getFeatureId());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (showProgramNames) {
                // The text becomes the program name, a slash, then the formatted time.
                time = ProgramNames.getProgramName(feature) + "/" + time;
            }
            songHolder.time.setText(time);
            songHolder.image.setImageUrl(song.getUrlImage(),
                    BitmapCache.getImageLoader(activity.getApplicationContext()));
            // The song is captured as final, so each row opens PlayActivity with its own song
            // under the extra key "song_play".
            songHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PlayActivity.class);
                    intent.putExtra("song_play", song);
                    activity.startActivity(intent);
                }
            });
        } else if (holder instanceof SongErrorViewHolder) {
            SongErrorViewHolder errorHolder = (SongErrorViewHolder) holder;
            // The listener field is read at click time, so setRetryListener can be called after
            // binding.
            errorHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (retryListener != null) {
                        retryListener.run();
                    }
                }
            });
        } else if (holder instanceof AdViewHolder && nativeAdsManager != null) {
            AdViewHolder adHolder = (AdViewHolder) holder;

            // Each bind takes the manager's next ad, so a row can show a different ad after it is
            // bound again.
            NativeAd ad = nativeAdsManager.nextNativeAd();

            adHolder.adAction.setText(ad.getAdCallToAction());
            adHolder.adAction.setVisibility(View.VISIBLE);
            adHolder.adTitle.setText(ad.getAdTitle());
            adHolder.adBody.setText(ad.getAdBody());

            // The default image is set first, so header_bg shows when the cover image or its URL
            // is missing, and any exception from these calls is printed while the rest of the ad
            // stays bound.
            try {
                adHolder.adMedia.setDefaultImageResId(R.drawable.header_bg);
                NativeAd.Image bgMedia = ad.getAdCoverImage();
                adHolder.adMedia.setImageUrl(bgMedia.getUrl(), BitmapCache.getImageLoader(activity));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The whole row is registered as the ad's view for clicks and impressions.
            ad.registerViewForInteraction(adHolder.container);
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so edits to it change the rows after the next
     * notify.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    @Override
    public int getItemCount() {
        int baseCount = songs.size();
        // Ad rows are counted only when a manager is set and adInterval is not 0, and a list
        // shorter than adStartOffset gets no ads.
        if (!isNoAd() && adInterval != 0) {
            // Counts ad slots at offset, offset+interval and so on, each ad followed by
            // interval-1 songs. For example, 10 songs with offset 2 and interval 5 gives
            // (10-2)/4+1 = 3 ads, so 13 rows.
            if (baseCount >= adStartOffset) {
                baseCount += (baseCount - adStartOffset) / (adInterval - 1) + 1;
            }
        }
        // The footer follows the songs and their ad rows.
        if (hasFooter()) {
            // For example, 10 songs with a loading footer and no ads give 11 rows, the last being
            // the footer.
            return baseCount + 1;
        }
        return baseCount;
    }

    public Song getLastSong() {
        // Returns null when the list is empty.
        return songs.size() > 0 ? songs.get(songs.size() - 1) : null;
    }

    public SongLoadState getState() {
        return state;
    }

    /**
     * Replaces the list reference without notifying, so the rows update on the next notify, such
     * as the one in setState.
     */
    public void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    /**
     * Every state change calls notifyDataSetChanged, because the footer row may appear, disappear
     * or change type, which changes the item count and the last row.
     */
    public void setState(SongLoadState state) {
        Logger.logDebug("BUG_TOP", "SET STATUS: " + state);
        this.state = state;
        notifyDataSetChanged();
    }

    public void appendSongs(ArrayList<Song> songs) {
        // Adds into the current list in place, so the list passed to the constructor or setSongs
        // grows too, and no notify is sent.
        for (Song s : songs) {
            this.songs.add(s);
        }
    }

    public void setRetryListener(Runnable retryListener) {
        this.retryListener = retryListener;
    }

    /**
     * The footer test runs first, so with an empty list and a footer, position 0 is the footer and
     * not the first-song type 3. Position 0 is never an ad, even when adStartOffset is 0. With
     * offset 2 and interval 5, positions 2, 7 and 12 are ad rows of type 5.
     */
    @Override
    public int getItemViewType(int position) {
        if (isFooterPosition(position)) {
            if (state == SongLoadState.ERROR) {
                return 1;
            } else if (state == SongLoadState.DONE_ALL_NO_DATA) {
                return 2;
            }
            return 0;
        }

        if (position == 0) {
            return 3;
        } else {
            if (!isNoAd() && adInterval > 0 && position >= adStartOffset && (position - adStartOffset) % adInterval == 0) {
                return 5;
            }
        }
        return 4;
    }

    /**
     * Ads are on exactly when a NativeAdsManager has been set.
     */
    private boolean isNoAd() {
        return nativeAdsManager == null;
    }

    private boolean isFooterPosition(int position) {
        // The footer is the last row, and only in the states that add it.
        return hasFooter() && position == getItemCount() - 1;
    }

    private boolean hasFooter() {
        return state == SongLoadState.LOADING || state == SongLoadState.ERROR || state == SongLoadState.DONE_ALL_NO_DATA;
    }

    /**
     * The count, view types and binding read this field on every call, so a change shows on the
     * next notify.
     */
    public void setNativeAdsManager(NativeAdsManager nativeAdsManager) {
        this.nativeAdsManager = nativeAdsManager;
    }

    /**
     * Holds the song row views, which onCreateViewHolder fills in rather than this constructor.
     */
    private class SongViewHolder extends RecyclerView.ViewHolder {
        public View container;
        public NetworkImageView image;
        public TextView title;
        public TextView desc;
        public TextView time;
        public TextView complete;

        public SongViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class SongErrorViewHolder extends RecyclerView.ViewHolder {
        public Button retryButton;
        public TextView message;

        public SongErrorViewHolder(View itemView) {
            super(itemView);
        }
    }

    class SongFooterViewHolder extends RecyclerView.ViewHolder {
        SongFooterViewHolder(View v) {
            super(v);
        }
    }

    class SongEmptyViewHolder extends RecyclerView.ViewHolder {
        SongEmptyViewHolder(View v) {
            super(v);
        }
    }

    /**
     * The whole inflated row serves as the container registered with the ad.
     */
    private class AdViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView adTitle;
        TextView adBody;
        NetworkImageView adMedia;
        Button adAction;

        public AdViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            adTitle = (TextView) itemView.findViewById(R.id.native_ad_title);
            adBody = (TextView) itemView.findViewById(R.id.native_ad_body);
            adMedia = (NetworkImageView) itemView.findViewById(R.id.native_ad_media);
            adAction = (Button) itemView.findViewById(R.id.native_ad_call_to_action);
        }
    }
}
