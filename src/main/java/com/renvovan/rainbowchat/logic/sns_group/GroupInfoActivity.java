/*
 * Shows one group's details and runs the group actions. groupInfoForInit is the single state
 * object: it is read from the intent, edited in place by dialogs, by returns from the member
 * screen and by finished submits, and redrawn by refreshGroupInfo, which also toggles the
 * owner-only controls from isOwner. Rename, nickname change, quit and dismiss all go through
 * BaseDataEditAsyncTask. When the server replies "1", the task mirrors the change into the cached
 * group in GroupsProvider. For quit and dismiss it instead removes the group there and finishes
 * with a result code.
 */
package com.renvovan.rainbowchat.logic.sns_group;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GChatDataHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

/**
 * 群信息界面（由群聊界面经 {@link com.renvovan.rainbowchat.network.http.async.QueryGroupInfo} 查询到最新群信息后打开）。
 * <p>
 * 显示群名称、群id、群主、成员数、“我”在本群的昵称、创建时间，并提供：查看（群主可管理）群成员、邀请入群、
 * 转让群主（群主）、修改群名称（群主）、修改我的群昵称、群二维码名片、退出群（非群主）或解散群（群主）。
 * <p>
 * 退出群时以结果码 {@link #RESULT_CODE_QUIT_GROUP}、解散群时以 {@link #RESULT_CODE_DISMISS_GROUP} 返回，
 * 群聊界面收到后随之关闭。
 */
public class GroupInfoActivity extends DataLoadableActivity implements View.OnClickListener
{
	/** 返回结果码：已退出本群 */
	public final static int RESULT_CODE_QUIT_GROUP = 901;
	/** 返回结果码：已解散本群 */
	public final static int RESULT_CODE_DISMISS_GROUP = 902;

	/** 打开群成员界面的请求码：查看/管理群成员 */
	private final static int REQUEST_CODE_VIEW_MEMBERS = 1;
	/** 打开群成员界面的请求码：邀请入群 */
	private final static int REQUEST_CODE_INVITE_MEMBERS = 2;
	/** 打开群成员界面的请求码：转让群主 */
	private final static int REQUEST_CODE_TRANSFER = 3;

	/** 从Intent传入（并随操作更新）的群信息 */
	GroupEntity groupInfoForInit = null;

	/**
	 * Filled by refreshGroupInfo, which also sets the visibility of the transfer row and the two
	 * end buttons from owner status.
	 */
	private TextView viewName = null;
	private TextView viewGid = null;
	private TextView viewOwner = null;
	private TextView viewMemberCount = null;
	private TextView viewMyNickname = null;
	private TextView viewCreateTime = null;
	private View layoutTransfer = null;
	private Button btnQuit = null;
	private Button btnDismiss = null;

	/** 修改群昵称前的昵称（取消或提交失败时恢复） */
	private String nicknameBeforeEdit = null;

	@Override
	protected void initDataFromIntent()
	{
		ArrayList<Object> intentDatas = IntentFactory.parseGroupInfoIntent(getIntent());
		// The first parsed intent item is the group entity; the cast depends on that order.
		groupInfoForInit = (GroupEntity) intentDatas.get(0);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_group_info_titleBar;
		setContentView(R.layout.screens_group_info);
		setTitle(R.string.screens_group_info_title);

		viewName = (TextView) findViewById(R.id.screens_group_info_nameView);
		viewGid = (TextView) findViewById(R.id.screens_group_info_gidView);
		viewOwner = (TextView) findViewById(R.id.screens_group_info_ownerView);
		viewMemberCount = (TextView) findViewById(R.id.screens_group_info_memberCountView);
		viewMyNickname = (TextView) findViewById(R.id.screens_group_info_myNicknameView);
		viewCreateTime = (TextView) findViewById(R.id.screens_group_info_createTimeView);
		layoutTransfer = findViewById(R.id.screens_group_info_transferLL);
		btnQuit = (Button) findViewById(R.id.screens_group_info_quitBtn);
		btnDismiss = (Button) findViewById(R.id.screens_group_info_dismissBtn);
	}

