/*
 * Lets the user pick people for one of four jobs, chosen by a mode number read from the Intent:
 * friends for a new group, group members to view or (as owner) remove, friends to invite who are
 * not yet in the group, or a member to become the new owner. queryData fetches the candidates,
 * either from the local roster or from the server's member list for gidForInit. refreshToView
 * turns them into staticListData, sets display names, sorts by pinyin, and gives the list to the
 * adapter and a search wrapper. Selection is kept in each entity's selected flag, and every
 * adapter refresh recounts it to enable and label the OK button. A click on that button starts
 * SubmitCreateGroupAsyncTask or OperationsAsyncTask, which read the selection again, submit it,
 * update the cached group data, write local system messages and close the page.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.annotation.SuppressLint;
import android.app.Activity;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.github.promeg.pinyinhelper.Pinyin;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupDataSearchWrapper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.BroadcastToolKits;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * 群成员管理Activity 。
 *
 */
public class GroupMemberActivity extends DataLoadableActivity
{
    private final static String TAG = "GroupMemberActivity";

    /**
     * 表示当前正用于创建群聊（这是群成员选择页面的第一种用途）。
     */
    public static final int USED_FOR_CREATE_GROUP = 0;
    /**
     * 表示当前页面正用于查看或管理群聊成员（这是群成员选择页面的第二种用途）。
     */
    public static final int USED_FOR_VIEW_OR_MANAGER_MEMBERS = 1;
    /**
     * 表示当前页面用于给群内人员邀请好友进群（这是群成员选择页面的第三种用途）。
     */
    public static final int USED_FOR_INVITE_MEMBERS = 2;
    /**
     * 表示当前页面用于给群主用于群主转让的群成员选择（这是群成员选择页面的第四种用途）。
     */
    public static final int USED_FOR_TRANSFER = 3;

    // 从Intent中取得的初始化参数
    private int usedForForInit = -1;
    /**
     * Group id from the Intent; it is copied into every entity built from the roster and sent with
     * each delete, invite and transfer request.
     */
    private String gidForInit = null;
    /**
     * Decides whether the view mode becomes management, labels the button "删除", and hides the
     * owner's own checkbox; a successful transfer sets it back to false.
     */
    private boolean isGroupOwnerForInit = false;

    /**
     * Read by the adapter to show checkboxes and to choose the row listener. Its initial true
     * stays in place for invite and transfer modes, because initViews changes it only for create
     * and view/manage.
     */
    private boolean showCheckBox = true;
    /**
     * Set only in transfer mode; a row click then clears every selection before selecting the
     * clicked member.
     */
    private boolean singleSelection = false;

    private ListView groupListView = null;
    private GroupMemberListAdapter groupListAdapter = null;
    private LinearLayout addGroupLL = null;
	private Button btnOK = null;
    private EditText etSearch;
    private View ivSearchClear;

