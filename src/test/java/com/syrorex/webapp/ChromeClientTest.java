/*
 * Robolectric tests for the web chrome client owned by the web screen's control. They cover
 * JavaScript alert and confirm dialogs, camera, microphone and location requests from the page,
 * the file input with its photo and video capture options, and full-screen video. Small stub
 * classes play the page and record what the client answers. The tests press dialog buttons through
 * ShadowAlertDialog and replay permission and activity results, so the client's callbacks run as
 * they would on a device.
 */
package com.syrorex.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.syrorex.lib.ui.control.webview.SwingWebChromeClient;
import com.syrorex.webapp.activity.WebActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    /**
     * JUnit builds a new instance for each test, so every test starts with its own web screen and
     * the chrome client attached to it.
     */
    public WebActivity activity = TestSupport.webActivity();
    public SwingWebChromeClient chrome = activity.swingWebViewControl.getSwingWebChromeClient();

    /**
     * Presses a button on the newest alert dialog, then idles the main looper so any work the
     * click posted has run before the test checks results.
     */
    public static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's part: the user's answer to the last permission request, delivered as Android does.
     */
    public static void answer(Activity activity, int... results) {
        // The extras carry the permission names from the last request and one result per name, in
        // the same order; passing no results mimics a dismissed dialog.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // dispatchRequestPermissionsResult is not public, so it is called by reflection. It
        // delivers the answer under request code 303, the code the client's requests use, as the
        // camera test asserts.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, 303), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    /**
     * Captures the page's answer: the receiver copies the JsResult's final value into result,
     * which stays null if the receiver never runs.
     */
    public static class Answer {
        public Boolean result;
        public JsResult jsResult = new JsResult(r -> result = r.getResult());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        Answer alert = new Answer();
        // A true return tells the web view that the client shows the alert itself; the page's
        // message appears in the client's dialog.
        assertTrue(chrome.onJsAlert(activity.getMainWebView(), "https://app.sample-site.example/", "Saved", alert.jsResult));
        assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.result);

        Answer yes = new Answer();
        chrome.onJsConfirm(activity.getMainWebView(), "https://app.sample-site.example/", "Delete?", yes.jsResult);
        // the buttons show in the accent colour on the white dialog
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            assertEquals(activity.getColor(R.color.accent), ShadowAlertDialog.getLatestAlertDialog().getButton(button).getCurrentTextColor());
        }
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.result);
        Answer no = new Answer();
        chrome.onJsConfirm(activity.getMainWebView(), "https://app.sample-site.example/", "Delete?", no.jsResult);
        click(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the JsResult, but the receiver is not reached, so result
        // stays null.
        assertTrue(shadowOf(no.jsResult).wasCancelled());
        assertNull(no.result);
    }

    /**
     * Fake page request: it asks for video capture from a fixed origin and records whether the
     * client granted or denied it.
     */
    public static class Request extends PermissionRequest {
        public String[] granted;
        public boolean denied;
        public Uri getOrigin() { return Uri.parse("https://app.sample-site.example/"); }
        public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void cameraAndLocationRequestsAskTheUserAndAnswerThePage() {
        Request allowed = new Request();
        // Without the app's permissions, a video capture request makes the client ask the system
        // for both CAMERA and RECORD_AUDIO.
        chrome.onPermissionRequest(allowed);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(303, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
        // With both permissions granted, the page is granted exactly the resources it asked for.
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(allowed.getResources(), allowed.granted);

        Request refused = new Request();
        chrome.onPermissionRequest(refused);
        // One refusal out of two is enough to deny the whole page request, and grant is never
        // called.
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);
        assertNull(refused.granted);

        // with the app's permissions held, the user still answers for the page
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The system is not asked this time; instead a dialog naming the page's origin asks the
        // user, and nothing is granted until they answer.
        Request page = new Request();
        chrome.onPermissionRequest(page);
        assertNull(page.granted);
        assertEquals(activity.getString(R.string.web_permission_request, "https://app.sample-site.example/"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page.denied);
        // The same request can be made again after a refusal, and this time the positive button
        // grants its resources.
        chrome.onPermissionRequest(page);
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(page.getResources(), page.granted);

        final Object[] location = new Object[2];
        // The callback records the origin and the allow flag that the client reports once the
        // location permission result is in.
        chrome.onGeolocationPermissionsShowPrompt("https://app.sample-site.example", new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                location[0] = origin;
                location[1] = allow;
            }
        });
        // Location first needs ACCESS_FINE_LOCATION from the system; once that is granted, the
        // page's origin is allowed.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new Object[]{"https://app.sample-site.example", true}, location);
    }

    /**
     * File input settings as a page would send them: multiple image files, with capture turned on
     * or off by the constructor.
     */
    public static class Params extends WebChromeClient.FileChooserParams {
        public boolean capture;
        public Params(boolean capture) { this.capture = capture; }
        public int getMode() { return MODE_OPEN_MULTIPLE; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return capture; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return null; }
    }

    /**
     * Holds what the client passes back to the page; each new answer replaces the last one, null
     * included.
     */
    public Uri[] chosen;
    public ValueCallback<Uri[]> callback = value -> chosen = value;

    @Test
    public void theFileInputGetsTheChosenFilesOrThePhoto() {
        // The upload handler works on the same activity that receives the results below.
        assertSame(activity, chrome.mUploadHandler.mActivity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission already held, the chooser starts at once under request code 2.
        chrome.onShowFileChooser(activity.getMainWebView(), callback, new Params(false));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, chooser.requestCode);
        // a video's name holds its date and time, so recordings do not overwrite each other
        Intent video = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        assertTrue(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment().matches("video_\\d{8}_\\d{6}_\\.mp4"));
        // The main intent picks from images, matching the accept type, and allows several files
        // because the mode is multiple.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picked files arrive as ClipData items, and the page gets them in the same order.
        Intent picked = new Intent();
        picked.setClipData(android.content.ClipData.newRawUri("", Uri.parse("content://media/1")));
        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, chosen);

        // capture: the camera writes into the app's file provider
        chrome.onShowFileChooser(activity.getMainWebView(), callback, new Params(true));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // With capture on, the camera is launched directly rather than through a chooser.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.syrorex.webapp.fileprovider", photo.getAuthority());
        // The camera result carries no data, so the client answers with the URI it gave the camera
        // to write to.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, chosen);

        // cancelled: the page hears null
        chrome.onShowFileChooser(activity.getMainWebView(), callback, new Params(false));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);
    }

    @Test
    public void withoutCameraPermissionTheFileInputFallsBackToContent() {
        // Without camera permission, the client asks for CAMERA before it builds any chooser.
        chrome.onShowFileChooser(activity.getMainWebView(), callback, new Params(false));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial still ends in the content picker.
        answer(activity, PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A single file comes back as the intent's data rather than as ClipData, and it reaches
        // the page as a one-element array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/3")}, chosen);

        // the permission dialog dismissed: no answers, the content chooser all the same
        chrome.onShowFileChooser(activity.getMainWebView(), callback, new Params(false));
        // No names and no results is how a dismissed permission dialog reaches the activity.
        answer(activity);
        assertEquals(Intent.ACTION_PICK, ((Intent) shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void videoGoesFullScreenAndBack() {
        FrameLayout video = new FrameLayout(activity);
        final boolean[] hidden = new boolean[1];
        // The callback records when the client tells the web view that the custom view is gone.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(chrome.isVideoFullscreen);
        // The video is wrapped in a full-screen container added straight to the decor view, above
        // the normal layout, and the screen is kept on while it plays.
        assertSame(activity.getWindow().getDecorView(), chrome.mFullscreenContainer.getParent());
        assertSame(chrome.mFullscreenContainer, video.getParent());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Hiding detaches the container from the decor view while the video stays inside it, calls
        // the stored callback and clears the keep-screen-on flag.
        chrome.onHideCustomView();
        assertFalse(chrome.isVideoFullscreen);
        assertNull(video.getParent().getParent());
        assertTrue(hidden[0]);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

