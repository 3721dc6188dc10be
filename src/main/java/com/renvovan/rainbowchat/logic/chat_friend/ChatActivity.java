/*
 * Runs the one-to-one chat screen for a single friend, whose UID comes from the launch intent and
 * keys every lookup, send and observer here. initViews builds the widgets, binds the message list
 * to the messages provider's observable list through ChattingListAdapter, and sets up the input,
 * emoji, more-functions and voice controls. onResume registers this screen as the front chat and
 * takes a screen wake lock, and onPause undoes both. Outgoing text, media, location, red packet
 * and card messages go through MessageHelper. Results from the picker and recorder activities come
 * back in onActivityResult and are turned into messages. selectMoreWrapper switches text and photo
 * sending between normal and burn-after-reading mode.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.widgets.CustomAlertDialog;
import com.welrilix.baselib.widgets.emoji.EmoticonPickerView;
import com.welrilix.baselib.widgets.emoji.IEmoticonSelectedListener;
import com.welrilix.baselib.widgets.emoji.MoonUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.impl.ObserverProvider;
import com.renvovan.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageItemLongClickHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Observer;

/**
 * 聊天主界面（与好友聊天界面）。
 *
 * @see EmoticonPickerView
 */
public class ChatActivity extends DataLoadableActivity implements IEmoticonSelectedListener
{
	/**
	 * Log tag shared by every Log call in this class, including the file, short-video and sticker
	 * callbacks.
	 */
	private static final String TAG = "ChatActivity";

    /** 地理位置聊天功能请求码 */
    private static final int REQUEST_CODE_FOR_LOCATION = 2;
    /** 红包功能请求码 */
    private static final int REQUEST_CODE_FOR_REDPACKET = 1;
    /** 名片功能请求码 */
    private static final int REQUEST_CODE_FOR_BUSINESSCARD = 3;
    /** 阅后即焚功能请求码 */
    public static final int REQUEST_CODE_FOR_BURNR_EAD = 4;
    /**
     * Public so other screens can start a remark-editing activity with it; onActivityResult then
     * puts the returned "nick_remark" extra into the title view.
     */
    public static final int REQUEST_CODE_FOR_NICK_REMARK = 9;
    /** 消息长按菜单弹出位置 */
    private Point floatMenuShowPoint = new Point();
    /** 输入框文本框内容 */
    private EditText txtMsg;
    /**
     * Title view: shows the friend's remark (ex12) when set, otherwise the nickname, and its text
     * is reused in the offline toasts.
     */
    private TextView viewNickName;
    /**
     * Online/offline label; refreshLiveStatusUI sets its text and left icon, and clicking it opens
     * the friend info lookup.
     */
    private TextView viewLiveStatus;
    /** 屏幕常亮wakeLock */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Has two roles: in normal mode (selectMoreWrapper 0) it toggles the emoji panel; in
     * burn-after-reading mode (1) it opens a take-photo/choose-photo dialog.
     */
    private Button btnSendImage;
    /** 表情选择器 */
    private EmoticonPickerView emoticon_picker_view;
    /**
     * Opens the recording dialog after the record-audio permission is granted; hidden while the
     * burn-after-reading look is active.
     */
    private Button btnSendVoice = null;
    /**
     * Shown only while the trimmed input is non-empty; otherwise the plus button takes its place
     * (see autoSwitchSendAndPlusBtn).
     */
    private Button btnSend;
    /** 聊天更多功能按钮 */
    private Button btnOpenPlusFunctions;
    /**
     * Message list; its touch listener collapses the keyboard and panels, and its long-click
     * listener opens the per-message menu at floatMenuShowPoint.
     */
    private ListView listView;
    /**
     * Created in initListViewAndAdapter before initToFriend runs, because initToFriend hands the
     * loaded message list to it.
     */
    private ChattingListAdapter listAdapter;
    /** 返回好友按钮 */
    private ImageButton btnBackToFriends = null;
    /** 查看更多信息 */
    private Button btnSeeMore = null;
    /** 未读消息气泡管理器实现类 */
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;
    /**
     * Handles photo capture and selection for this friend; onActivityResult sends the two photo
     * request codes back to it together with the current mode.
     */
    SendImageWrapper menuWindowForSendPic = null;
    /** 发语音录音框对话框 */
    private SendVoiceDialog sendVoiceDialog = null;

    /**
     * Read from the launch intent in initDataFromIntent and used as the peer UID for sending,
     * roster lookups, avatars, observers and the front-chat marker.
     */
    String friendUIDForInit = null;
    /** 实时语音被叫：以下两个属性值将用于界面的启动初始化 */
    private boolean startupRealTimeVoiceBeCallingForInit = false;
    /**
     * Time of the incoming voice call in milliseconds; initViews compares it with the current time
     * to decide whether the call has timed out.
     */
    private long startupRealTimeVoiceBeCallingTimeForInit = 0;

    /**
     * Starts as an empty list, then initToFriend replaces it with the provider's list for this
     * friend; the adapter reads this field on each call, so it sees the replacement.
     */
    private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
    /**
     * Registered on chattingDatas in initToFriend and removed in deInitToFriend; stays null when
     * the peer is not a friend, and then nothing is removed.
     */
    private Observer chattingDatasObserver = null;
    /**
     * Supplies both avatars to the adapter and is told to release its bitmap in onDestroy.
     */
    private AvatarGetWrapper avatarGetWrapper = null;
    /** 监听本界面所关联的好友（即本界面的好友）的上、下线状态变化：当好友上线或下线后此界面的好友在线性显示也应随之更改哦  */
    private Observer friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();

    /** 用于显示全部聊天功能的线性布局*/
	private LinearLayout layoutbottomContent = null;
	/** 功能选择器实现类 */
	private MoreUIWrapper moreUIWrapper = null;
	/**
	 * 0 普通消息模式，1 阅后即焚模式
	 */
	int selectMoreWrapper = 0;

