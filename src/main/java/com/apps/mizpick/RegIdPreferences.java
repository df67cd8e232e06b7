/*
 * A lazily created singleton over the default preferences that stores one string under the REG_ID
 * key. The Context from the first getInstance call is the one used.
 */
package com.apps.mizpick;

import android.content.Context;

class RegIdPreferences extends AppPreferences {

	private RegIdPreferences (Context context) {
		super(context);
	}

	private static RegIdPreferences instance = null;


	static synchronized RegIdPreferences getInstance(Context context) {
		if (instance == null) {
			instance = new RegIdPreferences(context);
		}
		return instance;
	}

	String getRegId() { return readString("REG_ID"); }
	
	void setRegId(String value) {
		writeString("REG_ID", value);
	}
}
