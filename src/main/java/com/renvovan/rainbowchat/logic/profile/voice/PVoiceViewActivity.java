/*
 * Shows a user's voice clips in a grid, lets the owner record and upload new clips and delete
 * existing ones, and plays a clip when it is tapped, downloading it first if there is no local
 * copy. initDataFromIntent reads the target uid and the manage flag, initViews builds an empty
 * grid, queryData fetches the clip list for that uid and refreshToView parses the JSON into grid
 * elements. The inner adapter owns one player wrapper and the reference to the clip now playing.
 * Item listeners, player callbacks and the download task change that reference or a clip's
 * download status and then call notifyDataSetChanged, which redraws play icons and progress bars
 * and switches between the grid and the empty hint. finish hands the current clip count back to
 * the caller.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.VoicePlayer;
import com.selsatec.android.widget.AProgressDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.SimpleGridView;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.VoicePlayerEx;
import com.renvovan.rainbowchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rainbowchat.logic.profile.photo.ViewPhotoActivity;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * 用户语音简介管理界面Atrivity对象。
 */
public class PVoiceViewActivity extends DataLoadableActivity
{
	// TAG手机日志用
	private static final String TAG = PVoiceViewActivity.class.getSimpleName();
	
	/**
	 * User id whose clips are listed; it comes from the launching intent and goes to both the
	 * server query and the row parser.
	 */
	private String voiceOfUid = null;
	/** 是否为自已（可管理） */
	private boolean canMgr = false;

	/**
	 * Hint shown in place of the grid when the adapter holds no items;
	 * ListAdapterImpl.notifyDataSetChanged toggles it.
	 */
	private LinearLayout llNoAlarms = null;		// 无数据时的提示
	/**
	 * Created in initViews; onDestroy and finish read its adapter without a null check, so they
	 * rely on initViews having run.
	 */
	private SimpleGridView onlineGridView=null; // 列表控件

	/** 录音上传 */
	private UploadPVoiceDialog sendVoiceDialog = null;
	/**
	 * Shown while an upload runs and dismissed by both the failure and the success callbacks in
	 * uploadNewVoice.
	 */
	private AProgressDialog uploadingPd = null;

	
	@Override
	protected void onPause()
	{
		super.onPause();

		// UploadPVoiceDialog.hide also stops the recorder without uploading, so leaving the screen
		// drops any recording in progress.
		if(this.sendVoiceDialog != null)
			this.sendVoiceDialog.hide();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the adapter's voice player so playback does not go on after the screen is gone.
		if(this.onlineGridView.getGridViewAdapter() != null)
			((ListAdapterImpl)onlineGridView.getGridViewAdapter()).forParentDestraoy();

		// dismiss stops the recorder without uploading before it closes the dialog.
		if(sendVoiceDialog != null)
			this.sendVoiceDialog.dismiss();

		super.onDestroy();
	}

	/**
	 * 返回语音文件列表时的本地处理.
	 * 此时本地如有语音列表改变或增/减，直接拿到的就是刚刚修改过的数据，
	 * 并即时更新到上一层Activtiy，实现浏览回到上一界面后不用重新请求服务端
	 * 最新的数据列表。
	 */
	@Override
	public void finish()
	{
		// 在close此activity前，将最新的列表数量数据传回给父Activity，可避免不必要的重新拉取数据哦
		Bundle data = new Bundle();
		// The count is taken from the adapter's local list, so deletions made here and reloads
		// after uploads reach the caller without a new server request.
		data.putInt("__current_count_", this.onlineGridView.getGridViewAdapter().getListData().size());
		Intent intent = new Intent();
		intent.putExtras(data);
		setResult(Activity.RESULT_OK, intent);

		// 结束掉此界面
		super.finish();
	}

