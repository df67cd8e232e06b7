/*
 * Stand-in for Firebase's RemoteMessage (stubs/firebase): the data of one push message.
 */
package com.google.firebase.messaging;

import android.support.v4.util.ArrayMap;

import java.util.Map;

public class RemoteMessage {
    private final ArrayMap<String, String> data;

    public RemoteMessage(ArrayMap<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
