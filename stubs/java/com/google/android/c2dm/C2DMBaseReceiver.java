/*
 * Stand-in for the C2DM client library (Google's push service, which these machines lack):
 * routes the REGISTRATION and RECEIVE intents that C2DMBroadcastReceiver hands on to the app's
 * receiver, and keeps the registration id where the app reads it.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public abstract class C2DMBaseReceiver extends IntentService {
    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PREFERENCE = "com.google.android.c2dm";
    public static final String REGISTRATION_ID = "dm_registration";

    public C2DMBaseReceiver(String senderId) {
        super(senderId);
    }

    public abstract void onRegistered(Context context, String registrationId) throws IOException;

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(Context context, String errorId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (error != null) {
                onError(this, error);
            } else if (registrationId != null) {
                getSharedPreferences(PREFERENCE, 0).edit().putString(REGISTRATION_ID, registrationId).commit();
                try {
                    onRegistered(this, registrationId);
                } catch (IOException e) {
                    onError(this, e.getMessage());
                }
            }
        } else if (C2DM_INTENT.equals(intent.getAction())) {
            onMessage(this, intent);
        }
    }

    /** Hands the intent to the app's receiver service, named C2DMReceiver in the app's package. */
    static void runIntentInService(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
        context.startService(intent);
    }
}
