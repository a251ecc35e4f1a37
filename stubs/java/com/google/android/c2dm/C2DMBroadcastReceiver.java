/*
 * Stand-in for the C2DM client library's broadcast receiver: the manifest routes the push
 * service's REGISTRATION and RECEIVE intents here, and it hands them to the app's C2DMReceiver.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        C2DMBaseReceiver.runIntentInService(context, intent);
        setResult(android.app.Activity.RESULT_OK, null, null);
    }
}
