package com.google.firebase;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for FirebaseApp: keeps the default app (its context). When the phone has no push token
 * yet, it tells the app's token service (action INSTANCE_ID_EVENT), as the push service does
 * for a new token.
 */
public class FirebaseApp {
    private static FirebaseApp defaultApp;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
            if (!FirebaseInstanceId.getInstance().hasToken()) {
                try {
                    context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
                } catch (IllegalStateException e) {
                    // в фоне Android 8+ не запускает сервис: токен будет объявлен при следующем старте
                }
            }
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return context;
    }
}
