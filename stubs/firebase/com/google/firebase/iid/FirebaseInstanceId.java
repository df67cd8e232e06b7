/*
 * Stand-in for Firebase's instance id (stubs/firebase): the push service can't be reached here,
 * so this installation's push token is made once, at random, in this process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** The push token of this installation. */
    public String getToken() {
        return token;
    }
}
