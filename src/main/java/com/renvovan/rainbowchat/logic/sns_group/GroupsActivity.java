/*
 * Shows the user's groups and offers ways to find friends, create a group or scan a QR code. The
 * base class's queryData fetches the group list as an observable object from the local groups
 * provider. refreshToView then subscribes an observer so any change to that shared list redraws
 * the adapter. A broadcast receiver registered in initViews and unregistered in onDestroy clears
 * one group's cached avatar when told to. The adapter's notifyDataSetChanged also switches between
 * the list and the empty-state add-group panel, so every redraw updates that choice.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.selsatec.framework.dto.DataFromServer;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.zxing.CaptureActivity;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 用于显示用户已经创建的群聊天主界面。
 *
 */
public class GroupsActivity extends DataLoadableActivity {

	// 与其它Activity的通讯requestCode常量定义
	public static final int REQUEST_CODE_FOR_CREATE_GROUP = 1;		// 创建群聊
	// 日志TAG
	private static final String TAG = GroupsActivity.class.getSimpleName();
	// 群列表数据适配器
	private GroupsListAdapter groupListAdapter;

	/**
	 * Clickable add-group area, visible only while the list is empty; clicking it opens member
	 * selection in group-creation mode.
	 */
	private ViewGroup addGroupLL = null;
	private Button btnMore = null;
	/**
	 * Shared observable group list; null until initViews gives it an empty placeholder, then
	 * replaced by the provider's list in refreshToView.
	 */
	private ArrayListObservable<GroupEntity> staticListData = null;
	private ListView groupListView;

    private BroadcastReceiver resetGroupAvatarCacheBR = null;
    /**
     * Kept so onDestroy can detach it from staticListData; stays null if refreshToView never ran.
     */
    private Observer listDatasObserver = null;

	/**
	 * Action ids matched in the float menu listener, so each of the three must be distinct.
	 */
	private final int FLOAT_MENU_ID_ADD_USER = 2; // 加好友
	private final int FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON = 3; // 添加=创建群聊
	private final int FLOAT_MENU_ID_CREATE_GROUP_FOR_SCAN_BUTTON = 4; // 扫一扫
	private FloatMenu floatMenu = null;
	private LinearLayout ll_addGroupLL;


