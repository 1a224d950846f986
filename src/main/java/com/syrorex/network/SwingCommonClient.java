/*
 * Sends the app's account and push-notification calls to the backend API, and acts on incoming
 * push data. runPushNotification reads a push payload and can report its receipt through
 * updatePushReceiveLog. It then either routes the payload's link into the web activity or shows
 * its title and body in a dialog. The sign-up methods post to a join endpoint and, when the
 * account is created or already exists, go on to loginToUser. That call stores the returned user
 * in SharedPreferences and SwingSingleton, or falls back to guestUserToLogin; both outcomes call
 * updateDeviceTokenOperation so the server ties the device token to the current user. Each request
 * builds its own Volley queue and stops it once the request finishes.
 */
package com.syrorex.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.utils.SwingUtils;
import com.syrorex.webapp.R;
import com.syrorex.webapp.model.UserInfoModel;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods; the state they share lives in SwingSingleton (current user, device
 * token, web activity) and SwingVariable (app id, device id, feature flags), which the requests
 * read.
 */
public abstract class SwingCommonClient
{
    /**
     * Push notification 실행 관련 코드
     *
     * @param dataMap
     * @param context
     */
    public static boolean runPushNotification(HashMap dataMap, Context context) {
        // The ids are read before any branch, so the receipt report below covers both link pushes
        // and dialog pushes; a missing key gives null.
        String messageId = (String)dataMap.get("messageId");
        String receiveId = (String)dataMap.get("receiveId");

        // The receipt report is sent only when the premium extension flag is set; it runs
        // asynchronously and has no effect on the return value.
        if (SwingVariable.IS_PREMIUM_EXTENSION) {
            updatePushReceiveLog(messageId, receiveId, context);
        }

        // A payload with a linkUrl is routed and never shows the dialog; every path inside this
        // block returns.
        if (dataMap.get("linkUrl") != null) {
            String linkUrl = (String)dataMap.get("linkUrl");

            // Links to the fixed menu-navigation page are not opened themselves; their function
            // and linkUrl query parameters decide what happens, and the method then returns true.
            // Example: a link with ?function=app_page&linkUrl=X hands X to HandleIntent,
            // function=command runs X as a device-script command, and any other function or a
            // missing inner linkUrl does nothing.
            if (linkUrl.indexOf("cdn.appbuilder.example/swing_public_src/html/api/swing_menu_navi.html") >= 0) {
                Uri ret = Uri.parse(linkUrl);

                if ("app_page".equals(ret.getQueryParameter("function")) && ret.getQueryParameter("linkUrl") != null) {
                    final String linkCommand = ret.getQueryParameter("linkUrl");
                    // The work is posted with runOnUiThread so the web activity is touched only on
                    // its main thread, whatever thread calls this method; the inner link is
                    // captured in a final local for the Runnable.
                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SwingSingleton.getInstance().getWebActivity().HandleIntent(linkCommand);
                        }
                    });
                } else if ("command".equals(ret.getQueryParameter("function")) && ret.getQueryParameter("linkUrl") != null) {
                    String commandLinkUrl = ret.getQueryParameter("linkUrl");
                    // quoted as a JS string literal so the payload cannot break out of the call
                    final String runCommand = "swingDeviceScript.handleCommand(" + JSONObject.quote(commandLinkUrl) + ")";
                    SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // evaluateJavascript must run on the UI thread; the null callback
                            // discards the script's result.
                            SwingSingleton.getInstance().getWebActivity().getMainWebView().evaluateJavascript(runCommand, null);
                        }
                    });
                }

                return true;
            } else {
                // Any other link is passed whole to HandleIntent, and the return value then
                // depends only on the link's fragment.
                SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingSingleton.getInstance().getWebActivity().HandleIntent(linkUrl);
                    }
                });

            }

            // Returns true for links whose fragment is #target=_system or #target=_blank, and
            // false otherwise. Example: a plain page link queues HandleIntent and returns false.
            if (linkUrl.indexOf("#target=_system") >= 0 || linkUrl.indexOf("#target=_blank") >= 0) {
                return true;
            }

            return false;
        }

        // Without a link, the title and body are shown only when the dialog flag is set; the
        // method returns true either way.
        String title = (String)dataMap.get("title");
        String body = (String)dataMap.get("body");

        if (SwingVariable.IS_NOTIFICATION_SHOW_DIALOG_FOR_MSG) {
            SwingSingleton.getInstance().getWebActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The dialog cannot be cancelled, so it closes only through the confirm
                        // button, which has no action beyond the builder's default dismiss. Any
                        // exception while building or showing it is printed and swallowed.
                        new AlertDialog.Builder(SwingSingleton.getInstance().getWebActivity())
                                .setCancelable(false)
                                .setTitle(title)
                                .setMessage(body)
                                .setPositiveButton(SwingSingleton.getInstance().getWebActivity().getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .create().show();
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }

                }
            });
        }

        return true;
    }


    /**
     * Push ack update 코드
     *
     * @param context
     */
    public static void updatePushReceiveLog(String messageId, String receiveId, Context context) {
        // Reports to the server that a push message reached this device. The POST is asynchronous,
        // and both success and failure are only logged.
        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/notify/update-receive-message-webview");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                Log.i("Push Token", "updateDeviceTokenOperation Success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Push Token", "updateDeviceTokenOperation Error : " + Arrays.toString(error.getStackTrace()));
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Volley calls getParams when it encodes the form body on its network thread, so
                // the user and token below are read from the singleton when the request is sent,
                // not when this method was called.
                Map<String, String> params = new HashMap<String, String>();
                params.put("platform", "android");

                params.put("messageId", messageId);
                params.put("receiveId", receiveId);

                // user_db_id is added only when a user model with a db id exists, so a user model
                // without one sends no such field.
                if (SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null)
                    params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                // An empty token is treated like a missing one and left out of the body.
                if (SwingSingleton.getInstance().getDeviceToken() != null && (!"".equals(SwingSingleton.getInstance().getDeviceToken())) )
                    params.put("device_token", SwingSingleton.getInstance().getDeviceToken());

                params.put("app_id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                // These headers identify the app, device and package; each request in this class
                // builds the same three.
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        // Each call builds a new queue with its own dispatcher threads. With
        // DefaultRetryPolicy(2000, 3, 1), the first attempt times out after 2000 ms, and each of
        // up to 3 retries adds the current timeout times 1, giving 2000, 4000, 8000 and 16000 ms.
        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        // Stopping the queue once its only request finishes keeps the per-call dispatcher threads
        // from outliving the request.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }


    /**
     * Registers the push token with the server for this app and device, tagged with the current
     * user's db id when one is known. Every login outcome in this class ends here, so the server
     * maps the token to whoever is now signed in.
     */
    public static void updateDeviceTokenOperation(final String deviceToken, final Context context) {

        // Nothing is sent in preview mode or without a token; the callers in this class pass the
        // singleton's token, so a null there skips registration without any log.
        if (SwingVariable.IS_PREVIEW_MODE) return;
        if (deviceToken==null) return;

        Log.i("Push Token", "updateDeviceTokenOperation token : " + deviceToken);

        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/common/update-device-key");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                Log.i("Push Token", "updateDeviceTokenOperation Success");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("Push Token", "updateDeviceTokenOperation Error : " + Arrays.toString(error.getStackTrace()));
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Unlike the receipt report, this body sends the token without an empty check;
                // platform and flag are sent as literal strings.
                params.put("token", deviceToken);
                params.put("platform", "android");
                params.put("flag", "ONS_V1");
                // The user is read when Volley builds the body, so the user set just before this
                // call by a login is the one sent.
                if (SwingSingleton.getInstance().getUserInfoModel() != null && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null)
                        params.put("user_db_id", SwingSingleton.getInstance().getUserInfoModel().getUserDbId());
                params.put("app_id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

    /**
     * 서버에 유저 로그인 관련 코드
     *
     * @param context
     * @param userId
     * @param userName
     */
    public static void makeUserToLoginWithGroup(final Context context, final String userId, final String userName, final String groupName, final boolean isAutoLogin) {
        // Signs up a user in a named group. When the account is created or already exists, it logs
        // in through loginToUser with the same fixed password string; that login call takes no
        // group name.
        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/webview/join-client-user-with-group");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                // If the body is not a JSON object, response stays null. Both that case and an
                // empty object are logged as a lost server connection and end the flow without a
                // login.
                JSONObject response = null;
                try {
                    response = new JSONObject(strResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (response == null || response.length()==0) {
                    Log.d("EXT-LOGIN", "disconnect_server");
                    return;
                }

                try {
                    Map<String, Object> resultMap = SwingUtils.jsonObjectToMap(response);
                    // A missing success key gives null, which Boolean.TRUE.equals treats as a
                    // failure.
                    Boolean success = (Boolean)resultMap.get("success");

                    if (Boolean.TRUE.equals(success)) {
                        // 회원가입이 정상적으로 처리됨.
                        SwingCommonClient.loginToUser(context, userId, "@wd", SwingVariable.APP_ID, isAutoLogin);
                    } else {
                        // Only the UserExistException reason leads on to login; any other reason
                        // ends the flow and leaves the stored user unchanged.
                        String errorCode = (String)resultMap.get("reason");
                        if ("UserExistException".equals(errorCode)) {
                            // 이미 회원가입 되어 있으므로 로그인 시도
                            SwingCommonClient.loginToUser(context, userId, "@wd", SwingVariable.APP_ID, isAutoLogin);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network and server errors are ignored, so a failed sign-up leaves the current user
            // as it was and reports nothing.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_string_id", userId);
                params.put("user_name", userName);
                // The account is created with a fixed password string that the follow-up login
                // reuses, so the sign-up and login literals must match.
                params.put("password", "@wd");
                params.put("group_name", groupName);
                params.put("id_type", "I");
                params.put("app_id", SwingVariable.APP_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }


    /**
     * 서버에 유저 로그인 관련 코드
     *
     * @param context
     * @param userId
     * @param userName
     */
    public static void makeUserToLogin(final Context context, final String userId, final String userName, final boolean isAutoLogin) {
        // Same sign-up-then-login flow as the group variant, but it posts to the plain join
        // endpoint and sends no group_name field.
        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/join-client-user");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                JSONObject response = null;
                try {
                    response = new JSONObject(strResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (response == null || response.length()==0) {
                    Log.d("EXT-LOGIN", "disconnect_server");
                    return;
                }

                try {
                    Map<String, Object> resultMap = SwingUtils.jsonObjectToMap(response);
                    Boolean success = (Boolean)resultMap.get("success");

                    if (Boolean.TRUE.equals(success)) {
                        // 회원가입이 정상적으로 처리됨.
                        SwingCommonClient.loginToUser(context, userId, "@wd", SwingVariable.APP_ID, isAutoLogin);
                    } else {
                        String errorCode = (String)resultMap.get("reason");
                        if ("UserExistException".equals(errorCode)) {
                            // 이미 회원가입 되어 있으므로 로그인 시도
                            SwingCommonClient.loginToUser(context, userId, "@wd", SwingVariable.APP_ID, isAutoLogin);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_string_id", userId);
                params.put("user_name", userName);
                params.put("password", "@wd");
                params.put("id_type", "I");
                params.put("app_id", SwingVariable.APP_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }


    /**
     * Switches the app to a named user that has no server account. user_db_id is removed from
     * preferences and the new model gets no db id, so later requests leave out user_db_id instead
     * of sending the previous account's id. commit writes synchronously before the device token is
     * re-registered under this user.
     */
    public static void guestUserToLogin(Context context, String userId, String userName, boolean isAutoLogin) {
        SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = profile.edit();
        editor.putString("user_id", userId);
        editor.remove("user_db_id");
        editor.commit();

        UserInfoModel userInfoModel = new UserInfoModel();
        userInfoModel.setUserId(String.valueOf(userId));
        userInfoModel.setUserName(userName);
        SwingSingleton.getInstance().setUserInfoModel(userInfoModel);

        updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
    }

    /**
     * Logs a user in and makes the result the current user. On success, user_info is copied into a
     * new UserInfoModel, saved to preferences and the singleton, and the device token is
     * re-registered. A success flag that is false or missing falls back to the guest user, and a
     * network error changes nothing.
     */
    public static void loginToUser(final Context context, final String userId, final String password, String appId, final boolean isAutoLogin) {
        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/user/login-client-user");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                Map<String,Object> resultMap = null;
                JSONObject response = null;
                try {
                    response = new JSONObject(strResponse);
                    resultMap = SwingUtils.jsonObjectToMap(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultMap == null) return; // not an answer: the stored user stays as it is

                Boolean success = (Boolean)resultMap.get("success");

                if (Boolean.TRUE.equals(success)) {
                    Map<String,Object> map = null;
                    try {
                        // user_info is read as a nested JSONObject, and its fields are looked up
                        // by the server's names userDbId, userStringId and userName.
                        JSONObject jsonUserObject = (JSONObject)resultMap.get("user_info");
                        map = SwingUtils.jsonObjectToMap(jsonUserObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // read write to user id
                    SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = profile.edit();

                    UserInfoModel userInfoModel = new UserInfoModel();
                    // String.valueOf turns an absent field into the text null, so the model and
                    // preferences hold that text rather than a missing value.
                    userInfoModel.setUserDbId(String.valueOf(map.get("userDbId")));
                    userInfoModel.setUserId(String.valueOf(map.get("userStringId")));
                    userInfoModel.setUserName(String.valueOf(map.get("userName")));

                    // Preferences are committed before the singleton is updated, and the token
                    // update runs last so its body picks up the new user's db id.
                    editor.putString("user_id", userInfoModel.getUserId());
                    editor.putString("user_db_id", userInfoModel.getUserDbId());
                    editor.commit();
                    SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
                    SwingCommonClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
                } else {
                    // A refused login signs in the guest user with the fixed id GUEST and a fixed
                    // display name.
                    guestUserToLogin(context, "GUEST", "손님", true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_string_id", userId);
                params.put("password", password);
                params.put("id_type", "I");
                params.put("app_id", SwingVariable.APP_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

    /**
     * Group version of loginToUser: it handles the reply the same way but posts to the group login
     * endpoint with group_name in the body.
     */
    public static void loginToUserWithGroup(final Context context, final String userId, final String password, final String groupName, String appId, boolean isAutoLogin) {
        String checkLoginUrl = SwingVariable.getSwingAPIServerHttpUrl("/webview/login-client-user-with-group");
        StringRequest request = new StringRequest(Request.Method.POST, checkLoginUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String strResponse) {
                Log.i("Ret:", strResponse);
                Map<String,Object> resultMap = null;
                JSONObject response = null;
                try {
                    response = new JSONObject(strResponse);
                    resultMap = SwingUtils.jsonObjectToMap(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (resultMap == null) return; // not an answer: the stored user stays as it is

                Boolean success = (Boolean)resultMap.get("success");

                // The success path and the guest fallback match loginToUser, including the token
                // re-registration under the new user.
                if (Boolean.TRUE.equals(success)) {
                    Map<String,Object> map = null;
                    try {
                        JSONObject jsonUserObject = (JSONObject)resultMap.get("user_info");
                        map = SwingUtils.jsonObjectToMap(jsonUserObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // read write to user id
                    SharedPreferences profile = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = profile.edit();

                    UserInfoModel userInfoModel = new UserInfoModel();
                    userInfoModel.setUserDbId(String.valueOf(map.get("userDbId")));
                    userInfoModel.setUserId(String.valueOf(map.get("userStringId")));
                    userInfoModel.setUserName(String.valueOf(map.get("userName")));

                    editor.putString("user_id", userInfoModel.getUserId());
                    editor.putString("user_db_id", userInfoModel.getUserDbId());
                    editor.commit();
                    SwingSingleton.getInstance().setUserInfoModel(userInfoModel);
                    SwingCommonClient.updateDeviceTokenOperation(SwingSingleton.getInstance().getDeviceToken(), context);
                } else {
                    guestUserToLogin(context, "GUEST", "손님", true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_string_id", userId);
                params.put("password", password);
                // group_name is the only body field that differs from loginToUser's.
                params.put("group_name", groupName);
                params.put("id_type", "I");
                params.put("app_id", SwingVariable.APP_ID);
                return params;
            }
            /**
             * Passing some request headers
             * */
            @Override
            public Map getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };

        // Uses the same per-call queue and retry policy as the other requests. This queue stops
        // when the login finishes, while the token update it may trigger runs on a queue of its
        // own.
        RequestQueue queue = Volley.newRequestQueue(context);
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 3, 1));
        queue.add(request);
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            @Override
            public void onRequestFinished(Request<Object> request) {
                queue.stop();
            }
        });
    }

}
