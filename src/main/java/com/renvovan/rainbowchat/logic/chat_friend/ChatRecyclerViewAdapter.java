/*
 * Binds chat message entities to recycler item views, choosing which child views to look up and
 * how to fill them by the entity's message type number, and caches the looked-up views in a holder
 * stored as the item view's tag. For ordinary messages each bind renders the send-status icon, the
 * content, the secondary upload or progress state, the avatar and the multi-select checkbox
 * layout. Types 4, 6 and 32 in secondary state 1 start an upload whose callbacks move the entity
 * to state 2, 3 or 4; on success an observer hands the file name and fingerprint to the subclass's
 * sendImageOrVoiceMessageAsyncImpl. Red-packet messages are parsed from their JSON text with Gson
 * and opened through a dialog that is built lazily. The claim result is written back into the
 * entity text and the message store. Subclasses supply resending, the actual send and the avatar
 * bitmaps.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseViewHolder;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.api.GetRedPacketSubmitAsyncTask;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.profile.photo.UploadPhotoHelper;
import com.renvovan.rainbowchat.logic.redpacket.CustomDialog;
import com.renvovan.rainbowchat.logic.redpacket.OnRedPacketDialogClickListener;
import com.renvovan.rainbowchat.logic.redpacket.PostExecuteImpl;
import com.renvovan.rainbowchat.logic.redpacket.RedPacketViewHolder;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面消息列表的Adapter。
 */
public abstract class ChatRecyclerViewAdapter extends BaseRecycleAdapter<ChatMsgEntity> {
    private final static String TAG = "ChatRecyclerViewAdapter";

    /**
     * 在聊天界面消息列表中实现：最后列表项是否可见的标识，即列表是否滚动到底部。
     * <p>
     * true表示最后一个列表项是可见的：列表当前自动滚到了底部；否则表示列表当前自动滚到了别处。
     */
    private boolean lastItemVisible = true;

    /**
     * 异步图片加载器：用于在图片消息列表项中显示图片消息。
     */
    protected AsyncBitmapLoader asyncLoader = null;


    /**
     * 异步视频加载器：用于在短视频消息列表项中显示视频消息的第一针效果图。
     */
    protected AsyncBitmapLoader asyncLoaderForShortVideo = null;

    /**
     * 当前正在播放语音的聊天实体。
     */
    private ChatMsgEntity _currentVoicePlayingCME = null;

    protected Context context = null;

    private final String mFriendUid; //聊天对象的uid，群聊时为null
    /**
     * Whether rows show the multi-select checkbox; setupCheckItem reads it on every bind, so a
     * change appears on each row only when that row is bound again.
     */
    private boolean showCheckbox = false;
    /**
     * Session type from the constructor: 1 hides the nickname view, while 2 fills in sender names
     * and hides the send-status icon for every status except 2.
     */
    private int chatType;
    /**
     * Index into mData of the row that started multi-select; initCheck pre-selects that entity, so
     * it must be a valid index whenever checkboxes are turned on.
     */
    private int firstMultiItemPosition = -1;//选择的聊天记录
    /**
     * Selected entities, matched with contains (equals) when binding; stays null until checkboxes
     * are first enabled, and is cleared and reseeded on each later enable.
     */
    private ArrayList mCheckList;

    /**
     * The red-packet dialog, its content view and its view holder are created together on first
     * use and dropped together after the records screen opens or a claim gets no reply, so the
     * next click builds fresh ones.
     */
    private CustomDialog mRedPacketDialog;
    private View mRedPacketDialogView;
    private RedPacketViewHolder mRedPacketViewHolder;

    /**
     * Both flags are static and shared by every adapter instance; they are passed to the image and
     * voice upload helpers as their mode flags and pick the image directory for file lengths.
     */
    private static boolean usedForUploadProfilePhoto = false;
    private static boolean usedForUploadProfilePVoice = false;


    /**
     * @param context     上下文对象
     * @param list        消息数据列表
     * @param friendUid   聊天对象uid
     * @param chatType    会话类型：1表示单聊会话，2表示群聊会话
     */
    public ChatRecyclerViewAdapter(Context context, List<ChatMsgEntity> list, String friendUid, int chatType) {
        super(context, list);
        this.chatType = chatType;
        this.context = context;
        mFriendUid = friendUid;
        // 创建异步加载数据的类
        asyncLoader = new AsyncBitmapLoader(SendImageHelper.getSendPicSavedDirHasSlash(context));
        // Short-video rows get a separate loader rooted at the received-video directory; convert
        // selects it for types 15 and 16 and uses asyncLoader for all other types.
        asyncLoaderForShortVideo = new AsyncBitmapLoader(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash());
    }

    /**
     * 在聊天界面消息列表中实现：最后列表项是否可见的标识，即列表是否滚动到底部。
     *
     * @return true表示最后一个列表项是可见的：列表当前自动滚到了底部；否则表示列表当前自动滚到了别处。
     */
    public boolean isLastItemVisible() {
        return lastItemVisible;
    }

    public void setLastItemVisible(boolean lastItemVisible) {
        this.lastItemVisible = lastItemVisible;
    }

