/*
 * Shows the gift tools as a full-width popup and hands all gift logic to an anonymous
 * GiftsToolsUIWraper, whose view lookups and close requests are routed back to this window. The
 * constructor inflates the layout before it builds the wrapper, because the wrapper looks up views
 * through mMenuView while it is being constructed. Callers then call loadGiftsData to fill the
 * panel. They also forward the parent activity's resume, pause and activity-result events, so the
 * wrapper can register its gift observer and refresh the score.
 */
package com.renvovan.rainbowchat.logic.chat_friend.gift;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.renvovan.rainbowchat.logic.chat_friend.gift.meta.GiftsMeta;

/**
 * 弹出式聊天礼品功能UI代码封装类.
 * 
 * 发送礼品（赠送）、领取礼品的UI.
 * 
 */
public class GiftsToolsPopupWindow extends PopupWindow
{
	private View mMenuView = null;

	private GiftsToolsUIWraper giftsToolsWrapper = null;

	private String parentFriendUID = null;
	
	/**
	 * When true, the wrapper builds only the "my package" page and skips the send and get pages.
	 */
	private boolean userForPackageOnly = false;
	
	public GiftsToolsPopupWindow(boolean userForPackageOnly, Activity context, String _parentFriendUID)
	{
		super(context);
		
		this.userForPackageOnly = userForPackageOnly;
		this.parentFriendUID = _parentFriendUID;
		
		// 设置视图
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Must run before the wrapper is created below, since the wrapper's findViewById override
		// reads this field during its own construction.
		this.mMenuView = inflater.inflate(R.layout.chatting_gift_main_popup, null);// 找到布局
		initContentViewComponents(this.mMenuView);
		this.setContentView(mMenuView);


		// 设置弹出效果
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);// 设置弹出窗体的宽
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);// 设置弹出窗体的高
		this.setFocusable(true);// 设置弹出窗体可点击
		this.setAnimationStyle(R.style.widget_choice_item_popup_AnimBottom);// 设置弹出窗体的动画效果
		
		// Translucent black behind the popup content (alpha 0xb0 in the ARGB literal).
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));// 设置弹出窗体的背景
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		this.mMenuView.setOnTouchListener(createCancelOnTouchOutOfMenuListener());
		// Sets the operation mode for the soft input area.
		this.setInputMethodMode(INPUT_METHOD_NEEDED);// 需要输入法
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 设置为该模式时，系统才会调整主窗口的大小以保留出输入法的空间
		
		// 真正有用的代码：
		giftsToolsWrapper = new GiftsToolsUIWraper(userForPackageOnly, context, this.parentFriendUID)
		{
			@Override
			protected View findViewById(int id)
			{
				return mMenuView.findViewById(id);
			}

			@Override
			protected void closeUI()
			{
				// 在这里关闭popupwindow即可
				GiftsToolsPopupWindow.this.dismiss();
			}
			
			
		};
	}

	protected void initContentViewComponents(View contentView)
	{
		// 子类可在此初始化界面（在数据加载之前被调用）

	}

	/**
	 * Reads both metas from GiftsProvider and passes them on; the wrapper skips either one if it
	 * is null, but it always queries the score.
	 */
	public void loadGiftsData()
	{
		// 取出礼品列表数据
		GiftsMeta giftMeta = GiftsProvider.getIntance().getGiftsMeta(false);
		// 从本地存储中取出用户的已领取未使用的礼品包裹
		GiftInPackageMeta clientGiftInPackageMeta = GiftsProvider.getIntance()
				.getGiftInPackageMeta(false, getContentView().getContext());

		// 礼品列表数据、礼品包裹数据的api查询
		giftsToolsWrapper.loadAllDataAsync(giftMeta, clientGiftInPackageMeta);
	}

	/**
	 * 给本Activity用的监听器，用于实现：当点击内容区域以上的位置时销毁popupWindow，否则不销毁
	 */
	protected View.OnTouchListener createCancelOnTouchOutOfMenuListener()
	{
		return new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Top edge of the content block; touches on mMenuView above it count as outside.
				// With content starting at y=300, a release at y=120 dismisses the popup and a
				// release at y=450 does not.
				int height = mMenuView.findViewById(R.id.chatting_gift_main_popup_popupContentLL).getTop();
				int y = (int) event.getY();
				// 如果点击位置在window以外则销毁
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < height)
					{
						dismiss();
					}
				}
				// Returns true for every event, so all touches reaching the root view stop here.
				return true;
			}
		};
	}

	
	/**
	 * 给本Activity用的监听器，用于实现：当点击自身时销毁popupWindow，否则不销毁
	 */
	protected View.OnClickListener createCancelClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		};
	}

	/**
	 * 本方法应该在PopupWindows的parent对应的<b>activity.onResume()</b>生命周期方法中调用.
	 */
	public void forParentResume()
	{
		giftsToolsWrapper.onParentResume();
	}

	/**
	 * 本方法应该在PopupWindows的parent对应的<b>activity.onPause()</b>生命周期方法中调用.
	 */
	public void forParentPause()
	{
		giftsToolsWrapper.onParentPause();
	}

	/**
	 * 本方法应该在PopupWindows的parent对应的<b>activity.onActivityResult()</b>生命周期方法中调用，主要用来
	 * 解决在parent activity中跳转到了另一个activity并返回后，popupWindow中需要同步刷新当前数据显示的场景.
	 */
	public void forParentAvtivityResult()
	{
		// Reloads only the score, for example after returning from the recharge screen; the gift
		// lists are not reloaded.
		giftsToolsWrapper.loadScoreDataAsync();
	}
}
