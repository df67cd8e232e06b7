/*
 * Registration screen: submit checks the form, sends a join request and, on success, saves the new
 * credentials with auto-login on and runs the app's init task. Every check and server error is
 * thrown as an Exception inside submit and shown as one titled message, so nothing after the
 * failing step runs. showCancelDialog asks whether to abandon joining and, if confirmed, returns
 * to the login page.
 */
package com.apps.mizpick.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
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

import org.json.JSONObject;

public class JoinPage extends ScreenView {
    private EditText idField, pwdField, pwdConfirmField;
    private CheckBox agreeBox;

    public JoinPage(View view) {
        super(view);

        agreeBox = view.findViewById(R.id.agree);
        idField = view.findViewById(R.id.usr_id);
        pwdField = view.findViewById(R.id.pwd1);
        pwdConfirmField = view.findViewById(R.id.pwd2);

        view.findViewById(R.id.join_finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void submit() {
        try {
            // Checks run in this order and stop at the first problem: agreement, then ID, then
            // both passwords present, then matching; the ID and password checks also move focus to
            // the field to fix.
            if (!agreeBox.isChecked())
                throw new Exception(AppState.mainActivity.getString(R.string.message_missing_agree));

            String usr_id = AppUtils.toText(idField.getText());
            if (AppUtils.isEmpty(usr_id)) {
                idField.requestFocus();
                throw new Exception(AppState.mainActivity.getString(R.string.message_missing_usr_id));
            }

            String usr_pwd = AppUtils.toText(pwdField.getText()), usr_pwd2 = AppUtils.toText(pwdConfirmField.getText());
            if (AppUtils.isEmpty(usr_pwd) || AppUtils.isEmpty(usr_pwd2)) {
                pwdField.requestFocus();
                throw new Exception(AppState.mainActivity.getString(R.string.message_join_missing_pwd));
            }
            if (!AppUtils.isSameText(usr_pwd, usr_pwd2)) {
                pwdField.requestFocus();
                throw new Exception(AppState.mainActivity.getString(R.string.message_join_different_pwd));
            }

            ServerResult result;
            JSONObject request = AppUtils.createSetRequest("UserJoinForApp");
            AppUtils.addInParam(request, "USR_ID", "NVarChar", usr_id);
            AppUtils.addInParam(request, "USR_PWD", "NVarChar", usr_pwd);
            AppUtils.addInParam(request, "HP", "NVarChar", AppState.phoneNumber);
            AppUtils.addInParam(request, "GOOGLE_REG_ID", "NVarChar", AppState.regId);
            // RUN_RESULT is an output parameter sized 1000; the server fills it with error text,
            // and an empty value is taken as success.
            AppUtils.addOutParam(request, "RUN_RESULT", "NVarChar", 1000);

            result = ServerRequest.request(request.toString());
            if (result.failed)
                throw new Exception(result.message);
            JSONObject packet = new JSONObject(result.message);
            String errorMessage = packet.getString("RUN_RESULT");
            if (!AppUtils.isEmpty(errorMessage)) throw new Exception(errorMessage);
            // These keys and values are the ones LoginPage.autoLogin reads, so a stored AUTO_LOGIN
            // of Y with both ID and password makes the next auto-login sign in directly.
            SharedPreferences.Editor storage = PreferenceManager.getDefaultSharedPreferences(AppState.mainActivity).edit();
            storage.putString("USR_ID", usr_id);
            storage.putString("USR_PWD", usr_pwd);
            storage.putString("AUTO_LOGIN", "Y");
            storage.apply();
            storage.commit();
            // Runs only after the server accepted the account and the preferences were written.
            AppState.mainActivity.runInitTask();
        } catch (Exception ex) {
            AppUtils.showTitledMessage(R.string.message, AppUtils.getErrorMessage(ex));
        }
    }

    @Override
    public void show(boolean showing, ScreenView previousScreen) {
        super.show(showing, previousScreen);
    }

    public void showCancelDialog() {
        // Posting to the main looper lets this be called from any thread, since the dialog has to
        // be built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(AppState.mainActivity)
                        .setTitle(R.string.message)
                        .setMessage(R.string.message_join_cancel_question)
                        .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AppState.mainActivity.switchPage(LoginPage.class, null);
                            }
                        })
                        .setPositiveButton(android.R.string.no, null)
                        .show();
            }
        });
    }
}
