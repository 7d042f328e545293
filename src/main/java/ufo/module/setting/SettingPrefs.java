/*
 * Static accessors for a single private SharedPreferences file, "SettingConfig", holding the app's
 * settings and the numbered trim values. Every write uses commit(), which stores the value
 * synchronously before returning.
 */
package ufo.module.setting;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingPrefs {
	
	private static SharedPreferences prefs(Context cxt) {
		return cxt.getSharedPreferences("SettingConfig", Context.MODE_PRIVATE);
	}
	
	public static void saveResolution(Context cxt, int resolution) {
		prefs(cxt).edit().putInt("Resolution", resolution).commit();
	}
	
	/**
	 * The key is "Trim" followed by the number, so key 2 is stored under "Trim2".
	 */
	public static void saveTrim(Context cxt,int key, int value) {
		String keyLabel = String.format("%s%d", "Trim", key);
		prefs(cxt).edit().putInt(keyLabel, value).commit();
	}
	
	public static void saveAutoSave(Context cxt, boolean flag) {
		prefs(cxt).edit().putBoolean("Auto_save", flag).commit();
	}
	
	/**
	 * Defaults to true when never saved.
	 */
	public static boolean isAutoSave(Context cxt) {
		return prefs(cxt).getBoolean("Auto_save", true);
	}
	
	/**
	 * Returns 0 for a trim that was never saved, the same value resetTrim writes.
	 */
	public static int getTrim(Context cxt, int key) {
		String keyLabel = String.format("%s%d", "Trim", key);
		return prefs(cxt).getInt(keyLabel, 0);
	}
	
	public static void saveRightHand(Context cxt, boolean flag) {
		prefs(cxt).edit().putBoolean("Right_Hand", flag).commit();
	}
	
	public static boolean isRightHand(Context cxt) {
		// Defaults to false when never saved. Thumb defaults to true and resolution to 0.
		return prefs(cxt).getBoolean("Right_Hand", false);
	}
	
	public static void saveThumb(Context cxt, boolean flag) {
		prefs(cxt).edit().putBoolean("Thumb", flag).commit();
	}
	
	public static boolean isThumb(Context cxt) {
		return prefs(cxt).getBoolean("Thumb", true);
	}
	
	public static int getResolution(Context cxt) {
		return prefs(cxt).getInt("Resolution", 0);
	}

	/**
	 * Zeroes only Trim1 to Trim3, in a single commit. Other trim numbers keep their stored values.
	 */
	public static void resetTrim(Context cxt) {
		prefs(cxt).edit().putInt("Trim1", 0)
				.putInt("Trim2", 0)
				.putInt("Trim3", 0)
				.commit();
	}

}
