package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for FirebaseInstanceId: the push token of the default app, made once and kept on the
 * phone.
 */
public class FirebaseInstanceId {
    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance().getApplicationContext());
    }

    public boolean hasToken() {
        return prefs.contains("token");
    }

    /**
     * Unlike Firebase, which gets the token from its servers, this stub makes a random UUID on the
     * phone.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            if (!hasToken()) {
                prefs.edit().putString("token", UUID.randomUUID().toString()).commit();
            }
            return prefs.getString("token", null);
        }
    }
}
