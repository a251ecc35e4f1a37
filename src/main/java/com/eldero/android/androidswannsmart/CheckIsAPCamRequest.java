/*
 * Background test of whether the device is connected to an APCam, started by
 * AndroidRenrizaActivity.checkAPCam. Its result cancels the pending timeout runnable, then either
 * starts GetAPCamBrandNameRequest or calls checkAutoLogin.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

class CheckIsAPCamRequest extends AsyncTask<Context, Void, Boolean> {
	Context mContext;
	final AndroidRenrizaActivity activity;
	private Handler mAPAuthenticationTimerHandler = null;
	private Runnable mAPAuthenticationTimeoutTask = null;
	
	CheckIsAPCamRequest(AndroidRenrizaActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	protected Boolean doInBackground(Context... contexts) {
		// The context passed to execute is kept so GetAPCamBrandNameRequest can use it later.
		mContext = contexts[0];
		return APCamHelper.checkIsAPCam(mContext);
	}

	@Override
	protected void onPostExecute(Boolean isAPCam) {
		if (mAPAuthenticationTimerHandler != null &&
			mAPAuthenticationTimeoutTask != null) {
			// Stops the retry timer so no further check is started once one has answered.
			mAPAuthenticationTimerHandler.removeCallbacks(mAPAuthenticationTimeoutTask);
		}
		
		if (isAPCam) {
			new GetAPCamBrandNameRequest(this).execute();
		}
		else {
			// Check if the app has been launched through a user tap on an APN message
			activity.checkAutoLogin();
		}
	}
	
	public void setTimerHandler(Handler timerHandler) {
		mAPAuthenticationTimerHandler = timerHandler;
	}
	
	public void setTimeoutTask(Runnable timeoutTask) {
		mAPAuthenticationTimeoutTask = timeoutTask;
	}
}
