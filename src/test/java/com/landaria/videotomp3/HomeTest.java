/*
 * Checks the home screen from a real launch: its toolbar items, the hidden ad view, and back
 * handling, which ends in a rate prompt. It also checks that the rate action chooses between a
 * store page and a web page depending on what can resolve, and that each action on the settings
 * screen starts the expected intent or dialog. The settings test sends the SavePath broadcast
 * itself to check that the shown path follows it.
 */
package com.landaria.videotomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.landaria.videotomp3.activity.MainActivity;
import com.tuanabc.videotoaudio.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The home screen, its settings and its rate item. */
public class HomeTest extends DeviceTest {
    /**
     * The store-app URI the rate action opens first, and the web page it falls back to.
     */
    private static final String STORE = "market://details?id=com.tuanabc.videotoaudio";
    private static final String WEB = "http://play.google.com/store/apps/details?id=com.tuanabc.videotoaudio";

    @Test
    public void backPopsOneScreenThenTheRatePromptFinishes() {
        MainActivity home = startApp();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.item_setting));
        assertNotNull(toolbar.getMenu().findItem(R.id.item_rate));
        // The ad view is expected to be hidden on this build.
        assertEquals(View.GONE, home.findViewById(R.id.adView).getVisibility());

        click(home.findViewById(R.id.lnMain), R.id.item_studio);
        // Opening the studio pushes one back-stack entry, so the first back press pops it without
        // finishing.
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
        home.onBackPressed();
        idle();
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(!home.isFinishing());

        // With the back stack empty, back shows the rate prompt instead of finishing, and the
        // prompt's negative button finishes the activity.
        home.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void rateOpensTheStorePageOrTheWebPageWithoutAStoreApp() {
        MainActivity home = startApp();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.item_rate, 0);
        // Robolectric lets any intent start by default, so the store URI is used.
        assertEquals(Uri.parse(STORE), shadowOf(home).getNextStartedActivity().getData());

        // With checkActivities on, an intent that no activity resolves cannot start. The store URI
        // has no handler, so only the web URI, which is given a browser, is expected to be opened.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        toolbar.getMenu().performIdentifierAction(R.id.item_rate, 0);
        assertEquals(Uri.parse(WEB), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void settingsShareFeedbackRateAndVersion() {
        MainActivity home = startApp();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_setting, 0);
        idle();
        TextView label = home.findViewById(R.id.current_version);
        assertEquals("Version :1.0", label.getText().toString());
        // The broadcast is delivered on idle, and the label must then show the new path.
        app.sendBroadcast(new Intent("SavePath").putExtra("path", "/storage/emulated/0/Music"));
        idle();
        assertEquals("/storage/emulated/0/Music", ((TextView) home.findViewById(R.id.save_path)).getText().toString());

        click(home.getWindow().getDecorView(), R.id.other);
        // Share and feedback both start a chooser, so the intent to check is the EXTRA_INTENT
        // inside it.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.tuanabc.videotoaudio"));

        click(home.getWindow().getDecorView(), R.id.feedback);
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());

        click(home.getWindow().getDecorView(), R.id.rate_app);
        // This start is recorded on the application, not on the activity, so it is read from app.
        assertEquals(Uri.parse(STORE), shadowOf(app).getNextStartedActivity().getData());

        click(home.getWindow().getDecorView(), R.id.version);
        // The version dialog is the latest dialog, and its message comes from the app version.
        AppCompatDialog version = (AppCompatDialog) ShadowDialog.getLatestDialog();
        TextView message = version.findViewById(android.R.id.message);
        assertEquals("Version: 1.0", message.getText().toString());
    }
}
