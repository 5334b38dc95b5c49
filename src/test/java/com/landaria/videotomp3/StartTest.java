/*
 * Launch tests built on DeviceTest's helpers cover three paths. The app reaches its home screen
 * with four labelled tiles. The splash screen asks for storage permission and still goes on to
 * MainActivity after a denial. Below Android 6.0 the splash goes straight on without asking.
 * textOf reads a view's label by concatenating the text of every TextView beneath it in child
 * order.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.landaria.videotomp3.activity.SplashScreen;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start; the README's start command runs launcherReachesHomeScreen. */
public class StartTest extends DeviceTest {

    @Test
    public void launcherReachesHomeScreen() {
        MainActivity home = startApp();

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's Settings item shares the id item_setting, so tiles are looked up in lnMain.
        View main = home.findViewById(R.id.lnMain);
        List<String> tiles = new ArrayList<>();
        // Labels are compared by position, so item_setting is pinned to the Video cutter label.
        for (int id : new int[]{R.id.item_video, R.id.item_setting, R.id.item_audio, R.id.item_studio}) {
            tiles.add(textOf(main.findViewById(id)));
        }
        // Only the tile labels are asserted; the title and the banner state are just printed.
        System.out.println("Home screen: " + toolbar.getTitle() + ", tiles: " + String.join(" | ", tiles)
                + ", banner " + (home.findViewById(R.id.adView).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        assertEquals(Arrays.asList("Video to MP3", "Video cutter", "Audio cutter", "Library"), tiles);
    }

    @Test
    public void withoutPermissionAsksThenGoesOn() {
        withholdStoragePermission();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        idle();

        assertEquals(splash.getString(R.string.need_permission), ShadowToast.getTextOfLatestToast());
        // The result delivered below reuses this request code, 55.
        assertEquals(55, shadowOf(splash).getLastRequestedPermission().requestCode);
        // The permission request itself is started as an activity with this action; the next call
        // returns null, which shows nothing else was started before the result.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // Even a denial is expected to lead on to MainActivity.
        splash.onRequestPermissionsResult(55, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(startNext(splash) instanceof MainActivity);
    }

    @Test
    public void beforeAndroidMItGoesOnWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 22 (LOLLIPOP_MR1), below the runtime-permission level 23, and restored
        // in finally so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            idle();
            assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // A view that is neither a TextView nor a ViewGroup contributes an empty string.
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(textOf(group.getChildAt(i)));
            }
        }
        return text.toString();
    }
}
