/*
 * Shows the device's audio files in a list with a toolbar search, and opens the Ringdroid editor
 * for the tapped file. initViews loads the list from MediaUtils, wires the adapter and registers a
 * receiver for "update_data" broadcasts, which refill the list in place. Each search keystroke
 * filters the full list and hands the result to the adapter. openEditor resolves a tapped position
 * against whichever list is on screen. onDestroy unregisters the receiver.
 */
package com.landaria.videotomp3.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landaria.videotomp3.adapter.AudioAdapter;
import com.landaria.videotomp3.model.AudioEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import dream.project.com.ringdroid.RingdroidEditActivity;

import java.util.ArrayList;
import java.util.List;

public class AudioCutterFragment extends BaseFragment implements AudioAdapter.AudioAdapterListener {

    /**
     * Request code under which the editor activity is started.
     */
    private static final int REQUEST_CODE_EDIT = 1;
    private RecyclerView recyclerView;
    private List<AudioEnity> audioList;
    private AudioAdapter adapter;
    private LinearLayoutManager layoutManager;
    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * Holds the latest search result; it starts empty, so taps index the full list until a search
     * yields matches.
     */
    private List<AudioEnity> filteredList = new ArrayList<>();

    // Reloads the audio list when an "update_data" broadcast arrives
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "update_data": {
                    reloadData();
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Refills the existing list object instead of replacing it, then notifies the adapter; the
     * receiver is registered only after initViews has set audioList and adapter.
     */
    private void reloadData() {
        audioList.clear();
        audioList.addAll(MediaUtils.getAudioList(getContext()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio, container, false);
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.audio_cutter));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow pops this fragment off the back stack.
        toolbar.setNavigationOnClickListener(view -> {
            getFragmentManager().popBackStack();
        });

        toolbar.inflateMenu(R.menu.menu_search);
        searchView = (SearchView) toolbar.getMenu().findItem(R.id.itemSearch).getActionView();
        // Lets the expanded search field span the whole toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit is left to default handling, since filtering already runs on every text
                // change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterAudio(newText);
                return true;
            }
        });
    }

    /**
     * Always filters from the full audioList, so deleting characters widens the results again; the
     * result is kept so openEditor can map positions.
     */
    private void filterAudio(String newText) {
        filteredList = MediaUtils.filterAudio(audioList, newText);
        adapter.setData(filteredList, null);
    }

    @Override
    public void initViews() {
        setupToolbar();
        audioList = new ArrayList<>();
        audioList = MediaUtils.getAudioList(getContext());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = (RecyclerView) findView(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is built with the application context rather than the activity.
        adapter = new AudioAdapter(getActivity().getApplicationContext(), audioList, this, false);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        // Registered last so a broadcast can only arrive once the list and adapter exist;
        // onDestroy unregisters it.
        getContext().registerReceiver(updateReceiver, new IntentFilter("update_data"));
    }

    private void openEditor(int position) {
        AudioEnity audioEnity;
        // Search results take precedence over the full list when present
        if (filteredList != null && filteredList.size() > 0) {
            audioEnity = filteredList.get(position);
        } else {
            audioEnity = audioList.get(position);
        }
        // The editor gets an edit action with the file path and display name as extras.
        Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        intent.putExtra("file_name", audioEnity.getPath());
        intent.putExtra("title", audioEnity.getName());
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    @Override
    public void onItemClick(int position) {
        openEditor(position);
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onItemSelected(int position) {

    }

    @Override
    public void onDestroy() {
        // Search focus is cleared before teardown.
        if(searchView != null)
            searchView.clearFocus();
        // Unregisters the receiver registered in initViews, using the same getContext() call.
        getContext().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
}