    @Override
    protected void convert(BaseViewHolder holder, ChatMsgEntity entity, int position) {
        // The type number decides both which child views are looked up and how the row is filled;
        // types 14, 25 and 26 use a reduced holder holding only the time and content views.
        int type = entity.getMsgType();
        View myView = holder.itemView;
        ChatDataHelper.ViewHolder viewHolder;
        //优化：view内容显示的优化
        if (myView.getTag() == null) {
            if (type == 14) {//时间消息
                viewHolder = new ChatDataHelper.ViewHolder();
                viewHolder.tvSendTime = myView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContent = myView.findViewById(R.id.tv_chatcontent);
            } else if (type == 25 ||
                    type == 26) { //新朋友或新群成员加入
                viewHolder = new ChatDataHelper.ViewHolder();
                viewHolder.tvSendTime = myView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContent = myView.findViewById(R.id.tv_chatcontent);
            } else {
                viewHolder = new ChatDataHelper.ViewHolder();
                viewHolder.tvSendTime = myView.findViewById(R.id.tv_sendtime);
                viewHolder.tvContentMainLayout = myView.findViewById(R.id.tv_chatcontent_main_layout);
                viewHolder.tvContent = (myView.findViewById(R.id.tv_chatcontent));
                viewHolder.tvChatSendFaild = (myView.findViewById(R.id.tv_chat_send_faild));
                // isComMsg records the type of the first entity bound to this view and is not
                // updated when the cached holder is reused.
                viewHolder.isComMsg = type;
                viewHolder.tvUserHead = (myView.findViewById(R.id.iv_userhead));
                viewHolder.tv_nick = (myView.findViewById(R.id.tv_nick));
                // Single chats hide the nickname; the null check allows layouts that have no nick
                // view.
                if (chatType == 1 && viewHolder.tv_nick != null) {
                    viewHolder.tv_nick.setVisibility(View.GONE);
                }
                // The read-hint view is looked up only for types 32, 0 and 4, so the field stays
                // null for every other type.
                if (type == 32 ||
                        type == 0 ||
                        type == 4) {
                    viewHolder.tv_ruan_read_hint = (myView.findViewById(R.id.tv_ruan_read_hint));
                }
                viewHolder.tvSendstatusSencondaryLayout = myView.findViewById(R.id.tv_sendstatus_sencondary_ll);
                viewHolder.tvSendstatusSencondaryHintView = myView.findViewById(R.id.tv_sendstatus_sencondary_viewHint);
                viewHolder.tv_redpacket_get_hint = myView.findViewById(R.id.tv_redpacket_get_hint);
                viewHolder.tv_location_hint = myView.findViewById(R.id.tv_location_hint);
                viewHolder.tv_business_card_name = myView.findViewById(R.id.tv_business_card_name);
                viewHolder.iv_business_card_head = myView.findViewById(R.id.iv_business_card_head);
                viewHolder.tvContent_playStatus = myView.findViewById(R.id.tv_chatcontent_playStatus_for_voice);

                viewHolder.tv_chatcontent_fileicon_forFile = myView.findViewById(R.id.tv_chatcontent_fileicon_forFile);
                viewHolder.tv_chatcontent_filesize_forFile = myView.findViewById(R.id.tv_chatcontent_filesize_forFile);

                viewHolder.tv_chatcontent_previewimg_forShorVideo = myView.findViewById(R.id.tv_chatcontent_previewimg_forShortVideo);

                viewHolder.tvProgressBar = myView.findViewById(R.id.tv_chatcontent_Progress);

                viewHolder.checkBox = myView.findViewById(R.id.select);
                // Clicks on the checkbox, content area, avatar and failed-send icon, plus long
                // clicks on the content area, are routed to the base adapter's child listeners;
                // the failed-send icon is wired only when the layout contains one.
                holder.setOnClickListener(R.id.select, new BaseRecycleAdapter.OnItemChildClickListener());
                viewHolder.iv_userhead_layout = myView.findViewById(R.id.iv_userhead_layout);
                holder.setOnClickListener(R.id.tv_chatcontent_main_layout, new BaseRecycleAdapter.OnItemChildClickListener());
                holder.setOnLongClickListener(R.id.tv_chatcontent_main_layout, new BaseRecycleAdapter.OnItemChildLongClickListener());
                holder.setOnClickListener(R.id.iv_userhead, new BaseRecycleAdapter.OnItemChildClickListener());
                if (viewHolder.tvChatSendFaild != null) {
                    holder.setOnClickListener(R.id.tv_chat_send_faild, new BaseRecycleAdapter.OnItemChildClickListener());
                }
            }
            myView.setTag(viewHolder); //强制绑定
        } else {
            viewHolder = (ChatDataHelper.ViewHolder) myView.getTag();
        }


        /** 下来就是将消息对应的UI属性设定到viewHolder中 */
        if (type == 14) {// 时间消息
            // Type 14 shows the human-readable date in the time view and the entity text as its
            // content.
            viewHolder.tvSendTime.setText(entity.getDateHuman());
            ((TextView) viewHolder.tvContent).setText(entity.getText());
        } else if (type == 26 ||
                type == 25) {
            viewHolder.tvSendTime.setText(entity.getDateHuman());
            ((TextView) viewHolder.tvContent).setText(entity.getName() + entity.getText());
        } else {
            viewHolder.tvSendTime.setText(entity.getDateHuman());
            // 根据消息类型，设置消息发送状态显示view或msg发送faild时显示的“！”按钮
            setupSendStatusForGetView(entity, viewHolder.tvChatSendFaild);

            // In group chats only incoming rows are given the sender name; for outgoing rows the
            // nick view is left untouched.
            if (chatType == 2 && viewHolder.tv_nick != null) {
                if (!entity.isOutgoing())
                    viewHolder.tv_nick.setText(entity.getName());
            }

            // 判断是否是短视频
            boolean useShortVideoLoader = (entity.getMsgType() == 16
                    || entity.getMsgType() == 15);
            // 根据消息类型，设置消息显示view
            ChatDataHelper.setChatMessageRecycleViewItemContentValue(context, this, viewHolder, entity.getText(), entity.getMsgType(), useShortVideoLoader ? asyncLoaderForShortVideo : asyncLoader);

            // Types 4 and 6 run the upload state handler with an observer bound to their own type,
            // so a finished upload is sent with the matching content type.
            if (entity.getMsgType() == 4
                    || entity.getMsgType() == 6) {
                processImageOrVoiceMessageOfSentForGetView(context, entity, viewHolder.tvSendstatusSencondaryLayout, viewHolder.tvSendstatusSencondaryHintView, createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()), entity.getMsgType());
            } else if (entity.getMsgType() == 23) {
                // Type 23 hides the secondary status area and passes no hint text, so the existing
                // text stays as it is.
                setVisibleForImageAndVoiceMessageSecondaryProgress(viewHolder.tvSendstatusSencondaryLayout, viewHolder.tvSendstatusSencondaryHintView, false);
            } else if (entity.getMsgType() == 32) {
                try {
                    // 处理发送进度和状态显示
                    JSONObject json = new JSONObject(entity.getText());
                    // Type 32 content is JSON, and the upload handler runs only when its "type"
                    // field is present and equals 1. Text that is not valid JSON is logged and the
                    // status area is left unchanged.
                    if (!json.isNull("type") && json.optInt("type") == 1) {
                        processImageOrVoiceMessageOfSentForGetView(context, entity, viewHolder.tvSendstatusSencondaryLayout, viewHolder.tvSendstatusSencondaryHintView, createObserverForImageOrVoiceUploadProcessOK(entity.getMsgType()), entity.getMsgType());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            // Type 12 goes to the big-file handler and type 15 to the short-video handler; both
            // drive the secondary layout and progress views in the holder.
            if (entity.getMsgType() == 12) {
                processBigFileMessageOfSentForGetView(context, entity, viewHolder);
            }

            if (entity.getMsgType() == 15) {
                processShortVideoMessageOfSentForGetView(context, entity, viewHolder);
            }

            // 设置聊天用户列表头像的显示
            setupHeadIconForGetView(entity, viewHolder.tvUserHead);

            // Runs last so the checkbox margins are applied after content and avatar; every layout
            // used in this branch must contain the avatar and time views, because setupCheckItem
            // reads their layout params.
            setupCheckItem(viewHolder, entity);
        }
    }

    private void setupCheckItem(ChatDataHelper.ViewHolder holder, ChatMsgEntity entity) {
        // Both layout params are cast to MarginLayoutParams, so the parents of the avatar and time
        // views must supply margin params.
        ViewGroup.MarginLayoutParams headIconParams = (ViewGroup.MarginLayoutParams) holder.tvUserHead.getLayoutParams();
        ViewGroup.MarginLayoutParams sendTimeParams = (ViewGroup.MarginLayoutParams) holder.tvSendTime.getLayoutParams();

        // In select mode each margin is written back only when it differs from 30dp, which avoids
        // a layout request on every bind.
        if (showCheckbox) {

            // Only types 0, 6, 30, 28 and 32 move the avatar; every other type keeps whatever
            // right margin the view already had.
            boolean isMsgOut = entity.getMsgType() == 0
                    || entity.getMsgType() == 6
                    || entity.getMsgType() == 30
                    || entity.getMsgType() == 28
                    || entity.getMsgType() == 32;
            if (isMsgOut) {
                if (headIconParams.rightMargin != dip2px(context, 30f)) {
                    headIconParams.rightMargin = dip2px(context, 30f);
                    holder.tvUserHead.setLayoutParams(headIconParams);
                }
            }

            boolean isSystemTime = entity.getMsgType() == 2;
            if (isSystemTime) {
                if (sendTimeParams.rightMargin != dip2px(context, 30f)) {
                    sendTimeParams.rightMargin = dip2px(context, 30f);
                    holder.tvSendTime.setLayoutParams(sendTimeParams);
                }
            }

            holder.checkBox.setVisibility(View.VISIBLE);
            // contains compares entities with equals, so the check state follows the stored
            // selection and not the recycled view.
            if (mCheckList.contains(entity)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {

            // Outside select mode, type-2 rows return to a 15dp time margin, while the avatar
            // margin is reset to 0 and laid out again on every bind, whatever the type.
            boolean isSystemTime = entity.getMsgType() == 2;
            if (isSystemTime) {
                if (sendTimeParams.rightMargin != dip2px(context, 15f)) {
                    sendTimeParams.rightMargin = dip2px(context, 15f);
                    holder.tvSendTime.setLayoutParams(sendTimeParams);
                }
            }

            headIconParams.rightMargin = dip2px(context, 0f);
            holder.tvUserHead.setLayoutParams(headIconParams);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    /**
     * Converts dp to pixels using the screen density and rounds to the nearest integer. At density
     * 2.0, 30dp gives 30*2+0.5=60.5, cast to 60; at density 1.5, 15dp gives 22.5+0.5=23.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The position is stored first because initCheck reads it. Turning checkboxes off leaves
     * mCheckList and its entries in place, and rows change only when they are bound again.
     */
    public void setShowCheckbox(boolean showCheckbox, int firstMultiItemPosition) {
        this.firstMultiItemPosition = firstMultiItemPosition;
        if (showCheckbox) {
            initCheck();
        }
        this.showCheckbox = showCheckbox;
    }

    private void initCheck() {
        if (mCheckList == null) {
            mCheckList = new ArrayList();
        } else {
            mCheckList.clear();
        }
        // Seeds the selection with the row that started multi-select; firstMultiItemPosition must
        // index an existing item in mData.
        mCheckList.add(mData.get(firstMultiItemPosition));
    }

    /**
     * Returns the live list rather than a copy; it is null if checkboxes were never enabled.
     */
    public ArrayList getCheckList() {
        return mCheckList;
    }

    /**
     * 本adapter聊天对象的uid，群聊时为null。
     */
    public String getFriendUid() {
        return mFriendUid;
    }

    @Override
    protected int getItemViewLayoutId(int position, ChatMsgEntity entity) {
        // convert expects the layout chosen here for types 14, 25 and 26 to contain tv_sendtime
        // and tv_chatcontent. For other types it also needs iv_userhead and select, because those
        // views are used without null checks.
        return ChatDataHelper.setItemViewLayoutId(entity);
    }

    public void forParentDestraoy() {
    }

    /**
     * 图片或语音文件上传完成后，由本方法将消息真正发送出去。
     * <p>
     * 本抽象方法的具体实现在继承类中实现。
     *
     * @param messageContentType 消息内容类型
     * @param fileNameForSend    发送文件的文件名，此文件名不带全路径哦
     * @param fileFingerPrint    消息指纹
     */
    protected abstract void sendImageOrVoiceMessageAsyncImpl(int messageContentType, String fileNameForSend, String fileFingerPrint);

    /**
     * 将参数对应的消息实体重发到对应的接收者上。
     * <p>
     * 本抽象方法的具体实现在继承类中实现。
     *
     * @param entity 需要重发的消息实体
     */
    protected abstract void reSendImpl(ChatMsgEntity entity);

    /**
     * 判断聊天成员资料是否允许被查看。
     * <p>
     * 本抽象方法的具体实现在继承类中实现。
     *
     * @param roomId 聊天室（即群聊）的id
     * @return true表示该聊天成员允许被显示，否则请不要显示、不要让用户看到成员的昵称等信息
     */
    protected abstract boolean isPrivacyMember(int roomId);

    /**
     * 列表滚动到底部时的回调，默认空实现，由子类按需覆盖。
     */
    protected void onScrollToBottom() {
    }

    /**
     * 获取当前登录用户本人的头像图片对象。
     * <p>
     * 默认返回null，由子类按需覆盖。
     *
     * @return 头像图片对象
     */
    protected Bitmap getLocalAvatarBitmap() {
        // A null result makes setupHeadIconForGetView leave the avatar view unchanged, so it keeps
        // the layout default or the image from a previous bind.
        return null;
    }

    /**
     * 获取当前聊天好友的头像图片对象。
     * <p>
     * 默认返回null，由子类按需覆盖。
     *
     * @return 头像图片对象
     */
    protected Bitmap getFriendAvatarBitmap() {
        // Same contract as getLocalAvatarBitmap: null leaves incoming rows' avatar views
        // untouched.
        return null;
    }

    /**
     * 点击发送状态按钮的监听器.
     *
     */
    private class SendFailedImageOnClickListener implements View.OnClickListener {
        private int position = 0;

        // 为了效率，直接将数据位置传过来
        public void setPosition(int position) {
            this.position = position;
        }


        @Override
        public void onClick(View v) {
            final ChatMsgEntity entity = (ChatMsgEntity) getItem(position);
            if (entity != null) {
                if (entity.isOutgoing()) {
                    //发送失败提示：确认后重发
                    new MaterialDialog.Builder(context)
                            .title(R.string.chat_resend_prompt_title)
                            .content(R.string.chat_resend_prompt_msg)
                            .positiveText(R.string.general_ok)
                            .negativeText(R.string.general_cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    reSendImpl(entity);
                                }
                            })
                            .show();
                }
            } else {
                Log.w(TAG, "entity是null，消息重发不能继续哦。");
            }
        }

    }

    private class HeadIconOnClickListener implements View.OnClickListener {
        private int position = 0;

        // 为了效率，直接将数据位置传过来
        public void setPosition(int position) {
            this.position = position;
        }


        @Override
        public void onClick(View v) {
            final ChatMsgEntity entity = (ChatMsgEntity) getItem(position);
            entity.getMsgType();

            //点击的头像不是自己的
            if (!entity.isOutgoing()) {
                if (!isPrivacyMember(0)) {
                    WidgetUtils.showToast(context, "本群禁止查看群成员信息", WidgetUtils.ToastType.INFO);
                    return;
                }

                // The sender uid carried on the entity takes precedence over this adapter's uid.
                // When both are missing, the click does nothing. The context must be an Activity
                // here.
                if (!CommonUtils.isStringEmpty(entity.getUidForBBSCome())) {
                    new FindFriendAsyncTask((Activity) context).execute(GetFriendInfoTypeEnum.user_uid.getValue(), entity.getUidForBBSCome());
                } else if (mFriendUid != null) {
                    // 发起服务端请求，查询此用户的信息
                    new FindFriendAsyncTask((Activity) context).execute(GetFriendInfoTypeEnum.user_uid.getValue(), mFriendUid);
                }
            } else {
                Intent intent = new Intent(context, UserActivity.class);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 创建图片或语音文件上传完成后的观察者，用于随后将消息真正发送出去。
     *
     * @param messageContentType 消息内容类型
     * @return 观察者对象
     */
    protected Observer createObserverForImageOrVoiceUploadProcessOK(final int messageContentType) {
        // The observer expects arg to be an Object[] holding the file name and then the
        // fingerprint, as passed on upload success; the Observable argument is ignored and may be
        // null.
        return new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                Object[] objs = (Object[]) arg;

                String fileNameForSend = (String) objs[0];
                String fileFingerPrint = (String) objs[1];

                sendImageOrVoiceMessageAsyncImpl(messageContentType, fileNameForSend, fileFingerPrint);
            }
        };
    }

    /**
     * 针对消息发送时的发送状态，为convertView设置正确的view、以及对应的消息发送状态view显示值。
     * <p>
     * 对收到的消息，仅在特定消息类型时隐藏状态图标。
     *
     * @param entity         消息实体对象
     * @param tvChatSendFaild 消息发送状态tv
     */
    protected void setupSendStatusForGetView(final ChatMsgEntity entity, ImageView tvChatSendFaild) {
        // 消息发送出失败时的图标按钮初始化
        if (entity.isOutgoing()) {
            // 我发别人的情况
            if (entity.getSendStatus() == 2)        // 消息状态为发送失败时的设置  发送失败 显示红色叹号
            {
                // Status 2 is checked before the chat type, so a failed message shows the error
                // icon in group chats as well; each later branch applies only to other statuses.
                tvChatSendFaild.setImageResource(R.drawable.chatting_list_view_item_msg_send_error);
                tvChatSendFaild.setVisibility(ImageView.VISIBLE);
            } else if (chatType == 2) {
                // Group chats hide the icon for every status except 2.
                tvChatSendFaild.setImageDrawable(null);
                tvChatSendFaild.setVisibility(ImageView.GONE);
            } else if (entity.getSendStatus() == 1) {
                // Statuses 1 and 3 show a single check and status 4 a double check, aligned to the
                // bottom. These branches change only the image and gravity, not visibility, and
                // the cast needs a LinearLayout parent.
                tvChatSendFaild.setImageResource(R.mipmap.ic_single_check);
                ((LinearLayout.LayoutParams) tvChatSendFaild.getLayoutParams()).gravity = Gravity.BOTTOM;
            } else if (entity.getSendStatus() == 3) {
                tvChatSendFaild.setImageResource(R.mipmap.ic_single_check);
                ((LinearLayout.LayoutParams) tvChatSendFaild.getLayoutParams()).gravity = Gravity.BOTTOM;
            } else if (entity.getSendStatus() == 4) {
                tvChatSendFaild.setImageResource(R.mipmap.ic_double_check);
                ((LinearLayout.LayoutParams) tvChatSendFaild.getLayoutParams()).gravity = Gravity.BOTTOM;
            } else {
                // 发送中时显示loading帧动画
                tvChatSendFaild.setImageResource(R.drawable.common_loading_small1);
                // Any status outside 1 to 4 shows the loading drawable, and the block below starts
                // it when it is an AnimationDrawable.
                tvChatSendFaild.setVisibility(ImageView.VISIBLE);
            }

            // 如果要显示的图片是帧动画
            if (tvChatSendFaild.getDrawable() != null
                    && tvChatSendFaild.getDrawable() instanceof AnimationDrawable) {
                // 开始动画效果
                ((AnimationDrawable) tvChatSendFaild.getDrawable()).start();
            }
        } else {
            // For incoming messages only types 30 and 28 hide the icon; other incoming types keep
            // its current state.
            if (entity.getMsgType() == 30 || entity.getMsgType() == 28) {
                tvChatSendFaild.setImageDrawable(null);
                tvChatSendFaild.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * 根据消息的收发方向，选择正确的用户头像显示（如果对应的头像存在的话）。
     *
     * @param entity               消息实体对象
     * @param ivUserhead           消息的用户头像iv
     */
    protected void setupHeadIconForGetView(final ChatMsgEntity entity, ImageView ivUserhead) {
        // Outgoing rows take the subclass's own-avatar bitmap; a null result leaves the image view
        // unchanged.
        if (entity.isOutgoing()) {
            /**
             * 此处是避免重新写获取头像bitmap的逻辑
             */
            Bitmap mMyAvatarBitmap = getLocalAvatarBitmap();
            if (mMyAvatarBitmap != null) {
                ivUserhead.setImageBitmap(mMyAvatarBitmap);
            }
        } else {
            // A null mFriendUid, as in group chats, still asks the subclass for an avatar. Only the
            // exact id "000000" skips it.
            if (mFriendUid == null || !mFriendUid.equals("000000")) {
                // 由子类提供好友头像
                Bitmap mFriendAvatarBitmap = getFriendAvatarBitmap();
                if (mFriendAvatarBitmap != null) {
                    ivUserhead.setImageBitmap(mFriendAvatarBitmap);
                }
            }
        }
    }

    /**
     * Only calls the base notifyDataSetChanged; this method does no scrolling or selection of its
     * own.
     */
    public void notifyDataSetChangedNotSelectLastLine() {
        // 通知要更新列表内容（但不自动选定最后一行哦）
        super.notifyDataSetChanged();
    }

    /**
     * A non-null mFriendUid selects the single-chat provider keyed by the entity's name. Otherwise
     * the group provider is used, keyed by the bean's user uid, so the bean must be non-null in
     * group chats. Observers are notified only after the update.
     */
    public void updateHistoryMesssage(ChatMsgEntity entity, RedPacketBean redPacketBean) {
        if (mFriendUid != null) {
            MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                    .updateMessage(context, entity.getName(), entity);
            MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                    .notifyAllObserver();
        } else {
            MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
                    .updateMessage(context, redPacketBean.getMis_user_uid(), entity);
            MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
                    .notifyAllObserver();
        }
    }

    public void showGetRedPacket(final ChatMsgEntity entity) {

        Gson gson = new Gson();

        // The entity text must hold the red-packet JSON, because getStatus is called on the parsed
        // bean without a null check.
        final RedPacketBean redPacketBean = gson.fromJson(entity.getText(), RedPacketBean.class);

        Log.d(TAG, "onClick: entity.getMsgType() ==" + entity.getMsgType());

        /**
         * 显示领取红包界面
         */
        if (redPacketBean.getStatus() == 0) {
            // The dialog view acts as the creation guard: dialog, view and holder are built
            // together when it is null and reused otherwise.
            if (mRedPacketDialogView == null) {
                mRedPacketDialogView = View.inflate(context, R.layout.dialog_red_packet, null);
                mRedPacketViewHolder = new RedPacketViewHolder(context, mRedPacketDialogView);
                mRedPacketDialog = new CustomDialog(context,
                        mRedPacketDialogView, R.style.custom_dialog);
                mRedPacketDialog.setCancelable(true);
            }
            mRedPacketViewHolder.setData(redPacketBean);

            // The listener is replaced on each call, so the open button claims the packet of the
            // most recently clicked entity rather than the first one.
            mRedPacketViewHolder.setOnRedPacketDialogClickListener(new OnRedPacketDialogClickListener() {
                @Override
                public void onCloseClick() {
                    mRedPacketDialog.dismiss();
                }

                @Override
                public void onOpenClick() {
                    requestGetRedpacket(redPacketBean, entity);
                }
            });

            mRedPacketDialog.show();
        }
        /**
         * 显示领取记录界面
         */
        else {
            context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, redPacketBean.getRedpack_id(),
                    entity.getName(), redPacketBean.getDesc()));
        }
    }

    private void requestGetRedpacket(final RedPacketBean redPacketBean, final ChatMsgEntity entity) {

        // Waits one second on a new thread, then submits the claim for this packet id. The
        // callback maps the server reply to a bean status, saves it into the entity text and the
        // store, and opens the records screen.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                GetRedPacketSubmitAsyncTask getRedPacketSubmitAsyncTask = new GetRedPacketSubmitAsyncTask(context, false);
                getRedPacketSubmitAsyncTask.setmListener(new PostExecuteImpl() {
                    @Override
                    public void onPostExecuteImpl(Object o) {
                        if (o != null) {
                            Gson gson = new Gson();
                            ResultBean result = gson.fromJson(o.toString(), ResultBean.class);
                            // Result code 0 means the claim call returned a value. If "result" is
                            // missing, records open at once and nothing is saved. A result of 1
                            // sets status 1. Any other value, or a value that is not JSON, keeps
                            // the old status, which is still saved before records open.
                            if (result.getResultCode() == 0)  //正确获取后的结果
                            {
                                try {
                                    JSONObject resultJson = new JSONObject(result.getResultValue().toString());

                                    if (resultJson.isNull("result")) {
                                        startActivity_Records(redPacketBean, entity);
                                        return;
                                    } else {
                                        if (resultJson.optInt("result") == 1) // 已抽红包
                                        {
                                            redPacketBean.setStatus(1);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (result.getResultCode() == 6) // 已抽红包
                            {
                                // Code 6 also sets status 1, and every other code becomes status
                                // 4; for example, code 3 is saved as status 4 and then the records
                                // screen opens.
                                redPacketBean.setStatus(1);
                            } else  //其它错误
                            {
                                redPacketBean.setStatus(4);
                            }
                            // The updated bean is serialised back into the entity text, so later
                            // binds and the stored history both see the new status.
                            entity.setText(new Gson().toJson(redPacketBean));
                            updateHistoryMesssage(entity, redPacketBean);
                            startActivity_Records(redPacketBean, entity);
                        } else  //抢红包失败
                        {
                            // No reply at all sets status 4 and closes the dialog without opening
                            // records; the fields are nulled so the next click builds a new
                            // dialog.
                            redPacketBean.setStatus(4); //无法领取红包状态
                            entity.setText(new Gson().toJson(redPacketBean));
                            updateHistoryMesssage(entity, redPacketBean);

                            if (mRedPacketDialog != null) {
                                mRedPacketDialog.dismiss();
                            }
                            mRedPacketDialog = null;
                            mRedPacketDialogView = null;
                        }
                    }
                });
                getRedPacketSubmitAsyncTask.execute(redPacketBean.getRedpack_id());
            }
        }).start();
    }

    /**
     * Opens the records screen for this packet, then dismisses and drops the dialog; nulling the
     * view makes showGetRedPacket rebuild everything on the next click.
     */
    private void startActivity_Records(RedPacketBean redPacketBean, ChatMsgEntity entity) {
        context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, redPacketBean.getRedpack_id(),
                entity.getName(), redPacketBean.getDesc()));
        if (mRedPacketDialog != null) {
            mRedPacketDialog.dismiss();
        }
        mRedPacketDialog = null;
        mRedPacketDialogView = null;
    }

    /**
     * 处理图片和语音两种消息类型的发送二级状态UI的刷新（包括成功，失败状态的UI刷新和处理）.
     * <p>
     * 本方法主要用于图片和语音消息的发送过程中，图片和语音在发送前需要先上传到服务器，上传成功后才能进行
     * 消息的真正发送。
     * <p>
     * 本方法同时还处理对应的发送中、发送失败时二级UI的显示及处理。
     *
     * @param tvSendstatusSencondaryLayout 二级状态发送UI容器
     * @param sendStatusSencondaryView     二级状态发送UI提示文本TextView的引用
     */
    private static void processImageOrVoiceMessageOfSentForGetView(
            final Context context,
            ChatMsgEntity entity,
            View tvSendstatusSencondaryLayout,
            TextView sendStatusSencondaryView,
            Observer observerForImageAndVoiceUploadProcessOK,
            final int messageContentType) {
        // 二级状态判断
        switch (entity.getSendStatusSecondary()) {
            // State 1 means the upload has not started: this bind shows the pending hint and
            // starts the upload, with callbacks that move the entity to state 2, 3 or 4.
            case 1:
                // 显示二级发送状态UI作为提示
                setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, true
                        , context.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));

                // 开始正式上传图片或语音
                if (entity.getText() != null) {
                    // 文件名
                    final String imageOrVoiceFileName = entity.getText();
                    // 消息指纹码
                    final String fingerPrint = entity.getFingerPrintOfProtocal();

                    // 上传过程的状态回调
                    ChatMsgEntity.SendStatusSecondaryResult sendStatusSecondaryResult = new ChatMsgEntity.SendStatusSecondaryResult() {
                        @Override
                        public void processing() {
                            // 修改二级状态发送状态
                            entity.setSendStatusSecondary(2);

                            // 显示二级发送状态UI作为提示
                            setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, true
                                    , context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
                        }

                        @Override
                        public void processFaild() {
                            // Failure sets secondary state 4 and main send status 2, which
                            // setupSendStatusForGetView shows as the error icon the next time the
                            // row is bound; no view is touched here.
                            entity.setSendStatusSecondary(4);
                            entity.setSendStatus(2);
                        }

                        @Override
                        public void processOk() {
                            // 设置上传成功状态
                            entity.setSendStatusSecondary(3);

                            // 隐藏二级提示UI
                            setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, false);

                            //** 上传完成（现在将消息真正发送到服务端了）
                            if (observerForImageAndVoiceUploadProcessOK != null)
                                observerForImageAndVoiceUploadProcessOK.update(null, new Object[]{imageOrVoiceFileName, fingerPrint});
                        }
                    };

                    // Types 4 (image), 6 (voice) and 32 (burn-after-reading image, whose file
                    // name is the JSON "msg" field) start an upload here, as in ChatListAdapter.
                    if (messageContentType == 4) {
                        SendImageHelper.processImageUpload(context, imageOrVoiceFileName, sendStatusSecondaryResult, usedForUploadProfilePhoto);
                    } else if (messageContentType == 6) {
                        SendVoiceHelper.processVoiceUpload(context, imageOrVoiceFileName, sendStatusSecondaryResult, usedForUploadProfilePVoice);
                    } else if (messageContentType == 32) {
                        try {
                            // If the JSON has no "msg" field or the text is not JSON, the error is
                            // logged, no upload starts and the entity stays in state 1.
                            SendImageHelper.processImageUpload(context, new JSONObject(imageOrVoiceFileName).getString("msg"), sendStatusSecondaryResult, usedForUploadProfilePhoto);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
                break;
            // States 0 and 3 hide the area and leave the hint text unchanged.
            case 0:
            case 3:
                // 显示或隐藏图片和语音的发送或下载状态的二级提示UI
                setVisibleForImageAndVoiceMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, false);
                break;

            case 2:
                // 显示二级发送状态UI作为提示
                setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, true
                        , context.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
                break;
            // State 4 shows the failed hint, which stays visible until the secondary state
            // changes.
            case 4:
                // 显示二级发送状态UI作为提示
                setVisibleForImageMessageSecondaryProgress(tvSendstatusSencondaryLayout, sendStatusSencondaryView, true
                        , context.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));

                break;
            default:
                break;
        }
    }

    /**
     * 获得图片文件的长度。
     *
     * @param fileNameHasNoPath 文件名
     * @return 图片文件的长度
     */
    private static long getImageFileLength(Context context, String fileNameHasNoPath) {
        long length = 0;

        File imageFile = new File((usedForUploadProfilePhoto ? UploadPhotoHelper.getSendPhotoSavedDirHasSlash(context) : SendImageHelper.getSendPicSavedDirHasSlash(context)) + fileNameHasNoPath);
        length = imageFile.length();

        return length;
    }

    /**
     * 处理大文件消息类型的发送二级状态UI的刷新（包括成功，失败状态的UI刷新和处理）.
     * <p>
     * 本方法主要用于大文件消息的发送过程中，大文件在发送前需要先上传到服务器，上传成功后才能进行
     * 消息的真正发送。
     *
     * @param viewHolder 列表项的ViewHolder
     */
    private static void processBigFileMessageOfSentForGetView(Context context, ChatMsgEntity entity, ChatDataHelper.ViewHolder viewHolder) {
        // 二级状态判断
        switch (entity.getSendStatusSecondary()) {
            // State 1 shows the area but leaves the progress bar at whatever value it already had.
            case 1:
                // 显示二级发送状态UI作为提示
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
                break;
            // State 3 sets the final progress, then falls through to hide the area and reset the
            // entity's stored progress to 0. For example, progress 100 is put on the bar and the
            // entity then holds 0.
            case 3:
                viewHolder.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
                // 继续执行下面的隐藏逻辑
            case 0:
                // 隐藏二级发送状态UI
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
                entity.setSendStatusSecondaryProgress(0);
                break;
            // State 4 hides the area but keeps the entity's stored progress.
            case 4:
                // 隐藏二级发送状态UI
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
                break;
            // State 2 shows the area and copies the entity's progress to the bar; for example, 40
            // sets the bar to 40.
            case 2:
                // 显示二级发送状态UI作为提示
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
                viewHolder.tvProgressBar.setProgress(entity.getSendStatusSecondaryProgress());
                break;
            default:
                break;
        }
    }

    /**
     * 处理短视频消息类型的发送二级状态UI的刷新（包括成功，失败状态的UI刷新和处理）.
     * <p>
     * 本方法同时还处理对应的发送中、发送失败时二级UI的显示及处理。
     */
    private static void processShortVideoMessageOfSentForGetView(
            Context context,
            ChatMsgEntity entity,
            ChatDataHelper.ViewHolder viewHolder) {
        // 二级状态判断
        switch (entity.getSendStatusSecondary()) {
            // The percent sign comes before the number: state 1 shows "%0", and state 2 with
            // progress 37 shows "%37".
            case 1:
                // 显示二级发送状态UI作为提示
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
                viewHolder.tvSendstatusSencondaryHintView.setText("%0");
                break;
            case 2:
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.VISIBLE);
                viewHolder.tvSendstatusSencondaryHintView.setText("%" + entity.getSendStatusSecondaryProgress());
                break;
            // State 4 hides the area but keeps the last hint text, whereas states 0 and 3 also
            // clear it.
            case 4:
                // 隐藏二级发送状态UI
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
                break;
            case 0:
            case 3:
                viewHolder.tvSendstatusSencondaryLayout.setVisibility(View.GONE);
                viewHolder.tvSendstatusSencondaryHintView.setText("");
                break;
            default:
                break;
        }
    }


    /**
     * 显示或隐藏图片或语音message来自发送或下载中的二级提示UI
     *
     * @param sendStatusSencondaryLayout 发送UI容器
     * @param sendStatusSencondaryView   提示文本TextView的引用
     * @param isVisible                  false表示隐藏，否则为显示
     */
    private static void setVisibleForImageAndVoiceMessageSecondaryProgress(View sendStatusSencondaryLayout, TextView sendStatusSencondaryView, boolean isVisible) {
        // Passes null as the text, so only visibility changes and the previous hint text remains.
        setVisibleForImageMessageSecondaryProgress(sendStatusSencondaryLayout, sendStatusSencondaryView, isVisible, null);
    }

    /**
     * @param sendStatusSencondaryLayout 二级状态发送UI容器
     * @param sendStatusSencondaryView   二级状态发送UI提示文本TextView的引用
     * @param isVisible                  false表示隐藏，否则为显示
     * @param alertString                需要显示的提示文本，为null时不修改文本
     */
    private static void setVisibleForImageMessageSecondaryProgress(View sendStatusSencondaryLayout, TextView sendStatusSencondaryView, boolean isVisible, String alertString) {
        // 容器去显示隐藏
        if (sendStatusSencondaryLayout != null) {
            // Either view may be null; each one is updated only when it is present.
            if (isVisible) {
                sendStatusSencondaryLayout.setVisibility(View.VISIBLE);
            } else {
                sendStatusSencondaryLayout.setVisibility(View.GONE);
            }
        }

        // 有提示文本时则显示文本
        if (sendStatusSencondaryView != null) {
            if (alertString != null) {
                sendStatusSencondaryView.setText(alertString);
            }
        }
    }
}
