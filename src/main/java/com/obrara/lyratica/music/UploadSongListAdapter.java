/*
 * Shows songs as rows with a title, an optional artist line and a checkbox. The checkbox state
 * comes from a parallel Boolean list at the same index and is only read when a row binds; this
 * adapter never writes to that list, so the caller updates it and rebinds. Clicks report the row's
 * adapter position to the listener set with setActionListener. The song list is static, so
 * building another adapter replaces the list that every instance reads.
 */
package com.obrara.lyratica.music;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obrara.lyratica.R;

import java.util.ArrayList;

public class UploadSongListAdapter extends RecyclerView.Adapter<UploadSongListAdapter.ViewHolder> {
    private static final String TAG = "SongListAdapter";
    /**
     * -1 means no row has been clicked.
     */
    int selectedNo = -1;

    /**
     * Parallel to songs: entry i is the checked state of row i; it needs at least getItemCount()
     * entries or binding throws IndexOutOfBoundsException.
     */
    private ArrayList<Boolean> checkList;
    /**
     * Static, so it is shared by every instance and the last constructor call wins.
     */
    private static ArrayList<Song> songs;
    
    private LayoutInflater mInflater;
    private ItemClickListener itemClickListener;

    public ViewHolder pre;
    
    private Context context;
    
    // data is passed into the constructor
    public UploadSongListAdapter(Context context, ArrayList<Song> data,
                                 ArrayList<Boolean> pCheckList) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        songs = data;
        checkList = pCheckList;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_upload_songs, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d("onBindViewHolder", songs.get(position).getTitle());
        holder.tvSongName.setText(songs.get(position).getTitle());
        holder.cbSong.setVisibility(View.VISIBLE);
        // The Boolean entry is unboxed here, so entries must be non-null or binding throws
        // NullPointerException.
        holder.cbSong.setChecked(checkList.get(position));
        
        // An empty artist hides the line with GONE so it takes no space; the else branch shows it
        // again because a recycled holder may have been hidden.
        if(songs.get(position).getArtist().equals("")) holder.tvSongArtist.setVisibility(View.GONE);
        else {
            holder.tvSongArtist.setVisibility(View.VISIBLE);
            holder.tvSongArtist.setText(songs.get(position).getArtist());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count comes from songs alone, not from checkList.
        return songs.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvSongName, tvSongArtist;
        public RelativeLayout rlSongBG;
        public CheckBox cbSong;
        /**
         * Set to true on click and never reset in this class.
         */
        public boolean pressed;
        public ViewHolder(View itemView) {
            super(itemView);
            pressed = false;
            tvSongName = itemView.findViewById(R.id.tvSongTitle);
            tvSongArtist = itemView.findViewById(R.id.tvSongArtist);
            rlSongBG = itemView.findViewById(R.id.llSongBG);
            cbSong = itemView.findViewById(R.id.cbSong);
            // Set once here and again on each click, so the title stays on one line that can
            // scroll sideways.
            tvSongName.setHorizontallyScrolling(true);
            tvSongName.setSelected(true);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            pressed=true;
            tvSongName.setHorizontallyScrolling(true);
            tvSongName.setSelected(true);
            // The position is stored but not used when binding in this adapter. A holder being
            // removed reports -1, which is not passed on.
            selectedNo = getAdapterPosition();
            if (itemClickListener != null && selectedNo != RecyclerView.NO_POSITION) itemClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Ignores id and always returns the same fixed string.
     */
    public String getItem(int id) {
        return "!!";
    }

    /**
     * Until this is set, clicks still record selectedNo but call no one.
     */
    public void setActionListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
