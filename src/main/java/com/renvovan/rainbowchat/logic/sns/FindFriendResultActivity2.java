/*
 * Shows a list of users returned by a random friend search, filtered by an online-status value and
 * a sex value taken from the launching intent. queryData sends the local user's uid with those two
 * filters to the server, and refreshToView parses the JSON reply into UserElementEntity objects,
 * stores them in friendInfoList and hands them to the inner adapter. For each row, the adapter
 * binds the nickname, the signature or uid, the online and sex flags and an asynchronously loaded
 * avatar. Its dataSetChanged hook swaps between the list and an empty-result panel. A title-bar
 * refresh button asks for confirmation and then calls loadData to repeat the same search.
 */
package com.renvovan.rainbowchat.logic.sns;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.ARecyclerViewAdapter;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;

public class FindFriendResultActivity2 extends DataLoadableActivity
{
	private RecyclerView friendListView = null;
	/**
	 * Created in _initRecyclerView and given new data in refreshToView; its dataSetChanged hook
	 * also toggles llNoAlarms and friendListView.
	 */
	private RecyclerViewLinearAdapter friendListViewAdapter = null;
	/**
	 * Panel shown in place of friendListView when the adapter has no items.
	 */
	private LinearLayout llNoAlarms = null;
	// 目标实体对象列表
	private ArrayList<UserElementEntity> friendInfoList = new ArrayList<UserElementEntity>();

	/**
	 * Filter values copied from the intent in initDataFromIntent and sent unchanged on every
	 * query, refreshes included.
	 */
	private String onlineStatusForInit= null;
	private String maleForInit = null;
	
	private Button btnRefresh = null;

	@Override
	protected void initDataFromIntent() {
        // The intent carries a list whose element 0 is the online-status filter and element 1 the
        // sex filter, both cast to String; a list with fewer than two elements throws
        // IndexOutOfBoundsException here.
        ArrayList al = (ArrayList)IntentFactory.parseFriendInfoListIntent(this.getIntent());
        onlineStatusForInit = (String)al.get(0);
        maleForInit = (String)al.get(1);
	}

	@Override
	protected void initViews() {
		// 告诉父类：本页面标题栏控件的R文件ID（提前告诉DataLoadableActivity父类哦）
		this.customeTitleBarResId = R.id.sns_friend_list_form_titleBar;
		setContentView(R.layout.sns_friend_result_list2);
		setTitle(R.string.sns_friend_list_form_title);

		// The title bar's right-hand general button is reused as the refresh control, so its text
		// is blanked and a refresh drawable becomes its background.
		btnRefresh = this.getCustomeTitleBar().getRightGeneralButton();
		btnRefresh.setVisibility(View.VISIBLE);
		//修改按钮的颜色和样式
		btnRefresh.setText("");
		btnRefresh.setBackgroundResource(R.drawable.common_title_btn_refresh_t);

		llNoAlarms = (LinearLayout)findViewById(R.id.sns_friend_list_form_noAlarmsLL);
		friendListView = (RecyclerView)findViewById(R.id.sns_friend_list_form_listView);
		_initRecyclerView();
	}

