/*
 * Builds a navigation menu from a JSON tree and shows it as a flat RecyclerView list.
 * setDataByString passes the root's "childList" to addDataListByLoop, which turns each JSON node
 * into a MenuLinkData. It appends each node before its children, so nesting becomes list order.
 * Each entry gets a view type: 0 for a header row, 1 for a clickable item row. onCreateViewHolder
 * and onBindViewHolder use that type to pick the layout, load the icon with Glide and set the item
 * click handler. The click handler needs the context to be a WebActivity.
 */
package com.syrorex.webapp.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.datamember.MenuLinkData;
import com.syrorex.webapp.system.resource.SwingVariable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMenuAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * Raw list read by getItemCount, getItemViewType and onBindViewHolder, and appended to by
     * addDataListByLoop; every element must be a MenuLinkData or the casts fail.
     */
    public final List dataMembers;

    public AppMenuAdapter(Context context, List dataMembers) {
        this.context = context;
        this.dataMembers = dataMembers;
    }

    /**
     * Holder for view type 0 (header rows), bound to the menu_title layout; it gets no click
     * listener.
     */
    public class TitleViewHolder extends RecyclerView.ViewHolder  {

        public TextView titletext;
        public ImageView menuIcon;
        public LinearLayout holderlayout;
        public LinearLayout itemlayout;

        public TitleViewHolder(View itemView) {
            super(itemView);
            menuIcon = itemView.findViewById(R.id.LinkMenuIcon);
            titletext = itemView.findViewById(R.id.LinkMenuName);
            holderlayout = itemView.findViewById(R.id.menu_recyclerview);
            itemlayout = itemView.findViewById(R.id.main_menu_layout);
        }
    }

    /**
     * Holder for item rows (view type 1 or any other value) inflated from menu_items.
     */
    public  class ItemViewHolder extends RecyclerView.ViewHolder  {

        public ImageView image;
        public TextView titletext;
        public LinearLayout holderlayout;
        public LinearLayout itemlayout;

        public ItemViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.recyc_menu_icon);
            titletext = itemView.findViewById(R.id.recyc_menu_text);
            holderlayout = itemView.findViewById(R.id.menu_recyclerview);
            itemlayout = itemView.findViewById(R.id.menu_page_home);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RecyclerView.ViewHolder holder;
        // Type 0 inflates the title layout; 1 and every other value share the item layout, so an
        // unexpected type still renders as an item.
        if (viewType == 0) {
            View v = li.inflate(R.layout.menu_title, parent, false);
            holder = new TitleViewHolder(v);
        } else if(viewType == 1){
            View v = li.inflate(R.layout.menu_items, parent, false);
            // The colour is set once, when the view is inflated, and not on bind, so a recycled
            // holder keeps it; Color.parseColor throws IllegalArgumentException on a string it
            // cannot parse.
            if (SwingVariable.ADV_TEXT_COLOR_MENU != null) {
                TextView titletext = v.findViewById(R.id.recyc_menu_text);
                titletext.setTextColor(Color.parseColor(SwingVariable.ADV_TEXT_COLOR_MENU));
            }
            holder = new ItemViewHolder(v);
        } else {
            View v = li.inflate(R.layout.menu_items, parent, false);
            if (SwingVariable.ADV_TEXT_COLOR_MENU != null) {
                TextView titletext = v.findViewById(R.id.recyc_menu_text);
                titletext.setTextColor(Color.parseColor(SwingVariable.ADV_TEXT_COLOR_MENU));
            }
            holder = new ItemViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The same position that getItemViewType used picks the entry, so the holder type and the
        // item always come from one MenuLinkData.
        final MenuLinkData item = (MenuLinkData) dataMembers.get(position);
        if (holder instanceof TitleViewHolder) {
            TitleViewHolder _holder = (TitleViewHolder) holder;
            _holder.titletext.setText(item.getPostContent());
            if (item.getImgurl() != null) {
                _holder.menuIcon.setVisibility(View.VISIBLE);
                Log.d("menu adapter", item.getImgurl());
                // Resource URIs (as built by addDataListByLoop) load with disk caching off; any
                // other URL uses Glide's default disk cache.
                if (item.getImgurl().startsWith("android.resource://")) {
                    Glide.with(context).load(item.getImgurl()).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(_holder.menuIcon);
                } else {
                    Glide.with(context).load(item.getImgurl()).centerCrop().into(_holder.menuIcon);
                }
            } else {
                // Hidden here and shown again above, since a recycled holder may come hidden.
                _holder.menuIcon.setVisibility(View.GONE);
            }
        } else  if (holder instanceof ItemViewHolder) {
            ItemViewHolder _holder = (ItemViewHolder) holder;
            _holder.titletext.setText(item.getPostContent());
                if (item.getImgurl() != null) {
                    _holder.image.setVisibility(View.VISIBLE);
                    Log.d("menu adapter", item.getImgurl());
                    if (item.getImgurl().startsWith("android.resource://")) {
                        Glide.with(context).load(item.getImgurl()).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(_holder.image);
                    } else {
                        Glide.with(context).load(item.getImgurl()).centerCrop().into(_holder.image);
                    }
                } else {
                    _holder.image.setVisibility(View.GONE);
                }

            // Only item rows get a click listener, so tapping a header does nothing here; each
            // bind replaces the listener, so it always captures the item now shown, and context
            // must be a WebActivity or the cast throws.
            _holder.itemlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String urls = item.getValue();
                    ((WebActivity) context).HandleIntent(urls);
                }
            });
        }
    }

    /**
     * Looks up a drawable by name in this app's own resources through a package context. It
     * returns 0 when no drawable has that name. NameNotFoundException comes only from
     * createPackageContext.
     */
    public final int getResource(String resourcename, Context context) throws PackageManager.NameNotFoundException {
        final Context otherContext = context.createPackageContext(context.getPackageName(), 0);
        Resources appRes = otherContext.getResources();
        int resID = appRes.getIdentifier(resourcename, "drawable", context.getPackageName());
        return resID;
    }

    @Override
    public int getItemCount() {
        return dataMembers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored view type (set in addDataListByLoop to 0 or 1) drives the layout choice in
        // onCreateViewHolder.
        return ((MenuLinkData) dataMembers.get(position)).getViewType();
    }

    /**
     * Walks one level of menu JSON in order and recurses into children. Each element must be a
     * JSONObject, or the cast throws ClassCastException. Nothing here tells the adapter that its
     * list changed.
     */
    public void addDataListByLoop(JSONArray menuList) throws JSONException {
        for (int i = 0; i < menuList.length(); i++) {
            JSONObject menuOb = (JSONObject) menuList.get(i);
            // Missing keys become null rather than throwing, so a node may lack a name, type, URL
            // or metadata.
            String lp_menu = menuOb.has("menuName") ? menuOb.getString("menuName") : null;
            String lp_type = menuOb.has("menuActionTypeCode") ? menuOb.getString("menuActionTypeCode") : null;
            String lp_value = menuOb.has("linkUrl") ? menuOb.getString("linkUrl") : null;
            String linkMeta = menuOb.has("linkMeta") ? menuOb.getString("linkMeta") : null;
            String iconImgUrl = null;
            JSONObject linkMetaJson = null;
            // A null or malformed linkMeta makes the constructor throw; the empty catch leaves
            // linkMetaJson null, so that entry simply has no icon.
            try {
                linkMetaJson = new JSONObject(linkMeta);
            } catch (Exception e) { }
            // "font-icon" takes icon-css and "file-url" takes icon-url; any other icon-type leaves
            // iconImgUrl null.
            if (linkMetaJson != null && linkMetaJson.has("icon-type")) {
                String activeImgType = linkMetaJson.getString("icon-type");
                if ("font-icon".equals(activeImgType)) {
                    if (linkMetaJson.has("icon-css")) {
                        iconImgUrl = linkMetaJson.getString("icon-css"); // 예) fab fa-rocketchat
                    }
                } else if ("file-url".equals(activeImgType)) {
                    if (linkMetaJson.has("icon-url")) {
                        iconImgUrl = linkMetaJson.getString("icon-url");
                    }
                }

                // 리소스 이미지인 경우 URI 변환처리
                String appPackageName = context.getPackageName();
                if (iconImgUrl != null && !iconImgUrl.startsWith("http://") && !iconImgUrl.startsWith("https://")) {
                    try {
                        // a name with no drawable (such as a font icon's CSS class) gives id 0: no icon
                        int resId = getResource(iconImgUrl, context);
                        Uri imgUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + appPackageName + "/" + resId);
                        iconImgUrl = resId != 0 ? imgUri.toString() : null;
                    } catch (PackageManager.NameNotFoundException e) {
                        // On this exception iconImgUrl keeps the raw name it had, and that string
                        // is later handed to Glide.
                        e.printStackTrace();
                    }
                }
            }
            // A childList that exists but is not an array makes getJSONArray throw JSONException
            // out of this method.
            JSONArray lp_submenu = menuOb.has("childList") ? menuOb.getJSONArray("childList") : null;

            final MenuLinkData menuItem = new MenuLinkData();
            menuItem.setPostTitle(lp_menu);
            // Title and content both hold the menu name; the row text is bound from the content.
            menuItem.setPostContent(lp_menu);
            menuItem.setPosturl(lp_value);
            menuItem.setValue(lp_value); // url

            // A non-empty child list forces a header (type 0) whatever the type code. Otherwise
            // only "MENU" gives 0. APP_PAGE, LINK, unknown codes and null all give 1.
            if (lp_submenu != null && lp_submenu.length() > 0) {
                menuItem.setViewType(0);
            } else {
                if ("MENU".equals(lp_type)) {
                    menuItem.setViewType(0);
                } else if ("APP_PAGE".equals(lp_type)) {
                    menuItem.setViewType(1);
                } else if ("LINK".equals(lp_type)) {
                    menuItem.setViewType(1);
                } else {
                    menuItem.setViewType(1);
                }
            }

            menuItem.setImgurl(iconImgUrl);
            // The parent is added before recursing. For example, A with children B and C, where B
            // has child D, gives the order A, B, D, C.
            dataMembers.add(menuItem);

            if (lp_submenu != null && lp_submenu.length() > 0) {
                // Recursion depth equals the JSON nesting depth, and the same dataMembers list
                // collects every level.
                addDataListByLoop(lp_submenu);
            }
        }
    }

    /**
     * A null object does nothing. If childList is missing or not an array, or a node fails later,
     * the exception is printed. Entries added before the failure stay in the list.
     */
    public void setDataByString(JSONObject jObj) {
        if (jObj != null) {
            try {
                JSONArray menuList = jObj.getJSONArray("childList");
                addDataListByLoop(menuList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
