/*
 * Lists the device's videos, filters them from a toolbar search field, and opens a tapped video in
 * ConvertFragment or VideoCutterFragment. The fragment's arguments steer it: "VIDEOAD" picks the
 * toolbar title and "video_check" picks the target screen. videoList holds the full set loaded in
 * initViews. filteredList holds the last search result and, while it is non-empty, is the list
 * that tapped positions index into. The target replaces the content of lnMain and is added to the
 * back stack, so pressing back returns here.
 */
package com.landaria.videotomp3.audio;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.videotomp3.adapter.VideoAdapter;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.util.ArrayList;
import java.util.List;

public class VideoListFragment extends BaseFragment implements VideoAdapter.OnItemClickListener {
    /**
     * Passed to VideoAdapter together with the list, while the RecyclerView itself uses a linear
     * layout manager.
     */
    private static final int SPAN_COUNT = 2;

    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    private List<VideoEnity> videoList;

    private SearchView searchView;
    private Toolbar toolbar;

    private List<VideoEnity> filteredList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void initViews() {
        initToolbar();

        videoList = new ArrayList<>();
        videoList = MediaUtils.getVideoList(getContext());

        recyclerView = (RecyclerView) findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoAdapter(getActivity().getApplicationContext(), videoList, this, SPAN_COUNT, false);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            getFragmentManager().popBackStack();
        });
        // A missing key reads as 0 and selects the video-to-mp3 title; any other value selects the
        // cutter title.
        int title = getArguments().getInt("VIDEOAD", 0);
        if (title == 0) {
            toolbar.setTitle(getString(R.string.video_to_mp3));
        } else {
            toolbar.setTitle(getString(R.string.video_cutter));
        }

        toolbar.inflateMenu(R.menu.menu_search);
        final MenuItem searchItem = toolbar.getMenu().findItem(R.id.itemSearch);
        searchView = (SearchView) searchItem.getActionView();
        // Integer.MAX_VALUE lets the expanded search field span the whole toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                // Filters on every change, including clearing the text, and returns true to mark
                // the change as handled.
                filterVideos(newText);
                return true;
            }
        });
    }

    private void filterVideos(String query) {
        // Only the adapter gets the filtered list; videoList is left untouched, so each new query
        // filters the full set again.
        filteredList = MediaUtils.filterVideo(videoList, query);
        adapter.updateData(filteredList);
    }

    @Override
    public void onItemClick(int position) {
        // getInt without a default returns 0 when the key is missing, which leads to
        // VideoCutterFragment; only 1 opens ConvertFragment.
        int screen = getArguments().getInt("video_check");

        if (searchView != null) {
            searchView.clearFocus();
        }

        // While a search is active, positions refer to the filtered list
        VideoEnity videoEnity;
        if (filteredList != null && filteredList.size() > 0) {
            videoEnity = filteredList.get(position);
        } else {
            videoEnity = videoList.get(position);
        }

        if (screen == 1) {
            ConvertFragment fragment = new ConvertFragment();
            Bundle bundle = new Bundle();
            // Both targets get the same bundle: "audio" set to 2 and the chosen video as a
            // Parcelable under "video_enity".
            bundle.putInt("audio", 2);
            bundle.putParcelable("video_enity", videoEnity);
            fragment.setArguments(bundle);
            // Four animations are given, for enter, exit, pop-enter and pop-exit, so going back
            // replays the same pair.
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left).replace(R.id.lnMain, fragment, AudioCutterFragment.class.getName()).addToBackStack(null).commit();
        } else {
            VideoCutterFragment fragment = new VideoCutterFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("audio", 2);
            bundle.putParcelable("video_enity", videoEnity);
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.animation_left_to_right, R.anim.animation_right_to_left, R.anim.animation_left_to_right, R.anim.animation_right_to_left).replace(R.id.lnMain, fragment, VideoCutterFragment.class.getName()).addToBackStack(null).commit();
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        return true;
    }

    @Override
    public void onItemSelected(int position) {

    }

    @Override
    public void onDestroy() {
        // Drops input focus from the search field before the fragment goes away.
        if (searchView != null) {
            searchView.clearFocus();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
