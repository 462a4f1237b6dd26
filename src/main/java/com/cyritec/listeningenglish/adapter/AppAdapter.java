/*
 * Shows a list of AppItem entries in a RecyclerView, one row per item, each with a title,
 * description, star rating and network image. The framework callbacks hand off to createHolder and
 * bindHolder, which work with AppViewHolder because the class extends the raw adapter type. Row
 * clicks are passed on as indexes to an ItemClickListener, which is optional and set through
 * setListener.
 */
package com.cyritec.listeningenglish.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyritec.listeningenglish.R;
import com.cyritec.listeningenglish.item.AppItem;
import com.cyritec.listeningenglish.utils.BitmapCache;

import java.util.ArrayList;

public class AppAdapter extends RecyclerView.Adapter {
    /**
     * The constructor keeps this list by reference, so the caller's later changes show up once the
     * adapter is notified.
     */
    private ArrayList<AppItem> items;
    private ItemClickListener  listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This cast holds because createHolder only builds AppViewHolder rows.
        bindHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AppAdapter(ArrayList<AppItem> items) {
        this.items = items;
    }

    public AppViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new AppViewHolder(v);
    }

    public void bindHolder(AppViewHolder holder, final int position) {
        final AppItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDesc());
        holder.rating.setRating(item.getRate());
        // The image loader comes from BitmapCache for the row's context, so every row loads
        // through that shared loader.
        holder.image.setImageUrl(item.getLinkImage(), BitmapCache.getImageLoader(holder.title.getContext()));
        // The listener field is read when the click happens, not at bind time, so a listener set
        // after binding still gets the click, and with none set the click does nothing. The index
        // passed is the position this holder was last bound to.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        NetworkImageView image;
        TextView title;
        TextView desc;
        RatingBar rating;
        View container;

        public AppViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.txt_name_app);
            desc = (TextView) itemView.findViewById(R.id.txt_desc);
            image = (NetworkImageView) itemView.findViewById(R.id.img_app);
            rating = (RatingBar) itemView.findViewById(R.id.rating_app);
            // container is the view that gets the row click listener in bindHolder.
            container = itemView.findViewById(R.id.layout_holder);
        }
    }
}
