/*
 * Drives MainActivity through the account flows and checks each outcome through
 * AppState.currentScreen, the latest message box, toasts and the default shared preferences. Each
 * test begins from the fresh backend and cleared AppState that AppTestBase prepares. It then
 * either calls firstStart or builds the start step by step when the start itself is under test. In
 * these tests a question box is confirmed with BUTTON_NEGATIVE. An exit through System.exit is
 * caught by ExitGuard instead of ending the test run.
 */
package com.apps.mizpick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.HistoryPage;
import com.apps.mizpick.screen.JoinPage;
import com.apps.mizpick.screen.LoginPage;
import com.apps.mizpick.screen.TodayTipHolder;
import com.apps.mizpick.screen.WalletHolder;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Jobs 1, 2, 3, 15 and 17: start, log in, join, log out and the back key. */
public class AccountTest extends AppTestBase {
    @Test
    public void firstStartWaitsForTheTokenAndAsksForThePermissions() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // After setup alone nothing has been requested and no screen is chosen, because the start
        // waits for the push token.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(AppState.currentScreen);

        // Delivering the token through FCMInstanceIdService is what moves the start on to the
        // permission request.
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        assertTrue(AppState.currentScreen instanceof LoginPage);
        assertFalse(activity.findViewById(R.id.navigation).isShown());
    }

    @Test
    public void savedCredentialsLogInAtOnce() {
        // These keys are what the app reads at start. commit writes them at once, before the
        // activity is built, so the saved token and AUTO_LOGIN "Y" lead straight to the tip screen
        // with no token delivery and no login form.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("REG_ID", "token-1").putString("USR_ID", "demo").putString("USR_PWD", "demo1234")
                .putString("AUTO_LOGIN", "Y").commit();
        // The permissions are granted in advance, so no request stops the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);
        assertEquals("demo", AppState.userId);
        assertEquals("token-1", AppState.regId);
    }

    @Test
    public void refusedPermissionsEndInTheErrorDialog() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        answerPermissions(false);
        assertEquals(string(R.string.message_fail_access_contact), message());

        // The refusal dialog's negative button exits the process. The guard throws
        // SecurityException from checkExit, which is caught here, and records that the exit was
        // called.
        ExitGuard guard = new ExitGuard();
        System.setSecurityManager(guard);
        try {
            press(DialogInterface.BUTTON_NEGATIVE);
        } catch (SecurityException expected) {
        }
        assertTrue(guard.exited);
    }

    @Test
    public void logInChecksItsFieldsAndThePassword() {
        firstStart();
        // The checks come in this order: an empty ID, then an empty password, then the backend
        // refusing a wrong password. The user stays on the login page throughout.
        login("", "demo1234");
        assertEquals(string(R.string.message_input_login_id), message());
        login("demo", "");
        assertEquals(string(R.string.message_input_login_pwd), message());
        login("demo", "wrong");
        assertEquals(string(R.string.message_login_fail), message());
        assertTrue(AppState.currentScreen instanceof LoginPage);

        click(R.id.login_question);
        assertTrue(message().startsWith("Forgot your ID or password?"));

        // Tapping the save box before the successful login is what the final USR_PWD check depends
        // on.
        click(R.id.login_save);
        login("demo", "demo1234");
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);
        assertEquals("demo", AppState.userId);
        assertTrue(activity.findViewById(R.id.navigation).isShown());
        // the save box was unchecked: the password is not kept
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("USR_PWD", ""));
    }

    @Test
    public void permissionsRefusedBeforeAreAskedForAgain() {
        // Marking READ_PHONE_STATE as refused before makes the app show the
        // message_allow_permission toast, then ask for all three permissions again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        assertEquals(string(R.string.message_allow_permission), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        assertTrue(AppState.currentScreen instanceof LoginPage);
    }

    @Test
    public void anAnswerTheAppCannotReadIsAnErrorAtOnce() throws Exception {
        // Restarts the backend with a passphrase other than AppState.passphrase, so its answer to
        // the login cannot be read. The test expects an error other than the time-out one, and the
        // user stays on the login page.
        Backend.startFresh("otherkey");
        firstStart();
        login("demo", "demo1234");
        assertNotEquals(string(R.string.message_time_out), message());
        assertTrue(AppState.currentScreen instanceof LoginPage);
    }

    @Test
    public void joinChecksItsFieldsThenLogsTheNewUserIn() throws Exception {
        firstStart();
        click(R.id.login_join);
        assertTrue(AppState.currentScreen instanceof JoinPage);
        // Join checks run in this order: the agreement box, the ID, a password, that both
        // passwords match, and last the backend's refusal of an ID that already exists, here demo.
        click(R.id.join_finish);
        assertEquals(string(R.string.message_missing_agree), message());
        click(R.id.agree);
        click(R.id.join_finish);
        assertEquals(string(R.string.message_missing_usr_id), message());
        type(R.id.usr_id, "demo");
        click(R.id.join_finish);
        assertEquals(string(R.string.message_join_missing_pwd), message());
        type(R.id.pwd1, "pass1");
        type(R.id.pwd2, "pass2");
        click(R.id.join_finish);
        assertEquals(string(R.string.message_join_different_pwd), message());
        type(R.id.pwd2, "pass1");
        click(R.id.join_finish);
        assertEquals("The ID demo is already in use.", message());

        type(R.id.usr_id, "newbie");
        click(R.id.join_finish);
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);
        assertEquals("newbie", AppState.userId);
        // The new account is stored in the backend with the current push token under
        // GOOGLE_REG_ID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.find("newbie").getString("GOOGLE_REG_ID"));
    }

    @Test
    public void logOutGoesBackToLoginWithTheIdFilledIn() {
        loginDemo();
        nav(R.id.config);
        // Log out sits on the config screen and asks first. Confirming sets AppState.userId to an
        // empty string and refills the login ID but not the password.
        click(R.id.logout);
        assertEquals(string(R.string.message_logout_question), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppState.currentScreen instanceof LoginPage);
        assertEquals("demo", text(R.id.login_id));
        assertEquals("", text(R.id.login_pwd));
        assertEquals("", AppState.userId);
    }

    @Test
    public void backKeyQuitsOnTheSecondPressAndGoesBackElsewhere() {
        loginDemo();
        nav(R.id.history);
        assertTrue(AppState.currentScreen instanceof HistoryPage);
        // Back from another screen returns to the tip screen.
        activity.onBackPressed();
        settle();
        assertTrue(AppState.currentScreen instanceof TodayTipHolder);

        // On the tip screen the first back only shows the goodbye toast, and the second calls
        // System.exit, which the guard catches.
        activity.onBackPressed();
        assertEquals(string(R.string.message_goodbye), ShadowToast.getTextOfLatestToast());
        ExitGuard guard = new ExitGuard();
        System.setSecurityManager(guard);
        try {
            activity.onBackPressed();
        } catch (SecurityException expected) {
        }
        assertTrue(guard.exited);
    }

    @Test
    public void backKeyOnJoinAsksToCancel() {
        firstStart();
        click(R.id.login_join);
        // Back on the join page asks before leaving, and confirming returns to login.
        activity.onBackPressed();
        assertEquals(string(R.string.message_join_cancel_question), message());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(AppState.currentScreen instanceof LoginPage);
    }
}
