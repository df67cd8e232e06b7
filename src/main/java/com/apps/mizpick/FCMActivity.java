/*
 * Shows the push message that the messaging service left in AppState.pushMessage. It
 * Base64-decodes the MSG field and puts the SEND_DT value in front when present. Closing the
 * screen, or failing to parse the message, releases the wake lock taken at notification time and
 * finishes.
 */
package com.apps.mizpick;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.apps.mizpick.a.AppState;
import com.apps.mizpick.a.AppUtils;

import org.json.JSONObject;

public class FCMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm);

        TextView textView = findViewById(R.id.gcm_text);
        String pushMessage = AppState.pushMessage;
        // The shared field is cleared here, so a second launch reads an empty string. JSONObject
        // rejects that, and the second launch then releases the wake lock and closes.
        AppState.pushMessage = "";

        try {
            JSONObject jsonData = new JSONObject(pushMessage);
            String sendDate = jsonData.has("SEND_DT") ? jsonData.getString("SEND_DT") : "";

            String msg = new String(Base64.decode(jsonData.getString("MSG"), Base64.DEFAULT));

            if(AppUtils.isEmpty(sendDate) == false) {
                msg = "[" + sendDate + "]\n\n" + msg;
            }

            textView.setText(msg);
        }catch(Exception ex) {
            PushWakeLock.release();

            finish();
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PushWakeLock.release();

                finish();
            }
        });
    }
}
