/*
 * Hosts a main SwingWebView and wires it up: init attaches a Downloader for page downloads, a
 * SwingWebChromeClient for progress and fullscreen changes, and a SwingWebClient that reports back
 * to this control. Page events raised by those clients arrive through the
 * SwingWebViewChangeInterface methods here. They are passed on to the activity given to init only
 * when that activity itself implements the interface; otherwise they are dropped or answered with
 * an empty ResultModel. The remaining fields hold state shared with the clients, such as the
 * chrome client and the capture URIs. init must run before addJavascriptInterface, which uses the
 * main view.
 */
package com.syrorex.lib.ui.control.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syrorex.lib.ui.control.webview.handler.WebViewChromeEventInterface;
import com.syrorex.lib.ui.control.webview.utils.Downloader;

import java.util.HashMap;

public class SwingWebViewControl extends LinearLayout implements SwingWebViewChangeInterface,View.OnClickListener {
    /**
     * Layout params that fill the parent in both width and height.
     */
    public static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    public Activity mActivity;

    public SwingWebView mMainWebView;
    /**
     * init points this at the main view.
     */
    public SwingWebView mCurrentWebView;

    public SwingWebClient swingWebClient;
    public SwingWebChromeClient swingWebChromeClient;
    public String homeUrl;
    public Context mContext;

    /**
     * init sets this to the main view's chrome client.
     */
    public SwingWebChromeClient currentWebChromeClientForResult;

    public SwingWebChromeClient getCurrentWebChromeClientForResult() {
        return currentWebChromeClientForResult;
    }

    public void setCurrentWebChromeClientForResult(SwingWebChromeClient currentWebChromeClientForResult) {
        this.currentWebChromeClientForResult = currentWebChromeClientForResult;
    }

    /**
     * Null until setCameraImageUri is called.
     */
    public Uri cameraImageUri;

    public Uri getCameraImageUri() {
        return cameraImageUri;
    }

    public void setCameraImageUri(Uri cameraImageUri) {
        this.cameraImageUri = cameraImageUri;
    }

    public Uri videoCaptureImageUri;

    public Uri getVideoCaptureImageUri() {
        return videoCaptureImageUri;
    }

    public void setVideoCaptureImageUri(Uri videoCaptureImageUri) {
        this.videoCaptureImageUri = videoCaptureImageUri;
    }

    public SwingWebChromeClient getSwingWebChromeClient() {
        return swingWebChromeClient;
    }

    public SwingWebClient getSwingWebClient() {
        return swingWebClient;
    }

    public void setSwingWebClient(SwingWebClient webViewClient) {
        this.swingWebClient = webViewClient;
    }

    public SwingWebView getMainWebView() {
        return mMainWebView;
    }

    public SwingWebView getCurrentWebView() {
        return mCurrentWebView;
    }

    public Activity getActivity() {
        return mActivity;
    }


    /**
     * Only stores the context; the view has no WebView or clients until init is called.
     */
    public SwingWebViewControl(Context context) {
        super(context);
        this.mContext = context;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    /**
     * Sets the activity and both view fields first. Every forwarding callback below checks
     * mActivity at call time, so events reach an activity only if it implements
     * SwingWebViewChangeInterface.
     */
    public void init(Activity activity,SwingWebView webview) {
        this.mActivity = activity;
        this.mMainWebView = webview;
        this.mCurrentWebView = mMainWebView;

        // Downloads started by the page go to the Downloader, which asks the user before fetching.
        this.mMainWebView.setDownloadListener(new Downloader(activity,webview));

        // The title callback does nothing; progress reaches the activity only when the activity
        // implements SwingWebViewChangeInterface.
        this.swingWebChromeClient = new SwingWebChromeClient(this,new WebViewChromeEventInterface() {
            @Override
            public void onReceivedTitle(WebView webview, String title) {

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress){
                if(mActivity != null && mActivity instanceof SwingWebViewChangeInterface) {
                    ((SwingWebViewChangeInterface)mActivity).onProgressChanged(view,newProgress);
                }
            }
        });

        swingWebChromeClient.setOnToggledFullscreen(new SwingWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Entering fullscreen keeps the screen on and hides the navigation bar; with
                // IMMERSIVE_STICKY, a swipe shows the bar briefly and it hides again. Leaving
                // clears only the keep-on flag and resets the system UI to visible.
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    int UI_OPTIONS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(UI_OPTIONS);
                } else {
                    WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    mActivity.getWindow().setAttributes(attrs);
                    mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });
        mMainWebView.setWebChromeClient(swingWebChromeClient);
        // The main client is also what getCurrentWebChromeClientForResult returns.
        setCurrentWebChromeClientForResult(swingWebChromeClient);

        // Casts the constructor context rather than using mActivity, so the control must have been
        // built with an Activity context or this cast throws ClassCastException.
        swingWebClient = new SwingWebClient((Activity)mContext);
        // The client reports page changes back to this control, which forwards them to the
        // activity.
        swingWebClient.setWebViewChangeInterface(this);
        mMainWebView.setWebViewClient(swingWebClient);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void closeSubWebView(WebView webview) {
        if(mActivity != null && mActivity instanceof SwingWebViewChangeInterface) {
            ((SwingWebViewChangeInterface)mActivity).closeSubWebView(webview);
        }
    }

    @Override
    public void createPopupWindow(WebView webview,boolean hasPopup,Message msg) {
        if(mActivity != null && mActivity instanceof SwingWebViewChangeInterface) {
            ((SwingWebViewChangeInterface)mActivity).createPopupWindow(webview,hasPopup,msg);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress){
        if(mActivity != null) {
            if(mActivity instanceof SwingWebViewChangeInterface) {
                ((SwingWebViewChangeInterface)mActivity).onProgressChanged(view,progress);
            }
        }
    }

    /**
     * JavaScript objects keyed by the name they are exposed under in the page; adding the same
     * name again replaces the map entry.
     */
    public HashMap javascriptInterfaceModules = new HashMap();
    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaceModules.put(name,object);
        // Needs init first, since mMainWebView is null until then; WebView injects the object only
        // when a page loads.
        mMainWebView.addJavascriptInterface(object, name);
    }

    /**
     * Returns null for a name that was never added.
     */
    public Object getJavascriptInterface(String name) {
        return javascriptInterfaceModules.get(name);
    }

    @Override
    public ResultModel webViewEvent(View webview,HashMap parameter,String event) {
        if(mActivity != null && mActivity instanceof SwingWebViewChangeInterface) {
            return ((SwingWebViewChangeInterface)mActivity).webViewEvent(webview,parameter,event);
        }
        return new ResultModel();
    }

    @Override
    public void webViewChange(View webview,String url,String eventName) {
        if(mActivity != null && mActivity instanceof SwingWebViewChangeInterface) {
            ((SwingWebViewChangeInterface)mActivity).webViewChange(webview,url,eventName);
        }
    }


    public boolean isShowImageDetail = false;
}