	/**
	 * Redraws on return from other screens, which also re-applies the empty-state visibility;
	 * relies on initViews having built the adapter.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// 更新界面上的列表数据
		this.groupListAdapter.notifyDataSetChanged();
	}

	@Override
    protected void onDestroy() {
		// Only detach when refreshToView actually subscribed; otherwise there is nothing to
		// remove.
		if (this.listDatasObserver != null)
		{
			this.staticListData.removeObserver(this.listDatasObserver);
		}

        // Pairs with the registration in initBroadCastReciever.
        BroadcastToolKits.resetGroupAvatarCache_UNREGISTER(this, resetGroupAvatarCacheBR);
		super.onDestroy();
	}

	@Override
	protected void initViews() {
		this.customeTitleBarResId = R.id.groupchat_groups_list_view_titleBar;
		setContentView(R.layout.groupchat_groups_list);

		getCustomeTitleBar().setLeftBackButtonVisible(false);
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		getCustomeTitleBar().getRightGeneralButton().setText("");
		// The title bar's right button becomes an icon-only "more" button that opens the float
		// menu.
		getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_alarms_head_right_btn);

		this.goHomeOnBackPressed = true;

		addGroupLL = (ViewGroup)findViewById(R.id.groupchat_groups_list_view_addGroupLL);
		ll_addGroupLL = (LinearLayout) findViewById(R.id.ll_addGroupLL);
		btnMore = getCustomeTitleBar().getRightGeneralButton();
		groupListView = (ListView)findViewById(R.id.groupchat_groups_list_listView);
		// The adapter's createListData reads staticListData, so it must not be null when the
		// adapter is built on the next lines.
		if (staticListData == null)
			staticListData = new ArrayListObservable<>();
		Activity _this = this;
		groupListAdapter = new GroupsListAdapter(_this);
		groupListView.setAdapter(groupListAdapter);

        this.initBroadCastReciever();
        setTitle(R.string.portal_activity_group);
        // Must run after btnMore is assigned above, because the float menu anchors to it.
        initFloatMenu();
	}

	@Override
	protected void initListeners() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only addGroupLL and btnMore share this listener, so any view other than
				// addGroupLL is the "more" button.
				if (view == addGroupLL) {
					// 跳转到用户选择界面
					Intent i = IntentFactory.createGroupMemberActivityIntent(
							GroupsActivity.this, 0, null, true);
					// The result comes back to onActivityResult under
					// REQUEST_CODE_FOR_CREATE_GROUP.
					startActivityForResult(i, REQUEST_CODE_FOR_CREATE_GROUP);
				}  else {
					floatMenu.show();
				}
			}
		};

		this.btnMore.setOnClickListener(clickListener);
		this.addGroupLL.setOnClickListener(clickListener);
	}

    protected void initBroadCastReciever() {
        this.resetGroupAvatarCacheBR = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The group id is passed straight through; the adapter turns it into the same
                // download URL used as the avatar cache key.
                String gid = intent.getStringExtra("gid");

                Log.i(TAG, "【群聊列表界面-收到重置群"+gid+"头像缓存的广播！】");

                groupListAdapter.clearGroupAvatarCache(gid);
            }
        };
        BroadcastToolKits.resetGroupAvatarCache_REGISTER(this, this.resetGroupAvatarCacheBR);
    }

	@Override
	protected DataFromServer queryData(String... extra) {
		// Reads local provider data, so the result is always marked successful.
		DataFromServer ds = new DataFromServer();
		ds.setSuccess(true);
		ds.setReturnValue(MyApplication.getInstance(this)
			.getIMClientManager().getGroupsProvider().getGroupsListData(this, false));
		return ds;
	}

	@Override
	protected void refreshToView(Object returnedValue) {
		// The adapter is then pointed at this object's inner list, so observer updates and adapter
		// data refer to the same list.
		staticListData = (ArrayListObservable)returnedValue;
		listDatasObserver = new Observer() {
			@Override
			public void update(Observable observable, Object o) {
				groupListAdapter.notifyDataSetChanged();
			}
		};
		staticListData.addObserver(listDatasObserver);
		groupListAdapter.setListData(staticListData.getDataList());
		groupListAdapter.notifyDataSetChanged();
	}

	private void initFloatMenu() {
		//	float menu items
		final ArrayList<MenuItem> menuItemList = new ArrayList<>();
		menuItemList.add(new MenuItem().setItem($$(R.string.roster_list_view_search))
				.setItemResId(R.mipmap.ic_add_friend).setItemActionId(FLOAT_MENU_ID_ADD_USER));
		menuItemList.add(new MenuItem().setItem("创建群聊")
				.setItemResId(R.drawable.main_alarms_floatmenu_addgroup)
				.setItemActionId(FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON));
		menuItemList.add(new MenuItem().setItem("扫一扫")
				.setItemResId(R.mipmap.scan)
				.setItemActionId(FLOAT_MENU_ID_CREATE_GROUP_FOR_SCAN_BUTTON));

		// The menu pops up next to btnMore; positions in the item click follow menuItemList order.
		floatMenu = new FloatMenu(context, btnMore);
		floatMenu.items(menuItemList);
		floatMenu.setOnItemClickListener(new FloatMenu.OnItemClickListener() {
			@Override
			public void onClick(View view, int position) {
				// Position indexes menuItemList in insertion order: 0 find friend, 1 create group,
				// 2 scan.
				MenuItem menuItem = menuItemList.get(position);
				if(menuItem != null)
				{
					// 当前菜单item的id
					int actionId = menuItem.getItemActionId();

					// 加好友/群
					if(actionId == FLOAT_MENU_ID_ADD_USER)
					{
						startActivity(
							IntentFactory.createFindFriendIntent((Activity) context));
					}
					// 创建群聊
					else if(actionId == FLOAT_MENU_ID_CREATE_GROUP_FOR_ADD_BUTTON)
					{
						// 跳转到用户选择界面（群聊模式哟）
						Intent i = IntentFactory.createGroupMemberActivityIntent(
							GroupsActivity.this, 0, null, true);
						startActivityForResult(i, REQUEST_CODE_FOR_CREATE_GROUP);
					} else if (actionId == FLOAT_MENU_ID_CREATE_GROUP_FOR_SCAN_BUTTON) {
						// The observer passed here is what opens the scanner once the camera
						// permission step calls it back.
						PermissionManager.requestPermission_CARMERA((AppCompatActivity) context
							, new Observer() {
								@Override
								public void update(Observable o, Object arg) {
									Intent intent = new Intent(context, CaptureActivity.class);
									// Request code 100 is not REQUEST_CODE_FOR_CREATE_GROUP, so
									// its result reaches only the log branch of onActivityResult.
									startActivityForResult(intent, 100);
								}
							}, null);
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 群创建界面
		if(requestCode == REQUEST_CODE_FOR_CREATE_GROUP) {
			// Redraw only on a confirmed creation; a cancelled flow leaves the list as is.
			if (resultCode == Activity.RESULT_OK) {
				this.groupListAdapter.notifyDataSetChanged();
			}
		}
		else {  // 未知tag的onActivityResult的回调
			Log.d(TAG, "!!! onActivityResult-> requestCode="+requestCode);
		}
	}
	
	/**
	 * 用于显示群组信息的列表适配器类对象。
	 * 
	 * 
	 */
	private class GroupsListAdapter extends AListAdapter2<GroupEntity> {

