/*
 * Lists the saved audio files and offers actions on each one: play, share, details, rename, delete
 * and set as ringtone. audioList is loaded from MediaUtils.getSavedAudioList and handed to
 * AudioAdapter2. It is always refilled in place and the adapter is notified, never replaced. A
 * tap, a selection or a swipe records selectedPosition. The bottom sheet and the dialogs send
 * their buttons back through onClick, which acts on the item at that index. Rename and delete
 * change both the file on disk and its MediaStore row, then reload the list and broadcast
 * "update_data".
 */
package com.landaria.videotomp3.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landaria.videotomp3.adapter.AudioAdapter;
import com.landaria.videotomp3.adapter.AudioAdapter2;
import com.landaria.videotomp3.model.AudioSave;
import com.landaria.videotomp3.utils.MediaUtils;
import com.tuanabc.videotoaudio.R;

import java.io.File;
import java.util.ArrayList;

public class AudioStudioFragment extends BaseFragment implements View.OnClickListener, AudioAdapter.AudioAdapterListener, AudioAdapter2.AudioItemListener {

    private RecyclerView recyclerView;
    private TextView localPathText;

    /**
     * Holds whichever of the rename or detail dialogs showDialog built most recently. onClick
     * dismisses it for btnYes, btnNo and btn_yes_detail.
     */
    private AlertDialog confirmDialog;
    private AlertDialog.Builder dialogBuilder;

