/*
 * A full-screen dialog that explains the buddy feature and offers to send an invitation.
 * Constructing it shows it at once, which runs onCreate to set the layout, size and text. onStart
 * then attaches the two button handlers each time the dialog starts.
 */
package com.eldero.android.androidswannsmart;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AndroidRenrizaBuddyIntroDialog extends Dialog
{
	public AndroidRenrizaBuddyIntroDialog(Context c)
	{
		super(c, R.style.BuddyIntroDialog);
		
		// Because show() is called here, callers only need to construct the dialog.
		show();
	}
	
	@Override
	protected void onCreate(Bundle b)
	{
		super.onCreate(b);
		
		Window window = getWindow();
		// The display size in pixels, used below to stretch the window over the whole screen.
		int sWidth = window.getWindowManager().getDefaultDisplay().getWidth();
		int sHeight = window.getWindowManager().getDefaultDisplay().getHeight();

		setContentView(R.layout.buddy_intro_dlg);
		setCanceledOnTouchOutside(true);		// clicking outside the dialog cancels it
		
		// make the dialog fill the screen
		window.setLayout(sWidth, sHeight);
		
		TextView scrollText = (TextView) findViewById(R.id.BuddyIntroScrollText);
		// The intro text resource is a format string that receives the buddy tab title.
		scrollText.setText(String.format(getContext().getString(R.string.buddy_intro_text), getContext().getString(R.string.buddy_tab_title)));
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		Button cancelButton = (Button) findViewById(R.id.BuddyIntroCancelButton);
		Button sendInviteButton = (Button) findViewById(R.id.BuddyIntroSendInviteButton);
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		sendInviteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed before the browser opens the login page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://camservice.example/login"));
				
				dismiss();
				getContext().startActivity(browserIntent);
			}
		});
	}
}
