/*
 * Shows a list of device audio entries in a RecyclerView and reports taps and long presses to an
 * AudioAdapterListener as list positions. The adapter holds the caller's list by reference, and
 * setData swaps that reference and redraws every row. Row text is filled in on each bind. Click
 * handlers are set once per ViewHolder and look up the position only when a click lands.
 */
package com.landaria.videotomp3.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.util.List;

/**
 * Rows of device audio with title, artist and duration.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {

    /**
     * Indexed directly by adapter position, so the list must not change size without a notify
     * call, or a bind can read past its end.
     */
    private List<AudioEnity> audios;
    private AudioAdapterListener listener;

    /**
     * The flag is only taken; the caller passes false.
     */
    public AudioAdapter(Context context, List<AudioEnity> audios, AudioAdapterListener listener, boolean multiSelect) {
        this.audios = audios;
        this.listener = listener;
    }

    /**
     * The given list becomes the shown one, so later positions index into it. The selection is
     * only taken; the caller passes null.
     */
    public void setData(List<AudioEnity> audios, List<Integer> selectedPositions) {
        this.audios = audios;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while still
        // using the parent's layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioEnity audio = audios.get(position);
        holder.tvTitle.setText(audio.getName());
        holder.tvArtist.setText(audio.getArtist());
        holder.tvDuration.setText(MediaUtils.formatDuration(audio.getDuration()));
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvArtist;
        TextView tvDuration;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvArtist = itemView.findViewById(R.id.tv_artist);
            tvDuration = itemView.findViewById(R.id.tv_duration);

            // The position is read at click time, so it matches the list last handed in
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                // NO_POSITION comes up while a row is being removed or the data was just changed
                // and not yet laid out; clicks in that window are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed, so the view gives no
                    // long-click feedback.
                    return false;
                }
                return listener.onItemLongClick(position);
            });
        }
    }

    /**
     * Callers get positions, not entries, so they index into the same list they handed to the
     * adapter.
     */
    public interface AudioAdapterListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);

        void onItemSelected(int position);
    }
}