	@Override
	protected void initListeners()
	{
		findViewById(R.id.screens_group_info_nameLL).setOnClickListener(this);
		findViewById(R.id.screens_group_info_membersLL).setOnClickListener(this);
		findViewById(R.id.screens_group_info_inviteLL).setOnClickListener(this);
		findViewById(R.id.screens_group_info_myNicknameLL).setOnClickListener(this);
		findViewById(R.id.screens_group_info_qrcodeLL).setOnClickListener(this);
		layoutTransfer.setOnClickListener(this);
		btnQuit.setOnClickListener(this);
		btnDismiss.setOnClickListener(this);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// 群信息已由打开者查询好，不需要再加载
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		// queryData loads nothing, so this display hook only redraws from groupInfoForInit.
		refreshGroupInfo();
	}

	/**
	 * 是否为群主。
	 */
	private boolean isOwner()
	{
		// Checked against the stored owner uid on each call, so an updated owner takes effect at
		// the next refresh.
		return GroupsProvider.isGroupOwner(groupInfoForInit.getG_owner_user_uid());
	}

	/**
	 * 把群信息显示到界面上。
	 */
	private void refreshGroupInfo()
	{
		boolean owner = isOwner();
		viewName.setText(groupInfoForInit.getG_name());
		viewGid.setText(groupInfoForInit.getG_id());
		viewOwner.setText(groupInfoForInit.getG_owner_name());
		viewMemberCount.setText(getString(R.string.screens_group_info_member_count, groupInfoForInit.getG_member_count()));
		// The nickname shown comes from GroupsProvider given the stored value, not from the raw
		// field.
		viewMyNickname.setText(GroupsProvider.getMyNickNameInGroup(this, groupInfoForInit.getNickname_ingroup()));
		viewCreateTime.setText(groupInfoForInit.getCreate_time());
		// The owner sees transfer and dismiss, and everyone else sees only quit, so quit and
		// dismiss never show together.
		layoutTransfer.setVisibility(owner ? View.VISIBLE : View.GONE);
		btnQuit.setVisibility(owner ? View.GONE : View.VISIBLE);
		btnDismiss.setVisibility(owner ? View.VISIBLE : View.GONE);
	}

