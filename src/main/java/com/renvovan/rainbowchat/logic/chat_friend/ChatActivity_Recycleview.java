/*
 * Runs a one-to-one chat screen. It reads the peer uid and an optional incoming-voice-call flag
 * from the launching intent, builds the views, and loads the stored messages into a
 * pull-to-refresh RecyclerView through the inner adapter subclass. A single observable message
 * list is shared with the messages provider, and an observer on it drives inserts, refreshes,
 * scrolling to the bottom and the unread balloon. Read state moves both ways: incoming unread
 * messages are marked read locally and acknowledged, while fingerprints of outgoing ones are
 * collected for queryData, and refreshToView writes the returned statuses back. The bottom bar
 * switches between a normal mode and a burn-after-reading mode through selectMoreWrapper, and a
 * multi-select mode lets checked messages be forwarded, collected or deleted.
 */
package com.renvovan.rainbowchat.logic.chat_friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.ToolKits;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.ToastUtil;
import com.welrilix.baselib.widgets.CustomAlertDialog;
import com.welrilix.baselib.widgets.emoji.EmoticonPickerView;
import com.welrilix.baselib.widgets.emoji.IEmoticonSelectedListener;
import com.welrilix.baselib.widgets.emoji.MoonUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.CollectionAsyncTask;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.api.MessageDeleteAsync;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.logic.chat_friend.gift.GiftsToolsPopupWindow;
import com.renvovan.rainbowchat.logic.chat_friend.impl.MoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.impl.ObserverProvider;
import com.renvovan.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.ReceivedShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageRecycleViewItemLongClickHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ReSendHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.WrapContentLinearLayoutManager;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VoiceCallOutDialog;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.more.collection.VoicePlayerImpl;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives emoticon and sticker picks from the picker view as IEmoticonSelectedListener, and
 * pull-to-refresh and load-more callbacks from the SuperRecyclerView as its LoadingListener.
 */
public class ChatActivity_Recycleview extends DataLoadableActivity implements IEmoticonSelectedListener, SuperRecyclerView.LoadingListener {


    /**
     * Created in initRecycleviewAndAdapter. It is used both to scroll to the last row and to read
     * the last visible position when scrolling stops.
     */
    LinearLayoutManager layoutManager = null;
    private static final String TAG = ChatActivity_Recycleview.class.getSimpleName();

    private EditText txtMsg;
    private EmoticonPickerView emoticon_picker_view;
    private Button btnSend;
    private Button btnOpenPlusFunctions;
    /**
     * Updated with raw screen coordinates on every ACTION_DOWN in dispatchTouchEvent, so a later
     * long-click menu can open where the finger first touched.
     */
    private Point floatMenuShowPoint = new Point();
    /**
     * Created in initViews, acquired in onResume and released in onPause. onResume dereferences
     * it, so initViews must have run before the first resume.
     */
    private PowerManager.WakeLock wakeLock = null;
    private TextView viewNickName, viewLiveStatus;
    private ImageButton btnBackToFriends = null;
    private Button btnSeeMore = null;
    private Button btnSendVoice = null;
    private int pageNum = 0;
    /**
     * Passed to the image download URL builder and to the voice player. It is not reassigned in
     * this class, so it stays true.
     */
    private boolean needDump = true;
    /**
     * Row count before onRefresh loads an older page. It is -1 until the first refresh.
     */
    private int oldSize = -1;
    /**
     * Row count after the latest onRefresh. deInitToFriend clears the shared list only when this
     * exceeds 100, and it stays -1 if the user never pulled to refresh.
     */
    private int newSize = -1;
    private UserElementEntity friendInfo;
    /**
     * Fingerprints of outgoing messages whose delivery or read state must be asked of the server.
     * updateMsgReadStatus rebuilds it on each call and queryData submits it, so a later call
     * replaces any earlier batch.
     */
    ArrayList<String> outSendStatusReadList;

    /**
     * Set true by any item child click and never set back, so once a message has been opened,
     * onResume stops jumping to the last row.
     */
    private boolean isOpen = false;
    private LinearLayout mCollect;
    private LinearLayout mDelete;
    private LinearLayout mForward;
    private PopupWindow mPopWindow;
    /**
     * Tracks whether the forward, collect and delete buttons are active. setCheckbox re-enables
     * them on the first check after every item was unchecked.
     */
    private boolean isMultiChoiceEnable = true;
    /**
     * 是否出现多选项
     */
    private boolean isInMultipleMode = false;
    /**
     * DownX and DownY hold the ACTION_DOWN position of a multi-select tap. moveX and moveY hold
     * the distance from there at ACTION_UP, which decides between a tap and a slide.
     */
    private float DownX = 0, DownY = 0, moveX = 0, moveY = 0;




    /**
     * 用于新收到消息时能友好的提示或滚到新消息底部的“未读”气球按钮对像
     */
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

    //发送图片（拍照、相册）的处理对象
    SendImageWrapper menuWindowForSendPic = null;
    //发送语音对话录音框
    private SendVoiceDialog sendVoiceDialog = null;




    /**
     * Peer uid from the intent. It is the key for roster lookups, message loading, sending and the
     * front-chat marker.
     */
    String friendUIDForInit = null;
    /**
     * When true, the activity was opened to answer an incoming real-time voice request. initViews
     * then either forwards the request or reports a timeout.
     */
    private boolean startupRealTimeVoiceBeCallingForInit = false;
    /**
     * Time in milliseconds of the incoming voice request. It is compared with the current time
     * against a 26-second limit in initViews.
     */
    private long startupRealTimeVoiceBeCallingTimeForInit = 0;



    /**
     * Observable message list handed out by the messages provider. The adapter renders its data
     * list. onRefresh reassigns this field with the provider's result and reads its size to tell
     * the adapter how many rows were added at the top.
     */
    private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
    /**
     * Built and registered in initToFriend only when the friend exists, and removed in
     * deInitToFriend so the list stops calling into a destroyed activity.
     */
    private Observer chattingDatasObserver = null;

    /**
     * Created in initViews for this peer. The inner adapter pulls both avatars from it,
     * heardImageCallback repaints rows when it finishes loading, and onDestroy releases its
     * bitmaps.
     */
    private AvatarGetWrapper avatarGetWrapper = null;

    // 观察者：好友状态变化
    private Observer friendsLiveStatusChangeObs = createFriendsLiveStatusChangeObs();
    private SuperRecyclerView recycleview;

    /**
     * “更多”功能界面的相关处理包装对像
     */
    private MoreUIWrapper moreUIWrapper = null;
    /**
     * 底部控制导航FrameLayout界面的引用
     */
    private LinearLayout layoutbottomContent = null;
    /**
     * 底部功能界面要使用到的Views
     */
    private Button btnSendImage = null;

    /**
     * 是否处于常规功能1状态,0:常规,1:阅后即焚
     */
    int selectMoreWrapper = 0;

    //观察者：礼物消息接收处理
    private Observer receivedGiftObserverForCommonUI = new ObserverProvider.ReceivedGiftObserverForCommonUI(this);
    /**
     * Installed on the big-file upload manager in onResume and removed in onPause. While
     * installed, any file status change rebinds the whole list.
     */
    private Observer fileStatusChangedObserver = createFileStatusChangedObserver();


