/*
 * Extends the platform web view client to steer navigation and the page lifecycle. Each URL load
 * first goes to the attached SwingWebViewChangeInterface, which may claim it through a
 * ResultModel; otherwise intent:, http(s), mailto: and other schemes are routed to other apps, the
 * market, or UrlHandler. On page start and finish it injects asset scripts, adding the app id and
 * temporary password only on the home host, then reports the event to the interface. SSL errors
 * are put to the user in a dialog, and each finished page's cookies are kept in cookieString and
 * flushed.
 */
package com.syrorex.lib.ui.control.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrorex.lib.ui.control.webview.handler.UrlHandler;
import com.syrorex.system.variable.Variable;
import com.syrorex.webview.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;

public class SwingWebClient extends WebViewClient {
    public String TAG = "WEB_CLIENT";
    /**
     * Set after construction through setWebViewChangeInterface; most callbacks skip it when null.
     */
    public SwingWebViewChangeInterface webViewChangeInterface;
    public Activity mActivity;
    /**
     * When true, the String overload sends every URL straight to UrlHandler, skipping the scheme
     * routing.
     */
    public boolean isUseExternalApp = false;
    /**
     * Cookie header for the last finished page's URL, read from CookieManager in onPageFinished;
     * null before any page finishes or when the store has no cookies for it.
     */
    public String cookieString;
    public SwingWebClient(Activity activity) {
        mActivity = activity;
    }
    public void setWebViewChangeInterface(SwingWebViewChangeInterface wbI) {
        webViewChangeInterface = wbI;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Custom code gets the first say: when its ResultModel sets isCustomHandle, retValue is
        // unboxed as a Boolean and returned, true meaning the web view does not load the URL.
        if (webViewChangeInterface != null) {
            HashMap evParameter = new HashMap();
            evParameter.put("request", request);
            SwingWebViewChangeInterface.ResultModel evResult = webViewChangeInterface.webViewEvent(view,evParameter, "shouldOverrideUrlLoading-request");
            if (evResult.isCustomHandle){
                return (boolean) evResult.retValue;
            }
        }

        PackageManager pm = view.getContext().getPackageManager();
        String url = request.getUrl().toString();
        // Only intent: URLs are handled here; every other scheme, and intent URIs that fail to
        // parse, fall through to the superclass default at the end.
        if (request.getUrl().getScheme().equals("intent")) {
            try {
                Intent intent = Intent.parseUri(request.getUrl().toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the explicit component and selector and adding the browsable category
                // limits the launch to activities that accept links from a browser, not whatever
                // component the page named.
                intent.setComponent(null);
                intent.setSelector(null);
                ComponentName resolvedActivity = intent.resolveActivity(pm);
                if (resolvedActivity != null) {
                    view.getContext().startActivity(intent);
                    Log.d(TAG, "ACTIVITY: ${intent.`package`}");
                    return true;
                } else {
                    // Even with no resolved activity the launch is still attempted; only an
                    // ActivityNotFoundException leads to the fallbacks below.
                    try {
                        view.getContext().startActivity(intent);
                        return true;

                    } catch (ActivityNotFoundException e) {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                            Log.d(TAG, "FALLBACK: $fallbackUrl");
                        } else {
                            // invoke market
                            String[] values = url.split(";");
                            String packagename = null;
                            for (String value : values) {
                                if (value.indexOf("package=") >= 0) {
                                    packagename = value.replace("package=", "");
                                }
                            }
                            if (packagename != null) {
                                String tempUrl = "market://details?id=" + packagename;
                                try {
                                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl)));
                                } catch (ActivityNotFoundException marketNotFound) {
                                    System.out.println(marketNotFound);
                                }
                            }
                        }
                        // Returns true whether a fallback URL, the market or nothing was opened,
                        // so the web view never loads the intent: URL itself.
                        return true;
                    } catch (Exception e) {
                        System.out.println(e);
                        return true;
                    }

                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (webViewChangeInterface != null) {
            HashMap evParameter = new HashMap();
            evParameter.put("url", url);
            SwingWebViewChangeInterface.ResultModel evResult = webViewChangeInterface.webViewEvent(view, evParameter , "shouldOverrideUrlLoading");
            if (evResult.isCustomHandle){
                return (boolean) evResult.retValue;
            }
        }

        if (!isUseExternalApp) {
            /* swing2app custom interface call */
            if (url.startsWith("swing2adconfig")) {
                // swing2adconfig URLs are passed to the interface's webViewChange and never
                // loaded.
                webViewChangeInterface.webViewChange(view, url, "shouldOverrideUrlLoading");
                return true;
            } else if (url.startsWith("http") || url.startsWith("https")) {
                // http(s) URLs stay in the web view by returning false, unless they match one of
                // the two patterns below, which open outside it via ACTION_VIEW.
                if (url.indexOf("www.youtube.com") >= 0) {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                if(url.indexOf("play.google.com/store/apps/details") >= 0) {
                    String marketUrl = url;
                    marketUrl = marketUrl.replaceAll("https:", "market:");
                    marketUrl = marketUrl.replaceAll("http:", "market:");
                    marketUrl = marketUrl.replaceAll("play.google.com/store/apps/details", "details");

                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setData(Uri.parse(marketUrl));

                    mActivity.startActivity(marketIntent);
                    return true;
                }
                return false;
            } else if (url.startsWith("intent://forms.gle")) {
               try {

                   Context context = mActivity;

                   // Parsed as an intent URI; an http or https scheme loads browser_fallback_url
                   // in this web view, otherwise the intent launches if an activity resolves, else
                   // the fallback opens through an external ACTION_VIEW.
                   Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                   if (intent != null) {
                       intent.addCategory(Intent.CATEGORY_BROWSABLE);
                       intent.setComponent(null);
                       intent.setSelector(null);
                       PackageManager packageManager = context.getPackageManager();
                       ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                       // Checked before info, so http(s) intents stay in the web view even when an
                       // app could handle them.
                       if (intent.getScheme().equals("https") || intent.getScheme().equals("http")) {
                           String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                           view.loadUrl(fallbackUrl);
                           return true;
                       }
                       if (info != null) {
                           context.startActivity(intent);
                       } else {
                           String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                           Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                           context.startActivity(browserIntent);
                       }
                       return true;
                   } else {
                       return false;
                   }
               }  catch (Exception e) {
                   return false;
               }

           }


            else if (url.startsWith("mailto:")) {

                // ACTION_SENDTO with the mailto: URI hands the address in the URL to an app that
                // sends messages.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                mActivity.startActivity(i);
                return true;
            }
            else {
                // Other schemes go to a fresh UrlHandler, whose result is returned unchanged.
                UrlHandler urlHandler = new UrlHandler(mActivity);
                return urlHandler.shouldOverrideUrlLoading(view, url);
            }

        } else {
            UrlHandler urlHandler = new UrlHandler(mActivity);

            return urlHandler.shouldOverrideUrlLoading(view, url);
        }
    }
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
    {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
    @Override
    public void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);

        // Reports each subresource URL to the interface under the event name onLoadResource.
        if (webViewChangeInterface != null) {
            webViewChangeInterface.webViewChange(view, url, "onLoadResource");
        }

    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
    {
        super.onReceivedLoginRequest(view, realm, account, args);

    }
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend)
    {
        super.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {

        // Let the user decide whether to continue despite the certificate error
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        String message;
        // All four listed errors fall through into default, so every primary error gets the same
        // dialog; the load waits until the positive button calls proceed or the negative one calls
        // cancel.
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
            case SslError.SSL_EXPIRED:
            case SslError.SSL_IDMISMATCH:
            case SslError.SSL_NOTYETVALID:

            default:
                builder.setTitle("SSL Certificate Error");
                message = view.getContext().getString(R.string.ssl_cert);
                builder.setMessage(message);
                builder.setPositiveButton(view.getContext().getString(R.string.conti), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton(view.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();

        }
    }
    /**
     * Reads a whole asset into a String in the platform default charset, sizing the buffer from
     * available() and filling it with one read; on IOException, such as a missing asset, the empty
     * initial value is returned.
     */
    public String LoadData(String inFile) {
        String tContents = "";
        InputStream stream = null;
        try {
            stream = mActivity.getAssets().open(inFile);
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            tContents = new String(buffer);
        }  catch (IOException e) {
        }
        return tContents;
    }
    /**
     * Whether the page is on the host of the control's home page, the only site given the app id and
     * password.
     */
    public boolean isHomeHost(String url) {
        String homeUrl = webViewChangeInterface instanceof SwingWebViewControl ? ((SwingWebViewControl) webViewChangeInterface).getHomeUrl() : null;
        String homeHost = homeUrl != null ? Uri.parse(homeUrl).getHost() : null;
        return homeHost != null && homeHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Inject the start script from assets, with the app credentials only on the app's own site
        String js = LoadData("embed_code_start.js");
        String alterScript = " swingDeviceStart.appId='" + Variable.APP_ID + "';" + "swingDeviceStart.TMP_PW='" + Variable.TMP_PW + "';";
        if (isHomeHost(url)) js += alterScript;
        // The script runs before super.onPageStarted and before the interface is told; the result
        // callback ignores the value.
        view.evaluateJavascript(js, res -> {
        });
        super.onPageStarted(view, url, favicon);

        if (this.webViewChangeInterface != null) {
            webViewChangeInterface.webViewChange(view, url, "onPageStarted");
        }


    }
    @Override
    public void onPageFinished(WebView view, String url) {
        // A SwingWebView hidden for its first blank load is shown once that load ends and the flag
        // is cleared; later loads show it again only if it is INVISIBLE, leaving GONE untouched.
        if (view instanceof SwingWebView) {
            if (((SwingWebView)view).isFirstLoadForBlank()) {
                ((SwingWebView)view).setFirstLoadForBlank(false);
                view.setVisibility(View.VISIBLE);
            } else {
                if (view.getVisibility() == View.INVISIBLE) view.setVisibility(View.VISIBLE);
            }
        }


        // Same injection as in onPageStarted, but with embed_code_end.js and the swingDeviceScript
        // object.
        String js = LoadData("embed_code_end.js");
        String alterScript = " swingDeviceScript.appId='" + Variable.APP_ID + "';" + "swingDeviceScript.TMP_PW='" + Variable.TMP_PW + "';";
        if (isHomeHost(url)) js += alterScript;
        view.evaluateJavascript(js, res -> {
        });

        super.onPageFinished(view, url);
        // Cookies are read before the interface hears onPageFinished, so cookieString already
        // holds this page's cookies when it is called; flush then persists the store, with any
        // exception ignored.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieString = cookieManager.getCookie(url);

        if (this.webViewChangeInterface != null) {
            webViewChangeInterface.webViewChange(view, url, "onPageFinished");
        }
        try {
            CookieManager.getInstance().flush();
        }
        catch(Exception ex) {}

    }



}
