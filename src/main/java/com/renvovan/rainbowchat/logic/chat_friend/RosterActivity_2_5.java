/*
 * Shows the friend list held by the roster provider, plus entries for friend requests, adding
 * friends and search. queryData fetches the provider's observable list and wraps it in a
 * DataFromServer marked as successful. refreshToView then keeps that list, registers an observer
 * on it and fills the adapter. A second observer is installed as UserElementEntity's static
 * live-status observer: it forwards each event to the observer it replaced and redraws the rows.
 * onDestroy removes both observers, so the provider list and the static slot stop holding this
 * screen.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * 主界面“好友”页：好友列表（备注名或昵称、在线状态、头像），点击好友打开其个人信息界面；
 * 列表顶部的“新的朋友”进入收到的加好友请求列表，“添加好友”进入随机查找、精确查找界面，
 * 标题栏右侧按钮进入查找好友界面。
 * <p>
 * 列表数据就是好友列表提供者（RosterProvider）中的数据对象，好友上下线、增删时随之刷新。
 */
public class RosterActivity_2_5 extends DataLoadableActivity
{
	private ListView rosterListView = null;
	private View newFriendLL = null;
	private TextView emptyHintView = null;

	private RosterListAdapter rosterListAdapter = null;
	/** 好友列表提供者中的数据对象（refreshToView之后才有） */
	private ArrayListObservable<UserElementEntity> rosterData = null;
	/**
	 * Registered on rosterData in refreshToView and kept here so onDestroy can remove it from the
	 * list again.
	 */
	private Observer rosterDataObserver = null;
	/** 好友上下线的监听（UserElementEntity的静态监听，本界面销毁时恢复原来的） */
	private Observer liveStatusObserver = null;
	/**
	 * The static live-status observer that was installed before this screen. It is captured in
	 * initListeners, still called from liveStatusObserver, and put back in onDestroy.
	 */
	private Observer oldLiveStatusObserver = null;

	@Override
	protected void onResume()
	{
		super.onResume();
		// 备注名、头像等可能在别的界面被修改过
		rosterListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		// rosterData stays null if refreshToView never got a non-null value, and then nothing was
		// registered.
		if(rosterData != null && rosterDataObserver != null)
			rosterData.removeObserver(rosterDataObserver);
		// Restore the previous observer only while ours is still installed. If another screen
		// replaced it after us, writing the old one back would drop that screen's observer.
		if(UserElementEntity.getLiveStatusChangeObs() == liveStatusObserver)
			UserElementEntity.setLiveStatusChangeObs(oldLiveStatusObserver);
		super.onDestroy();
	}

	@Override
	protected void initViews()
	{
		this.customeTitleBarResId = R.id.chathelpers_roster_titleBar;
		setContentView(R.layout.chathelpers_roster_list);

		getCustomeTitleBar().setLeftBackButtonVisible(false);
		getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
		getCustomeTitleBar().getRightGeneralButton().setText(R.string.roster_list_view_search);

		this.goHomeOnBackPressed = true;

		newFriendLL = findViewById(R.id.chathelpers_roster_newFriendLL);
		emptyHintView = (TextView) findViewById(R.id.chathelpers_roster_emptyView);
		rosterListView = (ListView) findViewById(R.id.chathelpers_roster_listView);
		rosterListAdapter = new RosterListAdapter(this);
		rosterListView.setAdapter(rosterListAdapter);

		setTitle(R.string.chathelpers_roster_title);
	}

