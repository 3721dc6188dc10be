/*
 * Builds the paged "plus" panel of chat functions under a chat screen and toggles whether it is
 * shown. The constructor adds a ViewPager and a row of page indicator dots to the given parent
 * layout. It then fills the shared item list, splits it into grid pages of at most eight items,
 * and hands those pre-built grids to an inner adapter. Tapping an item passes that item's action
 * id to the abstract fireChatFunctionsAction, which a concrete subclass implements. Page swipes
 * and show() both redraw the dots through setCurPage; the list, grids and dots are built once per
 * instance and reused.
 */
package com.renvovan.rainbowchat.logic.chat_friend.impl;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selsatec.android.widget.SimpleGridView;
import com.welrilix.baselib.tools.DisplayUtil;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;
import java.util.List;

public abstract class MoreUIWrapper
{
	protected Activity parentActivity = null;
	protected LinearLayout layoutbottomContentOfParent = null;
	protected ViewPager viewPager;
	protected LinearLayout ll_pagerNumber;
	/**
	 * Grid pages built once in the constructor. The adapter serves them by position, and the dot
	 * count comes from this list's size, so the list must be filled before the pager or the dots
	 * are used.
	 */
	protected List<SimpleGridView> thisGridViewList = null;
	/**
	 * All panel items in display order; createChatFunctionsData refills it and the constructor
	 * then slices it into pages.
	 */
	ArrayList<SimpleGridView.DefaultElementDTO> chatFuntionsData = new ArrayList<SimpleGridView.DefaultElementDTO>();
	private String friendUid;
	/**
	 * Action ids passed to fireChatFunctionsAction. They are not display positions; the order
	 * shown comes from createChatFunctionsData.
	 */
	public static final int MORE_ACTION_ID_IMAGE = 1;