    /**
     * Static, so it holds the bottom input bar of the most recently created instance.
     * setMutipleChoice hides it while the multi-select bar is shown.
     */
    public static LinearLayout layoutbottomFunction;
    /**
     * Static multi-select action bar. Its visibility is the switch that setMutipleChoice and
     * onBackPressed read to tell whether multi-select mode is on.
     */
    public static LinearLayout multipleChoice;
    //头像加载完成后的回调
    private SimpleCallback heardImageCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object result) {
            // Rebinds every row once an avatar bitmap is ready, because rows ask the adapter for
            // avatars only while they bind.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailed(int code, String errorMsg) {

        }

        @Override
        public void onException(Throwable t) {

        }
    };
    /**
     * Request codes that route results in onActivityResult. The burn-after-reading and
     * nickname-remark codes are public so other screens can start activities with them.
     */
    private static final int REQUEST_CODE_FOR_REDPACKET = 1;
    private static final int REQUEST_CODE_FOR_LOCATION = 2;
    private static final int REQUEST_CODE_FOR_BUSINESSCARD = 3;
    public static final int REQUEST_CODE_FOR_BURNR_EAD = 4;
    public static final int REQUEST_CODE_FOR_NICK_REMARK = 9;
    /**
     * Stays null if initToFriend does not find the peer in the roster, which is why several
     * callbacks check it before use.
     */
    ChattingRecyclerViewAdapter mAdapter;

    //语音播放器处理逻辑
    VoicePlayerImpl voicePlayer;

    /**
     * Adds nothing beyond the base class. Setup happens in the initDataFromIntent, initViews and
     * initListeners overrides.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


    }

    /**
     * Registers this screen as the foreground chat with this peer and hooks the live-status and
     * file-status observers, so both are active only while the screen is visible. It also clears
     * the peer's unread count and refreshes the header status.
     */
    @Override
    protected void onResume(){
        super.onResume();

        //将当前正在聊天的用户id记录起来，以便需要时能随时查用
        MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().setCurrentFrontChattingUserUID(friendUIDForInit);
        //设置好友在线状态变化的观察者
        UserElementEntity.setLiveStatusChangeObs(friendsLiveStatusChangeObs);

        //把接收图片的观察者实现类放到文件管理中
        MyApplication.getInstance(ChatActivity_Recycleview.this).getBigFileUploadManager().setFileStatusChangedObserver(fileStatusChangedObserver);

        // Uses a 10-minute timeout so the screen cannot stay awake forever. With reference
        // counting off afterwards, the single release in onPause frees the lock however many
        // resumes acquired it.
        wakeLock.acquire(10*60*1000L /*10 minutes*/);
        wakeLock.setReferenceCounted(false);

        //重置与当前正在聊天的朋友消息未读数
        MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getAlarmsProvider()
                .resetChatMessageFlagNum(friendUIDForInit);

        // 好友实时在线状态刷新
        refreshLiveStatusUIAuto();

        // Skipped once a message has been opened, so coming back from an image, video or file
        // viewer keeps the list where it was.
        if (!isOpen) moveToLastItem();
    }


    /**
     * Undoes the registrations made in onResume in the same order.
     */
    @Override
    protected void onPause(){
        super.onPause();

        //当用户按了home、最近列表按钮时，当前用户还在ChatActivity中时应需要被将该标识置为未
        // 在前台聊天状态哦
        MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().setCurrentFrontChattingUserUID(null);

        //从文件管理中移除接收图片的观察者
        MyApplication.getInstance(ChatActivity_Recycleview.this).getBigFileUploadManager().setFileStatusChangedObserver(null);

        // The 10-minute timeout may already have freed the lock, so it is released only if it is
        // still held.
        if(wakeLock.isHeld()){
            wakeLock.release();
        }

        // The recording dialog is only hidden here so it can be shown again on return. onDestroy
        // is where it is dismissed.
        if (sendVoiceDialog != null)
            sendVoiceDialog.hide();
    }

    /**
     * Frees avatars, the recording dialog, adapter resources, the list observer and the voice
     * player, in that order. super.onDestroy runs last, after all of them.
     */
    @Override
    protected void onDestroy(){
        avatarGetWrapper.releaseAvatarBitmap();

        if(sendVoiceDialog != null)
            sendVoiceDialog.dismiss();
        if (mAdapter != null) mAdapter.forParentDestraoy();
        deInitToFriend(friendUIDForInit);

        //释放声音播放资源
        if (voicePlayer != null)
            voicePlayer.release();

        super.onDestroy();
    }

    /**
     * IntentFactory.parseChatIntent returns positional values: index 0 is the uid String, index 1
     * the boolean call flag and index 2 the long call timestamp. The casts depend on that order.
     */
    @Override
    protected void initDataFromIntent()
    {
        // 解析intent数据
        ArrayList pi = IntentFactory.parseChatIntent(getIntent());
        friendUIDForInit = (String)pi.get(0);
        startupRealTimeVoiceBeCallingForInit = (boolean)pi.get(1);
        startupRealTimeVoiceBeCallingTimeForInit = (long)pi.get(2);
    }

    /**
     * Order matters here. initRecycleviewAndAdapter must create recycleview before initToFriend
     * sets its adapter. avatarGetWrapper must exist before initToFriend gives it the avatar
     * callback. moreUIWrapper is built last, and the listeners that use it are attached later in
     * initListeners.
     */
    @Override
    protected void initViews()
    {
        setContentView(R.layout.chatting_recycleview);
        txtMsg = (EditText)findViewById(R.id.chatting_list_view_msgEdit);

        btnSendImage = (Button)this.findViewById(R.id.chatting_list_view_sendImgBtn);

        emoticon_picker_view = (EmoticonPickerView) this.findViewById(R.id.emoticon_picker_view);


        btnSendVoice = (Button)this.findViewById(R.id.chatting_list_view_voiceRecordBtn);
        btnSend = (Button)this.findViewById(R.id.chatting_list_view_sendBtn);
        btnOpenPlusFunctions = (Button)this.findViewById(R.id.chatting_list_view_plusBtn);
        viewNickName  = (TextView)this.findViewById(R.id.chatting_list_view_nickNameView);
        viewLiveStatus  = (TextView)this.findViewById(R.id.chatting_list_view_liveStatusView);
        btnBackToFriends = (ImageButton)this.findViewById(R.id.chatting_list_view_backToFriendsBtn);
        btnSeeMore = (Button)this.findViewById(R.id.chatting_list_view_seeMoreBtn);

        if(this.friendUIDForInit != null)
        {
            // For this particular uid, the see-more button and the online status are hidden, and
            // initListeners also leaves the nickname unclickable.
            if(this.friendUIDForInit.equals("000000")){
                btnSeeMore.setVisibility(View.GONE);
                viewLiveStatus.setVisibility(View.GONE);
            }
        }


        LinearLayout rootLL = (LinearLayout)this.findViewById(R.id.chatting_list_view_rootLL);

        this.layoutbottomContent = (LinearLayout)this.findViewById(R.id.chatting_list_view_bottomContentFL);
        layoutbottomFunction = (LinearLayout)this.findViewById(R.id.rl_bottom);
        multipleChoice = (LinearLayout)this.findViewById(R.id.multiple_choice);
        mForward = (LinearLayout) this.findViewById(R.id.forward);
        mCollect = (LinearLayout) this.findViewById(R.id.collection);
        mDelete = (LinearLayout) this.findViewById(R.id.delete);

        avatarGetWrapper = new AvatarGetWrapper(ChatActivity_Recycleview.this, this.friendUIDForInit);
        avatarGetWrapper.refreshAvatar(true);

        initRecycleviewAndAdapter();

        //为朋友信息界面的顶端控件设置文本内容
        initToFriend();

        //被呼叫过来要实时语音对话
        if(this.startupRealTimeVoiceBeCallingForInit){
            //超过26秒就不再弹出等待对话框了
            if(System.currentTimeMillis() - this.startupRealTimeVoiceBeCallingTimeForInit > 26 * 1000){
                // Example: a request stamped 30 seconds ago gives 30000 > 26000, so instead of
                // ringing the user is asked whether to send the peer the timeout text. A request
                // 10 seconds old is handed straight to the voice-chat request observer with the
                // peer uid.
                new MaterialDialog.Builder(context)
                        .title(R.string.general_prompt)
                        .content(R.string.real_time_chat_be_request_from_notification_timeout_hint)
                        .positiveText(R.string.real_time_chat_be_request_from_notification_timeout_hint_btn)
                        .negativeText(R.string.general_cancel)
                        .onPositive((dialog, which) -> {
                            // 给朋友发送“超时未接听”消息
                            sendPlainTextMessageImpl($$(R.string.real_time_chat_be_request_from_notification_timeout_hint_message), null);
                            dialog.dismiss();
                        }).show();
            }
            else {
                if (MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getTransDataListener()
                        .getVoiceChatRequestObserver() != null)
                    MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getTransDataListener()
                            .getVoiceChatRequestObserver().update(null, this.friendUIDForInit);
            }
        }

        // Handles photo picking and capture for this peer. Its results come back through
        // onActivityResult, which also passes it the current mode.
        menuWindowForSendPic = new SendImageWrapper(ChatActivity_Recycleview.this, rootLL, friendUIDForInit, "0");

        // FULL_WAKE_LOCK keeps the screen fully on while the chat is in front.
        wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.FULL_WAKE_LOCK, "Orange:My Lock");

        // 初始化底部功能对象
        initChatFunctionsUI();

        // Turns off the base class's load at creation. In this class, loadData is called from
        // updateMsgReadStatus only when there are outgoing fingerprints to query.
        setLoadDataOnCreate(false);
    }

    @Override
    protected void initListeners()
    {
        // One handler serves the status text, the nickname and the see-more button. Each click
        // starts a friend lookup by uid for this peer.
        View.OnClickListener userNameUrlGo = (v)->
        {
            FindFriendAsyncTask fft = new FindFriendAsyncTask(ChatActivity_Recycleview.this);
            fft.execute(GetFriendInfoTypeEnum.user_uid.getValue(), friendUIDForInit);
        };
        viewLiveStatus.setOnClickListener(userNameUrlGo);
        if(this.friendUIDForInit != null)
        {
            if(!this.friendUIDForInit.equals("000000")){
                viewNickName.setOnClickListener(userNameUrlGo);
            }
        }
        btnSeeMore.setOnClickListener(userNameUrlGo);

        // 信息发送按钮点击事件
        btnSend.setOnClickListener(v-> doSendTextMessage());

		// Back arrow closes the chat, which leads to onDestroy and detaching the list observer.
		btnBackToFriends.setOnClickListener(v1 -> ChatActivity_Recycleview.this.finish());

        // The same button does different things by mode: in normal mode it scrolls down and
        // toggles the emoticon panel, and in burn-after-reading mode it offers camera or gallery,
        // whose result reaches the image wrapper with the mode attached.
        btnSendImage.setOnClickListener(v->
        {
            // 常规模式：切换表情选择栏
            if (selectMoreWrapper == 0)
            {
                Log.d(TAG, "33");
                moveToLastItem();

                toggleEmojiLayout();
            }
            // 阅后即焚模式：选择拍照或相册图片
            else if (selectMoreWrapper == 1)
            {
                CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                alertDialog.setTitle(R.string.burn_after_reading);
                alertDialog.addItem(context.getString(R.string.user_info_take_photo),() -> menuWindowForSendPic.doTakePhoto());
                alertDialog.addItem(context.getString(R.string.user_info_choose_photo),() -> menuWindowForSendPic.doChoosePhoto());
                alertDialog.show();
            }
        });

        btnSendVoice.setOnClickListener(v->
        {
            // 动态权限申请:录音权限
            PermissionManager.requestPermission_RECORD_AUDIO((Activity) context, (o, arg) -> {
                // 权限打开后执行的代码：显示发送语音的录音按钮框
                Log.d(TAG, "44");
                moveToLastItem();

                if(sendVoiceDialog == null)
                    sendVoiceDialog = new SendVoiceDialog(ChatActivity_Recycleview.this, friendUIDForInit, "0");
                // 将录音对话框显示出来
                sendVoiceDialog.show();
            }, null);


        });

        // 初始化底部“更多”功能区界面需要的对像
        initChatFunctionsLisnter();


        mDelete.setOnClickListener(v -> deleteChatItem());

        mCollect.setOnClickListener(v -> collectChatItem());

        mForward.setOnClickListener(v -> showForwardPop());

        // A null adapter means the peer was not found, and initToFriend is already showing the
        // dialog that closes the screen, so no item listeners are attached.
        if (mAdapter == null)
            return;


        mAdapter.setOnItemLongClickListener(new BaseRecycleAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object obj, int position) {
                Log.d(TAG,"setOnItemLongClickListener");

            }
        });
        // Dispatches on the id of the clicked child view and then on the message type. Paired
        // types share one handler, while types 17 and 18 and types 19 and 20 go to separate sent
        // and received handlers.
        mAdapter.setOnItemChildClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseRecycleAdapter adapter, View view, int position) {
                ChatMsgEntity entity = mAdapter.mData.get(position);
                Log.d(TAG,"onItemChildClick"+position +"，type()："+entity.getMsgType() + ",id:"+view.getId());
                isOpen = true;

                int viewId = view.getId();
                if (viewId == R.id.iv_userhead) //用户头像
                {
                    onClickHeadIcon(entity);
                }
                else if (viewId == R.id.tv_chat_send_faild) //未发送成功
                {
                    onClickChatSendFailedIcon(entity);
                }
                else if (viewId == R.id.tv_chatcontent_main_layout) //对应的子项的View的ID
                {
                    //图片消息
                    if (entity.getMsgType() == 4 || entity.getMsgType() == 5)
                        onClickImage(entity);
                    // 语音消息
                    else if (entity.getMsgType() == 6 || entity.getMsgType() == 7)
                        onClictVoice(entity,view);
                    // 文件消息
                    else if (entity.getMsgType() == 12 || entity.getMsgType() == 13)
                        onClictFile(entity);
                    // 短视频
                    else if (entity.getMsgType() == 15 || entity.getMsgType() == 16)
                        onClictShortVideo(entity);
                    //红包
                    else if (entity.getMsgType() == 17)
                        onClictToRedPacketForSend(entity);
                    //收到红包
                    else if (entity.getMsgType() == 18)
                        mAdapter.showGetRedPacket(entity);
                    //位置发送消息
                    else if (entity.getMsgType() == 19)
                        onClictToLocationForSend(entity);
                    //位置收到
                    else if (entity.getMsgType() == 20)
                        onClictComeLocation(entity);
                    //名片消息
                    else if (entity.getMsgType() == 21 || entity.getMsgType() == 22)
                        onClictBusinessCard(entity);
                    //阅后即焚消息（发出的）
                    else if (entity.getMsgType() == 32)
                        onClictToBurnReading(entity);
                    //阅后即焚消息（收到的）
                    else if (entity.getMsgType() == 31)
                        onClictComeBurnReading(entity);
                }

            }
        });

        mAdapter.setOnItemChildLongClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseRecycleAdapter adapter, View view, int position) {
                Log.d(TAG,"onItemChildLongClick");
                // Consumes the long click and opens the message menu at floatMenuShowPoint, the
                // last touch-down point recorded by dispatchTouchEvent.
                new MessageRecycleViewItemLongClickHelper(context,mAdapter,position,friendUIDForInit,false).show(floatMenuShowPoint);
                return true;
            }
        });

        mAdapter.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object obj, int position) {
                Log.d(TAG,"onItemClick,position:"+position+",id:"+view.getId());
            }
        });
    }

    // 未发送成功的单击事件
    private void onClickChatSendFailedIcon(ChatMsgEntity entity) {

        // Types 28 and 30 are excluded from resending, and only outgoing messages get the resend
        // prompt. Confirming calls the inner adapter's reSendImpl, which deletes the stored copy
        // and sends the message again.
        int type = entity.getMsgType();

        if(entity == null
                || type == 28
                || type == 30)
        {
            Log.w(TAG, "entity是null，消息重发不能继续哦。");
            return;
        }
        if(entity.isOutgoing())
        {
            new MaterialDialog.Builder(context)
                .title(R.string.chat_resend_prompt_title)
                .content(R.string.chat_resend_prompt_msg)
                .positiveText(R.string.general_ok)
                .negativeText(R.string.general_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mAdapter.reSendImpl(entity);
                    }
                })
                .show();
        }
    }

    // 头像单击事件
    private void onClickHeadIcon(ChatMsgEntity entity) {
        // 对方消息
        boolean isOutgoing = entity.isOutgoing();
        // The inner adapter's isPrivacyMember always returns true, so in this chat the toast
        // branch is never taken. A tap on the peer's avatar opens the sender's profile, using the
        // uid stored on the message when present and the chat peer otherwise. A tap on one's own
        // avatar opens UserActivity.
        if(!isOutgoing)
        {
            boolean privacyMember = mAdapter.isPrivacyMember(0);
            if(!privacyMember){
                WidgetUtils.showToast(context, "本群禁止查看群成员信息", WidgetUtils.ToastType.INFO);
                return;
            }

            // 打开好友详情界面
            if(!CommonUtils.isStringEmpty(entity.getUidForBBSCome()))
            {
                FindFriendAsyncTask fft = new FindFriendAsyncTask((Activity)context);
                fft.execute(GetFriendInfoTypeEnum.user_uid.getValue(), entity.getUidForBBSCome());
            }
            else {
                if(friendUIDForInit != null)
                {
                    FindFriendAsyncTask fft = new FindFriendAsyncTask((Activity)context);
                    fft.execute(GetFriendInfoTypeEnum.user_uid.getValue(), friendUIDForInit);
                }
            }
        }
        // 我方消息
        else
        {
            Intent intent = new Intent(context, UserActivity.class);
            context.startActivity(intent);
        }
    }
    /**
     * The message text is JSON with a "type" and a "msg" key. For type 1, for example
     * {"type":1,"msg":"a.jpg"}, the saved-pictures dir plus "a.jpg" is opened if the file exists,
     * otherwise the download URL is used. Type 0 opens the viewer with no image. Both start for a
     * result so onActivityResult can rebind the list afterwards.
     */
    private void onClictComeBurnReading(ChatMsgEntity entity) {
        String imgCap = entity.getText();
        if (imgCap != null)
        {
            try {
                JSONObject jo = new JSONObject(imgCap);
                if (! jo.isNull("type")) {
                    int type = jo.optInt("type");
                    String filePath = jo.getString("msg");
                    if (type == 1)
                    {
                        File imgFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + filePath);
                        if (imgFile.exists())
                            ((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, imgFile.getAbsolutePath(),
                                    type,entity,mAdapter.getFriendUid()),REQUEST_CODE_FOR_BURNR_EAD);
                        else
                            ((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, filePath,needDump)
                                    ,SendImageHelper.getSendPicSavedDir(context),type,entity,mAdapter.getFriendUid()),REQUEST_CODE_FOR_BURNR_EAD);
                    }
                    else if (type == 0)
                    {
                        ((Activity) context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, null,
                            type,entity,mAdapter.getFriendUid()),REQUEST_CODE_FOR_BURNR_EAD);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For one's own burn-after-reading message, only type 1 opens anything, and it uses the plain
     * image viewer instead of the burn viewer, local file first, download URL otherwise.
     */
    private void onClictToBurnReading(ChatMsgEntity entity) {
        String imgCap = entity.getText();
        if (imgCap != null) {
            try {
                JSONObject jo = new JSONObject(imgCap);
                if (!jo.isNull("type")) {
                    int type = jo.optInt("type");
                    if (type == 1) {
                        String filePath = jo.getString("msg");
                        File imgFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + filePath);
                        if (imgFile.exists())
                            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, imgFile.getAbsolutePath()));
                        else
                            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, filePath, needDump),
                                    SendImageHelper.getSendPicSavedDir(context)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //点击名片消息
    private void onClictBusinessCard(ChatMsgEntity entity) {
        // The card JSON carries the shared contact's "user_uid", which is looked up like any other
        // profile.
        try {
            JSONObject card = new JSONObject(entity.getText());
            String uidFor = card.optString("user_uid");
            FindFriendAsyncTask fft = new FindFriendAsyncTask((Activity)context);

            fft.execute(GetFriendInfoTypeEnum.user_uid.getValue(), uidFor);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //点击位置消息
    private void onClictComeLocation(ChatMsgEntity entity) {
        // A malformed payload throws JsonSyntaxException, which is caught here, so the tap simply
        // does nothing.
        try {
            LocationBean bean = new Gson().fromJson(entity.getText(), LocationBean.class);

            context.startActivity(IntentFactory.createNavigationAmapIntent(context, bean.getLatitude(), bean.getLongitude(), bean.getAddress()));

        } catch (JsonSyntaxException e) {

        }
    }


    /**
     * Parses the same LocationBean JSON as for received locations and opens navigation to its
     * coordinates and address.
     */
    private void onClictToLocationForSend(ChatMsgEntity entity) {

        LocationBean bean = new Gson().fromJson(entity.getText(), LocationBean.class);

        context.startActivity(IntentFactory.createNavigationAmapIntent(context, bean.getLatitude(), bean.getLongitude(), bean.getAddress()));

    }

    /**
     * When the adapter has a peer uid, the packet's stored JSON is rewritten with status 4 and
     * saved through updateHistoryMesssage before the claim records open. Otherwise the claim
     * dialog is shown as for a received packet.
     */
    private void onClictToRedPacketForSend(ChatMsgEntity entity) {

        //如果发送界面的消息，直接跳转到领取记录
        if (mAdapter.getFriendUid() != null)
        {
            RedPacketBean redPacket = new Gson().fromJson(entity.getText(), RedPacketBean.class);
            redPacket.setStatus(4);
            entity.setText(new Gson().toJson(redPacket));
            mAdapter.updateHistoryMesssage(entity,redPacket);
            context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, redPacket.getRedpack_id(),
                    entity.getName(), redPacket.getDesc()));
        }
        else
        {
            mAdapter.showGetRedPacket(entity);
        }
    }

    /**
     * The file path defaults to the received-videos dir plus the file name. Example: metadata
     * length 1048576 but only 500000 bytes on disk, so the file counts as incomplete and the
     * player is opened from the download URL, saving into the file's parent dir. An exact length
     * match plays the local file. Any exception is logged and nothing opens.
     */
    private void onClictShortVideo(ChatMsgEntity entity) {

        FileMeta aFileMeta = (FileMeta) entity.getTextObject();
        if(aFileMeta != null) {
            try {
                String fileName = aFileMeta.getFileName();
                String fileMd5 = aFileMeta.getFileMd5();
                long fileLength = aFileMeta.getFileLength();
                String itemFilePath = aFileMeta.getFilePath();
                if (itemFilePath == null)
                    itemFilePath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fileName;
                File f = new File(itemFilePath);
                // 下载文件后要保存的路径
                String savePath = f.getParentFile().getAbsolutePath();

                // 要播放的视频文件已存在，直接跳转到播放界面
                if(f.exists() && f.length() == fileLength)
                {
                    Log.d(TAG, "点击的视频文件："+fileName+"已经存在，直接播放之！");
                    ((Activity)context).startActivity(com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, itemFilePath));
                }
                // 要播放的视频文件不存在，先下载之
                else
                {
                    Log.d(TAG, "点击的视频文件："+fileName+"不存在或不完整，播放前可能需要下载哦。。。");
                    Intent intent = com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context, ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5), savePath);
                    ((Activity)context).startActivity(intent);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    // 文件单击事件
    private void onClictFile(ChatMsgEntity entity)
    {
        // Only when the metadata has a non-zero length and no path is the path built from the
        // received-files dir. The viewer is then given the name, parent dir, MD5 and length, and
        // it handles opening or downloading.
        FileMeta aFileMeta = (FileMeta) entity.getTextObject();
        if(aFileMeta != null) {
            try {
                String fileName = aFileMeta.getFileName();
                String fileMd5 = aFileMeta.getFileMd5();
                long fileLength = aFileMeta.getFileLength();
                String itemFilePath = aFileMeta.getFilePath();

                if(fileLength != 0 && itemFilePath == null) {
                    itemFilePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;
                }

                File f = new File(itemFilePath);

                // 下载文件后要保存的路径
                String savePath = f.getParentFile().getAbsolutePath();

                // 跳转到下载界面
                Intent intent = IntentFactory.createBigFileViewerIntent((Activity)context, fileName, savePath, fileMd5, fileLength, true);
                ((Activity)context).startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    // 语音单击事件
    private void onClictVoice(ChatMsgEntity entity, View view) {
        // The player is created on first use and shared by all voice rows. Each click re-points
        // its animation and progress views at the tapped row. Tapping the playing message stops
        // it. Otherwise the row is marked playing first for instant feedback, and the mark is
        // cleared if playVoice reports failure.
        if(voicePlayer == null)
            voicePlayer = new VoicePlayerImpl(this);
        ImageView ivVoiceAnim = (ImageView)view.findViewById(R.id.tv_chatcontent_playStatus_for_voice);
        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.tv_chatcontent_Progress);
        voicePlayer.initVIew(ivVoiceAnim,progressBar,entity);

        //判断下接下来要干什么：开始播放声音？还是停止播放声音哈！
        if(voicePlayer.isEntityVoicePlaying(entity))// 要执行的是“停止播放”
        {
            voicePlayer.stopVoice();
        }
        else// 要执行的是“开始播放”
        {
            voicePlayer.setPlayingStatus(entity, true);// （提前更新语音播放状态，以求最良好的用户体验）

            boolean done = voicePlayer.playVoice(entity, needDump);
            if(!done)
            {
                voicePlayer.clearPlayingStatus(true);
            }
        }
    }

    // 图片单击事件
    private void onClickImage(ChatMsgEntity entity) {

        // The text of an image message is a file name relative to the saved-pictures dir. An
        // existing local copy opens directly, and otherwise the viewer loads from the download URL
        // and saves into that dir.
        String imgCap = entity.getText();
        if(imgCap != null)
        {
            // 本地存在则直接查看，否则从网络加载
            File imgFile = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + imgCap);
            if (imgFile.exists())
                ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, imgFile.getAbsolutePath()));
            else
                ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, imgCap, needDump),
                        SendImageHelper.getSendPicSavedDir(context)));
        }
    }

    // 点击图片或者表情
    private void onClictToImage(ChatMsgEntity entity)
    {
        // Unlike onClickImage, this always opens the local path and has no URL fallback.
        String imgCap = entity.getText();
        if (imgCap != null)
            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, SendImageHelper.getSendPicSavedDirHasSlash(context) + imgCap));
    }

    //表情面板的显示隐藏切换
    private void toggleEmojiLayout()
    {
        //如果表情面板当前是隐藏的
        if (emoticon_picker_view.getVisibility() == View.GONE)
        {
            // 如果管理“更多”功能界面所使用的对像中正显示着“更多”功能界面，那么此时的操作应是将其隐藏起来
            if (moreUIWrapper.isShowing())
            {
                moreUIWrapper.hide();
            }

            // The "more" panel is hidden first so the two bottom panels never show together.
            showEmojiLayout();
        }
        else
        {
            if (emoticon_picker_view != null)
                emoticon_picker_view.setVisibility(View.GONE);
        }
    }

    /**
     * requestFocus comes before the panel is made visible because the focus listener hides the
     * emoticon panel whenever the input gains focus. In the reverse order the panel would vanish
     * at once. Focus also gives onEmojiSelected a cursor to insert at.
     */
    private void showEmojiLayout()
    {
        // 隐藏输入法
        ToolKits.hideInputMethod(ChatActivity_Recycleview.this, txtMsg);
        txtMsg.requestFocus();

        emoticon_picker_view.setVisibility(View.VISIBLE);
        emoticon_picker_view.show(this);
    }

    /**
     * Sets up the unread balloon, the layout manager, pull-to-refresh with load-more off, a scroll
     * listener that keeps the adapter's last-row-visible flag current, and a layout listener that
     * follows the keyboard. The flag decides whether incoming messages scroll the list or only
     * bump the balloon.
     */
    private void initRecycleviewAndAdapter(){
        if (chattingDatas == null)
            chattingDatas = new ArrayListObservable<>();

        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(
                this, R.id.chatting_list_view_unreadBallonBtn)
        {
            @Override
            protected void fireOnClickBallon()
            {
                // 滚动到最后一条记录处
                if (mAdapter != null)
                {
                    Log.d(TAG, "55");
                    moveToLastItem();
                }
            }
        };

        recycleview = (SuperRecyclerView) findViewById(R.id.recycleview);
        //正常显示layoutmanager
        layoutManager = new WrapContentLinearLayoutManager(ChatActivity_Recycleview.this);
        // Vertical linear layout, like a ListView. WrapContentLinearLayoutManager is used in place
        // of the stock manager.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  //这里用线性显示 类似于listview
        recycleview.setLayoutManager(layoutManager);
        recycleview.setRefreshEnabled(true);  //设置是否允许刷新
        recycleview.setLoadMoreEnabled(false);  //设置是否允许加载更多
        recycleview.setLoadingListener(this);  //这里是加载逻辑事件处理
        recycleview.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        int lastItemPosition = layoutManager.findLastVisibleItemPosition();  //获得最后以一个显示的view的位置

                        // Data rows are one position after their index, as moveToLastItem shows by
                        // scrolling to mData.size(). With 30 messages, the last row is at position
                        // 30, so a last visible position of 30 means the bottom is shown and the
                        // unread count resets.
                        if (mAdapter.mData == null || mAdapter.mData.size() != lastItemPosition)
                        {
                            mAdapter.setLastItemVisible(false);
                        }else{
                            mAdapter.setLastItemVisible(true);
                            // 移动到了底端就全部已读。
                            if (unreadMessageBallonWrapper != null)
                                unreadMessageBallonWrapper.resetUnreadCount();
                        }
                    }
                }
        );


        //键盘弹出时布局变矮，滚动到底部以免挡住最后的聊天内容
        recycleview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            /**
             * Called when the layout bounds of a view changes due to layout processing.
             */
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                // A smaller bottom means the list got shorter, for example when the keyboard
                // opens. The scroll is posted rather than run directly so it happens after the
                // current layout pass.
                if(bottom<oldBottom)
                {
                    recycleview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //移动到底部
                            moveToLastItem();
                        }
                    }, 0);
                }
            }
        });

    }
    //滚动到最后一条
    public void moveToLastItem() {
        // Marks the last row visible before scrolling, so the next incoming message scrolls
        // instead of bumping the balloon. Scrolls to position mData.size(), which is the last data
        // row given the one-row offset.
        Log.d(TAG, "moveToLastItem");
        if (mAdapter == null)
            return;

        mAdapter.setLastItemVisible(true);
        if (unreadMessageBallonWrapper != null)
            unreadMessageBallonWrapper.resetUnreadCount();
        // With 12 messages this scrolls to position 12, the last message row.
        layoutManager.scrollToPosition(mAdapter.mData.size());
    }
    /**
     * 初始化底部“更多”功能区相关UI。
     */
    private void initChatFunctionsUI()
    {
        // The anonymous MoreUIWrapper subclass maps each "more" action to a picker, a call, a
        // popup or a screen started for a result. Those results come back through onActivityResult
        // by request code.
        final ChatActivity_Recycleview _this = this;

        // 创建"更多"功能UI的包装类对像
        moreUIWrapper = new MoreUIWrapper(_this,
                this.layoutbottomContent, friendUIDForInit)
        {
            @Override
            protected void fireChatFunctionsAction(int actionId)
            {
                // The panel is closed before any action, so it is not left open under the screen
                // or popup that follows.
                hide();
                switch (actionId)
                {
                    case MORE_ACTION_ID_IMAGE: menuWindowForSendPic.doChoosePhoto(); break;
                    case MORE_ACTION_ID_PHOTO: menuWindowForSendPic.doTakePhoto(); break;
                    case MORE_ACTION_ID_REALTIME_VOICE_CHAT: doRealTimeVoiceChat(); break;
                    case MORE_ACTION_ID_REALTIME_VIDEO_CHAT: doRealTimeVideoChat(); break;
                    case MORE_ACTION_ID_GIFT:
                        GiftsToolsPopupWindow giftsTools = new GiftsToolsPopupWindow(false, ChatActivity_Recycleview.this, friendUIDForInit);
                        giftsTools.loadGiftsData();
                        giftsTools.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
                        break;
                    case MORE_ACTION_ID_REDPACKER:
                        startActivityForResult(IntentFactory.createRedPacketIntent(ChatActivity_Recycleview.this, 1, friendUIDForInit), REQUEST_CODE_FOR_REDPACKET);
                        break;
                    // 进入“阅后即焚”模式：表情按钮变为拍照/相册按钮，文字以阅后即焚消息发出
                    case MORE_ACTION_ID_BURN_AFTER_READING: selectMoreWrapper = 1; setViewBySelectMoreWrapper(1); break;
                    case MORE_ACTION_ID_FILE: SendFileHelper.openFileChooser(ChatActivity_Recycleview.this); break;
                    case MORE_ACTION_ID_SHORTVIDEO:
                        // Recording starts only after both camera and microphone permission are
                        // granted. Its result comes back under
                        // SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY.
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(ChatActivity_Recycleview.this, (o, arg) ->
                                startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(ChatActivity_Recycleview.this), SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY), null);
                        break;
                    case MORE_ACTION_ID_LOCATION:
                        startActivityForResult(IntentFactory.createLocationIntent(ChatActivity_Recycleview.this, -1.0, -1.0, ""), REQUEST_CODE_FOR_LOCATION);
                        break;
                    case MORE_ACTION_ID_BUSINESS_CARD: ContactsSelectActivity.start(ChatActivity_Recycleview.this, REQUEST_CODE_FOR_BUSINESSCARD, 1, null); break;
                    default: break;
                }
            }

            // Called when the wrapper wants the normal bottom-bar look back. It changes only the
            // buttons through setViewBySelectMoreWrapper(0).
            protected void rebackDefaultEmoji()
            {
                _this.setViewBySelectMoreWrapper(0);
            }};
    }

    /**
     * 根据给定的"更多"选项是否选中的状态，来切换底部“表情”按钮的UI界面。
     *
     * @param selectMoreWrapper 是否选中“更多”按钮的状态
     */
    final void setViewBySelectMoreWrapper(int selectMoreWrapper)
    {
        // 点击“叉”号时
        if(selectMoreWrapper == 1)
        {
            // Only the look is updated here. Callers set the selectMoreWrapper field themselves.
            // Mode 1 turns the plus button into a clear icon and the emoticon button into a photo
            // button, hides the voice button, and opens the keyboard after 100 ms. Mode 0 restores
            // all three.
            this.btnOpenPlusFunctions.setBackgroundResource(R.mipmap.ic_clear);
            this.btnSendImage.setBackgroundResource(R.drawable.sns_friend_info_form_photo_preview_default_img);
            this.btnSendVoice.setVisibility(View.GONE);

            // 延时弹出输入法
            MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ToolKits.showInputMethod(ChatActivity_Recycleview.this, txtMsg);
                }
            }, 100);
        }
        // 点击“加号”时
        else if(selectMoreWrapper == 0)
        {
            this.btnOpenPlusFunctions.setBackgroundResource(R.drawable.chat_plus_btn);
            this.btnSendImage.setBackgroundResource(R.drawable.select_emoji_button);
            this.btnSendVoice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 初始化底部“更多”功能区相关监听器。
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initChatFunctionsLisnter()
    {
        // Wires the plus button, which toggles the "more" panel in normal mode and leaves
        // burn-after-reading mode otherwise. It also wires input focus and clicks to close the
        // panels, swaps the send and plus buttons as text changes, and intercepts list touches for
        // multi-select and keyboard hiding.
        final ChatActivity_Recycleview _this = this;

        // “加号”、“叉”按钮事件
        btnOpenPlusFunctions.setOnClickListener(v->
        {
            // 当前状态是“正常”功能模式时
            if (selectMoreWrapper == 0)
            {
                // 隐藏键盘
                ToolKits.hideInputMethod(_this, txtMsg);

                // 隐藏表情布局面板
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }

                // 切换“更多”功能界面
                moreUIWrapper.auto();

                // 滚动到最下方
                moveToLastItem();
            }
            // 当前状态是“阅后即焚”功能模式时
            else if (selectMoreWrapper == 1)
            {
                // 更新当前功能状态
                selectMoreWrapper = 0;
                // 设置UI
                setViewBySelectMoreWrapper(selectMoreWrapper);
            }
        });

        // 输入框事件监件
        this.txtMsg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 滚动到最下方
                Log.d(TAG, "77");
                // A tap on the input scrolls to the newest message and closes both bottom panels,
                // so the keyboard is the only thing below the list.
                moveToLastItem();

                // 隐藏“更多”功能界面
                moreUIWrapper.hide();

                // 隐藏表情布局面板
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
            }
        });
        this.txtMsg.setOnFocusChangeListener((v,hasFocus)->
        {
            Log.d(TAG, "txtMsg hasFocus:" + hasFocus);
            if(hasFocus)
            {
                // 隐藏“更多”功能界面
                moreUIWrapper.hide();
                //隐藏表情面板
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
            }
        });
        txtMsg.addTextChangedListener(new TextWatcher() {

            // The span of the last edit, saved in onTextChanged so afterTextChanged can replace
            // emoticon codes only in the changed part of the text.
            private int start;
            private int count;

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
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
                // Turns emoticon codes in the span just typed or pasted into images, using the
                // start and count kept from onTextChanged.
                MoonUtil.replaceEmoticons(context, editable, start, count);

                autoSwitchSendAndPlusBtn();
            }

            /**
             * 根据当前输入框的状态，决定该显示“更多”按钮还是“发送”按钮.
             */
            private void autoSwitchSendAndPlusBtn()
            {
                // Whitespace-only input counts as empty after trim, so typing spaces keeps the
                // plus button and no blank message can be sent from here.
                String str = txtMsg.getText().toString().trim();
                if(!TextUtils.isEmpty(str) && str.length() > 0)
                {
                    btnSend.setVisibility(View.VISIBLE);
                    btnOpenPlusFunctions.setVisibility(View.GONE);
                }
                else
                {
                    btnSend.setVisibility(View.GONE);
                    btnOpenPlusFunctions.setVisibility(View.VISIBLE);
                }
            }

        });

        recycleview.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Resolves the row under the finger on every event of the gesture, including the
                // UP that toggles a checkbox.
                View childViewSele = rv.findChildViewUnder(e.getX(), e.getY());
                int childAdapterPosition = rv.getChildLayoutPosition(childViewSele);

                //点在列表项之外或位置超出数据范围
                if (childViewSele == null || childAdapterPosition > mAdapter.mData.size()) {
                    // A touch outside any row, or past the data range, closes the keyboard and
                    // panels and lets the list handle the touch as usual.
                    onTouchHide(e);
                    return false;
                }

                View tvSendTime = childViewSele.findViewById(R.id.tv_sendtime);
                View tvHead = childViewSele.findViewById(R.id.iv_userhead);
                final CheckBox cb = childViewSele.findViewById(R.id.select);


                // In multi-select mode a true result on DOWN makes the list claim the gesture, and
                // the following UP then arrives through onTouchEvent.
                if (cb != null && isInMultipleMode) {
                    return setCheckbox(cb, childAdapterPosition, e);
                }

                // Outside multi-select mode, touches on a row may close the keyboard, depending on
                // which side of the row was touched.
                setHideSoftInput(tvSendTime,tvHead,e);

                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                Log.d(TAG, "onTouchEvent");
                // Once DOWN was taken above, the rest of the gesture (the UP that toggles the
                // checkbox) comes here instead of to onInterceptTouchEvent.
                onInterceptTouchEvent(rv, e);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                Log.d(TAG, "onRequestDisallowInterceptTouchEvent");

            }
        });

    }

    /**
     * Converts the layout position to a data index by subtracting one. DOWN only records the start
     * point and returns true to claim the gesture. UP toggles the checkbox and the adapter's check
     * list unless the finger moved over 20 px on either axis. Example: DOWN at (100,200) and UP at
     * (104,230) gives moveY 30, a slide, so nothing changes and false is returned.
     */
    private boolean setCheckbox(CheckBox cb, int adapterPosition, @NonNull MotionEvent e) {
        ChatMsgEntity entity = mAdapter.mData.get(adapterPosition-1);

        boolean isContinue = false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DownX = e.getX();
                DownY = e.getY();
                isContinue = true;
                break;
            case MotionEvent.ACTION_UP:
                moveX = Math.abs(e.getX() - DownX);
                moveY = Math.abs(e.getY() - DownY);
                if (moveX > 20 || moveY > 20) { //移动超过20像素视为滑动，不切换选中状态

                } else {
                    if (cb.isChecked()) {
                        cb.setChecked(false);
                        mAdapter.getCheckList().remove(entity);
                        // Removing the last checked message dims and disables forward, collect and
                        // delete until something is checked again.
                        if (mAdapter.getCheckList().size() == 0) {
                            disableMultipleChoice();
                        }
                    } else {
                        cb.setChecked(true);

                        mAdapter.getCheckList().add(entity);
                        // Only re-enables when the buttons were disabled, so checking a second
                        // item does no extra work.
                        if (!isMultiChoiceEnable) {
                            enableMultipleChoice();
                        }
                    }
                    isContinue = true;
                }

                break;
        }
        return isContinue;

    }


    /**
     * Works out which side the row sits on by comparing the avatar's screen x with the send time's
     * screen x. Example: avatar at x=20 and time at x=300 is a left row, so a touch at x=350
     * closes the keyboard and one at x=100 does not. A row missing either view closes nothing.
     */
    private void setHideSoftInput(View tvSendTime,View tvHead,MotionEvent e) {


        if(tvSendTime == null || tvHead == null)
        {
            return;
        }
        //对其发送时间的坐标
        int[] locationTimeForOne = new int[2];
        tvSendTime.getLocationOnScreen(locationTimeForOne);//获取在整个屏幕内的绝对坐标

        //对其头像的坐标
        int[] locationTimeForTwo = new int[2];
        tvHead.getLocationOnScreen(locationTimeForTwo);//获取在整个屏幕内的绝对坐标

        boolean two_left = locationTimeForTwo[0]<locationTimeForOne[0];
        boolean isHide = true;
        if(two_left)//靠左
        {
            if(e.getX() > locationTimeForOne[0])
            {
                isHide = true;
                //靠左并且时间位置,隐藏软键盘
            }else{
                isHide = false;
                //靠左并且其他位置,不隐藏软键盘
            }

        }else{//靠右
            if(e.getX() < locationTimeForOne[0])
            {
                isHide = true;
                //靠右并且其他位置,隐藏软键盘
            }else{
                isHide = false;
                //靠右并且时间位置,不隐藏软键盘
            }
        }

        if(isHide)
        {
            onTouchHide(e);
        }
    }

    /**
     * Only DOWN, UP and MOVE close the keyboard and the two panels. Other actions, such as CANCEL,
     * leave them as they are.
     */
    private void onTouchHide(@NonNull MotionEvent e) {

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // 有时候可能会只按【表情】或【更多】按钮而并没有点击到输入框，所以输入框没有获得焦点时
                // 也要把软件盘隐藏起来
                //隐藏软件盘
                ToolKits.hideInputMethod(this, txtMsg);
                //隐藏“更多”功能界面
                moreUIWrapper.hide();
                //隐藏表情面板
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
                break;
        }


    }


    //好友在线状态变化的观察者
    private Observer createFriendsLiveStatusChangeObs()
    {
        // Online and offline callbacks both just repaint the header status. Observer registration
        // happens in onResume.
        return new ObserverProvider.FriendLiveStatusChangeObs() {
            @Override
            protected void fireOnline(String username, String friendUID) {
                //刷新该好友的在线状态显示
                refreshLiveStatusUI(true);

                Log.i(TAG, MessageFormat.format($$(R.string.chat_friend_on_line), username));
            }

            @Override
            protected void fireOffline(String username, String friendUID)
            {
                //刷新该好友的在线状态显示
                refreshLiveStatusUI(false);
                Log.d(TAG, MessageFormat.format($$(R.string.chat_friend_off_line), username));
            }
        };
    }

    /**
     * Every file status change rebinds the whole list so progress and completion marks stay
     * current.
     */
    private Observer createFileStatusChangedObserver(){
        return (obj,oo)->{
            //文件状态改变了，刷新列表
            mAdapter.notifyDataSetChanged();
        };
    }

    /**
     * 开始实时语音聊天.
     */
     final void doRealTimeVoiceChat()
     {
         // 被叫用户的信息必须在好友列表中存在才被允许发起语音通话
         if (MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit) != null)
         {
             // A call can only start when the peer is in the roster. The dialog subclass keeps the
             // base behaviour for call end and accept.
             VoiceCallOutDialog d = new VoiceCallOutDialog(this, friendUIDForInit)
             {
                 @Override
                 protected void fireEndExtra(int typeForCallEndFromWhom)
                 {
                     super.fireEndExtra(typeForCallEndFromWhom);
                 }

                 @Override
                 protected void fireWhenFriendAccept() {
                     super.fireWhenFriendAccept();
                 }
             };
             d.show();
         }
         else
         {
             WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline), viewNickName.getText())
                     , WidgetUtils.ToastType.WARN);
         }
     }

    /**
     * 开始实时视频聊天.
     */
     final void doRealTimeVideoChat()
     {
         // 被叫用户的信息必须在好友列表中存在才被允许发起视频通话
         if (MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit) != null) {
             // 打开视频呼出界面
             startActivity(IntentFactory.createVideoCallOutIntent(this, friendUIDForInit));
         }
         else {
             // Shows the same warning, with the peer's displayed name, as the voice path when the
             // peer is missing from the roster.
             WidgetUtils.showToast(this, MessageFormat.format($$(R.string.general_lover_offline), viewNickName.getText())
                     , WidgetUtils.ToastType.WARN);
         }
     }


    /**
     * 发送文本消息.
     */
    private void doSendTextMessage()
    {
        // The input is cleared only when MessageHelper invokes the observer, not as soon as the
        // send is queued.
        sendPlainTextMessageImpl((o, arg) -> txtMsg.setText(""));
    }

    /**
     * Sends the current input text with the observer that the caller passes.
     */
    protected void sendPlainTextMessageImpl(Observer o)
    {
        sendPlainTextMessageImpl(txtMsg.getText().toString(), o);
    }

    /**
     * Red packet, location and business-card messages are sent through MessageHelper without
     * regard to the burn-after-reading mode.
     */
    protected void sendRedPacketMessageImpl(String content, Observer o)
    {
        MessageHelper.sendRedPacketMessageAsync(ChatActivity_Recycleview.this, friendUIDForInit, content, o);
    }
    protected void sendLocationMessageImpl(String content, Observer o)
    {
        MessageHelper.sendLocationMessageAsync(ChatActivity_Recycleview.this, friendUIDForInit, content, o);
    }
    protected void sendBusinessCardMessageImpl(String content, Observer o)
    {
        MessageHelper.sendBusinessCardMessageAsync(ChatActivity_Recycleview.this, friendUIDForInit, content, o);
    }
    public void sendPlainTextMessageImpl(String content, Observer o)
    {
        // selectMoreWrapper is only ever set to 0 or 1. Mode 0 sends a normal text message and
        // mode 1 a burn-after-reading text. The timeout reply in initViews goes through here too,
        // so it follows the current mode.
        if(selectMoreWrapper == 0){
            MessageHelper.sendPlainTextMessageAsync(ChatActivity_Recycleview.this, friendUIDForInit, content, o);
        }
        else if(selectMoreWrapper == 1){
            MessageHelper.sendPlainBurnTextMessageAsync(ChatActivity_Recycleview.this, friendUIDForInit, 0, content, o);
        }
    }

    private void initToFriend()
    {
        // A peer missing from the roster ends the screen through the dialog below. That also
        // leaves mAdapter and the list observer unset.
        this.friendInfo = MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
        // 显示聊天界面时，显示聊天好友.
        if (this.friendInfo != null)
        {
            // A non-empty getEx12 value is shown before the nickname. A nickname-remark result
            // later replaces the text in onActivityResult.
            if (!TextUtils.isEmpty(friendInfo.getEx12()))
                viewNickName.setText(this.friendInfo.getEx12());
            else
                viewNickName.setText(friendInfo.getNickname());

            //设置好友的在线状点显示
            refreshLiveStatusUI(friendInfo.isOnline());

            // 对用户的聊天列表添加数据通知对像
            chattingDatasObserver = (o, arg) ->
            {
                if (arg != null)
                {
                    Log.d(TAG, "data != null ");
                    ArrayListObservable.UpdateDataToObserver data = (ArrayListObservable.UpdateDataToObserver)arg;

                    // 重新加载数据，刷新
                    if(data.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.comread)
                    {
                        // The comread, unknow, remove and any unlisted update types all rebind the
                        // whole list. Only add and sendfail are handled in a narrower way.
                        mAdapter.notifyDataSetChanged();
                    }
                    // 添加了聊天消息，刷新
                    else if(data.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add)
                    {
                        // The new message is the last data row, whose position equals the list
                        // size because of the one-row offset.
                        mAdapter.notifyItemInserted(chattingDatas.getDataList().size());

                        // 新添加的数据是自己发送的消息，滚动到最底部
                        if(data.getExtraData() != null
                                && (((ChatMsgEntity)data.getExtraData()).isOutgoing()))
                        {
                            // One's own messages always bring the list to the bottom.
                            if (this.recycleview != null)
                            {
                                moveToLastItem();
                            }
                        }
                        // 新添加的数据是好友发送的消息，根据状态来决定滚动到底部或者“最底下有个气球按钮提示”
                        else
                        {
                            // 如果当前列表滚动位置不在最底部，新消息来时就应只是提示而不滚动
                            if(!mAdapter.isLastItemVisible())
                            {
                                // 显示“最底部有气球按钮”
                                if(unreadMessageBallonWrapper != null)
                                    unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                            else
                            {
                                if (this.recycleview != null)
                                {
                                    // 滚动底部
                                    Log.d(TAG, "99");
                                    moveToLastItem();
                                }
                            }

                            // 给接收过来的数据未读设置为已读，给后台发消息，回执已读！
                            List<ChatMsgEntity> datalist = new ArrayList<>();
                            // A message received while the chat is open is marked read and
                            // acknowledged at once, whether or not it is scrolled into view.
                            datalist.add((ChatMsgEntity)data.getExtraData());
                            updateMsgReadStatus(datalist);
                        }
                    }
                    // 更新消息未发送成功状态显示，刷新
                    else if (data.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.unknow)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                    // 删除单条消息，刷新
                    else if (data.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.remove)
                    {
                        mAdapter.notifyDataSetChanged();
                    }
                    //发送失败的处理
                    else if (data.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.sendfail)
                    {
                        // The failed messages go through the same status pass as a fresh load,
                        // which can move their status forward and queue a server query.
                        List<ChatMsgEntity> listSendFailed = data.getExtraDataList();
                        updateMsgReadStatus(listSendFailed);
                    }
                    else{
                        mAdapter.notifyDataSetChanged();
                    }
                }
            };

            MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getMessagesProvider().setPutNum(0);

            // Loads the newest page (null means no anchor message). Incoming unread messages in it
            // are marked read before the observer is attached, so the status changes made there do
            // not trigger observer refreshes.
            chattingDatas = MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getMessagesProvider().getMessages(this, friendInfo.getUser_uid(),null);

            updateMsgReadStatus(chattingDatas.getDataList());

            chattingDatas.addObserver(chattingDatasObserver);

            // The adapter renders the same list object that the observer watches, so notify calls
            // line up with the data.
            this.mAdapter = new ChattingRecyclerViewAdapter(this, chattingDatas.getDataList(),
                    friendUIDForInit);

            this.recycleview.setAdapter(this.mAdapter);

            this.avatarGetWrapper.setSimpleCallback(heardImageCallback);
            // Opens at the newest message and sets the last-row-visible flag so incoming messages
            // will scroll.
            moveToLastItem();
        }
        else
        {
            new MaterialDialog.Builder(context)
                    .title(R.string.general_prompt)
                    .content(R.string.chat_has_been_not_lover_hint)
                    .positiveText(R.string.general_got_it)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        ChatActivity_Recycleview.this.finish();
                    }).show();
        }
    }

    //给服务器发送已读消息与本地标识为已读，并收集自己发出消息中需要查询状态的指纹
    private void updateMsgReadStatus(List<ChatMsgEntity> datalist) {

        // Nothing happens for a null or empty list, and the earlier query batch is kept. Types 26
        // and 14 are skipped in both directions. Incoming messages below status 4 are set to 4 and
        // queued for a read receipt. Outgoing messages below 4, except types 28 and 30, are queued
        // for a server status query, and any still at 0 are first set to 2.
        if (datalist== null || datalist.size()<1)
        {
            return;
        }


        // This list is reused, so each call replaces the batch that queryData will submit.
        if (outSendStatusReadList == null)
            outSendStatusReadList = new ArrayList<>();
        else
            outSendStatusReadList.clear();

        // Two parallel lists: fingerprints for the read receipt sent to the peer, and row ids for
        // the database update that follows it.
        ArrayList<String> outRecivedStatusReadList = new ArrayList<>(); //用于回执已读的消息指纹id列表
        ArrayList<Long> updateMsgList = new ArrayList<>(); //数据库更新的消息id

        // 筛选更新
        for (ChatMsgEntity entity : datalist) {
            //这两类消息不处理
            if (entity.getMsgType() == 26 ||
                    entity.getMsgType() == 14) {
                continue;
            }

            // 接收的数据
            if (!entity.isOutgoing()) {
                //状态Status小于消息已读，更新为已读
                if (entity.getSendStatus() < 4) {
                    outRecivedStatusReadList.add(entity.getFingerPrintOfProtocal());
                    updateMsgList.add(entity.getId());

                    // Set in memory straight away so the rows show read even before the receipt
                    // round-trip finishes.
                    entity.setSendStatus(4);
                }
            }else{

                //这几类消息的状态不处理
                if (entity.getMsgType() == 26
                    ||  entity.getMsgType() == 30
                    ||  entity.getMsgType() == 28) {
                    continue;
                }
                if (entity.getSendStatus() < 4)
                {
                    if (entity.getSendStatus() == 0)
                        //置为对方未读
                        entity.setSendStatus(2);

                    outSendStatusReadList.add(entity.getFingerPrintOfProtocal());
                }

            }
        }

        // 网络请求回执
        if (outSendStatusReadList.size() > 0) {
            // A status query is only started when at least one outgoing message is waiting on its
            // status.
            loadData();
        }

        //发送回执
        if (updateMsgList.size() > 0) {

            MessageHelper.sendReadStatusMessageAsync((Activity) context, friendUIDForInit,
                    outRecivedStatusReadList, 4, new Observer(){
                        @Override
                        public void update(Observable o, Object arg) {
                            // The database is updated to status 4, by row id and fingerprint, only
                            // after MessageHelper calls back, so stored status follows the
                            // receipt.
                            MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getMessagesProvider()
                                    .updateMessageSendStatus(context, updateMsgList, 4, outRecivedStatusReadList);

                        }
                    });
        }
    }

    private void deInitToFriend(String uid)
    {
        // The observer is always detached. The list itself is emptied and dropped only after a
        // refresh has grown it past 100 rows. With no refresh, newSize stays -1 and the list is
        // kept.
        if(this.chattingDatas != null)
        {
            if(chattingDatasObserver != null)
                this.chattingDatas.removeObserver(chattingDatasObserver);

            // 聊天记录加载得较多时，把数据列表清空
            if(newSize> 100){
                this.chattingDatas.clear();
                this.chattingDatas = null;
            }
        }
    }

    /**
     * 更新聊天头部对方在线状态UI.
     */
    private void refreshLiveStatusUIAuto()
    {
        // A peer no longer in the roster is shown as offline.
        UserElementEntity friend = MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getRosterProvider().getFriendInfoByUid(friendUIDForInit);
        if (friend != null)
            refreshLiveStatusUI(friend.isOnline());
        else
            refreshLiveStatusUI(false);
    }

    /**
     * 更新聊天头部对方在线状态UI.
     *
     * @param isOnline
     */
    private void refreshLiveStatusUI(boolean isOnline)
    {
        // 在线时
        if (isOnline) {
            // Shows the status text and a matching icon on its left.
            viewLiveStatus.setText(R.string.chat_activity_livestatus_onlie_desc);
            com.renvovan.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_online_ico2, viewLiveStatus);
        }
        // 离线时
        else {
            viewLiveStatus.setText(R.string.chat_activity_livestatus_offline_desc);
            com.renvovan.rainbowchat.utils.ToolKits.setDrawLeft(this, R.drawable.sns_friend_list_form_item_status_offline_ico2, viewLiveStatus);
        }
    }

    /**
     * 处理各类选择回调机制结果.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes each result by request code. Image results also get the current mode, so a
        // burn-after-reading photo is sent as that kind. For chosen files only the first path is
        // sent.
        if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO
                || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            menuWindowForSendPic.onParantActivityResult(requestCode,
                    resultCode, data, selectMoreWrapper);
        }
        else if(requestCode == SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY){
            if (data != null) {
                List<String> pathsList = data.getStringArrayListExtra("paths");
                if(pathsList != null && pathsList.size()>0){
                    Log.i(TAG, "【文件选择】选中了发送的文件"+pathsList.get(0));
                    SendFileProcessor sendFileProcessor = new SendFileProcessor(this,
                            "0", friendUIDForInit, pathsList.get(0));
                    sendFileProcessor.doSend();
                }
            }else{
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        }
        else if(requestCode == SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY){
            if (data != null) {
                String path = data.getStringExtra("path");
                long totalTime = data.getLongExtra("duration", 0);
                boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
                Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+totalTime+"ms)，存放路径为："+path);

                // The processor sends the recorded clip with its duration in ms and whether
                // recording hit the time limit.
                SendShortVideoProcessor sendfileProcessor = new SendShortVideoProcessor(this,
                        "0", friendUIDForInit, path, totalTime, reachedMaxRecordTime);
                sendfileProcessor.doSend();
            }else{
                Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
            }
        }
        else if(requestCode == 998){
            if (data != null) {
                String path = data.getStringExtra("path");
                String usedFor = data.getStringExtra("usedFor");
                String friendUid = data.getStringExtra("friendUid");
                long totalTime = data.getLongExtra("duration", 0);
                Log.i(TAG, "【短视频录制完成回调】录制完成(时长："+totalTime+"ms)，存放路径为："+path);
                // Same send as the recorder result, but with the limit flag false and one more
                // true argument. The extra intent fields read just above are not passed on.
                SendShortVideoProcessor sendfileProcessor = new SendShortVideoProcessor(this,
                        "0", friendUIDForInit, path, totalTime, false,true);
                sendfileProcessor.doSend();
            }
        }
        else if(requestCode == REQUEST_CODE_FOR_REDPACKET){
            //红包返回路径
            if (data != null) {
                String redPacketId = data.getStringExtra("redPacketId");
                String redPacketDescribe = data.getStringExtra("redPacketDescribe");
                // Only the packet id and description are sent as JSON. The status field is later
                // rewritten by onClictToRedPacketForSend.
                RedPacketBean redPacketBean = new RedPacketBean();
                redPacketBean.setRedpack_id(redPacketId);
                redPacketBean.setDesc(redPacketDescribe);
                sendRedPacketMessageImpl(new Gson().toJson(redPacketBean),(o, arg) -> {
                });
            }
        }
        else if(requestCode == REQUEST_CODE_FOR_LOCATION){
            //位置
            if (data != null) {
                String address = data.getStringExtra("address");
                // A missing coordinate defaults to -1.
                double latitude = data.getDoubleExtra("latitude", -1);
                double longitude = data.getDoubleExtra("longitude", -1);
                LocationBean redPacketBean = new LocationBean();
                redPacketBean.setAddress(address);
                redPacketBean.setLatitude(latitude);
                redPacketBean.setLongitude(longitude);
                sendLocationMessageImpl(new Gson().toJson(redPacketBean),(o, arg) -> {
                });
            }
        }
        else if (requestCode == REQUEST_CODE_FOR_NICK_REMARK) {
            if (data != null) {
                String nicknameFor = data.getStringExtra("nick_remark");
                viewNickName.setText(nicknameFor);
            }
        }
        else if(requestCode == REQUEST_CODE_FOR_BUSINESSCARD){
            //名片，
            if (data != null) {

                String nickname = data.getStringExtra("nickname");
                String uid = data.getStringExtra("user_uid");
                String userAvatarFileName = data.getStringExtra("userAvatarFileName");

                // Builds JSON with the nickname, user_uid and userAvatarFileName keys.
                // onClictBusinessCard later reads "user_uid" from it.
                sendBusinessCardMessageImpl(new Gson().toJson(RestHashMap.n()
                                .p("nickname", nickname)
                                .p("user_uid", uid)
                                .p("userAvatarFileName", userAvatarFileName)
                        ),(o, arg) -> {
                });
            }
        }
        else if (requestCode == REQUEST_CODE_FOR_BURNR_EAD){
            // The burn viewer may have changed the message, so the whole list is rebound.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Submits the fingerprints collected by updateMsgReadStatus to the server in one request.
     */
    @Override
    protected DataFromServer queryData(String... params) {
        Log.d(TAG, "queryData");

        return HttpRestHelper.submitRequestMsgStatusToServer(outSendStatusReadList);
    }

    /**
     * Expects a ResultBean whose value is a JSON map from fingerprint to status. A result code
     * other than 0, or an empty map, changes nothing.
     */
    @Override
    protected void refreshToView(Object data) {
        Log.d(TAG, "refreshToView:==== " + data);
        ResultBean resultBean = new Gson().fromJson(data.toString(), ResultBean.class);
        if (resultBean.getResultCode() == 0) {
            // With a raw HashMap target, Gson parses JSON numbers as Double, so values are read as
            // Number and compared through intValue.
            HashMap<String, Number> statusByFingerprint = new Gson().fromJson(resultBean.getResultValue(), HashMap.class);

            if (statusByFingerprint == null || statusByFingerprint.size() < 1)
                return;

            List<String> outSendStatusReadedList = new ArrayList<>();
            List<String> outSendStatusDilivedList = null;
            List<String> outSendStatusMsSentedList = null;

            int mapSize = statusByFingerprint.size();
            Iterator<ChatMsgEntity> iterator = chattingDatas.getDataList().iterator();
            // Stops once every map entry has matched a message, so the whole list is only scanned
            // when some fingerprint is not found.
            while (iterator.hasNext() && mapSize> 0)
            {
                ChatMsgEntity chatEntity = iterator.next();
                if (chatEntity == null || chatEntity.getFingerPrintOfProtocal() == null )
                    continue;


                if (chatEntity.isOutgoing() && statusByFingerprint.containsKey(chatEntity.getFingerPrintOfProtocal()))
                {
                    Number status = statusByFingerprint.get(chatEntity.getFingerPrintOfProtocal());
                    // Status 4 sets the message to read. Status 0 sets it to 2. Any other status
                    // sets it to 1, and the fingerprint is queued for a database update only if
                    // the message was at 2. Example: {"f1":4,"f2":0,"f3":1} with f3 held at 2
                    // gives one read, one sent and one delivered fingerprint.
                    if (status.intValue() == 4){    //对方已读
                        chatEntity.setSendStatus(4);
                        outSendStatusReadedList.add(chatEntity.getFingerPrintOfProtocal());
                    }else if (status.intValue() == 0){
                        if (outSendStatusMsSentedList == null)
                            outSendStatusMsSentedList = new ArrayList<>();
                        chatEntity.setSendStatus(2);
                        outSendStatusMsSentedList.add(chatEntity.getFingerPrintOfProtocal());
                    }else {
                        if (chatEntity.getSendStatus() == 2){
                            if (outSendStatusDilivedList == null)
                                outSendStatusDilivedList = new ArrayList<>();
                            outSendStatusDilivedList.add(chatEntity.getFingerPrintOfProtocal());
                        }
                        chatEntity.setSendStatus(1);
                    }
                    mapSize--;
                    if (mapSize< 1)
                        break;
                }
            }

            // Once any list exists, the read update runs even when its list is empty. The other
            // two run only when they have entries.
            if (outSendStatusReadedList.size() > 0 || outSendStatusDilivedList != null || outSendStatusMsSentedList != null) {
                //对方“已读”回执
                MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                        .updateMessageSendStatus(context, null, 4, outSendStatusReadedList);

                if (outSendStatusDilivedList != null && outSendStatusDilivedList.size() > 0)
                    MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                            .updateMessageSendStatus(context, null, 1, outSendStatusDilivedList);

                if (outSendStatusMsSentedList != null && outSendStatusMsSentedList.size() > 0)
                    MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                            .updateMessageSendStatus(context, null, 2, outSendStatusMsSentedList);
            }

            // Rebinds every row so the new statuses show.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where each gesture starts so long-click menus can open at that point.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            floatMenuShowPoint.x = (int) ev.getRawX();
            floatMenuShowPoint.y = (int) ev.getRawY();
        }
        // An exception thrown during normal touch dispatch is logged and the event reported as
        // unhandled, instead of ending the activity.
        try {
            boolean result = super.dispatchTouchEvent(ev);
            return result;
        } catch (Exception e) {
            Log.w(TAG, e);
            return false;
        }
    }


    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = txtMsg.getText();

        // The picker's "/DEL" key is sent to the input as a backspace key-down, so deletion
        // follows the editor's usual rules.
        if(key.equals("/DEL")){
            txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
        }else{
            // With no cursor, getSelectionStart returns -1, so start is raised to 0. Otherwise the
            // picked code replaces the selected text.
            int start = txtMsg.getSelectionStart();
            if(start < 0){
                start = 0;
            }
            int end = txtMsg.getSelectionEnd();
            mEditable.replace(start, end, key);
        }
    }

    /**
     * Stickers are sent at once as JSON with type "expression", the name and the category. Unlike
     * text, they ignore the burn-after-reading mode.
     */
    @Override
    public void onStickerSelected(String categoryName, String stickerName) {
        //此方法为选择表情相应方法
        String json = new Gson().toJson(RestHashMap
                .n()
                .p("type","expression")
                .p("name",stickerName)
                .p("category",categoryName)
        );
        MessageHelper.sendExpressionImageMessageAsync((Activity) context, friendUIDForInit, json, null);
    }

    /**
     * Loads older history anchored on the current first message, or the newest page when the list
     * is empty.
     */
    @Override
    public void onRefresh() {
        if (mAdapter == null) {
            recycleview.completeRefresh();
            return;
        }
        //以当前第一条消息为基准加载更早的聊天记录
        if (chattingDatas!= null && chattingDatas.getDataList().size()>0){
            oldSize = chattingDatas.getDataList().size();
            chattingDatas = MyApplication.getInstance(ChatActivity_Recycleview.this)
                    .getIMClientManager().getMessagesProvider().getMessages(this, friendInfo.getUser_uid(),chattingDatas.getDataList().get(0));

        }else{
            oldSize = 0;
            chattingDatas = MyApplication.getInstance(ChatActivity_Recycleview.this).getIMClientManager().getMessagesProvider().getMessages(this, friendInfo.getUser_uid(),null);
        }
        // Example: 20 rows before and 40 after means 20 rows go in at position 1. Those 20 get the
        // read-status pass, and the list scrolls to position 21 so the previous first message
        // stays in place. A gain under 20, such as 40 to 52, is taken as the end of history and
        // disables refresh.
        newSize = chattingDatas.getDataList().size();

        //数据加载完了
        if (newSize-oldSize<20) recycleview.setRefreshEnabled(false);

        // The refresh header is closed before the insert is announced.
        recycleview.completeRefresh();

        //精确刷新：在前面插入的数据条数
        mAdapter.notifyItemRangeInserted(1,newSize -  oldSize);

        // Only the newly loaded rows at the head of the list go through the read-status pass.
        updateMsgReadStatus(chattingDatas.getDataList().subList(0, newSize -  oldSize) );

        Log.d(TAG, "refreshToView:"+oldSize+",ttt:"+newSize);

        recycleview.scrollToPosition(newSize -  oldSize +1);
    }

    /**
     * Load-more is turned off in initRecycleviewAndAdapter, so this only logs.
     */
    @Override
    public void onLoadMore() {
        Log.d(TAG, "onLoadMore");
    }


    /**
     * Full opacity and clickable: multi-select actions are available.
     */
    private void enableMultipleChoice() {
        isMultiChoiceEnable = true;
        mForward.setAlpha(1.0f);
        mForward.setClickable(true);
        mCollect.setAlpha(1.0f);
        mCollect.setClickable(true);
        mDelete.setAlpha(1.0f);
        mDelete.setClickable(true);
    }

    /**
     * Half opacity and not clickable, shown while nothing is checked.
     */
    private void disableMultipleChoice() {
        isMultiChoiceEnable = false;
        mForward.setAlpha(0.5f);
        mForward.setClickable(false);
        mCollect.setAlpha(0.5f);
        mCollect.setClickable(false);
        mDelete.setAlpha(0.5f);
        mDelete.setClickable(false);
    }


    public void setMutipleChoice(int adapterPosition) {
        // Toggles multi-select mode by the action bar's current visibility. The position is passed
        // to the adapter with the checkbox flag, and callers leaving the mode pass -1.
        if (multipleChoice.getVisibility() == View.GONE) {
            isInMultipleMode = true;
            layoutbottomFunction.setVisibility(View.GONE);
            multipleChoice.setVisibility(View.VISIBLE);
            mAdapter.setShowCheckbox(true, adapterPosition);
            mAdapter.notifyDataSetChanged();
        } else {
            isInMultipleMode = false;
            layoutbottomFunction.setVisibility(View.VISIBLE);
            multipleChoice.setVisibility(View.GONE);
            mAdapter.setShowCheckbox(false, adapterPosition);
            mAdapter.notifyDataSetChanged();
        }
    }


    // 转发选择界面
    private void showForwardPop() {
        // The whole batch is refused if any checked message is of a type that cannot be forwarded.
        if (!isForwardable(mAdapter.getCheckList())) {
            ToastUtil.show(context, R.string.forward_warning);
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.chatting_chose_type, null);
        view.findViewById(R.id.forward_to_single).setOnClickListener(v -> forward(2));
        view.findViewById(R.id.forward_to_group).setOnClickListener(v -> forward(3));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismissPop());
        // The popup's dismiss listener restores full window opacity, so the 0.5 dimming applied
        // after showing always ends when the popup closes.
        mPopWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View parent = findViewById(android.R.id.content);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        // A background drawable is needed so outside touches and back dismiss the popup on older
        // platform versions.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                normalWindowAlpha();
            }
        });
        darkWindowAlpha();
    }

    /**
     * Closing goes through the dismiss listener, which restores window opacity.
     */
    private void dismissPop() {
        mPopWindow.dismiss();
    }

    /**
     * Dims the whole activity window behind the forward popup.
     */
    private void darkWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
    }

    /**
     * Restores the window to full opacity.
     */
    private void normalWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1.0f;
        getWindow().setAttributes(params);
    }


    /**
     * Type 2 forwards to one contact and type 3 to a group, as passed to ContactsSelectActivity.
     * The checked messages go in a bundle under "list", oldest first. Multi-select is left before
     * the popup is dismissed.
     */
    private void forward(int type) {
        ArrayList<ChatMsgEntity> dataList = mAdapter.getCheckList();
        sort(dataList);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", dataList);
        ContactsSelectActivity.start(context, -1, type, bundle);
        setMutipleChoice(-1);
        mPopWindow.dismiss();
    }

    // 按时间升序排列
    private void sort(ArrayList<ChatMsgEntity> dataList) {
        // Orders the checked messages oldest first, so forwarded or collected messages keep chat
        // order whatever order they were checked in.
        Collections.sort(dataList, new Comparator<ChatMsgEntity>() {
            @Override
            public int compare(ChatMsgEntity o1, ChatMsgEntity o2) {
                return o1.getDate() < o2.getDate() ? -1 : 1;
            }
        });
    }

    /**
     * Returns false if any message is of a blocked type, and true otherwise, including for an
     * empty list.
     */
    private boolean isForwardable(List<ChatMsgEntity> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            int type = dataList.get(i).getMsgType();
            if (type == 27
                    || type == 28
                    || type == 29
                    || type == 30
                    || type == 18
                    || type == 17
                    || type == 31
                    || type == 32)
                return false;
        }
        return true;
    }

    /**
     * Refuses the whole batch if any type cannot be collected, otherwise starts one collection
     * task per message fingerprint, oldest first, then leaves multi-select.
     */
    private void collectChatItem() {
        ArrayList<ChatMsgEntity> dataList = mAdapter.getCheckList();
        if (!isCollectable(dataList)) {
            ToastUtil.show(context, R.string.collect_warning);
            return;
        }
        sort(dataList);
        for (int i = 0; i < dataList.size(); i++) {
            ChatMsgEntity entity = dataList.get(i);
            new CollectionAsyncTask(context).execute(
                    entity.getFingerPrintOfProtocal()
            );
        }
        setMutipleChoice(-1);
    }

    /**
     * Blocks the same types as isForwardable plus 21 and 22, the business-card pair.
     */
    private boolean isCollectable(List<ChatMsgEntity> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            int type = dataList.get(i).getMsgType();
            if (type == 22
                    || type == 21
                    || type == 27
                    || type == 28
                    || type == 29
                    || type == 30
                    || type == 18
                    || type == 17
                    || type == 31
                    || type == 32)
                return false;
        }
        return true;
    }

    /**
     * Each checked message is deleted from local storage and a server delete is sent for its
     * fingerprint. The local delete does not wait for the server reply.
     */
    private void deleteChatItem() {
        List<ChatMsgEntity> dataList = mAdapter.getCheckList();
        for (int i = 0; i < dataList.size(); i++) {
            ChatMsgEntity entity = dataList.get(i);
            MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                    .deleteMessage(context,friendUIDForInit,entity);
            // 向服务器发起删除消息通知的请求
            MessageDeleteAsync chm = new MessageDeleteAsync(context, true);
            // Server delete results go to simpleCallback.
            chm.setSimpleCallback(simpleCallback);
            chm.execute(new String[]{entity.getFingerPrintOfProtocal()});

        }
        setMutipleChoice(-1);
    }
     /**
      * Results of the server delete requests are not acted on.
      */
     SimpleCallback simpleCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onFailed(int code, String errorMsg) {
        }

        @Override
        public void onException(Throwable t) {
        }
    };

    /**
     * Back first leaves multi-select mode, and only a second back closes the chat.
     */
    @Override
    public void onBackPressed() {
        if (multipleChoice.getVisibility() == View.VISIBLE) {
            setMutipleChoice(-1);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning false keeps the options menu from showing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Adapter tied to this chat: avatars come from avatarGetWrapper, and sends and resends go to
     * friendUIDForInit.
     */
    private class ChattingRecyclerViewAdapter extends  ChatRecyclerViewAdapter
    {
        public ChattingRecyclerViewAdapter(Context context, List<ChatMsgEntity> data, String friendUID)
        {
            super(context, data, friendUID,1);
        }

        /**
         * Always true, so avatar taps in this one-to-one chat are never blocked.
         */
        @Override
        protected boolean isPrivacyMember(int index) {
            return true;
        }

        @Override
        protected Bitmap getLocalAvatarBitmap()
        {
            return avatarGetWrapper.getLocalAvatarBitmap();
        }

        @Override
        protected Bitmap getFriendAvatarBitmap()
        {
            return avatarGetWrapper.getFriendAvatarBitmap();
        }

        /**
         * Type 4 sends an image, 6 a voice clip and 32 a burn-after-reading image, all from the
         * local path and file name given. Any other value sends nothing.
         */
        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int imgUrlorVoice, String localPath, String fileName)
        {
            if (imgUrlorVoice == 4)
            {
                //发送图片
                MessageHelper.sendImageMessageAsync((Activity) context, friendUIDForInit,
                        localPath, fileName,null);
            }
            else if (imgUrlorVoice == 6)
            {
                //发送语音
                MessageHelper.sendVoiceMessageAsync((Activity) context, friendUIDForInit,
                        localPath, fileName,null);
            }
            else if (imgUrlorVoice == 32)
            {
                MessageHelper.sendBurnReadImageMessageAsync((Activity) context, friendUIDForInit,
                        imgUrlorVoice, localPath, fileName, null);
            }
        }
        /**
         * Deletes the failed message from storage, rebinds the list, then lets ReSendHelper create
         * and send it again. It uses friendInfo, which is set only when the peer was found.
         */
        @Override
        protected void reSendImpl(ChatMsgEntity entity)
        {
            //删除数据库数据后，重新创建消息
            MyApplication.getInstance(context).getIMClientManager().getMessagesProvider()
                    .deleteMessage(context,friendInfo.getUser_uid(),entity);

            //界面直接移除这条消息
            mAdapter.notifyDataSetChanged();

            ReSendHelper.reSend((Activity)context, entity, getFriendUid());
        }


    }
}
