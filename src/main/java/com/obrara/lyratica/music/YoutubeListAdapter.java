package com.obrara.lyratica.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obrara.lyratica.R;

import java.util.ArrayList;

public class YoutubeListAdapter extends RecyclerView.Adapter<YoutubeListAdapter.ViewHolder> {
    /**
     * Index of the highlighted row, or -1 for none. It is passed in so that a selection made
     * earlier can be shown again.
     */
    int selection = -1;
    
    /**
     * Public and static: every instance and getItem read this same list, and each constructor
     * replaces it.
     */
    public static ArrayList<YouTubeSong> songs;
    
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    private Context context;
    
    public YoutubeListAdapter(Context context, ArrayList<YouTubeSong> songs, int selected) {
        this.context = context;
        selection = selected;
        this.mInflater = LayoutInflater.from(context);
        YoutubeListAdapter.songs = songs;
    }
    
    @Override
    public YoutubeListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = mInflater.inflate(R.layout.item_afp_result, parent, false);
        return new ViewHolder(view);
    }
    
    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(YoutubeListAdapter.ViewHolder holder, int position) {
        // Get the data model based on position
        final YouTubeSong song = songs.get(position);
        Log.d("onBindViewHolder", song.toString());
        // Glide loads the image asynchronously. Binding a recycled view to a new URL supersedes
        // the request still pending for that view.
        Glide.with(context).load(song.thumb).into(holder.thumbnail);
        holder.tvSongArtist.setText(song.uploader);
        holder.tvSongTitle.setText(song.title);
        // Both branches reset the background and colours, because holders are reused across
        // positions.
        if (position == selection) {
            holder.itemView.setBackgroundResource(R.drawable.gradient_horizontal_white);
            holder.tvSongArtist.setTextColor(Color.DKGRAY);
            holder.tvSongTitle.setTextColor(Color.BLACK);
        } else {
            holder.itemView.setBackgroundResource(R.color.trans);
            holder.tvSongArtist.setTextColor(0xffbbbbbb);
            holder.tvSongTitle.setTextColor(Color.WHITE);
         }
    }
    
    // total number of rows
    @Override
    public int getItemCount() {
        return songs.size();
    }
    
    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView tvSongArtist;
        private TextView tvSongTitle;
        private ImageView thumbnail;
        
        public ViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            // A transparent thumbnail background lets the row background show until the image
            // arrives.
            thumbnail.setBackgroundColor(Color.TRANSPARENT);
            tvSongArtist = itemView.findViewById(R.id.tvSongArtist);
            tvSongTitle = itemView.findViewById(R.id.tvSongTitle);
            itemView.setOnClickListener(this);
        }
        
        @Override
        public void onClick(View view) {
            tvSongTitle.setHorizontallyScrolling(true);
            tvSongTitle.setSelected(true);
            // No notify is called, so the new highlight appears only when rows rebind. A position
            // of -1, reported for removed holders, clears the selection and is not passed on.
            selection = getAdapterPosition();
            if (mClickListener != null && selection != RecyclerView.NO_POSITION) mClickListener.onItemClick(view, getAdapterPosition());
        }
        
    }
    
    // convenience method for getting data at click position
    public YouTubeSong getItem(int id) {
        // An id outside 0 to size-1 throws IndexOutOfBoundsException.
        return songs.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