	private void _initRecyclerView() {
		//不影响recyclerView的高
		friendListView.setHasFixedSize(true);
		// Rows are separated by a vertical-orientation divider that uses a custom drawable instead
		// of the default one.
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
				this,
				DividerItemDecoration.VERTICAL
		);
		dividerItemDecoration.setDrawable(ContextCompat.
				getDrawable(this, R.drawable.sns_find_friend_result_recyclerview_divider2));
		friendListView.addItemDecoration(dividerItemDecoration);
		friendListView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter reads friendInfoList through createListData, so the field must already
		// exist; it is initialised at declaration as an empty list.
		friendListViewAdapter = new RecyclerViewLinearAdapter(
				FindFriendResultActivity2.this,
				new ARecyclerViewAdapter.OnItemClickListener() {
			@Override
			public void OnClick(int position) {
				@SuppressWarnings("unused")
				UserElementEntity ue = friendInfoList.get(position);
			}
		});
		friendListView.setAdapter(friendListViewAdapter);
		friendListViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initListeners() {
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh is confirmed first; only the positive button dismisses the dialog and
				// calls loadData, so cancelling leaves the current list untouched.
				new MaterialDialog.Builder(FindFriendResultActivity2.this)
						.title(R.string.general_prompt)
						.content(R.string.find_result_refresh)
						.positiveText(R.string.general_ok)
						.negativeText(R.string.general_cancel)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								dialog.dismiss();
								loadData();
							}
						})
						.show();
			}
		});
	}

	@Override
	protected void refreshToView(Object jsonOfResultToView) {
		Log.i("AAAA","jsonOfResultToView="+jsonOfResultToView);
		// A null result only shows a no-result dialog; the list and the empty panel keep whatever
		// they showed before.
		if(jsonOfResultToView != null)
		{
			// A non-null result is treated as the JSON string of the search reply; a null parse
			// result becomes an empty list, so the size logging and the adapter never receive
			// null.
			ArrayList<UserElementEntity> friendInfo = HttpRestHelper.parseGetRandomFindFriendsFromServer((String)jsonOfResultToView);
			Log.i("AAAA","friendInfo="+friendInfo+", friendInfo.size="+(friendInfo == null ? 0 : friendInfo.size()));
			friendInfoList = friendInfo == null?new ArrayList<UserElementEntity>():friendInfo;

			// friendInfoList may now refer to a new list object, so it is passed to the adapter
			// explicitly instead of relying on the reference the adapter got from createListData.
			friendListViewAdapter.setListData(friendInfoList);
			Log.i("AAAA","friendInfoList="+friendInfoList+", friendInfoList.size="+friendInfoList.size());
			friendListViewAdapter.notifyDataSetChanged();
		}
		else
		{
			// 无查询结果时弹出提示
			new MaterialDialog.Builder(this)
					.title(R.string.general_prompt)
					.content(R.string.fint_result_no_result)
					.positiveText(R.string.general_ok)
					.show();
		}
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		// Arguments go in the order local uid, sex filter, online-status filter, which differs
		// from their order in the intent list; the local user must already be set on the IM client
		// manager.
		DataFromServer dfs = HttpRestHelper.submitGetRandomFindFriendsToServer(
				MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid(), maleForInit, onlineStatusForInit);
		return dfs;
	}
	
	private class RecyclerViewLinearAdapter extends ARecyclerViewAdapter<UserElementEntity> {
		private AsyncBitmapLoader asyncLoader = null;
		/*构造方法*/
		public RecyclerViewLinearAdapter(Activity context, OnItemClickListener listener) {
			super(context, R.layout.sns_friend_result_list_item2, listener);
			// One loader per adapter, rooted at the user-avatar save directory, serves every row's
			// avatar.
			asyncLoader = new AsyncBitmapLoader(AvatarHelper.getUserAvatarSavedDir(context)+"/");
		}
		/*这里写自己的数据list*/
		@Override
		protected ArrayList<UserElementEntity> createListData() {
			// Returns whatever list the field holds when the base class asks, which is the empty
			// initial list unless refreshToView has already replaced it.
			return friendInfoList;
		}
		/*返回自己的holder*/
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Inflates the same row layout that was passed to the superclass, using parent only
			// for layout parameters and not attaching to it.
			return new LinearViewHolder(layoutInflater.inflate(R.layout.sns_friend_result_list_item2, parent, false));
		}

		/*在onBindViewHolder这里做数据的、事件的处理*/
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			super.onBindViewHolder(holder, position);
			LinearViewHolder linearHolder = (LinearViewHolder) holder;

			// listData is the base-class list, set through createListData or setListData.
			UserElementEntity friendInfo = listData.get(position);
			linearHolder.viewNikcName.setText(friendInfo.getNickname());
			// 有个性签名则显示签名并隐藏uid的label，否则显示用户uid
			if(!CommonUtils.isStringEmpty(friendInfo.getWhatsUp(), true))
			{
				// For example, a whatsUp of "Hi" hides the uid label and shows "Hi", while a blank
				// or null whatsUp shows the label and the user's uid in the same TextView; both
				// branches set the label visibility because holders are recycled between users.
				linearHolder.viewUserUidLabel.setVisibility(View.GONE);
				linearHolder.viewUserUid.setText(friendInfo.getWhatsUp());
			}
			else
			{
				linearHolder.viewUserUidLabel.setVisibility(View.VISIBLE);
				linearHolder.viewUserUid.setText(friendInfo.getUser_uid());
			}			
			// 默认显示默认头像
			linearHolder.viewAdavar.setImageResource(R.drawable.default_avatar_yuan_50_3x);
			// 在线标识
			linearHolder.viewOnlineFlag.setVisibility(friendInfo.isOnline()?View.VISIBLE:View.GONE);
			// Each flag pair is set in both directions so a recycled row never keeps a flag from
			// its previous user; exactly one of online/offline and one of man/woman is visible.
			linearHolder.viewOfflineFlag.setVisibility(friendInfo.isOnline()?View.GONE:View.VISIBLE);
			// 性别标识
			linearHolder.viewSexManFlag.setVisibility(friendInfo.isMan()?View.VISIBLE:View.GONE);
			linearHolder.viewSexWomanFlag.setVisibility(friendInfo.isMan()?View.GONE:View.VISIBLE);
			
			// 异步加载用户头像：有头像文件的才尝试加载哦
			boolean hasAvatar = !CommonUtils.isStringEmpty(friendInfo.getUserAvatarFileName(), true);
			// Rows without an avatar file name keep the default avatar set above and skip the
			// loader entirely.
			if(hasAvatar)
			{
				// The URL is built from the user's uid and the image is requested at 140 by 140; a
				// non-null return is shown immediately below, and the callback sets the image on
				// the view it was given once loading finishes.
				Bitmap avatarBitmapCompressedForDisplay = asyncLoader.loadBitmap(
						linearHolder.viewAdavar
						, AvatarHelper.getUserAvatarDownloadURL(
								context
								, friendInfo.getUser_uid())
						, friendInfo.getUserAvatarFileName()
						, new AsyncBitmapLoader.ImageCallBack() {
							@Override
							public void imageLoad(ImageView imageView, Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
								// notifyDataSetChanged rebinds every row, so onBindViewHolder and
								// this loader run again for all visible items after each avatar
								// arrives.
								notifyDataSetChanged();
							}
						}
						, 140
						, 140);
				//如果第一次加载图片有本地缓存，异步加载获取到图片，直接在这里就显示上
				if(avatarBitmapCompressedForDisplay!=null){
					linearHolder.viewAdavar.setImageBitmap(avatarBitmapCompressedForDisplay);
				}
			}

		}   //end ofview create
		
		// 列表数据变动后，根据是否有数据切换空提示和列表的显示
		@Override
		protected void dataSetChanged() {
			// A getItemCount of 0 shows llNoAlarms and hides friendListView, and any item reverses
			// both, so the two views are never visible together.
			boolean isEmptyListData = (getItemCount() <= 0);
			// 没有查询结果
			if(isEmptyListData)
			{
				llNoAlarms.setVisibility(View.VISIBLE);
				friendListView.setVisibility(View.GONE);
			}
			else
			{
				llNoAlarms.setVisibility(View.GONE);
				friendListView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Row views are looked up once when a row is inflated and are reused on every later bind
		 * of that row.
		 */
		class LinearViewHolder extends RecyclerView.ViewHolder {
			private TextView viewNikcName = null;
			private TextView viewUserUid = null;
			private ImageView viewAdavar = null;
			private TextView viewUserUidLabel = null;
			private TextView viewSexManFlag = null;
			private TextView viewSexWomanFlag = null;
			private TextView viewOnlineFlag = null;
			private TextView viewOfflineFlag = null;

			public LinearViewHolder(View itemView) {
				super(itemView);
				// 昵称
				viewNikcName = itemView.findViewById(R.id.sns_friend_list_form_item_nickname);
				// 用户uid或whatsup
				viewUserUid = itemView.findViewById(R.id.sns_friend_list_form_item_uid);
				// 头像
				viewAdavar = itemView.findViewById(R.id.sns_friend_list_form_item_nickname_imageView);
				// “uid”或“whatsUp”的label
				viewUserUidLabel = itemView.findViewById(R.id.sns_friend_list_form_item_uidLabel);
				// 性别标识
				viewSexManFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexManFlagView);
				viewSexWomanFlag = itemView.findViewById(R.id.sns_friend_list_form_item_sexWomanFlagView);
				// 在线状态标识
				viewOnlineFlag = itemView.findViewById(R.id.sns_friend_list_form_item_statusOnlineFlagView);
				viewOfflineFlag = itemView.findViewById(R.id.sns_friend_list_form_item_statusOfflineFlagView);
			}
		}
	}
	
}