    // 群成员列表原始数据
    private ArrayList<GroupMemberEntity> staticListData = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initDataFromIntent()
    {
        /* 从Intent中取 逻辑参数 */
        // 参数1：当前是以什么用途使用本页面
        // 参数2：如果当前操作涉及到某群组，它的gid
        // 参数3：如果当前操作涉及到某群组，当前用户是否为该群的群主
        ArrayList returnValue = IntentFactory.parseGroupMemberActivityIntent(getIntent());
        // The three positions must match the order in which IntentFactory built the list; a null
        // at position 0 or 2 fails on unboxing.
        this.usedForForInit = (Integer)returnValue.get(0);
        this.gidForInit = (String)returnValue.get(1);
        this.isGroupOwnerForInit = (Boolean)returnValue.get(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows and recomputes the OK button. It relies on initViews having created the
        // adapter. Resetting click lets the first tap after returning to the page pass the
        // three-second throttle.
        this.groupListAdapter.notifyDataSetChanged();
        click = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initViews()
    {
        // The title bar's view id inside this layout; it is assigned before the layout is set and
        // before getCustomeTitleBar is used below.
        customeTitleBarResId = R.id.groupchat_groupmember_list_view_titleBar;
        setContentView(R.layout.groupchat_groupmember_list);


        getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);

        WidgetUtils.setMargins(getCustomeTitleBar().getRightGeneralButton(),0,0, ToolKits.dip2px(this, 10), 0);


        addGroupLL = findViewById(R.id.groupchat_groupmember_list_view_addGroupLL);

        // The title bar's right button serves as the OK button. It starts disabled because nothing
        // is selected yet, and _resetOkButton gives it its mode-specific label.
        btnOK = getCustomeTitleBar().getRightGeneralButton();
        _setOkButtonEnable(false);

        groupListView = findViewById(R.id.groupchat_groupmember_list_listView);
        // An existing list is kept, otherwise an empty one is made, so the adapter (whose
        // createListData returns this field) and the selection scans have a non-null list before
        // data arrives. This must come before the adapter is constructed.
        staticListData = staticListData!=null?staticListData:new ArrayList<>();
        groupListAdapter = new GroupMemberListAdapter(this);
        groupListView.setAdapter(groupListAdapter);

        // 根据使用场合来动态设定界面元素的显示问题
        if(this.usedForForInit == GroupMemberActivity.USED_FOR_CREATE_GROUP)
        {
            this.setTitle("创建群聊");

            this.btnOK.setVisibility(View.VISIBLE);

            this.showCheckBox = true;
        }
        else if(this.usedForForInit == GroupMemberActivity.USED_FOR_INVITE_MEMBERS)
        {
        	// Invite mode leaves the button visibility and showCheckBox as they already are, so
        	// checkboxes and the OK button stay available.
        	this.setTitle("邀请入群");
		}
        else if(this.usedForForInit == GroupMemberActivity.USED_FOR_TRANSFER)
        {
        	this.setTitle("选择新群主");
			
        	// Transfer mode keeps checkboxes but allows one pick; setOkButtonForSelected shows
        	// "确定" here without a count.
        	this.singleSelection = true;
		}
        else if(this.usedForForInit == GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS)
        {
        	if(this.isGroupOwnerForInit)
	        {
	            this.setTitle("管理群员");

	            this.btnOK.setVisibility(View.VISIBLE);

				this.showCheckBox = true;
	        }
	        else
	        {
	            this.setTitle("查看群员");
				
	            // A non-owner viewer gets no button and no checkboxes, so tapping a row opens that
	            // user's profile through HeadIconOnClickListener instead.
	            this.btnOK.setVisibility(View.GONE);
	            
	            this.showCheckBox = false;
	        }
		}
        
        // These search views are wired to the list later, in refreshToView, through
        // GroupDataSearchWrapper.
        etSearch =  findViewById(R.id.et_search);
        ivSearchClear =  findViewById(R.id.iv_clear);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initListeners()
    {
        final GroupMemberActivity _this = this;
		btnOK.setOnClickListener(v -> {
            // Taps within three seconds of the last accepted one are dropped without feedback.
            if(!isCanOnclick()) {
                return;
            }
            // 如果是用来创建群的时候
            if (_this.usedForForInit == USED_FOR_CREATE_GROUP) {
                // 如果选择的人员数＞0
                if (_this.getSelectedItems().size() > 0) {
                    // 发起创建群提交到服务端
                    new SubmitCreateGroupAsyncTask().execute();
                } else {
                    // With no selection the button is disabled, so this warning covers a click
                    // that reaches here with zero selected.
                    WidgetUtils.showToast(_this, "请选择要加入群聊的好友！",
                            WidgetUtils.ToastType.WARN);
                }
            }
            else if (_this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
                // 管理群员时必须是群主
                if (_this.isGroupOwnerForInit) {
                    // Delete requests carry [gid, uid, nickname] triples; nothing is sent unless
                    // the user is owner and at least one member is selected.
                    ArrayList<ArrayList> selectedItems = _this.getSelectedItemsSimple();
                    // 选择的人员数要＞0才有意义
                    if (selectedItems.size() > 0) {
                        // 调用异步任务提交相关操作到服务端
                        new OperationsAsyncTask().execute(OperationsAsyncTask.SYS_ACTION_OF_DELETE_MEMBERS, selectedItems);
                    }
                }
            } else if (_this.usedForForInit == USED_FOR_INVITE_MEMBERS){
                // 调用异步任务提交相关操作到服务端
                new OperationsAsyncTask().execute(OperationsAsyncTask.SYS_ACTION_OF_INVITE_MEMBERS, _this.getSelectedItemsSimple());

            } else if (_this.usedForForInit == USED_FOR_TRANSFER){
                // 调用异步任务提交相关操作到服务端
                new OperationsAsyncTask().execute(OperationsAsyncTask.SYS_ACTION_OF_TRANSFER_TO);
            }


        });

    }

    /**
     * Returns the first selected entity in list order, or null when none is selected; in transfer
     * mode single selection keeps that to at most one.
     */
    private GroupMemberEntity getSingleSelectedUser(){
    	GroupMemberEntity transferTo = null;

        for(GroupMemberEntity gme : staticListData)
        {
            if(gme.isSelected())
            {
            	transferTo = gme;
            	break;
            }
        }
        
        return transferTo;
    }

    /**
     * 提取全部被选中的群成员简要信息（gid、uid、昵称）。
     *
     * @return 被选中的群成员信息
	 * @see {@link #getSelectedCount()}
     */
    private ArrayList<ArrayList> getSelectedItemsSimple()
    {
        // Each entry is a three-element list in the order gid, uid, nickname, which is the shape
        // the delete and invite requests receive.
        ArrayList<ArrayList> selectedItems = new ArrayList<>();
        for(Iterator<GroupMemberEntity> i = staticListData.iterator(); i.hasNext();)
        {
        	GroupMemberEntity gme = i.next();
            if(gme.isSelected())
            {
            	ArrayList<String> item = new ArrayList<>();
                item.add(gme.getG_id());
                Log.d(TAG, gme.getG_id());
                item.add(gme.getUser_uid());
                Log.d(TAG, gme.getUser_uid());
                item.add(gme.getNickname());
                Log.d(TAG, gme.getNickname());
            	selectedItems.add(item);
            }
        }

        return selectedItems;
    }

    /**
     * 提取全部被选中的群成员详细信息。
     *
     * @return 被选中的群成员详细信息
     * @see {@link #getSelectedCount()}
     */
    private ArrayList<GroupMemberEntity> getSelectedItems()
    {
        // Adds the list's own entity objects to a new list, so adding to the result does not
        // change staticListData.
        ArrayList<GroupMemberEntity> selectedItems = new ArrayList<>();
        for(Iterator<GroupMemberEntity> i = staticListData.iterator(); i.hasNext();)
        {
        	GroupMemberEntity gme = i.next();
            if(gme.isSelected())
            {
            	selectedItems.add(gme);
            }
        }

        return selectedItems;
    }

	/**
	 * 得到已选数据大小。
	 *
	 * @return 已选中的群成员数
	 */
	public int getSelectedCount()
	{
		// A linear scan over staticListData; the adapter runs it on every refresh to update the OK
		// button.
		int selectedCounter = 0;
		for(Iterator<GroupMemberEntity> i = staticListData.iterator(); i.hasNext();)
		{
			GroupMemberEntity gme = i.next();
			if(gme.isSelected())
				selectedCounter++;
		}

		return selectedCounter;
	}

    /**
     * Disabled look with a fixed label: "删除" only when the owner manages members, "确定" in every
     * other mode.
     */
    private void _resetOkButton()
    {
        btnOK.setBackgroundResource(R.drawable.common_btn_red_2018_transparent);
        btnOK.setTextColor(getResources().getColor(R.color.white_50transparent));
        btnOK.setEnabled(false);
        if(this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && this.isGroupOwnerForInit)
            btnOK.setText("删除");
        else
            btnOK.setText("确定");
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

        // Padding is set after the background change, because changing a view's background can
        // replace its padding with the drawable's.
        btnOK.setPadding(ToolKits.dip2px(this, 10), ToolKits.dip2px(this, 4), ToolKits.dip2px(this, 10), ToolKits.dip2px(this, 4));
    }

    /**
     * 设置“确定”按钮的标语
     *
     * @param selectedCount 当前被选的好友数（没有选时按钮为不可点击状态、否则可以点击，将被选中的好友数展示出来）
     */
    private void setOkButtonForSelected(int selectedCount)
    {
		// Examples: an owner managing members with 2 selected sees "删除(2)"; create or invite with
		// 3 selected shows "确定(3)"; transfer shows "确定"; 0 selected disables the button.
		if(selectedCount > 0)
		{
			_setOkButtonEnable(true);

			if(this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && this.isGroupOwnerForInit)
				btnOK.setText(String.format("删除(%s)", selectedCount));
			else if(this.usedForForInit == USED_FOR_TRANSFER)
				btnOK.setText("确定");
			else
				btnOK.setText(String.format("确定(%s)", selectedCount));
		}
		else
		{
			_setOkButtonEnable(false);
		}
    }

    @Override
    protected DataFromServer queryData(String... params) {

        // If the mode matches no branch, an untouched DataFromServer is returned.
        DataFromServer result= new DataFromServer();

        // 如果是用来创建群的时候
        if(this.usedForForInit == USED_FOR_CREATE_GROUP) {
            // Create mode needs no request: success is set locally and the candidate list is built
            // from the roster.
            result.setSuccess(true);

            ArrayList<GroupMemberEntity> membersList = new ArrayList<>();
            ArrayListObservable<UserElementEntity> friendsList = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getRosterData(this, false);

            if(friendsList != null && friendsList.getDataList().size() > 0) {
                for(UserElementEntity ue : friendsList.getDataList()) {
                    // constructFromRosterElement stamps gidForInit, copies uid, nickname and
                    // avatar file name, and clears the selected flag.
                    GroupMemberEntity gme = constructFromRosterElement(ue);
                    // uid为"000000"的条目不加入到群成员候选项中
                    if(gme != null && gme.getUser_uid().equals("000000")) {
                        continue;
                    }
                    membersList.add(gme);
                }
            }
            result.setReturnValue(membersList);
        }
        // 查看群员或群员管理
        else if(this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
            // View, invite and transfer all ask the server for the same member list; refreshToView
            // receives it as a String and parses it according to the mode.
            result = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }
        // 邀请入群
        else if(this.usedForForInit == USED_FOR_INVITE_MEMBERS) {
            result = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }
        // 群主转让
        else if(this.usedForForInit == USED_FOR_TRANSFER) {
            result = HttpRestHelper.submitGetGroupMembersListFromServer(gidForInit);
        }

        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void refreshToView(Object data) {

        // With no data, the previous list and views are left as they are.
        if(data == null)
            return;

        // 如果是用来创建群的时候
        if(this.usedForForInit == USED_FOR_CREATE_GROUP) {
            // The list built in queryData is used directly, with no parsing.
            this.staticListData = (ArrayList<GroupMemberEntity>)data;
        }
        // 查看群员或群员管理
        else if(this.usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS) {
            if(data != null) {
                this.staticListData = HttpRestHelper.parseGetGroupMembersListFromServer((String)data);
            }
        }
        // 邀请入群
        else if(this.usedForForInit == USED_FOR_INVITE_MEMBERS) {
            // 邀请入群时用的数据应该是当前登陆用户的所有好友减去当前群的成员，这样就能保证不能邀请已经在群内的人员了
            ArrayList<GroupMemberEntity> theVaildUserList = new ArrayList<>();

            if(data != null) {
                // This holds the group's current members as parsed from the response; friends are
                // checked against it.
                ArrayList<GroupMemberEntity> notInGroupFriendsList = HttpRestHelper.parseGetGroupMembersListFromServer((String)data);
                ArrayListObservable<UserElementEntity> friendsListFromLocal = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getRosterData(this, false);

                for(UserElementEntity friend : friendsListFromLocal.getDataList()) {
                    // uid为"000000"的条目不邀请进群
                    if(friend.getUser_uid().equals("000000")) {
                        continue;
                    }

                    // A friend is added only when the inner loop reaches the last member without a
                    // uid match. Example: members [A, B], friend C misses at i=0 and at i=1 ==
                    // size-1, so C is added; friend B matches at i=1 and breaks, so B is not. An
                    // empty member list runs no iterations, so no friend is added.
                    boolean isInGroup = true;
                    for(int i = 0; i < notInGroupFriendsList.size(); i++) {
                        GroupMemberEntity member = notInGroupFriendsList.get(i);
                        isInGroup = friend.getUser_uid().equals(member.getUser_uid());

                        if(isInGroup) {
                            Log.i(TAG, "[i="+i+"]A正在匹配friend.getUser_uid()="+friend.getUser_uid()
                                    +"，member.getUser_uid()="+member.getUser_uid()+"， 匹配了吗？"+isInGroup);
                            break;
                        }

                        Log.i(TAG, "[i="+i+"]B正在匹配friend.getUser_uid()="+friend.getUser_uid()
                                +"，member.getUser_uid()="+member.getUser_uid()+"， 匹配了吗？"+isInGroup);

                        // 整个查询循环完毕，此friend不在群内
                        if(i == notInGroupFriendsList.size() - 1) {
                            // 将转成群成员类型
                            GroupMemberEntity gme = constructFromRosterElement(friend);
                            if(gme != null) {
                                theVaildUserList.add(gme);
                            }
                        }
                    }
                }
            }

            this.staticListData = theVaildUserList;
        }
        // 群主转让
        else if(this.usedForForInit == USED_FOR_TRANSFER) {
        	// Transfer mode removes the current user from the member list so the owner cannot pick
        	// himself. If the local user is unknown or the list is empty, staticListData keeps its
        	// earlier contents.
        	UserElementEntity me = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        	if(me != null) {
	            // 有效数据集
	            ArrayList<GroupMemberEntity> allGroupMembersList = HttpRestHelper.parseGetGroupMembersListFromServer((String)data);
	            
	            // pos stays -1 when the current user is not found, and then nothing is removed.
	            int pos = -1;
	            if(allGroupMembersList.size() > 0) {
	            	for(int i = 0; i <  allGroupMembersList.size(); i++) {
	            		GroupMemberEntity gme = allGroupMembersList.get(i);
	            		if(me.getUser_uid().equals(gme.getUser_uid())) {
	            			pos = i;
	            			break;
	            		}
	            	}
	            	
	            	if(pos != -1)
	            		allGroupMembersList.remove(pos);
	            	
	            	this.staticListData = allGroupMembersList;
	            }
        	}
        }

        // 集合中的nickname转为备注并按拼音排序
        formatNickNameAnd2Sort();

        // The adapter receives the same list object that the search wrapper below gets as its
        // origin data.
        groupListAdapter.setListData(this.staticListData);

        // A new wrapper is built on every refreshToView call. It links the search box, the clear
        // button, the full list and the adapter, and uses addGroupLL as the empty view in place of
        // the ListView.
        GroupDataSearchWrapper mSearchDataWrapper = new GroupDataSearchWrapper(this);
        mSearchDataWrapper.setSearchView(etSearch)
                .setViewClear(ivSearchClear)
                .setOriginData(staticListData)
                .setBaseAdapter(groupListAdapter)
                .setEmptyView(groupListView, addGroupLL)
                .init();

        // The adapter's override also switches the empty view and recounts the selection for the
        // OK button.
        groupListAdapter.notifyDataSetChanged();
    }

    /**
     * The current user's entry keeps its own nickname; other entries get the name
     * GroupsProvider.getMickNameInGroup derives from uid, nickname and in-group nickname. The
     * pinyin is built with an empty separator, so the syllables are joined with no spaces.
     */
    private void formatNickNameAnd2Sort(){

        for(GroupMemberEntity item : this.staticListData){
            if(GroupsProvider.isMyself(item.getUser_uid())){
                item.setNickName4Real(item.getNickname());
            }else {
                item.setNickName4Real(GroupsProvider.getMickNameInGroup(item.getUser_uid(), item.getNickname(),
                        item.getNickname_ingroup()));
            }
            if (item.getNickName4Real() != null) {
                String pinyin = Pinyin.toPinyin(item.getNickName4Real(), "");
                item.setPinyin(pinyin);
            }
        }

        // Sorted in ascending order by String.compareTo on the pinyin strings, which orders by
        // character code.
        Collections.sort(staticListData, (lhs, rhs) -> lhs.getPinyin().compareTo(rhs.getPinyin()));
    }
    
    /**
     * 将 {@link UserElementEntity} 对象转成 {@link GroupMemberEntity} 对象（以方便给群用）。
     * @param ele 要转换的 {@link UserElementEntity} 对象
     * @return 转换后的{@link GroupMemberEntity} 对象
     */
    private GroupMemberEntity constructFromRosterElement(UserElementEntity ele)
    {
        // A null roster element gives null.
        if(ele != null) {
            GroupMemberEntity gme = new GroupMemberEntity();
            gme.setG_id(this.gidForInit);

            gme.setUser_uid(ele.getUser_uid());
            gme.setNickname(ele.getNickname());
            gme.setUserAvatarFileName(ele.getUserAvatarFileName());
            // New candidates start unselected, so no one is preselected after a reload.
            gme.setSelected(false);

            return gme;
        }

        return null;
    }

    // 防止频繁点击：3秒内只响应一次
    private boolean isCanOnclick(){
        // Compares the current time in milliseconds with the last accepted click. Example: a tap
        // at 10000 is accepted; one at 12000 is rejected (2000 ≤ 3000); one at 13001 is accepted
        // and becomes the new reference. Since click starts at 0, the first tap passes.
        long secondClick = new Date().getTime();
        if ((secondClick - click) > 3000){
            click = secondClick;
            return true;
        }else{
            return false;
        }
    }
    /**
     * Time of the last accepted click in milliseconds; onResume resets it to 0.
     */
    long click = 0;

    /**
     * 提交“创建群聊”到服务端的异步任务。
     *
     */
    @SuppressLint("StaticFieldLeak")
    private class SubmitCreateGroupAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
    {
        private UserElementEntity localUser = null;

        SubmitCreateGroupAsyncTask() {
            // 此异步任务执行过程中UI界面上将出现“提交中..."的进度提示
            super(GroupMemberActivity.this, $$(R.string.general_submitting));

            // The local user is read once, when the task is constructed, and is used both for the
            // request and for adding the creator as a member.
            this.localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
        }

        @Override
        protected DataFromServer doInBackground(String... o) {
            // 提交“创建群”到服务端
            return HttpRestHelper.submitCreateGroupToServer(localUser.getUser_uid(), localUser.getNickname()
                    ,constructMembersForCreateGroup(true));
        }

        @Override
        protected void onPostExecuteImpl(Object o) {
            // A null response leaves the page open and shows nothing.
            if(o != null)
            {
                // 解析服务端的响应
                GroupEntity createdGroup  = HttpRestHelper.parseCreateGroupFromServer((String)o);

                if (createdGroup == null) {
                    // A response that does not parse into a group shows an error dialog and keeps
                    // the page and selection for a retry.
                    new MaterialDialog.Builder(context).title(R.string.general_error).content("建群失败，请稍后再试！").positiveText(R.string.general_ok).negativeText(R.string.general_cancel).show();
                } else {

                    // 加入全局列表
                    MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager()
                            .getGroupsProvider().putGroup(createdGroup);

                    // 提示用户建群成功
                    WidgetUtils.showToast(GroupMemberActivity.this, "建群成功了！", WidgetUtils.ToastType.OK);

                    // 建群成功按“邀请成员”处理，本地写入一条邀请成员成功的系统消息
                    GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this
                            , constructMembersForCreateGroup(false)
                            , createdGroup.getG_id(), createdGroup.getG_name());

                    // 建群成功后直接进入群聊界面
                    startActivity(IntentFactory.createGroupChatIntent(GroupMemberActivity.this
                            , createdGroup.getG_id()
                            , createdGroup.getG_name()));

                    // 本界面使命完成，可以关闭了
                    GroupMemberActivity.this.setResult(RESULT_OK);
                    // finish runs after the chat screen is started, so leaving the chat does not
                    // come back to this picker.
                    GroupMemberActivity.this.finish();
                }
            }
        }

        /**
         * 构造用于本次创建群而准备的初始化数据（其实时初始群成员信息）。
         *
         * @param alsoIncludeMe 是否把当前登陆用户也加入成员列表
         * @return 初始群成员列表
         */
        private ArrayList<GroupMemberEntity> constructMembersForCreateGroup(boolean alsoIncludeMe)
        {
            // getSelectedItems returns a fresh list, so appending the creator does not change
            // staticListData. Example: 2 friends selected gives 3 entries for the request but 2
            // for the local system message (alsoIncludeMe false). The creator is not added when
            // nothing is selected or the local user is unknown, and the creator entry gets no gid.
            ArrayList<GroupMemberEntity> membersForCreateGroup = GroupMemberActivity.this.getSelectedItems();

            if (alsoIncludeMe && this.localUser != null && membersForCreateGroup.size() > 0) {
                GroupMemberEntity meInAction = new GroupMemberEntity();
                meInAction.setNickname(this.localUser.getNickname());
                meInAction.setUser_uid(this.localUser.getUser_uid());
                meInAction.setUserAvatarFileName(this.localUser.getUserAvatarFileName());
                membersForCreateGroup.add(meInAction);
            }

            return membersForCreateGroup;
        }
    }

    /**
     * 群管操作（删除成员、邀请入群、群主转让）对应的异步任务。
     *
     */
    @SuppressLint("StaticFieldLeak")
    protected class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
    {
    	/**
    	 * Action codes passed as the first execute argument.
    	 */
    	public final static int SYS_ACTION_OF_DELETE_MEMBERS = 1;
    	public final static int SYS_ACTION_OF_INVITE_MEMBERS = 2;
    	public final static int SYS_ACTION_OF_TRANSFER_TO    = 3;
        
    	/**
    	 * Set in doInBackground and read again in onPostExecuteImpl to choose the success and
    	 * failure handling.
    	 */
    	private int sysActionConst = 0;
        private UserElementEntity localUser = null;
        
        OperationsAsyncTask() {
            // 此异步任务执行过程中UI界面上将出现“正在提交请求..."的进度提示
            super(GroupMemberActivity.this, $$(R.string.general_submitting));
            
            this.localUser = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getLocalUserInfo();
        }

        /**
         * 参数1：本次要进行的操作常量.参考：{@link #SYS_ACTION_OF_DELETE_MEMBERS}等<br>
         * 参数2：本次要进行的操作的详细内容。
         */
        @Override
        protected DataFromServer doInBackground(Object... objects) {
        	// objects[0] is the action code. For delete and invite, objects[1] is the list of
        	// [gid, uid, nickname] triples; transfer passes no second argument and reads the
        	// selection itself.
        	this.sysActionConst = (Integer)objects[0];
        	
        	// 踢出群成员
        	if(this.sysActionConst == SYS_ACTION_OF_DELETE_MEMBERS) {
        		
	            // Without a local user this branch falls through to the failure result below.
	            if (localUser != null)
	            {
	            	Log.d("OperationsAsyncTask",localUser.getUser_uid());
	            	return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid(), localUser.getNickname()
	            			, GroupMemberActivity.this.gidForInit, (ArrayList)objects[1]);
	            }
        	}
        	// 邀请入群
        	else if(this.sysActionConst == SYS_ACTION_OF_INVITE_MEMBERS) {
        		
	            if (localUser != null)
	            {
	            	return HttpRestHelper.submitInviteToGroupToServer(localUser.getUser_uid(), localUser.getNickname()
	            			, GroupMemberActivity.this.gidForInit, (ArrayList)objects[1]);
	            }
        	}
        	// 群管理权转让
        	else if(this.sysActionConst == SYS_ACTION_OF_TRANSFER_TO) {
        		
        		// The transfer needs both a selected member and the group in the local
        		// GroupsProvider cache; the new owner's name is sent in its in-group display form.
        		GroupMemberEntity gme = getSingleSelectedUser();
        		GroupEntity ge = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
        		Log.i(TAG, "【转让群主-DEBUG-A】gme="+gme+", ge="+ge+", GroupsProvider.sie="+MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().size());
        		if(gme != null && ge != null) {
        			Log.e(TAG, "【转让群主-DEBUG-B】HTTP请求已经提交了！！！");
        			
        			return HttpRestHelper.submitTransferGroupToServer(localUser.getUser_uid(), gme.getUser_uid()
        					, GroupsProvider.getMickNameInGroup(gme.getUser_uid(), gme.getNickname(), gme.getNickname_ingroup())
        					, GroupMemberActivity.this.gidForInit);
        		}
        	}
        	
        	// Failure result for an unknown action, a missing local user, or a transfer without a
        	// selection or cached group.
        	DataFromServer result = new DataFromServer();
        	result.setSuccess(false);
        	
            return result;
        }

        @Override
        protected void onPostExecuteImpl(Object o) {

            String msg = $$(R.string.general_faild);
            // Only the exact string "1" counts as success; any other value, including null or a
            // non-String, takes the failure path.
            boolean updateSucess = "1".equals(o);
            if (updateSucess) {
                msg = $$(R.string.user_info_update_success);
            }

            Log.e(TAG, "【转让群主-DEBUG-C】进onPostExecuteImpl里了，updateSucess="+updateSucess+"， result="+o);
            if(updateSucess){
            	if(this.sysActionConst == SYS_ACTION_OF_DELETE_MEMBERS) {
            		// The selection still holds the removed members, so its size gives the
            		// decrement. Example: a group count of "10" with 3 deleted becomes "7". The
            		// removal message and the avatar-cache broadcast need the group in the local
            		// cache.
            		ArrayList<GroupMemberEntity> simpleSelectedItems = GroupMemberActivity.this.getSelectedItems();
            		// 减少成员时要将当前群的成员数也相应的更新
            		updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this.gidForInit, -simpleSelectedItems.size());

                    GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
            		
                    if(ge != null) {
	
	            		// 本地写一条移除成员成功的系统消息
	            		GChatDataHelper.addSystenInfo_removeMembersSucessForLocalUser(GroupMemberActivity.this, simpleSelectedItems, GroupMemberActivity.this.gidForInit, ge.getG_name());
                        
                        // 通知重置群头像缓存
	                    BroadcastToolKits.resetGroupAvatarCache_SEND(GroupMemberActivity.this, GroupMemberActivity.this.gidForInit);
            		}

            	}
            	else if(this.sysActionConst == SYS_ACTION_OF_TRANSFER_TO) {
            		// Success updates the cached GroupEntity's owner uid and name in place, writes
            		// a transfer system message, and returns the updated group under
            		// "__updatedGroupInfo__" before closing.
            		GroupMemberEntity gme = getSingleSelectedUser();

            		Log.e(TAG, "【转让群主-DEBUG-D】transferTo="+gme);
            		if(gme != null) {
        	            GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
        	            
        	            Log.e(TAG, "【转让群主-DEBUG-E】ge="+ge);
        	            if(ge != null) {
	            	    	// 更新群信息中的群主
	            	    	ge.setG_owner_user_uid(gme.getUser_uid());
	            	    	ge.setG_owner_name(GroupsProvider.getMickNameInGroup(gme.getUser_uid(), gme.getNickname(), gme.getNickname_ingroup()));
	            	    	// 当前用户已不再是群主
	            	    	GroupMemberActivity.this.isGroupOwnerForInit = false;
	            	    	
	            	    	//写入一条老群主主动转让给新群主成功的系统消息
	            		    GChatDataHelper.addSystenInfo_transferSucessForLocalUser(GroupMemberActivity.this, ge.getG_owner_name(), GroupMemberActivity.this.gidForInit, ge.getG_name());   
	            		    // 把更新后的群信息传回上层界面
            	            Intent i = new Intent();
            	            i.putExtra("__updatedGroupInfo__", ge);
            	            setResult(RESULT_OK, i);
	            		    //结束页面
	            		    activityFinish();
	            		    
	            		    Log.e(TAG, "【转让群主-DEBUG-F】activityFinish了！");
        	            }
        	    	}
            	}
            	else if(this.sysActionConst == SYS_ACTION_OF_INVITE_MEMBERS) {
            		
                	// Replaces the generic success text before the toast at the end.
                	msg = "邀请成功！";
                	
            		// The invited entities are the selected roster entries; their count raises the
            		// cached member count and they are listed in the local invite message.
            		ArrayList<GroupMemberEntity> simpleSelectedItems = GroupMemberActivity.this.getSelectedItems();
            		// 邀请成员时要将当前群的成员数也相应的更新
            		updateCurrentGroupMemberGroupAfterSubmit(GroupMemberActivity.this.gidForInit, simpleSelectedItems.size());
            		
            		GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(GroupMemberActivity.this.gidForInit);
            		
                    if(ge != null) {
                    	// 本地写一条邀请成员成功的系统消息
	            		GChatDataHelper.addSystenInfo_inviteMembersSucessForLocalUser(GroupMemberActivity.this, simpleSelectedItems, GroupMemberActivity.this.gidForInit, ge.getG_name());

	                    BroadcastToolKits.resetGroupAvatarCache_SEND(GroupMemberActivity.this, GroupMemberActivity.this.gidForInit);
            		}
            	}
            }
            else {
            	// 对群主转让失败的可能原因进行友好提示
            	if(this.sysActionConst == SYS_ACTION_OF_TRANSFER_TO) {
            		// For a transfer, "2" and "3" give specific failure texts; any other failure
            		// value keeps the generic message.
            		if("2".equals(o)) {
	                	msg = "您已不是群主，本次转让失败！";
	                }
            		else if("3".equals(o)) {
            			GroupMemberEntity gme = getSingleSelectedUser();
            			if(gme != null)
            				msg = GroupsProvider.getMickNameInGroup(gme.getUser_uid(), gme.getNickname(), gme.getNickname_ingroup())+"不在群内，本次转让失败！";
            		}
            	}
            }

            // On success the page closes after the toast; on failure it stays open with the
            // selection kept for a retry.
            if (updateSucess) {
                WidgetUtils.showToast(GroupMemberActivity.this, msg, WidgetUtils.ToastType.OK);
                activityFinish();
            } else {
                WidgetUtils.showToast(GroupMemberActivity.this, msg, WidgetUtils.ToastType.WARN);
            }
        }

        /**
         * 如果操作成功后更新正在管理的群头部信息如：群成员数。
         * @param gid 群id
         * @param countAddOrSub  要增加（或减少成员数）
         */
        private void updateCurrentGroupMemberGroupAfterSubmit(String gid, int countAddOrSub)
        {
        	// Works only when the group is in the local cache; otherwise neither the count nor the
        	// activity result changes.
        	GroupEntity ge = MyApplication.getInstance(GroupMemberActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
            if(ge != null) {
            	// 当前编辑的群的成员数在原来基础上加上本次操作提交时的增加数
            	int currentCount = CommonUtils.getIntValue(ge.getG_member_count(), 1);
            	// The result is clamped to at least 1. Example: count 2 with 3 removed gives -1,
            	// which becomes 1; count 5 with 2 invited gives 7.
            	int newCount = (currentCount + countAddOrSub) < 1 ? 1 : currentCount + countAddOrSub;
            	String newCountStr = ""+newCount;
            	
		    	// 更新群信息中的成员数
		    	ge.setG_member_count(newCountStr);
		    	//把新的数据传回并在群成员管理界面上反映出来
                Intent i = new Intent();
                // Sends the new count back to the calling screen as the activity result.
                i.putExtra("__currentGroupMemberCount__", newCountStr);
                GroupMemberActivity.this.setResult(RESULT_OK, i);
            }
        }
        
	    /**
	     * 关闭当前Activity。
	     */
		private void activityFinish()
		{
      	    //结束页面
      	    GroupMemberActivity.this.finish();
		}
    }


    /**
     * Binds staticListData rows: name, account, owner and self badges, checkbox, and avatar. Row
     * clicks either toggle the selected flag or open the user's profile, and each refresh also
     * updates the empty view and the OK button.
     */
    private class GroupMemberListAdapter extends AListAdapter2<GroupMemberEntity>
    {
        private AsyncBitmapLoader asyncLoader = null;

        GroupMemberListAdapter(Activity context) {
            super(context, R.layout.groupchat_groupmember_list_item);

            // Avatars are cached in the user-avatar folder; the trailing slash lets file names be
            // appended directly.
            asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context) + "/");
        }

