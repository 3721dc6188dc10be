/*
 * Renders a chat conversation into a ListView as an abstract adapter whose subclass supplies the
 * message list, avatars, resend, the privacy check and the send step that follows an upload.
 * getView builds a ViewHolder once per recycled row according to message type, then on every bind
 * fills time, send status, voice play and download state, content and upload progress. Click
 * listeners stored in the holder carry the bound row position and dispatch by message type to
 * image, video, file, location, user-info, red packet or voice handling. State shared across rows
 * is the currently playing voice entity, the flag saying whether the bottom row is visible, and
 * the red packet dialog, which is built lazily and reused.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.VoicePlayer;
import com.selsatec.android.widget.AListAdapter2;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.api.GetRedPacketSubmitAsyncTask;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.VoicePlayerEx;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.redpacket.CustomDialog;
import com.renvovan.rainbowchat.logic.redpacket.OnRedPacketDialogClickListener;
import com.renvovan.rainbowchat.logic.redpacket.PostExecuteImpl;
import com.renvovan.rainbowchat.logic.redpacket.RedPacketViewHolder;
import com.renvovan.rainbowchat.selectContacts.ChatMsgEntityHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面的listview的适配器基类.
 */
public abstract class ChatListAdapter extends AListAdapter2<ChatMsgEntity> 
{
	/**
	 * Log tag; the simple class name of this abstract class, not of the concrete subclass.
	 */
	private static final String TAG = ChatListAdapter.class.getSimpleName();


    /**
     * The red packet dialog, its root view and its view holder are created together on first show
     * and reused; startActivity_Records and the null-result path of requestGetRedpacket set the
     * dialog and root view back to null so the next show inflates them again.
     */
    private CustomDialog mRedPacketDialog;
    private View mRedPacketDialogView;
    private RedPacketViewHolder mRedPacketViewHolder;

	/**
	 * May be null; the constructor then attaches no scroll listener and lastItemVisible keeps its
	 * initial value.
	 */
	protected ListView theListViewBtContact = null;
	/**
	 * Starts true so selectionLastLine scrolls to the end before any scroll event has been seen;
	 * onScroll keeps it current afterwards.
	 */
	private boolean lastItemVisible = true;

	/**
	 * Selects the single-chat path when non-null and the group path when null:
	 * updateHistoryMesssage picks the provider by it, a type 17 click only opens records directly
	 * when it is set, and the head click falls back to it.
	 */
	protected String friendUID = null;

	/**
	 * Bitmap loader rooted at the sent-picture directory; getView hands it to the content helper
	 * for every type except 15 and 16.
	 */
	protected AsyncBitmapLoader asyncLoader = null;

	/**
	 * Loader rooted at the received short video directory, used by getView only for types 15 and
	 * 16.
	 */
	protected AsyncBitmapLoader asyncLoaderForShortVideo = null;

	/**
	 * Holds the one VoicePlayerEx instance for this adapter; forParentDestraoy releases it.
	 */
	private VoicePlayerImpl voicePlayerWrapper = null;
	/**
	 * The entity whose voice is playing, or null; compared by object identity, so only the exact
	 * list element counts as playing.
	 */
	private ChatMsgEntity _currentVoicePlayingCME = null;

	/**
	 * 下载图片和语音等文件时传给下载地址构造方法的needDump参数.
	 */
	private boolean needDump = true;
	
	/**
	 * Stores needDump for the content listeners, which pass it on when building image and voice
	 * download URLs, and creates both bitmap loaders and the voice player up front.
	 */
	public ChatListAdapter(Activity context, ListView theListViewBtContact, String friendUID, boolean needDump)
	{
		super(context, -1);

		this.theListViewBtContact = theListViewBtContact;
		this.friendUID = friendUID;
		this.needDump = needDump;

		this.asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
		this.asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());

		this.voicePlayerWrapper = new VoicePlayerImpl();
		
