package com.cyritec.listeningenglish.utils.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyritec.listeningenglish.utils.StringUtils;

/**
 * JavaScript interface of a transcript page: android.selection.js calls it, as AndroidSelection,
 * when the reader starts, clears or ends a selection. Calls arrive on a WebView thread.
 */
public class WebViewBridge {
    private WebViewListener listener;

    public interface WebViewListener {
        void onWordSelected(String value);

        void onSelectionCleared();

        void onSelectionStarted();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public static WebViewBridge create(Activity activity, WebView webView) {
        WebViewBridge bridge = new WebViewBridge();
        webView.getSettings().setJavaScriptEnabled(true);
        // The page script reaches this object under the name AndroidSelection, so the name must
        // match the script.
        webView.addJavascriptInterface(bridge, "AndroidSelection");
        return bridge;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void selectionStarted() {
        // Events that arrive before setListener are dropped.
        if (listener != null) listener.onSelectionStarted();
    }

    @JavascriptInterface
    public void selectionCleared() {
        if (listener != null) listener.onSelectionCleared();
    }

    @JavascriptInterface
    public void wordSelected(String word) {
        // Null or blank words are dropped. A word with surrounding spaces passes through
        // unchanged.
        if (listener != null && !StringUtils.isBlank(word)) listener.onWordSelected(word);
    }

    /**
     * The page reports selections as text, so a zoom needs no adjustment.
     */
    public void onScaleChanged(float oldScale, float newScale) {
    }
}