	public static final int MORE_ACTION_ID_PHOTO = 2;
	public static final int MORE_ACTION_ID_REALTIME_VOICE_CHAT = 3;
	public static final int MORE_ACTION_ID_REALTIME_VIDEO_CHAT = 4;
	public static final int MORE_ACTION_ID_GIFT = 5;
	public static final int MORE_ACTION_ID_FILE = 6;
	public static final int MORE_ACTION_ID_SHORTVIDEO = 7;
	public static final int MORE_ACTION_ID_REDPACKER = 8;
	public static final int MORE_ACTION_ID_LOCATION = 9;
	public static final int MORE_ACTION_ID_BUSINESS_CARD = 10;
	public static final int MORE_ACTION_ID_BURN_AFTER_READING = 11;
	
	
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int i, float v, int i1)
		{
		}
		
		@Override
		public void onPageSelected(int i)
		{
			// Moves the highlight to the dot of the swiped-to page. The total comes from the grid
			// list, which does not change after construction.
			setCurPage(i, thisGridViewList.size());
		}
		
		@Override
		public void onPageScrollStateChanged(int i)
		{
		}
	};
	
	public MoreUIWrapper(Activity parentActivity, LinearLayout layoutbottomContentOfParent, String friendUid)
	{
		this.parentActivity = parentActivity;
		this.layoutbottomContentOfParent = layoutbottomContentOfParent;
		this.friendUid = friendUid;

		
		viewPager = new ViewPager(parentActivity);
		viewPager.addOnPageChangeListener(onPageChangeListener);
		// A height of 0 with weight 1 lets the pager take whatever height the parent has left
		// after the fixed 10dp indicator strip added below it.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		params.weight = 1.0f;
		viewPager.setLayoutParams(params);
		layoutbottomContentOfParent.addView(viewPager, params);
		
		ll_pagerNumber = new LinearLayout(parentActivity);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , DisplayUtil.dip2px(10));
		ll_pagerNumber.setOrientation(LinearLayout.HORIZONTAL);
		ll_pagerNumber.setGravity(Gravity.CENTER);
		// Added after the pager, so the dots sit under the grid pages. The strip starts empty, and
		// setCurPage adds the dots on first use.
		layoutbottomContentOfParent.addView(ll_pagerNumber, params);


		// Must run after parentActivity and friendUid are assigned above, because item labels,
		// icons and the optional items depend on them.
		createChatFunctionsData();
		thisGridViewList = new ArrayList<SimpleGridView>();
		// Up to eight items fit on one page, so nine or more are split. For example, with 11
		// items, pass i=0 takes indexes 0 to 7 and pass i=1 takes 8 to 10 through the else branch.
		// The loop stops at i=2 because 16 is not below 11, which gives two pages.
		if(chatFuntionsData.size() >= 9){
			for(int i=0;i*8<chatFuntionsData.size();i++){
				ArrayList<SimpleGridView.DefaultElementDTO> templist = new ArrayList<SimpleGridView.DefaultElementDTO>();
				if(chatFuntionsData.size() > (i+1)*8){
					for(int j=i*8;j<(i+1)*8;j++){
						templist.add(chatFuntionsData.get(j));
					}
				}else {
					for(int j=i*8;j<chatFuntionsData.size();j++){
						templist.add(chatFuntionsData.get(j));
					}
				}
				SimpleGridView simpleGridView = new SimpleGridView(parentActivity, R.layout.chatting_plus_functions_gridview, R.id.chatting_plus_functions_gridview_id, R.layout.chatting_plus_functions_gridview_item, R.id.chatting_plus_functions_gridview_item_nameView, R.id.chatting_plus_functions_gridview_item_imageView, templist);
				// A fully transparent selector removes the grid's default highlight on touch.
				simpleGridView.getGridview().setSelector(new ColorDrawable(0));
				thisGridViewList.add(simpleGridView);
			}
		} else {
			SimpleGridView simpleGridView = new SimpleGridView(parentActivity, R.layout.chatting_plus_functions_gridview, R.id.chatting_plus_functions_gridview_id, R.layout.chatting_plus_functions_gridview_item, R.id.chatting_plus_functions_gridview_item_nameView, R.id.chatting_plus_functions_gridview_item_imageView, chatFuntionsData);
			simpleGridView.getGridview().setSelector(new ColorDrawable(0));
			thisGridViewList.add(simpleGridView);
		}
		// 创建Adapter对象
		ViewPagerAdapter adapter = new ViewPagerAdapter();
		// 将Adapter设置为ViewPager控件的适配器
		viewPager.setAdapter(adapter);
	}
	
	/**
	 * 生成聊天面板"加号"功能项。
	 * 项目中你可以根据自己实际需要增加"加号"菜单选项哦。
	 */
	private ArrayList<SimpleGridView.DefaultElementDTO> createChatFunctionsData()
	{
		// Clearing first stops a repeated call from adding duplicate items to the shared list.
		chatFuntionsData.clear();
		
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_IMAGE), "相册", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_image_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_PHOTO), "拍照", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_photo_selector)));
		// Voice call, video call, gift, red packet and burn-after-reading are only offered when a
		// friend uid exists and is not "000000". This shifts every later item by five positions and
		// can change the page count.
		if(friendUid!=null && !friendUid.equals("000000")){
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VOICE_CHAT), "语音聊天", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_audio_selector)));
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REALTIME_VIDEO_CHAT), "视频聊天", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_video_selector)));
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_GIFT), "礼物", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_gift_selector)));
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_REDPACKER), "红包", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_redpacket_selector)));
			chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_BURN_AFTER_READING), parentActivity.getString(R.string.burn_after_reading), parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_burn_read_selector)));
		}
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_FILE), "发送文件", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_file_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_SHORTVIDEO), "短视频", parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_shortvideo_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_LOCATION), parentActivity.getString(R.string.location), parentActivity.getResources().getDrawable(R.drawable.chat_plus_func_location_selector)));
		chatFuntionsData.add(new SimpleGridView.DefaultElementDTO(createChatFunctionsAction(parentActivity, MORE_ACTION_ID_BUSINESS_CARD), parentActivity.getString(R.string.carte), parentActivity.getResources().getDrawable(R.mipmap.ic_bussess_card)));
		
		return chatFuntionsData;
	}
	
	/**
	 * 生成聊天"Plus"功能区元素点击后要执行的事件代码。
	 */
	private SimpleGridView.DefaultItemAction createChatFunctionsAction(final Activity activity, final int actionId)
	{
		// Each action keeps its own id, so the subclass learns which function was tapped rather
		// than a grid position.
		return new SimpleGridView.DefaultItemAction(actionId)
		{
			@Override
			public void actionPerformed(Object userObj)
			{
				fireChatFunctionsAction(actionId);
			}
		};
	}
	
	public void auto()
	{
		// The shown state is the visibility of the parent container, not of the pager itself.
		if (isShowing())
		{
			hide();
		}
		else
		{
			show();
		}
	}
	
	public void show()
	{
		layoutbottomContentOfParent.setVisibility(View.VISIBLE);
		// Highlights the first dot. On the first call this also creates the dots, because
		// ll_pagerNumber starts empty.
		setCurPage(0, thisGridViewList.size());
	}
	
	public void hide()
	{
		layoutbottomContentOfParent.setVisibility(View.GONE);
	}
	
	public boolean isShowing()
	{
		return layoutbottomContentOfParent.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * 设置加号界面分页指示点的显示，当前页高亮，支持多页
	 */
	private void setCurPage(int cur, int count) {
		// Reuses existing dots, hides extra ones and creates missing ones, so repeated calls never
		// pile up views. For example, with 0 existing dots and count 2, both passes take the last
		// branch and add two dots. A later call with count 1 reuses dot 0 and hides dot 1.
		int originNum = ll_pagerNumber.getChildCount();
		for (int i = 0; i < Math.max(originNum,count); i++) {
			ImageView img = null;
			if(count <= originNum) { // 已有指示器多于需要的，多余的需要隐藏
				if(i >= count){
					ll_pagerNumber.getChildAt(i).setVisibility(View.GONE);
					continue;
				} else {
					img = (ImageView) ll_pagerNumber.getChildAt(i);
				}
			}else if(i<originNum){
				img = (ImageView) ll_pagerNumber.getChildAt(i);
			}else {
				img = new ImageView(parentActivity);
				img.setBackgroundResource(R.drawable.view_pager_indicator_selector);
				ll_pagerNumber.addView(img);
			}
			// A dot is selected only when its index equals cur, so when cur is within range
			// exactly one visible dot shows as current.
			img.setId(i);
			img.setSelected(i == cur);
			img.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * 具体UI类需要覆盖此类方法实现相关UI操作的用户自定义代码。
	 */
	protected abstract void fireChatFunctionsAction(int actionId);

	/**
	 * Serves the pre-built grids instead of inflating new pages. instantiateItem adds the stored
	 * grid to the container and returns that same view as the page key; isViewFromObject matches
	 * it by identity, and destroyItem removes it again.
	 */
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return thisGridViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(thisGridViewList.get(position));
			return thisGridViewList.get(position);
		}

		//销毁当前页面的page
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		//相同则复用，否则会新建view进行加载
		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
			return view == o;
		}
	}
}