    /** 礼物消息界面处理observer */
    private Observer receivedGiftObserverForCommonUI = new ObserverProvider.ReceivedGiftObserverForCommonUI(this);
    /**
     * Built in the constructor, handed to the big-file upload manager in onResume and cleared in
     * onPause, so upload progress refreshes the list only while this screen is in front.
     */
    private Observer fileStatusChangedObserver = null;

    /**
     * 头像加载完成回调
     */
    private SimpleCallback heardImageCallback=new SimpleCallback() {
        // Once the avatar has loaded, the whole list is redrawn so rows already on screen show it;
        // failure and exception callbacks are ignored.
        @Override
        public void onSuccess(Object response) {
            listAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(int code, String message) {
        }

        @Override
        public void onException(Throwable e) {
        }
    };
    
    /**
     * The observer is created here, not at the field, so it is always non-null by the time
     * onResume registers it.
     */
    public ChatActivity()
    {
        this.fileStatusChangedObserver = createFileStatusChangedObserver();
    }
    
    @Override
    public void onCreate(Bundle paramBundle)
    {
        // Only calls the base class; view and data setup happen in the initDataFromIntent,
        // initViews and initListeners overrides.
        super.onCreate(paramBundle);
    }

    @Override
    protected void onResume()
    {
        // Each step below is undone in onPause, so the IM layer, live-status feed and upload
        // manager point at this screen only while it is in front.
        super.onResume();
        // 通知IM层本界面（当前聊天好友）处于前台
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(this.friendUIDForInit);
        // 及时接收好友的上下线实况数据，以便UI即时显示好友当前的在线状态哦
        UserElementEntity.setLiveStatusChangeObs(this.friendsLiveStatusChangeObs);

        // The same observer is set again on every resume because onPause clears it.
        MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(this.fileStatusChangedObserver);

        // 10*60*1000 = 600000 ms, so the lock lapses by itself after ten minutes even if onPause
        // does not release it first.
        wakeLock.acquire(10*60*1000L /*10 minutes*/);

        // Clears the stored unread-message count for this friend, because opening the chat counts
        // as reading it.
        MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetChatMessageFlagNum(friendUIDForInit);
        // 进入到聊天界面就主动获取一次该好友的在线状态吧
        this.refreshLiveStatusUIAuto();

        // 现在切换到最后一条（如果有的话）
        this.listView.setSelection(this.listAdapter.getCount() - 1);
    }

    @Override
    protected void onPause()
    {
        // Clearing the front-chat UID lets the IM layer treat later messages from this friend as
        // background arrivals.
        super.onPause();
        // 离开前台，清除当前前台聊天对象
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontChattingUserUID(null);
        MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);
        if(wakeLock != null)
        {
            // With reference counting off, one release frees the lock however many times onResume
            // acquired it, and releasing a lock that is not held does not throw.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }

        // Hides rather than dismisses the recording dialog so it can be shown again on return;
        // onDestroy dismisses it.
        if(sendVoiceDialog != null)
            sendVoiceDialog.hide();
    }

    @Override
    protected void onDestroy()
    {
        // 释放当前好友的头像bitmap的内存占用
        this.avatarGetWrapper.releaseAvatarBitmap();

        if(this.sendVoiceDialog != null)
            this.sendVoiceDialog.dismiss();

        if(this.listAdapter != null)
            this.listAdapter.forParentDestraoy();

        // Without this the provider's list would keep notifying an observer that points at a
        // destroyed screen's adapter.
        deInitToFriend(friendUIDForInit);

        super.onDestroy();
    }

    @Override
    protected void initDataFromIntent() {
        // parseChatIntent returns a positional list: index 0 is the friend UID, 1 is the
        // started-by-voice-call flag and 2 is that call's time, so the casts depend on that order.
        ArrayList<Object> res = IntentFactory.parseChatIntent(this.getIntent());
        this.friendUIDForInit = (String)res.get(0);
        this.startupRealTimeVoiceBeCallingForInit = (Boolean)res.get(1);
        this.startupRealTimeVoiceBeCallingTimeForInit = (Long)res.get(2);
    }

    @Override
    protected void initViews()
    {
        // The order below matters: the list view and adapter exist before initToFriend fills them,
        // and the avatar wrapper exists before initToFriend gives it a callback.
        this.setContentView(R.layout.chatting_list_view);
        this.txtMsg = (EditText)findViewById(R.id.chatting_list_view_msgEdit);
        this.btnSendImage = (Button)findViewById(R.id.chatting_list_view_sendImgBtn);
        this.emoticon_picker_view = findViewById(R.id.emoticon_picker_view);
        this.btnSendVoice = (Button)findViewById(R.id.chatting_list_view_voiceRecordBtn);
        this.btnSend = (Button)findViewById(R.id.chatting_list_view_sendBtn);
        this.btnOpenPlusFunctions = (Button)findViewById(R.id.chatting_list_view_plusBtn);
        this.viewNickName = (TextView)findViewById(R.id.chatting_list_view_nickNameView);
        this.viewLiveStatus = (TextView)findViewById(R.id.chatting_list_view_liveStatusView);
        this.btnBackToFriends = (ImageButton)findViewById(R.id.chatting_list_view_backToFriendsBtn);
        this.btnSeeMore = findViewById(R.id.chatting_list_view_seeMoreBtn);
        // 特殊账号"000000"不显示更多信息和在线状态
        if(this.friendUIDForInit != null && this.friendUIDForInit.equals("000000"))
        {
            // For this account both the more-info button and the live-status label are removed
            // from the layout.
            this.btnSeeMore.setVisibility(View.GONE);
            this.viewLiveStatus.setVisibility(View.GONE);
        }

        // 本界面的根布局
        LinearLayout rootLayout = (LinearLayout)findViewById(R.id.chatting_list_view_rootLL);

        this.layoutbottomContent  = (LinearLayout)findViewById(R.id.chatting_list_view_bottomContentFL);

        this.listView = (ListView)findViewById(R.id.chatting_list_view_listView);

        // Avatar loading starts before the adapter is built, so its bitmaps may already be cached
        // when rows first draw.
        this.avatarGetWrapper = new AvatarGetWrapper(this, this.friendUIDForInit);
        this.avatarGetWrapper.refreshAvatar(true);

        // initToFriend may show a not-a-friend dialog, but initViews still runs to the end.
        this.initListViewAndAdapter();
        this.initToFriend();


        // 实时语音：如果界面是由实时语音请求唤起的，现在需要进行处理
        if(this.startupRealTimeVoiceBeCallingForInit == true)
        {
            // 超时仍未接听提示信息
            if((System.currentTimeMillis() - this.startupRealTimeVoiceBeCallingTimeForInit) > 26 * 1000)
            {
                // Reached when more than 26 * 1000 = 26000 ms have passed since the call: for
                // example, a call stamped at T and opened at T+30000 gives 30000 > 26000, so this
                // dialog is shown instead of the call screen.
                new MaterialDialog.Builder(this.context)
                        .title(R.string.general_prompt)
                        .content(R.string.real_time_chat_be_request_from_notification_timeout_hint)
                        .positiveText(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
                        .negativeText(R.string.general_cancel)
                        .onPositive((aDialog, action) -> {
                            // 给对方发条超时提示文本消息
                            this.sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), null);
                            // The positive action sends the timeout text through
                            // sendPlainTextMessageImpl, so it follows the current normal or burn
                            // mode.
                            aDialog.dismiss();
                        })
                        .show();
            }
            // 展示实时音频通话对话框
            else
            {
                // 表示当前是该界面初始化后被唤起的语音聊天对话请求
                if(MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getVoiceChatRequestObserver() != null)
                    MyApplication.getInstance(this).getIMClientManager().getTransDataListener().getVoiceChatRequestObserver().update(null, friendUIDForInit);
            }
        }

        // Built after rootLayout is looked up, so the photo wrapper is attached to this screen's
        // root view.
        this.menuWindowForSendPic = new SendImageWrapper(this, rootLayout, this.friendUIDForInit, "0");

        // Note: 屏幕常亮，对于需要经常交互的app很好，但手机的时间及电量还是有限的，请酌情取舍
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Created here but only acquired in onResume, so it must exist before the first resume.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Orange:My Lock");
        // moreUIWrapper is built here; initListeners later attaches listeners that call it, so it
        // must exist first.
        initChatFunctionsUI();
        // queryData and refreshToView do nothing here, so the base class's load on create is
        // turned off.
        setLoadDataOnCreate(false);
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Returns null because this screen loads nothing through the base class.
        return null;
    }