	@Override
	protected void initDataFromIntent()
	{
		// The parsed list is positional: index 0 must be the uid String and index 1 a non-null
		// Boolean, or these casts and the unboxing throw.
		ArrayList<Object> datas = IntentFactory.parsePVoiceViewActivityIntent(this.getIntent());
		this.voiceOfUid = (String)datas.get(0);
		this.canMgr = (Boolean)datas.get(1);
	}

	@Override
	protected void initViews()
	{
		// 自定义标题栏的布局id
		customeTitleBarResId = R.id.main_more_profile_pvoice_gridview_list_titleBar;

		// 设置布局，并取得无数据时的提示组件
		setContentView(R.layout.main_more_profile_pvoice_gridview_list);
		// Looked up before the grid is built, because the adapter's notifyDataSetChanged uses it
		// without a null check.
		this.llNoAlarms = (LinearLayout) findViewById(R.id.main_more_profile_pvoice_gridview_list_noAlarmsLL);

		// 创建出列表控件，并显示数据
		this.onlineGridView = createGridViewObjForOnline(this,getOnlineGridViewListDatas(this));
		((ViewGroup)findViewById(R.id.main_more_profile_pvoice_gridview_list_contentLL)).addView(this.onlineGridView);

		this.uploadingPd = new AProgressDialog(this, $$(R.string.main_more_profile_pvoice_viewall_uploading));

		// Only the owner sees the add button; for anyone else it is GONE, so the upload listener
		// in initListeners cannot be reached through it.
		if(canMgr)
		{
			// 标题栏右边的添加语音按钮
			getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
			getCustomeTitleBar().getRightGeneralButton().setBackgroundResource(R.drawable.main_more_profile_voice_add_btn);
			setTitle($$(R.string.main_more_profile_pvoice_viewall_forme_title));
		}
		else
		{
			// 标题栏右边的添加语音按钮
			getCustomeTitleBar().getRightGeneralButton().setVisibility(View.GONE);
			setTitle($$(R.string.main_more_profile_pvoice_viewall_forother_title));
		}
		// 立即更新GridView列表控件
		this.onlineGridView.getGridViewAdapter().notifyDataSetChanged();
	}
	
