/*
 * Lists the saved videos returned by MediaUtils in a RecyclerView and lets the user open, share,
 * inspect, rename or delete them. The list callbacks store the tapped index in the position field,
 * and most actions later read the video at that index, so it must be set before a sheet or dialog
 * button fires. Selecting an item opens a bottom sheet whose buttons, like those of the rename and
 * detail dialogs, all route through onClick. After a rename or delete the list is reloaded from
 * storage and an "update_data" broadcast is sent.
 */
package com.landaria.videotomp3.audio;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landaria.videotomp3.adapter.VideoAdapter;
import com.landaria.videotomp3.model.VideoEnity;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioStudioFragment2 extends BaseFragment implements View.OnClickListener, VideoAdapter.OnItemClickListener {

    private VideoAdapter adapter;
    /**
     * Cleared and refilled in place, never reassigned, so the instance handed to the adapter in
     * initViews is the one reloadVideos changes before calling notifyDataSetChanged.
     */
    private ArrayList<VideoEnity> videos = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView tvLocalAudio;
    /**
     * Index of the last clicked, long-pressed or selected item; it is not checked against the list
     * size when it is read later.
     */
    private int position;
    /**
     * Null until the first selection; the delete dialog checks for null because a long-press can
     * reach it without a sheet ever being shown.
     */
    private BottomSheetDialog bottomSheet;

    private AlertDialog.Builder dialogBuilder;
    /**
     * Holds whichever of the rename or detail dialogs showDialog created last; btnNo, btnYes and
     * btn_yes_detail dismiss this one.
     */
    private AlertDialog dialog;
    /**
     * Set only in onItemSelected; showDetail reads this field rather than position.
     */
    private VideoEnity selectedVideo;
    /**
     * Replaced each time the rename dialog opens; renameVideo and moveVideoFile both read its
     * trimmed text.
     */
    private EditText nameInput;

    /**
     * Suffixes getExtension keeps as they are; any other suffix is mapped to ".mp4".
     */
    private String[] extensions = {".mp3", ".wav", ".m4a", ".aac", ".ogv"};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_studio, container, false);
    }

    @Override
    public void initViews() {
        // Clearing first keeps a repeated initViews from duplicating entries.
        videos.clear();
        videos.addAll(MediaUtils.getSavedVideoList(getContext()));
        adapter = new VideoAdapter(getContext(), videos, this, 2, true);
        recyclerView = (RecyclerView) findView(R.id.rv_video);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        String title = getString(R.string.title_local);
        tvLocalAudio = (TextView) findView(R.id.tv_local_audio);
        // The label shows a fixed path string; renameVideo builds its target from the external
        // storage directory plus "/VideoToAudio/Video/".
        tvLocalAudio.setText(title + ": /storage/emulated/0/VideoToAudio/Video/");
    }

    @Override
    public void onItemClick(int position) {
        this.position = position;
        openVideo();
    }

    @Override
    public boolean onItemLongClick(int position) {
        this.position = position;
        showDeleteDialog();
        return true;
    }

    @Override
    public void onItemSelected(int position) {
        this.position = position;
        // Captured here so the detail dialog can read it after the sheet is dismissed.
        selectedVideo = videos.get(position);
        showBottomSheet(position);
    }

    /**
     * Builds a new sheet on every selection and replaces the bottomSheet reference; all five
     * buttons share onClick.
     */
    private void showBottomSheet(int currentPosition) {
        View bottomSheetView = getLayoutInflater().inflate(R.layout.dialog_bottom_video, null);
        TextView tvTitle = bottomSheetView.findViewById(R.id.btn_title);
        tvTitle.setText(videos.get(currentPosition).getTitle());
        bottomSheetView.findViewById(R.id.btn_share).setOnClickListener(this);
        bottomSheetView.findViewById(R.id.btn_delete).setOnClickListener(this);
        bottomSheetView.findViewById(R.id.btn_detail).setOnClickListener(this);
        bottomSheetView.findViewById(R.id.btn_rename).setOnClickListener(this);
        bottomSheetView.findViewById(R.id.btn_open_file).setOnClickListener(this);
        bottomSheet = new BottomSheetDialog(getContext());
        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }

    @Override
    public void onClick(View v) {
        // Detail, rename and open dismiss the sheet after starting their action; delete leaves it
        // open, and only the delete dialog's positive button closes it.
        switch (v.getId()) {
            case R.id.btn_share:
                bottomSheet.dismiss();
                shareVideo();
                break;
            case R.id.btn_delete:
                showDeleteDialog();
                break;
            case R.id.btn_detail:
                showDetail();
                bottomSheet.dismiss();

                break;
            case R.id.btn_rename:
                showRenameDialog();
                bottomSheet.dismiss();

                break;
            case R.id.btn_open_file:
                openVideo();
                bottomSheet.dismiss();
                break;
            case R.id.btnNo:
                dialog.dismiss();
                break;
            // Both the dialog and the sheet close and the broadcast is sent even when renameVideo
            // returns early on an empty or duplicate name, leaving only its toast.
            case R.id.btnYes:
                renameVideo(videos.get(position));
                getContext().sendBroadcast(new Intent("update_data"));
                bottomSheet.dismiss();
                dialog.dismiss();
                break;
            case R.id.btn_yes_detail:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }

    private VideoEnity getSelectedVideo() {
        return videos.get(position);
    }

    /**
     * On Android N and later a content URI comes from FileProvider with the read-grant flag; older
     * versions get a plain file URI. FileProvider throws IllegalArgumentException if the path lies
     * outside the folders it exposes.
     */
    private void openVideo() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri videoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoURI = FileProvider.getUriForFile(this.getContext(), "com.landaria.videotomp3.provider", new File(getSelectedVideo().getPath()));
        } else {
            videoURI = Uri.fromFile(new File(getSelectedVideo().getPath()));
        }

        intent.setDataAndType(videoURI, "video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

    }

    /**
     * Builds the URI the same way as openVideo and passes it as EXTRA_STREAM of an ACTION_SEND
     * intent inside a chooser.
     */
    private void shareVideo() {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri videoURI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoURI = FileProvider.getUriForFile(this.getContext(), "com.landaria.videotomp3.provider", new File(getSelectedVideo().getPath()));
        } else {
            videoURI = Uri.fromFile(new File(getSelectedVideo().getPath()));
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
        startActivity(Intent.createChooser(shareIntent, "Share audio to.."));


    }

    @SuppressLint("SetTextI18n")
    private void showDetail() {
        // The dialog is shown before its text views are filled, which works because they are set
        // on the same view instance.
        View view = getLayoutInflater().inflate(R.layout.dialog_detail, null);
        showDialog(view);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvPath = view.findViewById(R.id.tvFilePath);
        TextView tvDuaration = view.findViewById(R.id.tvDuaration);
        TextView tvSize = view.findViewById(R.id.tvSize);
        view.findViewById(R.id.btn_yes_detail).setOnClickListener(this);
        String title = getResources().getString(R.string.title_audio);
        String path = getResources().getString(R.string.path);
        String duration = getResources().getString(R.string.duration);
        String size = getResources().getString(R.string.size);
        tvTitle.setText(title + ": " + selectedVideo.getTitle());
        tvPath.setText(path + ": " + selectedVideo.getPath());
        // Long.parseLong throws NumberFormatException if the stored duration is not a plain
        // number.
        tvDuaration.setText(duration + ": " + MediaUtils.formatDuration(Long.parseLong(selectedVideo.getDuration())));
        // File.length gives 0 when the file no longer exists, so a missing file shows a zero size.
        tvSize.setText(size + ": " + MediaUtils.formatByteSize(new File(selectedVideo.getPath()).length()));

    }

    private void reloadVideos() {
        videos.clear();
        videos.addAll(MediaUtils.getSavedVideoList(getContext()));
        adapter.notifyDataSetChanged();
    }


    /**
     * Matches rows whose DATA equals the old path and rewrites their title and DATA; the new DATA
     * keeps the folder and swaps the file name, e.g. ".../Video/clip.mp4" with name "trip" and
     * ".mp4" becomes ".../Video/trip.mp4". The query cursor is only closed, the update uses the
     * same selection.
     */
    private void updateMediaStore(String newName, String extension, VideoEnity video) {
        ContentResolver resolver = getContext().getContentResolver();
        Cursor c = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + " = ?", new String[]{video.getPath()}, null);
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.Video.Media.TITLE, newName);
        newValues.put(MediaStore.Video.Media.DATA, video.getPath().replace(new File(video.getPath()).getName(), "") + newName + extension);
        resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newValues, MediaStore.Video.Media.DATA
                + " = ?", new String[]{video.getPath()});
        c.close();
    }

    /**
     * Strips everything before the last dot and compares the rest case-sensitively: "a/song.wav"
     * gives ".wav", "clip.mkv" or "b.MP3" gives ".mp4". A path with no dot makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private String getExtension(String path) {

        String withoutExtension = path.substring(0, path.lastIndexOf("."));
        for (int i = 0; i < extensions.length; i++) {
            String pathExtension = path.replace(withoutExtension, "");
            if (pathExtension.equals(extensions[i])) {
                return extensions[i];
            }

        }
        return ".mp4";
    }

    /**
     * The target is always in the VideoToAudio/Video folder under external storage, whatever
     * folder the source is in, and keeps the source's mapped extension.
     */
    private void renameVideo(VideoEnity video) {
        if (nameInput.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_name_record_again), Toast.LENGTH_SHORT).show();
            return;
        }
        String extension = getExtension(video.getPath());
        File from = new File(video.getPath());
        File to = new File(Environment.getExternalStorageDirectory() + "/VideoToAudio/Video/" + nameInput.getText().toString().trim() + extension);
        List<VideoEnity> data = new ArrayList<>();
        data.clear();
        data.addAll(MediaUtils.getSavedVideoList(getContext()));
        // The new name is rejected if a saved video already has it as its title
        boolean isExist = false;
        // Exact, case-sensitive comparison of each saved title with the trimmed name.
        for (VideoEnity saved : data) {
            if (saved.getTitle().equals(nameInput.getText().toString().trim()))
                isExist = true;
        }
        if (!isExist) {
            // The list is reloaded whether or not the move succeeded, and the toast reports which
            // happened.
            boolean moved = moveVideoFile(from, to, extension, video);
            reloadVideos();
            Toast.makeText(getContext(), getString(moved ? R.string.rename_success : R.string.rename_fail), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Order matters: the file is renamed first, then MediaStore is updated by the old path, then
     * the new path is scanned. A failed rename stops there and returns false.
     */
    private boolean moveVideoFile(File from, File to, String extension, VideoEnity video) {
        if (!renameFile(from, to)) {
            return false;
        }
        updateMediaStore(nameInput.getText().toString().trim(), extension, video);
        // Asks the media scanner to index the file at its new path.
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + to.getPath())));
        return true;
    }

    private boolean renameFile(File from, File to) {
        // Returns false without attempting the rename when the source file or its folder is
        // missing, or when the target exists already.
        if (from.getParentFile().exists() && from.exists() && !to.exists()) {
            return from.renameTo(to);
        }
        return false;
    }

    /**
     * Replaces the dialog field, so a button handler can only dismiss the most recently shown
     * dialog.
     */
    private void showDialog(View view) {
        dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        dialog = dialogBuilder.create();
        dialog.show();
    }

    private void showRenameDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        showDialog(view);
        nameInput = view.findViewById(R.id.edtRename);
        view.findViewById(R.id.btnYes).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);
    }

    /**
     * Removes the MediaStore entry for the video at position through MediaUtils, then deletes the
     * file itself, reloads the list and notifies listeners.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.sure_delete_audio));
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            VideoEnity video = videos.get(position);
            MediaUtils.deleteMediaFile(getContext(), video.getPath());
            File file = new File(video.getPath());
            file.delete();
            Toast.makeText(getContext(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
            reloadVideos();
            getContext().sendBroadcast(new Intent("update_data"));
            if (bottomSheet != null)
                bottomSheet.dismiss();
            // This dialog is the lambda parameter, which shadows the field, so it closes the
            // confirmation dialog, not the rename or detail dialog.
            dialog.dismiss();
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Removes every listed video from MediaStore and disk in one pass, then broadcasts and reloads
     * once instead of per file.
     */
    private void showDeleteAllDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getResources().getString(R.string.sure_delete_all));

        builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
                    for (VideoEnity video : videos) {
                        MediaUtils.deleteMediaFile(getContext(), video.getPath());
                        File file = new File(video.getPath());
                        file.delete();
                    }
                    Toast.makeText(getContext(), getString(R.string.delete_all_success), Toast.LENGTH_SHORT).show();
                    getContext().sendBroadcast(new Intent("update_data"));
                    reloadVideos();
                    dialog.dismiss();
                }
        );
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

}