    /**
     * One instance for the fragment's whole life. initViews and refreshList clear and refill it,
     * and refreshList only notifies the adapter, so the adapter is expected to read from this same
     * list.
     */
    private ArrayList<AudioSave> audioList = new ArrayList<>();
    /**
     * Set only in onItemSelected and read only by showDetail. Every other action reads audioList
     * at selectedPosition instead.
     */
    private AudioSave selectedAudio;
    private AudioAdapter2 audioAdapter;
    private BottomSheetDialog optionsSheet;
    /**
     * Bound by showRenameDialog and read by renameAudio, so it holds a value only after the rename
     * dialog has been shown.
     */
    private EditText renameInput;
    /**
     * Index into audioList, set by a tap, a selection or a swipe. Every action reads the item at
     * this index, so it must still point at the intended item when a dialog button fires.
     */
    private int selectedPosition;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_studio, container, false);
    }

    @Override
    public void initViews() {
        // Cleared first because the list field outlives the view; without this, a recreated view
        // would append a second copy of every item.
        audioList.clear();
        audioList.addAll(MediaUtils.getSavedAudioList(getContext()));
        audioAdapter = new AudioAdapter2(getContext(), audioList, this);

        recyclerView = (RecyclerView) findView(R.id.rv_video);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(audioAdapter);

        String local = getString(R.string.title_local);
        localPathText = (TextView) findView(R.id.tv_local_audio);
        // The folder shown here is a literal string and is not read from Environment or
        // MediaUtils.
        localPathText.setText(local + ": /storage/emulated/0/VideoToAudio/Audio/");
    }

    @Override
    public void onItemClick(int position) {
        // A plain tap opens the file straight away, without the options sheet, so only
        // selectedPosition changes here and selectedAudio keeps its earlier value.
        selectedPosition = position;
        openFile();
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Consumes the long press and does nothing else.
        return true;
    }

    @Override
    public void onItemSelected(int position) {
        selectedPosition = position;
        // selectedAudio is captured here because showDetail reads it. The sheet's other buttons go
        // through selectedPosition.
        selectedAudio = audioList.get(position);
        showOptionsDialog(position);
    }

    private void showOptionsDialog(int index) {
        // A new sheet is built on every selection. optionsSheet always refers to the latest one,
        // so onClick and the delete dialog dismiss that one.
        View view = getLayoutInflater().inflate(R.layout.dialog_option_bottom, null);

        ((TextView) view.findViewById(R.id.btn_title)).setText(audioList.get(index).getFileName());
        view.findViewById(R.id.btn_share).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_detail).setOnClickListener(this);
        view.findViewById(R.id.btn_rename).setOnClickListener(this);
        view.findViewById(R.id.btn_open_file).setOnClickListener(this);
        view.findViewById(R.id.btn_set_ring_tone).setOnClickListener(this);
        optionsSheet = new BottomSheetDialog(getContext());
        optionsSheet.setContentView(view);
        optionsSheet.show();
    }

    @Override
    public boolean onItemSwipe(int position) {
        selectedPosition = position;
        // A swipe asks for confirmation rather than deleting at once, and returns true after
        // showing the dialog.
        confirmDelete();
        return true;
    }

    @Override
    public void onClick(View view) {
        // Buttons from the options sheet, the rename dialog and the detail dialog all arrive here
        // and are told apart by view id. Delete leaves the sheet open; the confirm dialog's
        // positive button dismisses it after the deletion.
        switch (view.getId()) {
            case R.id.btn_rename:
                showRenameDialog();
                optionsSheet.dismiss();
                break;
            case R.id.btn_open_file:
                openFile();
                optionsSheet.dismiss();
                break;
            case R.id.btn_delete:
                confirmDelete();
                break;
            case R.id.btn_detail:
                showDetail();
                optionsSheet.dismiss();
                break;
            case R.id.btn_share:
                optionsSheet.dismiss();
                shareAudio();
                break;
            case R.id.btnYes:
                // renameAudio may return early when the name is blank, but the broadcast and both
                // dismissals below still run afterwards.
                renameAudio(audioList.get(selectedPosition));
                getContext().sendBroadcast(new Intent("update_data"));
                optionsSheet.dismiss();
                confirmDialog.dismiss();
                break;
            case R.id.btnNo:
                confirmDialog.dismiss();
                break;
            case R.id.btn_yes_detail:
                confirmDialog.dismiss();
                break;
            case R.id.btn_set_ring_tone:
                // setRingtone dismisses the options sheet itself, on both its paths.
                setRingtone();
                break;
        }
    }

    private void setRingtone() {
        // From API 23 on, WRITE_SETTINGS is a special permission checked with
        // Settings.System.canWrite; below that the ordinary permission check is used.
        boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(getContext()) : (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED);

        if (permissionGranted) {
            AudioSave audioSave = audioList.get(selectedPosition);
            File newFile = new File(audioSave.getFilePath());

            Log.e("xxx", "record__" + audioSave.getFilePath() + "___file___" + newFile.getAbsolutePath());

            // Builds a new MediaStore audio row for the existing file: IS_RINGTONE set, DATA
            // pointing at its absolute path, SIZE read from the file on disk.
            ContentValues contentValues = new ContentValues();

            long duration = audioSave.getDurationMs();
            contentValues.put(MediaStore.Audio.Media.DURATION, duration);
            contentValues.put(MediaStore.MediaColumns.TITLE, audioSave.getFileName());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            contentValues.put(MediaStore.MediaColumns.SIZE, newFile.length());
            contentValues.put(MediaStore.Audio.Media.ARTIST, "<unknow>");

            contentValues.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            MediaUtils.deleteMediaFile(getContext(), audioSave.getFilePath());
            Uri uri = getContext().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);

            // A null uri means the insert failed, so the default ringtone is left alone and the
            // failure toast is shown. An exception from setActualDefaultRingtoneUri is only
            // printed, and the success toast still appears.
            if (uri != null) {
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                try {
                    RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, uri);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                Toast.makeText(getContext(), getString(R.string.set_ring_tone_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getString(R.string.set_ring_tone_failed), Toast.LENGTH_SHORT).show();
            }
        } else {

            // Without the permission nothing is written. The user is sent to the system
            // write-settings screen (API 23 and later) or asked through requestPermissions. Both
            // use request code 323 and report back to the activity, so the user has to tap the
            // button again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivityForResult(permissionIntent, 323);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_SETTINGS}, 323);
            }
        }

        optionsSheet.dismiss();
    }

    private AudioSave getSelectedAudio() {
        return audioList.get(selectedPosition);
    }

    private void openFile() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.landaria.videotomp3.provider", new File(getSelectedAudio().getFilePath()));
        } else {
            uri = Uri.fromFile(new File(getSelectedAudio().getFilePath()));
        }

        intent.setDataAndType(uri, "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void shareAudio() {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.landaria.videotomp3.provider", new File(getSelectedAudio().getFilePath()));
        } else {
            uri = Uri.fromFile(new File(getSelectedAudio().getFilePath()));
        }

        // The share goes through a system chooser, with the stream extra carrying the URI chosen
        // above.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("audio/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share audio to.."));
    }

    @SuppressLint("SetTextI18n")
    private void showDetail() {
        // Reads selectedAudio, which onItemSelected sets before it opens the sheet that holds the
        // detail button. Filling the text views after show still works because they belong to the
        // view the dialog displays.
        View view = getLayoutInflater().inflate(R.layout.dialog_detail, null);
        showDialog(view);

        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvFilePath = view.findViewById(R.id.tvFilePath);
        TextView tvDuaration = view.findViewById(R.id.tvDuaration);
        TextView tvSize = view.findViewById(R.id.tvSize);

        view.findViewById(R.id.btn_yes_detail).setOnClickListener(this);

        tvTitle.setText(getResources().getString(R.string.title_audio) + ": " + selectedAudio.getFileName());
        tvFilePath.setText(getResources().getString(R.string.path) + ": " + selectedAudio.getFilePath());
        tvDuaration.setText(getResources().getString(R.string.duration) + ": " + MediaUtils.formatDuration(selectedAudio.getDurationMs()));
        // getFileSize() is the byte count from the media store's _size column.
        tvSize.setText(getResources().getString(R.string.size) + ": " + MediaUtils.formatByteSize(selectedAudio.getFileSize()));
    }

    /**
     * Reloads from MediaUtils into the same list instance and redraws every row. selectedPosition
     * is not adjusted.
     */
    private void refreshList() {
        audioList.clear();
        audioList.addAll(MediaUtils.getSavedAudioList(getContext()));

        audioAdapter.notifyDataSetChanged();
    }

    /**
     * Rewrites the MediaStore row whose DATA equals the old path. TITLE becomes the new name, and
     * DATA becomes the old folder plus title plus ext. Example: /x/Audio/a.mp3 with title b and
     * ext .mp3 gives /x/Audio/b.mp3.
     */
    private void updateMediaTitle(String title, String ext, AudioSave audioSave) {
        ContentResolver contentResolver = getContext().getContentResolver();
        String selection = MediaStore.MediaColumns.DATA + " = ?";
        String[] selectionArgs = new String[]{audioSave.getFilePath()};
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Same folder, new file name
        values.put(MediaStore.MediaColumns.DATA, audioSave.getFilePath().replace(new File(audioSave.getFilePath()).getName(), "") + title + ext);

        int updatedRows = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns.DATA + " = ?", new String[]{audioSave.getFilePath()});

        Log.e("xxx", "loaddddddddddd\u0111 rename " + updatedRows);

        cursor.close();
    }

    private void renameAudio(AudioSave audioSave) {
        // The extension is the first of .mp3, .m4a, .ogg, .wav, .aac, checked in that order, found
        // anywhere in the current file name. For example, song.mp3.m4a yields .mp3.
        String extension = null;

        // A blank or whitespace-only name shows a toast and returns before any file or row is
        // touched.
        if (renameInput.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_name_record_again), Toast.LENGTH_SHORT).show();
            return;
        } else {
            File f = new File(audioSave.getFilePath());
            if (f.getName().contains(".mp3")) {
                extension = ".mp3";

            } else if (f.getName().contains(".m4a")) {

                extension = ".m4a";

            } else if (f.getName().contains(".ogg")) {
                extension = ".ogg";

            } else if (f.getName().contains(".wav")) {
                extension = ".wav";

            } else if (f.getName().contains(".aac")) {
                extension = ".aac";
            }
        }

        ArrayList<AudioSave> audioSaves = new ArrayList<>();
        audioSaves.clear();
        // Reloaded from MediaUtils rather than taken from audioList, so the duplicate check sees
        // the saved files as they are now.
        audioSaves.addAll(MediaUtils.getSavedAudioList(getContext()));

        // A saved title equal to the new name counts as taken; "song" does not clash with
        // "my song 2".
        boolean nameTaken = false;
        for (AudioSave saved : audioSaves) {
            if (saved.getFileName().equals(renameInput.getText().toString().trim())) nameTaken = true;
        }

        File from = new File(audioSave.getFilePath());
        // The target always lies in VideoToAudio/Audio under external storage, whatever folder the
        // source is in, and is named with the trimmed input plus the detected extension.
        File to = new File(Environment.getExternalStorageDirectory() + "/VideoToAudio/Audio/" + renameInput.getText().toString().trim() + extension);

        if (!nameTaken) {
            // Returns false when renameFile refuses or fails the move. The list is reloaded and a
            // matching toast shown either way.
            boolean renamed = renameAndScan(from, to, extension, audioSave);
            refreshList();
            Toast.makeText(getContext(), getString(renamed ? R.string.rename_success : R.string.rename_fail), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.same_name_file), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean renameAndScan(File from, File to, String extension, AudioSave audioSave) {
        // The file is renamed first. Only when that succeeds is the MediaStore row, still keyed by
        // the old path, rewritten, and finally the new path scanned.
        if (!renameFile(from, to)) {
            return false;
        }
        updateMediaTitle(renameInput.getText().toString().trim(), extension, audioSave);
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + to.getPath())));
        return true;
    }

    private boolean renameFile(File from, File to) {
        // Returns false, touching nothing, when the source or its folder is missing or the target
        // exists already.
        if (from.getParentFile().exists() && from.exists() && !to.exists()) {
            // File.renameTo reports failure by returning false rather than throwing.
            return from.renameTo(to);
        }
        return false;
    }

    /**
     * Stores the new builder and dialog in the fields, replacing any earlier ones, so onClick can
     * only dismiss the most recent dialog.
     */
    private void showDialog(View view) {
        dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setView(view);
        confirmDialog = dialogBuilder.create();
        confirmDialog.show();
    }

    private void showRenameDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_rename, null);
        showDialog(view);
        // renameInput is set before any button can be pressed, so renameAudio always sees the
        // field of the dialog currently shown.
        renameInput = view.findViewById(R.id.edtRename);

        view.findViewById(R.id.btnYes).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);
    }

    /**
     * The item is read at selectedPosition when Yes is tapped, not when the dialog opens. Its
     * media entry goes through MediaUtils.deleteMediaFile, then the file itself is deleted.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getResources().getString(R.string.sure_delete_audio));

        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            AudioSave audioSave = audioList.get(selectedPosition);
            MediaUtils.deleteMediaFile(getContext(), audioSave.getFilePath());

            File file = new File(audioSave.getFilePath());
            file.delete();
            Toast.makeText(getContext(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();

            refreshList();
            getContext().sendBroadcast(new Intent("update_data"));

            // optionsSheet is still null when a swipe leads here before any sheet was ever opened.
            if (optionsSheet != null)
                optionsSheet.dismiss();
            dialog.dismiss();
        });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Removes every item in audioList, media entry then file, one item at a time. After the loop
     * it broadcasts "update_data" and reloads the list.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getResources().getString(R.string.sure_delete_all));

        builder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
            for (AudioSave audioSave : audioList) {
                MediaUtils.deleteMediaFile(getContext(), audioSave.getFilePath());

                File file = new File(audioSave.getFilePath());
                file.delete();
            }

            Toast.makeText(getContext(), getString(R.string.delete_all_success), Toast.LENGTH_SHORT).show();
            getContext().sendBroadcast(new Intent("update_data"));
            refreshList();
            dialog.dismiss();
        });

        builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }
}
