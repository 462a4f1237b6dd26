/*
 * Wraps one TextToSpeech engine, started on the application context with this object as its init
 * listener. onInit switches to US English only when startup succeeds. speak uses QUEUE_FLUSH, so a
 * new word cuts off the one still being read, and stop halts speech and shuts the engine down.
 */
package com.cyritec.listeningenglish.utils;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * The dictionary's speaker: reads a word aloud with TextToSpeech.
 */
public class CartHelper implements TextToSpeech.OnInitListener {
    private final TextToSpeech textToSpeech;

    public CartHelper(Activity activity) {
        textToSpeech = new TextToSpeech(activity.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.US);
        }
    }

    public void speak(String word) {
        textToSpeech.speak(word, TextToSpeech.QUEUE_FLUSH, null);
    }

    public void stop() {
        textToSpeech.stop();
        textToSpeech.shutdown();
    }
}
