/*
 * Adapts the transcript's JavaScript bridge to the listener that the dictionary page uses. attach
 * installs the inner bridge on the WebView and wraps it. setListener forwards each of the inner
 * bridge's three callbacks to the matching outer method. No state is kept beyond the wrapped
 * bridge.
 */
package com.cyritec.listeningenglish.utils.selection;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Selection bridge of the dictionary page; the same page script as the transcript's, reported
 * through this listener, where a cleared selection is an ended one.
 */
public class WebViewBridge {
    private final com.cyritec.listeningenglish.utils.webview.WebViewBridge bridge;

    public interface WebViewListener {
        void onSelectionStarted();

        void onSelectionEnded();

        void onWordSelected(String word);
    }

    private WebViewBridge(com.cyritec.listeningenglish.utils.webview.WebViewBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * The constructor is private, so attach is the only way to get an instance; create enables
     * JavaScript and registers the interface on the view.
     */
    public static WebViewBridge attach(Activity activity, WebView webView) {
        return new WebViewBridge(com.cyritec.listeningenglish.utils.webview.WebViewBridge.create(activity, webView));
    }

    /**
     * Each call replaces the inner bridge's listener. Forwarded calls run on the thread the inner
     * bridge is called on, with no switch to the main thread, and blank words are already dropped
     * there.
     */
    public void setListener(final WebViewListener listener) {
        bridge.setListener(new com.cyritec.listeningenglish.utils.webview.WebViewBridge.WebViewListener() {
            @Override
            public void onWordSelected(String value) {
                listener.onWordSelected(value);
            }

            @Override
            public void onSelectionCleared() {
                listener.onSelectionEnded();
            }

            @Override
            public void onSelectionStarted() {
                listener.onSelectionStarted();
            }
        });
    }
}
