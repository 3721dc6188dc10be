/*
 * Shows and sends a temporary conversation with one user. It observes the shared message list for
 * that uid, copies the list into a simple adapter on each change, and scrolls to the newest
 * message. Sending rejects blank input and clears the input box in the send callback. Tapping one
 * of your own failed messages asks for confirmation, removes it from the stored conversation and
 * resends it. While the screen is in front, its uid is registered with the IM client, and the
 * registration is cleared on pause. Nothing is loaded from a server, so the data-loading hooks are
 * empty.
 */
package com.renvovan.rainbowchat.logic.chat_guest;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TMessageHelper;
import com.renvovan.rainbowchat.logic.chat_guest.utils.TReSendHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 与陌生人的临时聊天界面（由 IntentFactory.createTempChatIntent 打开）。
 * <p>
 * 消息记录与好友聊天一样保存在 MessagesProvider 中（以对方uid为键），收到的临时聊天消息由
 * TChatDataHelper 加入其中，本界面观察它并刷新列表；发送文本由 {@link TMessageHelper} 完成，
 * 发送失败的消息点击后可由 {@link TReSendHelper} 重发。本界面在前台时，收到对方的消息不再弹出通知。
 */
public class TempChattingActivity extends DataLoadableActivity
{
	/** 临时聊天对象的uid */
	private String tempChatUidForInit = null;
	/** 临时聊天对象的昵称 */
	private String tempChatNicknameForInit = null;

	private ListView listView = null;
	private EditText txtMsg = null;
	private MessagesAdapter adapter = null;

