/*
 * Connects a WebView's browser-chrome events to the host Activity and to a SwingWebViewControl,
 * which creates popups, tracks the current web view and receives activity results. Camera,
 * microphone, location and file-chooser requests first check Android runtime permissions, ask for
 * them with request code 303 when any is missing, and keep the pending work in static fields until
 * an answer arrives. Fullscreen video moves the player's FrameLayout into a FullscreenHolder on
 * the window's decor view and reverses this on hide, completion or error. File picking builds a
 * chooser or capture Intent, registers this client with the control and starts it with request
 * code 2, while the page's ValueCallback waits in filePathCallbackLollipop.
 */
package com.syrorex.lib.ui.control.webview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syrorex.lib.ui.control.webview.handler.UploadHandler;
import com.syrorex.lib.ui.control.webview.handler.WebViewChromeEventInterface;
import com.syrorex.webview.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * A {@link WebChromeClient} for {@link SwingWebView} that handles popup windows,
 * web permissions, JavaScript dialogs, fullscreen video and the file chooser.
 *
 * @see WebChromeClient
 */
public class SwingWebChromeClient extends WebChromeClient
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Optional spinner for video buffering, shown by getVideoLoadingProgressView and hidden by
     * onPrepared; while it is null the WebChromeClient default is used.
     */
    public View loadingView;
    public WebChromeClient.CustomViewCallback videoViewCallback;


    public ValueCallback filePathCallbackNormal;

    /**
     * Holds the page's callback from onShowFileChooser until a result is delivered; it is set to
     * null once answered with null, and the getter and setter let code outside this class answer
     * or clear it.
     */
    public ValueCallback filePathCallbackLollipop;

    /**
     * One shared match-parent LayoutParams used both to fill the FullscreenHolder with the video
     * container and to fill the decor view with the holder.
     */
    public static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    public Activity mActivity;
    /**
     * Non-null only while a custom view is shown; onHideCustomView removes it from the decor view
     * and then clears it.
     */
    public FullscreenHolder mFullscreenContainer;
    public FrameLayout videoViewContainer;
    /**
     * True between a FrameLayout reaching onShowCustomView and the matching onHideCustomView, and
     * guards the teardown so it runs once.
     */
    public boolean isVideoFullscreen = false;

    public UploadHandler mUploadHandler;
    public SwingWebViewControl swingWebViewControl;
    public WebViewChromeEventInterface chromeInterface;
    public ValueCallback getFilePathCallbackNormal() {
        return filePathCallbackNormal;
    }

    public void setFilePathCallbackNormal(ValueCallback filePathCallbackNormal) {
        this.filePathCallbackNormal = filePathCallbackNormal;
    }

    public ValueCallback getFilePathCallbackLollipop() {
        return filePathCallbackLollipop;
    }

    public void setFilePathCallbackLollipop(ValueCallback filePathCallbackLollipop) {
        this.filePathCallbackLollipop = filePathCallbackLollipop;
    }

    public SwingWebChromeClient(
            Activity activity,
            SwingWebViewControl swingWebViewControl,
            WebViewChromeEventInterface _chromeInterface
    ) {
        mActivity = activity;
        // Each client owns its own UploadHandler built on the same Activity.
        mUploadHandler = new UploadHandler(mActivity);
        this.swingWebViewControl = swingWebViewControl;
        this.chromeInterface = _chromeInterface;
    }

    public SwingWebChromeClient(
            SwingWebViewControl swingWebViewControl,
            WebViewChromeEventInterface _chromeInterface
    ) {
        // Takes the Activity from the control, so the control must already have one when this
        // constructor runs.
        mActivity = swingWebViewControl.getActivity();
        mUploadHandler = new UploadHandler(mActivity);
        this.swingWebViewControl = swingWebViewControl;
        this.chromeInterface = _chromeInterface;
    }


    /**
     * Hands the popup request and its resultMsg to the control, which is responsible for creating
     * the new window.
     */
    public final void createWindow(WebView view, boolean isDialog, Message resultMsg) {
        swingWebViewControl.createPopupWindow(view,isDialog,resultMsg);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        try {
            // WebView resource names are mapped to Android permissions: video capture needs CAMERA
            // and RECORD_AUDIO, audio capture only RECORD_AUDIO. A request for both yields
            // [CAMERA, RECORD_AUDIO, RECORD_AUDIO]; a request with neither yields an empty list,
            // which hasPermissions accepts, so the page dialog is shown right away.
            ArrayList<String> requestWebsitePermissionList = new ArrayList<>();
            String[] permissions = request.getResources();
            for (String per : permissions) {
                if (per.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    requestWebsitePermissionList.add(Manifest.permission.CAMERA);
                    requestWebsitePermissionList.add(Manifest.permission.RECORD_AUDIO);
                } else if (per.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    requestWebsitePermissionList.add(Manifest.permission.RECORD_AUDIO);
                }
            }
            String[] PERMISSIONS = requestWebsitePermissionList.toArray(new String[0]);
            if (!hasPermissions(swingWebViewControl.getActivity(), PERMISSIONS)) {
                // The pending request is kept in the static currentPermissionRequest because the
                // page's answer has to wait for the system permission dialog.
                ActivityCompat.requestPermissions(swingWebViewControl.getActivity(), PERMISSIONS, 303);
                currentPermissionRequest = request;
            } else {
                // the app holds the permissions already: the user still decides for this page
                new AlertDialog.Builder(swingWebViewControl.getActivity(), R.style.MyAlertDialogStyle)
                        .setMessage(swingWebViewControl.getActivity().getString(R.string.web_permission_request, request.getOrigin().toString()))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Grants exactly what the page asked for, not only the mapped
                                // Android permissions.
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Static, so only the most recent file-chooser permission flow is kept; a new
     * onShowFileChooser that needs permissions replaces the earlier one.
     */
    public static PermissionCallBackInterface permissionCallBackInterface;

    public interface PermissionCallBackInterface {
        /**
         * Receives the arrays given to a runtime-permission result; grantResults is read at the
         * same index as the matching entry in permissions.
         */
        public void doResult(int requestCode, String[] permissions, int[] grantResults);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        System.out.println("onPermissionRequestCanceled");
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Returning true tells WebView the dialog is handled here, so the script waits until
        // confirm or cancel is called; the dialog is not cancelable, so it only closes through one
        // of its two buttons.
        new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                .setTitle(view.getContext().getString(R.string.alert))
                .setMessage(message)
                .setPositiveButton(view.getContext().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setNegativeButton(view.getContext().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();
        return true;
    }

    /**
     * Holds either a PermissionRequest (camera or microphone) or a map with type, origin and
     * callback (location), whichever was last waiting on request code 303.
     */
    public static Object currentPermissionRequest;

    /**
     * A null context or null array counts as granted, and so does an empty array, since the loop
     * never runs; the first permission not granted returns false.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean allowGPSLocationAccess = true;

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        String[] PERMISSIONS = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // When location is not yet granted, the origin and callback go into a map tagged
        // "location" so the later answer can reach the page's callback.
        if (!hasPermissions(mActivity, PERMISSIONS)) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("type", "location");
            param.put("origin", origin);
            param.put("callback", callback);
            currentPermissionRequest = param;
            ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 303);
        } else {
            // Allows the origin without asking the page user; the third argument false means the
            // choice is not retained by WebView.
            callback.invoke(origin, true, false);
        }

        // Called on both branches, after this method has dealt with the prompt.
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        super.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void getVisitedHistory(ValueCallback callback) {
        super.getVisitedHistory(callback);
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return super.getDefaultVideoPoster();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

        // Single OK button; the dialog cannot be cancelled, so result.confirm is the only way the
        // script resumes.
        new AlertDialog.Builder(view.getContext(), R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                .setCancelable(false)
                .create()
                .show();

        return true;
    }

    @Override
    public void onExceededDatabaseQuota(
            String url, String databaseIdentifier,
            long quota, long estimatedDatabaseSize,
            long totalQuota, WebStorage.QuotaUpdater quotaUpdater
    ) {
        super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
    }


    public int positionY = -1;

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsPrompt(
            WebView view, String url, String message, String defaultValue, JsPromptResult result
    ) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public boolean onCreateWindow(
            WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg
    ) {
        // Only a SwingWebView can report being a sub web view; any other WebView is treated as a
        // top-level one.
        boolean isSubW = false;
        if (view instanceof SwingWebView) {
            isSubW = ((SwingWebView) view).isSubWebView();
        }
        // A dialog-type popup opened from inside a sub web view is refused with a notice, and
        // returning false tells WebView that no window was created.
        if (isDialog && mActivity != null && isSubW) {
            new AlertDialog.Builder(mActivity, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.too_many_subwindows_dialog_title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(R.string.too_many_subwindows_dialog_message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            return false;
        }
        // Both branches hand the request to createWindow and return true, which means resultMsg
        // must be completed by the control rather than by WebView.
        if (isUserGesture) {
            createWindow(view,isDialog,resultMsg);
            return true;
        }
        createWindow(view,isDialog,resultMsg);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        // The control is told after the default handling so it can drop the sub web view that the
        // page closed.
        super.onCloseWindow(window);
        swingWebViewControl.closeSubWebView(window);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // When an event interface is present it takes the title instead of the default handling,
        // not in addition to it.
        if (this.chromeInterface != null) {
            this.chromeInterface.onReceivedTitle(view, title);
        } else {
            super.onReceivedTitle(view, title);
        }
    }

    public ToggledFullscreenCallback toggledFullscreenCallback;

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }



    /**
     * Hides status and navigation bars with the immersive flags while video is fullscreen; on
     * Android R and later the decor is also set to fit system windows first.
     */
    public final void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mActivity.getWindow().setDecorFitsSystemWindows(true);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        } else {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            );
        }
    }

    /**
     * Undoes hideSystemUI; on Android R and later it also adds a light status bar flag and sets
     * decor fitting to false.
     */
    public final void showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mActivity.getWindow().setDecorFitsSystemWindows(false);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            );
        } else {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mActivity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        SwingWebView currentWindow = this.swingWebViewControl.getCurrentWebView();
        // The fullscreen window flag is set before the type check, so it is applied even when the
        // view is not a FrameLayout and nothing else happens.
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (view instanceof FrameLayout) {
            FrameLayout frameLayout = (FrameLayout) view;
            View focusedChild = frameLayout.getFocusedChild();
            this.isVideoFullscreen = true;
            this.videoViewContainer = frameLayout;
            this.videoViewCallback = callback;
            // The container is moved into a black FullscreenHolder which is laid over the whole
            // decor view, so the video covers the page and the system bars.
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            this.mFullscreenContainer = new FullscreenHolder(mActivity);
            this.mFullscreenContainer.addView(videoViewContainer, COVER_SCREEN_PARAMS);
            decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
            // A native VideoView reports prepare, completion and error straight to this class;
            // completion and error both end in onHideCustomView.
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            } else {
                // Any other player, for example a SurfaceView, gets no MediaPlayer callbacks, so
                // when JavaScript is on a script is loaded into the page to catch the end of
                // playback.
                if (currentWindow != null && currentWindow.getSettings().getJavaScriptEnabled()) {
                    if (focusedChild instanceof SurfaceView) {
                        String js = "javascript:";
                        js += "var _ytrp_html5_video_last;";
                        js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                        // The _ytrp_html5_video_last check keeps the 'ended' listener from being
                        // added twice when the same first video element goes fullscreen again.
                        js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                        {
                            js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                            js += "function _ytrp_html5_video_ended() {";
                            {
                                js += "_VideoEnabledWebView.notifyVideoEnd();"; // Must match Javascript
                                // interface name and
                                // method of VideoEnableWebView
                            }
                            js += "}";
                            js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                        }
                        js += "}";

                        currentWindow.loadUrl(js);
                    }
                }

            }

            // The listener hears about fullscreen before the system bars are hidden.
            if (this.toggledFullscreenCallback != null) {
                this.toggledFullscreenCallback.toggledFullscreen(true);
            }
            hideSystemUI();
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        SwingWebView currentWindow = this.swingWebViewControl.getCurrentWebView();
        // Teardown only runs when fullscreen was entered, but the focus clear, flag clear and
        // showSystemUI below run every time, including through onCompletion.
        if (this.isVideoFullscreen) {
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            decor.removeView(this.mFullscreenContainer);
            this.mFullscreenContainer = null;
            // onCustomViewHidden is only called when the callback's class name does not contain
            // ".chromium."; the state below is cleared either way.
            if (this.videoViewCallback != null && !this.videoViewCallback.getClass().getName()
                    .contains(".chromium.")) {
                this.videoViewCallback.onCustomViewHidden();
            }
            this.isVideoFullscreen = false;
            this.videoViewContainer = null;
            this.videoViewCallback = null;
            if (this.toggledFullscreenCallback != null) {
                this.toggledFullscreenCallback.toggledFullscreen(false);
            }
        }
        // Assumes the control has a current web view at this point.
        currentWindow.clearFocus();
        super.onHideCustomView();
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showSystemUI();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback is ready, so the spinner shown by getVideoLoadingProgressView is hidden.
        if (this.loadingView != null) {
            this.loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error therefore leaves fullscreen the same way a finished video does.
        return false; // By returning false, onCompletion() will be called
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String message = "Console: " + consoleMessage.message() + " " + consoleMessage.sourceId() + ":"
                + consoleMessage.lineNumber();
        switch (consoleMessage.messageLevel()) {
            case TIP:
                Log.v("browser", message);
                break;
            case LOG:
                Log.i("browser", message);
                break;
            case WARNING:
                Log.w("browser", message);
                break;
            case ERROR:
                Log.e("browser", message);
                break;
            case DEBUG:
                Log.d("browser", message);
                break;
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        if (this.chromeInterface != null) {
            this.chromeInterface.onProgressChanged(view, newProgress);
        } else {
            super.onProgressChanged(view, newProgress);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {

        if (loadingView == null) {
            return super.getVideoLoadingProgressView();
        } else {
            // Made visible on each request because onPrepared hides it after the previous video.
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback filePathCallback,
            FileChooserParams fileChooserParams
    ) {
        Log.d("MainActivity", "5.0+");
        boolean isCapture = fileChooserParams.isCaptureEnabled();
        // A chooser that is still open is answered with null first, so the earlier page request is
        // closed before the new callback takes its place.
        if (filePathCallbackLollipop != null) {
            filePathCallbackLollipop.onReceiveValue(null);
            filePathCallbackLollipop = null;
        }
        filePathCallbackLollipop = filePathCallback;
        boolean selectMultiple = false;
        if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            selectMultiple = true;
        }
        String mimeType = null;
        try {
            if (fileChooserParams.getAcceptTypes().length > 0) {
                if (fileChooserParams.getAcceptTypes()[0].trim().length() == 0 &&
                        fileChooserParams.getAcceptTypes().length == 1) {
                    mimeType = "*/*";
                }
            } else {
                mimeType = "*/*";
            }
            if (mimeType != null && mimeType.trim().length() == 0) {
                mimeType = "*/*";
            }
        } catch (Exception ex) {
            mimeType = "*/*";
        }

        ArrayList<String> permList = new ArrayList<>();
        // From Android 13 on only CAMERA is checked here; older versions also need both
        // external-storage permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permList.add(Manifest.permission.CAMERA);
        } else {
            permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permList.add(Manifest.permission.CAMERA);
        }
        String[] PERMISSIONS = permList.toArray(new String[permList.size()]);
        if (!hasPermissions(mActivity, PERMISSIONS)) {
            ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 303);
            final boolean finalSelectMultiple = selectMultiple;
            final String finalMimeType = mimeType;
            // The flow continues when doResult is called with the permission answer; the values it
            // needs are copied to final locals because the anonymous class captures them.
            permissionCallBackInterface = new PermissionCallBackInterface() {
                @Override
                public void doResult(int requestCode, String[] permissions, int[] grantResults) {
                    // CAMERA is looked up by name so its grant result is read at the matching
                    // index; if it is missing or denied, plain file picking without camera options
                    // is used.
                    int camera = Arrays.asList(permissions).indexOf(Manifest.permission.CAMERA);
                    if (camera >= 0 && camera < grantResults.length && grantResults[camera] == PackageManager.PERMISSION_GRANTED) {
                        runCamera(isCapture, finalSelectMultiple, finalMimeType, fileChooserParams.getAcceptTypes());
                    } else {
                        String[] acceptTypes = fileChooserParams.getAcceptTypes();
                        filePathCallbackLollipop = filePathCallback;
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        // With types such as ["image/png","image/jpeg"] and no mimeType, an image
                        // first type switches to ACTION_PICK and the type becomes
                        // "image/png,image/jpeg"; the full array also goes into EXTRA_MIME_TYPES.
                        if (finalMimeType == null && acceptTypes != null && acceptTypes.length > 0) {
                            if (acceptTypes.length > 1) {
                                if (acceptTypes[0].indexOf("image/") >= 0) {
                                    i = new Intent(Intent.ACTION_PICK);
                                }
                                String mimeType = String.join(",", acceptTypes);
                                i.setType(mimeType);
                            } else {
                                if (acceptTypes[0].indexOf("image/") >= 0) {
                                    i = new Intent(Intent.ACTION_PICK);
                                }
                                i.setType(acceptTypes[0]);
                            }
                            i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                        } else {
                            if (finalMimeType != null && !"".equals(finalMimeType)) {
                                i.setType(finalMimeType);
                            } else {
                                i.setType("*/*");
                            }
                        }
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, finalSelectMultiple);
                        swingWebViewControl.getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"),
                                2);
                        // Registers this client with the control next to request code 2 so the
                        // result can be matched to it.
                        swingWebViewControl.setCurrentWebChromeClientForResult(SwingWebChromeClient.this);
                    }
                }
            };
        } else {
            runCamera(isCapture, selectMultiple, mimeType, fileChooserParams.getAcceptTypes());
        }
        // Returning true tells WebView this client will answer filePathCallback.
        return true;
    }

    /**
     * Names the file with "img_", the current time in the pattern yyyyMMdd_HHmmss and "_.jpeg", in
     * the public Pictures directory. FileProvider.getUriForFile throws IllegalArgumentException
     * when no provider with authority packageName plus ".fileprovider" covers that path, and
     * runCamera catches it.
     */
    public final Uri createImageUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_.jpeg";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File capturedPhoto = new File(storageDir, imageFileName);
        Uri cameraImageUri = FileProvider.getUriForFile(mActivity,
                mActivity.getPackageName() + ".fileprovider", capturedPhoto);
        return cameraImageUri;
    }

    /**
     * Same scheme as createImageUri with the prefix "video_" and suffix "_.mp4", also placed in
     * the public Pictures directory.
     */
    public final Uri createVideoUri() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String videoFileName = "video_" + timeStamp + "_.mp4";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File capturedVideo = new File(storageDir, videoFileName);
        Uri cameraVideoUri = FileProvider.getUriForFile(mActivity,
                mActivity.getPackageName() + ".fileprovider", capturedVideo);
        return cameraVideoUri;
    }

    public final void runCamera(
            boolean _isCapture, boolean isMultiple, String mimeType, String[] acceptTypes
    ) {
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Both capture URIs on the control are reset first, so if creating either one throws, no
        // URI from an earlier run is left behind.
        swingWebViewControl.setCameraImageUri(null);
        swingWebViewControl.setVideoCaptureImageUri(null);
        try {

            // capture image
            Uri cameraImageUri = this.createImageUri();
            swingWebViewControl.setCameraImageUri(cameraImageUri);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // video
            Intent intentVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri cameraVideoUri = this.createVideoUri();
            swingWebViewControl.setVideoCaptureImageUri(cameraVideoUri);
            intentVideo.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);
            // Capture mode starts only the still-image camera Intent, skipping the chooser; the
            // video URI has still been created and stored.
            if (_isCapture) {
                swingWebViewControl.getActivity().startActivityForResult(intentCamera,
                        2);
                swingWebViewControl.setCurrentWebChromeClientForResult(this);
                return;
            }
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            if (mimeType == null && acceptTypes != null && acceptTypes.length > 0) {
                if (acceptTypes.length > 1) {
                    if (acceptTypes[0].indexOf("image/") >= 0 || acceptTypes[0].indexOf("video/") >= 0) {
                        i = new Intent(Intent.ACTION_PICK);
                        String type = String.join(",", acceptTypes);
                        i.setType(type);
                    } else if (acceptTypes[0].indexOf(".png") >= 0 || acceptTypes[0].indexOf(".jpeg") >= 0
                            || acceptTypes[0].indexOf(".jpg") >= 0 || acceptTypes[0].indexOf(".webp") >= 0) {
                        i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                    } else {
                        String type = String.join(",", acceptTypes);
                        i.setType(type);
                    }
                } else {
                    if (acceptTypes[0].indexOf("image/") >= 0 || acceptTypes[0].indexOf("video/") >= 0) {
                        i = new Intent(Intent.ACTION_PICK);
                        i.setType(acceptTypes[0]);
                    } else if (acceptTypes[0].indexOf(".png") >= 0 || acceptTypes[0].indexOf(".jpeg") >= 0
                            || acceptTypes[0].indexOf(".jpg") >= 0 || acceptTypes[0].indexOf(".webp") >= 0) {
                        i = new Intent(Intent.ACTION_PICK);
                        i.setType("image/*");
                    } else {
                        i.setType(acceptTypes[0]);
                    }
                }
                i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
            } else if (mimeType != null && !"".equals(mimeType)) {
                i.setType(mimeType);
            } else {
                i.setType("*/*");
            }
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple);
            String titleChooserIntent = swingWebViewControl.getActivity().getString(R.string.choose_an_action);
            Intent receiverIntent = new Intent(mActivity, SwingWebChromeClient.class);
            receiverIntent.putExtra("test", "test");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, 0, receiverIntent, PendingIntent.FLAG_IMMUTABLE);
            Intent chooserIntent;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                // From API 22 the three-argument createChooser takes an IntentSender that is
                // notified of the component the user picks.
                chooserIntent = Intent.createChooser(i, titleChooserIntent, pendingIntent.getIntentSender());
            } else {
                chooserIntent = Intent.createChooser(i, titleChooserIntent);
            }
            // The photo and video capture Intents are listed as extra entries in the chooser next
            // to the content apps.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{intentCamera, intentVideo});
            swingWebViewControl.getActivity().startActivityForResult(chooserIntent, 2);
            swingWebViewControl.setCurrentWebChromeClientForResult(this);
        } catch (Exception ex) {
            System.out.println(ex);
            // On any failure the page's callback is answered with null so the page is not left
            // waiting for a file.
            if (filePathCallbackLollipop != null) {
                filePathCallbackLollipop.onReceiveValue(null);
                filePathCallbackLollipop = null;
            }
        }
    }


    /**
     * Implemented by whoever registers through setOnToggledFullscreen; called with true after the
     * video view is attached and false after it is removed.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    public static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            // Black background fills any area the video does not cover.
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consuming every touch that reaches the holder keeps it from passing through to the
            // WebView underneath while fullscreen.
            return true;
        }
    }
}
