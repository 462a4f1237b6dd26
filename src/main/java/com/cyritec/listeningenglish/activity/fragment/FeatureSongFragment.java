/*
 * Shows a paged list of songs for one feature id, with optional native ads passed to SongAdapter,
 * and keeps the loaded list cached as JSON in AppPrefs under that id. onAfterCreate builds the
 * request, adapter and scroll listener, then either restores the cached list or fetches the first
 * page. Scrolling near the end calls loadNextPage with the last song's time as offset, while
 * pull-to-refresh calls loadNewest, which replaces the whole list. The adapter's load state is the
 * shared flag that gates paging: a page is requested from the scroll listener only in DONE_CHUNK,
 * and LOADING is set before each page fetch so scroll events cannot start a second one.
 */
package com.cyritec.listeningenglish.activity.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.adapter.SongAdapter;
import com.cyritec.listeningenglish.item.Song;
import com.cyritec.listeningenglish.network.SongRequest;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.Logger;
import com.cyritec.listeningenglish.view.ListSwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class FeatureSongFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String tag = getClass().getSimpleName();

    private ListSwipeRefreshLayout swipeRefresh;
    /**
     * Largest item count seen while a page load was in progress; it is only updated in onScrolled.
     */
    private int loadedCount = 0;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SongRequest pagedRequest;

    private SongAdapter adapter;
    /**
     * Number of extra items below the visible window that still triggers the next page; see the
     * check in onScrolled.
     */
    private int prefetchThreshold = 2;
    private AppPrefs database;
    private Gson gson;
    /**
     * Read from the "feature_id" argument; -1 selects the all-features adapter mode, and the value
     * also keys the JSON cache.
     */
    private int featureId;

    /**
     * Passes the id through the arguments bundle so it is still there when the system recreates
     * the fragment.
     */
    public static FeatureSongFragment newInstance(int featureId) {
        FeatureSongFragment fragment = new FeatureSongFragment();
        Bundle args = new Bundle();
        args.putInt("feature_id", featureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_song);
        layoutManager = recyclerView.getLayoutManager();
        // The layout's root view itself must be a ListSwipeRefreshLayout, otherwise this cast
        // throws.
        swipeRefresh = (ListSwipeRefreshLayout) view;
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.holo_blue_bright, R.color.holo_green_light,
                R.color.holo_blue_dark, R.color.holo_orange_light);
        swipeRefresh.setRecyclerView(recyclerView);

        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(2);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list_song;
    }

    /**
     * Attaches the adapter, so setupAdapter must run first, then registers the paging listener.
     */
    private void setupScrollListener() {
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleCount = recyclerView.getChildCount();
                totalCount = layoutManager.getItemCount();
                if (layoutManager instanceof LinearLayoutManager) {
                    firstVisible = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                } else {
                    firstVisible = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }

                if (adapter.getState() == SongAdapter.SongLoadState.LOADING && totalCount > loadedCount) {
                    loadedCount = totalCount;
                }

                // Loads more when the items not on screen are at most firstVisible plus the
                // threshold. Example: 20 items, 6 visible, first visible at 12: 20 - 6 = 14 and 12
                // + 2 = 14, so the next page is requested.
                if (adapter.getState() == SongAdapter.SongLoadState.DONE_CHUNK && (totalCount - visibleCount) <= (firstVisible + prefetchThreshold)) {
                    Logger.logDebug(tag, "End has been reached-> load new data");

                    if (getLoadState() == SongAdapter.SongLoadState.DONE_CHUNK) {
                        Logger.logDebug(tag, "Bind when scroll");
                        loadNextPage();
                    }
                }
            }
        });
    }

    /**
     * Written by onScrolled on each scroll event and only read there.
     */
    int visibleCount;
    int totalCount;
    int firstVisible;

    /**
     * Runs at the end of every onActivityCreated, after setupViews, so the views already exist;
     * database must be set before setupAdapter, which reads ad settings from it.
     */
    @Override
    protected void onAfterCreate() {
        if (getArguments() != null) {
            featureId = getArguments().getInt("feature_id");
        }

        pagedRequest = new SongRequest(getContext(), featureId, 10, "", 0, "");
        gson = new GsonBuilder().disableHtmlEscaping().create();
        database = AppPrefs.getInstance(getContext());

        setupAdapter();
        setupScrollListener();

        String cachedJson = database.getFeature(featureId);

        // An empty cache means nothing was loaded for this id yet, so the first page is fetched;
        // otherwise the cached list is shown and the state is set to DONE_CHUNK so scrolling to
        // the end fetches further pages.
        if (cachedJson.equalsIgnoreCase("")) {

            setLoadState(SongAdapter.SongLoadState.HAVE_NOT_LOAD);
            if (getLoadState() == SongAdapter.SongLoadState.HAVE_NOT_LOAD || getLoadState() == SongAdapter.SongLoadState.LOADING) {
                Logger.logDebug(tag, "Bind when haven't loaded or resume loading");
                loadNextPage();
            }
        } else {
            // The TypeToken keeps the generic element type so Gson builds Song objects rather than
            // maps.
            Type listType = new TypeToken<ArrayList<Song>>() {
            }.getType();
            ArrayList<Song> songs = gson.fromJson(cachedJson, listType);
            showSongs(songs);
            setLoadState(SongAdapter.SongLoadState.DONE_CHUNK);
        }
    }

    private void setupAdapter() {
        // Songs for all features use a different adapter mode; ad spacing and starting position
        // come from saved preferences.
        boolean isAllFeatures = featureId == -1;
        adapter = new SongAdapter(getActivity(), new ArrayList<Song>(), isAllFeatures, database.getAdsDistanceInList(), database.getAdsInListStart());
        adapter.setRetryListener(new Runnable() {
            @Override
            public void run() {
                Logger.logDebug(tag, "Bind when retry");
                loadNextPage();
            }
        });

        // Native ads are requested only when the ad-removal purchase is not recorded.
        if (!database.isPurchasedAds()) {
            loadNativeAd(database.getFacebookAdsNative());
        }
    }

    private void loadNativeAd(String placementId) {
        Logger.logInfo(tag, "Load ads native with id : " + placementId);

        // Asks the manager for up to 8 ads; the adapter receives it only after they load, so the
        // list first renders without ads and an error leaves it that way.
        final NativeAdsManager nativeAdsManager = new NativeAdsManager(getContext(), placementId, 8);
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                adapter.setNativeAdsManager(nativeAdsManager);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onAdError(AdError adError) {
                Logger.logError("ListSongFragment", "Failed to loads ads");
            }
        });

        // Initiate a request to load an ad.
        nativeAdsManager.loadAds();
    }

    /**
     * Requests the next page in type 0, using the last song's time as the offset; with no songs
     * yet the offset from construction stays. Setting LOADING before the fetch stops onScrolled
     * from issuing another request until the response arrives.
     */
    private void loadNextPage() {
        pagedRequest.setType(0);
        if (adapter.getLastSong() != null) {
            pagedRequest.setTimeOffset(adapter.getLastSong().getTime());
        }
        setLoadState(SongAdapter.SongLoadState.LOADING);

        pagedRequest.fetch(new Response.Listener<ArrayList<Song>>() {
            @Override
            public void onResponse(ArrayList<Song> response) {
                // A page shorter than the request limit means there is no more, so paging stops
                // with DONE_ALL. Example: limit 10 and 7 songs returned gives DONE_ALL, while 10
                // returned gives DONE_CHUNK.
                if (response.size() > 0) {
                    // Check for maximun
                    if (response.size() < pagedRequest.getLimit()) {
                        // Set state done all
                        setLoadState(SongAdapter.SongLoadState.DONE_ALL);
                    } else {
                        setLoadState(SongAdapter.SongLoadState.DONE_CHUNK);
                    }

                    showSongs(response);
                } else {
                    // Set state for done all data
                    setLoadState(SongAdapter.SongLoadState.DONE_ALL);
                }

                // Check for all data load completed without data
                if (adapter.getState() == SongAdapter.SongLoadState.DONE_CHUNK || adapter.getState() == SongAdapter.SongLoadState.DONE_ALL) {
                    // If the adapter still holds no songs after a finished load, the state
                    // switches to DONE_ALL_NO_DATA.
                    if (adapter.getSongs().size() == 0) {
                        setLoadState(SongAdapter.SongLoadState.DONE_ALL_NO_DATA);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ERROR leaves paging stopped until the adapter's retry action calls loadNextPage
                // again.
                setLoadState(SongAdapter.SongLoadState.ERROR);
            }
        });
    }

    /**
     * Appends to the list and rewrites the whole accumulated list into the cache, so the cache
     * grows with each page.
     */
    private void showSongs(ArrayList<Song> songs) {
        Logger.logInfo(tag, "Size data = " + songs.size());

        adapter.appendSongs(songs);
        adapter.notifyDataSetChanged();

        database.setFeature(featureId, gson.toJson(adapter.getSongs()));
    }

    /**
     * Fetches in type 1 with an empty time offset and replaces the list on success; it does not
     * set LOADING. An empty answer keeps the current list and only marks DONE_ALL_NO_DATA when the
     * adapter has no items. Both paths stop the refresh spinner.
     */
    private void loadNewest() {
        pagedRequest.setType(1);
        pagedRequest.setTimeOffset("");

        pagedRequest.fetch(new Response.Listener<ArrayList<Song>>() {
            @Override
            public void onResponse(ArrayList<Song> response) {
                if (response.size() > 0) {
                    replaceSongs(response);
                    setLoadState(SongAdapter.SongLoadState.DONE_CHUNK);
                } else {
                    if (adapter.getItemCount() == 0) {
                        setLoadState(SongAdapter.SongLoadState.DONE_ALL_NO_DATA);
                    }
                }

                swipeRefresh.setRefreshing(false);
                showToast("Update success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                showToast("Failed to connect to server");
            }
        });
    }

    /**
     * Replaces the list and overwrites the cache with just the new songs.
     */
    private void replaceSongs(ArrayList<Song> songs) {
        adapter.setSongs(songs);
        adapter.notifyDataSetChanged();

        database.setFeature(featureId, gson.toJson(adapter.getSongs()));
    }

    /**
     * Any exception from the adapter, including a call before the adapter exists, is printed and
     * ignored.
     */
    public void setLoadState(SongAdapter.SongLoadState state) {
        try {
            adapter.setState(state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SongAdapter.SongLoadState getLoadState() {
        return adapter.getState();
    }

    @Override
    public void onRefresh() {
        loadNewest();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows from the adapter's current data each time the fragment returns to the
        // foreground.
        adapter.notifyDataSetChanged();
    }
}
