/*
 * Shows bottom toolbar entries as image-only cells. Tapping a cell passes that entry's value to
 * WebActivity.HandleIntent, so the context must be a WebActivity. A null imgurl shows the
 * image_placeholder drawable. android.resource URIs load through Glide with disk caching off, and
 * other URLs use Glide's default caching.
 */
package com.syrorex.webapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.syrorex.webapp.R;
import com.syrorex.webapp.activity.WebActivity;
import com.syrorex.webapp.datamember.DataMembers_Toolbar;

import java.util.List;

public class BottomToolbarAdapter extends RecyclerView.Adapter<BottomToolbarAdapter.Vholder> {
    public final Context context;
    public final List dataMemberses;

    public BottomToolbarAdapter(Context context, List dataMemberses) {
        this.context = context;
        this.dataMemberses = dataMemberses;
    }

    @NonNull
    @Override
    public Vholder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li=LayoutInflater.from(context);
        View v= li.inflate(R.layout.bottom_toolbar_list,parent,false);
        Vholder holder = new Vholder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final Vholder holder, int position) {
        final DataMembers_Toolbar item = (DataMembers_Toolbar) dataMemberses.get(position);

        // Any exception while setting the image is printed, and binding goes on to set the click
        // listener.
        try {
            if(item.imgurl == null){
                final Context otherContext = context.createPackageContext(context.getPackageName(), 0);
                Resources appRes = otherContext.getResources();
                holder.image.setImageDrawable(appRes.getDrawable(R.drawable.image_placeholder));
            } else {
                Log.d("toolbar adapter", item.imgurl);
                if (item.imgurl.startsWith("android.resource://")) {
                    Glide.with(context).load(item.imgurl).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop().into(holder.image);
                } else {
                    Glide.with(context).load(item.imgurl).centerCrop().into(holder.image);
                }
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        // The listener is set on the whole row view, which the holder marks clickable, and each
        // bind replaces it with one that captures the current item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urls = item.value;
                ((WebActivity) context).HandleIntent(urls);
            }
        });


    }

    @Override
    public int getItemCount() {
        return dataMemberses.size();
    }

    public class Vholder extends RecyclerView.ViewHolder {

        public ImageView image;
        public LinearLayout holderlayout;

        public Vholder(View itemView) {

            super(itemView);
            // Makes the row view clickable so taps reach the listener set in onBindViewHolder.
            itemView.setClickable(true);
            image = itemView.findViewById(R.id.bottomtbar_image);
            holderlayout = itemView.findViewById(R.id.bottom_recyc);

        }

    }
}
