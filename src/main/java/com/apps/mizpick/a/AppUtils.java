/*
 * Static helpers used across the app: lenient conversion of text and numbers, dialogs posted to
 * the main thread, and building GET or SET command payloads whose PARAMS array the add*Param
 * methods fill. They also encrypt and decrypt strings through the shared cipher in AppState. Most
 * helpers swallow exceptions and return an empty or default value instead of throwing. The UI
 * helpers need AppState.mainActivity and AppState.inflater to be set first.
 */
package com.apps.mizpick.a;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.apps.mizpick.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
	/**
	 * Parses the trimmed text form of o. Null, non-numeric or out-of-range input returns
	 * defaultValue: for example " 42 " gives 42, while "4.2" gives the default.
	 */
	public static int parseIntOr(Object o, int defaultValue) {
		try {
			return Integer.parseInt(toText(o));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Uses the default locale's grouping, so 1234567 becomes "1,234,567" in an English locale.
	 */
	public static String formatNumber(int o) {
		NumberFormat nf = NumberFormat.getNumberInstance();
		return nf.format(o);
	}

	/**
	 * Falls back to toString when the message is null or blank, so the result at least names the
	 * exception class.
	 */
	public static String getErrorMessage(Exception ex) {
		String s = "";
		try {
			s = ex.getMessage();
			if (AppUtils.isEmpty(s)) {
				s = ex.toString();
			}
		} catch (Exception e) {
			s = "";
		}
		return s;
	}
	public static void hideKeyboard() {
		View view = AppState.mainActivity.getCurrentFocus();
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0); 
		}
	}

	/**
	 * Posts to the main looper so that worker threads can call it. The dialog appears after this
	 * method returns, not during the call.
	 */
	public static void showTitledMessage(final int title, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppState.mainActivity).setTitle(title).setMessage(message).setNegativeButton(android.R.string.yes, null).show();
			}
		});
	}
	public static void showMessage(final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppState.mainActivity).setTitle(R.string.message).setMessage(message).setNegativeButton(android.R.string.yes, null).show();
			}
		});
	}
	
	/**
	 * Appends an output parameter with an empty value and the given size. The payload must already
	 * hold a PARAMS array, as built by createGetRequest or createSetRequest, or getJSONArray
	 * throws.
	 */
	public static void addOutParam(JSONObject payload, String name, String type, int size) throws JSONException {
		JSONArray params = payload.getJSONArray("PARAMS");
		JSONObject param = new JSONObject();
		param.put("PARAM_NAME", name);
		param.put("DATA_TYPE", type);
		param.put("VALUE", "");
		param.put("DIRECTION", "OUT");
		param.put("SIZE", size);
		params.put(param);
	}
	
	public static void addInParam(JSONObject payload, String name, String type, Object value) throws JSONException {
		JSONArray params = payload.getJSONArray("PARAMS");
		JSONObject param = new JSONObject();
		param.put("PARAM_NAME", name);
		param.put("DATA_TYPE", type);
		param.put("VALUE", value);
		param.put("DIRECTION", "IN");
		param.put("SIZE", 0);
		params.put(param);
	}
	
	/**
	 * Because toText trims, whitespace-only text also counts as empty.
	 */
	public static boolean isEmpty(Object o) {
		return o == null || toText(o).equals("");
	}

	/**
	 * Compares trimmed text ignoring case, so null matches an empty or blank string.
	 */
	public static boolean isSameText(Object o1, Object o2) {
		return toText(o1).equalsIgnoreCase(toText(o2));
	}

	public static View inflate(int resId) {
		return AppState.inflater.inflate(resId, null);
	}

	public static String getPhoneNumber() {
		String s = "";
		try {
			TelephonyManager manager = (TelephonyManager)AppState.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			// A null number or a denied permission throws here, and the catch leaves s as "".
			s = (manager == null)? "" : manager.getLine1Number().trim();
			
			// Strips punctuation and rewrites the +82 prefix to a leading 0: "+82-10-1234-5678"
			// loses its dashes to "+821012345678", then becomes "01012345678".
			s = s.replaceAll("-","").replace("+82","0").replace("(","").replace(")","").replace(",","");
		} catch (Exception e) {}
		return s;
	}

	public static String toText(Object obj) {
		String s = "";
		try {
			// A null obj throws on toString and yields "".
			s = obj.toString().trim();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * URL-encodes first so the bytes passed to the cipher are plain ASCII, then encrypts with
	 * AppState.cipherKey and Base64-encodes. Base64.DEFAULT inserts line breaks, and any failure,
	 * such as an unset key, returns "".
	 */
	public static String encrypt(String str) {
		String s = "";
		try {
			if (AppState.cipher == null) {
				AppState.cipher = Cipher.getInstance("DES");
			}
			str = URLEncoder.encode(str, "UTF-8");
			// Re-initialising before each use sets the mode, which lets encrypt and decrypt share
			// one Cipher instance.
			AppState.cipher.init(Cipher.ENCRYPT_MODE, AppState.cipherKey);
			s = Base64.encodeToString(AppState.cipher.doFinal(str.getBytes()), Base64.DEFAULT);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Reverses encrypt by Base64-decoding, decrypting and then URL-decoding. Malformed input or a
	 * key mismatch returns "".
	 */
	public static String decrypt(String str) {
		String s = "";
		try {
			if (AppState.cipher == null) {
				AppState.cipher = Cipher.getInstance("DES");
			}
			byte[] bytes = Base64.decode(str, Base64.DEFAULT);
			AppState.cipher.init(Cipher.DECRYPT_MODE, AppState.cipherKey);
			bytes = AppState.cipher.doFinal(bytes);
			s = new String(bytes);
			s = URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
		}
		return s;
	}
	public static void showMessageRes(final int messageRes) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppState.mainActivity).setTitle(R.string.message).setMessage(messageRes).setNegativeButton(android.R.string.yes, null).show();
			}
		});
	}
	/**
	 * Builds {USER, COMMAND_TYPE: "GET", COMMAND, PARAMS: []}. The caller adds parameters and
	 * passes the object to ServerRequest.request.
	 */
	public static JSONObject createGetRequest(String serviceName) throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("USER", AppState.appUser);
		payload.put("COMMAND_TYPE", "GET");
		payload.put("COMMAND", serviceName);
		JSONArray params = new JSONArray();
		payload.put("PARAMS", params);
		return payload;
	}

	/**
	 * Same shape as createGetRequest, but with COMMAND_TYPE "SET".
	 */
	public static JSONObject createSetRequest(String serviceName) throws JSONException {
		JSONObject payload = new JSONObject();
		payload.put("USER", AppState.appUser);
		payload.put("COMMAND_TYPE", "SET");
		payload.put("COMMAND", serviceName);
		JSONArray params = new JSONArray();
		payload.put("PARAMS", params);
		return payload;
	}
}
