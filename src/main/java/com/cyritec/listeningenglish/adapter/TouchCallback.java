/*
 * Turns long-press drags up or down and swipes left or right on RecyclerView rows into
 * SelectionListener calls that carry adapter positions. Every row can be dragged and swiped, since
 * getMovementFlags returns the same flags for any holder.
 */
package com.cyritec.listeningenglish.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.cyritec.listeningenglish.callback.SelectionListener;

public class TouchCallback extends ItemTouchHelper.Callback {
    /**
     * Must not be null, since it is called without a check.
     */
    private final SelectionListener listener;

    public TouchCallback(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        listener.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper the move was accepted.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // The swipe direction is ignored, so both directions report the same removal.
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }
}
