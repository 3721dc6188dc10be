/*
 * Runs the home "messages" tab. The list shows the AlarmsProvider's alarm entries through
 * AlarmsListAdapter, and an Observer refreshes the adapter whenever that data changes. A tap
 * routes to a chat, temp chat, verification, help or web screen depending on the entry's message
 * type. A long press opens a floating menu at the last touch-down point and acts on the entry
 * saved at press time. Two wrappers drive a network-failure bar and a world-channel broadcast bar.
 * Observers and a broadcast receiver are registered in initViews and must be released in
 * onDestroy.
 */
package com.renvovan.rainbowchat.logic.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.AsyncBitmapLoader.ImageCallBack;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.im.dto.MsgBody4Guest;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.sns_group.GroupsActivity;
import com.renvovan.rainbowchat.logic.zxing.CaptureActivity;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.LaguageHelper;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 首页"消息"tab界面.
 */
public class AlarmsActivity extends DataLoadableActivity
{
	private final static String TAG = "AlarmsActivity";

	/**
	 * Action ids for the long-press menu on list items; fireContextMenuItemSelected_forListView
	 * switches on these.
	 */
	private final int CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_DELTE = 1;
	private final int CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_ALWAYSTOP = 2;
	private final int CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_CANCEL_ALWAYSTOP = 3;
	private final int CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_HAS_READ = 4;
	private final int CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_UN_READ = 5;

	/**
	 * Action ids for the title bar add-button menu. They reuse the values 1 to 3 from the list
	 * menu ids, which is harmless because each menu has its own click listener that only checks
	 * its own set.
	 */
	private final int FLOATMENU_ITEM_ID_ADD_SNS_FRIEND = 1;
	private final int FLOATMENU_ITEM_ID_CREATE_GROUP = 2;
	private final int FLOATMENU_ITEM_ID_SCAN = 3;

	/** 用于保存消息列表上长按时弹出菜单的坐标 */
	private Point floatMenuShowPoint_forListView = new Point();

	/**
	 * Built once in _initFloatMenu_forAddButton and anchored to btnAdd; the add button's click
	 * listener only calls show() on it.
	 */
	private FloatMenu floatMenu_forAddButton = null;

	/**
	 * Kept as a field so onDestroy can remove exactly this observer from the provider's alarms
	 * data.
	 */
	private Observer listDatasObserver = null;

	/* BEGIN 以下是布局相关的UI对象引用 */
	private ListView listView;
	private Button btnAdd;
	private LinearLayout llNoAlarms=null;
	private AlarmsListAdapter listAdapter;
	private NetConnectionFailHintWrapper netConnectionFaildHintWrapper = null;
	/** Alarms列表界面首页的BBS消息提示UI包装 */
	private BBSAlarmUIWrapper bbsAlarmUIWrapper = null;
	/* END 以上是布局相关的UI对象引用 */

	/** 当前列表里选中的item index */
	private int current_position_index = -1;
	/** 长按时选中的item数据 */
	private AlarmMessageDto current_position_info = null;

	/**
	 * 用于接收重置群头像缓存通知的广播接收器.
	 */
	private BroadcastReceiver resetGroupAvatarCacheBR = null;
	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	

	@Override
	protected void initViews()
	{
		// Also sets the window content, hides the back button and turns the right title button
		// into the add button, whose image comes from a drawable and whose text is cleared.
		customeTitleBarResId = R.id.main_alarms_list_titleBar;
		
		setContentView(R.layout.main_alarms_list_view);

		this.goHomeOnBackPressed =true;

		setTitle(R.string.portal_activity_news);
		getCustomeTitleBar().setLeftBackButtonVisible(false);
		// 设置右边按钮图片并使其可见
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		getCustomeTitleBar().getRightGeneralButton().setText("");
		getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_alarms_head_right_btn);

		// Must be looked up before _initListView, because the adapter's notifyDataSetChanged
		// override toggles llNoAlarms and listView on its first call at the end of that method.
		llNoAlarms = (LinearLayout)findViewById(R.id.main_alarms_list_noAlarmsLL);

