/*
 * Lists saved bookmarks and lets the user delete them. Bookmarks live in the "PREFERENCES_NAME"
 * preferences as three Gson-encoded string lists under "links", "title" and "webhost", and one
 * index across all three is one bookmark. LoadBookmarks turns those lists into DataList_Bookmarks
 * items in Arraydatalist, the list the BookmarkAdapter shows, or shows the empty view instead.
 * deleteBookmark rewrites all three lists without the chosen link and then recreates the activity,
 * so the list is rebuilt from storage.
 */
package com.syrorex.webapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrorex.webapp.R;
import com.syrorex.webapp.adapter.BookmarkAdapter;
import com.syrorex.webapp.datamember.DataList_Bookmarks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Bookmarks extends AppCompatActivity {

    /*All Variable Instances*/
    public RecyclerView bookMarkListView;

    public RecyclerView.Adapter bookmark_Adapter;
    public LinearLayoutManager linearLayoutManager;
    /**
     * This is the same list object the adapter was given, so items added here appear after
     * notifyDataSetChanged; it holds DataList_Bookmarks items.
     */
    public List Arraydatalist;
    public LinearLayout listEmptyViewGroup;

    /**
     * Map keys used while building each row; TAG_HOST's value "webhost" matches both the
     * preference key and the literal used when reading the map back.
     */
    public static String TAG_TITLE = "title", TAG_LINK = "link";
    public Myinterface myinterface;
    public static String TAG_HOST = "webhost";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light status bar flag, which turns status bar icons dark, exists only from API 23
        // (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_bookmarks);

        Arraydatalist =new ArrayList<>();
        bookMarkListView = findViewById(R.id.bookmarks_recyclerview);
        listEmptyViewGroup = findViewById(R.id.list_empty_viewgroup);

        bookmark_Adapter = new BookmarkAdapter(Bookmarks.this, Arraydatalist, (WebActivity) myinterface);
        bookMarkListView.setAdapter(bookmark_Adapter);
        linearLayoutManager = new LinearLayoutManager(this);
        bookMarkListView.setLayoutManager(linearLayoutManager);
        // Fixed size tells the RecyclerView that item changes never alter its own bounds, so it
        // skips re-measuring itself.
        bookMarkListView.setHasFixedSize(true);
        /*Async task to get Bookmarks data from local storage and display it in the list*/
        new LoadBookmarks().execute();


    }
    /*
     * Method for finishing the the current activity
     * */
    public void finishact(View view)
    {
        finish();
    }

    /*
     * Method for a back button pressed
     * */
    public void onBack(View view) {
        finish();
    }

    /*
     * Async task for a retrieving bookmarks data from local storage and displaying in list view
     * */
    public class LoadBookmarks extends AsyncTask<String, Void, Void>
    {
        private LoadBookmarks() {}

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(String... args)
        {

            // The background thread only posts this Runnable to the main thread, so reading
            // preferences, parsing and every view change happen on the UI thread, and
            // doInBackground returns at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences pref = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
                    String jsonlink = pref.getString("links", null);
                    String title = pref.getString("title", null);
                    String bookmarkhost = pref.getString("webhost", null);
                    // Links and titles must both exist; if either key is missing, the empty view
                    // replaces the list.
                    if ((jsonlink != null) && (title!= null))
                    {
                        ArrayList<String> linkArray;
                        ArrayList<String> titleArray;
                        ArrayList<String> faviconarray;
                        Gson gson = new Gson();
                        linkArray = gson.fromJson(jsonlink, new TypeToken<ArrayList<String>>(){}.getType());
                        titleArray = gson.fromJson(title, new TypeToken<ArrayList<String>>(){}.getType());
                        faviconarray = gson.fromJson(bookmarkhost, new TypeToken<ArrayList<String>>(){}.getType());

                        // The links list sets the bookmark count. Titles and hosts are read at the
                        // same index, so both must be at least as long as links. An empty links
                        // list also shows the empty view.
                        if (linkArray != null && linkArray.size() != 0) {
                            for (int i = 0; i < linkArray.size(); i++ )
                            {
                                HashMap<String, String> dataHashMap = new HashMap<String, String>();
                                DataList_Bookmarks dataMembers = new DataList_Bookmarks();
                                // A blank title gets a numbered placeholder, so the bookmark at
                                // index 0 shows as "Bookmark 1".
                                if (titleArray.get(i).length() == 0) {
                                    dataHashMap.put(TAG_TITLE, "Bookmark " + (i + 1));
                                } else {
                                    dataHashMap.put(TAG_TITLE, titleArray.get(i));
                                }
                                dataHashMap.put(TAG_LINK, linkArray.get(i));
                                dataHashMap.put(TAG_HOST, faviconarray.get(i));

                                dataMembers.Bookmark_title = dataHashMap.get(TAG_TITLE);
                                dataMembers.Bookmark_link = dataHashMap.get(TAG_LINK);
                                dataMembers.Host_url = dataHashMap.get("webhost");

                                Arraydatalist.add(dataMembers);
                                bookmark_Adapter.notifyDataSetChanged();

                            }
                        }
                        else {
                            listEmptyViewGroup.setVisibility(View.VISIBLE);
                            bookMarkListView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        listEmptyViewGroup.setVisibility(View.VISIBLE);
                        bookMarkListView.setVisibility(View.GONE);

                    }

                }
            });

            return null;
        }

    }

    /*
     * Method for deleting a bookmarks from local storage
     * */
    public void deleteBookmark(final String  title_home, final String link_home, final String host_home){

        // Only the "yes" button changes storage. Matching uses the link alone, since title_home
        // and host_home are never compared, and indexOf picks the first stored entry with that
        // link.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.delete_alert))
                .setMessage(getResources().getString(R.string.bookmark_confirm_delete_message))
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        SharedPreferences pref = getSharedPreferences("PREFERENCES_NAME", Context.MODE_PRIVATE);
                        String jsonlink = pref.getString("links", null);
                        String title = pref.getString("title", null);
                        String host = pref.getString("webhost", null);


                        // All three keys must be present; otherwise nothing is written and the
                        // dialog just closes.
                        if((jsonlink != null) && (title!= null)&&(host!= null))
                        {
                            ArrayList<String> arrayLinks;
                            ArrayList<String> arrayTitle;
                            ArrayList<String> arrayhost;
                            Gson gson = new Gson();
                            arrayLinks = gson.fromJson(jsonlink, new TypeToken<ArrayList<String>>(){}.getType());
                            arrayTitle = gson.fromJson(title, new TypeToken<ArrayList<String>>(){}.getType());
                            arrayhost = gson.fromJson(host, new TypeToken<ArrayList<String>>(){}.getType());

                            // The link's index is dropped from all three lists, so they stay in
                            // step even when another bookmark shares the title or host.
                            int index = arrayLinks.indexOf(link_home);
                            // A link that isn't found leaves the lists as they were, but they are
                            // still written back unchanged.
                            if (index >= 0) {
                                arrayLinks.remove(index);
                                arrayTitle.remove(index);
                                arrayhost.remove(index);
                            }


                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background, so the reload that follows already sees the
                            // shortened lists.
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("links", new Gson().toJson(arrayLinks));
                            editor.putString("title", new Gson().toJson(arrayTitle));
                            editor.putString("webhost", new Gson().toJson(arrayhost));
                            editor.apply();

                            bookmark_Adapter.notifyDataSetChanged();

                            // recreate rebuilds the activity, and its onCreate starts with an
                            // empty list and loads again from the updated preferences.
                            recreate();

                            new LoadBookmarks().execute();

                        }
                        dialog.dismiss();

                    }
                })
                .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                })
                ;


        builder.show();

    }


}