    /**
     * Loads and caches group avatars under the user avatar directory; clearGroupAvatarCache evicts
     * an entry by its download URL.
     */
    private AsyncBitmapLoader asyncLoader = null;
		
		/**
		 * GroupsListAdapter 构造函数。
		 * 
		 * @param context 调用此类的上下文对象
		 */
		public GroupsListAdapter(Activity context) {
          super(context, R.layout.groupchat_groups_list_item);

          asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context)+"/");
		}

		@Override
		protected ArrayList<GroupEntity> createListData() {
			// Returns the activity's shared list, not a copy of it.
			return staticListData.getDataList();
		}
		
		/**
		 * A row is inflated only when no recycled view is given. Its click listener is created
		 * once per inflated row and kept in the content view's tag. The listener is rebound to the
		 * current item on every call, so a recycled row opens the right group.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// 如果缓存区中不存在view，则初始化view
			final boolean isConvertViewNull = convertView == null;
			final GroupEntity itemData = this.listData.get(position);
			final View v = isConvertViewNull ? layoutInflater.inflate(itemResId, null) : convertView;
			
			ViewGroup contentLL = (ViewGroup) v.findViewById(R.id.groupchat_groups_list_item_contentLL);
			TextView nameView = (TextView) v.findViewById(R.id.groupchat_groups_list_item_nameView);
			TextView memberNumView = (TextView) v.findViewById(R.id.groupchat_groups_list_item_membernumView);
			ImageView groupImageView = (ImageView) v.findViewById(R.id.groupchat_groups_list_item_imageView);
			ImageView ownerView = (ImageView) v.findViewById(R.id.groupchat_groups_list_item_ownerView);
			TextView createTimeView = (TextView) v.findViewById(R.id.groupchat_groups_list_item_createTimeView);
			ImageView silentIconView = (ImageView) v.findViewById(R.id.groupchat_groups_list_item_silentIconView);
			
			//### 初始化群列表条目的事件监听器
			if(isConvertViewNull) {
                ContentOnClickListener contentOnClickListener = new ContentOnClickListener();
                contentLL.setOnClickListener(contentOnClickListener);
                contentLL.setTag(contentOnClickListener);
			}
			
			nameView.setText(itemData.getG_name());
			memberNumView.setText("("+itemData.getG_member_count()+"人)");
			// INVISIBLE rather than GONE keeps the row layout the same whether or not the user
			// owns the group.
			ownerView.setVisibility(GroupsProvider.isGroupOwner(itemData.getG_owner_user_uid()) ? View.VISIBLE : View.INVISIBLE);
			createTimeView.setText("创建于："+itemData.getCreate_time());
			// The silent icon shows when the message tone for this group is turned off.
			if (!PreferencesToolkits.isGroupMsgToneOpen(GroupsActivity.this, itemData.getG_id()))
				silentIconView.setVisibility(View.VISIBLE);
			else
				silentIconView.setVisibility(View.GONE);

			// 把群头像异步加载到UI上
			if(itemData.getG_id() != null) {
                // Null when no local user is signed in.
                String groupAvatarDownloadURL = getGroupAvatarDownloadURL(GroupsActivity.this, itemData.getG_id());
                // Asks for an 80 by 80 bitmap, trying local storage first. A non-null return is
                // shown at once; otherwise the callback sets it later.
                Bitmap preLoadedBitmap = this.asyncLoader.loadBitmap(groupImageView, groupAvatarDownloadURL
                        , null, new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView iv, Bitmap bitmap)
					{
						iv.setImageBitmap(bitmap);

						// Redraws the list after a late image arrives.
						GroupsListAdapter.this.notifyDataSetChanged();
					}
				}, null, 80, 80
						, /** 是否先从本地中载入图片* */true);

				// 该头像的图片文件已存在才直接显示
				if (preLoadedBitmap != null)
					groupImageView.setImageBitmap(preLoadedBitmap);
			}
			
			// 重要：设置列表条目内容区的数据对象，用于事件监听器onclick中获取当前条目的数据对象
			ContentOnClickListener contentOnClickListener = (ContentOnClickListener) contentLL.getTag();
			// Binds this row's listener to the current item; without this, a recycled row would
			// open the group it showed before.
			contentOnClickListener.setContentData(itemData);
			
			return v;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// 如果群数不为0则隐藏ADD按钮
			if (this.getListData().size() > 0) {
				addGroupLL.setVisibility(View.GONE);
				ll_addGroupLL.setVisibility(View.GONE);
				groupListView.setVisibility(View.VISIBLE);
			} else {
				ll_addGroupLL.setVisibility(View.VISIBLE);
				addGroupLL.setVisibility(View.VISIBLE);
				groupListView.setVisibility(View.GONE);
			}
		}

        /**
         * Builds the URL the same way getView does, so the key matches the cached entry.
         */
        public void clearGroupAvatarCache(String gid)
        {
            // 群头像的服务器端下载地址
            String groupAvatarDownloadURL = getGroupAvatarDownloadURL(GroupsActivity.this, gid);
            this.asyncLoader.clearCache(groupAvatarDownloadURL);
        }
		
		/**
         * 点击事件监听器
         */
        private class ContentOnClickListener implements View.OnClickListener
        {
        	private GroupEntity contentData = null;
        	
			public void setContentData(GroupEntity contentData) {
				this.contentData = contentData;
			}

			@Override
			public void onClick(View v) {
				// Null until getView binds an item, and then the click does nothing.
				if(contentData != null) {
					startActivity(IntentFactory.createGroupChatIntent(GroupsActivity.this
							, contentData.getG_id(), contentData.getG_name()));
				}
			}
        }
	}

    /**
     * 获得群的头像文件下载地址。
     *
     * @param gid String 群的gid
     * @return 群的头像文件下载地址
     */
    public static String getGroupAvatarDownloadURL(Context context, String gid)
    {
        // For gid "g1" this yields the download root plus "?action=gavartar_d&user_uid=<local
        // uid>&file_name=g1.jpg"; it returns null when no local user is set.
        return MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null ?
                (MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT+"?action=gavartar_d"
                        +"&user_uid="+MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
                        +"&file_name="+gid+".jpg")
                : null;
    }

    // 打开菜单按钮
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing; the float menu is used instead.
		return false;
	}
}
