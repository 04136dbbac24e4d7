/*
 * Static helpers read and write int and String values in a single private SharedPreferences file
 * that all four methods share, opening it again on each call.
 */
package com.norvavan.datasdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePreferences { // 存储键值对
	private static String SHARE_FILE_NAME = "SharePreferences";

	public static int getInt(Context context, String Key) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARE_FILE_NAME, Context.MODE_PRIVATE);
		// A missing key returns 0, so an unset key and a stored 0 look the same.
		return preferences.getInt(Key, 0);
	}

	public static String getString(Context context, String Key) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARE_FILE_NAME, Context.MODE_PRIVATE);
		// A missing key returns null.
		return preferences.getString(Key, null);
	}

	public static void setInt(Context context, String Key, int Value) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(Key, Value);
		// commit writes to disk on the caller's thread; its success result is not used.
		editor.commit();
	}

	public static void setString(Context context, String Key, String Value) {
		SharedPreferences preferences = context.getSharedPreferences(
				SHARE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Key, Value);
		// Passing a null Value removes the key rather than storing null.
		editor.commit();
	}
}
