// Stand-in for a small "rate this app" prompt library: a chain that keeps the settings and
// a listener, and an AlertDialog that offers the store page.
package b.a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class a {

    // Called with the which of the pressed dialog button.
    public interface OnButtonClick {
        void onClick(int which);
    }

    // configuration kept by c() for the next prompt
    private static a kept;

    private int b;
    private int a;
    private int c;
    private boolean f;
    private OnButtonClick listener;

    private a() {
    }

    // Starts a chain; the numbers and flag are only stored.
    public static a a(Context context) {
        return new a();
    }

    public a b(int value) {
        b = value;
        return this;
    }

    public a a(int value) {
        a = value;
        return this;
    }

    public a c(int value) {
        c = value;
        return this;
    }

    public a f(boolean value) {
        f = value;
        return this;
    }

    public a a(OnButtonClick listener) {
        this.listener = listener;
        return this;
    }

    // Ends the chain: keeps this configuration for the next prompt.
    public void c() {
        synchronized (a.class) {
            kept = this;
        }
    }

    // Shows the rate dialog; either button calls the kept listener. Always returns true.
    public static boolean a(final Activity activity) {
        final OnButtonClick onClick;
        synchronized (a.class) {
            onClick = kept != null ? kept.listener : null;
        }
        DialogInterface.OnClickListener rate = (dialog, which) -> {
            openStorePage(activity);
            if (onClick != null) {
                onClick.onClick(which);
            }
        };
        DialogInterface.OnClickListener noThanks = (dialog, which) -> {
            if (onClick != null) {
                onClick.onClick(which);
            }
        };
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", rate)
                .setNegativeButton("No, thanks", noThanks)
                .show();
        return true;
    }

    private static void openStorePage(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
