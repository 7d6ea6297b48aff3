/*
 * Wraps SharedPreferences: single strings live in the file SharedPreferencesHelperData and string
 * arrays in a separate file named data, each written with a blocking commit.
 */
package com.zenvevia.fashow.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsHelper {
	/**
	 * 读取字符串数据
	 */
	public static String getString(Context context, String name) {
		SharedPreferences sp = context.getSharedPreferences("SharedPreferencesHelperData", Context.MODE_PRIVATE);
		return sp.getString(name, "");
	}

	/**
	 * 存储字符串数据
	 */
	public static void putString(Context context, String name, String string) {
		SharedPreferences sp = context.getSharedPreferences("SharedPreferencesHelperData", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString(name, string);
		e.commit();
	}

	/**
	 * 存储字符串数组
	 */
	public static void putStringArray(Context context, String name, String[] strings) {
		String realStr = "";
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);

		// A null or empty array writes nothing, so any earlier value stays. ["a","b"] is stored as
		// "a#b#".
		if (strings != null && strings.length > 0) {
			for (String string : strings)
				realStr = realStr + string + "#";

			SharedPreferences.Editor e = sp.edit();
			e.putString(name, realStr);
			e.commit();
		}
	}

	/**
	 * 读取字符串数据数组
	 */
	public static String[] getStringArray(Context context, String name) {
		String data = "";
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		data = sp.getString(name, "");
		// Split drops the trailing empty piece, so "a#b#" returns ["a","b"]. An element containing
		// # comes back split, and an unset key returns one empty string.
		return data.split("#");

	}
}
