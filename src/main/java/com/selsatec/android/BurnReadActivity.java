/*
 * Shows one self-destructing chat message, either its text from a JSON payload or its image
 * through the ImageViewActivity parent, and destroys the message as the screen closes. finish is
 * the single exit point: it calls burn once, which deletes the message from the friend's chat
 * history and removes the displayed image file, then sets RESULT_OK so the caller refreshes.
 * Intent values are read by position from the list IntentFactory parses, with indexes 3 to 5
 * holding the type, the message and the friend id.
 */
package com.selsatec.android;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * 查看收到的阅后即焚消息（图片或文字）。点击任意处关闭，关闭时该消息被销毁：
 * 从聊天记录（内存和本地数据库）中删除，图片消息同时删除本地的图片文件。然后以 RESULT_OK 返回，
 * 调用者刷新聊天列表即可。
 * <p>
 * 用 {@link IntentFactory#createBurnReadActivityIntent_fromFile} 或
 * {@link IntentFactory#createBurnReadActivityIntent_fromUrl} 打开。
 */
public class BurnReadActivity extends ImageViewActivity
{
	private static final String TAG = BurnReadActivity.class.getSimpleName();

	/** 阅后即焚消息类型：文字 */
	public static final int BURN_TYPE_TEXT = 0;
	/** 阅后即焚消息类型：图片 */
	public static final int BURN_TYPE_IMAGE = 1;

	private int burnType = BURN_TYPE_TEXT;
	private ChatMsgEntity chatMsgEntity = null;
	private String friendUid = null;
	/** 已显示的图片文件（关闭时删除） */
	private String shownImagePath = null;

	private TextView viewText = null;
	private boolean burned = false;

	@Override
	protected void initDataFromIntent()
	{
		super.initDataFromIntent();
		ArrayList<Object> params = IntentFactory.parseBurnReadActivityIntent(getIntent());
		// Unboxing throws if index 3 holds null, so the intent must always carry a burn type.
		burnType = (Integer) params.get(3);
		chatMsgEntity = (ChatMsgEntity) params.get(4);
		friendUid = (String) params.get(5);
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.selsatec_burn_read_activity;
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		viewText = (TextView) findViewById(R.id.selsatec_burn_read_ac_textView);
	}

	@Override
	protected void initListeners()
	{
		super.initListeners();
		viewText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		// Image messages keep the parent's loading and display path; text messages ignore
		// returnValue and hide the image view instead.
		if(burnType == BURN_TYPE_IMAGE)
		{
			viewText.setVisibility(View.GONE);
			super.refreshToView(returnValue);
		}
		else
		{
			String text = getBurnText();
			viewImage.setVisibility(View.GONE);
			if(text == null)
			{
				viewText.setVisibility(View.GONE);
				showHint(getString(R.string.selsatec_burn_read_invalid), false);
			}
			else
			{
				layoutLoading.setVisibility(View.GONE);
				viewText.setVisibility(View.VISIBLE);
				viewText.setText(text);
			}
		}
	}

	/**
	 * 文字消息的内容（消息文本为 JSON：type 为类型，msg 为内容）。
	 */
	private String getBurnText()
	{
		if(chatMsgEntity == null || chatMsgEntity.getText() == null)
			return null;
		try
		{
			JSONObject jo = new JSONObject(chatMsgEntity.getText());
			// isNull is true both for a missing key and for a JSON null, and either one leads to
			// the invalid-message hint.
			return jo.isNull("msg") ? null : jo.getString("msg");
		}
		catch (Exception e)
		{
			Log.w(TAG, "阅后即焚消息的内容不是有效的JSON：" + e.getMessage());
			return null;
		}
	}

	@Override
	protected void showImageFile(String filePath)
	{
		// Recording the path here lets burn delete exactly the file that was displayed.
		shownImagePath = filePath;
		super.showImageFile(filePath);
	}

	@Override
	public void finish()
	{
		burn();
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * 销毁本条阅后即焚消息。
	 */
	private void burn()
	{
		// finish can be called more than once, e.g. by a second tap before the screen closes, and
		// this flag limits deletion to one pass.
		if(burned)
			return;
		burned = true;

		if(chatMsgEntity != null && friendUid != null)
		{
			try
			{
				MyApplication.getInstance(this).getIMClientManager().getMessagesProvider()
						.deleteMessage(this, friendUid, chatMsgEntity);
			}
			catch (Exception e)
			{
				Log.w(TAG, "阅后即焚消息删除失败：" + e.getMessage(), e);
			}
		}
		else
		{
			Log.i(TAG, "没有好友uid（群聊消息）或消息对象，聊天记录中的阅后即焚消息未删除");
		}

		if(shownImagePath != null)
		{
			File f = new File(shownImagePath);
			if(f.exists() && !f.delete())
				Log.w(TAG, "阅后即焚图片文件删除失败：" + shownImagePath);
		}
	}
}
