/*
 * Turns each incoming data message into one visible notification. The first payload value is
 * Base64-decoded into JSON. The message is dropped if the PUSH preference is off or if its SEND_DT
 * stamp is not newer than the last accepted one. Otherwise it is posted and FCMActivity is
 * started, which reads the same JSON from AppState.pushMessage. A wake lock is acquired here and
 * released by FCMActivity. Any failure becomes a short toast on the main thread.
 */
package com.apps.mizpick;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;
import android.util.Base64;
import android.widget.Toast;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FCMMessagingService extends FirebaseMessagingService {
    /**
     * Static counter used both as the PendingIntent request code and as the notification id. It
     * rises by one per posted notification and restarts at 1 with the process.
     */
    public static int notificationId = 1;

    @Override
    public void onDeletedMessages() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Only the first value of the data map is read, whatever its key. The cast to ArrayMap
            // and the Base64 decode both throw on other input, which lands in showError.
            String msg = new String(Base64.decode((String) ((ArrayMap) remoteMessage.getData()).valueAt(0), Base64.DEFAULT));

            showNotification(msg);
        }catch(Exception ex) {
            showError(ex);
        }
    }

    @Override
    public void onNewToken(String token) {
    }

    private void showError(final Exception ex) {
        // Posted to the main looper because message callbacks do not run on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), AppUtils.getErrorMessage(ex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showNotification(String pushMessage) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Notifications stay on unless the stored PUSH value matches "N"; a missing value
            // counts as on.
            boolean alarm = !AppUtils.isSameText(prefs.getString("PUSH", ""), "N");

            if(alarm == false) {
                return;
            }

            JSONObject jsonData = new JSONObject(pushMessage);

            if(jsonData.has("SEND_DT")) {
                String sendDate = jsonData.getString("SEND_DT");
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

                String lastDateString = prefs.getString("RECEIVE_DT", "");
                if(AppUtils.isEmpty(lastDateString) == false) {
                    AppState.lastUpdate = dateFormat.parse(lastDateString);
                }else if(AppState.lastUpdate == null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.HOUR, -1);

                    AppState.lastUpdate = calendar.getTime();
                }

                Date sendDateValue = dateFormat.parse(sendDate);

                // Stamps at or before the last accepted time are dropped as repeats. A stamp not
                // matching yyyy-MM-dd HH:mm:ss throws in parse and ends in showError.
                if(sendDateValue.compareTo(AppState.lastUpdate) <= 0) {
                    return;
                }

                // The new stamp becomes the cut-off both in memory and in the RECEIVE_DT
                // preference, so later repeats are dropped even after a restart.
                AppState.lastUpdate = sendDateValue;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("RECEIVE_DT", sendDate);
                editor.apply();
                editor.commit();
            }

            AppState.pushMessage = pushMessage;

            // Passed as the RUN_MAIN extra; it is true when no MainActivity instance is
            // registered.
            boolean runMain = AppState.mainActivity == null;

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String appName = getString(R.string.app_name);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, 0);

            String msg = jsonData.getString("MSG").trim();
            msg = new String(Base64.decode(msg, Base64.DEFAULT));

            int newNotificationId = notificationId + 1;

            Notification.Builder builder = new Notification.Builder(this);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setTicker(appName);
            builder.setWhen(System.currentTimeMillis());
            builder.setNumber(newNotificationId);
            builder.setContentTitle(appName);
            builder.setContentText(msg);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(true);
            builder.setPriority(Notification.PRIORITY_MAX);

            Notification.BigTextStyle notiStyle = new Notification.BigTextStyle(builder);
            notiStyle.setSummaryText("");
            notiStyle.setBigContentTitle(appName);
            notiStyle.bigText(msg);

            builder.setStyle(notiStyle);

            // Earlier notifications are cleared first, so only the newest one is visible.
            manager.cancelAll();

            // The notification is posted under the current id, then the counter advances. The
            // number set above is therefore one ahead of the id: id 1 shows number 2.
            manager.notify(notificationId++, builder.build());

            // Held until FCMActivity closes or fails to parse the message.
            PushWakeLock.acquire(getApplicationContext());

            Intent myIntent = new Intent(getApplicationContext(), FCMActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            myIntent.putExtra("RUN_MAIN", runMain);

            startActivity(myIntent);
        }catch(Exception ex) {
            showError(ex);
        }
    }
}
