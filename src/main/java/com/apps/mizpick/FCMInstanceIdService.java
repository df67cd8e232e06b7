/*
 * When Firebase issues a new token, stores it in AppState and RegIdPreferences, then restarts
 * MainActivity's initialization if that activity is registered.
 */
package com.apps.mizpick;

import com.apps.mizpick.a.AppState;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        AppState.regId = FirebaseInstanceId.getInstance().getToken();

        RegIdPreferences.getInstance(getApplicationContext()).setRegId(AppState.regId);

        if (AppState.mainActivity != null) AppState.mainActivity.startInit();
    }
}
