/*
 * Runs the chat screen for one group, whose id and name come from the launching intent. initViews
 * builds the message list, fetches the group's observable message list from the groups message
 * provider and attaches an observer to it; from then on, each change the provider reports
 * refreshes the adapter, moves the list to the bottom or adds to the unread balloon. The input
 * bar, the emoji picker, the voice dialog and the "more" panel start the sending flows, and
 * results from launched pickers come back through onActivityResult, which hands them to the group
 * message senders. Checking messages enters a multi-select mode for forwarding, collecting or
 * deleting them. When the provider reports send-failure updates, updateMsgReadStatus collects
 * outgoing fingerprints and calls loadData; queryData then asks the server for their status, and
 * refreshToView writes the answers back to the list and the local database.
 */
package com.renvovan.rainbowchat.logic.chat_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.selsatec.android.StringUtils;
import com.selsatec.android.ToolKits;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.ToastUtil;
import com.welrilix.baselib.widgets.emoji.EmoticonPickerView;
import com.welrilix.baselib.widgets.emoji.IEmoticonSelectedListener;
import com.welrilix.baselib.widgets.emoji.MoonUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.ait.AitManager;
import com.renvovan.rainbowchat.ait.AitTextChangeListener;
import com.renvovan.rainbowchat.api.CollectionAsyncTask;
import com.renvovan.rainbowchat.api.FindFriendAsyncTask;
import com.renvovan.rainbowchat.api.MessageDeleteAsync;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.enums.GetFriendInfoTypeEnum;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatRecyclerViewAdapter;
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
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapperJustLocal;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageRecycleViewItemLongClickHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.WrapContentLinearLayoutManager;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupChattingMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.renvovan.rainbowchat.logic.more.UserActivity;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.logic.more.collection.VoicePlayerImpl;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;
import com.renvovan.rainbowchat.network.im.ChatTransDataEventProcessor;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.utils.GroupPrivacyCallback;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群聊天界面。
 */