	@Override
	protected void initListeners()
	{
		// 标题栏右边的上传语音按钮
		getCustomeTitleBar().getRightGeneralButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 申请录音权限
				PermissionManager.requestPermission_RECORD_AUDIO(PVoiceViewActivity.this, new Observer()
				{
					@Override
					public void update(Observable o, Object arg)
					{
						// The dialog is created once and reused; its processUploadVoice hook
						// passes the recorded file path on to uploadNewVoice.
						if(sendVoiceDialog == null)
						{
							sendVoiceDialog = new UploadPVoiceDialog(PVoiceViewActivity.this) {
								@Override
								protected void processUploadVoice(String f)
								{
									uploadNewVoice(f);
								}
							};
						}

                        // UploadPVoiceDialog.show also starts the recorder.
                        sendVoiceDialog.show();
					}
				}, null);
			}
		});
	}

	/**
	 * 上传语音。
	 *
	 * @param voiceFilePath
	 */
	private void uploadNewVoice(String voiceFilePath)
	{
		// processing shows the progress dialog. processFaild dismisses it and shows a warning.
		// processOk dismisses it, shows a confirmation and reloads the list.
		SendVoiceHelper.processVoiceUpload(this
				, voiceFilePath
				, new ChatMsgEntity.SendStatusSecondaryResult()
				{
					@Override
					public void processing()
					{
						// 通知用户上传开始
						uploadingPd.show();
					}

					@Override
					public void processFaild()
					{
						// 通知用户
						if(uploadingPd.isShowing()) uploadingPd.dismiss();
						WidgetUtils.showToast(PVoiceViewActivity.this, $$(R.string.main_more_profile_pvoice_viewall_uploadfaild), WidgetUtils.ToastType.WARN);
					}

					@Override
					public void processOk()
					{
						// 通知用户
						if(uploadingPd.isShowing()) uploadingPd.dismiss();
						WidgetUtils.showToast(PVoiceViewActivity.this, $$(R.string.main_more_profile_pvoice_viewall_uploadok), WidgetUtils.ToastType.OK);
						// The list is reloaded from the server rather than patched locally, so the
						// new clip appears with the data the server returns for it.
						loadData();
					}
				}
				, true);
	}
	
	@Override
	protected DataFromServer queryData(String... params)
	{
		// The query is shared with the photo screen; the constant 1 is also passed to
		// parseProfileResourceToIdentDTO below, so the two must stay in step.
		return PhotosViewActivity.queryProfileResource(this.voiceOfUid, 1);
	}

	@Override
	protected void refreshToView(Object result)
	{
		// A null result leaves the current list as it is and only logs a warning.
		if(result == null)
			Log.w(PVoiceViewActivity.class.getSimpleName(), "result==null!!");
		else
		{
			// The result is a JSON array of rows, each row an array of values; each row becomes
			// one IdentDTO for the same uid and type constant.
			Vector<Vector<Object>> pictures = new Gson().fromJson((String)result
					, new TypeToken<Vector<Vector<Object>>>(){}.getType());

			ArrayList<SimpleGridView.DefaultElementDTO> listData = new ArrayList<SimpleGridView.DefaultElementDTO>();
			for (Vector<Object> rowObjs : pictures)
			{
				PhotosViewActivity.IdentDTO dto = PhotosViewActivity.parseProfileResourceToIdentDTO(rowObjs, this.voiceOfUid, 1);

				//构造列表控件对象
				final SimpleGridView.DefaultElementDTO ele = new SimpleGridView.DefaultElementDTO(createOnlineSenceAction(this, dto)
						, "", null);
				listData.add(ele);
			}
			//数据刷新
			this.onlineGridView.getGridViewAdapter().setListData(listData);
			this.onlineGridView.getGridViewAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * 根据指定参数创建好列表控件对象.
	 * 
	 * @param context
	 * @param sences
	 * @return
	 */
	private SimpleGridView createGridViewObjForOnline(Activity context
			, ArrayList<SimpleGridView.DefaultElementDTO> sences)
	{
		// The anonymous subclass overrides createListAdapter so that the grid uses
		// ListAdapterImpl, with its player and item listeners, instead of the default adapter.
		SimpleGridView sgv = new SimpleGridView(context
				, R.layout.main_more_profile_pvoice_gridview, R.id.main_more_profile_pvoice_gridview_id
				, R.layout.main_more_profile_pvoice_gridview_item, R.id.main_more_profile_pvoice_gridview_item_textView, R.id.main_more_profile_pvoice_gridview_item_imageView
				, sences){
			protected SimpleGridView.DefaultListAdapter createListAdapter(Activity context, int gridViewLayoutId, int gridViewId
					, int itemViewLayoutId, ArrayList<SimpleGridView.DefaultElementDTO> listData) {
				SimpleGridView.DefaultListAdapter la = new ListAdapterImpl(context, gridViewLayoutId, gridViewId
						, itemViewLayoutId);
				la.setListData(listData);
				return la;
			}
		};
		
		return sgv;
	}
	
	/**
	 * 造造给列表中每个item的点击事件代码封装.
	 * 
	 * @param context
	 * @param data
	 * @return
	 */
	private SimpleGridView.DefaultItemAction createOnlineSenceAction(final Context context, Object data)
	{
		//item上被点击时相应的动作
		SimpleGridView.DefaultItemAction action = new SimpleGridView.DefaultItemAction(data){
			// Tapping the item as a whole does nothing; playback and deletion are handled by
			// listeners on child views set up in getView.
			@Override
			public void actionPerformed(final Object data) {}
		};
		
		return action;
	}
	
	/**
	 * 列表初始显示的默认数据的获取.
	 * 
	 * @param context
	 * @return
	 */
	private ArrayList<SimpleGridView.DefaultElementDTO> getOnlineGridViewListDatas(Activity context)
	{
		// The grid starts with no elements; data arrives only through refreshToView.
		ArrayList<SimpleGridView.DefaultElementDTO> sences = new ArrayList<SimpleGridView.DefaultElementDTO>();
		
		return sences;
	}

	/**
	 * 语音列表的Adapter实现.
	 */
	private class ListAdapterImpl extends SimpleGridView.DefaultListAdapter
	{
		/** 语音播放相关实体及聊天UI的呈现 */
		private VoicePlayerImpl voicePlayerWrapper = null;
		/** 当前语音正在播放中的语音消息对象 */
		private PhotosViewActivity.IdentDTO _currentVoicePlayingCME = null;

		/**
		 * Each adapter creates its own player wrapper, which forParentDestraoy releases.
		 */
		public ListAdapterImpl(Activity context, int gridViewLayoutResId
				, int gridViewId, int itemViewResId) {
			super(context, gridViewLayoutResId, gridViewId, itemViewResId);
			this.voicePlayerWrapper = new VoicePlayerImpl();
		}

		public void forParentDestraoy()
		{
			this.voicePlayerWrapper.release();
		}

		public PhotosViewActivity.IdentDTO getIdentData(int position)
		{
			// An out-of-range position gives null instead of throwing; with 3 items, positions -1
			// and 3 both return null.
			if(position < 0 || position > this.listData.size()-1)
				return null;

			SimpleGridView.DefaultElementDTO dto = (SimpleGridView.DefaultElementDTO)super.listData.get(position);
			if(dto != null)
				return (PhotosViewActivity.IdentDTO)dto.get__ident__();
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// 是需要为item创建view还是复用
			boolean isReUseView = (convertView == null);

			// 取出本条item上显示的数据
			final PhotosViewActivity.IdentDTO item = getIdentData(position);
			if(item == null) return null;

			if(isReUseView)
			{
				// 加载一个我们自已定义的带两个按钮的View布局mGridItemViewId
				convertView = super.layoutInflater.inflate(itemResId, null);
			}

			final ViewGroup voiceClickableView = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_voiceClickableMainFL);
			final ViewGroup deleteView = (ViewGroup) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_deleteView_RL);
			final TextView titleView = (TextView) convertView.findViewById(maingridviewitem_text_view_id);
			final TextView downloadCountView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadCountView);
			final TextView fileSizeView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_fileSizeHumanView);
			final TextView durationView = (TextView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_duationView);
			final ImageView playStatusView = (ImageView) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_playStatus_for_voice);
			final ProgressBar downloadProgressBar = (ProgressBar) convertView.findViewById(R.id.main_more_profile_pvoice_gridview_item_downloadProgress_for_voice);
			
			// Listeners are created once for each inflated view and kept in the view tags; when a
			// view is recycled they are fetched from the tags and pointed at the current row
			// further down, so no new listeners are made.
			if (isReUseView)
			{
				// 设置点击监听器：语音播放
				ContentOnClickListener ocl = new ContentOnClickListener();
				voiceClickableView.setOnClickListener(ocl);
				voiceClickableView.setTag(ocl);
				// 设置点击监听器：语音删除功能
				DeleteOnClickListener dcl = new DeleteOnClickListener();
				deleteView.setOnClickListener(dcl);
				deleteView.setTag(dcl);
			}

			// 显示删除图标
			if(canMgr)
				deleteView.setVisibility(View.VISIBLE);
			else
				deleteView.setVisibility(View.GONE);

			// 显示下载量
			downloadCountView.setText(item.getView_count());

			// 显示文件大小
			fileSizeView.setText(item.getRes_human_size());
			
			// 显示语音时长
			String fileName = item.getRes_file_name();
			// The duration is derived from the file name and shown with two apostrophes appended;
			// with a null name, a recycled view keeps the text it last showed.
			if(fileName != null) {
                durationView.setText(String.valueOf(SendVoiceHelper.getDurationFromVoiceFileName(fileName)) + "''");
            }

			//--------------------------------------------------------------- 语音内容相关的UI显示
			// 语音是否在播放的"喇叭"图标
			setupPlayStatusForVoiceView(item, playStatusView);
			// 下载进度条
			setupDownloadStatusForVoiceView(item, downloadProgressBar);

			// 给item上的UI控件设置要显示的内容数据
			((ContentOnClickListener) voiceClickableView.getTag()).setContentData(item);
			((DeleteOnClickListener) deleteView.getTag()).setPosition(position);
			//---------------------------------------------------------------

			return convertView;
		}

		/**
		 * 对语音 发送-接收 item的UI中显示"喇叭"的UI进行赋值.
		 * 
		 * @param dto
		 * @param playStatusView
		 */
		@SuppressLint("ResourceType")
		protected void setupPlayStatusForVoiceView(PhotosViewActivity.IdentDTO dto, ImageView playStatusView)
		{
			// 正在播放的显示播放动画
			if(this.voicePlayerWrapper.isEntityVoicePlaying(dto))
			{
				// The playing row switches to the animation drawable and starts it; the cast
				// requires that resource to be an AnimationDrawable.
				playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_playing_anim);
				AnimationDrawable drawable = (AnimationDrawable) playStatusView.getDrawable();
				drawable.start();
			}
			else
			{
				// Setting the static icon replaces the animation drawable, so rows that are not
				// playing show no animation.
				playStatusView.setImageResource(R.drawable.main_more_profile_pvoice_gridview_item_voice_icon);
			}
		}
		
		protected void setupDownloadStatusForVoiceView(PhotosViewActivity.IdentDTO dto, ProgressBar downloadProgressBar)
		{
			// Status 1 shows the bar with the stored progress, and statuses 0, 2 and 3 hide it; in
			// this file playVoice sets 1 when a download starts, 2 after the downloaded file plays
			// and 3 when the download fails. Any other value leaves the visibility unchanged.
			switch (dto.getDownloadStatus().getStatus())
			{
				case 0:
				case 2:
				case 3:
					// 不在下载中时，下载进度条设置为不可见即可
					downloadProgressBar.setVisibility(View.GONE);
					break;
				case 1:
					downloadProgressBar.setVisibility(View.VISIBLE);
					downloadProgressBar.setProgress(dto.getDownloadStatus().getProgress());
					break;
			}
		}
		
		/**
		 * 列表刷新通知方法覆写.
		 * 本方法主要是为了实现数据空时，列表控件的隐藏和无数据提示的显示.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			// Besides redrawing rows, this switches views: a count of 0 shows the hint and hides
			// the grid, and any larger count does the reverse.
			super.notifyDataSetChanged();

			if (getCount() <= 0)
			{
				// 数据空时：无数据提示要显示，列表要隐藏
				PVoiceViewActivity.this.llNoAlarms.setVisibility(View.VISIBLE);
				// onlineGridView stays null until createGridViewObjForOnline returns, so a
				// notification before then only changes the hint.
				if (PVoiceViewActivity.this.onlineGridView != null)
					PVoiceViewActivity.this.onlineGridView.setVisibility(View.GONE);
			}
			else
			{
				// 有数据时，则要隐藏无数据提示内容
				PVoiceViewActivity.this.llNoAlarms.setVisibility(View.GONE);
				if (PVoiceViewActivity.this.onlineGridView != null)
					PVoiceViewActivity.this.onlineGridView.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * getView updates the position on each bind, so the listener deletes the row its view
		 * currently shows.
		 */
		private class DeleteOnClickListener implements View.OnClickListener
		{
			int position = 0;

			public void setPosition(int position)
			{
				this.position = position;
			}

			@Override
			public void onClick(View view)
			{
				// The DTO is read when the icon is tapped, before the confirm dialog, so the
				// server call uses that clip's resource id and file name.
				final PhotosViewActivity.IdentDTO extraData = getIdentData(position);

				new MaterialDialog.Builder(context)
						.title(R.string.general_prompt)
						.content(R.string.main_more_profile_pvoice_viewall_deletehint)
						.positiveText(R.string.general_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@SuppressLint("StaticFieldLeak")
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
							{
								// 调用http的异步方法
								new DataLoadingAsyncTask<String, Integer, DataFromServer>(context, $$(R.string.main_more_profile_pvoice_viewall_deleting)) {
									@Override
									protected DataFromServer doInBackground(String... params) {
										return ViewPhotoActivity.deleteBinaryRes_pvoice(extraData.getResource_id(), extraData.getRes_file_name());
									}

									@Override
									protected void onPostExecuteImpl(Object result) {
										removeItem(position);
									}
								}.execute();
							}
						}).negativeText(R.string.general_no).show();
			}
		}





			/**
			 * Toggles playback for the DTO bound to its view: a tap on the clip now playing stops
			 * it, and any other tap marks it as playing and tries to play it.
			 */
			private class ContentOnClickListener implements View.OnClickListener
			{
				private PhotosViewActivity.IdentDTO contentData = null;

				public ContentOnClickListener()
				{
				}

				public void setContentData(PhotosViewActivity.IdentDTO contentData)
				{
					this.contentData = contentData;
				}

				@Override
				public void onClick(View view)
				{
					// 如果当前正在播放的就是此条dto，则它的点击事件就是暂停播放
					if(voicePlayerWrapper.isEntityVoicePlaying(this.contentData))
					{
						voicePlayerWrapper.stopVoice();
					}
					else
					{
						// 设置当前播放条目记录的对象
						voicePlayerWrapper.setPlayingStatus(this.contentData, true);
						// 执行播放
						boolean ret = voicePlayerWrapper.playVoice(this.contentData);
						// 如果本次播放没有播起来，则需要清空上次记录的正在播放的对象
						if(!ret)
						{
							// playVoice returns false both on failure and when it has only started
							// a download; in the download case the success callback marks the clip
							// as playing again once playback begins.
							voicePlayerWrapper.clearPlayingStatus(true);
						}
					}
				}
			}

			/**
			 * 语音播放器的具体实现.
			 */
			private class VoicePlayerImpl
			{
				/**
				 * The completion observer set in the constructor clears the playing mark when a
				 * clip finishes.
				 */
				private VoicePlayer voicePlayer = null;

				public VoicePlayerImpl()
				{
					voicePlayer = new VoicePlayerEx(context, true);
					voicePlayer.setOnCompletionObserver(new Observer(){
						@Override
						public void update(Observable o, Object arg)
						{
							// 播完后清空状态
							clearPlayingStatus(true);
						}});
				}

				/**
				 * 整个语音播放过程完结时要调用的方法.
				 */
				private void release()
				{
					this.voicePlayer.release();
				}

				/**
				 * 表示某一语音是否正在播放。
				 */
				private boolean isEntityVoicePlaying(PhotosViewActivity.IdentDTO dto)
				{
					// Compares by identity, so only the very DTO object that was marked counts as
					// playing.
					return _currentVoicePlayingCME != null && _currentVoicePlayingCME == dto;
				}

				/**
				 * 取消所有语音的播放状态标识。
				 */
				private void clearPlayingStatus(boolean refreshListView)
				{
					setPlayingStatus(null, refreshListView);
				}
				/**
				 * 设置标识为正在预览。
				 */
				private void setPlayingStatus(PhotosViewActivity.IdentDTO dto, boolean refreshListView)
				{
					// One shared reference means at most one row shows as playing; passing false
					// skips the redraw when the caller refreshes later itself.
					_currentVoicePlayingCME = dto;

					// 刷新整个列表(当只修改某一item界面时能只更新来提升性能此处就不需要刷新)
					if(refreshListView)
					{
						ListAdapterImpl.this.notifyDataSetChanged();
					}
				}

				/**
				 * 播放指定的语音消息.
				 *
				 * @param entity 本界面的聊天实体类
				 * @return true表示语音开始播放了，否则播放并没有真实开始（比如因为语音文件不存在导致）
				 */
				private boolean playVoice(final PhotosViewActivity.IdentDTO entity)
				{
					// Nothing happens and false is returned unless the caller has already marked a
					// clip, or if the entity has no file name.
					if(_currentVoicePlayingCME != null)
					{
						// 如果是声音消息，尝试播放一下
						String voiceFileName = entity.getRes_file_name();
						if(voiceFileName != null)
						{
							// The local path is the save directory with a slash plus the clip's
							// file name, the same directory the download below writes to.
							String fileFullPath = UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(context) + voiceFileName;
							File tempFile = new File(fileFullPath);

							// 如果目标语音文件存在，则直接播放
							if(tempFile.exists())
							{
								try
								{
									// 启动语音播放（注意：如果播放中又点击了新的消息，则将会停止当前播放继续呼叫新的语音消息！）
									this.voicePlayer.play(fileFullPath);
									// True is returned only here, when a local file has started
									// playing.
									return true;
								}
								catch (Exception e)
								{
									// Execution falls through to return false, so the caller
									// clears the playing mark.
									WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
								}
							}
							// 如果目标语音文件不存在，则立即启动后台下载
							else
							{
								// The download goes to the save directory, so the next tap finds
								// the file locally and plays it without downloading.
								new HttpFileDownloadHelper.DownloadAsyncRoot((Activity) context
										, UploadPVoiceHelper.getVoiceDownloadURL(context, voiceFileName)
										, UploadPVoiceHelper.getSendVoiceSavedDir(context))
								{
									@Override
									protected void onPreExecute()
									{
										// Status 1 makes setupDownloadStatusForVoiceView show the
										// progress bar for this row.
										entity.getDownloadStatus().setStatus(1);
										ListAdapterImpl.this.notifyDataSetChanged();
									}

									@Override
									protected void onProgressUpdate(Integer... netloadingProgress)
									{
										// The first value is the progress; each update redraws the
										// whole list.
										entity.getDownloadStatus().setProgress(netloadingProgress[0]);
										ListAdapterImpl.this.notifyDataSetChanged();
									}

									@Override
									protected void onPostExecute_onSucess(String savedFilePath)
									{
										// 下载成功就立即播放
										try
										{
											// The clip is marked as playing without a redraw, then
											// its status is set to 2, so the single notify below
											// shows both changes.
											voicePlayer.play(savedFilePath);
											setPlayingStatus(entity, false);
											entity.getDownloadStatus().setStatus(2);
											ListAdapterImpl.this.notifyDataSetChanged();
										}
										catch (Exception e)
										{
											WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);
											clearPlayingStatus(true);
										}
									}

									@Override
									protected void onPostExecute_onException(Exception e)
									{
										WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);
										// Status 3 hides the progress bar; clearing the mark with
										// a refresh redraws the row.
										entity.getDownloadStatus().setStatus(3);
										clearPlayingStatus(true);
									}
								}.execute();
							}
						}
					}

					// The download branch also ends here with false, because playback starts only
					// in the download callback.
					return false;
				}

				/**
				 * 停止语音播放。
				 */
				private void stopVoice()
				{
					// 更新状态为开始停止
					clearPlayingStatus(true);

					// 停止播放
					try
					{
						// The mark is cleared before stopping, so the row shows as stopped even if
						// stop throws; such an exception is only logged.
						this.voicePlayer.stop();
					}
					catch (Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
		}
}
