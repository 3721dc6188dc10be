package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;

import java.text.MessageFormat;

/**
 * 聊天界面中的“N条新消息”气泡按钮：列表未在底部时来了新消息就累加计数并显示，
 * 点击气泡时回调 {@link #fireOnClickBallon()}（通常滚动到最后一条）并清零隐藏。
 */
public abstract class UnreadMessageBallonWrapper
{
	private final Activity activity;
	private final TextView viewBallon;
	private int unreadCount = 0;

	/**
	 * @param activity 所在界面
	 * @param ballonBtnResId 气泡按钮（TextView或其子类）的id
	 */
	public UnreadMessageBallonWrapper(Activity activity, int ballonBtnResId)
	{
		this.activity = activity;
		this.viewBallon = (TextView) activity.findViewById(ballonBtnResId);
		this.viewBallon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				fireOnClickBallon();
				resetUnreadCount();
			}
		});
		refresh();
	}

	/**
	 * 累加未读消息数并显示气泡。
	 */
	public void addUnreadCount(int count)
	{
		unreadCount += count;
		refresh();
	}

	/**
	 * 清零未读消息数并隐藏气泡。
	 */
	public void resetUnreadCount()
	{
		unreadCount = 0;
		refresh();
	}

	private void refresh()
	{
		if(unreadCount > 0)
		{
			viewBallon.setText(MessageFormat.format(activity.getString(R.string.model_unread_ballon_text), unreadCount));
			viewBallon.setVisibility(View.VISIBLE);
		}
		else
			viewBallon.setVisibility(View.GONE);
	}

	/**
	 * 点击气泡时的处理（由使用者实现）。
	 */
	protected abstract void fireOnClickBallon();
}
