/*
 * Shows pending "add friend" requests that the server kept while the user was offline. queryData
 * fetches them, and refreshToView parses the returned string into users. Each user is wrapped as a
 * type 1 AlarmMessageDto, the shared AlarmsProvider's merged request count is updated or reset,
 * and the adapter gets the new list. Tapping a type 1 row opens the request-processing screen for
 * a result. On RESULT_OK, rows for the returned uid are removed. MessagesListAdapter draws each
 * row, loads remote avatars asynchronously and switches between the empty-hint layout and the list
 * whenever its data changes.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider;
import com.renvovan.rainbowchat.logic.alarm.AlarmsProvider.AlarmMessageDto;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryOfflineBeAddFriendsReqAsync;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * “验证通知”页面UI。
 */
public class VerificationsActivity extends DataLoadableActivity
{
	// 日志对象
	private static final String TAG = "VerificationsActivity";
	
	private ListView listView = null;
	private LinearLayout llNoAlarms = null;
	private MessagesListAdapter listAdapter = null;
	
	/**
	 * Matched in onActivityResult so only results from the request-processing screen remove rows.
	 */
	public static final int REQUEST_CODE_FOR_PROCESS = 1;
	
	@Override
	protected void initViews() 
	{
		customeTitleBarResId = R.id.main_verification_reminders_list_titleBar;
		setContentView(R.layout.main_verification_reminders_list_view);
		
		llNoAlarms = (LinearLayout)this.findViewById(R.id.main_verification_reminders_list_noAlarmsLL);
		listView = (ListView)findViewById(R.id.main_verification_reminders_list_listView);
		listAdapter = new MessagesListAdapter(this);
		listView.setAdapter(listAdapter);
		
		this.setTitle(R.string.verification_reminders_title);
	}
	
