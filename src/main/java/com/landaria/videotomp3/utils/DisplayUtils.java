package com.landaria.videotomp3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUtils {
   private DisplayUtils() {
   }

   /**
    * Scales by getDensity. At 320 xdpi the factor is 2, so 10 dp becomes 20 px.
    */
   public static int dpToPx(Context context, int dp) {
      return Math.round(dp * getDensity(context));
   }

   public static int pxToDp(Context context, int px) {
      return Math.round(px / getDensity(context));
   }

   private static float getDensity(Context context) {
      // Uses the horizontal physical dpi against the 160 dpi baseline.
      return context.getResources().getDisplayMetrics().xdpi / 160.0F;
   }

   public static int convertDimension(int unit, float value) {
      // Uses system display metrics and truncates the result toward zero.
      return (int)TypedValue.applyDimension(unit, value, Resources.getSystem().getDisplayMetrics());
   }

   public static int getScreenWidth(Activity activity) {
      DisplayMetrics metrics = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      return metrics.widthPixels;
   }
}
