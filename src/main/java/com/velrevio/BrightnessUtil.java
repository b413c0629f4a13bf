/*
 * Static helpers for screen brightness: reading the system brightness, switching between automatic
 * and manual mode, applying a brightness to one activity's window, and saving a value in that
 * activity's preferences. Writing system settings requires the WRITE_SETTINGS permission.
 */
package com.velrevio;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class BrightnessUtil {
    public static int getBrightness(Activity activity) {
        ContentResolver contentResolver = activity.getContentResolver();
        int i = 0;
        try {
            // Returns 0 when the setting is missing.
            int j = Settings.System.getInt(contentResolver, "screen_brightness");
            i = j;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return i;
    }

    public static void disableAutoBrightness(Activity activity) {
        // Mode 0 is manual and mode 1 is automatic. notifyChange tells observers of the brightness
        // URI to read it again.
        Settings.System.putInt(activity.getContentResolver(), "screen_brightness_mode", 0);
        Uri uri = Settings.System.getUriFor("screen_brightness");
        activity.getContentResolver().notifyChange(uri, null);
    }

    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // Maps the 0–255 scale to a window brightness of 0.0–1.0. For example, 128 becomes about
        // 0.502, and anything at or below 0 becomes 0.0.
        if (brightness <= 0) {
            layoutParams.screenBrightness = 0.0f;
        } else {
            layoutParams.screenBrightness = (brightness / 255.0f);
        }
        Log.e("links", "brghtness is " + layoutParams.screenBrightness);
        activity.getWindow().setAttributes(layoutParams);
    }

    public static int getScaledBrightness(Activity activity, String key) {
        int i = BrightnessUtil.getBrightness(activity);
        // For example, a system value of 100 returns 200.
        return i * 2;
    }

    public static void saveBrightness(Activity activity, String key, int brightness) {
        // getPreferences(0) opens the activity's private preferences file. commit writes
        // synchronously, and the key ends with the given suffix.
        SharedPreferences.Editor editor = activity.getPreferences(0).edit();
        editor.putInt("marsor.screenBrightness" + key, brightness);
        editor.commit();
    }

    public static void enableAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), "screen_brightness_mode", 1);
        Uri uri = Settings.System.getUriFor("screen_brightness");
        activity.getContentResolver().notifyChange(uri, null);
    }
}
