/*
 * Song list adapter without ad rows that lets the user reorder songs by dragging and remove them
 * by swiping, driven through SelectionListener calls such as those from TouchCallback. Order
 * changes and removals are reported to an optional PlaybackListener.
 */
package com.cyritec.listeningenglish.adapter;

import android.app.Activity;

import com.cyritec.listeningenglish.callback.PlaybackListener;
import com.cyritec.listeningenglish.callback.SelectionListener;
import com.cyritec.listeningenglish.item.Song;

import java.util.ArrayList;
import java.util.Collections;

public class SortableSongAdapter extends SongAdapter implements SelectionListener {
    private PlaybackListener listener;

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    public SortableSongAdapter(Activity activity, ArrayList<Song> songs, boolean showProgramNames) {
        // An interval of 0 turns off ad rows, so adapter positions equal song indexes.
        super(activity, songs, showProgramNames, 0, 0);
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // Adjacent swaps move one song and shift the songs between by one place. A move from 1 to
        // 3 swaps 1 with 2, then 2 with 3, so the song at 1 ends at 3 and the songs at 2 and 3
        // move up to 1 and 2.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(songs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(songs, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
        if (listener != null) listener.onOrderChanged();
    }

    @Override
    public void onItemSwiped(int position) {
        // The song list is not changed here, and the listener gets the index before the view is
        // told the row is gone.
        if (listener != null) listener.onItemRemoved(position);
        notifyItemRemoved(position);
    }
}
