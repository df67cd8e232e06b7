/*
 * Covers the push token and incoming push messages. The token from FCMInstanceIdService is kept in
 * RegIdPreferences and sent to the backend at log in. A message handed to FCMMessagingService
 * becomes a notification, takes a wake lock and starts FCMActivity. That activity shows the
 * message until it is closed, then releases the lock. Messages are Base64 of a JSON object holding
 * SEND_DT and a Base64 MSG, as message() builds them.
 */
package com.apps.mizpick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.screen.LoginPage;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 16 and the push token: the token starts the init, and a message is shown as a notice. */
public class PushTest extends AppTestBase {
    /**
     * The send date uses the pattern the notice shows in brackets. Taking the current time makes
     * each test's message new to the app.
     */
    private final String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA).format(new Date());

    @Before
    public void releaseWakeLock() {
        // PushWakeLock is used through static calls, so a lock left by an earlier test is released
        // first and the isHeld checks start clean.
        PushWakeLock.release();
    }

    /** The push service starts the app's messaging service with the message's data. */
    private void push(String data) {
        Intent intent = new Intent().putExtra("message", data);
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The text is Base64-encoded inside the JSON, and the whole JSON is encoded again, so the
     * service has to decode twice.
     */
    private String message(String sendDate, String text) throws Exception {
        String json = new JSONObject().put("SEND_DT", sendDate)
                .put("MSG", Base64.encodeToString(text.getBytes(), Base64.DEFAULT)).toString();
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }

    private Intent startedActivity() {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // started activity or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tokenIsKeptAndReachesTheBackendAtLogIn() throws Exception {
        loginDemo();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, RegIdPreferences.getInstance(activity).getRegId());
        assertEquals(token, backend.find("demo").getString("GOOGLE_REG_ID"));
    }

    @Test
    public void tokenThatComesBeforeTheAppRunsIsKeptForItsStart() {
        // The token arrives before any activity exists. It is kept, and the later start reaches
        // the login page without a second delivery.
        Robolectric.buildService(FCMInstanceIdService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), RegIdPreferences.getInstance(RuntimeEnvironment.getApplication()).getRegId());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        answerPermissions(true);
        assertTrue(AppState.currentScreen instanceof LoginPage);
    }

    @Test
    public void messageIsNotifiedAndShownUntilClosed() throws Exception {
        push(message(now, "Kick-off moved to 20:00"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kick-off moved to 20:00", shadowOf(notification).getContentText());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        Intent intent = startedActivity();
        assertEquals(FCMActivity.class.getName(), intent.getComponent().getClassName());
        FCMActivity notice = Robolectric.buildActivity(FCMActivity.class, intent).setup().get();
        // The notice shows the send date in brackets, a blank line, then the decoded text.
        assertEquals("[" + now + "]\n\nKick-off moved to 20:00", ((TextView) notice.findViewById(R.id.gcm_text)).getText().toString());
        notice.findViewById(R.id.close).performClick();
        assertFalse(wakeLock.isHeld());
        assertTrue(notice.isFinishing());

        // A message with the same send date as one already shown, or with an older date, starts no
        // notice.
        push(message(now, "the same again"));
        assertNull(startedActivity());
        push(message("2020-01-01 00:00:00", "an old one"));
        assertNull(startedActivity());
    }

    @Test
    public void noNoticeWhileThePushSwitchIsOff() throws Exception {
        // PUSH "N" turns notices off, so no notification is posted and no activity is started.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("PUSH", "N").commit();
        push(message(now, "hidden"));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertEquals(0, shadowOf(manager).size());
        assertNull(startedActivity());
    }

    @Test
    public void unreadableMessageShowsItsError() throws Exception {
        // Firebase hands a message on on a worker thread of its own
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        Intent intent = new Intent().putExtra("message", "not a message");
        // Running onStartCommand off the main thread, then idling the main looper after join,
        // checks that the error toast reaches the main thread.
        Thread worker = new Thread(() -> service.onStartCommand(intent, 0, 1));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(startedActivity());
    }
}
