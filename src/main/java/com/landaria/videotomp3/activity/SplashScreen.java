/*
 * Shows a splash layout, asks for storage permission where needed, then loads an interstitial and
 * moves to MainActivity once that ad closes or fails to load. Control runs from
 * checkPermissionAndLoad or onRequestPermissionsResult to loadInterstitialAd, then through the ad
 * listener to openMainActivity, which finishes the splash.
 */
package com.landaria.videotomp3.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.videotomp3.utils.PermissionUtils;
import com.tuanabc.videotoaudio.R;

public class SplashScreen extends AppCompatActivity {

    private InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;
    private static final int REQUEST_PERMISSION_CODE = 55;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        initMobileAds();
        initAnalytics();

        checkPermissionAndLoad();

    }

    /**
     * The ad is shown as soon as it loads, and only onAdClosed and onAdFailedToLoad lead on, so
     * the splash stays until the user closes the ad or loading fails.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                openMainActivity();
                Log.e("xxx", "xxxxxxxxxxxx");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                openMainActivity();
                Log.e("xxx", "fiaillllllllll");
            }
        });

    }

    /**
     * finish() removes the splash, so pressing back in MainActivity leaves the app instead of
     * returning here.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void initAnalytics() {
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void initMobileAds() {
        MobileAds.initialize(this, getString(R.string.admod_app_id));
    }

    /**
     * If the permission is already granted, or comes with the install as before Android M, the ad
     * is loaded right away. Otherwise loading waits for onRequestPermissionsResult.
     */
    private void checkPermissionAndLoad() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.hasStoragePermission(this)) {
                Log.e("xxx", "binnnnnnnnnnnnnnnnnnnnn");

                loadInterstitialAd();

            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_CODE);

                Toast.makeText(this, getString(R.string.need_permission), Toast.LENGTH_SHORT).show();
            }
        } else {
            loadInterstitialAd();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The ad loads for this request code whatever the grant results are, so the app goes on
        // even when storage access is denied; MainActivity then asks again when a screen needs it.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            loadInterstitialAd();
        }
    }
}
