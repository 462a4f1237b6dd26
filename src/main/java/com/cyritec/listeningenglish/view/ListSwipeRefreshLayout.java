/*
 * A SwipeRefreshLayout that, once given a RecyclerView, asks that list, not its own direct child,
 * whether content can still scroll up.
 */
package com.cyritec.listeningenglish.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Pull-to-refresh that starts only while its list is scrolled to the top.
 */
public class ListSwipeRefreshLayout extends SwipeRefreshLayout {
    private RecyclerView recyclerView;

    public ListSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public boolean canChildScrollUp() {
        // canScrollVertically(-1) is true while rows remain above, and a true answer blocks the
        // refresh gesture. Before setRecyclerView, the default child check applies.
        return recyclerView != null ? recyclerView.canScrollVertically(-1) : super.canChildScrollUp();
    }
}