    @Override
    protected void refreshToView(Object data) {

    }

    @Override
    protected void initListeners() {

        // One listener is shared by the status label, the title and the more button; it looks the
        // friend up by user UID in the background.
        View.OnClickListener findFriendsInfoListener = v -> {
                FindFriendAsyncTask task = new FindFriendAsyncTask(this);
                task.execute(GetFriendInfoTypeEnum.user_uid.getValue(), this.friendUIDForInit);
        };

        // 单击好友实况状态时的处理（目的是显示此好友的详细信息界面）
        this.viewLiveStatus.setOnClickListener(findFriendsInfoListener);

        // 点击标题栏时的处理（目的是显示此好友的详细信息界面）
        if(this.friendUIDForInit != null && !this.friendUIDForInit.equals("000000"))
            this.viewNickName.setOnClickListener(findFriendsInfoListener);

        // 点击查看更多信息按钮时的处理（目的是显示此好友的详细信息界面）
        this.btnSeeMore.setOnClickListener(findFriendsInfoListener);

        /** 点击发文本消息按钮时的处理逻辑（发送输入框内的文本消息内容） */
        this.btnSend.setOnClickListener(v -> doSendTextMessage());

        // Closing the activity runs onPause and onDestroy, which unregister this screen's
        // observers.
        this.btnBackToFriends.setOnClickListener(v -> finish());

        // 表情按钮（阅后即焚模式下为发图片按钮）
        this.btnSendImage.setOnClickListener(v -> {
            // Values other than 0 and 1 match neither case, and the click does nothing.
            switch (this.selectMoreWrapper)
            {
                case 0:
                    // The list jumps to the last message first, so it stays in view while the
                    // emoji panel takes space.
                    listAdapter.showLastItem();
                    toggleEmojiLayout();
                    break;
                case 1:
                    // A new dialog is built on each click, with take-photo and choose-photo items
                    // that both go to the photo wrapper.
                    CustomAlertDialog dialog = new CustomAlertDialog(context);
                    dialog.setTitle(R.string.burn_after_reading);
                    dialog.addItem(context.getString(R.string.user_info_take_photo),() -> { menuWindowForSendPic.doTakePhoto();});
                    dialog.addItem(context.getString(R.string.user_info_choose_photo),() -> { menuWindowForSendPic.doChoosePhoto();});
                    dialog.show();
                    break;
            }
        });

        // 实时录音语音按钮
        this.btnSendVoice.setOnClickListener(v ->
        {
            // The dialog is created lazily on the first granted request and reused afterward; the
            // final null argument is the permission manager's third parameter.
            PermissionManager.requestPermission_RECORD_AUDIO(this, (observable, data) -> {
                listAdapter.showLastItem();
                if(ChatActivity.this.sendVoiceDialog == null)
                    ChatActivity.this.sendVoiceDialog = new SendVoiceDialog(ChatActivity.this, friendUIDForInit, "0");
                ChatActivity.this.sendVoiceDialog.show();
            }, null);

        });

        // 初始化聊天功能相关监听
        initChatFunctionsLisnter();

        // 注册一个消息长按对话框
        this.listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The position is checked first, so long-pressing a header, footer or stale row opens
            // nothing.
            if(ChatActivity.this.listAdapter.checkIndexValid(position))
            {
                MessageItemLongClickHelper longClickHelper = new MessageItemLongClickHelper(ChatActivity.this.context
                        , ChatActivity.this.listAdapter
                        , position
                        , ChatActivity.this.friendUIDForInit
                        , false);
                // Shows the menu at the raw touch point that dispatchTouchEvent recorded on
                // ACTION_DOWN.
                longClickHelper.show(ChatActivity.this.floatMenuShowPoint);
            }
            // Returning true consumes the long press even when no menu opened, so no normal item
            // click follows it.
            return true;
        });
    }

    /**
     * Toggles the emoji panel: when it is hidden, the more-functions panel is closed first so the
     * two are never open together, then the emoji panel is shown.
     */
    private void toggleEmojiLayout() {
        if(this.emoticon_picker_view.getVisibility() == View.GONE){
            if(moreUIWrapper.isShowing()){
                moreUIWrapper.hide();
            }
            showEmojiLayout();
        }else{
            // The null check sits only on this branch; the visibility read above has already used
            // the field.
            if (emoticon_picker_view != null) {
                emoticon_picker_view.setVisibility(View.GONE);
            }
        }
    }

    private void showEmojiLayout() {
        // The keyboard is hidden but the input keeps focus, so onEmojiSelected inserts at the
        // input's current cursor.
        ToolKits.hideInputMethod(ChatActivity.this, txtMsg);
        txtMsg.requestFocus();
        emoticon_picker_view.setVisibility(View.VISIBLE);
        emoticon_picker_view.show(this);
    }

    private void initListViewAndAdapter()
    {
        // Makes sure the adapter never starts without a list, even if initToFriend ends early for
        // a non-friend.
        if(this.chattingDatas == null)
            this.chattingDatas = new ArrayListObservable<>();
            
        // Overrides the balloon's click to jump to the newest message; the adapter's
        // onScrollToBottom then resets its count.
        this.unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.chatting_list_view_unreadBallonBtn)
        {
            /**
             * 点击未读气泡后直接跳到最后一条消息
             */
            @Override
            protected void fireOnClickBallon()
            {
                // Guards the click in case the balloon is tapped before the adapter exists.
                if(ChatActivity.this.listAdapter != null)
                    ChatActivity.this.listAdapter.showLastItem();
            }
        };
        
        // The adapter is given the outer friend UID and later reads chattingDatas through
        // getChattingDatas.
        this.listAdapter = new ChattingListAdapter(this, this.listView, this.friendUIDForInit);
        this.listView.setAdapter(this.listAdapter);
    }
    
    private void initChatFunctionsUI(){
        // Every action first hides the panel and then dispatches on the tapped item's id; unknown
        // ids only hide it.
        moreUIWrapper = new MoreUIWrapper(this, layoutbottomContent, friendUIDForInit){
            @Override
            protected void fireChatFunctionsAction(int actionId)
            {
                hide();
                switch (actionId)
                {
                    case MORE_ACTION_ID_IMAGE: menuWindowForSendPic.doChoosePhoto(); break;
                    case MORE_ACTION_ID_PHOTO: menuWindowForSendPic.doTakePhoto(); break;
                    case MORE_ACTION_ID_REALTIME_VOICE_CHAT: doRealTimeVoiceChat(); break;
                    case MORE_ACTION_ID_REALTIME_VIDEO_CHAT: doRealTimeVideoChat(); break;
                    case MORE_ACTION_ID_GIFT:
                        // A new popup is built for each tap; gift data is loaded before it is
                        // shown at the bottom of the window.
                        GiftsToolsPopupWindow giftsTools = new GiftsToolsPopupWindow(false, ChatActivity.this, friendUIDForInit);
                        giftsTools.loadGiftsData();
                        giftsTools.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        break;
                    case MORE_ACTION_ID_REDPACKER:
                        // The result comes back in onActivityResult under
                        // REQUEST_CODE_FOR_REDPACKET, where it is sent as red-packet JSON.
                        startActivityForResult(IntentFactory.createRedPacketIntent(ChatActivity.this, 1, friendUIDForInit), REQUEST_CODE_FOR_REDPACKET);
                        break;
                    // 进入“阅后即焚”模式：表情按钮变为拍照/相册按钮，文字以阅后即焚消息发出
                    case MORE_ACTION_ID_BURN_AFTER_READING: selectMoreWrapper = 1; setViewBySelectMoreWrapper(1); break;
                    // The chooser's result comes back under
                    // SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY, and only the first path is
                    // sent.
                    case MORE_ACTION_ID_FILE: SendFileHelper.openFileChooser(ChatActivity.this); break;
                    case MORE_ACTION_ID_SHORTVIDEO:
                        // The recorder is started only after both camera and record-audio
                        // permissions are granted.
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(ChatActivity.this, (o, arg) ->
                                startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(ChatActivity.this), SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY), null);
                        break;
                    case MORE_ACTION_ID_LOCATION:
                        // The picked place comes back under REQUEST_CODE_FOR_LOCATION.
                        startActivityForResult(IntentFactory.createLocationIntent(ChatActivity.this, -1.0, -1.0, ""), REQUEST_CODE_FOR_LOCATION);
                        break;
                    // Opens contact selection for a business card; the chosen contact comes back
                    // under REQUEST_CODE_FOR_BUSINESSCARD.
                    case MORE_ACTION_ID_BUSINESS_CARD: ContactsSelectActivity.start(ChatActivity.this, REQUEST_CODE_FOR_BUSINESSCARD, 1, null); break;
                    default: break;
                }
            }

            // Gives the burn-mode look (icons swapped, voice button hidden) while the panel is
            // open, without changing selectMoreWrapper, and hides the emoji panel.
            public void onShowing() {
                setViewBySelectMoreWrapper(1);
                if(emoticon_picker_view.getVisibility()==View.VISIBLE){
                    emoticon_picker_view.setVisibility(View.GONE);
                }
            }

            // Restores the normal-mode icons; selectMoreWrapper keeps its value, so a later
            // burn-mode choice is stored in the field, not in the look.
            public void onHide() {
                setViewBySelectMoreWrapper(0);
            }
        };
    }

    /**
     * Only changes the views; values other than 0 and 1 change nothing, and the caller must update
     * the selectMoreWrapper field itself.
     */
    final void setViewBySelectMoreWrapper(int selectMoreWrapper){
        if(selectMoreWrapper == 1){
            btnOpenPlusFunctions.setBackgroundResource(R.mipmap.ic_clear);
            btnSendImage.setBackgroundResource(R.drawable.sns_friend_info_form_photo_preview_default_img);
            btnSendVoice.setVisibility(View.GONE);
            // The keyboard is requested 100 ms later on the main thread, so the view changes above
            // are applied first.
            MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToolKits.showInputMethod(ChatActivity.this, txtMsg);
                }
            },100);
        }else if(selectMoreWrapper == 0){
            btnOpenPlusFunctions.setBackgroundResource(R.drawable.chat_plus_btn);
            btnSendImage.setBackgroundResource(R.drawable.select_emoji_button);
            btnSendVoice.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initChatFunctionsLisnter(){
        // In mode 0 the keyboard and emoji panel are closed before auto() toggles the more panel;
        // in mode 1 the same button, now showing a clear icon, leaves burn-after-reading mode.
        btnOpenPlusFunctions.setOnClickListener(v -> {
            switch (selectMoreWrapper)
            {
                case 0:
                    ToolKits.hideInputMethod(ChatActivity.this, txtMsg);
                    if(emoticon_picker_view.getVisibility() == View.VISIBLE) {
                        emoticon_picker_view.setVisibility(View.GONE);
                    }
                    moreUIWrapper.auto();
                    listAdapter.showLastItem();
                    break;
                case 1:
                    selectMoreWrapper = 0;
                    setViewBySelectMoreWrapper(selectMoreWrapper);
                    break;
            }
        });

        // Tapping the input closes both panels so the keyboard has room, and jumps to the newest
        // message.
        txtMsg.setOnClickListener(v -> {
            listAdapter.showLastItem();
            moreUIWrapper.hide();
            if(emoticon_picker_view.getVisibility() == View.VISIBLE) {
                emoticon_picker_view.setVisibility(View.GONE);
            }
        });

        // Also runs when focus arrives by other means than a tap, so the keyboard and the panels
        // never show together.
        txtMsg.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus){
                moreUIWrapper.hide();
                if(emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
            }
        });

        // Keeps the send/plus toggle in step on every edit and turns emoticon codes typed or
        // pasted into images.
        txtMsg.addTextChangedListener(new TextWatcher() {
            private int start;
            private int count;
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // start and count are saved here because afterTextChanged gets only the Editable,
                // and the emoticon replacement needs the changed range.
                this.start = start;
                this.count = count;
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the changed span is scanned: inserting 5 characters at index 3 passes start
                // 3 and count 5.
                MoonUtil.replaceEmoticons(context, editable, start, count);
                autoSwitchSendAndPlusBtn();
            }

            private void autoSwitchSendAndPlusBtn() {
                // Whitespace is trimmed first, so an input of only spaces counts as empty and
                // shows the plus button instead of send.
                String content = txtMsg.getText().toString().trim();
                if(!TextUtils.isEmpty(content) && content.length() > 0) {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                }else {
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                }
            }
        });

        // Down, up and move all fall through to the same case, so any touch on the list collapses
        // the keyboard and both panels.
        listView.setOnTouchListener((view, event) -> {
            //obtain the motion event of the list
            switch(event.getAction()){
                //when your finger touch the scrolling list
                case MotionEvent.ACTION_DOWN:
                    // Cases are stacked with no break, so up and move run the same collapse steps
                    // as down.
                    case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_MOVE:
                            // 收起输入法、更多功能面板和表情面板
                            ToolKits.hideInputMethod(ChatActivity.this, txtMsg);
                            // Hiding an already hidden panel is harmless here, so this runs on
                            // every move event without a check.
                            moreUIWrapper.hide();
                            if(emoticon_picker_view.getVisibility() == View.VISIBLE) {
                                emoticon_picker_view.setVisibility(View.GONE);
                            }
                            break;
            }
            //continue the scroll listview and pass the view to event listener
            return false;
        });
    }

    /**
     * 监听本界面所关联的好友（即本界面的好友）的上、下线状态变化。当好友上线或下线后此界面的好友在线性显示也应随之更改哦
     */
    private Observer createFriendsLiveStatusChangeObs()
    {
        // Created in a field initializer, so it exists before onResume hands it to
        // UserElementEntity.setLiveStatusChangeObs.
        return new ObserverProvider.FriendLiveStatusChangeObs()
        {
            @Override
            protected void fireOnline(String friendUID, String friendNickName)
            {
                // 刷新本界面的该好友的在线状态
                ChatActivity.this.refreshLiveStatusUI(true);

                // The friend's UID is formatted into the localized online string for the log; the
                // nickname argument is not used.
                Log.i(TAG, MessageFormat.format($$(R.string.chat_friend_on_line), friendUID));
            }
            
            @Override
            protected void fireOffline(String friendUID, String friendNickName)
            {
                // 刷新本界面的该好友的在线状态
                ChatActivity.this.refreshLiveStatusUI(false);
                
                // Same as the online case, but logged at debug level.
                Log.d(TAG, MessageFormat.format($$(R.string.chat_friend_off_line), friendUID));
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false stops the options menu from being shown.
        return false;
    }

    private Observer createFileStatusChangedObserver()
    {
        // Any file status change redraws the whole list, so upload progress rows update; the
        // argument is ignored.
        return (observerable, object) -> {
            ChatActivity.this.listAdapter.notifyDataSetChanged();
        };
    }
    
    /**
     * 处理本聊天室的实时语音逻辑。
     */
    final void doRealTimeVoiceChat()
    {
        // 当前chat界面要发起实时语音对话时，要先判断对方是否在线
        UserElementEntity ue = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);
        // A missing roster entry counts as offline, so a voice call starts only when the friend is
        // known and marked online.
        if(ue != null && ue.isOnline())
        {
            // Both overrides only call the base behavior.
            VoiceCallOutDialog dialog = new VoiceCallOutDialog(ChatActivity.this, this.friendUIDForInit)
            {
                @Override
                protected void fireEndExtra(int errorCode)
                {
                    super.fireEndExtra(errorCode);
                }

                @Override
                protected void fireWhenFriendAccept()
                {
                    super.fireWhenFriendAccept();
                }
            };
            
            dialog.show();
        }
        else
        {
            // The title text, which may be a remark, is formatted into the offline warning.
            WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline), this.viewNickName.getText()), WidgetUtils.ToastType.WARN);
        }
    }
    
    /**
     * 处理本聊天室的实时视频逻辑。
     * 
     */
    final void doRealTimeVideoChat()
    {
        // Same online check as the voice call; on success the video call screen is opened as a
        // separate activity.
        UserElementEntity ue = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);
        boolean beCallPeopleOnlineStatusOK = ue != null && ue.isOnline();
        if(beCallPeopleOnlineStatusOK)
        {
            Intent it = IntentFactory.createVideoCallOutIntent(this, this.friendUIDForInit);
            startActivity(it);
        }
        else
        {
            WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline), this.viewNickName.getText()), WidgetUtils.ToastType.WARN);
        }
    }
    
    /**
     * 发送消息按钮被点击后的事件触发实现方法。
     * <p>
     * 本方法的的功能是提取消息输入框内的文本内容并发送。
     */
    private void doSendTextMessage()
    {
        // The text is read when the button is pressed, and the input is cleared only after the
        // send reports back through the observer.
        this.sendPlainTextMessageImpl((observable, object) -> {
                // 发送结果事件通知出来后，清空消息输入框
                txtMsg.setText("");
        });
    }

    protected void sendPlainTextMessageImpl(Observer observer)
    {
        // Reads the current input text and sends it through the mode-aware overload below.
        sendPlainTextMessageImpl(txtMsg.getText().toString(), observer);
    }
    
    protected void sendRedPacketMessageImpl(String content, Observer observer)
    {
        // 发送红包消息
        MessageHelper.sendRedPacketMessageAsync(this, this.friendUIDForInit, content, observer);
    }
    
    protected void sendLocationMessageImpl(String content, Observer observer)
    {
        // 发送位置消息
        MessageHelper.sendLocationMessageAsync(this, this.friendUIDForInit, content, observer);
    }
    
    protected void sendBusinessCardMessageImpl(String content, Observer observer)
    {
        // 发送名片消息
        MessageHelper.sendBusinessCardMessageAsync(this, this.friendUIDForInit, content, observer);
    }
    
    /**
     * 本方法的功能是发送指定的文本消息（阅后即焚模式下发送阅后即焚文本消息）。
     * 
     * @param text 文本内容
     * @param observer 发送结果回调
     */
    public void sendPlainTextMessageImpl(String text, Observer observer)
    {
        // Mode 0 sends plain text and mode 1 sends burn-after-reading text with 0 as its extra
        // argument; any other value sends nothing, and the observer is then never called.
        if(this.selectMoreWrapper == 0){
            MessageHelper.sendPlainTextMessageAsync(this, this.friendUIDForInit, text, observer);
        }else {
            if(this.selectMoreWrapper == 1){
                MessageHelper.sendPlainBurnTextMessageAsync(this, this.friendUIDForInit, 0, text, observer);
            }
        }
    }

    private void initToFriend()
    {
        // The roster decides whether this UID is a friend; when it is not, no list observer is
        // registered.
        UserElementEntity ue = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);

        // 要聊天的对象根本就不是你的朋友
        if(ue == null)
        {
            // The dialog's positive button closes the screen; the layout built so far stays until
            // then.
            new MaterialDialog.Builder(this.context)
                    .title(R.string.general_prompt)
                    .content(R.string.chat_has_been_not_lover_hint)
                    .positiveText(R.string.general_got_it)
                    .onPositive((aDialog, action) -> {
                        aDialog.dismiss();
                        finish();
                    })
                    .show();
        }
        // 否则是好友关系，那就聊天吧
        else
        {
            // A non-empty remark (ex12) takes priority over the nickname in the title.
            if(!TextUtils.isEmpty(ue.getEx12()))
                viewNickName.setText(ue.getEx12());
            else
                viewNickName.setText(ue.getNickname());
            refreshLiveStatusUI(ue.isOnline());

            // Runs on each change to the message list: it always redraws, then chooses between
            // scrolling and counting unread messages.
            this.chattingDatasObserver = (observable, object) -> {

                ChatActivity.this.listAdapter.notifyDataSetChanged();

                // A null argument means a change with no details, so only the redraw happens.
                if(object != null) {
                    ArrayListObservable.UpdateDataToObserver uto = (ArrayListObservable.UpdateDataToObserver) object;
                    // 自己发出的消息
                    if (uto.getExtraData() != null && ((ChatMsgEntity) uto.getExtraData()).isOutgoing()) {
                        if (listAdapter != null)
                            listAdapter.showLastItem();
                    }
                    // 其它消息
                    else {
                        // ListView当前对于最后呈现的item是否可见？
                        boolean lastItemVisible = ChatActivity.this.listAdapter.isLastItemVisible();
                        if (lastItemVisible) {
                            if (listAdapter != null) {
                                listAdapter.showLastItem();
                            }
                        } else {
                            // 有增加消息记录的场景才处理未读气泡
                            if (uto.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
                            {
                                if (unreadMessageBallonWrapper != null)
                                    unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        }
                    }
                }
            };

            // Swaps in the provider's list, which the adapter reads through getChattingDatas; the
            // observer must be registered on this list, not the initial empty one.
            this.chattingDatas = MyApplication.getInstance(this).getIMClientManager().getMessagesProvider().getMessages(this, ue.getUser_uid());
            this.chattingDatas.addObserver(this.chattingDatasObserver);

            // The adapter also gets the plain list so it can draw rows from it.
            this.listAdapter.setListData(this.chattingDatas.getDataList());
            this.listAdapter.notifyDataSetChanged();
            // Set only for friends, so avatar refreshes redraw the list only when there is a chat
            // to show.
            avatarGetWrapper.setSimpleCallback(heardImageCallback);

            // 现在切换到最后一条（如果有的话）
            this.listAdapter.showLastItem();
        }
    }

    private void deInitToFriend(String userId)
    {
        // Asks the provider for this UID's list again so the observer is removed from the list it
        // was registered on.
        this.chattingDatas = MyApplication.getInstance(this).getIMClientManager().getMessagesProvider().getMessages(this, userId);
        if(this.chattingDatas != null && this.chattingDatasObserver != null)
            this.chattingDatas.removeObserver(this.chattingDatasObserver);
    }

    /**
     * 主动刷新viewLiveStatus的内容，以便能即时显示本好友的实时在线状态。
     */
    private void refreshLiveStatusUIAuto()
    {
        // Rereads the roster so status changes missed while the screen was in the background show
        // on resume.
        UserElementEntity ue = MyApplication.getInstance(this).getIMClientManager().getRosterProvider().getFriendInfoByUid(this.friendUIDForInit);

        // An unknown friend is shown as offline.
        if(ue != null)
            refreshLiveStatusUI(ue.isOnline());
        else
            refreshLiveStatusUI(false);
    }

    /**
     * Sets the label text and its left icon together so they always agree.
     */
    private void refreshLiveStatusUI(boolean isOnline)
    {
        if(isOnline)
        {
            this.viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
            // The full class name is needed because the imported ToolKits is a different class.
            com.renvovan.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_online_ico2, this.viewLiveStatus);
        }
        else
        {
            this.viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
            com.renvovan.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_offline_ico2, this.viewLiveStatus);
        }
    }

    /**
     * Binds the shared chat list adapter to this screen's data, avatars, unread balloon and send
     * helpers.
     */
    private class ChattingListAdapter extends ChatListAdapter
    {
        ChattingListAdapter(Activity context, ListView listView, String friendUID) {
            super(context, listView, friendUID, true);
        }

        @Override
        protected ArrayListObservable<ChatMsgEntity> getChattingDatas() {
            // Returns the outer field on each call, so it tracks the reassignment in initToFriend.
            return chattingDatas;
        }

        @Override
        protected Bitmap getLocalAvatarBitmap() {
            return avatarGetWrapper.getLocalAvatarBitmap();
        }

        @Override
        protected Bitmap getFriendAvatarBitmap() {
            return avatarGetWrapper.getFriendAvatarBitmap();
        }

        @Override
        protected boolean isPrivacyMember(int position) {
            // Every position counts as a privacy member in this one-to-one chat.
            return true;
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int action, String bytesFileName, String mediaFileName){
            // The action code picks the sender: 4 sends an image, 6 a voice message and 32 a
            // burn-after-reading image, which also receives the code; other codes send nothing.
            if(action == 4)
                MessageHelper.sendImageMessageAsync((Activity)context, friendUIDForInit, bytesFileName, mediaFileName, null);
            else if(action == 6)
                MessageHelper.sendVoiceMessageAsync((Activity)context, friendUIDForInit, bytesFileName, mediaFileName, null);
            else if(action == 32){
                MessageHelper.sendBurnReadImageMessageAsync((Activity)context, friendUIDForInit, action, bytesFileName, mediaFileName, null);
            }
        }

        @Override
        protected void onScrollToBottom() {
            // Called when the list reaches its end; the unread count is reset there because every
            // message is now visible.
            if(unreadMessageBallonWrapper !=null){
                // 重置未新消息计数器
                unreadMessageBallonWrapper.resetUnreadCount();
            }
        }

        @Override
        protected void reSendImpl(ChatMsgEntity chatmsg) {
            // Resending is handed to ReSendHelper with this adapter's context and friend UID.
            ReSendHelper.reSend((Activity) this.context, chatmsg, this.friendUID);
        }
    }

    /**
     * 处理本界面所弹出的其它界面返回的结果（拍照/选图、文件、短视频、红包、位置、名片、备注、阅后即焚等）。
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each case depends on the extras its activity returns; resultCode is not read, so a
        // missing data Intent is the only case skipped.
        switch (requestCode) {
            // 拍照/选图的回调
            case SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO:
            case SendImageWrapper.REQUEST_CODE_TAKE_PHOTO:
                // The current mode is passed so the photo wrapper knows whether burn-after-reading
                // mode is on.
                menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data, selectMoreWrapper);
                break;
            case REQUEST_CODE_FOR_BUSINESSCARD:
                if(data != null){
                    String nickname = data.getStringExtra("nickname");
                    String user_uid = data.getStringExtra("user_uid");
                    String userAvatarFileName = data.getStringExtra("userAvatarFileName");
                    // The three extras become one JSON object: nickname, user_uid and
                    // userAvatarFileName, in that order.
                    String json = new Gson().toJson(RestHashMap.n().p("nickname",nickname).p("user_uid",user_uid).p("userAvatarFileName",userAvatarFileName));
                    sendBusinessCardMessageImpl(json, (observable, object) -> {});
                }
                break;
            case REQUEST_CODE_FOR_LOCATION:
                if(data!=null){
                    String address = data.getStringExtra("address");
                    // A missing coordinate extra becomes -1 and is sent as such.
                    double latitude = data.getDoubleExtra("latitude", -1);
                    double longitude =data.getDoubleExtra("longitude", -1);
                    LocationBean locationBean = new LocationBean();
                    locationBean.setAddress(address);
                    locationBean.setLatitude(latitude);
                    locationBean.setLongitude(longitude);
                    String json = new Gson().toJson(locationBean);
                    // The empty observer means the location send result is not acted on here.
                    sendLocationMessageImpl(json, (observable, object) -> {

                    });
                }
                break;
            case REQUEST_CODE_FOR_REDPACKET:
                if(data!=null){
                    String redPacketId = data.getStringExtra("redPacketId");
                    String redPacketDescribe = data.getStringExtra("redPacketDescribe");
                    RedPacketBean redPacketBean = new RedPacketBean();
                    // The id and description become the redpack_id and desc fields of the sent
                    // JSON.
                    redPacketBean.setRedpack_id(redPacketId);
                    redPacketBean.setDesc(redPacketDescribe);
                    String json = new Gson().toJson(redPacketBean);
                    // 发送给好友红包信息
                    sendRedPacketMessageImpl(json, (observable, object) -> {

                    });
                }
                break;
            // "文件发送器"的回调处理
            case SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY:
                if(data != null)
                {
                    ArrayList<String> pathList  = data.getStringArrayListExtra("paths");
                    // Only the first path is sent: if three files are returned, only index 0 goes
                    // to SendFileProcessor and the other two are ignored.
                    if(pathList != null && pathList.size() > 0)
                    {
                        // 取list中的第一个文件路径
                        String onePath = pathList.get(0);
                        // A null list or an empty list sends nothing; only a null Intent reaches
                        // the warning below.
                        Log.i(TAG, "【文件选择】选中了发送的文件" + onePath);
                        SendFileProcessor ssp = new SendFileProcessor(this, "0", this.friendUIDForInit, onePath);
                        ssp.doSend();
                    }
                }
                else
                    Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
                break;
            /** 短视频录制的回调 */
            case SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY:
                if(data!=null){
                    //录制完成，存放视频的绝对路径
                    final String videoAbsPath = data.getStringExtra("path");
                    //是否已经达到录制时长上限
                    boolean reachMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
                    //录制完成报告时长
                    final long duration = data.getLongExtra("duration", 0);
                    // duration is in milliseconds and defaults to 0 when the extra is missing.
                    Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+duration+"ms)，存放路径为："+videoAbsPath);
                    // The recorder's reached-max-time flag is passed on with the path and
                    // duration.
                    SendShortVideoProcessor ssvp = new SendShortVideoProcessor(this, "0", this.friendUIDForInit, videoAbsPath, duration, reachMaxRecordTime);
                    ssvp.doSend();
                }
                else
                    Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
                break;
            case REQUEST_CODE_FOR_NICK_REMARK:
                if(data!=null){
                    String nick = data.getStringExtra("nick_remark");
                    // Only the title changes; the roster entry is not updated here.
                    viewNickName.setText(nick);
                }
                break;
            // 阅后即焚功能的消除标记动作回调处理
            case ChatActivity.REQUEST_CODE_FOR_BURNR_EAD:
                // After a burn-after-reading message is erased elsewhere, the list is redrawn so
                // its row updates.
                this.listAdapter.notifyDataSetChanged();// 刷新一下ListView就达到更新界面的目的了
                break;
            default:break;
        }
    }
    
    /**
     * 捕获事件触发的方法。
     * <p>
     * 在本方法中，主要是记录手指当前的位置，用于弹出消息长按菜单时的定位。
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {    
        // Only the press position is stored, so the long-click menu opens where the finger first
        // touched, not where it lifted.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            this.floatMenuShowPoint.x = (int)ev.getRawX();
            this.floatMenuShowPoint.y = (int)ev.getRawY();
        }
       
        try
        {
            // Exceptions thrown while dispatching are logged and the event is reported as not
            // handled, so the activity keeps running.
            return super.dispatchTouchEvent(ev);
        }
        catch(Exception e)
        {
            Log.w(TAG, e);
            return false;
        }
    }

    @Override
    public void onEmojiSelected(String key) {
        Editable et = txtMsg.getText();
        // The "/DEL" key sends one delete key press, so deleting behaves as if typed on the
        // keyboard.
        if (key.equals("/DEL")) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            txtMsg.dispatchKeyEvent(event);
        } else {
            int start = txtMsg.getSelectionStart();
            int end = txtMsg.getSelectionEnd();
            // getSelectionStart is -1 when the input has no cursor, so start is raised to 0 and
            // the emoji goes at the front.
            if(start < 0){
                start = 0;
            }
            // Replaces the selection with the key: for "ab" with the cursor at 1, start and end
            // are both 1, so the key goes between the two letters.
            et.replace(start, end, key);
        }
    }

    @Override
    public void onStickerSelected(String emojiName, String stickerBitmapPath) {
        Log.d(TAG, "onStickerSelected: categoryName="+emojiName+",stickerName="+stickerBitmapPath);

        // Stickers are sent at once, not typed: the JSON has type "expression", name set to the
        // sticker path and category set to emojiName.
        String json = new Gson().toJson(RestHashMap.n().p("type","expression").p("name",stickerBitmapPath).p("category",emojiName));
        // No observer is passed, so the sticker send result is not acted on here.
        MessageHelper.sendExpressionImageMessageAsync((Activity)context, this.friendUIDForInit, json, null);
    }


}
