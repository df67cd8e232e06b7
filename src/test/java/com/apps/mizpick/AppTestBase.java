/*
 * Holds shared setup and helpers for the app tests under Robolectric. Before each test the backend
 * starts fresh with the app's own passphrase and the app's static state is cleared, and after each
 * test any exit guard is removed. The helpers act as a user would: typing into fields, tapping
 * views and dialog buttons, and answering the permission request. Most actions end in settle,
 * which runs the main looper until no progress spinner shows, so the results of background work
 * are in place before a test checks them.
 */
package com.apps.mizpick;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.apps.mizpick.a.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.BackendState;

/** Starts the backend stand-in and the app as a user would, and waits for what the app does in the background. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * These are the three permissions the app requests, in the order the tests compare against its
     * request.
     */
    static final String[] PERMISSIONS = {Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    protected BackendState backend;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.startFresh(AppState.passphrase);
        // RegIdPreferences keeps a static instance. Setting it to null through reflection makes
        // the next getInstance build a new one, so a token from an earlier test is not reused.
        Field instance = RegIdPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // These AppState fields are static and would otherwise carry one test's activity, screen
        // and update time into the next test.
        AppState.lastUpdate = null;
        AppState.mainActivity = null;
        AppState.currentScreen = null;
    }

    @After
    public void stopExitGuard() {
        // Removes any ExitGuard so a test that exits leaves later tests unaffected.
        System.setSecurityManager(null);
    }

    /** A first start: the push service delivers the token and the user allows the permissions. */
    protected MainActivity firstStart() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        answerPermissions(true);
        return activity;
    }

    protected void answerPermissions(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the refusal case has
        // to fill it.
        int[] results = new int[PERMISSIONS.length];
        if (allow) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Calls the activity's result callback directly with the request code it uses, as the
        // system would after its dialog.
        activity.onRequestPermissionsResult(MainActivity.PERMISSIONS_REQUEST_PHONE, PERMISSIONS, results);
        settle();
    }

    /** Logs in with the login screen's fields, as a user types them. */
    protected void login(String id, String password) {
        type(R.id.login_id, id);
        type(R.id.login_pwd, password);
        click(R.id.login_ok);
    }

    protected MainActivity loginDemo() {
        firstStart();
        login("demo", "demo1234");
        return activity;
    }

    /** Runs the main looper until no progress spinner is left showing. */
    protected void settle() {
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a plain Dialog (exact class) or a ProgressDialog counts as a spinner. Other
                // AlertDialog instances never hold settle up.
                if (dialog.isShowing() && (dialog.getClass() == Dialog.class || dialog instanceof ProgressDialog)) {
                    return false;
                }
            }
            return true;
        });
    }

    protected void waitFor(BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 seconds of wall time, since background work runs on real
        // threads. Idling once more after the condition holds runs what those threads posted as
        // they finished.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The latest message box that shows, not a progress spinner. */
    protected AlertDialog alert() {
        settle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back so the latest message box wins. ProgressDialog is
        // excluded because it extends AlertDialog.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    protected String message() {
        AlertDialog alert = alert();
        // Returns null when no message box shows, which StartApp uses to print a screen that has
        // none.
        return alert == null ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Presses a message box's button and closes it, as a tap does. */
    protected void press(int button) {
        AlertDialog alert = alert();
        // A message box must be showing here.
        alert.getButton(button).performClick();
        settle();
    }

    protected String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        // The single-id helpers search only the current screen's view. Fields in dialogs need the
        // overloads that take a root, such as the dialog's content view.
        return text(AppState.currentScreen.view, id);
    }

    protected void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    protected void type(int id, String value) {
        type(AppState.currentScreen.view, id, value);
    }

    protected void click(View root, int id) {
        // Unlike type, a click settles, since taps may start backend calls.
        root.findViewById(id).performClick();
        settle();
    }

    protected void click(int id) {
        click(AppState.currentScreen.view, id);
    }

    /** Taps an item of the bottom bar. */
    protected void nav(int item) {
        activity.findViewById(item).performClick();
        settle();
    }

    protected String string(int id) {
        return activity.getString(id);
    }

    /** Stops the app's System.exit(0) in the test, and tells whether it was called. */
    protected static class ExitGuard extends SecurityManager {
        boolean exited;

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            exited = true;
            throw new SecurityException("exit " + status);
        }
    }
}