        @Override
        protected ArrayList<GroupMemberEntity> createListData() {
            return staticListData;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Listeners are created only for a new row and are kept as view tags. A recycled row
            // reuses them, and the binding further down points them at the current entity.
            boolean init = view == null ? true : false;

            GroupMemberEntity data = listData.get(i);

            // A null entry gives back the recycled view unchanged.
            if(data == null)
                return view;

            View itemView = init ? layoutInflater.inflate(itemResId, null) : view;
            ViewGroup contentLayout = (ViewGroup) itemView.findViewById(R.id.groupchat_groupmember_list_item_contentLL);
            TextView nameView = itemView.findViewById(R.id.groupchat_groupmember_list_item_nameView);
            TextView idView = itemView.findViewById(R.id.groupchat_groupmember_list_item_idView);
            CheckBox selectCb = itemView.findViewById(R.id.groupchat_groupmember_list_item_selectCb);
            ImageView avatarImageView = itemView.findViewById(R.id.groupchat_groupmember_list_item_imageView);

            TextView ownerFlagView = itemView.findViewById(R.id.groupchat_groupmember_list_item_ownerFlagView);
            LinearLayout ll_second_content = itemView.findViewById(R.id.ll_second_content);
            TextView myselfFlagView = itemView.findViewById(R.id.groupchat_groupmember_list_item_myselfFlagView);

            // Owners managing members get no checkbox on their own row, so they cannot select
            // themselves for removal.
            if(showCheckBox) {
                // 如果是群主，自已不能删除自已，所以不显示CheckBox
                if (isGroupOwnerCanNotDeleteHimself(data)) {
                    selectCb.setVisibility(View.GONE);
                } else {
                    selectCb.setVisibility(View.VISIBLE);
                }
            }
            else {
                selectCb.setVisibility(View.GONE);
            }

            //显示是否为群主水印
            GroupEntity groupEntity = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider().
                    getGroupInfoByGid(gidForInit);
            // The owner badge depends on the cached group; without a cached entry for gidForInit,
            // as can happen in create mode, no badge is shown.
            if (groupEntity != null && data.getUser_uid().equals(groupEntity.getG_owner_user_uid())) {
                ownerFlagView.setVisibility(View.VISIBLE);
            } else {
                ownerFlagView.setVisibility(View.GONE);
            }

            if (GroupsProvider.isMyself(data.getUser_uid())) {
                myselfFlagView.setVisibility(View.VISIBLE);
            } else {
                myselfFlagView.setVisibility(View.GONE);
            }

            // The display name was set in formatNickNameAnd2Sort.
            nameView.setText(data.getNickName4Real());

            // The second content line is made visible on every bind.
            ll_second_content.setVisibility(View.VISIBLE);

            if(init){
                // 如果显示了复选框就要监听复选状态改变
                if(showCheckBox)
                {
                    ContentOnClickListener ccl = new ContentOnClickListener();
                    contentLayout.setOnClickListener(ccl);
                    contentLayout.setTag(ccl);
                }
                // 否则点击时就要跳到查看好友界面
                else {
                    HeadIconOnClickListener ccl = new HeadIconOnClickListener();
                    contentLayout.setOnClickListener(ccl);
                    contentLayout.setTag(ccl);
                }

                HeadIconOnClickListener hiocl = new HeadIconOnClickListener();
                avatarImageView.setOnClickListener(hiocl);
                avatarImageView.setTag(hiocl);
            }

            if(idView.getVisibility() == View.GONE)
                idView.setVisibility(View.VISIBLE);
            // The account line always shows the uid with a fixed prefix.
            idView.setText("账号："+data.getUser_uid());
            // The checkbox only mirrors the entity's flag; changes come from row clicks followed
            // by a refresh.
            selectCb.setChecked(data.isSelected());

            if (!CommonUtils.isStringEmpty(data.getUserAvatarFileName(), true)) {
                // loadBitmap may return a cached bitmap right away, or null and later call back
                // once the download finishes; the callback then refreshes the list so rows redraw
                // with the image at 90 by 90.
                Bitmap cachedImage = asyncLoader.loadBitmap(avatarImageView, AvatarHelper.getUserAvatarDownloadURL(context, data.getUser_uid()), data.getUserAvatarFileName(), new AsyncBitmapLoader.ImageCallBack() {
                    @Override
                    public void imageLoad(ImageView imageView, Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);

                        // 通知头像下载完成
                        notifyDataSetChanged();
                    }
                }, 90, 90);
                Log.d("GroupMemberListAdapter",AvatarHelper.getUserAvatarDownloadURL(context, data.getUser_uid()));
                if (cachedImage != null) {
                    avatarImageView.setImageBitmap(cachedImage);
                }
            } else {
                // With no avatar file name, the bundled default avatar is shown.
                avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.default_avatar_50_3x));
            }


            // The cast matches the listener type chosen in the init block, which depends on
            // showCheckBox; both depend on that flag staying the same after initViews sets it.
            if(showCheckBox)
                ((ContentOnClickListener)contentLayout.getTag()).setContentData(data);
            else
                ((HeadIconOnClickListener)contentLayout.getTag()).setContentData(data);
            ((HeadIconOnClickListener)avatarImageView.getTag()).setContentData(data);

            return itemView;
        }

        private class ContentOnClickListener implements View.OnClickListener
        {
            private GroupMemberEntity contentData = null;

            public void setContentData(GroupMemberEntity contentData) {
                this.contentData = contentData;
            }

            @Override
            public void onClick(View v) {

                // Clicks on a missing entity, or on the owner's own row while managing, are
                // ignored.
                if(this.contentData == null || isGroupOwnerCanNotDeleteHimself(this.contentData))
                    return;

                // 不是单选
                if(!singleSelection)
                {
                    // 改变复选框的选中状态
                    this.contentData.setSelected(!this.contentData.isSelected());
                }
                // 单选时就只有当前的才是选中态
                else {
                	// Example: with A selected, a click on B leaves only B selected; clicking an
                	// already selected row keeps it selected.
                	deSelectedAll();
                	this.contentData.setSelected(true);
                }

                // 通知界面刷新
                notifyDataSetChanged();
            }
        }

        /**
         * 是否群主修改自已（这是不允许的）的判断。
         *
         * @param data 要判断的群成员
         * @return true表示当前是群主在管理群员且该成员就是自已
         */
        private boolean isGroupOwnerCanNotDeleteHimself(GroupMemberEntity data)
        {
            // 群主管理群员时
            if(usedForForInit == USED_FOR_VIEW_OR_MANAGER_MEMBERS && isGroupOwnerForInit) {
                // 群主不能将自已成员删除
                if(data != null)
                    return GroupsProvider.isMyself(data.getUser_uid());
                else
                    return false;
            }
            else {
                // Every mode other than owner management allows any row.
                return false;
            }
        }

        /**
         * 刷新列表的同时切换空数据视图，并更新“确定”按钮的状态。
         *
         * @see #createListData()
         * @see #getListData()
         */
        @Override
        public void notifyDataSetChanged() {
            // Called after row clicks, avatar loads, onResume and refreshToView, so the empty view
            // and the OK button's state and count follow each change.
            super.notifyDataSetChanged();

            if(getListData().size() > 0){
                addGroupLL.setVisibility(View.GONE);
                groupListView.setVisibility(View.VISIBLE);
            }else {
                addGroupLL.setVisibility(View.VISIBLE);
                groupListView.setVisibility(View.GONE);
            }
            setOkButtonForSelected(getSelectedCount());
        }

        /**
         * 将已选全部反选为未选（一般配合单选使用）。
         */
        private void deSelectedAll()
        {
            // Clears the flag on every entity in the adapter's current list.
            for(GroupMemberEntity gme : getListData())
            {
            	gme.setSelected(false);
            }
        }

        /**
         * 头像（或条目）的点击监听器：查看该用户信息。
         */
        private class HeadIconOnClickListener implements View.OnClickListener
        {
            private GroupMemberEntity contentData = null;

            void setContentData(GroupMemberEntity contentData) {
                this.contentData = contentData;
            }

            @Override
            public void onClick(View v) {
                // Looks up the member by uid with FindFriendAsyncTask; an entry without a uid does
                // nothing.
                if(this.contentData != null && this.contentData.getUser_uid() != null) {
                    new FindFriendAsyncTask((Activity)context).execute(GetFriendInfoTypeEnum.user_uid.getValue()
                            , this.contentData.getUser_uid());
                }
            }
        }
    }
}
