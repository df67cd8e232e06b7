/*
 * Process-wide static state shared across the app. It holds UI handles (the activity, the page
 * container and the inflater), the key and cipher used by AppUtils encrypt and decrypt, and the
 * service URL and user name for requests. It also holds the screen stack, and the user and
 * subscription flags. None of it is synchronized, so every thread reads and writes the same
 * values.
 */
package com.apps.mizpick.a;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.apps.mizpick.MainActivity;

import java.security.Key;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;

public class AppState {
	public static boolean noticeShown = false;
	public static MainActivity mainActivity;
	public static FrameLayout container;
	public static LayoutInflater inflater;
	public static String appUser = "MIZPICK";
	public static String filesUrl = "";
	public static boolean isKorean;
	public static String currencyUnit = "";
	public static BitmapFactory.Options decodeOptions;
	public static Key cipherKey;
	/**
	 * Created lazily on the first call to AppUtils.encrypt or decrypt.
	 */
	public static Cipher cipher = null;
	public static Date lastUpdate = null;
	public static String pushMessage = "";
	public static ArrayList<ScreenView> screens;
	public static ScreenView currentScreen;
	public static String regId = "";
	public static String userId = "";
	public static String phoneNumber = "";
	public static boolean redSubscribed = false;
	public static boolean blackSubscribed = false;
	public static boolean blackOpen = false;
	public static String servicePageUrl = "";
	public static String membershipPageUrl = "";
	public static String passphrase = "changeme";
	public static String serviceUrl = "http://203.0.113.10/CommonWCF/AppService.svc/apps";
	/**
	 * ServerRequest uses this as the failure message when a request runs past its wait limit.
	 */
	public static String timeoutMessage = "";
}
