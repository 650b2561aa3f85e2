package com.obrara.lyratica.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.lyratica.R;

import java.util.ArrayList;

/**
 * Song list for choose.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.ViewHolder> {
    /**
     * -1 means no row is highlighted. A click sets it and bind compares it against each position.
     */
    int selectedNo = -1;
    
    /**
     * Static, so every adapter instance shares one list, and constructing a new adapter replaces
     * the list for the existing ones.
     */
    private static ArrayList<Song> songs;
    
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    private Context context;
    
    // data is passed into the constructor
    public SongListAdapter(Context context, ArrayList<Song> songData) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        songs = songData;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_song, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Song song = songs.get(position);
        Log.d("onBindViewHolder", song.getTitle());
        holder.tvSongName.setText(song.getTitle());
        // getArtist() must not return null. Visibility is set in both branches because a recycled
        // holder keeps whatever the previous row left.
        if (song.getArtist().length() > 0){
            holder.tvSongArtist.setVisibility(View.VISIBLE);
            holder.tvSongArtist.setText(song.durationStr + " - " +song.getArtist());
        } else {
            holder.tvSongArtist.setVisibility(View.VISIBLE);
            holder.tvSongArtist.setText(song.durationStr);
        }

        // Background and both text colours are reset on every bind, because otherwise a reused
        // holder could still show the highlight of another row.
        if (position == selectedNo) {
            holder.rlSongBG.setBackgroundResource(R.drawable.gradient_horizontal_white);
            holder.tvSongName.setTextColor(0xff111111);
            holder.tvSongArtist.setTextColor(0x88444444);
        } else {
            holder.rlSongBG.setBackgroundColor(Color.TRANSPARENT);
            holder.tvSongName.setTextColor(0xddffffff);
            holder.tvSongArtist.setTextColor(0x88ffffff);
        }
        // Source values 2 and 3 choose an icon; any other source clears the reused one.
        if(song.source == Song.SOURCE_UPLOAD) holder.ivMusicSource.setImageResource(R.mipmap.a_mark_p);
        else if(song.source == Song.SOURCE_YOUTUBE) holder.ivMusicSource.setImageResource(R.mipmap.a_mark_y);
        else holder.ivMusicSource.setImageDrawable(null);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return songs.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        boolean pressed = false;
        TextView tvSongName, tvSongArtist;
        RelativeLayout rlSongBG;
        ImageView ivMusicSource;
        ViewHolder(View itemView) {
            super(itemView);
            tvSongName = itemView.findViewById(R.id.tvSongTitle);
            tvSongArtist = itemView.findViewById(R.id.tvSongArtist);
            rlSongBG = itemView.findViewById(R.id.llSongBG);
            ivMusicSource = itemView.findViewById(R.id.ivMusicSource);
            // Marking the title as selected is what allows it to scroll horizontally when its text
            // is too long.
            tvSongName.setHorizontallyScrolling(true);
            tvSongName.setSelected(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            pressed=true;
            tvSongName.setHorizontallyScrolling(true);
            tvSongName.setSelected(true);
            // No notify is called here, so the highlight changes only when rows are rebound.
            // getAdapterPosition() returns -1 for a holder being removed, which reads as "none
            // selected" and is not passed on.
            selectedNo = getAdapterPosition();
            if (mClickListener != null && selectedNo != RecyclerView.NO_POSITION) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    public String getItem(int id) {
        return "!!";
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
