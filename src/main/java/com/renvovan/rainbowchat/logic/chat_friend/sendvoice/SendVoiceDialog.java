/*
 * Shows the voice-recording popup as a translucent, title-less dialog and hands the recording work
 * to a SendVoiceWrapper that is built when the dialog is first created. The wrapper finds its
 * views through the dialog, and its closeUI hides the dialog. Showing the dialog starts the
 * wrapper, and hiding or dismissing it stops the wrapper with false.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendvoice;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.renvovan.rainbowchat.R;

/**
 * send voice comments.
 * 
 */
public class SendVoiceDialog extends Dialog
{
	private static final String TAG = SendVoiceDialog.class.getSimpleName();
	
	private Activity parentActivity = null;
	private String friendUid = null;
	private String usedFor = "";

	protected SendVoiceWrapper sendVoiceWrapper = null;
	
	public SendVoiceDialog(Activity context, String pFriendUid, String pUsedFor)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.parentActivity = context;
		this.friendUid = pFriendUid;
		this.usedFor = pUsedFor;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init()
	{
		initViews();
		initListeners();
	}
	
	protected void initViews()
	{
		setContentView(R.layout.chatting_list_view_voice_recording_popup);	
		// Touches outside the popup do not cancel it while a recording may be in progress.
		setCanceledOnTouchOutside(false);

		this.sendVoiceWrapper = new SendVoiceWrapper(parentActivity, friendUid, usedFor)
		{
			@Override
			protected View findViewById(int id)
			{
				return SendVoiceDialog.this.findViewById(id);
			}

			@Override
			public void closeUI()
			{
				// Hides rather than dismisses so the same dialog can be shown again; the
				// overridden hide also stops the wrapper.
				SendVoiceDialog.this.hide();
				
			}
		};
	}
	
	protected void initListeners()
	{
	}

	@Override
	public void show()
	{
		// super.show() must run first because on the first show it triggers onCreate, which is
		// where sendVoiceWrapper is created.
		super.show();
		sendVoiceWrapper.start();
	}

	@Override
	public void hide()
	{
		super.hide();
		sendVoiceWrapper.stop(false);
	}

	@Override
	public void dismiss()
	{
		sendVoiceWrapper.stop(false);
		super.dismiss();
	}
}
