/*
 * Robolectric tests for several app-wide pieces: the text-to-speech and step JavaScript bridges
 * that the web screen registers, the application's tracking of the foreground activity, an
 * executor factory, and the JSON helpers in SwingUtils. Each bridge test fetches the interface
 * from the web view control by its JavaScript name and calls it directly. It then idles the main
 * looper so posted work runs, and reads the last script the web view evaluated to learn what the
 * page was told.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.internal.base.zat;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.application.MyApplication;
import com.syrorex.webapp.javascript.SpeechSynthesisJsInterface;
import com.syrorex.webapp.javascript.StepJsInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeAndAppTest {

    @Test
    public void textToSpeechSpeaksWhenReadyAndTellsThePage() {
        WebActivity activity = WebScreenTest.webActivity(null);
        SpeechSynthesisJsInterface tts = (SpeechSynthesisJsInterface) activity.swingWebViewControl.getJavascriptInterface("SwingSpeechSynthesis");
        // Until the engine's onInit reports success, speak returns an empty utterance id and
        // nothing is spoken.
        assertEquals("", tts.speak("hello", "en-US", 1f, 1f));
        shadowOf(tts.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Once the engine is ready, the first utterance gets the id utt_1, which later ties the
        // completion callback to it.
        assertEquals("utt_1", tts.speak("hello", "en-US", 1.5f, 0f));
        assertEquals("hello", shadowOf(tts.tts).getLastSpokenText());

        // The idle lets the page callback, which reaches the web view through the main looper, run
        // before the script is read.
        shadowOf(tts.tts).getUtteranceProgressListener().onDone("utt_1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window._swingTTSCallback('end','utt_1')", shadowOf(activity.getMainWebView()).getLastEvaluatedJavascript());
        tts.cancel();
        assertTrue(shadowOf(tts.tts).isStopped());
    }

    @Test
    public void theStepBridgeAnswersNotSupported() {
        WebActivity activity = WebScreenTest.webActivity(null);
        StepJsInterface step = (StepJsInterface) activity.swingWebViewControl.getJavascriptInterface("SwingStep");
        // Steps are reported as not supported, both for the permission check and for a range
        // query.
        step.checkPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.StepBridge && window.StepBridge.onStepStatus('not_supported');",
                shadowOf(activity.getMainWebView()).getLastEvaluatedJavascript());
        // A null end comes back as an empty string, with a total of 0 and an empty per-day list.
        step.getStepsByRange("2026-01-01", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.StepBridge && window.StepBridge.onStepsRange({\"start\":\"2026-01-01\",\"end\":\"\",\"total\":0,\"byDate\":[]});",
                shadowOf(activity.getMainWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void theApplicationTracksTheForegroundActivity() {
        ActivityController<Bookmarks> screen = Robolectric.buildActivity(Bookmarks.class).setup();
        assertTrue(MyApplication.isForeground);
        assertSame(screen.get(), MyApplication.currentActivity);
        // The flag is cleared once the screen is paused and stopped, and it is set again as soon
        // as the screen restarts.
        screen.pause().stop();
        assertFalse(MyApplication.isForeground);
        screen.start();
        assertTrue(MyApplication.isForeground);
    }

    @Test
    public void theExecutorFactoryRunsTasksOnAFixedPool() throws Exception {
        // The test checks that zaa() hands back the static zaa instance, and that zac builds an
        // executor which runs a submitted task and returns its value but is not a
        // ThreadPoolExecutor.
        assertSame(zat.zaa, zat.zaa());
        ExecutorService executor = zat.zaa().zac(2, Executors.defaultThreadFactory(), 0);
        assertEquals(42, (int) executor.submit(() -> 42).get());
        assertFalse(executor instanceof ThreadPoolExecutor);
        executor.shutdown();
    }

    @Test
    public void pushDataIsFlatStringsAndServerAnswersKeepTheirTypes() throws Exception {
        JSONObject push = new JSONObject("{\"title\":\"Hi\",\"messageId\":7,\"linkUrl\":null}");
        // Push data is flattened to strings: the number 7 becomes "7", and a key whose value is
        // JSON null is dropped rather than stored.
        HashMap<String, String> flat = SwingUtils.convertOnsToModel(push);
        assertEquals("Hi", flat.get("title"));
        assertEquals("7", flat.get("messageId"));
        assertFalse(flat.containsKey("linkUrl"));

        // jsonObjectToMap keeps value types: a boolean stays a Boolean, a nested object stays a
        // JSONObject, and JSON null reads back as Java null.
        Map<String, Object> answer = SwingUtils.jsonObjectToMap(new JSONObject("{\"success\":true,\"user_info\":{\"userDbId\":3},\"reason\":null}"));
        assertEquals(Boolean.TRUE, answer.get("success"));
        assertEquals(3, ((JSONObject) answer.get("user_info")).getInt("userDbId"));
        assertNull(answer.get("reason"));
    }
}
