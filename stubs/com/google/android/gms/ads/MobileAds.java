// Stand-in for the mobile ads SDK entry point; it keeps no state and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        // nothing to set up: no ad is ever served
    }
}