	/** 本会话的消息（MessagesProvider 中的同一个列表） */
	private ArrayListObservable<ChatMsgEntity> messages = null;
	/**
	 * Notifications can arrive on IM threads, so the refresh is posted to the UI thread.
	 */
	private final Observer messagesObserver = new Observer()
	{
		@Override
		public void update(Observable observable, Object data)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					refreshList();
				}
			});
		}
	};

	@Override
	protected void initDataFromIntent()
	{
		tempChatUidForInit = getIntent().getStringExtra(IntentFactory.EXTRA_UID);
		tempChatNicknameForInit = getIntent().getStringExtra(IntentFactory.EXTRA_NICKNAME);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_temp_chatting_titleBar;
		setContentView(R.layout.screens_temp_chatting);
		// The title shows the nickname, or the uid when no nickname was passed.
		setTitle(getString(R.string.screens_temp_chatting_title, tempChatNicknameForInit == null ? tempChatUidForInit : tempChatNicknameForInit));

		listView = (ListView) findViewById(R.id.screens_temp_chatting_listView);
		txtMsg = (EditText) findViewById(R.id.screens_temp_chatting_msgView);
		adapter = new MessagesAdapter(this);
		listView.setAdapter(adapter);

		// The returned list is shared with other writers, and the observer added here is removed
		// in onDestroy so updates no longer reach a destroyed screen.
		messages = MyApplication.getInstance(this).getIMClientManager().getMessagesProvider().getMessages(this, tempChatUidForInit);
		messages.addObserver(messagesObserver);
		// The base class's load-on-create is turned off because messages come from the local
		// store.
		setLoadDataOnCreate(false);
		refreshList();
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.screens_temp_chatting_sendBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = txtMsg.getText().toString();
				// Whitespace-only input is ignored, but non-blank text is sent exactly as typed,
				// surrounding spaces included.
				if(TextUtils.isEmpty(text.trim()))
					return;
				TMessageHelper.sendPlainTextMessageAsync(TempChattingActivity.this, tempChatUidForInit, tempChatNicknameForInit, text, new Observer()
				{
					@Override
					public void update(Observable observable, Object data)
					{
						// The input is cleared in the send callback rather than straight after the
						// call.
						txtMsg.setText("");
					}
				});
			}
		});

		// 点击发送失败的消息：确认后重发
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				final ChatMsgEntity msg = adapter.getItem(position);
				// Only outgoing messages with the failed status can be resent; taps on any other
				// row do nothing.
				if(msg == null || !msg.isOutgoing() || msg.getSendStatus() != ChatMsgEntity.SendStatus.sendFaild)
					return;
				new MaterialDialog.Builder(TempChattingActivity.this)
						.title(R.string.chat_resend_prompt_title)
						.content(R.string.chat_resend_prompt_msg)
						.positiveText(R.string.general_ok)
						.negativeText(R.string.general_cancel)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								// The failed copy is removed and the list redrawn before
								// resending; msg is still usable because it is held in a final
								// local.
								MyApplication.getInstance(TempChattingActivity.this).getIMClientManager().getMessagesProvider()
										.deleteMessage(TempChattingActivity.this, tempChatUidForInit, msg);
								refreshList();
								TReSendHelper.reSend(TempChattingActivity.this, msg, tempChatUidForInit, tempChatNicknameForInit);
							}
						}).show();
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// 本界面在前台时，收到此人的临时消息不再提示
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(tempChatUidForInit);
		// Picks up any changes made while the screen was paused.
		refreshList();
	}

	@Override
	protected void onPause()
	{
		MyApplication.getInstance(this).getIMClientManager().setCurrentFrontTempChattingUserUID(null);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		if(messages != null)
			messages.removeObserver(messagesObserver);
		super.onDestroy();
	}

	private void refreshList()
	{
		// The adapter gets a copy, so later changes to the shared list do not alter the rows until
		// the next refresh.
		adapter.setListData(new ArrayList<ChatMsgEntity>(messages.getDataList()));
		adapter.notifyDataSetChanged();
		// An empty list is skipped so that no selection is set; otherwise the list jumps to the
		// last row.
		if(adapter.getCount() > 0)
			listView.setSelection(adapter.getCount() - 1);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}

	/**
	 * 消息列表的适配器：自己发出的消息靠右，对方的靠左，发送失败的加上提示。
	 */
	private class MessagesAdapter extends AListAdapter2<ChatMsgEntity>
	{
		MessagesAdapter(Activity context)
		{
			super(context, R.layout.screens_temp_chatting_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
				convertView = layoutInflater.inflate(itemResId, null);
			ChatMsgEntity msg = getItem(position);
			LinearLayout itemLL = (LinearLayout) convertView.findViewById(R.id.screens_temp_chatting_item_LL);
			TextView viewName = (TextView) convertView.findViewById(R.id.screens_temp_chatting_item_nameView);
			TextView viewContent = (TextView) convertView.findViewById(R.id.screens_temp_chatting_item_contentView);
			TextView viewStatus = (TextView) convertView.findViewById(R.id.screens_temp_chatting_item_statusView);

			boolean outgoing = msg.isOutgoing();
			itemLL.setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
			// Outgoing rows show the localised label for yourself and incoming rows show the
			// sender's name, each followed by two spaces and the date.
			viewName.setText((outgoing ? $$(R.string.screens_temp_chatting_me) : msg.getName()) + "  " + msg.getDateHuman());
			viewContent.setText(contentForShow(msg));
			viewContent.setBackgroundResource(outgoing ? R.drawable.screens_temp_chatting_bubble_out : R.drawable.screens_temp_chatting_bubble_in);
			// The failed marker appears only on outgoing rows whose status is failed.
			viewStatus.setVisibility(outgoing && msg.getSendStatus() == ChatMsgEntity.SendStatus.sendFaild ? View.VISIBLE : View.GONE);
			return convertView;
		}

		private String contentForShow(ChatMsgEntity msg)
		{
			// Images and voice clips show their description string in square brackets, and every
			// other type shows the stored text.
			switch(msg.getMsgType())
			{
				case ChatMsgEntity.MsgType.toImage:
				case ChatMsgEntity.MsgType.comeImage:
					return "[" + $$(R.string.general_image_desc) + "]";
				case ChatMsgEntity.MsgType.toVoice:
				case ChatMsgEntity.MsgType.comeVoice:
					return "[" + $$(R.string.general_voice_desc) + "]";
				default:
					return msg.getText();
			}
		}
	}
}