	@Override
	protected void initListeners() 
	{
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				AlarmMessageDto dto = (AlarmMessageDto)listAdapter.getItem(position);
			
				// 1 为“加好友请求”类型
				if(dto.getMessageType() == 1)
				{
					// The row's extra object is passed as the requesting user; the outcome comes
					// back through onActivityResult with REQUEST_CODE_FOR_PROCESS.
					startActivityForResult(IntentFactory.createFriendReqProcessIntent(VerificationsActivity.this, ((UserElementEntity)dto.getExtraObj())), REQUEST_CODE_FOR_PROCESS);
				}
			}
		});
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// 从服务器查询离线的“被添加好友”请求
		return QueryOfflineBeAddFriendsReqAsync.queryOfflineBeAddFriendsReq(this);
	}

	@Override
	protected void refreshToView(Object data)
	{
		// 查询"被添加好友"的数据
		if(data != null)
		{
			// data is treated as the raw server string and parsed here.
			ArrayList<UserElementEntity> newOfflineALDtoList = HttpRestHelper.parseGetOfflineAddFriendsReqFromServer(((String)data));
			
			// 构造新的列表数据
			ArrayList<AlarmMessageDto> list = new ArrayList<AlarmsProvider.AlarmMessageDto>();
			if(newOfflineALDtoList.size() > 0)
			{
				for(UserElementEntity ue : newOfflineALDtoList)
				{
					AlarmMessageDto dto = AlarmsProvider.constructAddFriendReqAlarm(this, ue, 0);
					
					list.add(dto);
				}
				
				// Element 0 is passed together with the total, e.g. three requests give count 3
				// with the first parsed user.
				UserElementEntity lastUE = newOfflineALDtoList.get(0);
				// 把请求数量存入AlarmsProvider，方便其他界面显示用
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().addAddFriendReqMergeAlarm(lastUE, newOfflineALDtoList.size(), true, false);
			}
			else
			{
				// 查询出的好友请求数量为0，应该重置好友请求的提示数
				MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetAddFriendReqAlarmFlagNum();
			}
			
			// The adapter's list is replaced even when empty, so stale rows disappear after a
			// query that returns no requests.
			listAdapter.setListData(list);
		}
		
		// 没有数据
		if(listAdapter.getListData() == null || listAdapter.getListData().size() < 1)
		{
			// 重置好友请求的提示数为0
			MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetAddFriendReqAlarmFlagNum();
		}
	}
	
	/**
	 * Walks the list from the end so that removing index i does not shift entries not yet visited.
	 * Every type 1 row whose user uid equals friendUid is removed, including duplicates. Other
	 * types only log an error and remove nothing.
	 */
	private void clearAddFriendReqItems(String friendUid, int itemAlarmType) {
		List<AlarmMessageDto> listData = listAdapter.getListData();
		
		for(int i = listData.size() - 1; i >= 0; i--)
		{
			AlarmMessageDto d = listData.get(i);
			// 比对是特定类型的闹钟item
			if(itemAlarmType == d.getMessageType())
			{
				// “加好友请求”类型需单独处理
				if(d.getMessageType() == 1)
				{
					UserElementEntity ue = (UserElementEntity)d.getExtraObj();
					if(ue != null && ue.getUser_uid().equals(friendUid))
					{
						listAdapter.removeItem(i);
					}
				}
				else
				{
					Log.e(TAG, "还没有实现Alarm类型="+itemAlarmType+"消息从AlarmsProvider中删除的方法，请实现之！");
				}
			}	
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// “我同意”（对方的添加好友请求）
		if(requestCode == REQUEST_CODE_FOR_PROCESS && resultCode == Activity.RESULT_OK)
		{
			// The processing screen returns the handled user's uid under this key; only add-friend
			// (type 1) rows are cleared.
			String friendUidForInit = data.getStringExtra("__friendInfoForInit__");
			clearAddFriendReqItems(friendUidForInit, 1);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown for this screen.
		return false;
	}
	
	/** 验证通知列表数据的适配器 */
	private class MessagesListAdapter extends AListAdapter2<AlarmMessageDto>
	{
		private AsyncBitmapLoader asyncLoader = null;
		
		MessagesListAdapter(Activity context)
		{
			super(context, R.layout.main_verification_reminders_list_item);
			// Avatars are cached and looked up under the user-avatar save directory.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused and its child views are looked up again on each call.
			boolean isNewView = (convertView == null);
			AlarmMessageDto dto = listData.get(position);
			if (isNewView) {
				convertView = layoutInflater.inflate(itemResId, null);
			}
			// 初始化列表item上的text
			TextView tvTitle = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_titleView);
			TextView tvMsgText = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_msgView);
			TextView tvMsgDate = (TextView)convertView.findViewById(R.id.main_verification_reminders_list_item_dateView);
			ImageView imgIcon = (ImageView)convertView.findViewById(R.id.main_verification_reminders_list_item_iconView);
			
			
			tvTitle.setText(dto.getTitle());
			tvMsgText.setText(dto.getMsgContent());
			tvMsgDate.setText(dto.getDateHuman());
			// The generic icon is set first so a recycled row never keeps the previous row's
			// avatar.
			imgIcon.setImageResource(R.drawable.main_alarms_sns_addfriendrequest_message_icon);
			
			// “加好友请求”的item显示
			boolean needRemoteAvatar = false;
			String avatarFileName = null;
			String addFriendUid = null;
			if(dto.getMessageType() == 1 
						&& (dto.getExtraObj() instanceof UserElementEntity))
			{
				UserElementEntity ue = (UserElementEntity)dto.getExtraObj();
				if(ue != null)
					imgIcon.setImageResource(R.drawable.default_avatar_yuan_50_3x);
				
				avatarFileName = ue.getUserAvatarFileName();
				// A remote download is attempted only when the user has a non-empty avatar file
				// name; otherwise the default avatar set above stays.
				needRemoteAvatar = !CommonUtils.isStringEmpty(avatarFileName, true);
				if(needRemoteAvatar)
					addFriendUid = ue.getUser_uid();
			}
			
			// 开始异步加载远程头像
			if(needRemoteAvatar && addFriendUid != null)
			{
				// A non-null return is shown at once. The callback later sets the loaded bitmap on
				// the passed view, requested at 100 by 100.
				Bitmap bmpRemote = asyncLoader.loadBitmap(imgIcon, AvatarHelper.getUserAvatarDownloadURL(context, addFriendUid), avatarFileName, new AsyncBitmapLoader.ImageCallBack()
				{
					@Override
					public void imageLoad(ImageView imageView, Bitmap bitmap)
					{
						imageView.setImageBitmap(bitmap);
						// Redrawing the adapter also re-runs the empty-view toggle below.
						notifyDataSetChanged();
					}
				}, 100, 100);
			
				if(bmpRemote != null)
				{
					imgIcon.setImageBitmap(bmpRemote);
				}
			}
			
			return convertView;
		}
		
	    @Override
	    public void notifyDataSetChanged()
	    {
	        super.notifyDataSetChanged();
	        
	        // A count of zero, for example after the last request is removed, hides the list and
	        // shows the empty hint.
	        if(getCount() <= 0)
	        {
	        	// 无数据时显示空提示
	        	llNoAlarms.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
	        }
	        else
	        {
	        	// 显示列表
	        	llNoAlarms.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
	        }
	    }
	}
}
