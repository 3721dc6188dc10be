/*
 * Lays out the chat message list like a normal vertical LinearLayoutManager, but stops index
 * errors raised during layout from crashing the app.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 聊天消息列表用的LinearLayoutManager。
 * <p>
 * 聊天数据集合会被IM线程回调等多处修改，列表在数据变化与notify之间布局时RecyclerView会抛出
 * “Inconsistency detected”的IndexOutOfBoundsException。本类捕获该异常（只记录日志），
 * 下一次notify后列表会重新正确布局。
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager
{
	private final static String TAG = WrapContentLinearLayoutManager.class.getSimpleName();

	public WrapContentLinearLayoutManager(Context context)
	{
		super(context);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
	{
		try
		{
			// Only IndexOutOfBoundsException is caught and logged, and any other exception still
			// propagates; after a failed pass the rows stay as they were until the next layout.
			super.onLayoutChildren(recycler, state);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.w(TAG, "列表布局时数据不一致："+e.getMessage());
		}
	}
}
