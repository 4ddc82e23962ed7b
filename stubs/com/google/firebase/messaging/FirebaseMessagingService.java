package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for FirebaseMessagingService: a push message arrives as a started intent (action
 * MESSAGING_EVENT) whose extra "from" is its sender and whose other extras are its data fields;
 * it reaches onMessageReceived on the service's own thread.
 */
public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = null;
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if ("from".equals(key)) {
                    from = extras.getString(key);
                } else {
                    data.put(key, String.valueOf(extras.get(key)));
                }
            }
        }
        onMessageReceived(new RemoteMessage(from, data));
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