	/**
	 * 用本地群列表中的最新信息（群成员界面的操作会直接更新它）更新本界面的群信息。
	 */
	private void syncFromGroupsProvider()
	{
		// Looks the group up by id in the shared local list; if there is no match, the current
		// info is left as it was.
		GroupEntity ge = MyApplication.getInstance(this).getIMClientManager().getGroupsProvider()
				.getGroupInfoByGid(groupInfoForInit.getG_id());
		if(ge != null)
			groupInfoForInit.update(ge);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled child screen changes nothing and skips the redraw.
		if(resultCode != RESULT_OK)
			return;

		if(requestCode == REQUEST_CODE_TRANSFER && data != null)
		{
			// The transfer screen returns the updated group under this key; refreshGroupInfo below
			// re-checks ownership from the new owner uid.
			GroupEntity ge = (GroupEntity) data.getSerializableExtra("__updatedGroupInfo__");
			if(ge != null)
				groupInfoForInit.update(ge);
		}
		else if(requestCode == REQUEST_CODE_VIEW_MEMBERS || requestCode == REQUEST_CODE_INVITE_MEMBERS)
		{
			// The member and invite screens work on the shared group list, so values are copied
			// from there first. A returned member count, when present, then overrides the count.
			syncFromGroupsProvider();
			if(data != null && data.getStringExtra("__currentGroupMemberCount__") != null)
				groupInfoForInit.setG_member_count(data.getStringExtra("__currentGroupMemberCount__"));
		}
		refreshGroupInfo();
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		String gid = groupInfoForInit.getG_id();
		if(id == R.id.screens_group_info_membersLL)
		{
			// The mode, the gid and this user's owner flag are passed on to the member screen.
			startActivityForResult(IntentFactory.createGroupMemberActivityIntent(this
					, GroupMemberActivity.USED_FOR_VIEW_OR_MANAGER_MEMBERS, gid, isOwner()), REQUEST_CODE_VIEW_MEMBERS);
		}
		else if(id == R.id.screens_group_info_inviteLL)
		{
			startActivityForResult(IntentFactory.createGroupMemberActivityIntent(this
					, GroupMemberActivity.USED_FOR_INVITE_MEMBERS, gid, isOwner()), REQUEST_CODE_INVITE_MEMBERS);
		}
		else if(id == R.id.screens_group_info_transferLL)
		{
			// The transfer row is visible only to the owner, so the owner flag is passed as true.
			startActivityForResult(IntentFactory.createGroupMemberActivityIntent(this
					, GroupMemberActivity.USED_FOR_TRANSFER, gid, true), REQUEST_CODE_TRANSFER);
		}
		else if(id == R.id.screens_group_info_qrcodeLL)
		{
			// The QR card screen receives the current group entity, including any edits made on
			// this screen.
			Intent intent = new Intent(this, GroupQRCodeActivity.class);
			intent.putExtra(IntentFactory.EXTRA_GROUP_INFO, groupInfoForInit);
			startActivity(intent);
		}
		else if(id == R.id.screens_group_info_nameLL)
		{
			// The name row can be tapped by everyone, so non-owners are stopped here with a
			// warning.
			if(isOwner())
				showRenameDialog();
			else
				WidgetUtils.showToast(this, getString(R.string.screens_group_info_rename_only_owner), WidgetUtils.ToastType.WARN);
		}
		else if(id == R.id.screens_group_info_myNicknameLL)
			showMyNicknameDialog();
		else if(id == R.id.screens_group_info_quitBtn)
			showConfirmDialog(R.string.screens_group_info_quit_confirm, BaseDataEditAsyncTask.ACTION_QUIT_GROUP);
		else if(id == R.id.screens_group_info_dismissBtn)
			showConfirmDialog(R.string.screens_group_info_dismiss_confirm, BaseDataEditAsyncTask.ACTION_DISMISS_GROUP);
	}

	private UserElementEntity getLocalUser()
	{
		// May be null; every caller checks for null before it submits anything.
		return MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
	}

	private String getMyNickNameInGroup()
	{
		return GroupsProvider.getMyNickNameInGroup(this, groupInfoForInit.getNickname_ingroup());
	}

	/**
	 * 修改群名称（群主）。
	 */
	private void showRenameDialog()
	{
		// The input allows 1 to 20 characters and no empty value. The callback still trims the
		// text and drops a blank or unchanged name, so "  abc " against the name "abc" sends
		// nothing.
		new MaterialDialog.Builder(this)
				.title(R.string.screens_group_info_rename_title)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.inputRange(1, 20)
				.input(getString(R.string.screens_group_info_rename_hint), groupInfoForInit.getG_name(), false
						, new MaterialDialog.InputCallback()
				{
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
					{
						String newName = input.toString().trim();
						UserElementEntity localUser = getLocalUser();
						// Without a local user there is no uid to submit with, so nothing is sent.
						if(localUser == null || TextUtils.isEmpty(newName) || newName.equals(groupInfoForInit.getG_name()))
							return;
						// The order matches doInBackground: action, uid, my group nickname, gid,
						// new name.
						new BaseDataEditAsyncTask().execute(BaseDataEditAsyncTask.ACTION_RENAME_GROUP
								, localUser.getUser_uid(), getMyNickNameInGroup(), groupInfoForInit.getG_id(), newName);
					}
				})
				.positiveText(R.string.general_ok)
				.negativeText(R.string.general_cancel)
				.show();
	}

