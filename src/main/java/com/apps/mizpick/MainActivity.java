/*
 * Hosts the app's screens and drives startup. onCreate fills the shared AppState with this
 * activity, the inflater, the content frame, locale settings and a DES key, and registers six
 * ScreenView objects in AppState.screens. switchPage then shows the screen of a given class and
 * hides the rest. Startup runs startInit, called from onPostCreate when a registration id is saved
 * or from FCMInstanceIdService when a token arrives. startInit checks or requests permissions,
 * then runInitTask auto-logs in and routes to the login or tip screen. Fatal errors show a dialog
 * whose button ends the process.
 */
package com.apps.mizpick;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.apps.mizpick.a.ScreenView;
import com.apps.mizpick.a.ServerResult;
import com.apps.mizpick.screen.HistoryPage;
import com.apps.mizpick.screen.JoinPage;
import com.apps.mizpick.screen.LoginPage;
import com.apps.mizpick.screen.TodayTipHolder;
import com.apps.mizpick.screen.WalletHolder;
import com.apps.mizpick.screen.WebPageHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MainActivity extends AppCompatActivity {

    /**
     * Maps each bottom-bar item to a screen, passing the screen now shown as the parent. Returning
     * true marks the item selected; an unknown id returns false and leaves the selection
     * unchanged. It works through AppState.mainActivity, so it relies on onCreate having set that
     * field.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.tip:
                    AppState.mainActivity.switchPage(TodayTipHolder.class, AppState.currentScreen);
                    return true;
                case R.id.history:
                    AppState.mainActivity.switchPage(HistoryPage.class, AppState.currentScreen);
                    return true;
                // The service and member items share one WebPageHolder, so the matching URL is
                // loaded before switching to it.
                case R.id.service:
                {
                    WebPageHolder webPage = (WebPageHolder)AppState.mainActivity.findPage(WebPageHolder.class);
                    webPage.loadPage(AppState.servicePageUrl);

                    AppState.mainActivity.switchPage(WebPageHolder.class, AppState.currentScreen);
                    return true;
                }
                case R.id.member:
                {
                    WebPageHolder webPage = (WebPageHolder)AppState.mainActivity.findPage(WebPageHolder.class);
                    webPage.loadPage(AppState.membershipPageUrl);

                    AppState.mainActivity.switchPage(WebPageHolder.class, AppState.currentScreen);
                    return true;
                }
                case R.id.config:
                    AppState.mainActivity.switchPage(WalletHolder.class, AppState.currentScreen);
                    return true;
            }
            return false;
        }
    };
    private BottomNavigationView navigation;

    /**
     * Turns off the bar's shifting by writing the private mShiftingMode field through reflection,
     * then sets label sizes and padding on each item. If the field is absent or a child is not a
     * BottomNavigationItemView, the exception skips the rest and only an error message is shown.
     */
    private void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Labels become 10sp unselected and 12sp selected. Each item's own checked state is
            // set again last, after its mode, sizes and padding have changed.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);

                TextView smallLabel = item.findViewById(R.id.smallLabel);
                TextView largeLabel = item.findViewById(R.id.largeLabel);

                smallLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10F);
                largeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12F);

                item.setShiftingMode(false);

                item.setPadding(0,0,0,0);

                item.setChecked(item.getItemData().isChecked());
            }
        } catch (Exception ex) {
            AppUtils.showMessage(AppUtils.getErrorMessage(ex));
        }
    }

    /**
     * Null and empty stored ids both come back as "", so callers need only an emptiness check.
     */
    private String getSavedRegId() {
        String regId = RegIdPreferences.getInstance(getApplicationContext()).getRegId();
        if (TextUtils.isEmpty(regId))
            return "";
        else {
            return regId;
        }
    }

    /**
     * Linear search by exact runtime class (==), so a subclass does not match. Returns the first
     * match, or null when no screen of that class was added.
     */
    public ScreenView findPage(Type screenType) {
        for(int index = 0; index < AppState.screens.size(); index++) {
            if(AppState.screens.get(index).getClass() == screenType) {
                return AppState.screens.get(index);
            }
        }

        return null;
    }

    public void openLink(String link, boolean modal) {
        // An empty link does nothing. With modal true the link opens in the WebPageHolder screen.
        // Otherwise an ACTION_VIEW intent hands it to another app, and startActivity throws
        // ActivityNotFoundException, uncaught here, when no app can take it.
        if(AppUtils.isEmpty(link)) {
            return;
        }

        if(modal == true) {
            WebPageHolder webPage = (WebPageHolder)AppState.mainActivity.findPage(WebPageHolder.class);
            webPage.loadPage(link);

            AppState.mainActivity.switchPage(WebPageHolder.class, AppState.currentScreen);
        }else {
            Uri uri = Uri.parse(link);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            AppState.mainActivity.startActivity(intent);
        }

    }

    /**
     * Calls show on every registered screen, passing true only for the one whose class equals
     * screenType, so all the others are told to hide. The keyboard is closed first, and the bottom
     * bar is hidden only for the login and join screens.
     */
    public void switchPage(Type screenType, ScreenView parentScreenView) {
        AppUtils.hideKeyboard();

        for(int index = 0; index < AppState.screens.size(); index++) {
            AppState.screens.get(index).show(AppState.screens.get(index).getClass() == screenType, parentScreenView);
        }

        // 메뉴바 보이기, 안보이기
        navigation.setVisibility((screenType == LoginPage.class || screenType == JoinPage.class) ? View.GONE : View.VISIBLE);
    }

    /**
     * Called from onPostCreate and from FCMInstanceIdService. With all three permissions granted
     * it goes straight to runInitTask; otherwise it requests them and onRequestPermissionsResult
     * continues. An exception shows a non-cancelable dialog whose button finishes and exits the
     * process.
     */
    void startInit() {
        boolean hasPermissions;
        String errorMessage;

        try {
            hasPermissions = hasPermissions();
            if(hasPermissions == true) {
                runInitTask();
            }else {
                requestPermissions();
            }
        }catch(Exception ex) {
            errorMessage = getString(R.string.message_phone_config_error) + "\n\n" + AppUtils.getErrorMessage(ex);

            new AlertDialog.Builder(this)
                    .setMessage("INIT : " + errorMessage)
                    .setTitle(R.string.system_error)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                    System.exit(0);
                                }
                            }).show();
        }
    }

    public void runInitTask() {
        // Runs on the UI thread even when startup is triggered from the token service or the
        // permission callback.
        AppState.mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String phoneNumber;

                    // A phone number is required only for a Korean locale; an empty one aborts
                    // startup through the error dialog below.
                    if(AppState.isKorean == true) {
                        phoneNumber = AppUtils.getPhoneNumber();
                        if(AppUtils.isEmpty(phoneNumber)) {
                            throw new Exception(AppState.mainActivity.getString(R.string.message_have_not_phone_number));
                        }

                        AppState.phoneNumber = phoneNumber;
                    }

                    LoginPage loginPage = (LoginPage)AppState.mainActivity.findPage(LoginPage.class);
                    final ServerResult serverResult = loginPage.autoLogin();
                    // A failed result shows its message and opens login. A success with a
                    // non-empty message also opens login, and a success with an empty message
                    // opens the tip screen. Both use a null parent.
                    if(serverResult.failed) {
                        AppUtils.showMessage(serverResult.message);

                        AppState.mainActivity.switchPage(LoginPage.class, null);
                    }else {
                        if(AppUtils.isEmpty(serverResult.message) == false) {
                            AppState.mainActivity.switchPage(LoginPage.class, null);
                        }else {
                            AppState.mainActivity.switchPage(TodayTipHolder.class, null);
                        }
                    }
                }catch(final Exception ex) {
                    // Any exception ends in a dialog whose only button finishes the activity and
                    // exits the process.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.system_error)
                                    .setMessage("runProc() : " + AppUtils.getErrorMessage(ex))
                                    .setNegativeButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    finish();
                                                    System.exit(0);
                                                }
                                            }).show();
                        }
                    });
                }
            }
        });
    }

    static final int PERMISSIONS_REQUEST_PHONE = 100;

    /**
     * True only when all three permissions are granted.
     */
    protected boolean hasPermissions() {
        int bootResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        int phoneStateResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int callResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        return (
                phoneStateResult == PackageManager.PERMISSION_GRANTED) &&
                bootResult == PackageManager.PERMISSION_GRANTED
                && callResult == PackageManager.PERMISSION_GRANTED;
    }

    protected void requestPermissions() {
        // A long toast explains the request when the system says rationale is needed for any of
        // the three. The request itself is made either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
            Toast.makeText(MainActivity.this, R.string.message_allow_permission, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(AppState.mainActivity,
                new String[]{ Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE }, PERMISSIONS_REQUEST_PHONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Startup continues only when all three results report granted. A denial or a
            // cancelled request shows a dialog that exits the app.
            case PERMISSIONS_REQUEST_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    runInitTask();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(AppState.mainActivity)
                                    .setTitle(R.string.system_error)
                                    .setMessage(R.string.message_fail_access_contact)
                                    .setNegativeButton(android.R.string.yes,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    finish();
                                                    System.exit(0);
                                                }
                                            }).show();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;

    @Override
    public void onBackPressed(){
        AppUtils.hideKeyboard();

        // On the tip and login screens, back exits only on a second press within 2000 ms. A press
        // at t shows the toast; one at t + 1500 exits; one at t + 2500 instead shows the toast
        // again and restarts the window.
        if(AppState.currentScreen != null && (AppState.currentScreen instanceof TodayTipHolder || AppState.currentScreen instanceof LoginPage)) {
            Toast toast = Toast.makeText(getBaseContext(), R.string.message_goodbye, Toast.LENGTH_SHORT);

            if (System.currentTimeMillis() > lastBackPressTime + 2000) {
                lastBackPressTime = System.currentTimeMillis();

                toast.show();
            } else {
                toast.cancel();
                finish();
                System.exit(0);
            }
        }else if(AppState.currentScreen != null) {
            if (AppState.currentScreen instanceof JoinPage) {
                ((JoinPage) AppState.currentScreen).showCancelDialog();
            } else if (AppState.currentScreen instanceof WalletHolder) {
                // On the wallet screen, back first returns from page2 to page1. It leaves the
                // screen only when page2 is not visible.
                if (AppState.currentScreen.view.findViewById(R.id.page2).getVisibility() == View.VISIBLE) {
                    AppState.currentScreen.view.findViewById(R.id.page2).setVisibility(View.INVISIBLE);
                    AppState.currentScreen.view.findViewById(R.id.page1).setVisibility(View.VISIBLE);
                } else {
                    AppState.currentScreen.goBack();
                }
            } else {
                AppState.currentScreen.goBack();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to this activity's views.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_main);

            // Shared fields read by the listener, openLink and runInitTask; they are set before
            // the screens below are built.
            AppState.mainActivity = this;
            AppState.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            AppState.container = findViewById(R.id.main_frame);

            // The files base URL is per user, built from AppState.appUser as it stands at this
            // point.
            AppState.filesUrl = "http://203.0.113.10/CommonWCF/files/" + AppState.appUser + "/";

            AppState.noticeShown = false;

            // The locale's country decides both the phone-number requirement in runInitTask and
            // the currency label.
            AppState.isKorean = AppUtils.isSameText(Locale.getDefault().getCountry(), "KR");
            AppState.currencyUnit = AppState.mainActivity.getString(AppState.isKorean ? R.string.krw : R.string.usd);

            // Lifts every StrictMode thread restriction for the main thread, so disk and network
            // calls made there are not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // DESKeySpec uses the first 8 bytes of the passphrase and throws InvalidKeyException
            // when there are fewer, which lands in the error dialog below.
            byte[] keyBytes = AppState.passphrase.getBytes();
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            AppState.cipherKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            // inSampleSize 4 decodes bitmaps at a quarter of their width and height. A 2000 x 1600
            // image becomes 500 x 400, one sixteenth of the pixels.
            AppState.decodeOptions = new BitmapFactory.Options();
            AppState.decodeOptions.inJustDecodeBounds = false;
            AppState.decodeOptions.inSampleSize = 4;

            AppState.timeoutMessage = getString(R.string.message_time_out);

            navigation = findViewById(R.id.navigation);
            disableShiftMode(navigation);
            navigation.setOnNavigationItemSelectedListener(navListener);

            // One instance per screen class, each built from its own inflated layout. findPage
            // returns the first match and switchPage shows every match, so each class is added
            // once.
            AppState.screens = new ArrayList<>();

            View viewHolder = AppUtils.inflate(R.layout.layout_login);
            AppState.screens.add(new LoginPage(viewHolder));

            viewHolder = AppUtils.inflate(R.layout.layout_join);
            AppState.screens.add(new JoinPage(viewHolder));

            viewHolder = AppUtils.inflate(R.layout.layout_today_tip);
            AppState.screens.add(new TodayTipHolder(viewHolder));

            viewHolder = AppUtils.inflate(R.layout.layout_history_list);
            AppState.screens.add(new HistoryPage(viewHolder));

            viewHolder = AppUtils.inflate(R.layout.layout_config);
            AppState.screens.add(new WalletHolder(viewHolder));

            viewHolder = AppUtils.inflate(R.layout.layout_web);
            AppState.screens.add(new WebPageHolder(viewHolder));
        }catch(final Exception ex) {
            // Any setup failure is reported in a dialog posted to run after onCreate returns; its
            // button finishes and exits the process.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(AppState.mainActivity)
                            .setTitle(R.string.system_error)
                            .setMessage(AppUtils.getErrorMessage(ex))
                            .setNegativeButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                            System.exit(0);
                                        }
                                    }).show();
                }
            });
        }
    }

    @Override
    protected void	onPostCreate (Bundle saveInstanceState) {
        super.onPostCreate(saveInstanceState);

        // Without a saved id nothing starts here. Startup then waits for FCMInstanceIdService to
        // store a token and call startInit.
        String regId = getSavedRegId();
        if (AppUtils.isEmpty(regId) == false) {
            // If there is a saved registration ID, just use it
            AppState.regId = regId;

            startInit();
        }
    }
}
