/*
 * Runs a floating dictionary lookup: a draggable 60 dp button on the root view opens a dialog
 * holding a word field and a WebView. Each search appends the encoded word to the dictionary URL,
 * fetches it through DictionaryFiles.fetchDictionary, and AES-decrypts the hex-encoded reply with
 * cipher settings read from string resources. The reply is shown with stylesheet and selection
 * scripts appended. Words reached from links inside the page, or selected through WebViewBridge,
 * are fed back into searchWord. The dictionary URL and name come from a JSON preference and are
 * reread whenever needsRefresh is set.
 */
package com.cyritec.listeningenglish.utils;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.activity.fragment.SettingsFragment;
import com.cyritec.listeningenglish.prefs.AppPrefs;
import com.cyritec.listeningenglish.utils.selection.WebViewBridge;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryFloater {
    private final Activity activity;
    private final ImageView floatButton;
    private final AppPrefs dictSource;
    private final CartHelper speaker;
    private final View rootView;
    /**
     * Distance from the touch point to the button's margins, recorded on ACTION_DOWN. Subtracting
     * it on each move keeps the button from jumping its corner under the finger.
     */
    int dragOffsetX = 0;
    int dragOffsetY = 0;
    private Dialog dialog;
    private EditText wordInput;
    private WebView dictView;
    private TextView titleView;
    private String dictUrl, dictName;
    /**
     * Set by the constructor and after the dictionary picker opens, so the next getDictUrl or
     * getDictName rereads the preferences.
     */
    private boolean needsRefresh;
    private String cipherKey, cipherType, cipherIv;

    public DictionaryFloater(Activity activity, AppPrefs dictSource, ImageView floatButton, View rootView){
        this.activity = activity;
        this.floatButton = floatButton;
        this.rootView = rootView;
        this.dictSource = dictSource;
        cipherKey = activity.getString(R.string.key);
        cipherType = activity.getString(R.string.type_cipher);
        cipherIv = activity.getString(R.string.iv);
        speaker = new CartHelper(activity);
        setupDragButton();
        dictUrl = null;
        needsRefresh = true;
    }
    public void setupDragButton(){
        final GestureDetector gestureDetector = new GestureDetector(activity, new SingleTapListener());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int screenHeight = metrics.heightPixels;
        final int screenWidth = metrics.widthPixels;
        // The button starts one button-size down from the top and flush with the right edge. For
        // example, a 1080 px width and a 180 px button give leftMargin 900.
        final int buttonSize = (int)StorageUtils.dpToPx(60, activity);
        LayoutParams buttonLayoutParams = new LayoutParams(buttonSize, buttonSize);
        buttonLayoutParams.topMargin = buttonSize;
        buttonLayoutParams.leftMargin = screenWidth - buttonSize;
        buttonLayoutParams.bottomMargin = -250;
        buttonLayoutParams.rightMargin = -250;
        floatButton.setLayoutParams(buttonLayoutParams);
        floatButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A single tap opens the dialog via lookUp(null), which searches nothing because
                // searchWord skips blank words. Every other event is treated as dragging.
                // Returning true keeps this view receiving the rest of the gesture.
                if (gestureDetector.onTouchEvent(event)) {
                    Log.i("Click", "Cart");
                    lookUp(null);
                } else {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            LayoutParams lParams = (LayoutParams) v
                                    .getLayoutParams();
                            dragOffsetX = x - lParams.leftMargin;
                            dragOffsetY = y - lParams.topMargin;
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            LayoutParams layoutParams = (LayoutParams) v
                                    .getLayoutParams();
                            // Each axis is clamped separately and a move beyond the open range (0,
                            // screen − size) is ignored, so the button slides along an edge
                            // instead of stopping. With width 1080 and size 180, leftMargin
                            // accepts 1 to 899.
                            if ((x - dragOffsetX) < screenWidth - buttonSize && (x - dragOffsetX) > 0)
                                layoutParams.leftMargin = x - dragOffsetX;

                            if ((y - dragOffsetY) < screenHeight - buttonSize && (y - dragOffsetY) > 0)
                                layoutParams.topMargin = y - dragOffsetY;

                            // The negative right and bottom margins are reapplied on every move,
                            // matching the setup values.
                            layoutParams.rightMargin = -250;
                            layoutParams.bottomMargin = -250;
                            v.setLayoutParams(layoutParams);
                            break;
                    }
                    rootView.invalidate();
                }
                return true;
            }
        });
    }
    /**
     * The first call builds and shows the dialog, with the title set during creation. Later calls
     * reshow it and reload the dictionary info so a changed preference updates the title.
     */
    public void lookUp(String word){
        if(dialog == null){
            dialog = createDialog();
            dialog.show();
        }
        else{
            if(!dialog.isShowing())dialog.show();
            loadDictInfo();
            titleView.setText(getDictName());
        }
        searchWord(word);
    }
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true makes GestureDetector.onTouchEvent report true on the lift of a tap,
         * which is how onTouch tells taps from drags.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
    private String getDictUrl(){
        ensureLoaded();
        return dictUrl;
    }

    private String getDictName(){
        ensureLoaded();
        return dictName;
    }

    private void ensureLoaded() {
        // Also reloads when either value is blank, so a failed parse is retried on the next
        // access.
        if (needsRefresh || StringUtils.isBlank(dictName) || StringUtils.isBlank(dictUrl)) {
            loadDictInfo();
            needsRefresh = false;
        }
    }

    private void loadDictInfo(){
        String dictTranslate = dictSource.getDictTranslate();
        try {
            // The preference is JSON with "url" and "name". On JSONException the assignments not
            // yet reached keep their previous values, and blanks fall back to the defaults below.
            JSONObject dictTranslateNames = new JSONObject(dictTranslate);
            dictUrl = dictTranslateNames.getString("url");
            dictName = dictTranslateNames.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(StringUtils.isBlank(dictUrl))dictUrl = "https://s2.dictionary.example/dict/en_en/";
        if(!dictUrl.contains("http://"))dictUrl = dictUrl.replace("http:", "http://");
        if(StringUtils.isBlank(dictName)) dictName = "English - English";
    }
    private Dialog createDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_dictionary, null);
        wordInput = (EditText) dialogView.findViewById(R.id.edt_word);
        dictView = (WebView) dialogView.findViewById(R.id.web_dict);
        titleView = (TextView) dialogView.findViewById(R.id.tv_title);
        titleView.setText(getDictName());
        View dictSettingButton = dialogView.findViewById(R.id.img_dict_setting);
        View speakerButton = dialogView.findViewById(R.id.img_speaker);
        ImageView searchButton = (ImageView) dialogView.findViewById(R.id.img_search);
        // Shows placeholder HTML from resources until the first search result arrives. JavaScript
        // is enabled because every result page loads the appended selection scripts.
        dictView.loadData(activity.getString(R.string.sample_html_dict), "text/html", "utf-8");
        dictView.getSettings().setJavaScriptEnabled(true);
        dictView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.i("DictFloater", "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
                dictView.loadData("Unable to connect to the server. Please check your network connection."
                        , "text/html", "UTF-8");

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any link the user taps inside the page becomes a new search: its last path
                // segment is URL-decoded and looked up, so ".../en_en/ice%20cream" searches "ice
                // cream". Returning true keeps the WebView from navigating itself.
                if(!url.contains("http://")){
                    url = url.replace("http:", "http://");
                }
                int index = url.lastIndexOf("/");
                if(index >= 0) {
                    try {
                        String word = Uri.decode(url.substring(index + 1));
                        searchWord(word);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        Log.i("Load data dict from", getDictUrl());
        wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action searches, with the text trimmed. The search button passes
                // untrimmed text and relies on searchWord's blank check.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String word = wordInput.getText().toString().trim();
                    searchWord(word);
                    handled = true;
                }
                return handled;
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String word = wordInput.getText().toString();
                searchWord(word);
            }
        });
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(speaker != null)
                speaker.speak(wordInput.getText().toString());
            }
        });
        builder.setView(dialogView);

        WebViewBridge.attach(activity, dictView).setListener(new WebViewBridge.WebViewListener() {

            @Override
            public void onSelectionStarted() {
            }

            @Override
            public void onSelectionEnded() {
            }


            @Override
            public void onWordSelected(String word) {
                Log.i("Word select", word);
                // Posted to the UI thread because searchWord ends up touching the WebView and the
                // word field.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchWord(word);
                    }
                });

            }

        });
        dictSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker callback updates the title only while the dialog is visible, then
                // repeats the current word's lookup against the newly chosen dictionary.
                SettingsFragment.showDictionaryPicker(dictSource, activity, new Runnable() {
                    public void run() {
                        if (dialog != null && dialog.isShowing()) titleView.setText(getDictName());
                        lookUp(wordInput.getText().toString());
                    }
                });
                needsRefresh = true;
            }
        });

        return builder.create();
    }
    /**
     * Appends the URL-encoded word onto the dictionary URL; blank words are ignored.
     */
    private void searchWord(final String word) {
        if (!StringUtils.isBlank(word)) {
            // The word is URL-encoded and appended as-is, so the dictionary URL must end where a
            // word belongs. For example, a URL ending "/en_en/" and "ice cream" give
            // ".../en_en/ice%20cream".
            String url = getDictUrl() + Uri.encode(word);
            DictionaryFiles.fetchDictionary(activity, url, new DictionaryFiles.Callback() {
                @Override
                public void onResult(String result) {
                    // A failed fetch or failed decryption yields "", so only the appended assets
                    // load. The asset base URL lets relative references in the page resolve
                    // against the app's bundled data.
                    dictView.loadDataWithBaseURL("file:///android_asset/data", decrypt(result)
                            + "<link rel=\"stylesheet\" href=\"file:///android_asset/data/css/sample.css\"/>\n" +
                            "<script src='file:///android_asset/dict/jquery-1.8.3.js'></script>\n" +
                            "<script src='file:///android_asset/dict/jpntext.js'></script>\n" +
                            "<script src='file:///android_asset/dict/rangy-core.js'></script>\n" +
                            "<script src='file:///android_asset/dict/rangy-serializer.js'></script>\n" +
                            "<script src='file:///android_asset/dict/android.selection.js'></script>", "text/html", "utf-8", "");

                    // Putting the word in the field after loading makes link-followed and selected
                    // words show in the input box too.
                    wordInput.setText(word);
                }
            });

        }
    }
    private String decrypt(String input){
        String result;
        try{
            final Cipher cipher = Cipher.getInstance(cipherType);
            // The key and IV resource strings are UTF-8 encoded and fitted into 16-byte buffers:
            // longer input is truncated, shorter input leaves the remaining bytes zero. This gives
            // a 128-bit AES key.
            byte[] key = new byte[16];
            byte[] keyBytes = cipherKey.getBytes("UTF-8");
            int keyLength= keyBytes.length;
            if (keyLength > key.length) keyLength= key.length;
            System.arraycopy(keyBytes, 0, key, 0, keyLength);

            byte[] iv = new byte[16];
            byte[] ivBytes = cipherIv.getBytes("UTF-8");
            int ivLength= ivBytes.length;
            if (ivLength > iv.length) ivLength= iv.length;
            System.arraycopy(ivBytes, 0, iv, 0, ivLength);

            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));

            // The reply is expected as a hex string. Bad hex, a wrong length or a padding failure
            // all throw, are logged, and give "".
            byte[] original = cipher.doFinal(hexToBytes(input));
            result = new String(original, Charset.forName("UTF-8"));

        }
        catch (Exception ex){
            Logger.logError("Decrypt error", ex.getMessage());
            result="";
        }

        return result;
    }
    public void stopSpeaker(){
        // Stops the helper built in the constructor, for example when the hosting screen goes
        // away.
        if(speaker != null)speaker.stop();
    }
    public static byte[] hexToBytes(String in) {


        // Two hex digits make one byte, so "4a0f" gives {0x4a, 0x0f}, and an odd length drops the
        // last digit. byteValue wraps values above 127, so "ff" becomes −1. Non-hex text throws
        // NumberFormatException.
        byte[] res = new byte[in.length() / 2];
        for (int i = 0; i < res.length; i++) {
            res[i] = Integer.valueOf(in.substring(i * 2, i * 2 + 2), 16).byteValue();
        }
        return res;
    }



}