	/**
	 * 修改“我”在本群的昵称：输入框的内容随输入写入 groupInfoForInit，确定时由
	 * {@link MyNicknameConfirmCallback} 提交（提交失败或取消时恢复原昵称）。
	 */
	private void showMyNicknameDialog()
	{
		final UserElementEntity localUser = getLocalUser();
		if(localUser == null)
			return;
		// Saved because the input callback writes into groupInfoForInit on every change. The
		// negative button, a cancel and a failed submit all restore the nickname from here.
		nicknameBeforeEdit = groupInfoForInit.getNickname_ingroup();
		new MaterialDialog.Builder(this)
				.title(R.string.screens_group_info_my_nickname_title)
				.inputType(InputType.TYPE_CLASS_TEXT)
				.inputRange(0, 20)
				.input(getString(R.string.screens_group_info_my_nickname_hint), getMyNickNameInGroup(), true
						, new MaterialDialog.InputCallback()
				{
					@Override
					public void onInput(@NonNull MaterialDialog dialog, CharSequence input)
					{
						// Because alwaysCallInputCallback is set, this runs on each text change,
						// so the field holds the trimmed live input. The range of 0 to 20 with
						// empty allowed means an empty nickname is accepted.
						groupInfoForInit.setNickname_ingroup(input.toString().trim());
					}
				})
				.alwaysCallInputCallback()
				.positiveText(R.string.general_ok)
				.onPositive(new MyNicknameConfirmCallback(this, localUser))
				.negativeText(R.string.general_cancel)
				.onNegative(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						// The negative button and a cancel both put back the saved nickname,
						// undoing the live edits.
						groupInfoForInit.setNickname_ingroup(nicknameBeforeEdit);
					}
				})
				.cancelListener(dialog -> groupInfoForInit.setNickname_ingroup(nicknameBeforeEdit))
				.show();
	}

	/**
	 * 退出群、解散群的确认。
	 */
	private void showConfirmDialog(int contentResId, final int action)
	{
		// One confirmation serves both quit and dismiss, and action chooses which submit runs.
		new MaterialDialog.Builder(this)
				.title(R.string.general_prompt)
				.content(contentResId)
				.positiveText(R.string.general_ok)
				.negativeText(R.string.general_cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback()
				{
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
					{
						UserElementEntity localUser = getLocalUser();
						// With no local user the dialog simply closes and nothing is submitted.
						if(localUser != null)
							new BaseDataEditAsyncTask().execute(action, localUser.getUser_uid(), getMyNickNameInGroup(), groupInfoForInit.getG_id());
					}
				})
				.show();
	}

	/**
	 * 群资料修改的提交任务。
	 * <p>
	 * 参数依次为：操作（ACTION_*）、“我”的uid、“我”在本群的昵称、群id，修改群名称时还有新群名。
	 * 服务端返回 "1" 表示成功。
	 */
	@SuppressLint("StaticFieldLeak")
	class BaseDataEditAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer>
	{
		/** 修改群名称 */
		final static int ACTION_RENAME_GROUP = 1;
		/** 退出群 */
		final static int ACTION_QUIT_GROUP = 2;
		/** 解散群 */
		final static int ACTION_DISMISS_GROUP = 3;
		/** 修改“我”在本群的昵称 */
		final static int ACTION_UPDATE_MY_NICKNAME = 4;

		/**
		 * Both are stored in doInBackground so onPostExecute and onPostExecuteImpl know what was
		 * submitted; action stays 0 until then.
		 */
		private int action = 0;
		private Object[] params = null;

		BaseDataEditAsyncTask()
		{
			// Shows the submitting progress text while the task runs.
			super(GroupInfoActivity.this, GroupInfoActivity.this.$$(R.string.general_submitting));
		}

		@Override
		protected DataFromServer doInBackground(Object... paramz)
		{
			params = paramz;
			// The casts rely on the caller's order: an Integer action and then three Strings, with
			// the new name at index 4 for a rename.
			action = (Integer) paramz[0];
			String uid = (String) paramz[1];
			String nickname = (String) paramz[2];
			String gid = (String) paramz[3];
			switch(action)
			{
				case ACTION_RENAME_GROUP:
					return HttpRestHelper.submitRenameGroupToServer(uid, nickname, gid, (String) paramz[4]);
				case ACTION_QUIT_GROUP:
				{
					// 成员列表只含自己时即为退出该群，每项为 [gid, uid, nickname]
					ArrayList<String> me = new ArrayList<String>();
					me.add(gid);
					me.add(uid);
					me.add(nickname);
					ArrayList<ArrayList<String>> members = new ArrayList<ArrayList<String>>();
					members.add(me);
					return HttpRestHelper.submitDeleteOrQuitGroupToServer(uid, nickname, gid, members);
				}
				case ACTION_DISMISS_GROUP:
					return HttpRestHelper.submitDismissGroupToServer(uid, nickname, gid);
				case ACTION_UPDATE_MY_NICKNAME:
					return HttpRestHelper.submitUpdateMyNicknameInGroupToServer(uid, nickname, gid);
				default:
					// An unknown action code fails without any network call.
					return DataFromServer.createDefaultFailed();
			}
		}

		@Override
		protected void onPostExecute(DataFromServer result)
		{
			// 提交失败（含网络失败）时恢复未生效的群昵称
			if(action == ACTION_UPDATE_MY_NICKNAME && (result == null || !result.isSuccess() || !"1".equals(result.getReturnValue())))
				groupInfoForInit.setNickname_ingroup(nicknameBeforeEdit);
			// After this base handling, the redraw below runs in every case and shows either the
			// rolled-back nickname or the updated values.
			super.onPostExecute(result);
			refreshGroupInfo();
		}

		@Override
		protected void onPostExecuteImpl(Object result)
		{
			// Anything other than the string "1" counts as failure, including a null result.
			if(!"1".equals(result))
			{
				WidgetUtils.showToast(GroupInfoActivity.this, $$(R.string.general_faild), WidgetUtils.ToastType.WARN);
				return;
			}

			String gid = groupInfoForInit.getG_id();
			GroupsProvider provider = MyApplication.getInstance(GroupInfoActivity.this).getIMClientManager().getGroupsProvider();
			// The cached entry may be missing; in that case only this screen's copy is updated.
			GroupEntity ge = provider.getGroupInfoByGid(gid);
			switch(action)
			{
				case ACTION_RENAME_GROUP:
				{
					String newName = (String) params[4];
					groupInfoForInit.setG_name(newName);
					if(ge != null)
						ge.setG_name(newName);
					// Records the name change as a local system line in the group chat.
					GChatDataHelper.addSystemInfo_groupNameChangedForLocalUser(GroupInfoActivity.this, gid, newName);
					WidgetUtils.showToast(GroupInfoActivity.this, $$(R.string.user_info_update_success), WidgetUtils.ToastType.OK);
					break;
				}
				case ACTION_UPDATE_MY_NICKNAME:
					// params[2] is the nickname that was sent, so the stored value becomes exactly
					// what was submitted.
					groupInfoForInit.setNickname_ingroup((String) params[2]);
					if(ge != null)
						ge.setNickname_ingroup((String) params[2]);
					WidgetUtils.showToast(GroupInfoActivity.this, $$(R.string.user_info_update_success), WidgetUtils.ToastType.OK);
					break;
				case ACTION_QUIT_GROUP:
				case ACTION_DISMISS_GROUP:
					// Drops the group from the local list, then returns the matching result code
					// and closes the screen.
					provider.remove(gid);
					WidgetUtils.showToast(GroupInfoActivity.this
							, $$(action == ACTION_QUIT_GROUP ? R.string.screens_group_info_quit_ok : R.string.screens_group_info_dismiss_ok)
							, WidgetUtils.ToastType.OK);
					setResult(action == ACTION_QUIT_GROUP ? RESULT_CODE_QUIT_GROUP : RESULT_CODE_DISMISS_GROUP);
					finish();
					break;
			}
		}
	}
}
