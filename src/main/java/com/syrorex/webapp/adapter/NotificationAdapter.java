/*
 * Lists received push notifications, each with a title, description, date and an optional image.
 * The See more and Share buttons show only when the row has a URL. Tapping the row or See more
 * sends that URL as a local "handle_intent" broadcast, with the URL in the "name" extra, and
 * finishes the host Activity. Either tap also calls SwingCommonClient.updatePushReceiveLog with
 * messageId and receiveId while readDatetime is null. Share opens a chooser with a plain-text
 * message.
 */
package com.syrorex.webapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.syrorex.network.SwingCommonClient;
import com.syrorex.webapp.R;
import com.syrorex.webapp.datamember.DataMembers_Page_Menu;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Vholder> {
    public final Context context;
    /**
     * Every element must be a DataMembers_Page_Menu, as onBindViewHolder casts each one.
     */
    public final List dataMemberses;

    public NotificationAdapter(Context context, List dataMemberses) {
        this.context = context;
        this.dataMemberses = dataMemberses;
    }


    @NonNull
    @Override
    public Vholder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li=LayoutInflater.from(context);
        View v= li.inflate(R.layout.notification_items,parent,false);
        Vholder holder = new Vholder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final Vholder holder, int position) {
        final DataMembers_Page_Menu item = (DataMembers_Page_Menu) dataMemberses.get(position);

        holder.titletext.setText(item.postTitle);
        holder.description.setText(item.postdescription);
        holder.date.setText(item.date);

        // The image is hidden when imgurl is null and shown again otherwise, so a recycled holder
        // never keeps a hidden state from an earlier row.
        if (item.imgurl != null) {
            Glide.with(context).load(item.imgurl).placeholder(R.drawable.image_placeholder).centerCrop().into(holder.image);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // Buttons are hidden for rows with no URL and shown again for rows with one, since
        // recycled holders may have been hidden by an earlier row.
        if (item.posturl == null ||  "".equals(item.posturl) ) {
            holder.SeeMore_Button.setVisibility(View.GONE);
            holder.Share_Notification_Button.setVisibility(View.GONE);
        } else {
            holder.SeeMore_Button.setVisibility(View.VISIBLE);
            holder.Share_Notification_Button.setVisibility(View.VISIBLE);
        }

        holder.holderlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a non-empty URL is broadcast, and only then is the Activity finished.
                if (item.posturl != null && !"".equals(item.posturl)) {
                    String urls = item.posturl;

                    Intent actionIntent = new Intent("handle_intent");
                    actionIntent.putExtra("name",urls);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(actionIntent);

                    ((Activity)context).finish();

                }



                // Runs whether or not a URL was broadcast, so rows without a URL are still
                // reported; nothing here sets readDatetime, so every tap on the same bound item
                // repeats the call.
                if (item.readDatetime == null) {
                    SwingCommonClient.updatePushReceiveLog(item.messageId, item.receiveId, context);
                }

            }
        });

//      Share button
        holder.Share_Notification_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent sharingIntent=new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = item.postdescription+" "+item.posturl;
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                context.startActivity(Intent.createChooser(sharingIntent, "Share via"));

            }
        });

//      See more button
        holder.SeeMore_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks only for null; an empty URL cannot reach this handler in practice, since
                // the button is hidden for empty URLs at bind time.
                if (item.posturl != null) {
                    String urls = item.posturl;

                    Intent actionIntent = new Intent("handle_intent");
                    actionIntent.putExtra("name",urls);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(actionIntent);

                    ((Activity)context).finish();
                }

                // Same read report as the row tap, sent whether or not a URL was broadcast.
                if (item.readDatetime == null) {
                    SwingCommonClient.updatePushReceiveLog(item.messageId, item.receiveId, context);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataMemberses.size();
    }
    /**
     * Holder for one notification row; holderlayout is the row-wide tap target, separate from the
     * two buttons.
     */
    public class Vholder extends RecyclerView.ViewHolder {

        public ImageView image;
        public TextView titletext,description,date;
        public LinearLayout holderlayout;
        public Button Share_Notification_Button,SeeMore_Button;

        public Vholder(View itemView) {

            super(itemView);
            image = itemView.findViewById(R.id.info_img);
            titletext = itemView.findViewById(R.id.notification_title);
            SeeMore_Button = itemView.findViewById(R.id.notify_sseemore);
            Share_Notification_Button = itemView.findViewById(R.id.notify_share);
            date = itemView.findViewById(R.id.notif_date);
            description = itemView.findViewById(R.id.notification_content);
            holderlayout = itemView.findViewById(R.id.notification_layout);

        }

    }

}
