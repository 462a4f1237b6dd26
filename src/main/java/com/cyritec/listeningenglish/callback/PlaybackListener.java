package com.cyritec.listeningenglish.callback;

/**
 * Receives the playlist's edits: a row removed at a position, and a changed order.
 */
public interface PlaybackListener {
    void onItemRemoved(int position);
    void onOrderChanged();
}
