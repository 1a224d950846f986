/*
 * Shows saved bookmarks as rows with a title, a link and an image fetched from the bookmark's
 * host. Tapping the title or the link sends the bookmark URL as a local "handle_intent" broadcast,
 * with the URL in the "name" extra, and then finishes the Bookmarks screen. A long press on the
 * title, or a tap on the delete image, passes the three bookmark fields to
 * Bookmarks.deleteBookmark. The context must be a Bookmarks activity for these handlers.
 */
package com.syrorex.webapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.Bookmarks;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.datamember.DataList_Bookmarks;

import java.util.List;

public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.Vholder> {
    public final Context context;
    /**
     * Every element must be a DataList_Bookmarks, as onBindViewHolder casts each one.
     */
    public final List dataMemberses;

    public BookmarkAdapter(Context context, List dataMemberses, WebActivity webActivity) {
        this.context = context;
        this.dataMemberses = dataMemberses;

    }


    @NonNull
    @Override
    public Vholder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li=LayoutInflater.from(context);
        View v= li.inflate(R.layout.bookmark_items,parent,false);
        Vholder holder = new Vholder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final Vholder holder, int position) {
        final DataList_Bookmarks item = (DataList_Bookmarks) dataMemberses.get(position);

        holder.bookmark_title.setText(item.Bookmark_title);
        holder.bookmark_link.setText(item.Bookmark_link);
            Glide.with(context)
                    .asBitmap()
                    .load("https://"+item.Host_url)
                    .placeholder(R.drawable.image_placeholder)
                    .centerCrop()
                    .into(holder.image);

        // Returning true consumes the long press, so the row delivers no click after it.
        holder.bookmark_title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                 ((Bookmarks)context).deleteBookmark(item.Bookmark_title,item.Bookmark_link,item.Host_url);
                return true;
            }
        });
        //Deleting the bookmarks
        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Bookmarks)context).deleteBookmark(item.Bookmark_title,item.Bookmark_link,item.Host_url);
            }
        });



        //Intent handling on the click of the titles and links of the bookmarks list
        holder.bookmark_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String urls = item.Bookmark_link;
                Intent actionIntent = new Intent("handle_intent");
                actionIntent.putExtra("name",urls);
                LocalBroadcastManager.getInstance(context).sendBroadcast(actionIntent);
                ((Bookmarks) context).finish();
            }
        });

        holder.bookmark_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String urls = item.Bookmark_link;
                Intent actionIntent = new Intent("handle_intent");
                actionIntent.putExtra("name",urls);
                LocalBroadcastManager.getInstance(context).sendBroadcast(actionIntent);
                ((Bookmarks) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataMemberses.size();
    }
    /**
     * Holder for one bookmarks row; deleteImage is the second image view in the row and is the
     * delete target.
     */
    public class Vholder extends RecyclerView.ViewHolder {

        public ImageView image,deleteImage;
        public TextView bookmark_title,bookmark_link;
        public LinearLayout holderlayout;

        public Vholder(View itemView) {

            super(itemView);
            image = itemView.findViewById(R.id.bookmark_image);
            deleteImage = itemView.findViewById(R.id.bookmark_image2);
            bookmark_title = itemView.findViewById(R.id.bookmark_title);
            bookmark_link = itemView.findViewById(R.id.bookmark_link);
            holderlayout = itemView.findViewById(R.id.bookmarks_recyclerview);

        }

    }
}