public class GroupChattingActivity_Recyclerview extends DataLoadableActivity
        implements AitTextChangeListener, IEmoticonSelectedListener, SuperRecyclerView.LoadingListener {
    /**
     * Log tag shared by every log call in this class and its inner listeners.
     */
    private final static String TAG = GroupChattingActivity_Recyclerview.class.getSimpleName();

    /** 群信息查看请求Activity的请求码：要强制整个聊天Activity立即退出，请强制返回该进行返回处理哦（参考Android中Activity的返回值处理即可）。 */
    public final static int REQUEST_CODE_FOR_VIEW_GROUP_INFO = 1;

    /**
     * Request codes 2 to 4 must not clash with the codes 991, 996, 997, 998 and 999 that
     * onActivityResult also handles.
     */
    private final static int REQUEST_CODE_FOR_REDPACKET = 2;
    private final static int REQUEST_CODE_FOR_LOCATION = 3;
    private final static int REQUEST_CODE_FOR_BUSINESSCARD = 4;

    /**
     * Menu id based on Menu.FIRST; this class never reads it, since the long-press menu comes from
     * MessageRecycleViewItemLongClickHelper.
     */
    private final int CONTEXT_MENU_ID_COPY = Menu.FIRST;
    /**
     * Filled with raw screen coordinates by dispatchTouchEvent on every ACTION_DOWN, then passed
     * to MessageRecycleViewItemLongClickHelper.show so the long-press menu opens where the finger
     * went down.
     */
    private Point floatMenuShowPoint = new Point(); // 长按菜单显示时所在位置

    private TextView viewTitle;
    private EditText txtMsg;//输入框
    private Button btnSendEmjio;
    private EmoticonPickerView emoticon_picker_view;
    private Button btnSendVoice;
    private Button btnSend;
    private Button btnOpenPlusFunctions;
    private ImageButton btnBack = null;
    private TextView viewProhibit;
    private ViewGroup layoutUserHint = null;
    private ViewGroup layoutSilence = null;
    private CheckBox btnSilence = null;
    private ViewGroup layoutViewGroupInfo = null;
    private Button btnViewGroupInfo = null;

    /**
     * Both bars are static, so every instance of this activity shares them; each initViews call
     * points them at the views of the newest layout. setMutipleChoice swaps their visibility and
     * onBackPressed reads multipleChoice.
     */
    public static LinearLayout layoutbottomFunction;
    public static LinearLayout multipleChoice;
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

    /**
     * Set only by initDataFromIntent; every provider lookup, send helper, resend and delete in
     * this class is keyed by this group id.
     */
    private String gidFromIntent = null;
    private String gnameFromIntent = null;
    protected AitManager aitManager;

    /**
     * AIT@谁时需要用到！
     */
    private GroupEntity mGroupEntity;
    /**
     * Not read anywhere in this class; paging for older messages is driven by the top message in
     * onRefresh instead.
     */
    private int page = 0;
    /**
     * Passed unchanged to SendImageHelper.getImageDownloadURL and VoicePlayerImpl.playVoice
     * whenever an image, burn-reading image or voice message is opened.
     */
    private boolean needDump = true ;

    /**
     * Sizes of the message list before and after a pull-to-refresh; onRefresh uses their
     * difference as the number of rows that were added at the top.
     */
    private int oldSize  = -1;
    private int newSize  = -1;

    /** 用户是否点击过列表中的消息（点过后onResume时不再强制滚动到底部） */
    private boolean isOpen = false;

    /**
     * Created lazily by onClictVoice on the first voice tap, then reused so it can tell whether a
     * tapped message is the one already playing.
     */
    VoicePlayerImpl voicePlayer;

    /**
     * Reads the group id from index 0 and the group name from index 1 of the list parsed out of
     * the intent; both indexes must exist, or get throws.
     */
    @Override
    protected void initDataFromIntent() {
        ArrayList<String> gidAndGName = IntentFactory.parseBBSChatIntent(getIntent());
        this.gidFromIntent = gidAndGName.get(0);
        this.gnameFromIntent = gidAndGName.get(1);
    }

    /**
     * The wake lock is created in initViews, acquired with a timeout in onResume and released in
     * onPause, so initViews must run before the first onResume.
     */
    private PowerManager powerManager = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Makes this screen the active chat for its group. It registers the group as the one in front,
     * hooks file-transfer updates for ordinary groups, holds the wake lock, clears the unread
     * count, reloads the cached group record and scrolls to the newest message unless the user has
     * tapped a message.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 标记当前正在聊天的gid，此属性的存在是为了避免不必要的群聊信息提示音的播放
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(this.gidFromIntent);//当前群聊id

        // The world channel never registers the file-status observer; onPause repeats the same
        // test when it clears the observer.
        if(!isWorldChat())
            MyApplication.getInstance(this).getBigFileUploadManager()
                    .setFileStatusChangedObserver(this.fileStatusChangedObserver);

        // The timeout ends the hold after 600,000 ms even if onPause never runs; onPause releases
        // it earlier when it is still held.
        this.wakeLock.acquire(10*60*1000L /*10 minutes*/);

        // 清除所有未读标记
        if(isWorldChat())
            MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData().resetFlagNum();
        else {
            // 重置群未读数
            MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().resetGroupChatMessageFlagNum(this.gidFromIntent, true);

            //首先从缓存中读群信息
            mGroupEntity = MyApplication.getInstance(this).getIMClientManager().getGroupsProvider().getGroupInfoByGid(this.gidFromIntent);
            // A group missing from the local cache keeps the intent's title and the previous
            // mGroupEntity, so the mute state is not reapplied on this resume.
            if(mGroupEntity != null) {
                gnameFromIntent = mGroupEntity.getG_name();
                refreshTitle();
                setTextMsg(mGroupEntity);
            }
        }

        /**
         * 如果用户没有点击过列表中的消息，则都使其保持滚动列表的底端，这样用户在处于该
         * 页面时，在有新消息进来后能随时看到最新的消息。
         */
        if(!isOpen )
            moveToLastItem();
    }

    /**
     * Creates a ChatTransDataEventProcessor and sets a callback on it that passes any
     * group-privacy update to setTextMsg, so mute changes reach the input box while the screen is
     * open.
     */
    private void initGPrivacyListener() {
        ChatTransDataEventProcessor processor = new ChatTransDataEventProcessor();
        processor.setListener(new GroupPrivacyCallback() {
            @Override
            public void groupPrivacyState(GroupEntity groupEntity) {
                // 刷新界面ui
                setTextMsg(groupEntity);
            }
        });
    }

    /**
     * Applies the group's speaking rule to the input box and stores the entity for AIT mentions.
     * Muting needs a privacy string longer than one character whose second character is "1", and a
     * viewer who is not the owner. Example: "01" mutes a member but not the owner, while "1" alone
     * never mutes because the length test fails.
     */
    private void setTextMsg(GroupEntity groupEntity){
            mGroupEntity = groupEntity;
            // 群状态,第几个字符，0为可以发言，1为禁言；
            String g_privacy = mGroupEntity.getG_privacy();
            // 只要本群禁言并且不是群主，那么就不能发言
            if (g_privacy != null && g_privacy.length()>1 && g_privacy.substring(1, 2).equals("1") && !GroupsProvider.isGroupOwner(mGroupEntity.getG_owner_user_uid() )) {
                // Clearing the text before disabling the box drops any unsent draft; the open
                // emoji panel is also closed so nothing more can be inserted.
                txtMsg.setText("");
                txtMsg.setHint("本群禁止发言");
                txtMsg.setEnabled(false);
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
            } else {
                txtMsg.setHint(R.string.chat_message_input_hint);
                txtMsg.setEnabled(true);
            }
    }

    /**
     * Undoes onResume: clears the front-group mark so incoming messages for this group play their
     * tone again, drops the file-status observer, releases the wake lock and hides the voice
     * dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // "退出当前聊天标记"，以允许接收消息提示音
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(null);

        // Matches the isWorldChat test in onResume, so only the observer registered there is
        // cleared.
        if(!isWorldChat())
            MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);

        // 释放省电器，充许手机自动休眠
        if (this.wakeLock.isHeld())
            this.wakeLock.release();

        // hide keeps the dialog object so the next voice tap can show it again; onDestroy
        // dismisses it for good.
        if(sendVoiceDialog != null)
            sendVoiceDialog.hide();
    }

    /**
     * Teardown runs before super.onDestroy: avatar bitmaps are released, the voice dialog is
     * dismissed, the adapter is told its parent is going away, the message list is detached and
     * cleared, and the mention manager is reset.
     */
    @Override
    protected void onDestroy() {
        avatarGetWrapper.releaseAvatarBitmap();

        if(sendVoiceDialog != null)
            sendVoiceDialog.dismiss();

        if(mAdapter != null)
            mAdapter.forParentDestraoy();

        // Removes this screen's observer from the group's message list and clears that list, so
        // the provider stops notifying an adapter that no longer exists.
        deInitToGroup(this.gidFromIntent);

        if(aitManager != null) {
            aitManager.reset();
        }

        super.onDestroy();
    }

    /**
     * Builds the screen. The order matters: initRecycleviewAndAdapter creates recycleview and
     * layoutManager, the bottom layouts are looked up before initChatFunctionsUI uses
     * layoutbottomContent, and initToGroup creates mAdapter, which initListeners and
     * moveToLastItem need.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.groupchat_chatting_recyclerview);

        viewTitle = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);
        txtMsg = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
        btnSendEmjio = (Button) findViewById(R.id.multi_list_view_EmojiBtn);
        emoticon_picker_view = (EmoticonPickerView) findViewById(R.id.emoticon_picker_view);
        btnSendVoice = (Button) findViewById(R.id.multi_chatting_list_view_sendVoiceBtn);
        btnSend = (Button) findViewById(R.id.multi_chatting_list_view_sendBtn);
        btnOpenPlusFunctions = (Button) findViewById(R.id.multi_chatting_list_view_plusBtn);
        btnBack = (ImageButton) findViewById(R.id.multi_chatting_list_view_backBtn);
        viewProhibit = (TextView) findViewById(R.id.multi_chatting_list_view_prohibitText);
        layoutUserHint = (ViewGroup) findViewById(R.id.multi_chatting_list_view_userHintForBBS);
        layoutSilence = (ViewGroup) findViewById(R.id.multi_chatting_list_view_silenceLayout);
        btnSilence = (CheckBox) findViewById(R.id.multi_chatting_list_view_silenceBtn);
        layoutViewGroupInfo = (ViewGroup) findViewById(R.id.widget_title_viewGroupInfoLayout);
        btnViewGroupInfo = (Button) findViewById(R.id.widget_title_right_viewGroupInfoBtn);

        // 世界频道显示静音开关和提示条，普通群显示群信息入口
        if (isWorldChat()) {
            // The world channel shows the mute switch and the hint bar and hides the group-info
            // button; ordinary groups do the opposite and take the title from the intent's name.
            layoutSilence.setVisibility(View.VISIBLE);
            layoutViewGroupInfo.setVisibility(View.GONE);
            layoutUserHint.setVisibility(View.VISIBLE);
        } else {
            layoutSilence.setVisibility(View.GONE);
            layoutViewGroupInfo.setVisibility(View.VISIBLE);
            layoutUserHint.setVisibility(View.GONE);
            refreshTitle();
        }

        // Loads the local user's own avatar before the adapter exists; the inner adapter's
        // getLocalAvatarBitmap reads it from this wrapper.
        avatarGetWrapper = new AvatarGetWrapperJustLocal(this);
        avatarGetWrapper.refreshAvatar(true);

        // Must run before initToGroup, which attaches the adapter to the recycleview created here.
        initRecycleviewAndAdapter();

        layoutChattingRoot = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
        layoutbottomContent = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);
        layoutbottomFunction = (LinearLayout) findViewById(R.id.rl_bottom);
        multipleChoice = (LinearLayout) findViewById(R.id.multiple_choice);
        mForward = (LinearLayout) findViewById(R.id.forward);
        mCollect = (LinearLayout) findViewById(R.id.collection);
        mDelete = (LinearLayout) findViewById(R.id.delete);

        // The picture sender is bound to this group and to the root layout; choose-photo and
        // take-photo results come back through onActivityResult to onParantActivityResult.
        menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, gidFromIntent, "2");
        initChatFunctionsUI();
        // Called after initRecycleviewAndAdapter so recycleview exists when the adapter is set and
        // moveToLastItem runs.
        initToGroup();

        // FULL_WAKE_LOCK keeps the screen on while the chat is in front; the tag string only
        // labels the lock.
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock GroupChattingAc");

        // Turns off the base class's automatic load, so in this class queryData runs only after
        // updateMsgReadStatus calls loadData.
        setLoadDataOnCreate(false);

        // The mention manager is created only once and this activity becomes its text-change
        // listener, so onTextAdd and onTextDelete receive mention edits.
        if (aitManager == null) {
            aitManager = new AitManager(this);
        }
        aitManager.setTextChangeListener(this);
        // Wires the group-privacy callback only after txtMsg and emoticon_picker_view exist,
        // because setTextMsg touches both.
        initGPrivacyListener();
    }

    /**
     * Wires every button, the text box and the adapter callbacks; it relies on mAdapter and the
     * multi-select buttons that initViews created.
     */
    @Override
    protected void initListeners() {
        btnSendEmjio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPrivacyMember(1) shows the "本群禁止发言" toast and returns false when the group is
                // muted for this user, so the emoji, voice, send and plus actions all stop before
                // doing anything.
                if (!mAdapter.isPrivacyMember(1)) {
                    return;
                }
                moveToLastItem();
                toggleEmojiLayout();
            }
        });

        btnSendVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mAdapter.isPrivacyMember(1)) {
                    return;
                }
                // The voice dialog is built only after audio permission is granted, and then
                // reused on later taps; null is passed as the second callback.
                PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity_Recyclerview.this, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        moveToLastItem();
                        if (sendVoiceDialog == null) {
                            sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity_Recyclerview.this, gidFromIntent, "2");
                        }
                        sendVoiceDialog.show();
                    }
                }, null);
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mAdapter.isPrivacyMember(1)) {
                    return;
                }
                // The observer clears the box only when the sender reports completion, so a send
                // that never calls back leaves the text in place.
                sendPlainTextMessage(new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // 发送完成后清空输入框
                        txtMsg.setText("");
                    }
                });
            }
        });

        viewProhibit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintForProhibit();
            }
        });

        // The back arrow only finishes; onBackPressed's check for multi-select mode does not run
        // for this button.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The mute switch exists only for the world channel; ordinary groups wire the group-info
        // button instead.
        if (isWorldChat()) {
            btnSilence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked means muted: the tone flag for the world channel, stored under the
                    // key "-1", is set to false, and the switch drawable and thumb gravity flip to
                    // the "on" look.
                    if (isChecked) {
                        PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity_Recyclerview.this, false, "-1");
                        btnSilence.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_on));
                        btnSilence.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        WidgetUtils.showToast(GroupChattingActivity_Recyclerview.this, "世界频道静音模式已开启！", WidgetUtils.ToastType.OK);
                    } else {
                        PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity_Recyclerview.this, true, "-1");
                        btnSilence.setBackgroundDrawable(getResources().getDrawable(R.drawable.multi_chatting_list_view_silence_off));
                        btnSilence.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        WidgetUtils.showToast(GroupChattingActivity_Recyclerview.this, "世界频道静音模式已关闭！", WidgetUtils.ToastType.OK);
                    }
                }
            });
            // The saved state is applied after the listener is attached, so if setChecked changes
            // the state, the listener runs and applies the matching drawable, gravity and toast.
            btnSilence.setChecked(!PreferencesToolkits.isGroupMsgToneOpen(this, "-1"));
        } else {
            // The group-info query runs only when the local user record is loaded, because the
            // query needs the user's uid.
            btnViewGroupInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserElementEntity localUserInfo = MyApplication.getInstance(GroupChattingActivity_Recyclerview.this)
                            .getIMClientManager().getLocalUserInfo();
                    if (localUserInfo != null) {
                        new QueryGroupInfo(GroupChattingActivity_Recyclerview.this)
                                .execute(gidFromIntent, localUserInfo.getUser_uid(), QueryGroupInfo.NORMAL_QUERYGROUPINFO);
                    }
                }
            });
        }

        initChatFunctionsLisnter();

        // The three multi-select buttons act on the adapter's check list; enableMultipleChoice and
        // disableMultipleChoice turn their clickability on and off.
        mDelete.setOnClickListener(v -> deleteChatItem());
        mCollect.setOnClickListener(v -> collectChatItem());
        mForward.setOnClickListener(v -> showForwardPop());

        mAdapter.setOnItemLongClickListener(new BaseRecycleAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object item, int position) {
                Log.d(TAG, "setOnItemLongClickListener");
            }
        });

        // Routes taps inside a message row by the id of the tapped child view. For the content
        // area it then dispatches on msgType to the matching opener, and types with no branch do
        // nothing.
        mAdapter.setOnItemChildClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseRecycleAdapter adapter, View view, int position) {
                // The position is used directly as an index into dataList here, unlike
                // setCheckbox, which subtracts one from a layout position.
                ChatMsgEntity entity = dataList.get(position);
                Log.d(TAG, "onItemChildClick" + position + "，type()：" + entity.getMsgType() + ",id:" + view.getId());
                // Any tap on a message part sets isOpen, so later onResume calls stop forcing the
                // list to the bottom.
                isOpen = true;

                int id = view.getId();
                if (id == R.id.iv_userhead) {
                    onClickHeadIcon(entity);
                } else if (id == R.id.tv_chat_send_faild) {
                    onClickChatSendFailedIcon(entity);
                } else if (id == R.id.tv_chatcontent_main_layout) {
                    // 按消息类型分发消息内容的点击
                    int msgType = entity.getMsgType();
                    // Types 4 and 5 open the image viewer, 6 and 7 toggle voice playback, 12 and
                    // 13 open the file viewer, and 15 and 16 open the short-video player.
                    if (msgType == 4 || msgType == 5) {
                        onClickImage(entity);
                    } else if (msgType == 6 || msgType == 7) {
                        onClictVoice(entity, view);
                    } else if (msgType == 12 || msgType == 13) {
                        onClictFile(entity);
                    } else if (msgType == 15 || msgType == 16) {
                        onClictShortVideo(entity);
                    } else if (msgType == 17) {
                        onClictToRedPacketForSend(entity);
                    } else if (msgType == 18) {
                        mAdapter.showGetRedPacket(entity);
                    } else if (msgType == 19) {
                        onClictToLocationForSend(entity);
                    } else if (msgType == 20) {
                        onClictComeLocation(entity);
                    } else if (msgType == 21 || msgType == 22) {
                        onClictBusinessCard(entity);
                    } else if (msgType == 32) {
                        onClictToBurnReading(entity);
                    } else if (msgType == 31) {
                        onClictComeBurnReading(entity);
                    }
                }
            }
        });

        // Long-pressing part of a row opens the float menu at floatMenuShowPoint, which
        // dispatchTouchEvent recorded on the ACTION_DOWN of the same gesture; returning true
        // consumes the long press.
        mAdapter.setOnItemChildLongClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseRecycleAdapter adapter, View view, int position) {
                Log.d(TAG, "onItemChildLongClick");
                new MessageRecycleViewItemLongClickHelper(context, mAdapter, position, gidFromIntent, true)
                        .show(floatMenuShowPoint);
                return true;
            }
        });

        mAdapter.setOnItemClickListener(new BaseRecycleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item, int position) {
                Log.d(TAG, "onItemClick,position:" + position + ",id:" + view.getId());
            }
        });
    }

    /**
     * 用于显示聊天内容的列表UI对象.
     */
    private SuperRecyclerView recycleview;
    /**
     * "聊天内容"列表的数据源集合。
     */
    List<ChatMsgEntity> dataList;
    /**
     * Also read by the scroll listener and moveToLastItem, so it must be the manager that is set
     * on recycleview.
     */
    LinearLayoutManager layoutManager;
    ChattingRecyclerViewAdapter mAdapter;
    /**
     * "聊天内容"列表的可被观察的数据源集合。
     */
    private ArrayListObservable<ChatMsgEntity> chattingDatas = null;
    /**
     * "聊天内容"列表的数据源集合的Observer。
     */
    private Observer chattingDatasObserver = null;
    /**
     * Sets up the list: pull-down refresh on, load-more off, a scroll listener that tracks whether
     * the bottom is visible, and a layout listener that follows the bottom when the list gets
     * shorter. The unread balloon scrolls to the newest message when tapped.
     */
    private void initRecycleviewAndAdapter() {

        // Gives chattingDatas a placeholder list until initToGroup replaces it with the provider's
        // list for this group.
        if (chattingDatas == null) {
            chattingDatas = new ArrayListObservable<>();
        }

        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this, R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                if(mAdapter != null) {
                    // 将列表滚动到新消息的位置
                    moveToLastItem();
                }
            }
        };

        recycleview = (SuperRecyclerView) findViewById(R.id.recycleview);
        layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleview.setLayoutManager(layoutManager);
        //支持下拉刷新
        recycleview.setRefreshEnabled(true);
        // Only pull-down refresh is used, for older history; onLoadMore is left empty because
        // loading at the bottom is off.
        recycleview.setLoadMoreEnabled(false);
        recycleview.setLoadingListener(this);
        recycleview.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //当RecyclerView滑动的时候调用此回调方法
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Compares the last visible layout position with the item count. Positions run one
                // ahead of data indexes in this list (setCheckbox reads position - 1), so with 30
                // messages the last message sits at position 30; reaching it counts as "at bottom"
                // and clears the unread balloon.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (mAdapter.mData != null && mAdapter.mData.size() == lastVisibleItem) {
                    // to bottom
                    mAdapter.setLastItemVisible(true);
                    if (unreadMessageBallonWrapper != null) {
                        unreadMessageBallonWrapper.resetUnreadCount();
                    }

                } else {
                    mAdapter.setLastItemVisible(false);
                }
            }
        });


        // When the list's bottom edge moves up, for example when the soft keyboard shrinks the
        // window, a scroll to the newest message is posted so it runs after the current layout
        // pass ends.
        recycleview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recycleview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            moveToLastItem();
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Marks the bottom as visible, clears the unread balloon and scrolls. Scrolling to
     * dataList.size() rather than size - 1 targets the last message under the one-position offset
     * this list uses; for 10 messages the target is position 10.
     */
    public void moveToLastItem() {
        Log.d(TAG, "moveToLastItem");
        mAdapter.setLastItemVisible(true);
        if (unreadMessageBallonWrapper != null) {
            unreadMessageBallonWrapper.resetUnreadCount();
        }
        //定位至最后一个position
        layoutManager.scrollToPosition(dataList.size());
    }

    /**
     * Root of the chat layout; the picture sender uses it as its anchor.
     */
    private LinearLayout layoutChattingRoot = null;
    /**
     * 发送图片封装器类.
     */
    private SendImageWrapper menuWindowForSendPic = null;
    //录音
    private SendVoiceDialog sendVoiceDialog = null;
    /**
     * “聊天更多功能”的Layout对象封装类。
     */
    private FrameLayout layoutbottomContent = null;
    /**
     * Drives the "more" panel inside layoutbottomContent; the plus button toggles it with auto,
     * and the text box, emoji toggle and touch-hide logic close it with hide.
     */
    private GroupChattingMoreUIWrapper bbsMoreUIWrapper = null;
    /**
     * Creates the panel and maps each function id it reports to an action. Every branch hides the
     * panel after starting its action, and ids 2 to 4 of the request codes are this screen's own.
     */
    private void initChatFunctionsUI() {
        bbsMoreUIWrapper = new GroupChattingMoreUIWrapper(this,
                layoutbottomContent, isWorldChat()) {

            @Override
            protected void fireChatFunctionsAction(int functionsID) {
                switch (functionsID) {
                    // Ids 1 and 2 hand off to the picture sender; its results return through
                    // onActivityResult under SendImageWrapper's request codes.
                    case 1: {
                        // 不用权限检查了
                        menuWindowForSendPic.doChoosePhoto(true);
                        hide();
                    }
                    break;
                    case 2: {
                        // 不用权限检查了
                        menuWindowForSendPic.doTakePhoto();
                        hide();
                    }
                    break;

                    case 3: {
                        SendFileHelper.openFileChooser(GroupChattingActivity_Recyclerview.this);
                        hide();
                    }
                    break;

                    // Short-video recording starts only after both camera and audio permission are
                    // granted, and the panel hides right away without waiting for the answer.
                    case 4: {
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity_Recyclerview.this, new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                GroupChattingActivity_Recyclerview.this.startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity_Recyclerview.this), SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY);
                            }
                        }, null);
                        hide();
                    }
                    break;

                    // Opens the red-packet screen for this group; its result is handled by the
                    // REQUEST_CODE_FOR_REDPACKET branch of onActivityResult.
                    case 5: {
                        GroupChattingActivity_Recyclerview.this.startActivityForResult(IntentFactory.createRedPacketIntent(GroupChattingActivity_Recyclerview.this, 2, gidFromIntent), GroupChattingActivity_Recyclerview.REQUEST_CODE_FOR_REDPACKET);
                        hide();
                    }
                    break;

                    // Location needs two permission steps. Both outcomes of the
                    // background-location request open the location picker with latitude -1.0,
                    // longitude -1.0 and an empty address, so a refused background permission
                    // still lets the user pick a place.
                    case 6: {
                        PermissionManager.requestPermission_LOCATION((Activity) GroupChattingActivity_Recyclerview.this.context, new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                PermissionManager.requestPermission_build28_access_background((Activity) GroupChattingActivity_Recyclerview.this.context, new Observer() {
                                    @Override
                                    public void update(Observable o, Object arg) {
                                        GroupChattingActivity_Recyclerview.this.startActivityForResult(IntentFactory.createLocationIntent(GroupChattingActivity_Recyclerview.this.context,-1.0,-1.0,""),GroupChattingActivity_Recyclerview.REQUEST_CODE_FOR_LOCATION);
                                    }
                                }, new Observer() {
                                    @Override
                                    public void update(Observable o, Object arg) {
                                        GroupChattingActivity_Recyclerview.this.startActivityForResult(IntentFactory.createLocationIntent(GroupChattingActivity_Recyclerview.this.context,-1.0,-1.0,""),GroupChattingActivity_Recyclerview.REQUEST_CODE_FOR_LOCATION);
                                    }
                                });
                            }
                        }, null);
                        hide();
                    }
                    break;

                    // The contact picker is started with REQUEST_CODE_FOR_BUSINESSCARD, and its
                    // reply is turned into a business-card message in onActivityResult.
                    case 7: {
                        ContactsSelectActivity.start(GroupChattingActivity_Recyclerview.this.context, REQUEST_CODE_FOR_BUSINESSCARD, 1, null);
                        hide();
                    }
                    break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Keeps the input area to a single open panel. The plus button closes the keyboard and the
     * emoji picker, the text box closes the "more" panel and the emoji picker, and the text
     * watcher handles emoji replacement, the length limit and mentions.
     */
    private void initChatFunctionsLisnter() {
        btnOpenPlusFunctions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToolKits.hideInputMethod(GroupChattingActivity_Recyclerview.this, txtMsg);
                //隐藏emotics
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
                // Checked after the keyboard and emoji picker are hidden, so a muted member still
                // loses those panels but never sees the "more" panel.
                if (!mAdapter.isPrivacyMember(1)) {
                    return;
                }
                // 并显示bottomContentLayout布局，然后此布局上的按钮才可见！
                bbsMoreUIWrapper.auto();
                // Scrolls after toggling the panel, so the newest message stays in view above it.
                moveToLastItem();
            }
        });

        // The scroll runs on the tap itself, before the keyboard opens; the layout-change listener
        // then keeps the bottom in view as the list shrinks.
        txtMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //把列表滚动到底部，免得弹出的输入法把最新的消息挡住
                GroupChattingActivity_Recyclerview.this.moveToLastItem();//不能省略。
                //隐藏更多按钮
                bbsMoreUIWrapper.hide();

                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }

            }
        });

        // Gaining focus by any means, not only a tap, closes the other panels so they never share
        // the screen with the keyboard.
        txtMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bbsMoreUIWrapper.hide();

                    //隐藏emotics
                    if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                        emoticon_picker_view.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Watches the message box. beforeTextChanged and onTextChanged pass each edit on to the
        // mention manager, and afterTextChanged replaces emoticon codes, trims over-long input and
        // passes the result on.
        txtMsg.addTextChangedListener(new TextWatcher() {
            // These fields copy onTextChanged's start and count so afterTextChanged can limit
            // emoticon replacement to the newly typed span.
            private int start;   ///新输入的文本，起始下标位置
            private int count; //新输入的文字长度

            // The send/plus buttons are refreshed on every edit phase, so the send button appears
            // as soon as the box has any text.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.start = start;
                this.count = count;
                autoSwitchSendAndPlusBtn();
                if (aitManager != null)
                    aitManager.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                if (aitManager != null)
                    aitManager.beforeTextChanged(s, start, count, after);
                autoSwitchSendAndPlusBtn();
            }

            // The watcher is removed while characters are deleted, because each delete would
            // otherwise call afterTextChanged again from inside itself. It is then added back.
            @Override
            public void afterTextChanged(Editable s) {
                MoonUtil.replaceEmoticons(context, s, start, count);
                autoSwitchSendAndPlusBtn();
                int selectionEnd = txtMsg.getSelectionEnd();

                // Each pass removes the character just before the cursor and moves the cursor back
                // one, until StringUtils.counterChars reports at most 270 or the cursor reaches 0.
                // Text after the cursor is never trimmed.
                txtMsg.removeTextChangedListener(this);

                // 超出长度限制时，从光标处往前删除多余的字符
                while (StringUtils.counterChars(s.toString()) > 270 && selectionEnd > 0) {
                    s.delete(selectionEnd - 1, selectionEnd);
                    selectionEnd--;
                }

                // Places the cursor where trimming stopped; when nothing was trimmed this is the
                // original selection end.
                txtMsg.setSelection(selectionEnd);

                txtMsg.addTextChangedListener(this);


                // The current group entity is handed over on every edit, so the mention manager
                // sees the latest members and privacy settings.
                if (aitManager != null) {
                    aitManager.setGroupEntity(mGroupEntity);
                    aitManager.afterTextChanged(s);
                }

            }
        });


        // Handles touches on list rows. In multi-select mode a row with a checkbox takes the whole
        // gesture through setCheckbox. Otherwise a touch beside a message, or on empty space below
        // the rows, closes the keyboard and the panels, and the event continues to the rows.
        recycleview.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // findChildViewUnder returns null below the last row, and then the touch goes to
                // onTouchHide.
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                int position = rv.getChildLayoutPosition(childView);
                if (childView != null && position <= dataList.size()) {
                    View timeView = childView.findViewById(R.id.tv_sendtime);
                    View iconView = childView.findViewById(R.id.iv_userhead);

                    CheckBox checkBox = (CheckBox) childView.findViewById(R.id.select);
                    // Returning true on ACTION_DOWN makes the RecyclerView intercept the gesture,
                    // so the checkbox toggles on UP instead of the row's own click handling.
                    if (checkBox != null && isInMultipleMode) {
                        return setCheckbox(checkBox, position, e);
                    }

                    setHideSoftInput(timeView, iconView, e);

                } else {
                    onTouchHide(e);
                }
                return false;
            }

            // After an interception, the RecyclerView sends the remaining events here.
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
     * Toggles a row's checkbox on a tap that stays close to where it started. DOWN saves the start
     * point and claims the gesture. UP checks the distance: down at (100, 200) and up at (110,
     * 215) moves 10 and 15, within the 20-pixel limit, so the box toggles; up at (100, 230) moves
     * 30 and counts as a scroll. Other actions return false.
     */
    private boolean setCheckbox(CheckBox checkBox, int position, MotionEvent e) {
        // The layout position is one ahead of the data index, so position - 1 is the message in
        // the adapter's data list.
        ChatMsgEntity message = mAdapter.mData.get(position - 1);
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                DownX = e.getX();
                DownY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
                moveX = Math.abs(e.getX() - DownX);
                moveY = Math.abs(e.getY() - DownY);
                float maxScrollDistance = 20.0f;
                if (moveX > maxScrollDistance || moveY > maxScrollDistance) {
                    return false;
                }
                // Unchecking the last checked message greys out forward, collect and delete;
                // checking one while they are greyed out turns them back on.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                    mAdapter.getCheckList().remove(message);
                    if (mAdapter.getCheckList().size() == 0) {
                        disableMultipleChoice();
                    }
                } else {
                    checkBox.setChecked(true);
                    mAdapter.getCheckList().add(message);
                    if (!isMultiChoiceEnable) {
                        enableMultipleChoice();
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Decides whether a touch inside a row landed beside the message bubble. If the avatar is left
     * of the send-time view, a touch right of the time view's left edge counts; otherwise a touch
     * left of it counts. Rows without both views are ignored.
     */
    private void setHideSoftInput(View timeView, View iconView, MotionEvent e) {
        if (timeView == null || iconView == null) {
            return;
        }

        int[] time = new int[2];
        timeView.getLocationOnScreen(time);

        int[] icon = new int[2];
        iconView.getLocationOnScreen(icon);

        boolean isHide;
        if (icon[0] < time[0]) {
            isHide = e.getX() > time[0];
        } else {
            isHide = e.getX() < time[0];
        }
        if (isHide) {
            onTouchHide(e);
        }
    }

    /**
     * DOWN, MOVE and UP all close the keyboard, the emoji picker and the "more" panel, so a drag
     * over the list closes them too; other actions are ignored.
     */
    private void onTouchHide(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                ToolKits.hideInputMethod(this, txtMsg);
                // 处理聊天内容背景点击操作
                //隐藏emotics
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }

                bbsMoreUIWrapper.hide();
                break;

            default:
                break;
        }
    }

    /**
     * 发言被禁止处理器。
     * &middot;初始化一个ProhibitSpeechCheckerProvider来代理处理禁言编辑框
     * 相关的ui和文本提示显示和倒计时显示逻辑。
     */
    private void initProhibitSpeechChecker() {
        // The checker for this group sends an int pair whose first value picks the case: 0 shows
        // the countdown view starting at 30, 1 hides it and shows a toast that the limit has
        // ended, and 2 shows the view if hidden and displays the second value. Arrays that are
        // null or not of length 2 are ignored.
        ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).setProhibitObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                int[] data = (int[]) arg;
                if (data != null && data.length == 2) {
                    //启动了禁言模式
                    if (data[0] == 0) {
                        viewProhibit.setVisibility(View.VISIBLE);
                        viewProhibit.setText(String.valueOf(30));
                    }

                    //关闭了禁言模式（正常模式）
                    else if (data[0] == 1) {
                        viewProhibit.setVisibility(View.GONE);
                        WidgetUtils.showToast(GroupChattingActivity_Recyclerview.this, "发言限制已经解除，请勿继续刷屏哦！", WidgetUtils.ToastType.OK);
                    }

                    //倒计时进度通知
                    else if (data[0] == 2) {
                        if (viewProhibit.getVisibility() != View.VISIBLE) {
                            viewProhibit.setVisibility(View.VISIBLE);
                        }
                        viewProhibit.setText(String.valueOf(data[1]));
                    }
                }
            }
        });
    }

    /**
     * 初始化群聊消息数据源，并将其绑定到列表上。
     */
    private void initToGroup() {
        // Handles every change the provider reports for this group's list. Read-mark, unknown,
        // remove and any other types reload the whole adapter. An add shows the new row and then
        // scrolls or counts it as unread. A send-failure update sends its message list to
        // updateMsgReadStatus.
        chattingDatasObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Updates with no argument are ignored, so a bare notifyObservers call from the
                // list redraws nothing.
                if (arg != null) {
                    Log.d(TAG, "data != null ");
                    ArrayListObservable.UpdateDataToObserver updateData = (ArrayListObservable.UpdateDataToObserver) arg;
                    if (updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.comread) {
                        mAdapter.notifyDataSetChanged();
                    } else if (updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                        // Position size falls on the newly added last message under this list's
                        // one-position offset. Your own message always scrolls to the bottom. An
                        // incoming one adds 1 to the unread balloon when the bottom is off screen,
                        // and scrolls otherwise.
                        mAdapter.notifyItemInserted(chattingDatas.getDataList().size());
                        // 自己发出的消息：直接滚动到底部
                        if (updateData.getExtraData() != null && ((ChatMsgEntity) updateData.getExtraData()).isOutgoing()) {
                            if (recycleview != null) {
                                moveToLastItem();
                            }
                        }
                        // 列表不在底部时，只累加新消息气泡上的未读数
                        else if (!mAdapter.isLastItemVisible()) {
                            if (unreadMessageBallonWrapper != null) {
                                unreadMessageBallonWrapper.addUnreadCount(1);
                            }
                        } else if (recycleview != null) {
                            Log.d(TAG, "99");
                            moveToLastItem();
                        }
                    } else if (updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.unknow) {
                        mAdapter.notifyDataSetChanged();
                    } else if (updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.sendfail) {
                        // The extra list holds the messages whose send status the server should be
                        // asked about.
                        List extraDataList = updateData.getExtraDataList();
                        updateMsgReadStatus(extraDataList);
                    } else if (updateData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.remove) {
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Resets the provider's put counter before fetching, then binds the adapter to the
        // provider's own list, so anything the provider adds to that list appears once the
        // observer notifies.
        MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().setPutNum(0);
        chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider()
                .getMessages(this, gidFromIntent, null);
        chattingDatas.addObserver(chattingDatasObserver);
        dataList = chattingDatas.getDataList();
        // The adapter holds dataList, the same list object as chattingDatas, so inserts reported
        // to the observer are already in the adapter's data.
        mAdapter = new ChattingRecyclerViewAdapter(this, dataList);
        recycleview.setAdapter(mAdapter);
        Log.d(TAG, "dataList.size:" + dataList.size());
        // Opens the screen scrolled to the newest message.
        moveToLastItem();
    }

    /**
     * 解除对群聊消息数据源的观察并清空之。
     */
    private void deInitToGroup(String gid) {
        // Uses the two-argument getMessages overload for the given gid, so it works even when
        // chattingDatas no longer points to the list the observer was added to. A missing list
        // means there is nothing to detach.
        this.chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider()
                .getMessages(this, gid);
        if (this.chattingDatas != null) {
            if (this.chattingDatasObserver != null) {
                this.chattingDatas.removeObserver(this.chattingDatasObserver);
            }
            // Clearing empties the shared list for this group, so the next screen for this group
            // starts from an empty list.
            this.chattingDatas.clear();
            this.chattingDatas = null;
        }
    }

    /**
     * 发言框旁加号键、发送键的自动切换逻辑封装方法。
     */
    private void autoSwitchSendAndPlusBtn() {
        // Any text shows Send and hides Plus, and an empty box does the reverse, so only one of
        // the two is ever visible.
        if (txtMsg.getText().toString().length() > 0) {
            btnSend.setVisibility(View.VISIBLE);
            btnOpenPlusFunctions.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.GONE);
            btnOpenPlusFunctions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Built when the activity object is constructed; onResume registers it with the big-file
     * upload manager for ordinary groups and onPause unregisters it.
     */
    private Observer fileStatusChangedObserver = createFileStatusChangedObserver();

    /**
     * 创建一个用于观察文件上传下载情况的Observer对象.
     */
    private Observer createFileStatusChangedObserver() {
        // Every status change redraws all rows, since the update does not say which message
        // changed.
        return new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Created in initViews, read by the adapter's getLocalAvatarBitmap and released in onDestroy.
     */
    private AvatarGetWrapperJustLocal avatarGetWrapper = null;

    /**
     * 这是个内部类（只在本类中使用哦），用于实现群聊消息UI更新的real逻辑。
     */
    private class ChattingRecyclerViewAdapter extends ChatRecyclerViewAdapter {

        /**
         * Binds the shared chat adapter to this group's list, passing null where a friend uid
         * would go and 2 as the last argument.
         */
        public ChattingRecyclerViewAdapter(Context context, List<ChatMsgEntity> data) {
            super(context, data, null, 2);
        }

        /**
         * Resending from inside the adapter is routed by content type: 4 resends as an image
         * message and 6 as a voice message, both to this group; other types do nothing here.
         */
        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int contentType, String url, String sendPicSavedPath) {
            if (contentType == 4) {
                GMessageHelper.sendImageMessageAsync((Activity) context, gidFromIntent, url, sendPicSavedPath, null);
            } else if (contentType == 6) {
                GMessageHelper.sendVoiceMessageAsync((Activity) context, gidFromIntent, url, sendPicSavedPath, null);
            }
        }

        @Override
        protected Bitmap getLocalAvatarBitmap() {
            return avatarGetWrapper.getLocalAvatarBitmap();
        }

        /**
         * For incoming messages, shows a bitmap the loader returns right away, or the default
         * avatar while the download runs. When the download finishes, the image callback sets the
         * bitmap and redraws the list, and the observer stores the downloaded file name on the
         * message and in the shared icon map.
         */
        @Override
        protected void setupHeadIconForGetView(final ChatMsgEntity entity, ImageView ivUserhead) {
            super.setupHeadIconForGetView(entity, ivUserhead);

            int msgType = entity.getMsgType();
            if (!entity.isOutgoing()) { // 除自己的其它聊天者（群成员）
                // 先直接加载本地（可能不一定存在）
                String locUserAvatarFileName = entity.getUserAvatarFileNameForBBSCome();

                Observer avaterDownloadObserver = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // arg不为null说明头像下载是成功的、并且文件名也已传入哦！
                        String downloadedAvatarFileName = (String) arg;
                        // A null argument means the avatar was not downloaded, so the entity keeps
                        // its old file name.
                        if (downloadedAvatarFileName != null) {
                            entity.setUserAvatarFileNameForBBSCome(downloadedAvatarFileName);
                            com.renvovan.rainbowchat.utils.ToolKits.addIconMap(entity.getUidForBBSCome(),downloadedAvatarFileName);
                        }
                    }
                };
                //头像加载
                Bitmap avatar = asyncLoader.loadBitmap(ivUserhead,
                        AvatarHelper.getUserAvatarDownloadURL(context, entity.getUidForBBSCome()), locUserAvatarFileName,
                        new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        }, avaterDownloadObserver, 140, 140, false);
                // A null result means no bitmap could be returned at once, so the default avatar
                // is shown.
                if (avatar == null) {
                    ivUserhead.setImageResource(R.drawable.default_avatar_40_3x);//默认的头像
                } else {
                    ivUserhead.setImageBitmap(avatar);
                }
            }
        }

        /**
         * Checks one group rule for the current user. Flag 0 asks whether member info may be shown
         * (false when the first privacy character is "0"); flag 1 asks whether the user may speak
         * (false, with a toast, when the second character is "1"). A missing group or privacy
         * string and the group owner always pass, and any other flag passes. Example: with privacy
         * "01", flag 0 and flag 1 both fail for a member.
         */
        @Override
        protected boolean isPrivacyMember(int flag) {
            if (mGroupEntity == null || mGroupEntity.getG_privacy() == null) {
                return true;
            }
            String g_privacy = mGroupEntity.getG_privacy();
            // 如果是群主，无论在什么条件下都是可以发言的
            if (GroupsProvider.isGroupOwner(mGroupEntity.getG_owner_user_uid())) {
                // Tested before the flags, so the owner can always speak and view members whatever
                // the privacy string says.
                return true;
            }
            // substring(0, 1) throws on an empty privacy string, while flag 1 checks the length
            // before reading the second character.
            if (flag == 0) {
                // 不允许显示成员信息
                if (g_privacy.substring(0, 1).equals("0")) {
                    return false;
                }
            } else if (flag == 1) {
                // 不允许发言
                if (g_privacy.length() > 1 && g_privacy.substring(1, 2).equals("1")) {
                    WidgetUtils.showToast(context, "本群禁止发言", WidgetUtils.ToastType.INFO);
                    return false;
                }
            }
            return true;
        }

        /**
         * Reaching the bottom clears the unread balloon, just as the scroll listener does.
         */
        @Override
        protected void onScrollToBottom() {
            if (unreadMessageBallonWrapper != null) {
                unreadMessageBallonWrapper.resetUnreadCount();
            }
        }

        /**
         * The failed message is first deleted from the group's list and then resent by
         * GReSendHelper for this group, which may add it back as a new entry.
         */
        @Override
        protected void reSendImpl(ChatMsgEntity entity) {
            MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider()
                    .deleteMessage(context, gidFromIntent, entity);
            GReSendHelper.reSend((Activity) context, entity, gidFromIntent);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers a resend for a failed message. Types 28 and 30 are skipped, only messages this user
     * sent get a prompt, and the resend runs only when the user confirms the dialog.
     */
    private void onClickChatSendFailedIcon(final ChatMsgEntity entity) {

        int contentType = entity.getMsgType();
        if (entity == null || contentType == 28 || contentType == 30) {
            Log.w(TAG, "entity是null，消息重发不能继续哦。");
            return;
        }

        // A failed-send icon on an incoming message is ignored.
        if (!entity.isOutgoing()) // 只有自己发出的消息才弹出重发确认提示
            return;

        new MaterialDialog.Builder(this.context)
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

    /**
     * The world channel always counts as joined; for any other group the user counts as a member
     * only while the group is in the local group cache.
     */
    private boolean inGroupChat() {
        GroupEntity groupInfoByGid = MyApplication.getInstance(context).getIMClientManager().getGroupsProvider()
                .getGroupInfoByGid(gidFromIntent);
        return GroupEntity.isWorldChat(gidFromIntent) || groupInfoByGid != null;
    }

    /**
     * Tapping your own avatar opens your profile screen. Tapping someone else's avatar looks that
     * user up by uid, but only if the group allows showing member info, the sender's uid is not
     * empty and you are still in the group.
     */
    private void onClickHeadIcon(final ChatMsgEntity entity) {
        if (entity.isOutgoing()) {
            //消息列表发送头像点击事件
            Intent intent = new Intent(context, UserActivity.class);
            context.startActivity(intent);
        } else {
            // isPrivacyMember(0) shows no toast itself, so this method shows its own.
            if (!mAdapter.isPrivacyMember(0)) {
                WidgetUtils.showToast(context, "本群禁止查看群成员信息", WidgetUtils.ToastType.INFO);
                return;
            }
            if (!CommonUtils.isStringEmpty(entity.getUidForBBSCome())) {
                if (inGroupChat()) {
                    new FindFriendAsyncTask((Activity) context, 1, gidFromIntent)
                            .execute(
                                    Integer.valueOf(GetFriendInfoTypeEnum.user_uid.getValue()),
                                    entity.getUidForBBSCome()); // 通过uid查询普通聊天用户
                } else {
                    WidgetUtils.showToastLong(context, "您已不在该群组中，无法查看群成员信息哦！", WidgetUtils.ToastType.WARN);
                }
            }
        }
    }

    /**
     * The card's JSON text carries the contact's uid under "user_uid", and that uid is looked up
     * with a plain friend search. Bad JSON is only printed; a missing key gives optString's empty
     * string.
     */
    private void onClictBusinessCard(final ChatMsgEntity entity) {
        try {
            String uid = new JSONObject(entity.getText()).optString("user_uid");
            new FindFriendAsyncTask((Activity) context)
                    .execute(
                            Integer.valueOf(GetFriendInfoTypeEnum.user_uid.getValue()),
                            uid); // 通过uid查询普通聊天用户
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The message text is the image file name. A copy in the local send folder opens from disk;
     * without one, the viewer gets the download URL and the folder to save into. A null name does
     * nothing.
     */
    private void onClickImage(final ChatMsgEntity entity) {
        //取本地原图看
        String sendPicSavedFileName = entity.getText();
        if (sendPicSavedFileName != null) {
            File f = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + sendPicSavedFileName);
            // 如果本地文件存在，则直接显示之
            if (f.exists()) {
                ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, f.getAbsolutePath()));
            }
            // 否则先下载再显
            else {
                String picDownloadURL = SendImageHelper.getImageDownloadURL(context, sendPicSavedFileName, needDump);
                ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context, picDownloadURL, SendImageHelper.getSendPicSavedDir(context)));
            }
        }
    }

    /**
     * The file meta gives name, MD5 and length. When the meta has a length but no path, the file
     * is taken from the received-files folder, and the viewer opens on that file's parent folder.
     * Any exception, such as a path without a parent, is logged and the viewer is not opened.
     */
    private void onClictFile(final ChatMsgEntity entity) {
        FileMeta fm = (FileMeta) entity.getTextObject();
        if (fm != null) {
            try {
                String fileName = fm.getFileName();
                String fileMd5 = fm.getFileMd5();
                long fileLength = fm.getFileLength();
                String filePath = fm.getFilePath();
                if (fileLength != 0 && filePath == null)//接收方
                {
                    filePath = ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + fileName;
                }
                String dirPath = new File(filePath).getParentFile().getAbsolutePath();
                Intent intent = IntentFactory.createBigFileViewerIntent((Activity) context, fileName, dirPath, fileMd5, fileLength, true);
                ((Activity) context).startActivity(intent);
            } catch (Exception ee) {
                Log.w(TAG, ee);
            }
        }
    }

    /**
     * Toggles playback for the tapped voice message. The player is first bound to this row's play
     * icon and progress bar; tapping the message that is playing stops it, and any other tap marks
     * this one as playing and starts it, clearing the mark if playVoice returns false.
     */
    private void onClictVoice(final ChatMsgEntity entity, final View view) {
        if (voicePlayer == null)
            voicePlayer = new VoicePlayerImpl(this);

        ImageView ivPlayStatus = (ImageView) view.findViewById(R.id.tv_chatcontent_playStatus_for_voice);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.tv_chatcontent_Progress);

        voicePlayer.initVIew(ivPlayStatus, progressBar, entity);

        // 当前正在播放的，是否是本条语音呢？
        boolean isCurrentPlaying = voicePlayer.isEntityVoicePlaying(entity);
        // 如果当前正在播放的就是本条，则点击为停止操作
        if (isCurrentPlaying) {
            voicePlayer.stopVoice();
        }
        // 否则点击将触发本条语音的播放
        else {
            voicePlayer.setPlayingStatus(entity, true);
            boolean isPlaydone = voicePlayer.playVoice(entity, needDump);
            if (!isPlaydone) {
                voicePlayer.clearPlayingStatus(true);
            }
        }
    }

    /**
     * Opens a received burn-after-reading message. Its JSON text carries "type" and "msg": type 1
     * opens the image named in "msg" from the local folder or by download URL, and type 0 opens
     * text mode with no file. Both are started for result with request code 4, and a missing "msg"
     * key throws JSONException, which is only printed.
     */
    private void onClictComeBurnReading(ChatMsgEntity entity) {
        String text = entity.getText();
        if(text != null ){
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(text);
                if(!jsonObject.isNull("type")){
                    int type = jsonObject.optInt("type");
                    String content = jsonObject.getString("msg");
                    // 1：图片
                    if(type == 1){
                        File f = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + content);
                        if(f.exists()) {
                            ((Activity)this.context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, f.getAbsolutePath(), type, entity, mAdapter.getFriendUid()),
                                    4);
                        }else {
                            ((Activity)this.context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, content, needDump), SendImageHelper.getSendPicSavedDir(context), type, entity, mAdapter.getFriendUid()),
                                    4);
                        }
                    }
                    // 0：文本
                    else if(type == 0){
                        ((Activity)this.context).startActivityForResult(com.selsatec.android.IntentFactory.createBurnReadActivityIntent_fromFile(context, null, type, entity, mAdapter.getFriendUid()),
                                4);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a burn-after-reading message you sent. Only type 1 (an image) opens anything, in the
     * normal image viewer from the local file or by URL; other types do nothing.
     */
    private void onClictToBurnReading(ChatMsgEntity entity) {
        String text = entity.getText();
        if(text != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(text);
                if (!jsonObject.isNull("type")) {
                    int type = jsonObject.optInt("type");
                    if (type == 1) {
                        String content = jsonObject.getString("msg");
                        File f = new File(SendImageHelper.getSendPicSavedDirHasSlash(context) + content);
                        if (f.exists())
                            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context, f.getAbsolutePath()));
                        else
                            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromUrl(context, SendImageHelper.getImageDownloadURL(context, content, needDump), SendImageHelper.getSendPicSavedDir(context)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses the location JSON into a LocationBean and opens navigation to its coordinates and
     * address. Malformed JSON is caught and ignored, so the tap just does nothing.
     */
    private void onClictComeLocation(ChatMsgEntity entity) {
        try {
            LocationBean bean = new Gson().fromJson(entity.getText(), LocationBean.class);
            context.startActivity(IntentFactory.createNavigationAmapIntent(context, bean.getLatitude(), bean.getLongitude(), bean.getAddress()));
        } catch (JsonSyntaxException e) {

        }
    }

    /**
     * Does the same as onClictComeLocation, but nothing here catches a Gson parse failure.
     */
    private void onClictToLocationForSend(ChatMsgEntity entity) {
        LocationBean bean = new Gson().fromJson(entity.getText(), LocationBean.class);
        context.startActivity(IntentFactory.createNavigationAmapIntent(context, bean.getLatitude(), bean.getLongitude(), bean.getAddress()));
    }

    private void onClictToRedPacketForSend(ChatMsgEntity entity) {
        // A non-null friend uid of the adapter selects the records view: the packet is marked status 4,
        // saved, and its records opened. Otherwise the receive dialog is shown.
        if(mAdapter.getFriendUid() !=null){
            RedPacketBean bean = new Gson().fromJson(entity.getText(), RedPacketBean.class);
            bean.setStatus(4);
            entity.setText(new Gson().toJson(bean));
            mAdapter.updateHistoryMesssage(entity,bean);
            context.startActivity(IntentFactory.createRedPacketRecordsIntent(context, bean.getRedpack_id(),entity.getName(),bean.getDesc()));
        }else {
            mAdapter.showGetRedPacket(entity);
        }
    }

    /**
     * Plays a short video. With no stored path, the file is looked for in the received-videos
     * folder. It plays from disk only when the file exists and its length equals the meta length,
     * so a 1,000,000-byte partial copy of a 2,000,000-byte video goes to the URL player, which
     * downloads into the same folder.
     */
    private void onClictShortVideo(final ChatMsgEntity entity) {
        FileMeta fm = (FileMeta) entity.getTextObject();
        if (fm != null) {
            try {
                String fileName = fm.getFileName();
                String fileMd5 = fm.getFileMd5();
                long fileLength = fm.getFileLength();
                String filePath = fm.getFilePath();
                if (filePath == null)
                    filePath = ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash() + fileName;

                File file = new File(filePath);
                String dirPath = file.getParentFile().getAbsolutePath();

                // 如果文件已存在，则直接视频播放
                if (file.exists() && file.length() == fileLength) {
                    Log.d(TAG, "点击的视频文件：" + fileName + "已经存在，直接播放之！");
                    ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromFile(context, filePath));
                } else {
                    Log.d(TAG, "点击的视频文件：" + fileName + "不存在或不完整，播放前可能需要下载哦。。。");

                    Intent it = com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromUrl(context
                            , ReceivedShortVideoHelper.getShortVideoDownloadURL(context, fileName, fileMd5)
                            , dirPath);

                    ((Activity) context).startActivity(it);
                }
            } catch (Exception ee) {
                Log.w(TAG, ee);
            }
        }
    }

    /**
     * Opens the image viewer on the local saved-image path built from the message text, without
     * checking that the file exists; nothing in this class calls it.
     */
    private void onClictToImage(ChatMsgEntity entity) {
        String sendPicSavedFileName = entity.getText();
        if (sendPicSavedFileName != null) {
            ((Activity) context).startActivity(com.selsatec.android.IntentFactory.createImageViewActivityIntent_fromFile(context
                    , SendImageHelper.getSendPicSavedDirHasSlash(context) + sendPicSavedFileName));
        }
    }

    /**
     * Opens the emoji picker when it is hidden, closing the "more" panel first so only one panel
     * shows; otherwise it hides the picker.
     */
    private void toggleEmojiLayout() {
        if (emoticon_picker_view.getVisibility() == View.GONE) {
            // 点击的时候，判断是否已经开启了，如果已经开启
            if (bbsMoreUIWrapper.isShowing())
                // 隐藏它
                bbsMoreUIWrapper.hide();
            showEmojiLayout();
        } else {
            if (emoticon_picker_view != null) {
                emoticon_picker_view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The keyboard is hidden so the picker can take its place, and txtMsg still gets focus so that
     * picked emoji, applied by onEmojiSelected at the text box's selection, land in the box.
     */
    private void showEmojiLayout() {
        ToolKits.hideInputMethod(this, txtMsg);
        txtMsg.requestFocus();
        emoticon_picker_view.setVisibility(View.VISIBLE);
        emoticon_picker_view.show(this);
    }

    /**
     * True while forward, collect and delete are clickable; setCheckbox reads it to decide whether
     * checking a message must turn them back on.
     */
    private boolean isMultiChoiceEnable = true;
    //是否是多选模式
    private boolean isInMultipleMode = false;
    //上次触摸点X
    private float DownX = 0.0f;
    //上次触摸点Y
    private float DownY = 0.0f;
    //偏移量X
    private float moveX = 0;
    //偏移量Y
    private float moveY = 0;
    private LinearLayout mCollect;
    private LinearLayout mForward;
    private LinearLayout mDelete;
    private PopupWindow mPopWindow;

    /**
     * Fully opaque and clickable: the enabled look of the three multi-select buttons.
     */
    private void enableMultipleChoice() {
        //control forward and collect and delete(important button)
        isMultiChoiceEnable = true;
        mForward.setAlpha(1f);
        mForward.setClickable(true);
        mCollect.setAlpha(1f);
        mCollect.setClickable(true);
        mDelete.setAlpha(1f);
        mDelete.setClickable(true);
    }

    /**
     * Half transparent and not clickable; setCheckbox calls it when the last checked message is
     * unchecked.
     */
    private void disableMultipleChoice() {
        //control forward and collect and delete(important button)
        isMultiChoiceEnable = false;
        mForward.setAlpha(0.5f);
        mForward.setClickable(false);
        mCollect.setAlpha(0.5f);
        mCollect.setClickable(false);
        mDelete.setAlpha(0.5f);
        mDelete.setClickable(false);
    }

    /**
     * Toggles multi-select mode based on whether the multi-select bar is hidden. Entering hides
     * the input bar and shows checkboxes starting from the given position; leaving restores the
     * input bar. Callers leaving after an action pass -1.
     */
    public void setMutipleChoice(int position) {
        if (multipleChoice.getVisibility() == View.GONE) {
            isInMultipleMode = true;
            layoutbottomFunction.setVisibility(View.GONE);
            multipleChoice.setVisibility(View.VISIBLE);
            mAdapter.setShowCheckbox(true, position);
            mAdapter.notifyDataSetChanged();
        } else {
            isInMultipleMode = false;
            layoutbottomFunction.setVisibility(View.VISIBLE);
            multipleChoice.setVisibility(View.GONE);
            mAdapter.setShowCheckbox(false, position);
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Forwarding is refused with a warning if any checked message has a type isForwardable
     * rejects. Otherwise a bottom sheet offers single-chat or group forwarding and dims the window
     * behind it.
     */
    private void showForwardPop() {
        ArrayList<ChatMsgEntity> list = mAdapter.getCheckList();
        if (!isForwardable(list)) {
            ToastUtil.show(context, R.string.forward_warning);
            return;
        }
        View contentView = LayoutInflater.from(context).inflate(R.layout.chatting_chose_type, null);
        contentView.findViewById(R.id.forward_to_single).setOnClickListener(v -> forward(2));
        contentView.findViewById(R.id.forward_to_group).setOnClickListener(v -> forward(3));
        contentView.findViewById(R.id.cancel).setOnClickListener(v -> dismissPop());
        mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View rootView = findViewById(android.R.id.content);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        // The popup gets a background drawable so that, together with setOutsideTouchable, a touch
        // outside it dismisses it.
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        // The dismiss listener restores full window brightness, however the popup closes.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                normalWindowAlpha();
            }
        });
        darkWindowAlpha();
    }

    private void dismissPop() {
        mPopWindow.dismiss();
    }

    //PopupWindow以外区域变暗效果
    private void darkWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
    }

    //PopupWindow以外区域变暗效果消除
    private void normalWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    /**
     * Forwards the checked messages in date order to the contact picker as a parcelable list under
     * "list"; type 2 comes from the single-chat choice and 3 from the group choice. It then leaves
     * multi-select mode and closes the popup.
     */
    private void forward(int type) {
        ArrayList<ChatMsgEntity> list = mAdapter.getCheckList();
        sort(list);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("list", list);
        ContactsSelectActivity.start(context, -1, type, bundle);
        setMutipleChoice(-1);
        mPopWindow.dismiss();
    }

    /**
     * Sorts ascending by getDate; the comparator returns 1 whenever the first date is not earlier,
     * equal dates included.
     */
    private void sort(ArrayList<ChatMsgEntity> list) {
        Collections.sort(list, new Comparator<ChatMsgEntity>() {
            @Override
            public int compare(ChatMsgEntity o1, ChatMsgEntity o2) {
                if (o1.getDate() < o2.getDate())
                    return -1;
                return 1;
            }
        });
    }

    /**
     * Types 17, 18 and 27 to 32 cannot be forwarded, and one such message blocks the whole
     * selection; an empty selection passes.
     */
    private boolean isForwardable(List<ChatMsgEntity> list) {
        for (int i = 0; i < list.size(); i++) {
            int type = list.get(i).getMsgType();
            if (type == 27
                    || type == 28
                    || type == 29
                    || type == 30
                    || type == 18
                    || type == 17
                    || type == 31
                    || type == 32) {
                return false;
            }

        }

        return true;
    }

    /**
     * Collects each checked message, in date order, through its own CollectionAsyncTask keyed by
     * the message fingerprint, then leaves multi-select mode. Any type isCollectable rejects
     * blocks the whole batch with a warning and keeps the mode on.
     */
    private void collectChatItem() {
        ArrayList<ChatMsgEntity> list = mAdapter.getCheckList();

        //过滤collection中的消息类型
        if (isCollectable(list)) {
            sort(list);
            for (int i = 0; i < list.size(); i++) {

                ChatMsgEntity chatMsgEntity = list.get(i);
                new CollectionAsyncTask(context).execute(chatMsgEntity.getFingerPrintOfProtocal());

            }

            setMutipleChoice(-1);


        } else {
            ToastUtil.show(context, R.string.collect_warning);

        }
    }

    /**
     * Uses the same rejected types as isForwardable, plus 21 and 22.
     */
    private boolean isCollectable(List<ChatMsgEntity> list) {
        for (int i = 0; i < list.size(); i++) {
            int type = list.get(i).getMsgType();
            if (type == 22
                    || type == 21
                    || type == 27
                    || type == 28
                    || type == 29
                    || type == 30
                    || type == 18
                    || type == 17
                    || type == 31
                    || type == 32) {
                return false;
            }

        }

        return true;
    }

    /**
     * Each checked message is removed from the local group list by its fingerprint, and then a
     * server-side delete for that fingerprint starts, one task per message. Multi-select mode ends
     * afterwards, even for an empty selection.
     */
    private void deleteChatItem() {

        ArrayList<ChatMsgEntity> list = mAdapter.getCheckList();
        for (int i = 0; i < list.size(); i++) {

            ChatMsgEntity chatMsgEntity = list.get(i);

            MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().deleteMessageByFingerPrint(context, gidFromIntent, chatMsgEntity);
            //删除服务器数据库消息
            new MessageDeleteAsync(context, true).execute(new String[][]{{chatMsgEntity.getFingerPrintOfProtocal()}});
        }
        setMutipleChoice(-1);
    }

    /**
     * Called by the mention manager to insert mention text at start. The keyboard is reopened 100
     * ms later on the main thread, once the edit has been applied.
     */
    @Override
    public void onTextAdd(final String content, final int start, int lengthBefore) {
        autoSwitchSendAndPlusBtn();
        txtMsg.getEditableText().insert(start, content);
        MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ToolKits.showInputMethod(GroupChattingActivity_Recyclerview.this, txtMsg);
            }
        } , 100);
    }

    /**
     * Called by the mention manager to delete text starting at start from the box, then the
     * send/plus buttons are refreshed.
     */
    @Override
    public void onTextDelete(int start, int lengthAfter) {
        autoSwitchSendAndPlusBtn();
        txtMsg.getEditableText().replace(start, start + lengthAfter - 1, "");
    }

    /**
     * The "/DEL" key sends a delete key-down event to the box, removing one character as a
     * keyboard would; any other key replaces the current selection with the emoji code, which the
     * text watcher then turns into an image.
     */
    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = txtMsg.getText();

        if (key.equals("/DEL")) {
            txtMsg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL));
        } else {
            // getSelectionStart returns -1 when the box has no selection, so a negative start is
            // raised to 0.
            int start = txtMsg.getSelectionStart();
            int end = txtMsg.getSelectionEnd();

            start = (start < 0 ? 0 : start);
            end = (start < 0 ? 0 : end);

            mEditable.replace(start, end, key);
        }
    }

    /**
     * Sends a sticker as a JSON message of type "expression" with the sticker and category names;
     * it skips the mute check that guards the other send buttons.
     */
    @Override
    public void onStickerSelected(String categoryName, String stickerName) {
        String json = new Gson().toJson(RestHashMap.n()
                .p("type", "expression")
                .p("name", stickerName)
                .p("category", categoryName));
        GMessageHelper.sendExpressionMessageAsync((Activity)context,gidFromIntent,json,null);
    }

    /**
     * The world channel is recognised from the group id alone, so this gives the same answer
     * throughout the activity's life.
     */
    private boolean isWorldChat() {
        return GroupEntity.isWorldChat(gidFromIntent);
    }

    /**
     * A null name leaves the title as it was.
     */
    private void refreshTitle() {
        if (this.gnameFromIntent != null) {
            viewTitle.setText(this.gnameFromIntent);
        }
    }

    /**
     * 禁言提示
     */
    private void hintForProhibit() {
        // Shown when the countdown view is tapped.
        WidgetUtils.showToast(GroupChattingActivity_Recyclerview.this, $$(R.string.bbs_send_message_prohibit_hint), WidgetUtils.ToastType.INFO);
    }

    //下拉加载
    @Override
    public void onRefresh() {
        // Pull-down loads older messages. With messages on screen, the current top message is
        // passed as the anchor; with none, the newest page is fetched. The size difference is
        // reported as rows inserted after the header, and the list is scrolled to the first row
        // that was already there.
        Log.d(TAG, "onRefresh");
        if (this.chattingDatas != null && this.chattingDatas.getDataList().size() > 0) {
            oldSize = this.chattingDatas.getDataList().size();

            // The oldest loaded message is the anchor for fetching the messages before it.
            ChatMsgEntity topChattingMsg = this.chattingDatas.getDataList().get(0);

            this.chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gidFromIntent, topChattingMsg);

        } else {
            oldSize = 0;
            this.chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider().getMessages(this, gidFromIntent, null);
        }

        // Assumes the provider added the older messages to the head of the same list the adapter
        // holds, so newSize - oldSize is how many rows arrived.
        newSize = this.chattingDatas.getDataList().size();
        int count = newSize - oldSize;
        // Fewer than 20 new messages turns pull-down off. Example: 35 before and 55 after gives 20
        // and keeps it on; 35 and 45 gives 10 and turns it off, so history stops there.
        if (count < 20) {
            recycleview.setRefreshEnabled(false);
        }
        recycleview.completeRefresh();
        //因为是从集合的头部添加进去的
        mAdapter.notifyItemRangeInserted(1, newSize - oldSize);

        Log.d(TAG, "refreshToView:" + oldSize + ",ttt:" + newSize);
        // Example: 20 rows were added, so the list scrolls to position 21, the message that was on
        // top before the refresh, and keeps the reader's place.
        recycleview.scrollToPosition(newSize - oldSize + 1);

    }

    /**
     * Nothing to do, because load-more is turned off in initRecycleviewAndAdapter.
     */
    @Override
    public void onLoadMore() {
    }


    /**
     * Returning false means no options menu is shown on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * 向服务端提交查询自己发出的消息的发送状态。
     * 注意：此方法执行完成后框架将回调 {@link #refreshToView(Object)} 方法哦。
     */
    @Override
    protected DataFromServer queryData(String... args) {
        // Returns null when there are no fingerprints to ask about, and refreshToView then stops
        // at once.
        if (this.outSendStatusList != null && this.outSendStatusList.size() > 0)
            return HttpRestHelper.submitRequestMsgStatusToServer(this.outSendStatusList);
        else
            return null;
    }

    /**
     * 需要向服务端查询发送状态的消息指纹码列表.
     */
    ArrayList<String> outSendStatusList;

    /**
     * Sends whatever is in the box, empty text included; the send button is only visible when the
     * box has text.
     */
    protected void sendPlainTextMessage(Observer sendCompletesObserver) {
        String st = this.txtMsg.getText().toString();
        sendPlainTextMessage(st, sendCompletesObserver);
    }

    /**
     * Public overload that sends the given text to this group as a plain-text message and calls
     * the observer when done.
     */
    public void sendPlainTextMessage(String st, Observer sendCompletesObserver) {
        // 发送消息
        GMessageHelper.sendPlainTextMessageAsync(this, this.gidFromIntent, st, sendCompletesObserver);
    }

    /**
     * 收集自己发出的、状态待确认的消息，并向服务端查询它们的发送状态。
     */
    private void updateMsgReadStatus(List<ChatMsgEntity> unreadAlarmsList) {
        // Gathers outgoing messages whose send status is still open and asks the server about
        // them. Messages at status 0 are moved to 2 before the query, so refreshToView's sent
        // list, which only takes status-2 messages, includes them. An empty or null list does
        // nothing.
        if (unreadAlarmsList == null || unreadAlarmsList.size() < 1)
            return;

        // The list is reused and cleared each time, so a query only covers the messages of this
        // update.
        if (outSendStatusList == null)
            outSendStatusList = new ArrayList<String>();
        else
            outSendStatusList.clear();

        for (ChatMsgEntity chatMsgEntity : unreadAlarmsList) {
            // 只处理自己发出的消息
            if (chatMsgEntity.getMsgType() == 26
                    || chatMsgEntity.getMsgType() == 14
                    || !chatMsgEntity.isOutgoing())
                continue;

            // Statuses 0 and 2 are the ones sent to the server; types 26, 28 and 30 are left out
            // even when outgoing.
            boolean needTosubmitStatus = (chatMsgEntity.getSendStatus() == 2 || chatMsgEntity.getSendStatus() == 0);
            if (chatMsgEntity.getMsgType() != 26
                    && chatMsgEntity.getMsgType() != 30
                    && chatMsgEntity.getMsgType() != 28
                    && needTosubmitStatus) {
                outSendStatusList.add(chatMsgEntity.getFingerPrintOfProtocal());
                if (chatMsgEntity.getSendStatus() == 0) {
                    chatMsgEntity.setSendStatus(2);
                }
            }
        }

        // loadData is called only when at least one fingerprint was collected.
        if (outSendStatusList.size() > 0) {
            loadData();
        }
    }

    /**
     * Applies the server's answer. The result value is a map from fingerprint to a number; a
     * nonzero number marks the message as sent (status 1) and zero marks it failed (status 2). The
     * matching rows are then written to the database in two batches and the list is redrawn.
     */
    @Override
    protected void refreshToView(Object fromServer) {
        if (fromServer == null) {
            return;
        }

        // A result code other than 0 is treated as no data, and nothing is changed.
        ResultBean rb = new Gson().fromJson(fromServer.toString(), ResultBean.class);
        // 响应码==0说明正常有数据返回啊，否则一律认为没有数据（如果出错了）
        if (rb.getResultCode() == 0) {
            // key为消息指纹码，value为服务端返回的状态
            HashMap replaceHashMap = new Gson().fromJson(rb.getResultValue(), HashMap.class);
            // Counts down as fingerprints are matched, so the loop stops as soon as every server
            // entry has been applied.
            int alarmsItemCount = replaceHashMap.size();
            List<ChatMsgEntity> _chattingDataSet = chattingDatas.getDataList();
            // 要更新为状态1的数据
            ArrayList<String> _sentList = null;
            // 要更新为状态2的数据
            ArrayList<String> _failedList = null;
            // 遍历本地消息列表数据集合，以更新相应消息的"发送状态"
            for (ChatMsgEntity chatMsgEntity : _chattingDataSet) {
                // 服务端返回的数据都处理完了就不必再遍历了
                if (alarmsItemCount < 1)
                    break;

                if (chatMsgEntity == null) continue;

                if (chatMsgEntity.getFingerPrintOfProtocal() != null && chatMsgEntity.isOutgoing()) {
                    if (replaceHashMap.containsKey(chatMsgEntity.getFingerPrintOfProtocal())) {
                        // Gson reads map values as Double when the target is a raw HashMap, so the
                        // value is read through Number. Example: 1.0 counts as sent and 0.0 as
                        // failed.
                        if (((Number) replaceHashMap.get(chatMsgEntity.getFingerPrintOfProtocal())).intValue() != 0) {
                            // Only messages that were at status 2 are queued for the database
                            // update to 1; every matched message is still set to 1 in memory.
                            if (chatMsgEntity.getSendStatus() == 2) {
                                if (_sentList == null)
                                    _sentList = new ArrayList<>();
                                _sentList.add(chatMsgEntity.getFingerPrintOfProtocal());
                            }
                            // 本地界面实时更新（方便UI效果和体验）
                            chatMsgEntity.setSendStatus(1);
                        } else {
                            if (_failedList == null)
                                _failedList = new ArrayList<>();

                            // 本地界面实时更新（方便UI效果和体验）
                            chatMsgEntity.setSendStatus(2);
                            _failedList.add(chatMsgEntity.getFingerPrintOfProtocal());
                        }

                        alarmsItemCount--;
                    }
                }
            }
            // 批量更新本地数据库中的"消息发送状态"
            if (_sentList != null || _failedList != null) {
                // Both batches go through the messages provider with a null first argument and the
                // status to write.
                if (_sentList != null && _sentList.size() > 0) {
                    MyApplication.getInstance(context).getIMClientManager()
                            .getMessagesProvider().updateMessageSendStatus(context, null, 1, _sentList);
                }
                if (_failedList != null && _failedList.size() > 0) {
                    MyApplication.getInstance(context).getIMClientManager()
                            .getMessagesProvider().updateMessageSendStatus(context, null, 2, _failedList);
                }
            }
            // Redraws all rows so the new status icons show, even if no row matched.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the raw screen position of each touch-down before normal dispatch, so a later
     * long-press knows where to open its menu.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            //get the location where the pop menu to show.
            floatMenuShowPoint.x = (int) ev.getRawX();
            floatMenuShowPoint.y = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sends every result to the mention manager first, then to the branch for its request code.
     * Picture results go to the picture sender. A group-info result of 901 or 902 closes this
     * screen. Recording, file, red-packet, location and business-card results are turned into
     * group messages.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (aitManager != null) {
            aitManager.onActivityResult(requestCode, resultCode, data);
        }

        // 发送的是照片
        if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            // The last argument, 0, is passed unchanged to the picture sender.
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data, 0);
        }
        // 查看群信息返回
        else if (requestCode == REQUEST_CODE_FOR_VIEW_GROUP_INFO) {
            if (resultCode == 901 || resultCode == 902) {//退出或解散群聊后,此页面也会退出
                finish();
            }
        } else if (requestCode == SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY) {//大按钮录制完成回调

            // The recorder returns the video path, its duration in milliseconds and whether the
            // maximum length was reached; a null intent means nothing was recorded, so nothing is
            // sent.
            if (data != null) {
                String path = data.getStringExtra("path");
                long duration = data.getLongExtra("duration", 0);
                boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);

                Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + duration + "ms)，存放路径为：" + path);
                SendShortVideoProcessor sendShortVideoProcessor = new SendShortVideoProcessor(this, "2", gidFromIntent, path, duration, reachedMaxRecordTime);
                sendShortVideoProcessor.doSend();
            } else {
                Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
            }
        } else if (requestCode == 998) {
            // Request code 998 sends the returned video through the seven-argument
            // SendShortVideoProcessor constructor with false and true as its last two flags;
            // usedFor and friendUid are read but not used.
            if (data != null) {
                String path = data.getStringExtra("path");
                String usedFor = data.getStringExtra("usedFor");
                String friendUid = data.getStringExtra("friendUid");
                long duration = data.getLongExtra("duration", 0);

                Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + duration + "ms)，存放路径为：" + path);
                //短视频
                SendShortVideoProcessor sendShortVideoProcessor = new SendShortVideoProcessor(this, "2", gidFromIntent, path, duration, false, true);
                sendShortVideoProcessor.doSend();
            }
        } else if (requestCode == SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY) {//文件选择回调
            if (data != null) {
                // Only the first selected path is sent, and an empty path list sends nothing.
                ArrayList<String> paths = data.getStringArrayListExtra("paths");
                if (paths != null && paths.size() > 0) {
                    Log.i(TAG, "【文件选择】选中了发送的文件" + paths.get(0));
                    SendFileProcessor sfp = new SendFileProcessor(this, "2", gidFromIntent, paths.get(0));
                    sfp.doSend();
                }
            } else {
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        } else if (requestCode == REQUEST_CODE_FOR_REDPACKET) {
            if (data != null) {
                String redPacketId = data.getStringExtra("redPacketId");
                String redPacketDescribe = data.getStringExtra("redPacketDescribe");
                // The red-packet message JSON carries only the packet id and description returned
                // by the red-packet screen.
                RedPacketBean bean = new RedPacketBean();
                bean.setRedpack_id(redPacketId);
                bean.setDesc(redPacketDescribe);
                String json = new Gson().toJson(bean);
                GMessageHelper.sendRedPacketMessageAsync(GroupChattingActivity_Recyclerview.this, gidFromIntent, json, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {

                    }
                });
            }
        } else if (requestCode == REQUEST_CODE_FOR_LOCATION) {
            if (data != null) {
                String address = data.getStringExtra("address");
                // Missing coordinates default to -1, the same value the location picker is started
                // with.
                double latitude = data.getDoubleExtra("latitude", -1);
                double longitude = data.getDoubleExtra("longitude", -1);
                LocationBean bean = new LocationBean();
                bean.setAddress(address);
                bean.setLatitude(latitude);
                bean.setLongitude(longitude);
                String json = new Gson().toJson(bean);
                GMessageHelper.sendLocationMessageAsync(GroupChattingActivity_Recyclerview.this, gidFromIntent, json, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {

                    }
                });
            }
        } else if (requestCode == REQUEST_CODE_FOR_BUSINESSCARD) {
            // 发送名片
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                String user_uid = data.getStringExtra("user_uid");
                String userAvatarFileName = data.getStringExtra("userAvatarFileName");
                // The card JSON carries nickname, user_uid and userAvatarFileName;
                // onClictBusinessCard later reads user_uid back from it.
                String json = new Gson().toJson(RestHashMap.n().p("nickname", nickname).p("user_uid", user_uid).p("userAvatarFileName", userAvatarFileName));
                GMessageHelper.sendBusinessCardMessage(GroupChattingActivity_Recyclerview.this, gidFromIntent, json, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {

                    }
                });
            }
        }
    }

    /**
     * In multi-select mode, Back first leaves the mode; only a second Back closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (multipleChoice.getVisibility() == View.VISIBLE) {
            setMutipleChoice(-1);
        } else {
            super.onBackPressed();
        }

    }
}