	@Override
	protected void initListeners()
	{
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(v ->
				startActivity(IntentFactory.createFindFriendIntent(RosterActivity_2_5.this)));
		newFriendLL.setOnClickListener(v ->
				startActivity(IntentFactory.createSystemMessageActivityIntent(RosterActivity_2_5.this)));
		findViewById(R.id.chathelpers_roster_findFriendFormLL).setOnClickListener(v ->
				startActivity(IntentFactory.createFindFriendFormIntent(RosterActivity_2_5.this)));
		// No header views are added to the list view in this code, so position indexes the adapter
		// directly. The null check guards against a missing item.
		rosterListView.setOnItemClickListener((parent, view, position, id) -> {
			UserElementEntity ue = (UserElementEntity) rosterListAdapter.getItem(position);
			if(ue != null)
				startActivity(IntentFactory.createFriendInfoIntent(RosterActivity_2_5.this, ue, 2, null));
		});

		// Capture the current static observer before replacing it, so its events are still
		// delivered and onDestroy can restore it.
		oldLiveStatusObserver = UserElementEntity.getLiveStatusChangeObs();
		liveStatusObserver = new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				// 还要通知原来的监听者
				if(oldLiveStatusObserver != null)
					oldLiveStatusObserver.update(o, arg);
				// runOnUiThread keeps adapter updates on the UI thread, whatever thread calls
				// update.
				runOnUiThread(() -> rosterListAdapter.notifyDataSetChanged());
			}
		};
		UserElementEntity.setLiveStatusChangeObs(liveStatusObserver);
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		DataFromServer ds = new DataFromServer();
		ds.setSuccess(true);
		// Success is set even when the provider returns null. refreshToView ignores a null value,
		// so the list then stays as it was.
		ds.setReturnValue(MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getRosterData(this, false));
		return ds;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
		if(returnValue == null)
			return;
		// The only source of returnValue is queryData, so this is the provider's list object
		// itself. That is why observing it tracks friends being added, removed or changed.
		rosterData = (ArrayListObservable<UserElementEntity>) returnValue;
		rosterDataObserver = new Observer()
		{
			@Override
			public void update(Observable observable, Object o)
			{
				runOnUiThread(() -> refreshList());
			}
		};
		rosterData.addObserver(rosterDataObserver);
		refreshList();
	}

	private void refreshList()
	{
		// The data list is read again on each refresh, so changes in the provider show up. The
		// empty hint follows the resulting count: for example, 0 friends shows the hint and 3
		// friends hides it.
		rosterListAdapter.setListData(rosterData.getDataList());
		rosterListAdapter.notifyDataSetChanged();
		emptyHintView.setVisibility(rosterListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 好友列表的适配器。
	 */
	private class RosterListAdapter extends AListAdapter2<UserElementEntity>
	{
		private AsyncBitmapLoader asyncLoader = null;

		public RosterListAdapter(Activity context)
		{
			super(context, R.layout.chathelpers_roster_list_item);
			// The loader is given the local avatar directory, where avatar files are stored by
			// file name.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDirHasSlash(context));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final UserElementEntity ue = this.listData.get(position);
			// Reuse a recycled row when one is offered; otherwise inflate a new row from the item
			// layout.
			final View v = (convertView == null ? layoutInflater.inflate(itemResId, null) : convertView);

			TextView nameView = (TextView) v.findViewById(R.id.chathelpers_roster_list_item_nameView);
			TextView statusView = (TextView) v.findViewById(R.id.chathelpers_roster_list_item_statusView);
			final ImageView avatarView = (ImageView) v.findViewById(R.id.chathelpers_roster_list_item_avatarView);

			// 有备注名时显示备注名
			nameView.setText(TextUtils.isEmpty(ue.getEx12()) ? ue.getNickname() : ue.getEx12());
			statusView.setText(ue.isOnline() ? R.string.chathelpers_roster_online : R.string.chathelpers_roster_offline);

			// Reset to the default image first. A recycled row would otherwise keep showing the
			// previous friend's avatar until the new one loads, or permanently if this friend has
			// no avatar file.
			avatarView.setImageResource(R.drawable.chathelpers_roster_default_avatar);
			// The uid tag lets the async callback check that the row still belongs to this friend.
			avatarView.setTag(ue.getUser_uid());
			if(!TextUtils.isEmpty(ue.getUserAvatarFileName()))
			{
				// A non-null return is shown at once. Otherwise the image arrives later through
				// imageLoad, which applies it only if the tag still matches.
				Bitmap bm = asyncLoader.loadBitmap(avatarView, AvatarHelper.getUserAvatarDownloadURL(context, ue.getUser_uid())
						, ue.getUserAvatarFileName(), new AsyncBitmapLoader.ImageCallBack()
						{
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap)
							{
								// 行被复用后不再显示别人的头像
								if(ue.getUser_uid().equals(imageView.getTag()))
									imageView.setImageBitmap(bitmap);
							}
						}, 80, 80);
				if(bm != null)
					avatarView.setImageBitmap(bm);
			}
			return v;
		}
	}
}