		// Order matters: _initListView assigns btnAdd, which _initFloatMenu_forAddButton later
		// uses as the menu anchor, and it creates listAdapter, which the receiver registered last
		// relies on.
		_initListView();
		_initExtraData();
		_initOtherUI();
		_initFloatMenu_forAddButton();

		
		////////////////////////////////////////////////////////////////
		// 注册广播接收器
		_initBroadCastReciever();
	}

	/**
	 * 初始化ListView的相关内容.
	 */
	private void _initListView()
	{
		// 初始化UI观察者
		listDatasObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// Runs on every change the provider reports; the adapter override then also
				// switches between the empty-state layout and the list.
				listAdapter.notifyDataSetChanged();
			}
		};

		// 注册消息列表数据的UI观察者
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData().addObserver(listDatasObserver);

		btnAdd = getCustomeTitleBar().getRightGeneralButton();

		// listView must exist before the adapter is created and notified, since the notify
		// override sets its visibility.
		listView = (ListView) findViewById(R.id.main_alarms_list_listView);

		// 创建并设置Adapter
		listAdapter = new AlarmsListAdapter(this);
		listView.setAdapter(listAdapter);
		// First refresh shows either the list or the "no alarms" layout depending on whether the
		// provider already holds entries.
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets up the network-failure bar and the broadcast bar and hooks each to its data source
	 * through an Observer set on the IM client manager.
	 */
	private void _initOtherUI()
	{
		//** BEGIN 网络连接状态提示栏
		netConnectionFaildHintWrapper = new NetConnectionFailHintWrapper(this);
		// 网络变化观察者
		Observer networkStatusObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// The null guard covers an update arriving before the wrapper field is assigned or
				// after teardown.
				if(netConnectionFaildHintWrapper != null)
					netConnectionFaildHintWrapper.refreshUI();
			}
		};
		// 注册到网络状态通知管理器
		MyApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver(networkStatusObserver);
		//** END

		//** BEGIN 广播文章提醒栏
		bbsAlarmUIWrapper = new BBSAlarmUIWrapper(this);
		// 广播消息提醒数据观察者
		Observer bbsAlarmDataObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object data)
			{
				// Only non-null broadcast data is forwarded, so the bar is only ever refreshed
				// with real content from here.
				if(data != null)
					bbsAlarmUIWrapper.refreshData((AlarmMessageDto)data);
			}
		};
		// 注册到广播消息提醒数据
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(bbsAlarmDataObserver);
		//** END
	}

	/**
	 * 初始化监听器.
	 */
	@Override
	protected void initListeners()
	{
		// 设置item上的长按事件（弹出上下文菜单）
		listView.setOnItemLongClickListener(new OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Out-of-range positions are ignored, but the handler still returns true below.
				if(listAdapter.checkIndexValid(position))
				{
					current_position_index = position;
					// Saves both the index and the entry itself. The menu handler later finds the
					// entry again by identity, so the saved index is only used for the adapter's
					// highlight.
					listAdapter.setSelectedListViewIndex(current_position_index);

					final AlarmMessageDto currentInfo = listAdapter.getListData().get(current_position_index);
					current_position_info = currentInfo;
					// 显示出长按气泡功能菜单
					final ArrayList<MenuItem> menuItemList = new ArrayList<MenuItem>();
					// The menu contents depend on the entry's message type, its always-top state
					// and its unread count.
					addContextMenuItems_forListView(menuItemList, currentInfo);

					FloatMenu listContentMenu = new FloatMenu(AlarmsActivity.this);
					listContentMenu.items(menuItemList);
					listContentMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
						@Override
						public void onClick(View v, int position) {
							// The FloatMenu reports a position in the list built above, so
							// menuItemList is final and read back here to get the action id.
							MenuItem selectedMenuItem = menuItemList.get(position);
							if(selectedMenuItem != null)
								fireContextMenuItemSelected_forListView(selectedMenuItem);
						}
					});
					listContentMenu.show(floatMenuShowPoint_forListView);
				}

				// Returning true consumes the long press, so the normal item click handler does
				// not also fire and open a screen.
				return true;
			}
		});

		// 设置item上的点击事件
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				listAdapter.setSelectedListViewIndex(position);
				// Reads back the item through the selected index just set, so currentInfo is the
				// tapped entry; a null item ends the handler.
				AlarmMessageDto currentInfo = (AlarmMessageDto)listAdapter.getItem(listAdapter.getSelectedListViewIndex());

				if(currentInfo == null)
					return ;

				// 来好友验证消息：跳转到验证提醒界面
				if(currentInfo.getMessageType() == 1)
				{
					startActivity(IntentFactory.createVerificationRemindersActivityIntent(AlarmsActivity.this));
				}
				// 收到陌生人临时聊天消息
				else if(currentInfo.getMessageType() == 8)
				{
					MsgBody4Guest extraObj = (MsgBody4Guest)currentInfo.getExtraObj_for_tempChatMessage();
					if(extraObj != null)
					{
						// For type 8 the peer uid is read from the guest message body. If the
						// roster already holds that uid the normal chat opens; otherwise a temp
						// chat opens with the guest's nickname.
						String fUID = extraObj.getF();
						// 此用户已经在好友列表（已成正式好友）：进入正常聊天
						if (MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(fUID))
						{
							startActivity(IntentFactory.createChatIntent(AlarmsActivity.this, fUID));
						}
						// 此用户尚未在好友列表：进入临时聊天
						else
						{
							startActivity(IntentFactory.createTempChatIntent(AlarmsActivity.this, fUID, extraObj.getNickName()));
						}
					}
				}
				// 收到聊天消息
				else if(currentInfo.getMessageType() == 4)
				{
					UserElementEntity ue = (UserElementEntity) currentInfo.getExtraObj_for_reviceMessage();
					if(ue != null)
					{
						// 判断此好友是否在自己的好友列表里
						if(MyApplication.getInstance(AlarmsActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(ue.getUser_uid()))
							startActivity(IntentFactory.createChatIntent(AlarmsActivity.this, ue.getUser_uid()));
							// 不在自己的好友列表里：进入临时聊天
						else
							startActivity(IntentFactory.createTempChatIntent(AlarmsActivity.this, ue.getUser_uid(), ue.getNickname()));
					}
				}
				// 加好友被拒绝的通知消息
				else if(currentInfo.getMessageType() == 2)
				{
					UserElementEntity ue = (UserElementEntity)currentInfo.getExtraObj_for_addFriendBeReject();
					if(ue != null)
					{
						// The value 2 passed here is the mode given to the friend-info screen for
						// this rejection entry.
						startActivity(IntentFactory.createFriendInfoIntent(AlarmsActivity.this, ue, 2, null));
					}
				}
				// 群聊消息
				else if(currentInfo.getMessageType() == 9)
				{
					// For group entries the group id comes from the extra object and the group
					// name from the entry's title. Nothing opens unless both are non-null.
					String gid = (String)currentInfo.getExtraObj_for_groupChatMessage();
					String gname = currentInfo.getTitle();

					Log.i(TAG, "从首页点击进入群聊：gid="+gid+", gname="+gname);

					if(gid != null && gname != null)
						startActivity(IntentFactory.createGroupChatIntent(AlarmsActivity.this, gid, gname));
				}
				// Demo专有的帮助
				else if(currentInfo.getMessageType() == 6)
				{
					startActivity(IntentFactory.createHelpActivityIntent(AlarmsActivity.this, 0, true));
				}
				// Demo专有的问题反馈
				else if(currentInfo.getMessageType() == 7)
				{
					// Picks the simplified-Chinese Q&A URL when the current language is simplified
					// Chinese and the English one otherwise; the page title is the entry's title.
					startActivity(IntentFactory.createCommonWebActivityIntent(AlarmsActivity.this
													, LaguageHelper.isChinese_SimplifiedChinese() ? MyApplication.RBCHAT_QNA_CN_URL : MyApplication.RBCHAT_QNA_EN_URL
													, currentInfo.getTitle()));
				}
				// 其它消息类型：提示暂无此功能
				else
				{
					WidgetUtils.showToast(AlarmsActivity.this, "Temporarily do not have this function.");
				}
			}
		});

		// 事件添加
		btnAdd.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 弹出浮动菜单
				floatMenu_forAddButton.show();
			}
		});
	}

	/**
	 * 构建标题栏右上角按钮的浮动菜单.
	 */
	private void _initFloatMenu_forAddButton()
	{
		// The three entries map to the FLOATMENU_ITEM_ID constants; the listener switches on
		// getItemActionId, not on the row position.
		final ArrayList<MenuItem> menuItemList = new ArrayList<>();
		menuItemList.add(new MenuItem().setItem("添加好友").setItemResId(R.mipmap.ic_add_friend).setItemActionId(FLOATMENU_ITEM_ID_ADD_SNS_FRIEND));
		menuItemList.add(new MenuItem().setItem("创建群聊").setItemResId(R.drawable.main_alarms_floatmenu_addgroup).setItemActionId(FLOATMENU_ITEM_ID_CREATE_GROUP));
		menuItemList.add(new MenuItem().setItem("扫一扫").setItemResId(R.mipmap.scan).setItemActionId(FLOATMENU_ITEM_ID_SCAN));

		floatMenu_forAddButton = new FloatMenu(this, btnAdd);
		floatMenu_forAddButton.items(menuItemList);
		floatMenu_forAddButton.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
			@Override
			public void onClick(View v, int position) {
				MenuItem selectedMenuItem = menuItemList.get(position);
				if(selectedMenuItem != null)
				{
					switch(selectedMenuItem.getItemActionId())
					{
						// 添加好友
						case FLOATMENU_ITEM_ID_ADD_SNS_FRIEND:
							startActivity(IntentFactory.createFindFriendIntent(AlarmsActivity.this));
							break;
						// 建群
						case FLOATMENU_ITEM_ID_CREATE_GROUP:
							startActivity(IntentFactory.createGroupMemberActivityIntent(AlarmsActivity.this, 0, null, true));
							break;
						// 扫一扫（需先获取相机权限）
						case FLOATMENU_ITEM_ID_SCAN:
							// Scanning needs the camera permission first. The Observer passed in
							// opens CaptureActivity with request code 100.
							PermissionManager.requestPermission_CARMERA((AppCompatActivity) context, new Observer() {
								@Override
								public void update(Observable observable, Object data) {
									Intent intent = new Intent(AlarmsActivity.this, CaptureActivity.class);
									startActivityForResult(intent, 100);
								}
							}, null);
							break;
						default:
							break;
					}
				}
			}
		});
	}

	/**
	 * 初始化本界面要用到的额外数据.
	 */
	protected void _initExtraData()
	{
		// 首次加载消息列表数据
		MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().loadDatasOnce();
	}

	/**
	 * 初始化本界面要用到的广播接收器.
	 */
	protected void _initBroadCastReciever()
	{
		/**
		 * 收到重置群头像缓存的广播时，清除该群头像的图片缓存.
		 */
		resetGroupAvatarCacheBR = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				{
					String gid = intent.getStringExtra("gid");
					Log.i(TAG, "【首页\"消息\"-收到重置群聊"+gid+"头像缓存的广播！】");

					// Drops the cached avatar for this group so the next getView for that group
					// downloads it again.
					listAdapter.clearGroupAvatarCache(gid);
				}
			}
		};
		// Paired with resetGroupAvatarCache_UNREGISTER in onDestroy.
		BroadcastToolKits.resetGroupAvatarCache_REGISTER(this, resetGroupAvatarCacheBR);
	}

	@Override
	protected DataFromServer queryData(String... fromWhere)
	{
		// This screen takes no data from the base class load path and returns null. Its content
		// comes from the provider observers instead.
		return null;
	}

	@Override
	protected void refreshToView(Object dataToView)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Redraws on return to the screen, for example to reflect silence settings or unread
		// counts changed elsewhere.
		listAdapter.notifyDataSetChanged();

		// The world-channel silence setting can change while the user is away, so its icon is
		// refreshed on every resume.
		bbsAlarmUIWrapper.onParentResume();
	}

	@Override
	protected void onDestroy()
	{
		// 注销对网络连接状态变化的监听
		MyApplication.getInstance(this).getIMClientManager().getBaseEventListener().setNetworkStatusObserver(null);
		// Both provider blocks are guarded because the alarms provider may be null at teardown.
		if (MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider() != null)
		{
			// 删除ui观察者
			ArrayListObservable<AlarmMessageDto> al = MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData();
			if (al != null && listDatasObserver != null)
			{
				al.removeObserver(listDatasObserver);
			}
		}
		// 注销广播消息提醒数据的观察者
		if (MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider() != null)
		{
			MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().setObserver(null);
		}

		////////////////////////////////////////////////////////////////
		// 注销广播接收器
		BroadcastToolKits.resetGroupAvatarCache_UNREGISTER(this, resetGroupAvatarCacheBR);

		// super.onDestroy runs last, after all detaching is done.
		super.onDestroy();
	}

	/**
	 * 处理触屏事件：记录用户按下时的屏幕点坐标值，
	 * 以便后面使用它实现任意控件上的长按气泡菜单功能
	 *
	 * @param ev 触屏事件对象
	 * @return 是否由本类处理完成
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// 记录用户按下时的屏幕点坐标值，以便后面使用它实现任意控件上的长按气泡菜单功能
		if(ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Raw coordinates are screen-absolute, which FloatMenu.show(Point) uses to position
			// the bubble. The event is always passed on to super, so normal touch handling
			// continues.
			floatMenuShowPoint_forListView.x = (int)ev.getRawX();
			floatMenuShowPoint_forListView.y = (int)ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 用于构建长按消息列表listView上的item时弹出的上下文菜单.
	 *
	 * @param menuItemList 用于容纳上下文菜单中各个子菜单（按钮）
	 * @param currentChatTAB_info 集合数据中当前长按item将要上下文菜单项目，以便于下面的逻辑决定要动态添加哪些菜单项
	 */
	protected void addContextMenuItems_forListView(ArrayList<MenuItem> menuItemList, AlarmMessageDto currentChatTAB_info)
	{
		// A null list yields no menu. The entry itself must be non-null, which holds because the
		// long-press handler passes a validated item.
		if(menuItemList == null)
			return;

		// 群聊、聊天、临时聊天消息才可置顶及设置已读/未读
		if(currentChatTAB_info.getMessageType() == 9
			|| currentChatTAB_info.getMessageType() == 4
			|| currentChatTAB_info.getMessageType() == 8)
		{
			if(currentChatTAB_info.isAlwaysTop())
			{
				menuItemList.add(new MenuItem().setItem("取消置顶").setItemResId(R.drawable.main_alarms_menu_item_uptop_ico).setItemActionId(CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_CANCEL_ALWAYSTOP));
			}
			else
			{
				menuItemList.add(new MenuItem().setItem("置顶聊天").setItemResId(R.drawable.main_alarms_menu_item_top_ico).setItemActionId(CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_ALWAYSTOP));
			}

			// An unread count above 0 offers "mark as read"; 0 or a value getIntValue turns into
			// its default 0 offers "mark unread". For example, "3" gives the read option and ""
			// gives the unread option.
			if(CommonUtils.getIntValue(currentChatTAB_info.getFlagNum(), 0) > 0)
				menuItemList.add(new MenuItem().setItem("设为已读").setItemResId(R.drawable.main_alarms_menu_item_read_ico).setItemActionId(CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_HAS_READ));
			else
				menuItemList.add(new MenuItem().setItem("设为未读").setItemResId(R.drawable.main_alarms_menu_item_unread_ico).setItemActionId(CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_UN_READ));
		}
		// 删除菜单项对所有消息都显示（系统定义的消息在选择后会提示不可删除）
		menuItemList.add(new MenuItem().setItem($$(R.string.general_delete)).setItemResId(R.drawable.main_alarms_menu_item_del_ico).setItemActionId(CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_DELTE));
	}

	/**
	 * 将对于消息列表listView控件长按时的菜单动作（既选择菜单项后）作出具体业务处理.
	 *
	 * @param menuItem 选择的菜单项对象
	 */
	protected void fireContextMenuItemSelected_forListView(MenuItem menuItem)
	{
		// Uses the item saved at long-press time and looks up its current position, so a list
		// change while the menu is open does not point at a different item or past the end.
		AlarmMessageDto info = current_position_info;
		current_position_index = MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList().indexOf(info);
		if(info == null || current_position_index < 0)
			return;

		// current_position_index now holds the entry's live position, which removeAlarm needs.
		switch(menuItem.getItemActionId())
		{
			case CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_DELTE:
				// System-defined alarm types cannot be removed and only get an info toast; other
				// entries are removed at their current index.
				if(info != null && AlarmsProvider.isSystemDefineAlarm(info.getMessageType()))
					WidgetUtils.showToast(this, getString(R.string.main_alarms_list_view_cant_delete_systemdefine), WidgetUtils.ToastType.INFO);
				else
					MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().removeAlarm(this, current_position_index, true);
				break;
			case CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_ALWAYSTOP:
				// The pin and read-state changes modify the provider's entry, then
				// notifyDataSetChanged redraws so the pin icon or badge updates right away.
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setAlwaysTop(this, true, info);
				listAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_CANCEL_ALWAYSTOP:
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setAlwaysTop(this, false, info);
				listAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_HAS_READ:
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setupReadOrUnread(info, true);
				listAdapter.notifyDataSetChanged();
				break;
			case CONTEXT_MENU$ALARMS_FOR_LIST_VIEW_ID_SETMSG_TAG_TO_UN_READ:
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().setupReadOrUnread(info, false);
				listAdapter.notifyDataSetChanged();
				break;
			default:
				break;
		}
	}

	/**
	 * 屏蔽掉本界面的选项菜单.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this screen.
		return false;
	}

////////////////////////////////////////////////////////////////////
// ListView的Adapter
////////////////////////////////////////////////////////////////////

	/**
	 * 本界面ListView的适配器.
	 */
	private class AlarmsListAdapter extends AListAdapter2<AlarmMessageDto>
	{
		protected int selectedListViewIndex = -1;

		private AsyncBitmapLoader asyncLoader = null;

		AlarmsListAdapter(Activity context)
		{
			// The adapter reads its rows from the provider's alarms list through createListData.
			super(context, R.layout.main_alarms_list_item2);

			// User avatars are loaded asynchronously and cached under the user avatar directory.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
		}

		@Override
		protected ArrayList<AlarmMessageDto> createListData()
		{
			return MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getAlarmsData().getDataList();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View itemView = null;

			// Recycled convertViews keep the previous row's state. Every visibility and image
			// below is therefore set again for each row, never left as it was.
			boolean needInflate = (convertView == null);
			AlarmMessageDto dto = listData.get(position);

			// 要显示头像的用户id
			String userUID = null;
			// 要显示头像的用户文件名
			String userAvatarFileName = null;
			// 是否需要显示用户头像（这里不需要显示系统用户的头像）
			boolean needDisplayUserAvatar = false;
			// 聊天用户头像下载地址修改时的观察者
			Observer avatarFileNameChangedObserver = null;

			if (needInflate)
				itemView = layoutInflater.inflate(itemResId, null);
			else
				itemView = convertView;

			TextView titleView = (TextView) itemView.findViewById(R.id.main_alarms_list_item_titleView);
			TextView msgView = (TextView) itemView.findViewById(R.id.main_alarms_list_item_msgView);
			TextView dateView = (TextView) itemView.findViewById(R.id.main_alarms_list_item_dateView);
			TextView flagNumView = (TextView) itemView.findViewById(R.id.main_alarms_list_item_flagNumView);
			ImageView iconView = (ImageView) itemView.findViewById(R.id.main_alarms_list_item_iconView);
			ImageView silentIconView = (ImageView) itemView.findViewById(R.id.main_alarms_list_item_silentIconView);
			ImageView alwaysTopIconView = (ImageView) itemView.findViewById(R.id.main_alarms_list_item_alwayTopIconView);
			TextView titleLeftFlagView = (TextView) itemView.findViewById(R.id.main_alarms_list_item_titleLeftFlagView);

			titleView.setText(dto.getTitle());
			msgView.setText(dto.getMsgContent());
			dateView.setText(dto.getDateHuman());

			// 未读消息条数（显示到icon右上角）
			if (dto.getFlagNum() != null && dto.getFlagNum().length() > 0 && Integer.parseInt(dto.getFlagNum()) > 0)
			{
				flagNumView.setVisibility(View.VISIBLE);
				flagNumView.setText(dto.getFlagNum());
			}
			else
			{
				flagNumView.setVisibility(View.GONE);
			}

			// 是否是始终置顶的item
			alwaysTopIconView.setVisibility(dto.isAlwaysTop()?View.VISIBLE:View.GONE);

			// 默认先都隐藏，后面根据情况作出显示
			titleLeftFlagView.setVisibility(View.GONE);
			silentIconView.setVisibility(View.GONE);

			// 聊天消息
			if (dto.getMessageType() == 4)
			{
				// Type 4 shows a default chat icon first. The user's avatar replaces it only if
				// the attached user has a non-empty avatar file name.
				iconView.setImageResource(R.drawable.main_alarms_chat_message_icon);

				UserElementEntity extraObj = (UserElementEntity) dto.getExtraObj_for_reviceMessage();
				if (extraObj != null)
				{
					userAvatarFileName = extraObj.getUserAvatarFileName();
					if (!CommonUtils.isStringEmpty(userAvatarFileName, true))
					{
						needDisplayUserAvatar = true;
						userUID = extraObj.getUser_uid();
					}
				}
			}
			// 陌生人临时聊天消息
			else if (dto.getMessageType() == 8)
			{
				/** 默认显示一个`Guest`标签 */
				titleLeftFlagView.setVisibility(View.VISIBLE);
				titleLeftFlagView.setText(AlarmsActivity.this.$$(R.string.main_alarms_list_view_item_title_flag_guest));
				titleLeftFlagView.setBackgroundResource(R.drawable.main_alarms_item_flag_guest_bg_ico);

				iconView.setImageResource(R.drawable.main_alarms_tenpchat_message_icon);

				final MsgBody4Guest tcmd = (MsgBody4Guest) dto.getExtraObj_for_tempChatMessage();
				if (tcmd != null)
				{
					userUID = tcmd.getF();
					userAvatarFileName = tcmd.getUserAvatarFileName();
					needDisplayUserAvatar = true;

					// Passed to the avatar loader; when it reports a new avatar file name, the
					// name is stored back into the guest body so later loads use it.
					avatarFileNameChangedObserver = new Observer()
					{
						@Override
						public void update(Observable observable, Object avatarFileName_obj)
						{
							String newAvatarFileName_f = (String) avatarFileName_obj;
							if (newAvatarFileName_f != null)
							{
								tcmd.setUserAvatarFileName(newAvatarFileName_f);
							}
						}
					};
				}
			}
			// 群
			else if(dto.getMessageType() == 9)
			{
				String gid = (String)dto.getExtraObj_for_groupChatMessage();

				iconView.setImageResource(R.drawable.groupchat_groups_icon_default);

				// A value of 1 marks an @-mention of the current user. Red covers characters 0 to
				// 6, exactly the six characters of the "[有人@你]" prefix, and the message text
				// follows in normal color.
				if(1 == dto.getGroupAitMe())
				{
					SpannableString tv = new SpannableString("[有人@你]"+dto.getMsgContent());
					tv.setSpan(new ForegroundColorSpan(Color.RED), 0, 6, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					msgView.setText(tv);
				}

				if (gid != null)
				{
					// 判断此群是否已经处于静音状态
					if (PreferencesToolkits.isGroupMsgToneOpen(AlarmsActivity.this, gid))
						silentIconView.setVisibility(View.GONE);
					else
						silentIconView.setVisibility(View.VISIBLE);

					/** 下载群头像 */
					Bitmap cacheBitmap = asyncLoader.loadBitmap(iconView, GroupsActivity.getGroupAvatarDownloadURL(AlarmsActivity.this, gid), null, new ImageCallBack()
					{
						@Override
						public void imageLoad(ImageView imageView, Bitmap bitmap)
						{
							imageView.setImageBitmap(bitmap);
							notifyDataSetChanged();
						}
					}, null, 100, 100, true);
					// A null return means nothing is cached yet, so the default group icon set
					// above stays until the callback fires.
					if (cacheBitmap != null)
						iconView.setImageBitmap(cacheBitmap);
				}
			}
			// 来好友验证消息
			else if (dto.getMessageType() == 1)
			{
				iconView.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			}
			// 加好友被拒绝的通知消息（不显示用户头像）
			else if (dto.getMessageType() == 2)
			{
				iconView.setImageResource(R.drawable.main_alarms_sns_addfriendreject2r_message_icon);

				// Type 2 fills userUID but leaves needDisplayUserAvatar false, so the avatar block
				// below is skipped and the reject icon stays.
				UserElementEntity extraObj = (UserElementEntity) dto.getExtraObj_for_reviceMessage();
				if (extraObj != null)
				{
					userAvatarFileName = extraObj.getUserAvatarFileName();
					if (!CommonUtils.isStringEmpty(userAvatarFileName, true))
					{
						userUID = extraObj.getUser_uid();
					}
				}
			}
			// 帮助消息
			else if (dto.getMessageType() == 6)
			{
				iconView.setImageResource(R.mipmap.ic_logo);
			}
			// 问题反馈消息
			else if (dto.getMessageType() == 7)
			{
				iconView.setImageResource(R.mipmap.ic_logo);
			}
			// 其它消息
			else
			{
				iconView.setImageResource(R.drawable.main_alarms_system_message_icon);
			}

			// 头像的设置及下载
			if ((needDisplayUserAvatar && userUID != null))
			{
				// 下载用户头像
				Bitmap cacheBitmap = asyncLoader.loadBitmap(iconView, AvatarHelper.getUserAvatarDownloadURL(context, userUID), userAvatarFileName, new ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						imageView.setImageBitmap(bitmap);
						notifyDataSetChanged();
					}
				}, avatarFileNameChangedObserver, 100, 100, false);
				if (cacheBitmap != null)
					iconView.setImageBitmap(cacheBitmap);
			}

			return itemView;
		}

		public int getSelectedListViewIndex()
		{
			return selectedListViewIndex;
		}

		public void setSelectedListViewIndex(int selectedListViewIndex)
		{
			this.selectedListViewIndex = selectedListViewIndex;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// Every refresh, from observers, onResume or avatar callbacks, also decides between
			// the empty layout and the list.
			super.notifyDataSetChanged();

			/** 暂无消息提醒 */
			if(getCount()<=0)
			{
				AlarmsActivity.this.llNoAlarms.setVisibility(View.VISIBLE);
				AlarmsActivity.this.listView.setVisibility(View.GONE);
			}
			else
			{
				AlarmsActivity.this.llNoAlarms.setVisibility(View.GONE);
				AlarmsActivity.this.listView.setVisibility(View.VISIBLE);
			}
		}

		void clearGroupAvatarCache(String gid)
		{
			// Builds the URL the same way getView does for group avatars, so the cache key matches
			// the one used when loading.
			String targetURL = GroupsActivity.getGroupAvatarDownloadURL(AlarmsActivity.this, gid);
			asyncLoader.clearCache(targetURL);
		}
	}

