/*
 * Wraps the app's default SharedPreferences for reading and writing strings by key, and a missing
 * key reads back as an empty string.
 */
package com.apps.mizpick;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class AppPreferences {

	private SharedPreferences prefs;

	AppPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	String readString(String name) {
		return prefs.getString(name, "");
	}

	void writeString(String name, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value);
		editor.apply();
		editor.commit();
	}
}
