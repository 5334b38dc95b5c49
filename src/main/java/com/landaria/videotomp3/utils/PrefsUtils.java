/*
 * Typed get and put access to one private preferences file through a single shared instance.
 * getInstance creates the object on its first call, and the field initializer opens the file
 * through Application.getInstance(), so the application object must exist before that call. Reads
 * dispatch on the requested class and writes on the value's runtime class, covering String,
 * Boolean, Float, Integer and Long, and every write goes through an editor and apply().
 */
package com.landaria.videotomp3.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lazily created singleton over the "share_prefs" preferences file, opened in private mode.
 */
public class PrefsUtils {
   private static final String PREFS_NAME = "share_prefs";
   private static PrefsUtils instance;
   private SharedPreferences prefs = Application.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

   private PrefsUtils() {
   }

   public static PrefsUtils getInstance() {
      if (instance == null) {
         instance = new PrefsUtils();
      }

      return instance;
   }

   /**
    * An absent key returns "", false, 0 or 0L according to the type, and any class outside the
    * five listed returns null.
    */
   public <T> T get(String key, Class<T> type) {
      Object value;
      if (type == String.class) {
         value = this.prefs.getString(key, "");
      } else if (type == Boolean.class) {
         value = this.prefs.getBoolean(key, false);
      } else if (type == Float.class) {
         value = this.prefs.getFloat(key, 0.0F);
      } else if (type == Integer.class) {
         value = this.prefs.getInt(key, 0);
      } else if (type == Long.class) {
         value = this.prefs.getLong(key, 0L);
      } else {
         value = null;
      }

      return (T) value;
   }

   /**
    * A null default for Boolean, Float, Integer or Long throws NullPointerException when unboxed,
    * and an unlisted class returns null whatever the default.
    */
   public <T> T getWithDefault(String key, Class<T> type, T defaultValue) {
      Object value;
      if (type == String.class) {
         value = this.prefs.getString(key, (String)defaultValue);
      } else if (type == Boolean.class) {
         value = this.prefs.getBoolean(key, (Boolean)defaultValue);
      } else if (type == Float.class) {
         value = this.prefs.getFloat(key, (Float)defaultValue);
      } else if (type == Integer.class) {
         value = this.prefs.getInt(key, (Integer)defaultValue);
      } else if (type == Long.class) {
         value = this.prefs.getLong(key, (Long)defaultValue);
      } else {
         value = null;
      }

      return (T) value;
   }

   /**
    * A value of any other type, including null, is not written, yet apply() still commits the
    * empty edit.
    */
   public <T> void put(String key, T value) {
      SharedPreferences.Editor editor = this.prefs.edit();
      if (value instanceof String) {
         editor.putString(key, (String)value);
      } else if (value instanceof Boolean) {
         editor.putBoolean(key, (Boolean)value);
      } else if (value instanceof Float) {
         editor.putFloat(key, (Float)value);
      } else if (value instanceof Integer) {
         editor.putInt(key, (Integer)value);
      } else if (value instanceof Long) {
         editor.putLong(key, (Long)value);
      }

      editor.apply();
   }

   public void remove(String key) {
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.remove(key);
      editor.apply();
   }

   public void clear() {
      this.prefs.edit().clear().apply();
   }
}
