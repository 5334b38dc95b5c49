/*
 * Settings screen with share-app, feedback, rate and version rows, plus a label showing the save
 * path. initViews looks the views up in initSettingViews before bindClickListeners attaches
 * listeners to them, so that order is required. A receiver registered in initViews writes the
 * "path" extra of each "SavePath" broadcast into pathText, and onDetach unregisters it. onClick
 * sends each row, by id, to one helper that builds and starts an intent or a dialog.
 */
package com.landaria.videotomp3.audio;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.tuanabc.videotoaudio.R;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
    private View otherButton;
    private View feedbackButton;
    private View rateButton;
    private View headerView;
    private View unusedView;
    private View versionButton;
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private TextView pathText;
    private TextView versionText;
    private Toolbar toolbar;
    private MainActivity mainActivity;

    // Shows the save path delivered by a "SavePath" broadcast
    private BroadcastReceiver pathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the "SavePath" action, so this single case handles every
            // delivery.
            switch (intent.getAction()) {
                case "SavePath":
                    pathText.setText(intent.getStringExtra("path"));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void initViews() {
        initToolbar();
        initSettingViews();
        bindClickListeners();

        // Registered with the Context cached by BaseFragment, the same one onDetach unregisters
        // from.
        getContext().registerReceiver(pathReceiver, new IntentFilter("SavePath"));
    }

    private void bindClickListeners() {
        otherButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        versionButton.setOnClickListener(this);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findView(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(view -> {
            // The back arrow pops the last back-stack transaction rather than finishing the
            // activity.
            getFragmentManager().popBackStack();
        });
    }

    private void initSettingViews() {
        mainActivity = (MainActivity) getActivity();

        versionText = (TextView) findView(R.id.current_version);
        otherButton = findView(R.id.other);
        feedbackButton = findView(R.id.feedback);
        rateButton = findView(R.id.rate_app);
        versionButton = findView(R.id.version);
        pathText = (TextView) findView(R.id.save_path);

        try {
            // The label combines the R.string.version text with this package's versionName. If the
            // lookup fails, the text stays as the layout set it.
            versionText.setText(getString(R.string.version) + " :" + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.other:
                shareApp(getContext(), getString(R.string.app_name));
                break;
            case R.id.feedback:
                sendFeedback();
                break;
            case R.id.rate_app:
                rateApp();
                break;
            case R.id.version:
                showVersionDialog();
                break;
        }
    }

    /**
     * Shares one plain-text line, the app name followed by its store page address built from the
     * package name, through a chooser titled with R.string.menu_tell_a_friend.
     */
    public void shareApp(Context context, String appName) {

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, appName + ": https://play.google.com/store/apps/details?id=" + context.getPackageName());
        share.setType("text/plain");
        context.startActivity(Intent.createChooser(share, getString(R.string.menu_tell_a_friend)));
    }

    private void sendFeedback() {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps. The subject joins the
        // app name and the feedback label.
        Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@mail.example", null));
        feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + ": " + getString(R.string.feed_back));
        startActivity(Intent.createChooser(feedbackIntent, getString(R.string.feed_back)));
    }

    private void rateApp() {
        // Tries the store app's market scheme first. NO_HISTORY keeps the store out of this app's
        // back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it as a task of its own.
        Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            getContext().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // No store app installed, fall back to the web page
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
        }
    }

    private void showVersionDialog() {
        try {
            // The version lookup sits inside the try, so if it throws, no dialog is built or shown
            // and the exception is only printed.
            String version = getString(R.string.version) + ": " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;

            dialogBuilder = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
            dialogBuilder.setTitle(getResources().getString(R.string.audio));
            dialogBuilder.setMessage(version);
            dialogBuilder.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> {
                dialogInterface.dismiss();
            });
            dialog = dialogBuilder.create();
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onDetach() {
        // Unregisters before calling super, using the same cached Context the receiver was
        // registered with.
        getContext().unregisterReceiver(pathReceiver);
        super.onDetach();
    }
}
