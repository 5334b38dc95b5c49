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
    * Scales by getDensity. At density 2 (xhdpi) 10 dp becomes 20 px.
    */
   public static int dpToPx(Context context, int dp) {
      return Math.round(dp * getDensity(context));
   }

   public static int pxToDp(Context context, int px) {
      return Math.round(px / getDensity(context));
   }

   private static float getDensity(Context context) {
      // The logical density that dp in layouts use, not the screen's physical dpi.
      return context.getResources().getDisplayMetrics().density;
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
