/*
 * Home-screen widget whose whole layout opens AndroidRenrizaActivity when tapped, and which
 * registers for C2DM push messages when the first instance is added.
 */
package com.eldero.android.androidswannsmart;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.google.android.c2dm.C2DMessaging;

public class AndroidRenrizaWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
	    
	    Intent intent = new Intent(context.getApplicationContext(), com.eldero.android.androidswannsmart.AndroidRenrizaActivity.class);
	    // FLAG_UPDATE_CURRENT reuses the existing pending intent with request code 0, so repeated
	    // updates do not create new ones.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    remoteViews.setOnClickPendingIntent(R.id.appwidget_linearlayout, pendingIntent);
	    
	    // The same views and click intent are applied to every widget id passed in.
	    appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
	
	@Override
	public void onEnabled(Context context) {
		// onEnabled runs only when the first instance of this provider is placed.
		C2DMessaging.register(context, "YOUR_C2DM_SENDER_ID");
	}
}
