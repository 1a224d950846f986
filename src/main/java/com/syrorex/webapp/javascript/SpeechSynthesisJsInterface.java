/*
 * Exposes Android text-to-speech to a WebView's JavaScript. The constructor creates the engine
 * through initTTS, whose asynchronous init callback sets ttsReady and the language; speak refuses
 * to run until then. Each speak call queues text under a fresh id and returns that id. The
 * progress listener echoes the id back through window._swingTTSCallback on the UI thread, so the
 * page can match start, end and error events. destroy stops and releases the engine.
 */
package com.syrorex.webapp.javascript;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class SpeechSynthesisJsInterface {

    public final Activity activity;
    public final WebView webView;
    /**
     * Replaced by each initTTS call and set to null by destroy.
     */
    public TextToSpeech tts;
    /**
     * Written from the engine's init callback; speak checks it because the engine cannot speak
     * before onInit reports success.
     */
    public boolean ttsReady = false;
    public int utteranceCounter = 0;

    public SpeechSynthesisJsInterface(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        initTTS(null);
    }

    /**
     * Shuts down any previous engine before creating a new one, so two engines never run at once.
     * lang is applied once init succeeds; otherwise the device default locale is used.
     */
    public final void initTTS(String lang) {
        if (tts != null) {
            tts.shutdown();
        }

        tts = new TextToSpeech(activity, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    ttsReady = true;
                    if (lang != null && !lang.isEmpty()) {
                        setLanguage(lang);
                    } else {
                        tts.setLanguage(Locale.getDefault());
                    }
                    Log.d("SpeechSynthesisJS", "TTS initialized successfully");
                } else {
                    ttsReady = false;
                    Log.e("SpeechSynthesisJS", "TTS initialization failed");
                }
            }
        });

        // Ids come from speak, for example utt_3, and are placed inside single quotes in the
        // script.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                callJS("window._swingTTSCallback('start','" + utteranceId + "')");
            }

            @Override
            public void onDone(String utteranceId) {
                callJS("window._swingTTSCallback('end','" + utteranceId + "')");
            }

            @Override
            public void onError(String utteranceId) {
                callJS("window._swingTTSCallback('error','" + utteranceId + "')");
            }
        });
    }

    /**
     * Uses only the first two hyphen-separated parts: en-US becomes language en with country US,
     * while ko becomes language ko with no country. If the engine reports missing data or an
     * unsupported language, it falls back to the device default locale.
     */
    public final void setLanguage(String lang) {
        if (tts == null) return;

        // lang may be "en-US", "ko-KR", "ko", "en" etc.
        Locale locale;
        if (lang.contains("-")) {
            String[] parts = lang.split("-");
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(lang);
        }

        int result = tts.setLanguage(locale);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w("SpeechSynthesisJS", "Language not supported: " + lang + ", falling back to default");
            tts.setLanguage(Locale.getDefault());
        }
    }

    @JavascriptInterface
    public String speak(String text, String lang, float rate, float pitch) {
        // Returns an empty string instead of an id when the engine is absent or not yet ready, so
        // callers can tell that nothing was queued.
        if (tts == null || !ttsReady) return "";

        if (lang != null && !lang.isEmpty()) {
            setLanguage(lang);
        }

        // A zero or negative rate or pitch falls back to the normal value 1.0.
        tts.setSpeechRate(rate > 0 ? rate : 1.0f);
        tts.setPitch(pitch > 0 ? pitch : 1.0f);

        // The pre-increment makes ids start at utt_1; the third call returns utt_3.
        String utteranceId = "utt_" + (++utteranceCounter);

        // QUEUE_ADD = queue after existing speech
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);

        return utteranceId;
    }

    /**
     * stop interrupts the current utterance and discards everything queued behind it.
     */
    @JavascriptInterface
    public void cancel() {
        if (tts != null) {
            tts.stop();
        }
    }

    @JavascriptInterface
    public boolean isSpeaking() {
        return tts != null && tts.isSpeaking();
    }

    /**
     * JavaScript interface calls and TTS callbacks run off the UI thread, but WebView must be
     * called on it, so the script is posted there.
     */
    public final void callJS(final String js) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * After destroy, tts is null, so speak returns an empty string, isSpeaking returns false and
     * cancel does nothing until initTTS runs again.
     */
    public void destroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
