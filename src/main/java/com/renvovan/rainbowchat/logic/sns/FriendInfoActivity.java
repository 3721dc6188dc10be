/*
 * Shows one user's profile and the actions available on that user. For roster members it offers
 * chat, remark editing, deletion and blacklisting; for anyone else it offers adding as a friend or
 * a temporary chat. initDataFromIntent reads the user entity, an initiator code and a group id
 * from the launching Intent. initViews then picks the visible rows by roster membership, draws the
 * profile through refreshToView and starts the photo preview task, and initListeners wires the
 * buttons to server-side async tasks. When the initiator is 1, queryData fetches the group's
 * member list, refreshToView uses it to decide whether the owner-only removal row appears, and
 * OperationsAsyncTask performs the removal. The public static sendAddFriendRequest methods, with
 * SendFriendRequestUIWrapper, send a friend request with a greeting and need no instance of this
 * activity.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.AppManager;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.AddOrRemoveBlacklistAsync;
import com.renvovan.rainbowchat.api.DeleteFriendAsync;
import com.renvovan.rainbowchat.api.RechargeFriendRemarkAsync;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupMemberEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsMessagesProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_history.ChatHistoryActivity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.renvovan.rainbowchat.logic.profile.ProfileHelper;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

public class FriendInfoActivity extends DataLoadableActivity
{
	/**
	 * Log tag used by the warning in refreshToView and by the result log in OperationsAsyncTask.
	 */
	private static String TAG = "FriendInfoActivity";

	/**
	 * Row that opens the photo viewer. initViews hides it for non-roster users, and the count task
	 * in refreshToView makes it visible only when the photo count is above zero.
	 */
	private ViewGroup layoutOfPhotos = null;
	/**
	 * Row that opens the personal voice viewer; it is shown and hidden by the same rules as
	 * layoutOfPhotos, using the voice count.
	 */
	private ViewGroup layoutOfPVoices = null;//个人声音
	private TextView viewPhotosCount = null;
	private TextView viewPVoicesCount = null;
	private TextView viewNickname = null;
	private TextView viewUid = null;
	private TextView viewRegisterTime = null;
	private TextView viewStatus = null;

	private Button btnRemarkName, btnAddBlacklist, deleteFriendBtn, removeFromGroupBtn;
	private LinearLayout ll_remove_from_group, fl_query_chathistory, ll_add_friend, llAddBlacklist, ll_delete_friend;
	private TextView tvArea, tvPhone, tvRemarkName;
	private TextView viewLatestLoginTime = null;
	private TextView viewGuestFlag  = null;
	private TextView viewWhatsup = null;
	private TextView viewOtherCaption = null;
	private ImageView viewAvadar = null;

	/** 初始化时传入的好友信息 */
	private UserElementEntity friendInfoForInit = null;
	/** 初始化时：调用本activity的是谁 ^_^ */
	private int initiator = -1;
	/** 初始化时：被查询的好友所属的群 */
	private String gid = null;

	/**
	 * Hidden for roster members. Its click starts the add-friend screen with request code 9.
	 */
	private Button btnAddFriend = null;
	/**
	 * For roster members its text becomes "进入聊天界面" ("enter chat screen"); its click handler checks
	 * roster membership again to pick the kind of chat.
	 */
	private Button btnOpenChat = null;
	private Button btnClickChatHistory;//查询聊天记录

	@Override
	protected void initDataFromIntent()
	{
		// The list is read by position: index 0 is the user entity, index 1 the initiator code (1
		// means viewed from a group, per queryData) and index 2 the group id. The casts throw if
		// the list is packed in another order or with other types.
		ArrayList arrayList= IntentFactory.parseFriendInfoIntent(getIntent());
		friendInfoForInit = (UserElementEntity)arrayList.get(0);
		initiator = (int)arrayList.get(1);
		gid = (String) arrayList.get(2);
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.sns_friend_info_form_titleBar;

		setContentView(R.layout.sns_friend_info);

		viewNickname = (TextView)findViewById(R.id.sns_friend_info_form_nickNameView);
		viewUid = (TextView)findViewById(R.id.sns_friend_info_form_uidView);
		viewRegisterTime = (TextView)findViewById(R.id.sns_friend_info_form_registerTimeView);
		btnRemarkName = (Button) findViewById(R.id.btn_friend_info_form_remark);
		tvRemarkName = (TextView) findViewById(R.id.sns_friend_info_form_remark);
		tvArea = (TextView) findViewById(R.id.sns_friend_info_form_area);
		tvPhone = (TextView) findViewById(R.id.sns_friend_info_form_phone);
		viewLatestLoginTime = (TextView)findViewById(R.id.sns_friend_info_form_latestLoginTimeView);
		viewGuestFlag = (TextView)findViewById(R.id.sns_friend_info_form_guestFlagView);
		btnAddFriend = (Button)findViewById(R.id.sns_friend_info_form_addFriendBtn);
		btnOpenChat = (Button)findViewById(R.id.sns_friend_info_form_temporay_chat_ex_btn);
		ll_delete_friend = (LinearLayout)findViewById(R.id.ll_delete_friend);
		deleteFriendBtn = (Button)findViewById(R.id.sns_friend_info_form_deleteFriendBtn);
		llAddBlacklist = (LinearLayout) findViewById(R.id.ll_add_blacklist);//添加好友到黑名单
		ll_add_friend = (LinearLayout) findViewById(R.id.ll_add_friend);//添加好友
		ll_remove_from_group = (LinearLayout)findViewById(R.id.ll_remove_from_the_group_chat);//从群聊中移出
		removeFromGroupBtn = (Button)findViewById(R.id.sns_friend_info_form_removeFromGroupBtn);
		fl_query_chathistory = (LinearLayout) findViewById(R.id.sns_friend_info_findHistory);//查询聊天记录
		btnClickChatHistory = (Button) findViewById(R.id.sns_friend_info_findHistoryBtn);//查询聊天记录
		btnAddBlacklist = (Button) findViewById(R.id.sns_friend_info_form_add_blacklist);// 添加好友到黑名单
		viewAvadar = (ImageView)findViewById(R.id.sns_friend_info_form_friendAdavarImageView);
		viewStatus = (TextView)findViewById(R.id.sns_friend_list_form_item_status);
		viewWhatsup = (TextView)findViewById(R.id.sns_friend_list_form_item_whatsupView);
		viewOtherCaption = (TextView)findViewById(R.id.sns_friend_list_form_item_othercaptionView);
		layoutOfPhotos = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_LL);
		layoutOfPVoices = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_profilevoices_LL);
		viewPhotosCount = (TextView)findViewById(R.id.sns_friend_list_form_item_photos_count);
		viewPVoicesCount = (TextView)findViewById(R.id.sns_friend_list_form_item_pvoices_count);

		//** 显示的是我的好友的信息
		if(friendInfoForInit != null
				&& MyApplication.getInstance(this).getIMClientManager().getRosterProvider() != null
				&& MyApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
		{
			// 是自己的好友时就不再让看到“加为好友”按钮
			btnAddFriend.setVisibility(View.GONE);
			findViewById(R.id.sns_friend_info_form_btns_seperator).setVisibility(View.GONE);
			// A roster member gets the normal chat entry in place of the add-friend button, and
			// the separator between the two buttons is hidden as well.
			btnOpenChat.setVisibility(View.VISIBLE);
			btnOpenChat.setText("进入聊天界面");

			//** 是我的好友，就不再显示“游客提示”标签
			viewGuestFlag.setVisibility(View.GONE);

			/**
			 * uid为000000的特殊账号不显示拉黑、删除和在线状态
			 */
			if(friendInfoForInit.getUser_uid().equals("000000")){
				// The uid "000000" is handled as a special account: its blacklist row, delete row
				// and online status are all hidden.
				llAddBlacklist.setVisibility(View.GONE);
				ll_delete_friend.setVisibility(View.GONE);
				deleteFriendBtn.setVisibility(View.GONE);
				viewStatus.setVisibility(View.GONE);
			}else {
				ll_delete_friend.setVisibility(View.VISIBLE);
				deleteFriendBtn.setVisibility(View.VISIBLE);
				viewStatus.setVisibility(View.VISIBLE);
			}
		}
		//** 显示的是陌生人的信息
		else
		{
			// A non-roster user gets no delete, remark or phone rows. The photo and voice rows are
			// also hidden, because their counts are queried only for roster members.
			ll_delete_friend.setVisibility(View.GONE);
			findViewById(R.id.fl_friend_info_form_remark).setVisibility(View.GONE);
			findViewById(R.id.line_friend_info_form_remark).setVisibility(View.GONE);
			// When the profile is the local user's own, the add-friend and blacklist rows are
			// hidden too. The chat button stays, but checkValidForTempChat rejects chatting with
			// oneself.
			if(friendInfoForInit.getUser_uid().equals(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid())){
				ll_add_friend.setVisibility(View.GONE);
				llAddBlacklist.setVisibility(View.GONE);
			}
			layoutOfPhotos.setVisibility(View.GONE);
			layoutOfPVoices.setVisibility(View.GONE);
			findViewById(R.id.fl_friend_info_form_phone).setVisibility(View.GONE);//是陌生人隐藏电话号码
			findViewById(R.id.line_friend_info_form_phone).setVisibility(View.GONE);
		}
		// Viewing from a group hides the chat history entry and loads the group member list
		// through queryData. Its String result comes back into refreshToView to decide on the
		// removal row.
		if (initiator == 1) {
            fl_query_chathistory.setVisibility(View.GONE);
            loadData();
        }

		// Title, profile text, cached avatar at 197x197 and the photo preview task are all set up
		// from the Intent entity, without waiting for any server data.
		this.setTitle(R.string.sns_friend_info_form_title);
		setLoadDataOnCreate(false);

		// 显示"TA的信息"
		refreshToView(friendInfoForInit);
		// 显示TA的头像
		new ShowUserAvatar(this, friendInfoForInit.getUser_uid(), viewAvadar, true, 197, 197)
		{
		}.showCahedAvatar();

		// 异步查询并显示照片缩略图预览信息
		new PreviewPhotosAsyncTask(this).execute();
	}

	@Override
	protected void initListeners()
	{
		// “添加好友”按钮
		btnAddFriend.setOnClickListener(new View.OnClickListener()
		{
			// Starts the add-friend screen for this user with request code 9.
			@Override
			public void onClick(View v)
			{
				((Activity)context).startActivityForResult(
						IntentFactory.createAddFriendIntent(context, friendInfoForInit)
						, 9);
			}
		});

		// “发起临时聊天”按钮
		btnOpenChat.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the self check is enabled here. Roster membership is tested next: members
				// get the regular chat Intent, and others get a temporary chat Intent that also
				// carries the nickname.
				if(!checkValidForTempChat(true, false))
					return;

				if(MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getRosterProvider() != null
						&& MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
				{
					startActivity(IntentFactory.createChatIntent(FriendInfoActivity.this, friendInfoForInit.getUser_uid()));
				}
				else
					startActivity(IntentFactory.createTempChatIntent(FriendInfoActivity.this, friendInfoForInit.getUser_uid(), friendInfoForInit.getNickname()));
			}
		});//发起聊天

		//查询聊天记录
		btnClickChatHistory.setOnClickListener(v -> {
            Intent intent = new Intent(FriendInfoActivity.this, ChatHistoryActivity.class);//跳转到查询聊天记录界面
            // Passes flag 0 and the whole user entity under the key "__friendInfo__" to
            // ChatHistoryActivity.
            intent.putExtra("flag", 0);//点击item的跳转添加一个参数
            intent.putExtra("__friendInfo__", friendInfoForInit);
            startActivity(intent);
        });

		// 头像
		findViewById(R.id.sns_friend_info_form_friendAdavarImageView)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Opens the avatar viewer for this uid, with null as the third argument.
						AvatarHelper.showAvatarImage(FriendInfoActivity.this, friendInfoForInit.getUser_uid(), null);
					}
				});


		// "TA的照片"
		layoutOfPhotos.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(friendInfoForInit != null)
					startActivity(IntentFactory.createPhotosViewActivityIntent(FriendInfoActivity.this
							, friendInfoForInit.getUser_uid(), false));
			}
		});

		// "TA的个人声音"
		layoutOfPVoices.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(friendInfoForInit != null)
					startActivity(IntentFactory.createPVoiceViewActivityIntent(FriendInfoActivity.this
							, friendInfoForInit.getUser_uid(), false));
			}
		});

		//** “删除好友”按钮
		deleteFriendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//删除好友
					new MaterialDialog.Builder(context)
							.title(R.string.general_delete)
							.content(MessageFormat.format($$(R.string.roster_list_delete_confirm_message), friendInfoForInit.getNickname()))
							.positiveText(R.string.general_yes)
							.negativeText(R.string.general_no)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Runs only after the user confirms in the dialog. The server
									// deletion and any follow-up happen inside DeleteFriendAsync.
									new DeleteFriendAsync(context).execute(friendInfoForInit);
								}
							})
							.show();
			}
		});

		// 添加该好友到黑名单（拉黑）
		 btnAddBlacklist.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new MaterialDialog.Builder(context)
						.title(R.string.general_blacklist)
						.content(MessageFormat.format($$(R.string.roster_list_blacklist_confirm_message), friendInfoForInit.getNickname()))
						.positiveText(R.string.general_yes)
						.negativeText(R.string.general_no)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								AddOrRemoveBlacklistAsync addOrRemoveBlacklistAsync = new AddOrRemoveBlacklistAsync(context, false);
								addOrRemoveBlacklistAsync.setSimpleCallback(new SimpleCallback() {
									@Override
									public void onSuccess(Object result) {
										// On server success the blacklist controls are hidden
										// first. The chat alarm entry for this uid is then
										// removed, and the uid is taken out of the roster.
										btnAddBlacklist.setVisibility(View.GONE);
										llAddBlacklist.setVisibility(View.GONE);
										WidgetUtils.showToast(context, result.toString(), WidgetUtils.ToastType.OK);

										int index = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getChatMessageIndex(friendInfoForInit.getUser_uid());
										MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
												.removeAlarm(context, index, true, true, true);

										RosterProvider rosterProvider = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
										if (rosterProvider != null) {
											int in = rosterProvider.getIndex(friendInfoForInit.getUser_uid());
											// An index of -1 means the uid is not in the roster,
											// so nothing is closed. The chat screen and this
											// activity are finished only when the roster removal
											// reports success.
											if (in != -1 && rosterProvider.remove(in)) {
												//关闭当前聊天界面
												AppManager.getAppManager().finishActivity(ChatActivity_Recycleview.class);
												((Activity)context).finish();
											}
										}
									}
									@Override
									public void onFailed(int errorCode, String errorMessage){
										// Server-side failure only shows the returned message; the
										// roster and the alarms stay untouched.
										WidgetUtils.showToast(context, errorMessage, WidgetUtils.ToastType.OK);
									}
									@Override
									public void onException(Throwable e) {
									}
								});
								// The uid and "1" are the task parameters. The local clean-up runs
								// in the success callback above, never before the server answers.
								addOrRemoveBlacklistAsync.execute(friendInfoForInit.getUser_uid(), "1");
							}
						})
						.show();
			}
		});

		removeFromGroupBtn.setOnClickListener(v -> {
            // Always a list with one entry, built from the viewed user and gid, so the size check
            // passes whenever the method returns.
            ArrayList<ArrayList> selectedItems = getSelectedItemsSimple();
            if(selectedItems != null && selectedItems.size() > 0){
                // The nested list is the second execute parameter because
                // OperationsAsyncTask.doInBackground reads objects[1] and sends it as the members
                // to remove.
                new OperationsAsyncTask().execute(1, selectedItems);
            }
        });
	}

	/**
	 * Wraps the viewed user in the nested-list shape passed to submitDeleteOrQuitGroupToServer:
	 * one inner list holding the group id, uid and nickname, in that order.
	 */
	private ArrayList<ArrayList> getSelectedItemsSimple(){
        MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        ArrayList<ArrayList> vos = new ArrayList<>();
        ArrayList list = new ArrayList();
        list.add(gid);
        list.add(friendInfoForInit.getUser_uid());
        list.add(friendInfoForInit.getNickname());
        vos.add(list);
        return vos;
    }

	/**
	 * 检查当前用户和查看的用户信息是否符合临时聊天的条件：
	 * 1、显示的不是自己，代表符合规则可以临时聊天；
	 * 2、显示的用户不是自己的好友，代表符合规则可以临时聊天；
	 *
	 * @param excludeMySelf {@code true}表示用户信息不可以是自己，否则不能进行临时聊天；
	 *                          {@code false}表示不做此项检查；
	 * @param excludeMyFriend {@code true}表示用户信息不可以是自己的好友，否则不能进行临时聊天；
	 *                          {@code false}表示不做此项检查；
	 */
	private boolean checkValidForTempChat(boolean excludeMySelf, boolean excludeMyFriend)
	{
		// The self check runs before the roster check, so a user who is both oneself and in the
		// roster gets the self warning. Self is matched by comparing uids with the local user
		// info.
		if(excludeMySelf
				&& friendInfoForInit.getUser_uid().equals(
						MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid()))
		{
			// 聊天对象不能是自己
			WidgetUtils.showToastLong(this, getString(R.string.sns_friend_info_form_tempchat_self_tip)
					, WidgetUtils.ToastType.WARN);
			return false;
		}
		else if(excludeMyFriend
				&& MyApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
		{
			// 聊天对象不能是自己的好友
			WidgetUtils.showToastLong(this, MessageFormat.format($$(R.string.sns_friend_info_form_tempchat_hasadd_tip), friendInfoForInit.getNickname())
					, WidgetUtils.ToastType.WARN);
			return false;
		}
		else
			return true;
	}

	@Override
	protected DataFromServer queryData(String... fromComponents)
	{
		// 从群中查看时查询群成员列表
		if (initiator == 1) {
		    return HttpRestHelper.submitGetGroupMembersListFromServer(gid);
        }

		// Initiators other than 1 have nothing to fetch from the server.
		return null;
	}

	@SuppressLint("StaticFieldLeak")
	@Override
	protected void refreshToView(Object dataToView)
	{
		// Two kinds of input arrive here: the UserElementEntity passed directly from initViews,
		// and the group member JSON string produced by queryData when the initiator is 1.
		if (dataToView instanceof UserElementEntity)
		{
			final UserElementEntity friendInfo = (UserElementEntity)dataToView;

            viewNickname.setText(friendInfo.getNickname());
			// The remark is the value kept by setEx12/getEx12, and the remark dialog below writes
			// it back to the same field.
			tvRemarkName.setText(friendInfo.getEx12());
			// An area without '#' is shown as is. Otherwise the part before the first '#' is
			// dropped and any remaining '#' become spaces: "A#B#C" gives "B C", "A#B" gives "B",
			// and an empty area shows "-".
			if (TextUtils.isEmpty(friendInfo.getUserArea())) {
				tvArea.setText("-");
			} else {
				if (friendInfo.getUserArea().contains("#")) {
					String area = friendInfo.getUserArea().substring(friendInfo.getUserArea().indexOf("#") + 1);
					if (area.contains("#")) {
						area = area.replace("#", " ");
						tvArea.setText(area);
					} else {
						tvArea.setText(area);
					}
				} else {
					tvArea.setText(friendInfo.getUserArea());
				}
			}
			String phoneStr = friendInfo.getUser_phone();
			// Numbers of five characters or fewer are shown unmasked, and so are lengths of 12 or
			// more. Examples: "123456" becomes "1**456", "1234567" becomes "12**567", "12345678"
			// becomes "12***678", and 11 digits "13812345678" becomes "138****5678".
			if (!TextUtils.isEmpty(phoneStr) && phoneStr.length() > 5) {
				String suffix = phoneStr.substring(phoneStr.length() - 3);
				switch (phoneStr.length()) {
					case 6:
					case 7:
						phoneStr = phoneStr.substring(0, phoneStr.length() - 5) + "**" + suffix;
						break;
					case 11:
						phoneStr = phoneStr.substring(0, 3) + "****" + phoneStr.substring(phoneStr.length() - 4);
						break;
					case 8:
					case 9:
					case 10:
						phoneStr = phoneStr.substring(0, phoneStr.length() - 6) + "***" + suffix;
						break;
				}
			}

			// The area code and the possibly masked number are joined with one space.
			tvPhone.setText(String.format("%s %s", friendInfo.getPhone_area(), phoneStr));
            viewUid.setText(friendInfo.getUser_uid());
            viewRegisterTime.setText(friendInfo.getRegister_time());
            // An empty login time shows "从未登陆" ("never logged in"); otherwise the timestamp is
            // converted by getLatestLoginTimeStr.
            viewLatestLoginTime.setText(CommonUtils.isStringEmpty(friendInfo.getLatest_login_time())?
                    "从未登陆":getLatestLoginTimeStr(friendInfo.getLatest_login_time()));

			viewStatus.setText(friendInfo.isOnline()?$$(R.string.sns_friend_list_form_item_status_online):$$(R.string.sns_friend_list_form_item_status_offline));
			viewStatus.setTextColor(friendInfo.isOnline()?
					FriendInfoActivity.this.getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_online)
					:FriendInfoActivity.this.getResources().getColor(R.color.sns_friend_list_form_item_status_txt_color_offline));
			// A blank whatsUp leaves the view's previous text in place, while a blank description
			// falls back to "-".
			if(!CommonUtils.isStringEmpty(friendInfo.getWhatsUp(), true))
				viewWhatsup.setText(friendInfo.getWhatsUp());
			if(!CommonUtils.isStringEmpty(friendInfo.getUserDesc(), true))
				viewOtherCaption.setText(friendInfo.getUserDesc());
			else
				viewOtherCaption.setText("-");

			int tmpIcon = friendInfo.isMan()?R.drawable.sns_friend_list_form_item_male_img:R.drawable.sns_friend_list_form_item_female_img;
			Drawable genderDrawable = FriendInfoActivity.this.getResources().getDrawable(tmpIcon);
			// setCompoundDrawables draws nothing without bounds, so the gender icon is sized to
			// its intrinsic minimum first.
			genderDrawable.setBounds(0, 0, genderDrawable.getMinimumWidth(), genderDrawable.getMinimumHeight());
			viewStatus.setCompoundDrawables(null, null, genderDrawable, null);//对TA进行备注
			// The listener is installed again on every entity refresh and captures that entity, so
			// edits always apply to the most recently shown friendInfo.
			btnRemarkName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new MaterialDialog.Builder(FriendInfoActivity.this)
							.title(R.string.general_charge_remark_name)
							.inputType(InputType.TYPE_CLASS_TEXT)
							.inputRange(0, 10)
							.input($$(R.string.user_info_charge_remark_name_hint),  friendInfo.getEx12(), new MaterialDialog.InputCallback() {
								@Override
								public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
								}
							})
							.positiveText(R.string.general_ok)
							.negativeText(R.string.general_no)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									EditText editText = dialog.getInputEditText();
									if (editText == null) {
										return;
									}
									String remark = editText.getText().toString().trim();
									if (remark.length() < 1) {
										WidgetUtils.showToast(context, "备注名字不能为空", WidgetUtils.ToastType.WARN);
										return;
									}
									// A remark equal to the nickname is silently ignored.
									// Otherwise the entity's remark is set before the request
									// runs, so the in-memory entity keeps the new value even if
									// the server call fails.
									if(!TextUtils.equals(friendInfo.getNickname(), remark)){
										friendInfo.setEx12(remark);
										RechargeFriendRemarkAsync chargeRemarkNameAsync = new RechargeFriendRemarkAsync(FriendInfoActivity.this, true);
										chargeRemarkNameAsync.setSimpleCallback(new SimpleCallback() {
											@Override
											public void onSuccess(Object result) {
												tvRemarkName.setText(friendInfo.getEx12());
												RosterProvider rosterProvider = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
												if (rosterProvider != null) {
													// On success the new remark is copied into every
													// matching roster entry, the chat alarm entry, the
													// group message database and the in-memory group
													// member names, so every list shows the same name.
													for (UserElementEntity obj : rosterProvider.getRosterData(context, false).getDataList()) {
														if(friendInfo.getUser_uid().equals(obj.getUser_uid())){
															obj.setEx12(friendInfo.getEx12());
														}
													}
												}
												MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().updateChatMessageAlarmRemark(friendInfo);
												WidgetUtils.showToast(context, $$(R.string.rechange_success), WidgetUtils.ToastType.OK);
												((GroupsMessagesProvider)MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()).updateMemberNameToSqlite(context, null, friendInfo.getUser_uid(), friendInfo.getEx12());
												MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().updateMemberNickName(friendInfo.getUser_uid(), friendInfo.getEx12());
												//修改备注名字,将结果返回到上一个界面
												Intent intent = new Intent();
												intent.putExtra("nick_remark", FriendInfoActivity.this.tvRemarkName.getText().toString());
												// -1 is Activity.RESULT_OK. The caller receives the
												// displayed remark under "nick_remark".
												setResult(-1, intent);
											}
											@Override
											public void onFailed(int errorCode, String errorMessage) {
												WidgetUtils.showToast(context, errorMessage, WidgetUtils.ToastType.WARN);
											}
											@Override
											public void onException(Throwable e) {}
										});
										chargeRemarkNameAsync.execute(friendInfo);
									}
								}
							})
							.show();
				}
			});
		}
		else
		{
		    if (initiator == 1) {
                if (dataToView != null) {
                    boolean isContains = false;
                    // The member list is parsed from the raw JSON string, and the loop stops at
                    // the first member whose uid matches the viewed user.
                    for (GroupMemberEntity member : HttpRestHelper.parseGetGroupMembersListFromServer((String) dataToView)) {
                        if (member.getUser_uid().equals(friendInfoForInit.getUser_uid())) {
                            isContains = true;
                            break;
                        }
                    }

                    GroupEntity group = MyApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
                    boolean isLeader = false;
                    if (group != null) {
                        // The removal row appears only when the user is a current member and the
                        // local user owns the group. It stays hidden when the group is not in the
                        // local GroupsProvider.
                        isLeader = GroupsProvider.isGroupOwner(group.getG_owner_user_uid());
                    }
                    if (isContains && isLeader)//群成员里有该好友且为群主
                        ll_remove_from_group.setVisibility(View.VISIBLE);
                    else
                        ll_remove_from_group.setVisibility(View.GONE);
                }
            }else {
                // Any other data while the initiator is not 1 is logged and shown in a warning
                // toast.
                Log.w(TAG, "dateToView="+dataToView);
                WidgetUtils.showToast(this, "dateToView="+dataToView, WidgetUtils.ToastType.WARN);
            }
		}

        // Without an initial entity an error dialog asks the user to restart the app, and no count
        // query is started.
        if(friendInfoForInit == null){
            new MaterialDialog.Builder(this)
                .title(R.string.general_tip)
                .content("APP出现了未知异常，请退出后再重新启动应用！")
                .positiveText(R.string.general_ok)
                .show();
            return;
        }
		//** 是自己的好友时要看看他的发布照片和音频的信息
        if(friendInfoForInit != null
                && MyApplication.getInstance(this).getIMClientManager().getRosterProvider() != null
                && MyApplication.getInstance(this).getIMClientManager().getRosterProvider().isUserInRoster(friendInfoForInit.getUser_uid()))
        {
            // 异步查询并显示照片和个人声音的发布数量
            new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, friendInfoForInit.getUser_uid())
            {
                // Each call to refreshToView for a roster member starts this count query again, so
                // the group case, which refreshes twice, runs it twice.
                @Override
                protected void onPostExecute_findPhotoCount(int photoCount)
                {
                    // A zero count hides only the number. The row keeps whatever visibility it
                    // already had, which for roster members comes from the layout.
                    if(photoCount > 0)
                    {
                        layoutOfPhotos.setVisibility(View.VISIBLE);
                        viewPhotosCount.setVisibility(View.VISIBLE);
                        viewPhotosCount.setText(String.valueOf(photoCount));
                    }
                    else
                        viewPhotosCount.setVisibility(View.GONE);
                }
                @Override
                protected void onPostExecute_findPVoiceCount(int pVoiceCount)
                {
                    if(pVoiceCount > 0)
                    {
                        layoutOfPVoices.setVisibility(View.VISIBLE);
                        viewPVoicesCount.setVisibility(View.VISIBLE);
                        viewPVoicesCount.setText(String.valueOf(pVoiceCount));
                    }
                    else
                        viewPVoicesCount.setVisibility(View.GONE);
                }
            }.execute();
        }

	}

	/**
	 * Converts the server timestamp to the default time zone and formats it as "yyyy-MM-dd HH:mm".
	 */
	private static String getLatestLoginTimeStr(String latest_login_time) {
		String result  = OfflineMsgDTO.convertTimstampToDefaultTimeZone(latest_login_time, "yyyy-MM-dd HH:mm");
		return result;
	}

	/**
	 * 将指定的用户加为好友的对话框（含加为好友时和对方说的验证语）。
	 */
	public static void sendAddFriendRequestWidthDialog(final Activity _context, final String willBeAddedFriendUserUid, final String willBeAddedFriendNickName, final int tips4MaxFriendDefault)
	{
		// 弹出一个对话框，让用户输入验证语并确认发送
		new SendFriendRequestUIWrapper(_context, willBeAddedFriendNickName)
		{
			@Override
			protected void sendRequest(String sayHello)
			{
				// Forwards the greeting typed in the dialog, together with the captured uid,
				// nickname and limit.
				sendAddFriendRequest(_context, willBeAddedFriendUserUid, willBeAddedFriendNickName, tips4MaxFriendDefault, sayHello);
			}
		}.show();
	}

	public static void sendAddFriendRequest(final Activity _context, final String willBeAddedFriendUserUid, String nickNameOfFriend, int tips4MaxFriendDefault, String saySomethingToHim)
	{
		// Checks run in order: null uid, self, already in the roster, then the friend limit. A
		// limit of zero or less disables the last check; with a limit of 200 and 200 roster
		// entries the limit dialog appears and nothing is sent.
		if(willBeAddedFriendUserUid == null)
			return;

		if(willBeAddedFriendUserUid.equals(MyApplication.getInstance(_context).getIMClientManager().getLocalUserInfo().getUser_uid()))
		{
			// 不允许添加自己
			WidgetUtils.showToastLong(_context, _context.getString(R.string.sns_friend_info_form_add_self_tip), WidgetUtils.ToastType.WARN);
			return;
		}

		// 检查是否有重复添加
		if(MyApplication.getInstance(_context).getIMClientManager().getRosterProvider().isUserInRoster(willBeAddedFriendUserUid))
		{
			// 请自重，不要重复添加
			WidgetUtils.showToastLong(_context
					, MessageFormat.format(_context.getString(R.string.sns_friend_info_form_has_friend_tip), nickNameOfFriend)
					, WidgetUtils.ToastType.WARN);
			return;
		}

		// 根据最大好友数，来决定是否可继续添加好友
		if(tips4MaxFriendDefault > 0 && MyApplication.getInstance(_context).getIMClientManager().getRosterProvider().size() >= tips4MaxFriendDefault)
		{
			// 已达到最大好友数时的处理
			new MaterialDialog.Builder(_context)
					.title(MessageFormat.format(_context.getString(R.string.sns_friend_info_form_info_more_than_one_hint_title), tips4MaxFriendDefault))
					.content(MessageFormat.format(_context.getString(R.string.sns_friend_info_form_info_more_than_one_hint_msg), tips4MaxFriendDefault))
					.positiveText(R.string.general_ok)
					.show();
		}
		else
		{
			// 符合所有前置条件后，异步发送加好友请求
			new AsyncTask<Object, Integer, Integer>()
			{
				@Override
				protected Integer doInBackground(Object... params)
				{
					// The network send runs on the background thread; only onPostExecute touches
					// the UI.
					return MessageHelper.sendAddFriendRequestToServerMessage(_context, willBeAddedFriendUserUid, saySomethingToHim);
				}

				@Override
				protected void onPostExecute(Integer result)
				{
					// Only result 0 counts as success: it shows the success toast and finishes the
					// calling activity. Any other code shows the failure toast and leaves the
					// activity open.
					if(result == 0)
					{
						// 请求发送成功后关闭当前界面
						ToolKits.showCommonTosat(_context, true, R.string.sns_friend_info_form_request_success, 0);
						_context.finish();
					}
					else
						ToolKits.showCommonTosat(_context, false, R.string.sns_friend_info_form_request_fialure, 0);
				}
			}.execute();

		}
	}

	/**
	 * 加为好友时对方的验证消息输入UI封装类。
	 */
	private abstract static class SendFriendRequestUIWrapper
	{
		/**
		 * Activity used to inflate the layout, build the dialog and load the strings.
		 */
		private Activity activity = null;

		private View layout = null;
		private TextView editSaySomething = null;

		private String nickNameOfFriend = null;

		/**
		 * The layout is inflated in the constructor, so show can be called right after
		 * construction, as sendAddFriendRequestWidthDialog does.
		 */
		public SendFriendRequestUIWrapper(Activity _activity, String nickNameOfFriend)
		{
			this.activity = _activity;
			this.nickNameOfFriend = nickNameOfFriend;
			initViews();
		}

		private void initViews()
		{
			// The container found in the activity is passed as the inflate root. Child views are
			// then looked up through the returned layout.
			layout = this.activity.getLayoutInflater().inflate(R.layout.sns_friend_request_send_form, (LinearLayout)this.activity.findViewById(R.id.sns_friend_request_send_form_LL));
			editSaySomething = ((TextView)layout.findViewById(R.id.sns_friend_request_send_form_editSaySomthing));
			editSaySomething.setHint(MessageFormat.format(activity.getString(R.string.sns_friend_request_send_form_request_saysomething_hint), nickNameOfFriend));
			// 添加EditText 输入字数提示
			tv_enter_hint = (TextView) layout.findViewById(R.id.tv_enter_hint);
			// The character-count hint is formatted with 12.
			tv_enter_hint.setText(String.format(activity.getString(R.string.enter_size_hint), 12));

		}

		/** EditText 输入字数提示 */
		private TextView tv_enter_hint;

		/**
		 * 弹出对话框，确认后调用 {@link #sendRequest(String)} 发送加好友请求。
		 */
		public void show()
		{
			// The dialog embeds the inflated layout. Only the positive button forwards the text to
			// sendRequest; cancelling sends nothing.
			new MaterialDialog.Builder(activity)
					.title(R.string.sns_friend_request_send_form_title)
					.customView(layout, false)
					.positiveText(R.string.sns_friend_request_send_form_submit_btn_txt)
					.negativeText(R.string.general_cancel)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							// String.valueOf turns the editor's text into a String, and an empty
							// greeting is passed on unchanged.
							String saysth = String.valueOf(editSaySomething.getText());
							sendRequest(saysth);
						}
					})
					.show();

		}

		/**
		 * 最终的确定操作实现。
		 */
		protected abstract void sendRequest(String saySomethingToHim);
	}

	/**
	 * 异步加载好友最近发布的照片预览信息并在 FriendInfoActivity中进行显示。
	 *
	 */
	@SuppressLint("StaticFieldLeak")
	public class PreviewPhotosAsyncTask extends AsyncTask<Object, Integer, DataFromServer>
	{
		/** 本AsyncTask所属的Activity对象 */
		private Context parentActivity = null;
		/** 异步加载小图片专用类 */
		private AsyncBitmapLoader asyncLoader = null;

		/**
		 * The context supplies both the local thumbnail directory and the download URLs.
		 */
		public PreviewPhotosAsyncTask(Context parentActivity)
		{
			this.parentActivity = parentActivity;
			// Thumbnails are cached in the same directory that UploadPhotoHelper uses for sent
			// photos.
			this.asyncLoader = new AsyncBitmapLoader(UploadPhotoHelper.getSendPhotoSavedDirHasSlash(parentActivity), 1024);
		}

		@Override
		protected DataFromServer doInBackground(Object... params)
		{
			// Reads friendInfoForInit from the enclosing activity, which is possible because this
			// is a non-static inner class.
			return HttpRestHelper.queryPhotosPreviewListFromServer(friendInfoForInit.getUser_uid());
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(DataFromServer dfs)
		{
			if(dfs != null && dfs.isSuccess())
			{
				try
				{
					String roomListJSON = (String)dfs.getReturnValue();
					// The response is a JSON array of arrays. The first element of each inner
					// array is a photo file name, and the other elements are not read here.
					Vector<Vector> vectors = new Gson().fromJson(roomListJSON, new TypeToken<Vector<Vector>>(){}.getType());
					
					if(vectors.size() > 0)
					{
						int index = 0;
						ViewGroup previewLL = (ViewGroup)findViewById(R.id.sns_friend_list_form_item_photos_previewLL);
						// Four preview slots are filled in order, one per returned photo, and the
						// preview row becomes visible once at least one photo came back.
						ImageView[] imageViews = new ImageView[]{
								(ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview1View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview2View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview3View)
								, (ImageView)findViewById(R.id.sns_friend_list_form_item_photos_preview4View)
						};
						previewLL.setVisibility(View.VISIBLE);
						
						for(Vector v : vectors)
						{
							// 照片文件名
							String tmpImageName = (String) v.get(0);
							final ImageView preview = imageViews[index++];
							preview.setVisibility(View.VISIBLE);
							
							// Thumbnails use the name prefixed with "th_" and are requested at
							// 100x100. The callback sets the image when loading ends later, or the
							// default image on failure.
							final Bitmap bmPersonal = asyncLoader.loadBitmap(preview
									, UploadPhotoHelper.getPhotoDownloadURL(parentActivity, "th_"+tmpImageName)
									, "th_"+tmpImageName
									, new AsyncBitmapLoader.ImageCallBack()
							{
								@Override
								public void imageLoad(ImageView imageView
										, Bitmap bitmap)
								{
									imageView.setImageBitmap(bitmap);
								}
	
								@Override
								public void imageLoadFaild(ImageView imageView)
								{
									imageView.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
								}
	
							}, 100, 100);
							
							// 未立即得到图片时先显示默认图
							if(bmPersonal == null)
								preview.setImageResource(R.drawable.common_default_img_no_border_50dp_3x);
							else
								preview.setImageBitmap(bmPersonal);
						}
					}
				}
				catch (Exception e)
				{
					// Parse errors and view errors are logged, and the preview area is left as far
					// as it got.
					Log.w(PreviewPhotosAsyncTask.class.getSimpleName(), e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Removes the viewed user from group gid on the server, showing the base task's progress UI,
	 * and on success records a system message and closes the screen.
	 */
	private class OperationsAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>{

	    /**
	     * The local user is read once, when the task is constructed.
	     */
	    private UserElementEntity localUser = MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getLocalUserInfo();

        OperationsAsyncTask() {
            // The base DataLoadingAsyncTask shows this "submitting" text while the request runs.
            super(FriendInfoActivity.this, $$(R.string.general_submitting));
        }

        @Override
        protected void onPostExecuteImpl(Object result) {
            // Only a result exactly equal to the string "1" counts as success.
            boolean updateSucess = "1".equals(result);
            String msg = updateSucess?$$(R.string.user_info_update_success):$$(R.string.general_faild);
            Log.e(TAG, "进onPostExecuteImpl里了，updateSucess="+updateSucess+"， result="+result);
            if(updateSucess) {
                GroupEntity group = MyApplication.getInstance(FriendInfoActivity.this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(gid);
                // The success path needs the group in the local GroupsProvider. It adds the system
                // line "你将…移出了本群" ("you removed … from this group") to the group chat, shows a
                // toast and finishes. With no local group nothing is shown and the screen stays
                // open.
                if (group != null) {
                    String systemInfo = "你将" + friendInfoForInit.getNickname() + "移出了本群";
                    GChatDataHelper.addSystemInfoData(context, gid, group.getG_name(), systemInfo, 0L, false, false);
                    WidgetUtils.showToast(context, msg);
                    FriendInfoActivity.this.finish();
                }
            }
        }

        @Override
        protected DataFromServer doInBackground(Object... objects) {
            if (localUser != null) {
                // Sends the local user's uid and nickname, the group id and the nested member
                // list; with no local user no request is made and null is returned.
                return HttpRestHelper.submitDeleteOrQuitGroupToServer(localUser.getUser_uid(), localUser.getNickname(), gid, (ArrayList) objects[1]);
            }
            return null;
        }
    }
}
