/*
 * Lets the user pick which group members to mention with @ and returns the picks to the calling
 * screen. The caller opens it through start(). The loaded member list drops the local user, is
 * sorted by pinyin and gets a synthetic "所有人" entry with uid "0" at the top. That list is shared
 * by the adapter, the search wrapper and the selection helpers. Each adapter refresh recounts the
 * selected members into the OK button. OK, or tapping "所有人" with nothing else selected, returns
 * uid/nickname pairs through setResult.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.github.promeg.pinyinhelper.Pinyin;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupDataSearchWrapper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupAitSelectorActivity extends DataLoadableActivity
{
	// ** 当前类日志TAG
	private static final String TAG = GroupAitSelectorActivity.class.getSimpleName();
	
	/**
	 * Request code (16) that start() passes to startActivityForResult, so the caller can match
	 * this screen's result in its onActivityResult.
	 */
	public static final int REQUEST_CODE = 0x10;

	// ** 查看群成员列表（包括选择@成员）
	public final static int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;

	/**
	 * Result extra keys. setResultAndFinish writes RESULT_TYPE as 2 and the selection under
	 * RESULT_DATA_LIST.
	 */
	public final static String RESULT_TYPE = "RESULT_TYPE";
	public final static String RESULT_DATA_ACCOUNT = "RESULT_DATA_ACCOUNT";
	public final static String RESULT_DATA_NAME = "RESULT_DATA_NAME";
	public final static String RESULT_DATA_LIST = "RESULT_DATA_LIST";

	// =======================================================================
	// 本Activity所依赖的UI控件声明区域
	private GroupMemberListAdapter groupListAdapter;
	private ListView groupListView;
	private LinearLayout addGroupLL = null;
	// =======================================================================

	// =======================================================================
	// 从Intent中初始化参数的成员变量声明区域
	// 静态（固定）的数据列表
	private ArrayList<GroupMemberEntity> staticListData = null;
	// 列表数据的显示形式、操作权限等的标识
	private int usedForForInit = -1;

	// 群id
	private String gidForInit = null;
	// =======================================================================

	private Button btnOK = null;

	/**
	 * When true, OnItemClickListener ignores every tap, so nothing can be selected.
	 */
	private boolean singleSelection = false;


	/**
	 * The context is cast to Activity, so this must be called with an Activity, which then gets
	 * the result under REQUEST_CODE.
	 */
	public static void start(Context context, int used_for_type, String gid,boolean isGroupOwner)
	{
		Intent intent = new Intent();
		intent.putExtra("__usedFor__", used_for_type);
		intent.putExtra("__gid__", gid);
		intent.putExtra("__isGroupOwner__", isGroupOwner);
		intent.setClass(context, GroupAitSelectorActivity.class);

		((Activity) context).startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void initDataFromIntent()
	{
		// The parsed list is read by position (0 mode, 1 group id, 2 owner flag), matching the
		// order of the extras put in start(). The owner flag is only logged.
		ArrayList<Object> dataFromIntent = IntentFactory.parseGroupMemberActivityIntent(this.getIntent());
		usedForForInit = (Integer) dataFromIntent.get(0);
		gidForInit = (String) dataFromIntent.get(1);
		boolean isGroupOwnerForInit = (Boolean) dataFromIntent.get(2);

		Log.w(TAG, "【群成员查看】Intent传进来的参数：usedForForInit=" + this.usedForForInit
				+ ", gidForInit=" + this.gidForInit
				+ ", isGroupOwnerForInit=" + isGroupOwnerForInit );
	}

	@Override
	protected void onResume()
	{
		// Refreshing the adapter also re-runs setOkButtonForSelected through the overridden
		// notifyDataSetChanged, so the OK button matches the current selections.
		super.onResume();

		// 刷新列表UI
		groupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
		this.setContentView(R.layout.activity_group_at);

		this.getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		WidgetUtils.setMargins(this.getCustomeTitleBar().getRightGeneralButton(), 0, 0, ToolKits.dip2px(this, 15), 0);
		WidgetUtils.setHeight(this.getCustomeTitleBar().getRightGeneralButton(), ToolKits.dip2px(this, 32));
		btnOK = this.getCustomeTitleBar().getRightGeneralButton();
		// The OK button starts disabled and stays so until at least one member is selected.
		_setOkButtonEnable(false);

		addGroupLL = (LinearLayout) findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);
		groupListView = (ListView) findViewById(R.id.groupchat_groupmember_list_listView);

		// Gives the adapter a non-null list to start with, because its createListData returns this
		// field before any server data has arrived.
		if (staticListData == null)
		{
			staticListData = new ArrayList<GroupMemberEntity>();
		}

		// 设置列表适配器
		groupListAdapter = new GroupMemberListAdapter(this);
		groupListView.setAdapter(groupListAdapter);

		if (this.usedForForInit == GroupAitSelectorActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
			this.setTitle("选择要提醒的人");
		}

		// Kept in fields so refreshToView can hand them to GroupDataSearchWrapper once the data is
		// loaded.
		etSearch = findViewById(R.id.et_search);
		ivSearchClear = findViewById(R.id.iv_clear);
	}

	@Override
	protected void initListeners()
	{
		// Disabling before finishing stops a second tap from delivering the result twice.
		this.btnOK.setOnClickListener((v)->{
			// 防止连续点击事件
			this.btnOK.setEnabled(false);

			this.setResultAndFinish();
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		DataFromServer dfs = new DataFromServer();

		// 仅“查看群成员”模式，才需要拉取群成员列表
		if (usedForForInit == GroupAitSelectorActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
			// In any other mode an empty DataFromServer is returned and no request is made.
			dfs = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
		}

		return dfs;
	}

	private EditText etSearch;
	private View ivSearchClear;

	@Override
	protected void refreshToView(Object dataFromServer)
	{
		// 仅“查看群成员”模式，才需要拉取群成员列表
		if (usedForForInit == GroupAitSelectorActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS && dataFromServer != null) {
			// 刷新静态列表数据
			this.staticListData = HttpRestHelper.parseGetGroupMembersListFromServer((String) dataFromServer);

			// 当前用户为群成员时，列表中去掉"自己"
			for(int i =0; i < this.staticListData.size(); i ++){
				// Only the first entry that matches the local user is removed, then the loop
				// stops.
				GroupMemberEntity gme = this.staticListData.get(i);
				if(isMyself(gme)){
					this.staticListData.remove(i);
					break;
				}
			}
		}
		// Sorting runs before the "所有人" entry is added, so that entry stays at index 0 whatever
		// its pinyin.
		this.formatNickNameAnd2Sort();

		GroupMemberEntity allIn=new GroupMemberEntity();
		allIn.setNickName4Real("所有人");
		allIn.setNickname("所有人");
		// Uid "0" marks the mention-everyone entry. getView hides its checkbox and the click
		// listener treats it as "select all and return".
		allIn.setUser_uid("0");
		this.staticListData.add(0,allIn);
		// 刷新到UI
		groupListAdapter.setListData(this.staticListData);
		groupListAdapter.notifyDataSetChanged();

        // The search wrapper gets staticListData as its unfiltered source and filters into the
        // adapter. Selections are stored on the shared entity objects, so they survive filtering.
        new GroupDataSearchWrapper(GroupAitSelectorActivity.this)
                .setSearchView(etSearch)
                .setViewClear(ivSearchClear)
                .setOriginData(staticListData)
                .setBaseAdapter(groupListAdapter)
                .setEmptyView(groupListView, addGroupLL)
                .init();
	}

	private void formatNickNameAnd2Sort()
	{
		// 过滤显示的昵称：自己显示昵称，其他成员显示群内昵称
		// 排序：按昵称pinyin排序
		for(GroupMemberEntity gme : this.staticListData)
		{
			// The local user shows their own nickname. Every other member gets the name
			// GroupsProvider resolves from their uid, nickname and in-group nickname.
			if(GroupsProvider.isMyself(gme.getUser_uid()))
			{
				gme.setNickName4Real(gme.getNickname());
			}
			else
			{
				gme.setNickName4Real(GroupsProvider.getMickNameInGroup(gme.getUser_uid(), gme.getNickname(), gme.getNickname_ingroup()));
			}

			// 生成拼音以备排序用
			if(gme.getNickName4Real() != null)
				gme.setPinyin( Pinyin.toPinyin(gme.getNickName4Real(), "") );
		}

		// 排序
		Collections.sort(this.staticListData, (o1, o2) -> o1.getPinyin().compareTo(o2.getPinyin()));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode,resultCode,data);
	}

	private void _setOkButtonEnable(boolean enable)
	{
		if(enable)
		{
			btnOK.setBackgroundResource(R.drawable.common_btn_red_2018);
			btnOK.setTextColor(getResources().getColor(R.color.white));
			btnOK.setEnabled(true);
		}
		else
		{
			_resetOkButton();
		}

		// Padding is set again in both branches, after the background change, because replacing a
		// background drawable can replace the view's padding.
		btnOK.setPadding(ToolKits.dip2px(this, 10), ToolKits.dip2px(this, 4)
				, ToolKits.dip2px(this, 10), ToolKits.dip2px(this, 4));
	}

	private void _resetOkButton()
	{
		btnOK.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
		btnOK.setTextColor(getResources().getColor(R.color.white_50transparent));
		btnOK.setEnabled(false);
		// Restores the plain label, dropping any "(n)" count that setOkButtonForSelected added.
		btnOK.setText("确定");
	}

	private void setResultAndFinish()
	{
		Intent intent = new Intent();
		intent.putExtra(RESULT_TYPE, 2);

		// Puts an ArrayList of [uid, nickname] pairs. A "所有人" pick yields ["0", "所有人"].
		intent.putExtra(RESULT_DATA_LIST, getSelectedItemsSimple());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 判断联系人item是否是用户自已。
	 *
	 * @param gme
	 * @return true表示是户本人，否则表示不是
	 */
	private boolean isMyself(GroupMemberEntity gme)
	{
		UserElementEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
		// Returns false when there is no local user info or no entry, so callers need no separate
		// null checks.
		return (localUserInfo != null && gme != null && gme.getUser_uid().equals(localUserInfo.getUser_uid()));
	}

	/**
	 * 列表中已选的用户作为返回时使用。<br>
	 * @return
	 */
	private ArrayList<GroupMemberEntity> getSelectedItems()
	{
		ArrayList<GroupMemberEntity> retList = new ArrayList<>();
		// Reads the adapter's current list, which may be the search-filtered subset, unlike the
		// other selection helpers that read staticListData.
		List<GroupMemberEntity> allList = (List<GroupMemberEntity>)groupListAdapter.getListData();

		for(GroupMemberEntity item : allList)
		{
			if(item.isSelected())
			{
				retList.add(item);
			}
		}

		return retList;
	}

	/**
	 * 列表中已选的用户作为返回时使用（为方便上级Activity中拿到数据，此新方法最终返回精简的数据——每项为uid和昵称）。<br>
	 * @return
	 */
	private ArrayList<ArrayList> getSelectedItemsSimple()
	{
		ArrayList<ArrayList> retList = new ArrayList<>();
		List<GroupMemberEntity> allList = this.staticListData;

		for(GroupMemberEntity item : allList)
		{
			if(item.isSelected())
			{
				ArrayList userInfo = new ArrayList();
				userInfo.add(item.getUser_uid());
				// Returns the raw nickname, not the display name NickName4Real used in the list.
				userInfo.add(item.getNickname());
				retList.add(userInfo);
			}
		}

		return retList;
	}

	/**
	 * 根据所传进来的count设置确定按钮文本。
	 *
	 * @param count
	 */
	private void setOkButtonForSelected(int count)
	{
		if (count > 0)
		{
			_setOkButtonEnable(true);
			// For example, three selected members give "确定(3)" on an enabled button.
			btnOK.setText(String.format("确定(%s)", count));
		}
		else
		{
			_setOkButtonEnable(false);
		}
	}

	/**
	 * 返回列表中已选的用户数。<br>
	 * @return
	 */
	public int getSelectedCount()
	{
		// Counts over the whole member list, so selections hidden by a search filter are counted too.
		int i = 0;
		// The "所有人" entry counts too if it is selected.
		List<GroupMemberEntity> allList = this.staticListData;

		for(GroupMemberEntity item : allList)
		{
			if(item.isSelected())
				i++;
		}

		return i;
	}

	// --> 群成员（显示）列表辅助类封装区域 START ------------------------

	/**
	 * 群成员列表数据适配器.
	 *
	 */
	private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity>
	{
		private AsyncBitmapLoader asyncLoader;

		GroupMemberListAdapter(Activity context)
		{
			super(context, R.layout.groupchat_groupmember_list_item);

			// Avatars are cached as files in the user-avatar directory, so the path ends with a
			// separator for file names to be appended.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
		}

		@Override
		protected ArrayList<GroupMemberEntity> createListData()
		{
			return GroupAitSelectorActivity.this.staticListData;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final boolean needInitViews = (convertView == null);

			// Taken from the adapter's own list, which may be filtered, so the position matches
			// what the ListView shows.
			final GroupMemberEntity gme = (GroupMemberEntity)listData.get(position);
			View view = convertView;

			// 首次或需要重新刷新，则需要初始化一些UI等资源
			if (needInitViews)
			{
				view = layoutInflater.inflate(itemResId, null);// groupchat_groupmember_list_item
			}

			// Child views are looked up on every bind because recycled rows are rebound to
			// different members.
			final ViewGroup contentLL = (ViewGroup) view.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
			final TextView nameView = (TextView) view.findViewById(R.id.groupchat_groupmember_list_item_nameView);
			final CheckBox selectCb = (CheckBox) view.findViewById(R.id.groupchat_groupmember_list_item_selectCb);

			final ImageView avatarView = (ImageView) view.findViewById(R.id.groupchat_groupmember_list_item_imageView);
			TextView ownerFlagView = (TextView) view.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
			TextView myselfFlagView = (TextView) view.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

			// 设置群主边栏的显示状态
			GroupEntity ge = MyApplication.getInstance(context).getIMClientManager()
					.getGroupsProvider().getGroupInfoByGid(GroupAitSelectorActivity.this.gidForInit);
			// 群主边栏
			if (ge != null && gme.getUser_uid().equals(ge.getG_owner_user_uid()))
				ownerFlagView.setVisibility(View.VISIBLE);
			else
				ownerFlagView.setVisibility(View.GONE);
			// "我"自已的边栏
			myselfFlagView.setVisibility(View.GONE);

			// 首次或需要重新刷新，则需要设置好部分事件监听器，提高效率
			if (needInitViews)
			{
				// One listener per inflated row, kept in the row's tag. Recycled rows reuse it and
				// only swap its member below.
				GroupMemberListAdapter.OnItemClickListener ocl = new GroupMemberListAdapter.OnItemClickListener();
				// 以备在setListData()更新数据源时onItemClick()中能及时更新引用
				contentLL.setOnClickListener(ocl);
				contentLL.setTag(ocl);
			}

			nameView.setText(gme.getNickName4Real());
			// Only real members get a checkbox, and it mirrors the entity's selected flag. The
			// "所有人" row (uid "0") has none.
			if(!(gme.getUser_uid().equals("0"))){
				selectCb.setVisibility(View.VISIBLE);
				selectCb.setChecked(gme.isSelected());
			}else{
				selectCb.setVisibility(View.GONE);
			}
			// 用户头像文件名不为空时才加载头像，否则显示默认头像
			if( CommonUtils.isStringEmpty(gme.getUserAvatarFileName(),true) )	// 无
			{
				avatarView.setImageDrawable(GroupAitSelectorActivity.this.getResources().getDrawable(R.drawable.default_avatar_50_3x));
			}
			else
			{
				// A cached bitmap is returned at once and set directly. Otherwise the callback
				// sets it later at 90x90 and refreshes the whole list.
				Bitmap bmp = asyncLoader.loadBitmap(avatarView,
						AvatarHelper.getUserAvatarDownloadURL(context, gme.getUser_uid()),
						gme.getUserAvatarFileName(), new AsyncBitmapLoader.ImageCallBack()
						{
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								imageView.setImageBitmap(bitmap);
								GroupMemberListAdapter.this.notifyDataSetChanged();
							}
						}, 90, 90);
				if (bmp != null) {
					avatarView.setImageBitmap(bmp);
				}
			}

			// 每次构造View时都需要设置真正的数据对象，因为每一项gde都是会变的
			((OnItemClickListener) contentLL.getTag()).setContentData(gme);

			return view;
		}

		@Override
		public void notifyDataSetChanged()
		{
			super.notifyDataSetChanged();

			// 根据Adapter的数据集是否有数据，来决定是否显示“无数据”的提示
			if (getListData().size() > 0)
			{
				addGroupLL.setVisibility(View.GONE);
				groupListView.setVisibility(View.VISIBLE);
			}
			else
			{
				addGroupLL.setVisibility(View.VISIBLE);
				groupListView.setVisibility(View.GONE);
			}

			// Runs on every refresh, so each selection toggle updates the OK button's enabled
			// state and count.
			GroupAitSelectorActivity.this.setOkButtonForSelected(GroupAitSelectorActivity.this.getSelectedCount());
		}

		private class OnItemClickListener implements View.OnClickListener
		{
			private GroupMemberEntity contentData = null;

			void setContentData(GroupMemberEntity contentData)
			{
				this.contentData = contentData;
			}

			@Override
			public void onClick(View view)
			{
				if(this.contentData == null) {
					return;
				}

				if (!singleSelection){
					//选择所有人@时无需提醒，然后直接返回所有人信息
					if(this.contentData.getUser_uid().equals("0")){
						if (GroupAitSelectorActivity.this.getSelectedCount() > 0) {
							ToastUtil.show(context,"@所有人，请先取消选择的@其他人");
						} else {
							contentData.setSelected(!contentData.isSelected());
							GroupAitSelectorActivity.this.setResultAndFinish();
						}
					}else{
						// Toggles the member, then refreshes so the checkbox and the OK count
						// update.
						this.contentData.setSelected(!this.contentData.isSelected());
						GroupMemberListAdapter.this.notifyDataSetChanged();
					}
				}
			}
		}
	}
	// <-- 群成员（显示）列表辅助类封装区域 END ------------------------
}
