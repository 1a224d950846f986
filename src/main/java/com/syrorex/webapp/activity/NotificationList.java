/*
 * Shows a paged list of notifications fetched over HTTP, loading the next page when the user
 * scrolls to the bottom. onCreate wires a RecyclerView to an adapter backed by Arraydatalist, adds
 * a scroll listener that calls loadMoreItems, and requests page 1. getCallUrl builds each request
 * URL, and CreateNotificationCall sends it with Volley. On success, parsejson appends rows to the
 * shared list and notifies the adapter. mCount, isLoading and isFinishedLoad steer the paging:
 * isLoading holds back a second request while one is in flight, isFinishedLoad stops paging after
 * a short page, and mCount is the page last asked for.
 */
package com.syrorex.webapp.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.syrorex.webapp.R;
import com.syrorex.webapp.adapter.NotificationAdapter;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;
import com.syrorex.webapp.system.resource.SwingSingleton;
import com.syrorex.webapp.system.resource.SwingVariable;
import com.syrorex.webapp.toolbar.NotificationRecyclerDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationList extends AppCompatActivity {
    /**
     * Base endpoint without a query string; getCallUrl appends every parameter to it.
     */
    public final String Notification_API_Link = SwingVariable.getSwingAPIServerHttpUrl("/webview/notification-list");
    /**
     * The adapter is given this same list object, so rows that parsejson adds in place reach the
     * screen only after notifyDataSetChanged.
     */
    public List Arraydatalist;
    public static String[] temp = new String[20];
    public RecyclerView recyclerView;
    public RecyclerView.Adapter notification_adapter;
    public LinearLayoutManager linearLayoutManager;
    /**
     * Holds the linkUrl of the item parsejson handled most recently; it is reset for each item
     * before being copied into that item.
     */
    public String seeMore;
    /**
     * Also the end-of-data threshold in parsejson: a page with fewer than 10 rows is taken as the
     * last one.
     */
    public int mPageSize = 10;
    /**
     * Starts at 1 because onCreate requests page 1 directly; loadMoreItems raises it before each
     * later request.
     */
    public int mCount = 1;
    public boolean isFinishedLoad = false; //리스트의 마지막인지 . 데이터가 더이상 없을 때
    public boolean isLoading = false; // a page request is in flight: the next page waits for it
    /**
     * Shown in place of the RecyclerView when there is nothing to list.
     */
    public LinearLayout listEmptyViewGroup;

    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag exists only from API 23 (M), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_notification_list);

        Arraydatalist = new ArrayList<>();
        listEmptyViewGroup = findViewById(R.id.list_empty_viewgroup);

        recyclerView = findViewById(R.id.notification_recyclerview);
        recyclerView.setHasFixedSize(true);
        notification_adapter = new NotificationAdapter(NotificationList.this, Arraydatalist);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(notification_adapter);
        //리스트아이템 사이간격
        NotificationRecyclerDecoration spaceDecoration = new NotificationRecyclerDecoration(0);
        recyclerView.addItemDecoration(spaceDecoration);
        //리스트아이템 무한스크롤 - 리스너추가
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                //리스트의 마지막 아이템이 완전히 보이고 데이터가 남아 있으면 다음 페이지 로딩
                if( (linearLayoutManager.findLastCompletelyVisibleItemPosition() == Arraydatalist.size() -1)  && !isFinishedLoad && !isLoading){
                    //마지막에 보여지는 아이템이 전체 리스트 아이템 -1 인 경우, 즉 첫번째 아이템이 0부터 시작하므로 하나 이동시켜 줘야 함
                    loadMoreItems();
                }
            }
        });
        // Matches the initial mCount of 1 and mPageSize of 10.
        String fetchURL = getCallUrl("1", "10");
        CreateNotificationCall(fetchURL);
    }



    public void onBack(View view) {
        finish();
    }

    /**
     * Example: with pageNo "2" and pageSize "10", the result is the base link plus
     * "?app=<APP_ID>&pageNo=2&pageSize=10", followed by &user_id only when a user model with a DB
     * id exists and by &app_install_datetime only when that preference is stored.
     */
    public final String getCallUrl(String pageNo, String pageSize){
        String callApiUrl = Notification_API_Link;
        String queryString = "";
        String userIdString = "&user_id=";
        String installDateString = "&app_install_datetime=";

        queryString += "?app=" + SwingVariable.APP_ID;
        queryString += "&pageNo=" + pageNo;
        queryString += "&pageSize=" + pageSize;

        if (SwingSingleton.getInstance().getUserInfoModel() != null
                && SwingSingleton.getInstance().getUserInfoModel().getUserDbId() != null) {
            queryString += userIdString + SwingSingleton.getInstance().getUserInfoModel().getUserDbId();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Returns null when the key was never written, and then the install-date parameter is left
        // out.
        String installDateTimeStr = prefs.getString("app_install_date", null);
        if (installDateTimeStr != null) {
            queryString += installDateString + installDateTimeStr;
        }

        return callApiUrl + queryString;

    }

    public void CreateNotificationCall(String fetchUrl){
        // Set before sending so the scroll listener cannot queue another page until a response or
        // error arrives.
        isLoading = true;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, fetchUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("Ret:",response);
                        // Cleared before parsing so a later scroll can request the next page even
                        // if parsing fails.
                        isLoading = false;
                        parsejson(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error");
                        isLoading = false;
                        // the page is asked for again at the next scroll; a list with nothing shows the empty view
                        if (mCount > 1) mCount--;
                        if (Arraydatalist.isEmpty()) {
                            listEmptyViewGroup.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }) {
            @Override
            public Map getHeaders() {
                Map params = new HashMap<String, String>();

                params.put("app-id", SwingVariable.APP_ID);
                params.put("uuid", SwingVariable.ANDROID_ID);
                params.put("package_name", SwingVariable.ANDROID_PACKAGE_NAME);
                return params;
            }
        };


        // Each call builds its own request queue rather than sharing one, and stops it when done.
        final RequestQueue requestQueue = Volley.newRequestQueue(NotificationList.this);
        // 20-second timeout, one retry, default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

        // Runs once the request finishes, whatever its outcome, clearing this queue's cache and
        // stopping it since the queue serves only this one request.
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener() {
            @Override
            public void onRequestFinished(Request request) {
                requestQueue.getCache().clear();
                requestQueue.stop();
            }
        });
    }




    public void loadMoreItems(){
        // Raised before the URL is built, so mCount always names the page being requested.
        mCount++; //리스트 끝에 왔을 때, count+=1
        String fetchURL = getCallUrl(String.valueOf(mCount), String.valueOf(mPageSize) );
        CreateNotificationCall(fetchURL);
    }


    public final void parsejson(String response) {

        // An empty body adds nothing, and isFinishedLoad stays false, so scrolling can ask again.
        if (!response.isEmpty()) {
            try {
                JSONObject jObj = new JSONObject(response);
                // A missing or non-array "data" field throws here and lands in the outer catch
                // with no rows added.
                JSONArray messageArray = jObj.getJSONArray("data");

                // The empty view is only used for page 1; an empty later page leaves the rows
                // already shown.
                if(mCount == 1 && (messageArray == null || messageArray.length() == 0)){
                    listEmptyViewGroup.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                // Example: 7 rows with a page size of 10 ends paging. Exactly 10 rows leaves it
                // open, so one more request is made, and it may return 0 rows.
                if(messageArray.length() < mPageSize){
                    isFinishedLoad = true ; //데이터가 없을 경우

                }


                for (int i = 0; i < messageArray.length(); i++) {
                    JSONObject messageObject = (JSONObject) messageArray.get(i);
                    DataMembers_Page_Menu dataMembers = new DataMembers_Page_Menu();


                    // Optional fields left at their defaults when absent or JSON null.
                    if(!messageObject.isNull("messageId")) {
                        dataMembers.messageId = messageObject.getString("messageId");
                    }

                    if(!messageObject.isNull("receiveId")) {
                        dataMembers.receiveId = messageObject.getString("receiveId");
                    }

                    // Title and content are required: getString throws if either is missing, which
                    // stops this response at that item while keeping the rows already added.
                    dataMembers.postTitle = messageObject.getString("messageTitle");
                    dataMembers.postdescription = messageObject.getString("messageContent");


                    if(!messageObject.isNull("readDatetime")) {
                        dataMembers.readDatetime = messageObject.getLong("readDatetime");
                    }

                    // regiDatetime arrives as a string of epoch milliseconds and is formatted as
                    // month/day hour:minute in the device's default time zone.
                    Date date = new Date(Long.parseLong(messageObject.getString("regiDatetime")));
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");
                    String dateStr = sdf.format(date);
                    dataMembers.date = dateStr;


                    // messageMeta is itself a JSON-encoded string, so it is parsed a second time
                    // into its own object.
                    String messageMeta = messageObject.getString("messageMeta");
                    JSONObject jsonObj = new JSONObject(messageMeta);

                    // An error in the meta fields is caught here, so the item is still added, just
                    // without its image or link.
                    try {
                        if (jsonObj.has("imageUrl")) {
                            dataMembers.imgurl = jsonObj.getString("imageUrl");
                        } else {
                            dataMembers.imgurl = null;
                        }
                        if(jsonObj.has("linkUrl")){
                            seeMore = jsonObj.getString("linkUrl");
                        } else {
                            seeMore = null;
                        }

                        dataMembers.posturl = seeMore;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Arraydatalist.add(dataMembers);
                    // Called once per added item, each time rebinding the whole list.
                    notification_adapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }



    // ****************************************
    // close
    // ****************************************
    public void finishact(View view){
        // Ends the activity, like onBack.
        finish();
    }



}
