/*
 * Login screen backed by the server and the default shared preferences. login validates the
 * fields, sends the login request, copies the first returned row's subscription flags and page
 * URLs into AppState and stores the credentials according to the save box. It reports any failure
 * through the returned ServerResult instead of throwing. autoLogin replays stored credentials
 * through the same login path, show fetches the help text behind the question button, and logout
 * resets AppState and returns to this page.
 */
package com.apps.mizpick.screen;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.apps.mizpick.R;
import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.apps.mizpick.a.ScreenView;
import com.apps.mizpick.a.ServerRequest;
import com.apps.mizpick.a.ServerResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPage extends ScreenView {
    private EditText loginIdField, passwordField;
    private CheckBox saveCheckBox;
    /**
     * Help text from the latest GetLoginConfig response; empty until show has loaded it.
     */
    private String accountHelp = "";

    public LoginPage(View view) {
        super(view);
        try {
            loginIdField = view.findViewById(R.id.login_id);
            passwordField = view.findViewById(R.id.login_pwd);
            saveCheckBox = view.findViewById(R.id.login_save);

            view.findViewById(R.id.login_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ServerResult result = login();
                    // A successful login opens the tip page with no previous screen; a failure
                    // only shows the message and leaves the fields as typed.
                    if (result.failed)
                        AppUtils.showMessage(result.message);
                    else
                        AppState.mainActivity.switchPage(TodayTipHolder.class, null);
                }
            });
            view.findViewById(R.id.login_join).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    AppState.mainActivity.switchPage(JoinPage.class, LoginPage.this);
                }
            });
            view.findViewById(R.id.login_question).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.showMessage(accountHelp);
                }
            });
        } catch (Exception ex) {
            AppUtils.showMessage("Login : " + AppUtils.getErrorMessage(ex));
        }
    }

    /**
     * Checking the save box here means a login from these fields goes on storing the password.
     */
    private void fillFields(String userId, String userPassword) {
        loginIdField.setText(userId);
        passwordField.setText(userPassword);
        saveCheckBox.setChecked(true);
    }

    private ServerResult login() {
        // Starts as a fresh result and is only changed in the catch block, so any exception along
        // the way, including the empty-field checks, becomes a failed result carrying its message.
        ServerResult result = new ServerResult();

        try {
            String userId = AppUtils.toText(loginIdField.getText());
            String userPassword = AppUtils.toText(passwordField.getText());
            if (AppUtils.isEmpty(userId)) throw new Exception(AppState.mainActivity.getString(R.string.message_input_login_id));
            if (AppUtils.isEmpty(userPassword)) throw new Exception(AppState.mainActivity.getString(R.string.message_input_login_pwd));

            JSONObject request = AppUtils.createGetRequest("UserLoginForApp");
            AppUtils.addInParam(request, "USR_ID", "NVarChar", userId);
            AppUtils.addInParam(request, "USR_PWD", "NVarChar", userPassword);
            AppUtils.addInParam(request, "HP", "NVarChar", AppState.phoneNumber);
            AppUtils.addInParam(request, "IS_KR", "NVarChar", AppState.isKorean ? "Y" : "N");
            AppUtils.addInParam(request, "GOOGLE_REG_ID", "NVarChar", AppState.regId);

            ServerResult response = ServerRequest.request(request.toString());
            if (response.failed) throw new Exception(response.message);
            JSONObject packet = new JSONObject(response.message);
            JSONArray rows = packet.getJSONArray("Table");
            // An empty Table means the ID and password were not accepted; otherwise only the first
            // row is used.
            if (rows.length() < 1) throw new Exception(AppState.mainActivity.getString(R.string.message_login_fail));
            JSONObject row = rows.getJSONObject(0);

            // Fields are assigned one by one, so a missing column below throws after the earlier
            // ones are already set.
            AppState.userId = userId;
            // Each flag is true only when the server's text matches Y through isSameText; any
            // other value gives false.
            AppState.redSubscribed = AppUtils.isSameText(row.getString("RED_SUBSCRIBE_YN"), "Y");
            AppState.blackSubscribed = AppUtils.isSameText(row.getString("BLACK_SUBSCRIBE_YN"), "Y");
            AppState.blackOpen = AppUtils.isSameText(row.getString("BLACK_OPEN_YN"), "Y");
            AppState.servicePageUrl = row.getString("SERVICE_URL").trim();
            AppState.membershipPageUrl = row.getString("MEMBERSHIP_URL").trim();

            SharedPreferences.Editor storage = PreferenceManager.getDefaultSharedPreferences(AppState.mainActivity).edit();
            storage.putString("USR_ID", userId);
            // With the box unchecked an empty password and AUTO_LOGIN of N are stored, so the next
            // autoLogin only clears the fields and asks for a login.
            storage.putString("USR_PWD", saveCheckBox.isChecked() ? userPassword : "");
            storage.putString("AUTO_LOGIN", saveCheckBox.isChecked() ? "Y" : "N");
            storage.apply();
            storage.commit();
        } catch (Exception ex) {
            result.failed = true;
            result.message = AppUtils.getErrorMessage(ex);
        }

        return result;
    }

    @Override
    public void show(boolean showing, ScreenView previousScreen) {
        super.show(showing, previousScreen);

        // Runs on every show, so the help text is refreshed each time the page appears; a failure
        // keeps the previous text.
        if (showing)
            try {
                JSONObject request = AppUtils.createGetRequest("GetLoginConfig");
                AppUtils.addInParam(request, "IS_KR", "NVarChar", AppState.isKorean);

                ServerResult result = ServerRequest.request(request);
                if (result.failed) throw new Exception(result.message);
                JSONObject packet = new JSONObject(result.message);
                accountHelp = AppUtils.toText(packet.getJSONArray("Table").getJSONObject(0).getString("ACCOUNT_HELP"));
            } catch (Exception ex) {
                AppUtils.showMessage(AppUtils.getErrorMessage(ex));
            }
    }

    public ServerResult autoLogin() {
        ServerResult result = new ServerResult();

        try {
            SharedPreferences storage = PreferenceManager.getDefaultSharedPreferences(AppState.mainActivity);
            // Three cases: AUTO_LOGIN other than Y clears the fields and returns the message NEED
            // LOGIN; Y with an empty stored ID or password only fills in what is stored and
            // returns the fresh result unchanged; Y with both set fills the fields and returns the
            // result of login.
            boolean useAutoLogin = AppUtils.isSameText(storage.getString("AUTO_LOGIN", ""), "Y");
            String userId = AppUtils.toText(storage.getString("USR_ID", ""));
            String userPassword = AppUtils.toText(storage.getString("USR_PWD", ""));
            if (useAutoLogin) {
                if (userId.equals("") || userPassword.equals("")) fillFields(userId, userPassword);
                else {
                    loginIdField.setText(userId);
                    passwordField.setText(userPassword);
                    saveCheckBox.setChecked(true);
                    result = login();
                }
            } else {
                fillFields("", "");
                result.message = "NEED LOGIN";
            }
        } catch (Exception ex) {
            result.failed = true;
            result.message = AppUtils.getErrorMessage(ex);
        }

        return result;
    }

    void logout() {
        // The field is filled from AppState.userId before that is cleared, so the last user's ID
        // stays on the form while the password is blanked.
        loginIdField.setText(AppState.userId);
        passwordField.setText("");
        AppState.userId = "";
        AppState.redSubscribed = false;
        AppState.blackSubscribed = false;
        AppState.blackOpen = false;
        AppState.servicePageUrl = "";
        AppState.membershipPageUrl = "";
        // Stored preferences are left untouched here; only the in-memory session state is reset
        // before switching to this page with the current screen as the previous one.
        AppState.mainActivity.switchPage(LoginPage.class, AppState.currentScreen);
    }
}
