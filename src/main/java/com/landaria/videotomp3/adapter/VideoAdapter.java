/*
 * Lists videos in a RecyclerView and reports taps, long presses and more-button taps to an
 * OnItemClickListener by position. The same adapter serves device videos and saved videos; the
 * saved flag, fixed at construction, decides only whether the more button shows. The list is held
 * by reference and can be swapped with updateData, which redraws every row. Thumbnails are loaded
 * by Glide from each video's file path.
 */
package com.landaria.videotomp3.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.io.File;
import java.util.List;

/**
 * Rows of videos with a thumbnail, title and duration. Saved videos also get a more button.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /**
     * Held for Glide.with, which ties thumbnail loads to this context's lifecycle.
     */
    private Context context;
    private List<VideoEnity> videos;
    private OnItemClickListener listener;
    /**
     * Fixed for the adapter's life; false hides the more button on every row.
     */
    private boolean saved;

    /**
     * spanCount is only taken; the screens use a LinearLayoutManager.
     */
    public VideoAdapter(Context context, List<VideoEnity> videos, OnItemClickListener listener, int spanCount, boolean saved) {
        this.context = context;
        this.videos = videos;
        this.listener = listener;
        this.saved = saved;
    }

    /**
     * The given list becomes the shown one, so later positions index into it.
     */
    public void updateData(List<VideoEnity> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        VideoEnity video = videos.get(position);
        holder.tvTitle.setText(video.getTitle());
        // The duration is milliseconds stored as text, so it is parsed to a long before
        // formatting.
        holder.tvDuration.setText(MediaUtils.formatDuration(Long.parseLong(video.getDuration())));
        // Glide shows the play icon until the frame from the local file arrives; because the load
        // targets this ImageView, a recycled row's earlier load is replaced.
        Glide.with(context).load(Uri.fromFile(new File(video.getPath()))).placeholder(R.drawable.ic_play_video).into(holder.ivThumb);

        // Visibility is set on every bind because rows are recycled; GONE also frees the button's
        // space in the row.
        holder.btnMore.setVisibility(saved ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivThumb;
        TextView tvTitle;
        TextView tvDuration;
        View btnMore;

        ViewHolder(View itemView) {
            super(itemView);
            ivThumb = itemView.findViewById(R.id.iv_thumb);
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            btnMore = itemView.findViewById(R.id.btn_more);

            // The position is read at click time, so it matches the list last handed in
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                return listener.onItemLongClick(position);
            });
            // The listener is set in every ViewHolder, but a GONE button receives no clicks, so it
            // fires only in the saved list.
            btnMore.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemSelected(position);
                }
            });
        }
    }

    /**
     * Same methods as AudioAdapter.AudioAdapterListener but a separate type, so one listener
     * object must implement both to serve both adapters.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);

        boolean onItemLongClick(int position);

        void onItemSelected(int position);
    }
}
