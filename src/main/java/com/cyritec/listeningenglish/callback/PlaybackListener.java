package com.cyritec.listeningenglish.callback;

/**
 * Receives playback progress updates and the end of playback.
 */
public interface PlaybackListener {
    void onProgress(int progress);
    void onFinished();
}
