/*
 * Builds the chat "more functions" grid inside a parent FrameLayout and routes each tapped item to
 * the subclass hook fireChatFunctionsAction. The constructor stores the activity and container,
 * builds the item list, wraps it in a SimpleGridView and adds that grid to fill the container.
 * Each item carries a DefaultItemAction bound to one action ID, so a tap reports that ID and
 * nothing else. show, hide and auto change the visibility of the parent container, not of the
 * grid, and isShowing reads that same container state.
 */
package com.renvovan.rainbowchat.logic.chat_group.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.SimpleGridView.DefaultElementDTO;
import com.selsatec.android.widget.SimpleGridView.DefaultItemAction;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

public abstract class GroupChattingMoreUIWrapper
{
	/**
	 * Action IDs 1 to 7. Each one is handed back unchanged to fireChatFunctionsAction, so these
	 * values are the only thing that tells items apart there.
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;
	public static final int MORE_ACTION_ID_PHOTO = 2;
	public static final int MORE_ACTION_ID_FILE = 3;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 4;
	//发送红包
	public static final int MORE_ACTION_ID_REDPACKER = 5;
	public static final int MORE_ACTION_ID_LOCATION = 6;
	public static final int MORE_ACTION_ID_BUSINESS_CARD = 7;


	protected Activity parentActivity = null;
	protected FrameLayout layoutbottomContentOfParent = null;
	protected SimpleGridView thisGridView = null;
	/**
	 * The constructor always overwrites this default. The value only matters while
	 * createChatFunctionsData runs.
	 */
	private  boolean forBBS = true;

	public GroupChattingMoreUIWrapper(Activity _parentActivity, FrameLayout _layoutbottomContentOfParent, boolean forBBS)
	{
		this.parentActivity = _parentActivity;
		this.layoutbottomContentOfParent = _layoutbottomContentOfParent;
		// This assignment must come before the grid is built below, because
		// createChatFunctionsData reads forBBS and parentActivity while choosing and labelling
		// items.
		this.forBBS = forBBS;

		// gridview数据模型实例化
		this.thisGridView = new SimpleGridView(_parentActivity
				, R.layout.chatting_plus_functions_gridview, R.id.chatting_plus_functions_gridview_id
				, R.layout.chatting_plus_functions_gridview_item, R.id.chatting_plus_functions_gridview_item_nameView,
				R.id.chatting_plus_functions_gridview_item_imageView, createChatFunctionsData());

		// 用"透明"color覆盖掉gridview原有的选中背景
		this.thisGridView.getGridview().setSelector(new ColorDrawable(0));

		// gridview被放入父布局容器中
		this.layoutbottomContentOfParent.addView(this.thisGridView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * 构造“更多中所有供选择的功能”数据
	 */
	private ArrayList<DefaultElementDTO> createChatFunctionsData()
	{
		// List order is grid order: album, camera, then the five items that exist only when forBBS
		// is false.
		ArrayList<DefaultElementDTO> ds = new ArrayList<DefaultElementDTO>();

		ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE)
				, "相册", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO)
				, "拍照", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));

		// With forBBS true only the album and camera items are built, so the file, short video, red
		// packet, location and business card IDs can never reach fireChatFunctionsAction.
		if(!forBBS){
			ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_FILE)
					, "发送文件", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
			ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_SHORTVIDEO)
					, "短视频", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
			ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REDPACKER)
					, "红包", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_redpacket_selector)));
			ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_LOCATION)
					, parentActivity.getString(R.string.location), parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector))
			);
			ds.add(new DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_BUSINESS_CARD)
					, parentActivity.getString(R.string.carte), parentActivity.getResources().getDrawable(R.mipmap.ic_bussess_card))
			);
		}

		// The list holds 2 items when forBBS is true and 7 when it is false.
		return ds;
	}

	/**
	 * 构造“更多中某每功能项”的action。<br>
	 * 此方法目前只是在初始化（本类的）gridview时被调用到
	 */
	private DefaultItemAction createChatFunctionsAction(final Activity _parentActivity, final int _moreActionID)
	{
		// The anonymous action captures the final _moreActionID. It ignores whatever data object
		// the grid passes in.
		return new DefaultItemAction(_moreActionID)
		{
			@Override
			public void actionPerformed(Object _dataObj)
			{
				// The subclass receives only the ID. This action neither hides the panel nor
				// changes any other state.
				fireChatFunctionsAction(_moreActionID);
			}
		};
	}

	/**
	 * Toggles the panel. It counts as showing only when the container is VISIBLE, so an INVISIBLE
	 * container is treated as hidden and becomes VISIBLE.
	 */
	public void auto()
	{
		if (this.isShowing())
			this.hide();
		else
			this.show();
	}

	public void show()
	{
		this.layoutbottomContentOfParent.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		// GONE rather than INVISIBLE, so the container also gives up its space in the parent
		// layout.
		this.layoutbottomContentOfParent.setVisibility(View.GONE);
	}

	public boolean isShowing()
	{
		return this.layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}

	/**
	 * Called once per tap, on the UI thread that delivers the grid's item action, with one of the
	 * MORE_ACTION_ID values above.
	 */
	protected abstract void fireChatFunctionsAction(int _moreActionID);
}