		if(theListViewBtContact != null)
		{
			// 记录列表最后一行是否可见，用户向上翻看聊天记录时就不再自动滚动到最底部
			theListViewBtContact.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState)
				{}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						int totalItemCount)
				{
					// 判断滚动到底部
			         if(visibleItemCount + firstVisibleItem  == totalItemCount)
			         {
						 ChatListAdapter.this.setLastItemVisible(true);
						 
			        	 // Called on every onScroll callback while the bottom row is visible, not
			        	 // only on the first arrival, so overrides must tolerate repeated calls.
			        	 ChatListAdapter.this.onScrollToBottom();
			         }
			         else
			         {
			        	 ChatListAdapter.this.setLastItemVisible(false);
			         }
				}
			});
		}
	}

	public boolean isLastItemVisible() {
		return this.lastItemVisible;
	}
	private void setLastItemVisible(boolean lastItemVisible) {
		this.lastItemVisible = lastItemVisible;
	}
    /**
     * Empty hook for subclasses that react to reaching the bottom of the list.
     */
    protected void onScrollToBottom(){}

	/**
	 * Burn-after-read rows (type 32) report the type derived from their text by
	 * ChatMsgEntityHelper, so they recycle views with rows of that layout; Android requires
	 * results from 0 to getViewTypeCount() - 1.
	 */
	@Override
	public int getItemViewType(int position) {

		ChatMsgEntity cme = this.getChattingDatas().get(position);
		if (cme.getMsgType() == 32) {
			return ChatMsgEntityHelper.getMsgTypeByBurnReadMsg(cme.getText());
		}
		return cme.getMsgType();
	}

	@Override
	public int getViewTypeCount() {
		// Number of distinct view types the ListView keeps recycling pools for; every value
		// getItemViewType returns has to fit below it.
		return 32;
	}

	@Override
	protected ArrayList<ChatMsgEntity> createListData()
	{

		// Returns the subclass's backing list itself, so the adapter and the observable data
		// source share one list.
		return this.getChattingDatas().getDataList();
	}
	/**
	 * 含出聊天数据的列表对象.
	 */
	protected abstract ArrayListObservable<ChatMsgEntity> getChattingDatas();

	/**
	 * 判断指定文件是否位于给定目录之下.
	 */
	private static boolean isFileInsideDir(String dirPath, File file) {
		// Canonical paths resolve ".." segments and symbolic links before comparing; appending the
		// separator means a base of "/a/pics" does not match "/a/pics2/x.jpg". Any IOException
		// while resolving is reported as outside the directory.
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 取得当前用户自已的头像.
	 *
	 * @return Bitmap　 取得当前用户自已的头像
	 */
	protected Bitmap getLocalAvatarBitmap() {
		// Default has no avatar; setupHeadIconForGetView then leaves the head image as the layout
		// or the previous bind left it.
		return null;
	}

	/**
	 * 取得对方用户的头像.
	 *
	 * @return Bitmap　 取得对方用户的头像
	 */
	protected Bitmap getFriendAvatarBitmap() {
		// Default has no friend avatar; a null result leaves the head ImageView unchanged.
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Two phases: build the holder when no view is recycled, then bind the entity on every
		// call; the holder cached in the view's tag must match the type, which getItemViewType
		// guarantees for recycled views.
		ChatDataHelper.ViewHolder vh = null;
		final ChatMsgEntity entity = getChattingDatas().get(position);
		final int msgType = entity.getMsgType();
		if (convertView == null) {
			convertView = ChatDataHelper.inflateChattingListItemView(layoutInflater, msgType,entity.getText());
			// No layout exists for this type, so no row view is produced.
			if (convertView == null)
				return null;
			//添加时间显示的view部分
			if (msgType == 14) {
				vh = new ChatDataHelper.ViewHolder();
				vh.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				vh.tvContent = convertView
						.findViewById(R.id.tv_chatcontent);
			}else if (msgType == 25 || msgType == 26) {
				vh = new ChatDataHelper.ViewHolder();
				vh.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				vh.tvContent = convertView
						.findViewById(R.id.tv_chatcontent);
			}
			//其它类型的消息
			else{
				// For all other types every optional view is looked up; findViewById returns null
				// for ids the inflated layout lacks, so several holder fields may be null for a
				// given type.
				vh = new ChatDataHelper.ViewHolder();
				vh.tvSendTime = (TextView) convertView
						.findViewById(R.id.tv_sendtime);
				vh.tvContentMainLayout = (ViewGroup) convertView
						.findViewById(R.id.tv_chatcontent_main_layout);
				vh.tvContent = convertView
						.findViewById(R.id.tv_chatcontent);
				//添加发送失败的view部分
				vh.tvChatSendFaild = (ImageView) convertView
						.findViewById(R.id.tv_chat_send_faild);
				vh.isComMsg = msgType;
				vh.tvUserHead = (ImageView) convertView
						.findViewById(R.id.iv_userhead);

				// The read-hint view is only looked up for types 32, 0 and 4.
				if (msgType == 32 || msgType == 0 || msgType == 4) {
					vh.tv_ruan_read_hint = (TextView) convertView
							.findViewById(R.id.tv_ruan_read_hint);
				}
				vh.tvSendstatusSencondaryLayout = convertView
						.findViewById(R.id.tv_sendstatus_sencondary_ll);
				vh.tvSendstatusSencondaryHintView = (TextView) convertView
						.findViewById(R.id.tv_sendstatus_sencondary_viewHint);

				vh.tv_redpacket_get_hint = (TextView) convertView
						.findViewById(R.id.tv_redpacket_get_hint);
				vh.tv_location_hint = (TextView) convertView
						.findViewById(R.id.tv_location_hint);

				vh.tv_business_card_name = (TextView) convertView
						.findViewById(R.id.tv_business_card_name);
				vh.iv_business_card_head = (ImageView) convertView
						.findViewById(R.id.iv_business_card_head);

				vh.tvContent_playStatus = (ImageView) convertView
						.findViewById(R.id.tv_chatcontent_playStatus_for_voice);


				vh.tv_chatcontent_fileicon_forFile = (ImageView) convertView
						.findViewById(R.id.tv_chatcontent_fileicon_forFile);


				vh.tv_chatcontent_filesize_forFile = (TextView) convertView
						.findViewById(R.id.tv_chatcontent_filesize_forFile);


				vh.tv_chatcontent_previewimg_forShorVideo = (ImageView) convertView
						.findViewById(R.id.tv_chatcontent_previewimg_forShortVideo);


				//添加进度条控件
				vh.tvProgressBar = (ProgressBar) convertView
						.findViewById(R.id.tv_chatcontent_Progress);

				// Each row view gets its own listener objects once; because the view is reused
				// across positions, the bind phase must update their position every time.
				ContentOnClickListener contentOnClickListener = new ContentOnClickListener(this.needDump);
				vh.tvContentMainLayout.setOnClickListener(contentOnClickListener);
				vh.contentOnClickListener = contentOnClickListener;

				HeadIconOnClickListener headIconOnClickListener = new HeadIconOnClickListener();
				vh.tvUserHead.setOnClickListener(headIconOnClickListener);
				vh.headIconOnClickListener = headIconOnClickListener;

				// The send-failed icon may be missing from some layouts, so its listener is only
				// attached when present.
				if(vh.tvChatSendFaild != null) {
					SendFailedImageOnClickListener sendFailedImageOnClickListener = new SendFailedImageOnClickListener();
					vh.tvChatSendFaild.setOnClickListener(sendFailedImageOnClickListener);
					vh.sendFialedOnClickListener = sendFailedImageOnClickListener;
				}
			}

			// Caching the holder in the tag avoids repeating the lookups when the view is
			// recycled.
			convertView.setTag(vh);
		} else {
			vh = (ChatDataHelper.ViewHolder) convertView.getTag();
		}
		// Bind phase: for types 14, 25 and 26 only time and text are set; 25 and 26 prefix the
		// text with the entity name.
		if (msgType == 14) {
			vh.tvSendTime.setText(entity.getDateHuman());
			((TextView)vh.tvContent).setText(entity.getText());
		}else if(msgType == 26 || msgType == 25) {
			vh.tvSendTime.setText(entity.getDateHuman());
            ((TextView)vh.tvContent).setText(entity.getName() + entity.getText());
        }else{
			((ContentOnClickListener) vh.contentOnClickListener).setPosition(position);
			((HeadIconOnClickListener) vh.headIconOnClickListener).setPosition(position);

			//添加发送失败的监听
			if(vh.tvChatSendFaild != null && msgType != 28 && msgType != 30) {
				((SendFailedImageOnClickListener)vh.sendFialedOnClickListener).setPosition(position);
			}

			// Order of the following steps: time, send-status icon, voice play icon, voice
			// download bar, content, then type-specific upload progress, then avatar.
			vh.tvSendTime.setText(entity.getDateHuman());

			// 设置消息发送状态
			setupSendStatusForGetView(entity, vh.tvChatSendFaild);

			//设置播放图标的显示隐藏
			setupPlayStatusForVoiceView(entity, vh.tvContent_playStatus);

			//播放网络语音的下载进度
			setupDownloadStatusForVoiceView(entity, vh.tvProgressBar);

					// Content is filled by ChatDataHelper; types 16 and 15 get the short-video
					// loader, all others the sent-picture loader.
					ChatDataHelper.setChatMessageItemContentValue(context, this, vh, entity.getText(), entity.getMsgType()
							, (entity.getMsgType() == 16 || entity.getMsgType() == 15) ? this.asyncLoaderForShortVideo : this.asyncLoader);

					// Types 4 and 6 go through the secondary send status handling, which can start
					// the file upload when the status is 1.
					if(entity.getMsgType() == 4 || entity.getMsgType() == 6)
						// 设置消息内容为“发送中”、“发送失败”、“发送成功”时的显示内容
						processImageOrVoiceMessageOfSentForGetView(context, entity, vh.tvSendstatusSencondaryLayout, vh.tvSendstatusSencondaryHintView, this.createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()), entity.getMsgType());
					else if(entity.getMsgType() == 23)
						setVisibleForImageAndVoiceMessageSecondaryProgress(vh.tvSendstatusSencondaryLayout, vh.tvSendstatusSencondaryHintView, false);
					else if(entity.getMsgType() == 32) {
						try {
							// The burn-after-read text is JSON; only when "type" is 1 does the row
							// take the upload path, and invalid JSON is printed and otherwise
							// ignored.
							JSONObject jsonObject = new JSONObject(entity.getText());
							if (!jsonObject.isNull("type") && jsonObject.optInt("type") == 1) {
								processImageOrVoiceMessageOfSentForGetView(context, entity, vh.tvSendstatusSencondaryLayout, vh.tvSendstatusSencondaryHintView, this.createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()), entity.getMsgType());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// Types 12 and 15 use their own progress displays driven by the entity's
					// progress value.
					if(entity.getMsgType() == 12)
						processBigFileMessageOfSentForGetView(context, entity, vh);
					if(entity.getMsgType() == 15)
						processShortVideoMessageOfSentForGetView(context, entity, vh);

			//设置头像
			setupHeadIconForGetView(entity, vh.tvUserHead);
		}
		return convertView;
	}

	/**
	 * Used by the voice player to redraw rows; it calls the base notify directly, so it never goes
	 * through the overridable notifyDataSetChanged.
	 */
	public void notifyDataSetChangedNotSelectLastLine() {
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Only delegates to the base implementation.
		super.notifyDataSetChanged();
	}

    private void updateHistoryMesssage(ChatMsgEntity entity, RedPacketBean packetBean) {
		// With friendUID set, the single-chat provider is updated under the entity name; otherwise
		// the group provider is updated under the packet's mis_user_uid. Either way its observers
		// are notified so other views see the new status.
		if(friendUID != null) {
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
					.updateMessage(context, entity.getName(), entity);
			MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().notifyAllObserver();
		} else {
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
					.updateMessage(context, packetBean.getMis_user_uid(), entity);
			MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().notifyAllObserver();
		}
	}

    private void showGetRedPacket(final ChatMsgEntity entity) {
        // The entity text is parsed as a RedPacketBean; status 0 shows the claim dialog, any other
        // status opens the records screen straight away.
        final RedPacketBean packetBean = new Gson().fromJson(entity.getText(), RedPacketBean.class);
        Log.d(TAG, "onClick: entity.getMsgType() ==" + entity.getMsgType());
        if (packetBean.getStatus() == 0) {
            // The dialog is inflated once and kept; each show refreshes the data and replaces the
            // click listener so the callbacks use this packet and entity.
            if (mRedPacketDialogView == null) {
                mRedPacketDialogView = View.inflate(context, R.layout.dialog_red_packet, null);
                mRedPacketViewHolder = new RedPacketViewHolder(context, mRedPacketDialogView);
                mRedPacketDialog = new CustomDialog(context, mRedPacketDialogView, R.style.custom_dialog);
                mRedPacketDialog.setCancelable(true);
            }
            mRedPacketViewHolder.setData(packetBean);
            mRedPacketViewHolder.setOnRedPacketDialogClickListener(new OnRedPacketDialogClickListener() {
                @Override
                public void onCloseClick() {
                    mRedPacketDialog.dismiss();
                }

                @Override
                public void onOpenClick() {
                    requestGetRedpacket(packetBean, entity);
                }
            });
            mRedPacketDialog.show();
        } else {
            context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, packetBean.getRedpack_id(), entity.getName(), packetBean.getDesc()));
        }
    }

    private void requestGetRedpacket(final RedPacketBean packetBean, final ChatMsgEntity entity) {
        // Runs on a new thread that sleeps one second and then creates and executes the claim task
        // with the packet id; the result arrives in onPostExecuteImpl.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GetRedPacketSubmitAsyncTask task = new GetRedPacketSubmitAsyncTask(context, false);
                task.setmListener(new PostExecuteImpl() {
                    @Override
                    public void onPostExecuteImpl(Object o) {
                        // Outcome to status: null result gives 4; code 6 gives 1; codes other than
                        // 0 and 6 give 4; code 0 with "result" equal to 1 gives 1; code 0 without
                        // "result" opens records without saving. Example: code 0 and {"result":1}
                        // sets status 1, rewrites the text, updates history and opens records.
                        if (o != null) {
                            ResultBean resultBean = new Gson().fromJson(o.toString(), ResultBean.class);
                            if (resultBean.getResultCode() == 0) {

                                try {
                                    JSONObject jsonObject = new JSONObject(resultBean.getResultValue().toString());
                                    if (!jsonObject.isNull("result")) {
                                        if (jsonObject.optInt("result") == 1) {
                                            packetBean.setStatus(1);
                                        }
                                    } else {
                                        startActivity_Records(packetBean, entity);
                                        return;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                            } else if (resultBean.getResultCode() == 6) {
                                packetBean.setStatus(1);
                            } else {
                                packetBean.setStatus(4);
                            }
                            // Rewriting the entity text with the new status means the next click
                            // on this row sees a non-zero status and skips the dialog.
                            entity.setText(new Gson().toJson(packetBean));
                            updateHistoryMesssage(entity, packetBean);
                            startActivity_Records(packetBean, entity);

                        } else {
                            // With no result at all the packet is marked 4, saved, and the dialog
                            // dismissed and dropped without opening records.
                            packetBean.setStatus(4);
                            entity.setText(new Gson().toJson(packetBean));
                            updateHistoryMesssage(entity, packetBean);
                            if (mRedPacketDialog != null) {
                                mRedPacketDialog.dismiss();
                            }
                            mRedPacketDialog = null;
                            mRedPacketDialogView = null;
                        }
                    }
                });
                task.execute(packetBean.getRedpack_id());
            }
        }).start();
    }

    private void startActivity_Records(RedPacketBean packetBean, ChatMsgEntity entity) {
        // Opens the records screen first, then dismisses and drops the dialog so the next show
        // rebuilds it.
        context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, packetBean.getRedpack_id(), entity.getName(), packetBean.getDesc()));
        if (mRedPacketDialog != null) {
            mRedPacketDialog.dismiss();
        }
        mRedPacketDialog = null;
        mRedPacketDialogView = null;
    }

	/**
	 * 根据图片或语音消息的二级发送状态设置显示内容，需要时开始上传文件.
	 */
	private static void processImageOrVoiceMessageOfSentForGetView(final Context context, final ChatMsgEntity entity
			, final View tvSendstatusSencondaryLayout, final TextView tvSendstatusSencondaryHintView
			, final Observer observerForImageAndVoiceUploadProcessOK, int msgType) {
		// Status transitions come from the upload callbacks: processing sets 2 and shows the
		// sending hint, processOk sets 3 and hides the area, processFaild sets 4 and marks the
		// send status 2, which setupSendStatusForGetView shows as the error icon. Status 1 shows
		// the pending hint and starts the upload; 0 and 3 hide the area.
		switch (entity.getSendStatusSecondary()) {
			case 0:
			case 3:
				setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView, false);
				break;
			case 1:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				// With no text there is no file name, so no upload is started and the row stays at
				// status 1.
				if (entity.getText() != null) {
					final String imageOrVoiceFileName = entity.getText();
					// File name and fingerprint are captured now so processOk can hand them to the
					// observer even if the entity changes later.
					final String fingerPrint = entity.getFingerPrintOfProtocal();
					ChatMsgEntity.SendStatusSecondaryResult uploadResult = new ChatMsgEntity.SendStatusSecondaryResult() {
						@Override
						public void processing() {
							entity.setSendStatusSecondary(2);
							ChatListAdapter.setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout
									, tvSendstatusSencondaryHintView, true
									, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
						}

						@Override
						public void processFaild() {
							entity.setSendStatusSecondary(4);
							entity.setSendStatus(2);
						}

						@Override
						public void processOk() {
							entity.setSendStatusSecondary(3);
							ChatListAdapter.setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout
									, tvSendstatusSencondaryHintView, false);
							// The observer from createObserverForImageOrVoiceUploadProcessOK
							// receives an Object[] of {file name, fingerprint}.
							Observer observer = observerForImageAndVoiceUploadProcessOK;
							if (observer != null) {
								observer.update(null, new Object[]{imageOrVoiceFileName, fingerPrint});
							}
						}
					};
					// Type 4 uploads an image and type 6 a voice file; type 32 uploads the image
					// named by the JSON "msg" field, while the observer still receives the whole
					// JSON text as its file name.
					if (msgType == 4) {
						SendImageHelper.processImageUpload(context, imageOrVoiceFileName, uploadResult, false);
					} else if (msgType == 6) {
						SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, uploadResult, false);
					} else if (msgType == 32) {
						try {
							JSONObject jsonObject = new JSONObject(imageOrVoiceFileName);
							if (!jsonObject.isNull("type") && jsonObject.optInt("type") == 1) {
								SendImageHelper.processImageUpload(context, jsonObject.getString("msg"), uploadResult, false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 2:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			case 4:
				setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, tvSendstatusSencondaryHintView
						, true, context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
				break;
			default:
				break;
		}
	}

	private static void processBigFileMessageOfSentForGetView(Context context, ChatMsgEntity entity, ChatDataHelper.ViewHolder vh) {
		// Status 3 first sets the bar to the stored progress and then falls through to hide the
		// area and reset the stored progress to 0; for example progress 100 at status 3 leaves the
		// bar at 100, the area hidden and the entity at 0.
		switch (entity.getSendStatusSecondary()) {
			case 3:
				vh.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				// 继续执行下面的隐藏处理
			case 0:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				entity.setSendStatusSecondaryProgress(0);
				break;
			case 1:
				// Status 1 shows the area without touching the bar; status 2 also moves the bar to
				// the stored progress.
				vh.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				vh.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
				break;
			case 4:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	private static void processShortVideoMessageOfSentForGetView(Context context, ChatMsgEntity entity, ChatDataHelper.ViewHolder vh) {
		// Progress is shown as text with the percent sign in front: status 1 shows "%0", status 2
		// with progress 42 shows "%42"; statuses 0 and 3 hide the area and clear the text, 4 only
		// hides it.
		switch (entity.getSendStatusSecondary()) {
			case 0:
			case 3:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				vh.tvSendstatusSencondaryHintView.setText("");
				break;
			case 1:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				vh.tvSendstatusSencondaryHintView.setText("%0");
				break;
			case 2:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
				vh.tvSendstatusSencondaryHintView.setText("%" + entity.getSendStatusSecondaryProgress());
				break;
			case 4:
				vh.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}

	private static void setVisibleForImageAndVoiceMessageSecondaryProgress(View layout, TextView hintView, boolean visible) {
		// Passes a null hint so the hint text is left as it was.
		setVisibleForImageMessageSecondaryProgress(layout, hintView, visible, null);
	}

	private static void setVisibleForImageMessageSecondaryProgress(View layout, TextView hintView, boolean visible, String hint) {
		// Either view may be null; visibility is only set on a present layout and text only when
		// both the hint view and the hint are non-null.
		if (layout != null) {
			if (visible)
				layout.setVisibility(View.VISIBLE);
			else
				layout.setVisibility(View.GONE);
		}
		if (hintView != null && hint != null)
			hintView.setText(hint);
	}

	/**
	 * The resulting observer expects the data argument to be an Object[] whose first two elements
	 * are Strings, as built in processOk, and forwards them with the message type to the subclass.
	 */
	protected Observer createObserverForImageOrVoiceUploadProcessOK(final int msgType) {
		return new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				Object[] dataArray = (Object[]) data;

				String _serverFileName = (String)dataArray[0];
				String _fp = (String)dataArray[1];

				sendImageOrVoiceMessageAsyncImpl(msgType, _serverFileName, _fp);
			}
		};
	}

	/**
	 * Subclass sends the actual chat message once the file named by _serverFileName has been
	 * uploaded; _fp is the message fingerprint captured before the upload.
	 */
	protected abstract void sendImageOrVoiceMessageAsyncImpl(int msgType, String _serverFileName, String _fp);


	protected void setupPlayStatusForVoiceView(ChatMsgEntity cmde, ImageView ivVoicePlay) {

		// Only types 6 and 7 are handled; type 7 uses the left-side drawables, type 6 the
		// right-side ones, and other types leave the view alone.
		if (cmde.getMsgType() == 7 ||
				cmde.getMsgType() == 6) {
			boolean isPlaying = this.voicePlayerWrapper.isEntityVoicePlaying(cmde);
			int resID = 0;

			// A playing entity gets the animated drawable, which must be started explicitly after
			// being set; the redraw from setPlayingStatus or clearPlayingStatus switches between
			// animated and static icons.
			if (isPlaying) {
				if (cmde.getMsgType() == 7) {
					resID = R.drawable.chatting_voice_playing_anim_l;
				} else if (cmde.getMsgType() == 6) {

					resID = R.drawable.chatting_voice_playing_anim_r;
				}
				if (resID != 0) {
					ivVoicePlay.setImageResource(resID);
					((AnimationDrawable) ivVoicePlay.getDrawable()).start();
				}
			} else {
				if (cmde.getMsgType() == 7) {
					resID = R.drawable.chatting_voice_normal_l;
				} else if (cmde.getMsgType() == 6) {

					resID = R.drawable.chatting_voice_normal_r;
				}
				ivVoicePlay.setImageResource(resID);
			}
		}
	}

	/**
	 * 设置语音消息文件下载过程中的进度显示.
	 *
	 * @param cmde
	 * @param pbVoiceDownload
	 */
	protected void setupDownloadStatusForVoiceView(ChatMsgEntity cmde, ProgressBar pbVoiceDownload){

		// Only type 7 shows a download bar, matching playVoice, which downloads only for that
		// type. Status 1 shows the bar with the stored progress; 0, 2 and 3 hide it; other values
		// leave it as is.
		if(cmde.getMsgType() == 7)
		{
			int downloadStatus = cmde.getDownloadStatus().getStatus();
			switch(downloadStatus)
			{
			case 0:
			case 2:
			case 3:
				pbVoiceDownload.setVisibility(View.GONE);
				break;
			case 1:
				pbVoiceDownload.setVisibility(View.VISIBLE);
				pbVoiceDownload.setProgress(cmde.getDownloadStatus().getProgress());
				break;
			}
		}
	}

	protected void setupSendStatusForGetView(ChatMsgEntity cmde, ImageView ivChatSendFaild) {
		// Outgoing rows: send status 2 shows the error icon, 1 hides the icon, and any other value
		// shows the loading drawable. Incoming rows only clear the icon for types 30 and 28 and
		// otherwise leave it untouched.
		int whichResID = 0;
		// 对自已的消息状态进行处理（对方的消息状态是没有意义的哦）
		if (cmde.isOutgoing()) {
			int _s = cmde.getSendStatus();
			if (_s == 2) {
				whichResID = R.drawable.chatting_list_view_item_msg_send_error;
				ivChatSendFaild.setImageResource(whichResID);
				ivChatSendFaild.setVisibility(View.VISIBLE);
			}
			else {
				if(_s == 1) {
					ivChatSendFaild.setImageDrawable(null);
					ivChatSendFaild.setVisibility(View.GONE);
				}
				else {
					whichResID = R.drawable.common_loading_small1;
					ivChatSendFaild.setImageResource(whichResID);
					ivChatSendFaild.setVisibility(View.VISIBLE);
				}
			}

			// Started only when the drawable just set is an AnimationDrawable; the instanceof test
			// also covers the null drawable set for status 1.
			if(ivChatSendFaild.getDrawable() != null && ivChatSendFaild.getDrawable() instanceof AnimationDrawable)
			{
				((AnimationDrawable)ivChatSendFaild.getDrawable()).start();
			}
		} else {
			if(cmde.getMsgType() == 30 ||
					cmde.getMsgType() == 28) {
				ivChatSendFaild.setImageDrawable(null);
				ivChatSendFaild.setVisibility(View.GONE);
			}
		}
	}


	protected void setupHeadIconForGetView(ChatMsgEntity cmde, ImageView ivHead) {
		// A null avatar from either getter leaves the ImageView unchanged, so a recycled row may
		// keep the previous image.
		if (cmde.isOutgoing()) {
			Bitmap avatar = this.getLocalAvatarBitmap();
			if (avatar != null)
				ivHead.setImageBitmap(avatar);
		} else {
			// “000000”不设置好友头像
			if(this.friendUID == null || !this.friendUID.equals("000000"))
			{
				Bitmap avatar = this.getFriendAvatarBitmap();
				if (avatar != null)
					ivHead.setImageBitmap(avatar);
			}
		}
	}

	/**
	 * 选择最后一行数据并显示.
	 */
	protected void selectionLastLine()
	{
		// Scrolls only if the bottom row was visible at the last scroll event, so incoming
		// messages don't pull a user away from older history.
		if(this.isLastItemVisible()) {
			showLastItem();
		}
	}
	public void showLastItem() {
		// Selects the last index of the list view, so the list view must be non-null here.
		this.theListViewBtContact.setSelection(this.theListViewBtContact.getCount() - 1);
	}

	public void forParentDestraoy()
	{
		// Releases the voice player owned by this adapter.
		this.voicePlayerWrapper.release();
	}

	/**
	 * Keeps one VoicePlayerEx and records the playing entity in the adapter's field; finishing
	 * playback clears that entity and redraws the list so the icon stops animating.
	 */
	private class VoicePlayerImpl {
		private VoicePlayer voicePlayer = null; //语音播放器

		public VoicePlayerImpl() {
			voicePlayer = new VoicePlayerEx(context, true);
			//设置语音播放完成时的动作
			voicePlayer.setOnCompletionObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					clearPlayingStatus(true);
				}
			});
		}


		/**
		 * 释放相关资源.
		 */
		private void release(){
			this.voicePlayer.release();
		}

		/**
		 * 判断指定的实体是否为正在播放的语音消息.
		 *
		 * @param cmde
		 * @return
		 */
		private boolean isEntityVoicePlaying(ChatMsgEntity cmde) {
			// Identity comparison: true only for the exact entity object set by setPlayingStatus.
			return ChatListAdapter.this._currentVoicePlayingCME != null
					&& ChatListAdapter.this._currentVoicePlayingCME == cmde;
		}

		private void clearPlayingStatus(boolean updateList) {
			setPlayingStatus(null, updateList);
		}

		/**
		 * 设置正在语音的CME对象
		 * @param playEntity 实体对象
		 * @param updateList 是否刷新界面
		 */
		private void setPlayingStatus(ChatMsgEntity playEntity, boolean updateList) {
			// updateList false changes the state without a redraw; the download success path
			// redraws itself afterwards.
			ChatListAdapter.this._currentVoicePlayingCME = playEntity;

			if (updateList) {
				ChatListAdapter.this.notifyDataSetChangedNotSelectLastLine();
			}
		}

		/**
		 * 播放语音.
		 *
		 * @param cme 已存在的实体。
		 * @return true表示已开始播放本地语音文件，否则为false
		 */
		private boolean playVoice(final ChatMsgEntity cme, final boolean needDump) {

			// 本地已存在的语音文件可以直接播放
			String voiceFileName = (ChatListAdapter.this._currentVoicePlayingCME!=null) ? ChatListAdapter.this._currentVoicePlayingCME.getText() : null;
			// Plays the text of the current playing entity, which onClick sets to cme just before
			// calling, so it is cme's file name; a null name returns false. Names resolving
			// outside the voice directory are refused with a toast.
			if(voiceFileName != null) {
				String actuallVoiceFullFileName = SendVoiceHelper.getSendVoiceSavedDirHasSlash(context) + voiceFileName;
				File voiceFile = new File(actuallVoiceFullFileName);
				if (!isFileInsideDir(SendVoiceHelper.getSendVoiceSavedDirHasSlash(context), voiceFile)) {
					WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
					return false;
				}
				// A file already in the voice directory plays immediately and returns true; a play
				// exception shows a toast and returns false.
				boolean isLocalVoice = voiceFile.exists();
				if (isLocalVoice) {
					try {
						voicePlayer.play(actuallVoiceFullFileName);
						return true;
					}catch(Exception ex){
						WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
						return false;
					}
				}
				// 服务器文件，开始下载它
				else {
					// 只有收到的语音消息才从服务器下载
					if (cme.getMsgType() != 7) {
						WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild2), WidgetUtils.ToastType.INFO);
						return false;
					}

					// The download is asynchronous, so playVoice returns false at once and onClick
					// clears the playing state; onPostExecute_onSucess marks cme as playing again
					// once the file is saved and playing.
					String downloadURL = SendVoiceHelper.getVoiceDownloadURL(context, voiceFileName, needDump);
					new HttpFileDownloadHelper.DownloadAsyncRoot((Activity) context
							, downloadURL, SendVoiceHelper.getSendVoiceSavedDir(context))
					{
						@Override
						protected void onPreExecute()
						{
							// Status 1 makes setupDownloadStatusForVoiceView show the progress bar
							// on the next redraw.
							cme.getDownloadStatus().setStatus(1);
							ChatListAdapter.this.notifyDataSetChangedNotSelectLastLine();
						}

						@Override
						protected void onProgressUpdate(Integer ... values)
						{
							// Each progress value is stored on the entity and triggers a redraw,
							// so the bar follows the download.
							cme.getDownloadStatus().setProgress(values[0]);
							ChatListAdapter.this.notifyDataSetChangedNotSelectLastLine();
						}

						@Override
						protected void onPostExecute_onSucess(String savedVoiceFileName)
						{
							try {
								// Plays the saved file, then re-marks cme as playing and sets
								// download status 2, which hides the bar; a play failure shows a
								// toast and clears the playing state.
								voicePlayer.play(savedVoiceFileName);
								setPlayingStatus(cme, false);

								cme.getDownloadStatus().setStatus(2);
								ChatListAdapter.this.notifyDataSetChangedNotSelectLastLine();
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
							// Status 3 hides the bar; the playing state is cleared and the list
							// redrawn.
							cme.getDownloadStatus().setStatus(3);
							clearPlayingStatus(true);
						}
					}
					.execute();
				}
			}
			return false;
		}

		/**
		 * 停止语音播放.
		 */
		private void stopVoice() {
			// The playing state is cleared and redrawn before stopping, so the icon resets even if
			// stop throws; such exceptions are only logged.
			clearPlayingStatus(true);
			try
			{
				voicePlayer.stop();
			}
			catch (Exception e)
			{
				Log.w(TAG, e);
			}
		}
	}


	/**
	 * 单击消息显示内容对应的OnClickListener对象的定义：主要用于实现不同类型消息内容的单击逻辑。
	 *
	 * @see #getItem(int)
	 */
	private class ContentOnClickListener implements View.OnClickListener {
		/**
		 * Position of the row this listener's view is currently bound to, refreshed by getView on
		 * every bind.
		 */
		private int position = 0;
		/**
		 * Copied from the adapter at construction and used when building image and voice download
		 * URLs.
		 */
		private boolean needDump = true;
		
		public ContentOnClickListener(boolean needDump) {
			this.needDump = needDump;
		}

		public void setPosition(int pos) {
			this.position = pos;
		}

		/**
		 * 消息内容单击事件处理函数.
		 *
		 * @param v
		 */
		@Override
		public void onClick(final View v) {
			// Looks up the entity for the bound position, then branches on its message type.
			ChatMsgEntity cme = getItem(position);

			// Type 4 opens the image viewer on the local path built from the text, with no
			// existence check.
			if(cme.getMsgType() == 4){
				String fileName = cme.getText();
				if(fileName != null) {
					String actuallImageFullFileName = SendImageHelper.getSendPicSavedDirHasSlash(context) + fileName;
					((Activity)context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, actuallImageFullFileName));
				}
			}
			else if(cme.getMsgType() == 5)
			{
				String fileName = cme.getText();
				if(fileName != null) {
					// Type 5 refuses names that resolve outside the picture directory; an existing
					// local file opens directly, otherwise the viewer downloads from the image URL
					// into the picture directory.
					String actuallImageFullFileName = SendImageHelper.getSendPicSavedDirHasSlash(context) + fileName;
					File file = new File(actuallImageFullFileName);
					if (!isFileInsideDir(SendImageHelper.getSendPicSavedDirHasSlash(context), file))
						return;

					// 本地已存在该图片的情况
					if (file.exists())//- 显示之
					{
						((Activity)context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, file.getAbsolutePath()));
					}
					// 本地不存在该图片的情况
					else//- 下载之
					{
						((Activity)context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context
								, SendImageHelper.getImageDownloadURL(context, fileName, this.needDump)
								, SendImageHelper.getSendPicSavedDir(context)));//这里的path是最终图片保存在本地的目录路径
					}
				}
			}
			// 阅后即焚消息的显示
			else if(cme.getMsgType() == 32)
			{
				String text  = cme.getText();
				if(text != null) {
					try {
						// Burn-after-read with JSON "type" 1 follows the same local-or-download
						// rule using the "msg" field as file name; other types do nothing here.
						JSONObject jsonObject = new JSONObject(text);
						if (!jsonObject.isNull("type") && jsonObject.optInt("type") == 1) {
							String fileName = jsonObject.getString("msg");
							File file = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + fileName);
							if (!isFileInsideDir(SendImageHelper.getSendPicSavedDirHasSlash(context), file))
								return;
							if (file.exists())
								((Activity)context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, file.getAbsolutePath()));
							else
								((Activity)context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context
										, SendImageHelper.getImageDownloadURL(context, fileName, this.needDump)
										, SendImageHelper.getSendPicSavedDir(context)));//这里的path是最终图片保存在本地的目录路径
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// 普通语音消息
			else if(cme.getMsgType() == 6  || cme.getMsgType() == 7)
			{
				// 单击的是正在播放的语音则停止之，否则开始播放新的语音
				boolean isEntityPlayingCurrentVoice = ChatListAdapter.this.voicePlayerWrapper.isEntityVoicePlaying(cme);
				if (isEntityPlayingCurrentVoice)
				{
					ChatListAdapter.this.voicePlayerWrapper.stopVoice();
				} else {
					// 设置当前语音播放实体
					ChatListAdapter.this.voicePlayerWrapper.setPlayingStatus(cme, true);

					boolean playOK = ChatListAdapter.this.voicePlayerWrapper.playVoice(cme, this.needDump);
					if (!playOK) {
						// 清空之前的播放状态
						ChatListAdapter.this.voicePlayerWrapper.clearPlayingStatus(true);
					}
				}
			} else if (cme.getMsgType() == 12 || cme.getMsgType() == 13) {
				// Types 12 and 13 open the file viewer for the parent directory of the saved path;
				// only type 13 is allowed direct viewing, and any exception, such as a path
				// without a parent, is only logged.
				FileMeta fromObject = (FileMeta)cme.getTextObject();

				if(fromObject != null) {
					try
					{
						String fileName = fromObject.getFileName(); // 比如"简历.doc"
						String fileMd5 = fromObject.getFileMd5();
						long fileSize = fromObject.getFileLength();
						String fileLocalSavedFullFileName = fromObject.getFilePath();

						boolean canDirectViewer = cme.getMsgType() == 13;
						File actuallSaveFileDir = new File(fileLocalSavedFullFileName).getParentFile();
						Intent intent = IntentFactory.createBigFileViewerIntent((Activity)context, fileName, actuallSaveFileDir.getAbsolutePath(), fileMd5, fileSize, canDirectViewer);
						((Activity)context).startActivity(intent);
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}
			// 短视频消息
			else if(cme.getMsgType() == 15 || cme.getMsgType() == 16)
			{
				FileMeta fromObject = (FileMeta)cme.getTextObject();

				if(fromObject != null) {
					try
					{
						String fileName = fromObject.getFileName(); // 比如"xxxxxx.mp4"
						String fileMd5 = fromObject.getFileMd5();
						long fileSize = fromObject.getFileLength();
						String fileLocalSavedFullFileName = fromObject.getFilePath();
						// A missing file, or one whose length differs from the expected size,
						// opens the player with the download URL built from name and MD5; for
						// example an expected 1048576 bytes against a local 524288 triggers the
						// download.
						File actuallSavedFile = new File(fileLocalSavedFullFileName);
						File actuallSaveFileDir = actuallSavedFile.getParentFile();
						String actuallSaveFileDirPath = actuallSaveFileDir.getAbsolutePath();

						// 本地文件不存在或大小不符时需要先下载
						if (!actuallSavedFile.exists() || actuallSavedFile.length() != fileSize) {
							Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");

							Intent intent = com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context
									, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5)
									, actuallSaveFileDirPath);
							((Activity) context).startActivity(intent);
						}
						else {
							Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");
							((Activity) context).startActivity(com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, fileLocalSavedFullFileName));
						}
					}
					catch(Exception e)
					{
						Log.w(TAG, e);
					}
				}
			}else if (cme.getMsgType() == 17) {
                // Type 17 with friendUID set marks the packet status 4, saves it and opens the
                // records screen without the dialog; without friendUID it goes through the claim
                // dialog.
                if (friendUID != null) {
                    RedPacketBean packetBean = new Gson().fromJson(cme.getText(), RedPacketBean.class);
					packetBean.setStatus(4);
					cme.setText(new Gson().toJson(packetBean));
					updateHistoryMesssage(cme, packetBean);
					context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, packetBean.getRedpack_id(), cme.getName(), packetBean.getDesc()));
				} else {
					showGetRedPacket(cme);
                }

            } else if (cme.getMsgType() == 18) {
                // Type 18 always goes through showGetRedPacket, so status 0 shows the claim
                // dialog.
                showGetRedPacket(cme);
            } else if (cme.getMsgType() == 19) {
                // The location JSON gives latitude, longitude and address for the navigation
                // intent.
                LocationBean locationBean = new Gson().fromJson(cme.getText(), LocationBean.class);
				context.startActivity(IntentFactory.createNavigationAmapIntent(context, locationBean.getLatitude(),
						locationBean.getLongitude(), locationBean.getAddress()));
			} else if (cme.getMsgType() == 20) {
				try {
					// Same as type 19, except invalid JSON is ignored and nothing opens.
					LocationBean locationBean = new Gson().fromJson(cme.getText(), LocationBean.class);
					context.startActivity(IntentFactory.createNavigationAmapIntent(context, locationBean.getLatitude(),
							locationBean.getLongitude(), locationBean.getAddress()));
				} catch (JsonSyntaxException e) {
					//    发送数据有问题
				}
			} else if (cme.getMsgType() == 21 || cme.getMsgType() == 22) {
				try {
					// Looks up the user named by "user_uid"; optString yields an empty string when
					// the key is missing, and the lookup still runs.
					JSONObject json = new JSONObject(cme.getText());

					String uid = json.optString("user_uid");
					new FindFriendAsyncTask((Activity) context)
							.execute(GetFriendInfoTypeEnum.user_uid.getValue(), uid);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// 阅后即焚消息（需要通过阅后即焚界面显示）
			else if(cme.getMsgType() == 31)
			{
				String text  = cme.getText();
				if(text != null) {
					try {
						JSONObject jsonObject = new JSONObject(text);

						// Opens the burn-after-read screen with request code 4, so the result
						// returns to the hosting Activity. Type 1 uses the local image if present,
						// otherwise the download URL; type 0 passes a null path. "msg" is read
						// before the type check, so a missing "msg" throws and is only printed,
						// for either type.
						if (!jsonObject.isNull("type")) {
							int type = jsonObject.optInt("type");

							String fileName = jsonObject.getString("msg");
							// 图片类型
							if (type == 1) {

								File file = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + fileName);
								if (!isFileInsideDir(SendImageHelper.getSendPicSavedDirHasSlash(context), file))
									return;
								if (file.exists())
									((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, file.getAbsolutePath(), type, cme, friendUID), 4);
								else
									((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromUrl(context
											, SendImageHelper.getImageDownloadURL(context, fileName, this.needDump)
											, SendImageHelper.getSendPicSavedDir(context)//这里的path是最终图片保存在本地的目录路径
											, type, cme, friendUID), 4);
							}
							// 文本类型
							else if (type == 0) {
								((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, null, type, cme, friendUID), 4);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	

	/**
	 * 重新发送消息的具体实现（比如聊天、群聊等只需实现此方法即可）.
	 *
	 * @param cme
	 */
	protected abstract void reSendImpl(ChatMsgEntity cme);
	/**
	 * 重新发送的失败图片的监听，主要用于发送失败图标的点击
	 */
	private class SendFailedImageOnClickListener implements View.OnClickListener {
		/**
		 * Row position refreshed by getView; not refreshed for types 28 and 30.
		 */
		private int position = 0;

		public void setPosition(int pos) {
			this.position = pos;
		}
		@Override
		public void onClick(final View v) {
			// Only outgoing entities can be resent, and only after the user confirms the dialog;
			// incoming ones are ignored and a null entity is logged.
			final ChatMsgEntity cme = getItem(this.position);
			if(null != cme){
				if(cme.isOutgoing()){
					new MaterialDialog.Builder(context)
							.title(R.string.chat_resend_prompt_title)
							.content(R.string.chat_resend_prompt_msg)
							.positiveText(R.string.general_ok)
							.negativeText(R.string.general_cancel)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									reSendImpl(cme);
								}
							}).show();
				}
			}else{
				Log.w(TAG, "entity是null，消息重发不能继续哦。");
			}
		}
	}

	/**
	 * 头像消息显示内容对应的OnClickListener对象的定义.
	 *
	 */
	private class HeadIconOnClickListener implements View.OnClickListener
	{
		/**
		 * Row position refreshed by getView on every bind.
		 */
		private int position = 0;

		public void setPosition(int pos)
		{
			this.position = pos;
		}

		@Override
		public void onClick(final View v)
		{
			// Incoming messages: the subclass's privacy check decides whether profiles may be
			// viewed, and it is called with the fixed argument 0 rather than this row's position.
			ChatMsgEntity cme = getItem(this.position);
			int msgType = cme.getMsgType();


			// 来自对方
			if(!cme.isOutgoing())
			{
				// 被禁止查看群成员个人信息
				if(!ChatListAdapter.this.isPrivacyMember(0))
				{
					WidgetUtils.showToast(context, "本群禁止查看群成员信息", WidgetUtils.ToastType.INFO);
				}
				else
				{
					// 群聊天内容中显示“别人发出的...”消息时，需要准备调用它哦
					String o_user_uid = cme.getUidForBBSCome();
					// A non-empty sender uid from a group message is looked up first; otherwise
					// friendUID is used, and with neither nothing happens.
					if(!CommonUtils.isStringEmpty(o_user_uid))
					{
						new FindFriendAsyncTask((Activity)context)
								.execute(GetFriendInfoTypeEnum.user_uid.getValue(), o_user_uid);
					}
					// 单聊天时
					else
					{
						if(friendUID != null)
						{
							new FindFriendAsyncTask((Activity)context)
									.execute(GetFriendInfoTypeEnum.user_uid.getValue(), friendUID);
						}
					}
				}
			}
			// 来自自已
			else
			{
				// 准备启动用户查看界面
				Intent i = new Intent(context, UserActivity.class);
				// Tapping one's own avatar opens UserActivity.
				context.startActivity(i);
			}
		}
	}

	/**
	 * 判断是否允许查看消息发送者的个人信息.
	 *
	 * @param position
	 * @return true表示允许查看个人信息，否则不允许
	 */
	protected abstract boolean isPrivacyMember(int position);
}
