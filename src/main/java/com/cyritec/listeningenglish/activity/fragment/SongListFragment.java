/*
 * Shows one full list of videos, fetched in a single request, cached as JSON in AppPrefs under the
 * fixed feature key 8 and refreshed by pull-to-refresh. On creation the cached list is shown when
 * present, otherwise the adapter is set to LOADING and loadVideos runs. Every successful fetch
 * replaces the list and rewrites the cache, and failures or empty answers put the adapter in
 * ERROR, whose retry action calls loadVideos again.
 */
package com.cyritec.listeningenglish.activity.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.adapter.VideoAdapter;
import com.cyritec.listeningenglish.item.Video;
import com.cyritec.listeningenglish.network.VideoRequest;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.view.ListSwipeRefreshLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SongListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private final String tag = getClass().getSimpleName();
    private ListSwipeRefreshLayout swipeRefresh;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private AppPrefs database;
    private Gson gson;
    private VideoRequest videoRequest;

    public static SongListFragment newInstance() {
        return new SongListFragment();
    }

    /**
     * The layout root must be a ListSwipeRefreshLayout for this cast; the same layout as the song
     * lists is reused.
     */
    @Override
    protected void setupViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_song);
        layoutManager = recyclerView.getLayoutManager();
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
     * Runs after setupViews, so recyclerView is set before setupAdapter attaches the adapter;
     * database must be assigned before the cache is read.
     */
    @Override
    protected void onAfterCreate() {
        super.onAfterCreate();

        videoRequest = new VideoRequest(getContext());
        gson = new GsonBuilder().disableHtmlEscaping().create();
        database = AppPrefs.getInstance(getContext());

        setupAdapter();

        String cachedJson = database.getFeature(8);

        // An empty string means nothing cached yet; the fetch result is then cached by showVideos.
        if (cachedJson.equalsIgnoreCase("")) {
            setLoadState(VideoAdapter.LoadState.LOADING);
            loadVideos();
        } else {
            // A cached list is treated as complete and is not fetched again until the user pulls
            // to refresh.
            setLoadState(VideoAdapter.LoadState.DONE_ALL);
            Type listType = new TypeToken<ArrayList<Video>>() {
            }.getType();
            ArrayList<Video> videos = gson.fromJson(cachedJson, listType);
            showVideos(videos);
        }
    }

    private void setupAdapter() {
        adapter = new VideoAdapter(getActivity(), new ArrayList<Video>());
        adapter.setRetryListener(new Runnable() {
            @Override
            public void run() {
                loadVideos();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Used for the first load, the retry action and pull-to-refresh alike, so the spinner is
     * stopped on every path and the success toast also appears after the first load.
     */
    public void loadVideos() {

        videoRequest.fetch(new Response.Listener<ArrayList<Video>>() {
            @Override
            public void onResponse(ArrayList<Video> response) {

                if (response.size() > 0) {
                    setLoadState(VideoAdapter.LoadState.DONE_ALL);
                    showVideos(response);
                    swipeRefresh.setRefreshing(false);
                    showToast("Update success");
                } else {
                    // An empty answer counts as an error here, so the retry action is offered
                    // instead of an empty list.
                    setLoadState(VideoAdapter.LoadState.ERROR);
                    swipeRefresh.setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                setLoadState(VideoAdapter.LoadState.ERROR);
            }
        });
    }

    /**
     * Replaces rather than appends, then saves the adapter's list under key 8.
     */
    private void showVideos(ArrayList<Video> videos) {
        adapter.setVideos(videos);
        adapter.notifyDataSetChanged();

        database.setFeature(8, gson.toJson(adapter.getVideos()));
    }

    @Override
    public void onRefresh() {
        loadVideos();
    }

    /**
     * Unlike the song list, this does not catch exceptions, so it may only be called after
     * setupAdapter.
     */
    public void setLoadState(VideoAdapter.LoadState state) {
        adapter.setState(state);
    }
}