////////////////////////////////////////////////////////////////////
// 网络连接状态UI包装器
////////////////////////////////////////////////////////////////////

	/**
	 * 首页消息界面的网络状态UI包装器.
	 *
	 */
	private static class NetConnectionFailHintWrapper
	{
		private Activity parentActivity = null;
		private ViewGroup layoutOfNetFaild = null;

		NetConnectionFailHintWrapper(Activity parentActivity)
		{
			// initViews must run before initListeners and refreshUI, since both use
			// layoutOfNetFaild.
			this.parentActivity = parentActivity;

			initViews();
			initListeners();
			// 手动以便初次运行时刷新一次
			refreshUI();
		}

		private void initViews()
		{
			layoutOfNetFaild = (ViewGroup)parentActivity.findViewById(R.id.main_alarms_list_netFaildRL);
		}

		private void initListeners()
		{
			layoutOfNetFaild.setOnClickListener(new Button.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap on the failure bar opens the system Settings screen.
					parentActivity.startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
		}

		void refreshUI()
		{
			// Visibility follows the SDK's current server connection flag: disconnected shows the
			// bar, connected hides it. The constructor calls this once and the network observer
			// calls it on later changes.
			if (!ClientCoreSDK.getInstance().isConnectedToServer())
			{
				layoutOfNetFaild.setVisibility(View.VISIBLE);
			}
			else
			{
				layoutOfNetFaild.setVisibility(View.GONE);
			}
		}
	}

////////////////////////////////////////////////////////////////////
// 广播消息AlarmUI包装器
////////////////////////////////////////////////////////////////////

	/**
	 * 首页消息界面的广播消息提醒栏UI包装器.
	 *
	 */
	private static class BBSAlarmUIWrapper
	{
		private Activity parentActivity = null;
		private ViewGroup layoutOfMessage = null;
		private ViewGroup layoutOfClickHint = null;
		private ImageView viewMessageAlarmHeadIcon = null;
		private TextView viewMessageAlarmDate = null;
		private TextView viewMessageAlarmFlagNum = null;
		private TextView viewMessageAlarmTitle = null;
		private TextView viewMessageAlarmMsg = null;
		private ImageView viewSilence = null;

		protected AsyncBitmapLoader asyncLoader = null;

		BBSAlarmUIWrapper(Activity parentActivity)
		{
			// Holds the broadcast bar: a message layout shown when data arrives and a click-hint
			// layout shown otherwise, only one visible at a time.
			this.parentActivity = parentActivity;

			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(parentActivity), 1024);

			initViews();
			initListeners();
		}

		private void initViews()
		{
			layoutOfMessage = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarmRL);
			layoutOfClickHint = (ViewGroup) parentActivity.findViewById(R.id.main_alarms_bbs_click_hintRL);

			viewMessageAlarmHeadIcon = (ImageView) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarm_headIconView);
			viewMessageAlarmDate = (TextView) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarm_dateView);
			viewMessageAlarmFlagNum = (TextView) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarm_flagNumView);
			viewMessageAlarmTitle = (TextView) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarm_titleView);
			viewMessageAlarmMsg = (TextView) parentActivity.findViewById(R.id.main_alarms_bbs_message_alarm_msgView);

			viewSilence = (ImageView) parentActivity.findViewById(R.id.main_alarms_bbs_silenceImageView);
		}

		/**
		 * 显示或更新"免打扰"标识.
		 */
		private void refreshSilenceUI()
		{
			// Reads the message tone setting stored under the "-1" group key. When tone is off the
			// silence icon is shown, otherwise the member icon.
			if(!PreferencesToolkits.isGroupMsgToneOpen(parentActivity, "-1"))
				viewSilence.setImageResource(R.drawable.bbs_chatting_layout_silence_icon);
			else
				viewSilence.setImageResource(R.drawable.bbs_chatting_layout_member_icon);
		}

		private void initListeners()
		{
			// 点击世界频道栏（有未读消息或只有提示时）：进入世界频道聊天
			View.OnClickListener toWorldChat = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GroupEntity world = GroupsProvider.getDefaultWorldChatEntity();
					parentActivity.startActivity(IntentFactory.createGroupChatIntent(parentActivity, world.getG_id(), world.getG_name()));
				}
			};
			// Both the message layout and the hint layout open the same default world chat group,
			// so a tap works in either state.
			layoutOfMessage.setOnClickListener(toWorldChat);
			layoutOfClickHint.setOnClickListener(toWorldChat);
		}

		private void onParentResume()
		{
			refreshSilenceUI();
		}

		private void setMessageAlarmVisible(boolean visible)
		{
			// The two layouts are mutually exclusive: visible shows the message layout and hides
			// the hint, and false does the reverse.
			if(visible)
			{
				layoutOfMessage.setVisibility(View.VISIBLE);
				layoutOfClickHint.setVisibility(View.GONE);
			}
			else
			{
				layoutOfMessage.setVisibility(View.GONE);
				layoutOfClickHint.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * 刷新未读广播消息数据到界面.
		 *
		 * @param dto 广播消息提醒数据，为null时隐藏消息栏
		 */
		void refreshData(AlarmMessageDto dto)
		{
			if(dto != null)
			{
				viewMessageAlarmDate.setText(dto.getDateHuman());
				viewMessageAlarmFlagNum.setText(dto.getFlagNum());
				viewMessageAlarmTitle.setText(dto.getTitle());
				viewMessageAlarmMsg.setText(dto.getMsgContent());

				// getIntValue of the count decides the badge, so a count of 0 or less hides it
				// even though its text was set above.
				if (CommonUtils.getIntValue(dto.getFlagNum()) <= 0)
					viewMessageAlarmFlagNum.setVisibility(View.GONE);
				else
					viewMessageAlarmFlagNum.setVisibility(View.VISIBLE);

				// The avatar URL is built from the uid held in the dto's extra object. The
				// callback rounds each downloaded bitmap before showing it.
				Bitmap cacheBitmap = asyncLoader.loadBitmap(viewMessageAlarmHeadIcon
								, AvatarHelper.getUserAvatarDownloadURL(parentActivity, (String)dto.getExtraObj())
								, null
								, new ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						imageView.setImageBitmap(ToolKits.toRound(parentActivity, bitmap));
					}
				}, 100, 100);
				// Also rounds the synchronously returned cached bitmap. When toRound gives null,
				// the default round avatar is shown until the callback supplies the real one.
				Bitmap roundBitmap = ToolKits.toRound(parentActivity, cacheBitmap);
				if(roundBitmap == null)
					viewMessageAlarmHeadIcon.setImageResource(R.drawable.default_avatar_yuan_50_3x);
				else
					viewMessageAlarmHeadIcon.setImageBitmap(roundBitmap);

				setMessageAlarmVisible(true);
			}
			else
			{
				// A null dto hides the message layout and shows the click hint instead.
				setMessageAlarmVisible(false);
			}
		}
	}
}
