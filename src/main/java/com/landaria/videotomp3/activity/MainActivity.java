/*
 * Runs the app's home screen. It sets up banner and interstitial ads, loads the FFmpeg binary, and
 * wires menu views and toolbar items that push screens over R.id.lnMain onto the back stack. It
 * also mirrors CutService's work in a horizontal progress dialog. Broadcasts open and close the
 * dialog, while the bar itself moves through the static progressHandler, which other code posts
 * to. A cancel travels back through cancelRequested and stopService. Screens that touch storage
 * first pass checkStoragePermission, and opening most of them may show an interstitial.
 */
package com.landaria.videotomp3.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.videotomp3.adapter.HistoryPagerAdapter;
import com.landaria.videotomp3.audio.AudioCutterFragment;
import com.landaria.videotomp3.audio.HistoryFragment;
import com.landaria.videotomp3.audio.SettingFragment;
import com.landaria.videotomp3.audio.VideoListFragment;
import com.landaria.videotomp3.service.CutService;
import com.landaria.videotomp3.utils.MediaUtils;
import com.landaria.videotomp3.utils.PermissionUtils;
import com.tuanabc.videotoaudio.R;

import hotchemi.android.rate.AppRate;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private static final int TITLE_VIDEO_TO_MP3 = 0;
    private static final int SCREEN_CONVERT = 1;
    private static final int AUDIO_AD_FLAG = 1;
    private static final int SCREEN_CUTTER = 2;
    private static final int TITLE_VIDEO_CUTTER = 1;
    private static final int REQUEST_PERMISSION_CODE = 55;

    /**
     * Set to 1 when the user presses Cancel in the progress dialog; this class never sets it back
     * to 0.
     */
    public static int cancelRequested = 0;
    /**
     * Replaced by createProgressHandler each time a progress dialog opens; being static, it stays
     * reachable from outside this activity instance.
     */
    public static Handler progressHandler;
    /**
     * Null while no dialog is shown; dismissProgressDialog and the FAIL case null it after
     * dismissing, and the handler checks for null before updating.
     */
    private ProgressDialog progressDialog = null;

    private Toolbar toolbar;
    private HistoryPagerAdapter viewPagerAdapter;
    private ViewPager viewPager;
    private FirebaseAnalytics analytics;
    private AdView adView;
    private InterstitialAd interstitialAd;
    private FrameLayout frameLayout;

    /**
     * Reacts to broadcast actions on the main thread: dialog_decode opens a fresh dialog and
     * handler, while update_data and FAIL close it. It is registered in initInterstitialAd and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver cutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the five listed actions, so the action is never null here;
            // ADS has no case and falls through to default.
            switch (intent.getAction()) {
                case "dialog_decode":
                    showProgressDialog(1);
                    // The handler is created after the dialog, so the first progress message
                    // already finds a dialog to update.
                    createProgressHandler();
                    break;

                case "update_data":
                    dismissProgressDialog();
                    break;

                case "FAIL":
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    break;

                case "SHOW_ADS":
                    // the loaded ad is only looked up here, not shown
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        InterstitialAd loadedAd = interstitialAd;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    boolean isAdReady = false;
    boolean isAdShowing = false;

    /**
     * Does nothing when no dialog is open; any exception from dismiss is printed and swallowed, so
     * onDestroy can carry on.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only what == 1 builds a dialog; any other value leaves progressDialog as it was. Since the
     * dialog is not cancelable by back or an outside touch, the Cancel button is the user's only
     * way out.
     */
    private void showProgressDialog(int what) {
        if (what == 1) {
            progressDialog = new ProgressDialog(this, R.style.StyleProgess);
            progressDialog.setMessage(getString(R.string.save_file));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    (dialog, which) -> {
                        // Cancel raises the flag, stops CutService and closes the dialog, in that
                        // order.
                        cancelRequested = 1;
                        stopService(new Intent(this, CutService.class));
                        dialog.dismiss();
                    });

            progressDialog.setProgress(0);
            progressDialog.show();
        }
    }

    @SuppressLint("HandlerLeak")
    private void createProgressHandler() {
        // A Handler built with no arguments binds to the calling thread's looper, here the main
        // thread, so progress can be posted to it from a worker thread.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1 && progressDialog != null) {
                    // msg.obj must be an Integer, or the cast throws ClassCastException; for
                    // example, what 1 with obj 40 puts the bar at 40 out of the default maximum of
                    // 100.
                    progressDialog.setProgress((Integer) msg.obj);
                }
            }
        };
    }


    /**
     * Returns true at once below Android M, where storage permission is granted at install. On M
     * and later it returns true only if the permission is already held. Otherwise it requests both
     * storage permissions, shows a toast and returns false, so the caller opens nothing. Because
     * this class handles no permission result, the user must tap again after granting.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.hasStoragePermission(this)) {
                return true;

            } else {

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_CODE);

                Toast.makeText(this, getString(R.string.need_permission), Toast.LENGTH_SHORT).show();

                return false;


            }
        }

        return true;

    }


    //---------------------------InitAds--------------------------------------------------------
    private void initMobileAds() {
        MobileAds.initialize(this, getString(R.string.admod_app_id));
    }


    //-------------------------Activity Lifecycle-----------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // restoreProgressState reopens the dialog for a CutService that is already running,
        // because a dialog_decode broadcast sent before this instance registered its receiver
        // never reached it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_update);

        initMobileAds();
        initBannerAd();

        restoreProgressState();
        initInterstitialAd();

        setupToolbar();
        loadFfmpeg();

    }

    /**
     * The banner is hidden when loading fails and shown when it loads, so a failed request leaves
     * no empty strip.
     */
    private void initBannerAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadFfmpeg() {
        loadFfmpegLibrary(FFmpeg.getInstance(getApplicationContext()));
    }

    /**
     * FFmpegNotSupportedException is either ignored or printed, so the activity goes on starting
     * even where the binary cannot load.
     */
    private void loadFfmpegLibrary(final FFmpeg ffmpeg) {
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // ignored
        }
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an ad only once it has finished loading; otherwise it does nothing.
     */
    public void showInterstitialAd() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    // shows the ad on roughly one call in three
    private void maybeShowInterstitialAd() {
        // For example, at 1000002 ms the remainder is 0 and a loaded ad shows; at 1000001 ms it is
        // 1 and nothing happens.
        if (System.currentTimeMillis() % 3L == 0L) {
            if (interstitialAd != null) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }
    }


    /**
     * Besides the ad, this wires the four menu views and registers cutReceiver, whose matching
     * unregister is in onDestroy.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                isAdShowing = false;
                // Requests the next ad after each close, so a later call can find one ready.
                interstitialAd.loadAd((new AdRequest.Builder()).build());
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // retry only once until the next close
                if (isAdShowing) return;
                isAdShowing = true;
                interstitialAd.loadAd((new AdRequest.Builder()).build());

            }

        });


        findViewById(R.id.item_studio).setOnClickListener(v -> {
            openStudioFragment();
        });

        findViewById(R.id.item_setting).setOnClickListener(v -> {
            // "video_check" is 2 and "VIDEOAD" is 1: the cutter, under its own title.
            openFragment(SCREEN_CUTTER, TITLE_VIDEO_CUTTER);
        });

        findViewById(R.id.item_video).setOnClickListener(v -> {
            // Passes screen 1 and title 0 to VideoListFragment as video_check and VIDEOAD.
            openFragment(SCREEN_CONVERT, TITLE_VIDEO_TO_MP3);
        });

        findViewById(R.id.item_audio).setOnClickListener(v -> {
            openAudioFragment();
        });

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dialog_decode");
        intentFilter.addAction("update_data");
        intentFilter.addAction("FAIL");
        intentFilter.addAction("ADS");
        intentFilter.addAction("SHOW_ADS");

        registerReceiver(cutReceiver, intentFilter);

    }

    /**
     * Adds the list fragment over R.id.lnMain rather than replacing it, and puts it on the back
     * stack, so the home views stay beneath and back pops it. Without permission nothing happens,
     * not even the ad roll.
     */
    private void openFragment(int screen, int title) {
        if (checkStoragePermission()) {
            Bundle bundle = new Bundle();
            bundle.putInt("video_check", screen);
            bundle.putInt("VIDEOAD", title);

            VideoListFragment videoListFragment = new VideoListFragment();
            videoListFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left,
                            R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left)
                    .add(R.id.lnMain, videoListFragment, MainActivity.class.getName())
                    .addToBackStack(null)
                    .commit();
            maybeShowInterstitialAd();
        }

    }

    private void openAudioFragment() {
        if (checkStoragePermission()) {
            AudioCutterFragment audioCutterFragment = new AudioCutterFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left,
                            R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left)
                    .add(R.id.lnMain, audioCutterFragment, MainActivity.class.getName())
                    .addToBackStack(null)
                    .commit();
            maybeShowInterstitialAd();
        }
    }

    /**
     * Unlike the list and audio screens, the studio shows a loaded interstitial every time instead
     * of about one time in three.
     */
    private void openStudioFragment() {
        if (checkStoragePermission()) {
            HistoryFragment historyFragment = new HistoryFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left,
                            R.anim.animation_left_to_right,
                            R.anim.animation_right_to_left)
                    .add(R.id.lnMain, historyFragment, MainActivity.class.getName())
                    .addToBackStack(null)
                    .commit();
            showInterstitialAd();
        }
    }

    /**
     * Reopens the dialog and handler when CutService is still running as the activity is created.
     */
    private void restoreProgressState() {
        if (MediaUtils.isServiceRunning(CutService.class, this)) {
            showProgressDialog(1);
            createProgressHandler();
        }
    }


    /**
     * mkdirs also creates any missing parents such as VideoToAudio; folders that already exist are
     * left alone, and its boolean result is ignored.
     */
    private void createOutputDirectories() {
        File fileAudio = new File(Environment.getExternalStorageDirectory()
                + File.separator + "VideoToAudio/Audio");
        if (!fileAudio.exists()) fileAudio.mkdirs();

        File fileVideo = new File(Environment.getExternalStorageDirectory()
                + File.separator + "VideoToAudio/Video");
        if (!fileVideo.exists()) fileVideo.mkdirs();
    }


    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_rate);
        toolbar.setTitle(getString(R.string.app_name));
        // Both listeners return true to mark the click as handled.
        toolbar.getMenu().findItem(R.id.item_setting).setOnMenuItemClickListener(item -> openSettings());
        toolbar.getMenu().findItem(R.id.item_rate).setOnMenuItemClickListener(item -> rateApp());
    }

    /**
     * Unlike the other screens, settings skip the storage check, and the interstitial's show is
     * called without testing isLoaded.
     */
    private boolean openSettings() {
        SettingFragment settingFragment = new SettingFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left,
                        R.anim.animation_left_to_right,
                        R.anim.animation_right_to_left)
                .add(R.id.lnMain, settingFragment, MainActivity.class.getName())
                .addToBackStack(null)
                .commit();

        if (interstitialAd != null) {
            interstitialAd.show();
        } else {
            Log.e("xxx", "xxx");
        }
        return true;
    }

    private boolean rateApp() {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page out of the history once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Falls back to the store's web page when no installed app handles the market scheme.
            String URL = "http://play.google.com/store/apps/details?id=" + getPackageName();
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Pops one fragment per back press. Once the stack is empty, finish() runs at once only
        // when AppRate.showRateDialogIfMeetsConditions(this) returns false; otherwise it is left
        // to the callback passed in.
        if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            // monitor() counts this launch. With zero install days and one launch, the rate dialog
            // can appear on the first exit, and any of its buttons finishes the activity.
            AppRate.with(this)
                    .setInstallDays(0)
                    .setLaunchTimes(1)
                    .setRemindInterval(99)
                    .setDebug(false)
                    .setOnClickButtonListener(which -> finish())
                    .monitor();
            if (!AppRate.showRateDialogIfMeetsConditions(this))
                finish();
        }
    }

    @Override
    protected void onDestroy() {
        frameLayout = null;
        // The dialog is dismissed first so its window does not outlive the activity, then the
        // receiver is unregistered before super runs.
        dismissProgressDialog();
        unregisterReceiver(cutReceiver);
        super.onDestroy();
    }


}
