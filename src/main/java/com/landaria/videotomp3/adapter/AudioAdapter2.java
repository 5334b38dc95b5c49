/*
 * Shows saved audio files and turns three gestures into listener calls: a row tap, a tap on the
 * more button and a horizontal swipe. Swipe support is attached when the adapter joins a
 * RecyclerView, through an ItemTouchHelper whose callback refuses every drag. Rows are read from
 * the shared list on each bind, so whatever the listener does to that list shows up once the
 * caller notifies.
 */
package com.landaria.videotomp3.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.util.ArrayList;

/**
 * Rows of saved audio with title, duration, size and a more button. The list is the caller's
 * own instance, so the caller refills it and notifies.
 */
public class AudioAdapter2 extends RecyclerView.Adapter<AudioAdapter2.ViewHolder> {

    /**
     * Shared with the caller rather than copied; getItemCount and onBindViewHolder read it live.
     */
    private ArrayList<AudioSave> audios;
    private AudioItemListener listener;

    public AudioAdapter2(Context context, ArrayList<AudioSave> audios, AudioItemListener listener) {
        this.audios = audios;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // A swipe either way asks the listener to delete; the row is put back until it confirms
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Returning false refuses every move between rows.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                listener.onItemSwipe(position);
                // The helper leaves a swiped row slid out of view; rebinding its position brings
                // it back in place, and the entry stays in the list unless the listener removes
                // it.
                notifyItemChanged(position);
            }
        };
        // Each RecyclerView the adapter is attached to gets its own helper.
        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_save, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioSave audio = audios.get(position);
        holder.tvTitle.setText(audio.getFileName());
        holder.tvDuration.setText(MediaUtils.formatDuration(audio.getDurationMs()));
        // The byte count is turned into display text by MediaUtils.formatByteSize.
        holder.tvSize.setText(MediaUtils.formatByteSize(audio.getFileSize()));
    }

    @Override
    public int getItemCount() {
        return audios.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvDuration;
        TextView tvSize;
        View btnMore;

        ViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvSize = itemView.findViewById(R.id.tv_size);
            btnMore = itemView.findViewById(R.id.btn_more);

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });
            // The button has its own click listener, so a tap on it reports onItemSelected rather
            // than onItemClick for that row.
            btnMore.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    /**
     * Extending AudioAdapterListener brings in onItemClick, onItemLongClick and onItemSelected, so
     * one listener covers both adapters; this adapter adds only the swipe callback.
     */
    public interface AudioItemListener extends AudioAdapter.AudioAdapterListener {
        boolean onItemSwipe(int position);
    }
}
