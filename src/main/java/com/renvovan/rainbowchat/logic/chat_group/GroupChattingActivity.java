/*
 * Runs one chat screen for either a normal group or the world channel, which isWorldChat tells
 * apart by the group id from the intent. initViews finds the views, builds the list adapter and
 * then attaches to the message list that the groups messages provider keeps for this group. From
 * then on every change to that shared list reaches chattingDatasObserver, which redraws and either
 * scrolls or counts unread messages. initListeners wires the input bar. Text, voice, emoji and
 * plus actions first pass the adapter's privacy check and then the prohibit-speech checker. Picker
 * and recorder activities report back through onActivityResult, where the result is turned into
 * JSON with Gson or a file path and sent asynchronously through GMessageHelper or a send
 * processor. onResume and onPause register and clear the foreground group id, the upload observer
 * and the wake lock as a pair, and onDestroy detaches the observers.
 */
package com.renvovan.rainbowchat.logic.chat_group;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selsatec.android.ArrayListObservable;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.StringUtils;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.widget.WidgetUtils.ToastType;
import com.selsatec.epc.common.util.RestHashMap;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.widgets.emoji.EmoticonPickerView;
import com.welrilix.baselib.widgets.emoji.IEmoticonSelectedListener;
import com.welrilix.baselib.widgets.emoji.MoonUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.ait.AitManager;
import com.renvovan.rainbowchat.ait.AitTextChangeListener;
import com.renvovan.rainbowchat.bean.LocationBean;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatListAdapter;
import com.renvovan.rainbowchat.logic.chat_friend.impl.UnreadMessageBallonWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendfile.SendFileProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendimg.SendImageWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo.SendShortVideoProcessor;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceDialog;
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapperJustLocal;
import com.renvovan.rainbowchat.logic.chat_friend.utils.MessageItemLongClickHelper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupChattingMoreUIWrapper;
import com.renvovan.rainbowchat.logic.chat_group.impl.GroupsProvider;
import com.renvovan.rainbowchat.logic.chat_group.impl.ProhibitSpeechCheckerProvider;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.logic.chat_group.utils.GReSendHelper;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.network.http.async.QueryGroupInfo;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.PreferencesToolkits;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * <b>功能说明：</b>群/世界聊天界面。
 */
public class GroupChattingActivity extends DataLoadableActivity implements AitTextChangeListener,
        IEmoticonSelectedListener {
    /**
     * Log tag; it is used only by the Log calls in onActivityResult.
     */
    private static final String TAG = "GroupChattingActivity";

    /**
     * Request codes that onActivityResult tells apart. They must differ from the SendImageWrapper,
     * SendFileHelper and SendShortVideoHelper codes, because those are checked earlier in the same
     * if-else chain and the first matching branch wins.
     */
    public static final int REQUEST_CODE_FOR_VIEW_GROUP_INFO = 1;
    private static final int REQUEST_CODE_FOR_REDPACKET = 2;
    private static final int REQUEST_CODE_FOR_LOCATION = 3;
    private static final int REQUEST_CODE_FOR_BUSINESSCARD = 4;

    /**
     * Created once in initViews if absent. It receives every text watcher callback and every
     * activity result before this screen handles them, and onDestroy resets it after
     * super.onDestroy.
     */
    protected AitManager aitManager;

    // 更多功能界面
    private GroupChattingMoreUIWrapper bbsMoreUIWrapper;


    /**
     * Created in initViews. onResume acquires it with a timeout and onPause releases it only while
     * it is still held.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Observable message list for the current group. initToGroup replaces it with the provider's
     * list, and the adapter reads it through getChattingDatas, so whatever instance this field
     * holds is what the rows show.
     */
    private ArrayListObservable<ChatMsgEntity> chattingDatas = null;

    /**
     * Added to chattingDatas in initToGroup and removed in deInitToGroup. It stays null until
     * initToGroup runs, and deInitToGroup checks for that.
     */
    private Observer chattingDatasObserver;

    // ///////////////////////////// private field start(显示相关的field) ////////////////////////////////////////
    private TextView viewTitle;
    /**
     * Shows the remaining mute seconds pushed by the prohibit observer. Tapping it repeats the
     * prohibit hint.
     */
    private TextView viewProhibit;

    private EditText txtMsg;
    private Button btnSendEmjio;
    private Button btnSendVoice;
    private Button btnSend;
    private Button btnOpenPlusFunctions;

    private EmoticonPickerView emoticon_picker_view;

    // 聊天内容列表容器控件
    private ListView listView;

    /**
     * Reused point holding the raw screen coordinates of the last ACTION_DOWN, set in
     * dispatchTouchEvent. The long-click menu is shown at this point.
     */
    private Point floatMenuShowPoint = new Point();

    /**
     * Stays null for the world channel and until onResume finds the group. isPrivacyMember treats
     * null as no restriction, and the entity is passed to aitManager after each text change.
     */
    private GroupEntity mGroupEntity;
    /**
     * Group id taken from index 0 of the parsed intent values. Every send, checker lookup, message
     * subscription and world-channel test keys on it.
     */
    private String gidFromIntent = null;
    private String gnameFromIntent = null;

    /**
     * Kept only to create the wake lock in initViews.
     */
    private PowerManager powerManager = null;

    private ImageButton btnBack = null;

    /**
     * The user hint bar, silence switch and group-info button are shown or hidden in initViews
     * according to isWorldChat.
     */
    private ViewGroup layoutUserHint = null;

    private ViewGroup layoutSilence = null;
    private CheckBox btnSilence = null;

    private ViewGroup layoutViewGroupInfo = null;
    private Button btnViewGroupInfo = null;

    // 切换到接近末尾时有未读消息到来时的气泡
    private UnreadMessageBallonWrapper unreadMessageBallonWrapper = null;

    /**
     * Root layout passed to SendImageWrapper when it is constructed in initViews.
     */
    private LinearLayout layoutChattingRoot = null;

    private SendImageWrapper menuWindowForSendPic = null;

    private SendVoiceDialog sendVoiceDialog = null;


    /**
     * Container that GroupChattingMoreUIWrapper receives as its host. It must be assigned before
     * initChatFunctionsUI runs.
     */
    private FrameLayout layoutbottomContent;

    // 聊天内容列表adapter
    private ChattingListAdapter listAdapter = null;

    //-------- 大文件上传相关监听器 ------------------------------------------------ start
    /**
     * 文件上传状态变化（进度和完成状态）观察者对象。
     *
     * @see #createFileStatusChangedObserver()
     */
    private Observer fileStatusChangedObserver = createFileStatusChangedObserver();

    /**
     * 创建一个文件上传管理器中的文件状态变化（进度和完成状态）观察对象。
     * 该观察者对象用于处理文件上传线程回调给UI的处理。
     *
     * @return 文件上传状态变化（进度和完成状态）观察者对象
     */
    private Observer createFileStatusChangedObserver() {

        // Built while the field is initialised, when listAdapter is still null. This is harmless
        // only because the observer is registered solely in onResume, after initViews has created
        // the adapter.
        Observer absFS = new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                // The observable and the argument are ignored. A full redraw makes every visible
                // row reread its upload state from the adapter data.
                listAdapter.notifyDataSetChanged();
            }
        };

        return absFS;
    }
    //-------- 大文件上传相关监听器 ------------------------------------------------ end

    private final int CONTEXT_MENU_ID_COPY = Menu.FIRST;
    // 聊天内容中AvatarImage的Bitmap对象实体的获得包装类对象
    private AvatarGetWrapperJustLocal avatarGetWrapper = null;


    // ///////////////////////////// private field end ////////////////////////////////////////

    @Override
    protected void initDataFromIntent() {

        // Index 0 is the group id and index 1 is the group name. The list must hold at least two
        // entries or get throws.
        ArrayList<String> intentValues = IntentFactory.parseBBSChatIntent(getIntent());

        gidFromIntent = intentValues.get(0);
        gnameFromIntent = intentValues.get(1);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this group as the one on screen. onPause sets it back to null, so the mark holds
        // only while the screen is in the foreground.
        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(
                gidFromIntent);                        // 这里设置当前正在显示界面的群聊天ID哦！

        // 非世界频道时才开始观察文件上传的进度
        if (!isWorldChat()) {
            // Only non-world chats observe upload progress. onPause clears the observer again, so
            // only the foreground group screen receives progress callbacks.
            MyApplication.getInstance(this).getBigFileUploadManager()
                    .setFileStatusChangedObserver(fileStatusChangedObserver);
        }

        // The timeout is 10 * 60 * 1000 = 600000 ms. After that the lock releases itself, which is
        // why onPause checks isHeld before releasing.
        wakeLock.acquire(10 * 60 * 1000);		// 唤醒设备Wake Lock（10分钟）

        // 清除此聊天会话的新消息哦
        if (isWorldChat()) {
            // The world channel resets its single alarm counter. A group resets the counter for
            // its own gid instead.
            MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider().getBBSAlarmData()
                    .resetFlagNum();
        } else {
            MyApplication.getInstance(this).getIMClientManager().getAlarmsProvider()
                    .resetGroupChatMessageFlagNum(gidFromIntent, true);
            // The group is looked up again on each resume so that a renamed group shows its
            // current name. When the lookup returns null, the name from the intent stays in the
            // title.
            mGroupEntity = MyApplication.getInstance(this).getIMClientManager().getGroupsProvider()
                    .getGroupInfoByGid(gidFromIntent);
            if (mGroupEntity != null) {
                gnameFromIntent = mGroupEntity.getG_name();
                refreshTitle();
            }
        }

        // 将绑定的ListView滚动到最后一个item
        listView.setSelection(listAdapter.getCount() - 1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        MyApplication.getInstance(this).getIMClientManager().setCurrentFrontGroupChattingGroupID(
                null);
        // 非世界频道时停止观察文件上传的进度
        if (!isWorldChat()) {
            // Clears the observer set in onResume so that a paused screen stops receiving upload
            // progress.
            MyApplication.getInstance(this).getBigFileUploadManager().setFileStatusChangedObserver(null);
        }
        // 超时后Wake Lock已自动释放，此时不能再次release
        if (wakeLock.isHeld()) {
            // Pairs with the timed acquire in onResume.
            wakeLock.release();
        }

        if (sendVoiceDialog != null) {
            // The dialog is only hidden here, so the same instance is shown again on return.
            // onDestroy dismisses it for good.
            sendVoiceDialog.hide();
        }
    }

    @Override
    protected void onDestroy() {

        // Releases the bitmap that refreshAvatar loaded in initViews. The adapter's
        // getLocalAvatarBitmap reads through the same wrapper.
        avatarGetWrapper.releaseAvatarBitmap();

        if (sendVoiceDialog != null) {
            sendVoiceDialog.dismiss();
        }
        if (listAdapter != null) {
            // 通知列表适配器父界面已销毁
            listAdapter.forParentDestraoy();
        }

        // Detaches the list observer first. The prohibit observer is then cleared because the
        // checker is reached through ProhibitSpeechCheckerProvider.getInstance() and would
        // otherwise keep calling into this screen's views.
        deInitToGroup(gidFromIntent);
        ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).setProhibitObserver(null);

        super.onDestroy();
        if (aitManager != null) {
            // Runs after super.onDestroy and only when initViews created the manager.
            aitManager.reset();
        }
    }

    @Override
    protected void initViews() {
        // The layout must be inflated before any of the findViewById lookups below.
        setContentView(R.layout.groupchat_chatting_list_view);

        // 标题
        viewTitle = (TextView) findViewById(R.id.multi_chatting_list_view_titileView);

        txtMsg = (EditText) findViewById(R.id.multi_chatting_list_view_msgEdit);
        btnSendEmjio = (Button) findViewById(R.id.multi_list_view_EmojiBtn);
        emoticon_picker_view = findViewById(R.id.emoticon_picker_view);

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

        // World channel: shows the silence switch and the hint bar and hides group info. Group:
        // the reverse, and the title is set from the intent name.
        if (isWorldChat()) {
            layoutSilence.setVisibility(View.VISIBLE);
            layoutViewGroupInfo.setVisibility(View.GONE);

            // 显示有关“世界聊天”的用户提示条
            layoutUserHint.setVisibility(View.VISIBLE);
        } else {
            layoutSilence.setVisibility(View.GONE);
            layoutViewGroupInfo.setVisibility(View.VISIBLE);

            // 不显示有关“世界聊天”的用户提示条
            layoutUserHint.setVisibility(View.GONE);

            refreshTitle();
        }

        // 聊天内容中头像的bitmap获取包装类对象初始化（仅本地）
        avatarGetWrapper = new AvatarGetWrapperJustLocal(this);
        // Loads the local user's avatar so that outgoing rows can show it through
        // getLocalAvatarBitmap.
        avatarGetWrapper.refreshAvatar(true);
        listView = (ListView) findViewById(R.id.multi_chatting_list_view_listView);
        // Must run before initToGroup, which calls listAdapter.setListData and showLastItem on the
        // adapter created here.
        initListViewAndAdapter();
        layoutChattingRoot = (LinearLayout) findViewById(R.id.multi_chatting_list_view_rootLL);
        layoutbottomContent = (FrameLayout) findViewById(R.id.multi_chatting_list_view_bottomContentFL);

        // 给图片发送包装对象赋可用值
        menuWindowForSendPic = new SendImageWrapper(this, layoutChattingRoot, gidFromIntent, "2");

        // Needs layoutbottomContent, assigned just above, because the more-functions wrapper is
        // hosted in it.
        initChatFunctionsUI();

        // Subscribes to the group's message list and fills the adapter. It relies on listAdapter
        // and unreadMessageBallonWrapper already existing.
        initToGroup();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Full wake lock with this tag. It is only acquired later, in onResume.
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "RainbowChat:My Lock GroupChattingAc");

        // 去掉本Activity加载数据的动画
        setLoadDataOnCreate(false);

        // Registers the countdown observer for this gid before any send can change the checker.
        initProhibitSpeechChecker();
        // A manager left from an earlier initialisation is reused instead of being recreated.
        if (aitManager == null) {
            aitManager = new AitManager(this);
        }
        aitManager.setTextChangeListener(this);
    }

    @Override
    protected void initListeners() {

        // 聊天输入栏的“表情”按钮事件
        btnSendEmjio.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // Each input action runs the adapter's privacy check with index 1 first. That
                // check shows its own toast and returns false when the group forbids speaking.
                if (!listAdapter.isPrivacyMember(1)) {
                    return;
                }

                // The prohibit checker blocks sends while a mute is active. Otherwise the list
                // jumps to the end and the emoji panel toggles.
                if (!ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).isProhibit()) {
                    listAdapter.showLastItem();
                    toggleEmojiLayout();
                } else {
                    hintForProhibit();
                }
            }
        });

        // 聊天输入栏的“语音”按钮事件
        btnSendVoice.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                if (!listAdapter.isPrivacyMember(1)) {
                    return;
                }

                if (!ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).isProhibit()) {
                    // Recording needs the audio permission. The dialog is created lazily on first
                    // use and then reused for this group.
                    PermissionManager.requestPermission_RECORD_AUDIO(GroupChattingActivity.this, new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            listAdapter.showLastItem();

                            if (sendVoiceDialog == null) {
                                sendVoiceDialog = new SendVoiceDialog(GroupChattingActivity.this, gidFromIntent, "2");
                            }
                            sendVoiceDialog.show();
                        }
                    }, null);
                } else {
                    hintForProhibit();
                }
            }
        });

        // 发送文本消息
        btnSend.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!listAdapter.isPrivacyMember(1)) {
                    return;
                }

                if (!ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).isProhibit()) {
                    // The callback runs after the send has been queued. It clears the box and then
                    // tells the checker about this send so that flood limits can count it.
                    sendPlainTextMessage(new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            txtMsg.setText("");

                            // 发送后更新禁言检查信息
                            ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).updateForSend();
                        }
                    });

                } else {
                    hintForProhibit();
                }
            }
        });

        // 点击禁言按钮事件
        viewProhibit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hintForProhibit();
            }
        });

        // back按钮监听事件 
        btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Only the world channel gets a silence switch. A group wires the group-info button
        // instead.
        if (isWorldChat()) {
            // 【1】世界频道时使用静音开关
            btnSilence.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // 因为这里是"静音模式"，所以设置成false
                        PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, false
                                , "-1");
                        btnSilence.setBackgroundDrawable(GroupChattingActivity.this.getResources()
                                .getDrawable(R.drawable.multi_chatting_list_view_silence_on));
                        btnSilence.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已开启！", ToastType.OK);
                    } else {
                        // 因为这里是"非静音模式"，所以设置成true
                        PreferencesToolkits.setGroupMsgToneOpen(GroupChattingActivity.this, true
                                , "-1");
                        btnSilence.setBackgroundDrawable(GroupChattingActivity.this.getResources()
                                .getDrawable(R.drawable.multi_chatting_list_view_silence_off));
                        btnSilence.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        WidgetUtils.showToast(GroupChattingActivity.this, "世界频道静音模式已关闭！", ToastType.OK);
                    }
                }
            });
            // 设置默认的静音开关状态
            if (PreferencesToolkits.isGroupMsgToneOpen(this, "-1")) {
                btnSilence.setChecked(false);
            } else {
                btnSilence.setChecked(true);
            }
        } else {
            // 【2】群聊时显示群信息或群管理相关的菜单
            btnViewGroupInfo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Group info is queried only when a local user is known. Both the gid and the
                    // local uid go to the async task.
                    UserElementEntity localUserInfo = MyApplication.getInstance(GroupChattingActivity.this).getIMClientManager().getLocalUserInfo();
                    if (localUserInfo != null) {
                        QueryGroupInfo queryGroupInfoTask = new QueryGroupInfo(GroupChattingActivity.this);
                        queryGroupInfoTask.execute(gidFromIntent, localUserInfo.getUser_uid());
                    }
                }
            });
        }
        // 输入框
        txtMsg.setOnClickListener(new EditText.OnClickListener() {
            public void onClick(View v) {
                // 不管列表项是否已经滚动到最底部，都要显示最后一项
                listAdapter.showLastItem();

                // Opening the keyboard by tapping the box closes the plus panel so the two never
                // overlap.
                bbsMoreUIWrapper.hide();
            }
        });
        txtMsg.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Focus gained by any other path also closes the plus panel.
                    bbsMoreUIWrapper.hide();
                }
            }
        });
        txtMsg.addTextChangedListener(new TextWatcher() {
            // Carry the start and count of the last onTextChanged into afterTextChanged, which
            // needs them to replace emoticons only in the newly inserted range.
            private int count = 0;
            private int start = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                this.start = start;
                this.count = count;

                // Re-evaluated on every callback so that the send or plus button always matches
                // whether the box is empty.
                autoSwitchSendAndPlusBtn();

                if (aitManager != null) {
                    aitManager.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (aitManager != null) {
                    aitManager.beforeTextChanged(s, start, count, after);
                }

                autoSwitchSendAndPlusBtn();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Converts emoticon codes only within the range start..start+count reported by the
                // last onTextChanged.
                MoonUtil.replaceEmoticons(context, s, start, count);

                autoSwitchSendAndPlusBtn();
                // Cursor position before trimming. Deletion proceeds backwards from here.
                int editStart = txtMsg.getSelectionEnd();
                // 先去掉监听器，否则会出现栈溢出
                txtMsg.removeTextChangedListener(this);
                // 超出最大字数时从光标处往前删除多余的字符
                while (StringUtils.counterChars(s.toString()) > 270 &&
                        editStart > 0) {
                    // Removes one character before the cursor per pass while
                    // StringUtils.counterChars reports more than 270, stopping at offset 0. For
                    // example, a count of 272 with the cursor at 10 removes the characters at 9
                    // and 8 when each deletion lowers the count by one, and the cursor ends at 8.
                    s.delete(editStart - 1, editStart);
                    editStart--;
                }
                txtMsg.setSelection(editStart);
                // 恢复监听器
                txtMsg.addTextChangedListener(this);

                if (aitManager != null) {
                    // Passes the latest entity, which onResume may have refreshed, before the
                    // mention manager looks at the new text.
                    aitManager.setGroupEntity(mGroupEntity);
                    aitManager.afterTextChanged(s);
                }
            }
        });

        /**
         * 当触摸聊天信息列表时，自动隐藏输入法。
         */
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Down, move and up all hide the keyboard, the emoji picker and the plus panel.
                // Returning false lets the ListView still scroll and deliver clicks.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // 隐藏输入法哦
                        ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
                        //hide表情
                        if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                            emoticon_picker_view.setVisibility(View.GONE);
                        }

                        bbsMoreUIWrapper.hide();

                        break;
                }

                return false;
            }
        });

        initChatFunctionsLisnter();

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The menu opens only for an index the adapter accepts, at the last touch-down
                // point. Returning true consumes the long click in every case, so no plain click
                // follows it.
                if (listAdapter.checkIndexValid(i)) {
                    new MessageItemLongClickHelper(context
                            , listAdapter
                            , i
                            , gidFromIntent
                            , true
                    ).show(floatMenuShowPoint);
                }
                return true;
            }
        });
    }

    private void toggleEmojiLayout() {
        // The emoji panel and the plus panel are kept exclusive: opening emoji closes the plus
        // panel first.
        if (emoticon_picker_view.getVisibility() == View.GONE) {
            if (bbsMoreUIWrapper.isShowing()) {
                bbsMoreUIWrapper.hide();
            }
            showEmojiLayout();
        } else {
            if (emoticon_picker_view != null) {
                emoticon_picker_view.setVisibility(View.GONE);
            }
        }
    }

    private void showEmojiLayout() {
        // Focus is moved to the box before the picker shows, so selected emoji go into the message
        // text.
        txtMsg.requestFocus();
        emoticon_picker_view.setVisibility(View.VISIBLE);
        emoticon_picker_view.show(this);
    }

    /**
     * An existing list is kept. initToGroup later replaces it with the provider's list anyway.
     */
    private void initListViewAndAdapter() {
        // 聊天记录适配器
        if (chattingDatas == null) {
            chattingDatas = new ArrayListObservable<>();
        }

        // 新未读消息气泡
        unreadMessageBallonWrapper = new UnreadMessageBallonWrapper(this
                , R.id.multi_chatting_list_view_unreadBallonBtn) {
            @Override
            protected void fireOnClickBallon() {
                if (listAdapter != null) {
                    listAdapter.showLastItem();
                }
            }
        };

        // 初始化ListView与消息适配器
        listAdapter = new ChattingListAdapter(this, listView);

        listView.setAdapter(listAdapter);
    }

    private void initChatFunctionsUI() {
        // Action ids follow the case comments, from 1 (album) to 7 (business card). Every handled
        // case hides the panel after starting its action, and any other id does nothing.
        bbsMoreUIWrapper = new GroupChattingMoreUIWrapper(this, layoutbottomContent, isWorldChat()) {
            @Override
            protected void fireChatFunctionsAction(int action) {
                switch (action) {
                    // 相册选图
                    case 1:
                        menuWindowForSendPic.doChoosePhoto();

                        hide();

                        break;
                    // 拍照
                    case 2:
                        menuWindowForSendPic.doTakePhoto();

                        hide();
                        break;

                    // 发送文件
                    case 3:
                        SendFileHelper.openFileChooser(GroupChattingActivity.this);
                        hide();

                        break;

                    // 短视频
                    case 4:
                        // The recorder activity starts only after camera and audio permission are
                        // handled. Its result arrives under
                        // SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY.
                        PermissionManager.requestPermission_CAMERA_$_RECORD_AUDIO(GroupChattingActivity.this, new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                                GroupChattingActivity.this.startActivityForResult(IntentFactory.createShortVideoRecordActivityIntent(GroupChattingActivity.this), SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY);
                            }
                        }, null);

                        hide();

                        break;
                    // 红包
                    case 5:
                        // The red packet screen is started for a result. onActivityResult turns
                        // the returned id and description into a red packet message.
                        Intent intent = IntentFactory.createRedPacketIntent(GroupChattingActivity.this, 2, gidFromIntent);
                        GroupChattingActivity.this.startActivityForResult(intent, REQUEST_CODE_FOR_REDPACKET);

                        hide();

                        break;
                    // 位置
                    case 6:
                        // Requests location first and then background location. Both observers of
                        // the second request start the same picker, so refusing background access
                        // still opens it.
                        PermissionManager.requestPermission_LOCATION((Activity) GroupChattingActivity.this.context,
                                new Observer() {
                                    @Override
                                    public void update(Observable o, Object arg) {
                                        PermissionManager.requestPermission_build28_access_background((Activity) GroupChattingActivity.this.context,
                                                new Observer() { //允许 后台定位权限
                                                    @Override
                                                    public void update(Observable o, Object arg) {
                                                        GroupChattingActivity.this.startActivityForResult(IntentFactory.createLocationIntent(GroupChattingActivity.this.context, -1, -1, ""), REQUEST_CODE_FOR_LOCATION);
                                                    }
                                                },
                                                new Observer() { //拒绝 后台定位权限
                                                    @Override
                                                    public void update(Observable o, Object arg) {
                                                        GroupChattingActivity.this.startActivityForResult(IntentFactory.createLocationIntent(GroupChattingActivity.this.context, -1, -1, ""), REQUEST_CODE_FOR_LOCATION);
                                                    }
                                                });
                                    }
                                }, null);
                        hide();
                        break;

                    // 名片
                    case 7:
                        // Opens contact selection. The chosen contact returns under
                        // REQUEST_CODE_FOR_BUSINESSCARD.
                        ContactsSelectActivity.start(GroupChattingActivity.this.context, REQUEST_CODE_FOR_BUSINESSCARD, 1, null);
                        hide();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void initChatFunctionsLisnter() {
        // 聊天输入栏的“＋”按钮事件
        btnOpenPlusFunctions.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                // 隐藏输入法
                ToolKits.hideInputMethod(GroupChattingActivity.this, txtMsg);
                if (emoticon_picker_view.getVisibility() == View.VISIBLE) {
                    emoticon_picker_view.setVisibility(View.GONE);
                }
                if (!listAdapter.isPrivacyMember(1)) {
                    return;
                }

                // auto toggles the panel. The list then jumps to the end so the newest messages
                // stay in view above the panel.
                bbsMoreUIWrapper.auto();

                listAdapter.showLastItem();
            }
        });
    }


    private void initProhibitSpeechChecker() {
        ProhibitSpeechCheckerProvider.getInstance().getChecker(gidFromIntent).setProhibitObserver(
                new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // arg为 {类型, 剩余秒数}：0 开始禁言、1 解除禁言、2 倒计时
                        int[] tdata = (int[]) arg;
                        // Anything other than a two-element int array is ignored.
                        if (tdata != null && tdata.length == 2) {
                            int type = tdata[0];
                            int value = tdata[1];
                            // Type 0 shows the view with the fixed text 30. Type 1 hides it and
                            // toasts. Type 2 shows it if needed and displays value as the
                            // remaining seconds.
                            if (type == 0) {
                                viewProhibit.setVisibility(View.VISIBLE);
                                viewProhibit.setText(String.valueOf(30));

                            } else if (type == 1) {
                                viewProhibit.setVisibility(View.GONE);

                                WidgetUtils.showToast(GroupChattingActivity.this, "发言限制已经解除，请勿继续刷屏哦！", ToastType.OK);

                            } else if (type == 2) {
                                if (viewProhibit.getVisibility() != View.VISIBLE) {
                                    viewProhibit.setVisibility(View.VISIBLE);
                                }

                                viewProhibit.setText(String.valueOf(value));
                            }
                        }
                    }
                });
    }

    /**
     * Gets the list from the provider again to remove the observer. The removal only matches when
     * the provider returns the same instance that initToGroup subscribed to.
     */
    private void deInitToGroup(final String toGid) {
        chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider()
                .getMessages(this, toGid);

        if (chattingDatas != null && chattingDatasObserver != null) {
            chattingDatas.removeObserver(chattingDatasObserver);
        }
    }

    // 初始化群聊型相关UI控件
    private void initToGroup() {
        // Runs on every change to the shared list. It always redraws and then decides between
        // scrolling and counting an unread message.
        chattingDatasObserver = new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                listAdapter.notifyDataSetChanged();

                if (arg != null) {
                    // The argument is cast to UpdateDataToObserver, and its extra data to
                    // ChatMsgEntity.
                    ArrayListObservable.UpdateDataToObserver extraData = (ArrayListObservable.UpdateDataToObserver) arg;
                    // Outgoing messages always scroll to the end. Incoming ones scroll only if the
                    // last row is already visible. Otherwise an add bumps the balloon by one,
                    // while other update types change nothing.
                    if (extraData.getExtraData() != null && ((ChatMsgEntity) extraData.getExtraData()).isOutgoing()) {
                        // 如果是自已发出的新消息，不管列表项是否已经滚动到最底部，都要显示最后一项
                        if (listAdapter != null) {
                            listAdapter.showLastItem();
                        }
                    } else {
                        // -------------------------- 加未读标识处理 start
                        // 列表未滚动到末尾时不对其列表项做自动滚动，否则，
                        // 用户正在看以前旧的聊天记录呢，新消息的到来又让
                        // 其列表自动滚动到最下面是坑爹的体验
                        if (!listAdapter.isLastItemVisible()) {
                            // 仅当此次更新是新增数据时才加未读计数哦
                            if (extraData.getUpdateType() == ArrayListObservable.UpdateTypeToObserver.add) {
                                if (unreadMessageBallonWrapper != null) {
                                    unreadMessageBallonWrapper.addUnreadCount(1);
                                }
                            }
                        }
                        // 列表滚动到末尾时就自动滚动列表，否则加未读标识去提醒用户未读消息哦
                        else {
                            if (listAdapter != null) {
                                listAdapter.showLastItem();
                            }
                        }
                        // -------------------------- 加未读标识处理 end
                    }
                }
            }
        };

        // Swaps in the provider's list for this gid. Later sends and received messages land in
        // this same list, which is what drives the observer.
        chattingDatas = MyApplication.getInstance(this).getIMClientManager().getGroupsMessagesProvider()
                .getMessages(this, gidFromIntent);
        chattingDatas.addObserver(chattingDatasObserver);

        // The adapter gets the underlying data list. Row positions are validated against
        // getChattingDatas, which reads this same field.
        listAdapter.setListData(chattingDatas.getDataList());
        listAdapter.notifyDataSetChanged();

        listAdapter.showLastItem();
    }

    /**
     * Send and plus are mutually exclusive: a non-empty box shows send, and an empty one shows
     * plus.
     */
    private void autoSwitchSendAndPlusBtn() {
        if (txtMsg.getText().toString().length() > 0) {
            btnSend.setVisibility(View.VISIBLE);
            btnOpenPlusFunctions.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.GONE);
            btnOpenPlusFunctions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 通用方式的发每文本消息。
     *
     * @param fireAfterSendCommonProcessingDone 当发送消息经消息发送任务提交给线程池后进行调用（相当于通用特殊化处理即将完毕）
     * @see #sendPlainTextMessage(String, Observer)
     */
    protected void sendPlainTextMessage(Observer fireAfterSendCommonProcessingDone) {
        // Sends whatever is in the box right now. The caller's observer clears it afterwards.
        sendPlainTextMessage(txtMsg.getText().toString(), fireAfterSendCommonProcessingDone);
    }

    /**
     * 用指定的文本内容来发送消息。
     *
     * @see #sendPlainTextMessage(Observer)
     */
    public void sendPlainTextMessage(String text, Observer fireAfterSendCommonProcessingDone) {
        // Only queues the send. The observer fires when the common processing is done, not when
        // the server confirms.
        GMessageHelper.sendPlainTextMessageAsync(this, gidFromIntent, text, fireAfterSendCommonProcessingDone);
    }


    // 重写此方法是为了记录触摸点坐标数据
    // 改写toucheEvent方法，获取触屏位置 
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 捕获手指触摸按下动作  
        if (event.getAction() == MotionEvent.ACTION_DOWN) { // 记录坐标点用于计算SelectionItem的弹出坐标 
            // Raw coordinates are screen-absolute, which the long-click menu needs whatever view
            // is touched.
            floatMenuShowPoint.x = (int) event.getRawX();
            floatMenuShowPoint.y = (int) event.getRawY();
        }
        // Only records the point and then always passes the event on, so normal touch handling is
        // unchanged.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The mention manager sees every result first, and the branches below still run for it.
        if (aitManager != null) {
            aitManager.onActivityResult(requestCode, resultCode, data);
        }

        // 照片相关的返回处理
        if (requestCode == SendImageWrapper.REQUEST_CODE_CHOOSE_PHOTO
                || requestCode == SendImageWrapper.REQUEST_CODE_TAKE_PHOTO) {
            // Passes 0 as the extra argument. The wrapper handles both the album and camera codes.
            menuWindowForSendPic.onParantActivityResult(requestCode, resultCode, data, 0);
        }
        // 文件选择
        else if (requestCode == SendFileHelper.CHOOSE_FILE_RESULT_FROM_ACTIVITY) {
            if (data != null) {
                // Only the first selected path is sent. A null or empty list sends nothing and
                // logs nothing.
                ArrayList<String> paths = data.getStringArrayListExtra(
                        "paths");
                if (paths != null && paths.size() > 0) {
                    Log.i(TAG, "【文件选择】选中了发送的文件" + paths.get(0));
                    new SendFileProcessor(this, "2"
                            , gidFromIntent, paths.get(0))
                            .doSend();
                }
            } else {
                Log.w(TAG, "没有选中有效的文件路径，发送没有继续！");
            }
        }
        // 查看群聊信息
        else if (requestCode == REQUEST_CODE_FOR_VIEW_GROUP_INFO) {
            // Only result codes 901 and 902 close the chat after group info; any other result
            // leaves it open.
            if (resultCode == 901 || resultCode == 902) {
                finish();
            }
        }
        // 录制短视频
        else if (requestCode == SendShortVideoHelper.SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY) {
            if (data != null) {
                String videoPath = data.getStringExtra("path");
                // Missing extras fall back to a duration of 0 and reachedMaxRecordTime false.
                long videoDuration = data.getLongExtra("duration", 0);
                boolean reachedMaxRecordTime = data.getBooleanExtra("reachedMaxRecordTime", false);
                Log.i(TAG, "【短视频录制完成回调】录制完成(时长：" + videoDuration + "ms)，存放路径为：" + videoPath);
                new SendShortVideoProcessor(this, "2"
                        , gidFromIntent, videoPath, videoDuration, reachedMaxRecordTime)
                        .doSend();
            } else {
                Log.w(TAG, "无效的回调数据，发送短视频没有继续！");
            }
        } else if (requestCode == REQUEST_CODE_FOR_REDPACKET) {
            if (data != null) {
                String redPacketId = data.getStringExtra("redPacketId");
                String redPacketDescribe = data.getStringExtra("redPacketDescribe");
                // The returned id and description are wrapped in a RedPacketBean, serialised with
                // Gson and sent. The observer does nothing.
                RedPacketBean redPacketBean = new RedPacketBean();
                redPacketBean.setRedpack_id(redPacketId);
                redPacketBean.setDesc(redPacketDescribe);

                Gson gson = new Gson();
                String result = gson.toJson(redPacketBean);
                GMessageHelper.sendRedPacketMessageAsync(this, gidFromIntent
                        , result
                        , new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                            }
                        });
            }
        } else if (requestCode == REQUEST_CODE_FOR_LOCATION) {
            if (data != null) {
                String address = data.getStringExtra("address");
                // Missing coordinates default to -1 and are sent as such inside the
                // Gson-serialised LocationBean.
                double latitude = data.getDoubleExtra("latitude", -1D);
                double longitude = data.getDoubleExtra("longitude", -1D);
                LocationBean locationBean = new LocationBean();
                locationBean.setAddress(address);
                locationBean.setLatitude(latitude);
                locationBean.setLongitude(longitude);
                Gson gson = new Gson();
                GMessageHelper.sendLocationMessageAsync(this, gidFromIntent
                        , gson.toJson(locationBean)
                        , new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {
                            }
                        });
            }
        } else if (requestCode == REQUEST_CODE_FOR_BUSINESSCARD) {
            if (data != null) {
                String nickname = data.getStringExtra("nickname");
                String user_uid = data.getStringExtra("user_uid");
                String userAvatarFileName = data.getStringExtra("userAvatarFileName");

                Gson gson = new Gson();
                // RestHashMap.n().p(...) builds a map with three keys, which Gson serialises as
                // the card's JSON payload.
                String result = gson.toJson(RestHashMap.n()
                        .p("nickname", nickname)
                        .p("user_uid", user_uid)
                        .p("userAvatarFileName", userAvatarFileName));

                GMessageHelper.sendBusinessCardMessage(this, gidFromIntent
                        , result
                        , new Observer() {
                            @Override
                            public void update(Observable o, Object arg) {

                            }
                        });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    // ---------------------------------------------------------------------------- start
    // 内部私有类
    private class ChattingListAdapter extends ChatListAdapter {
        public ChattingListAdapter(Activity context, ListView listView) {
            // The list view is passed on, with null and false as the remaining base arguments.
            super(context, listView, null, false);
        }

        @Override
        public int getItemViewType(int position) {
            // Positions outside the data list get view type -1 instead of reaching the base class.
            if (positionValid(position)) {
                return super.getItemViewType(position);
            } else {
                return -1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Invalid positions return null instead of calling the base getView.
            if (positionValid(position)) {
                return super.getView(position, convertView, parent);
            } else {
                return null;
            }
        }

        private boolean positionValid(int position) {
            // Valid means 0 through size-1 of the current chattingDatas. A null list makes every
            // position invalid.
            if (getChattingDatas() != null && position >= 0 && position <= getChattingDatas().getDataList().size() - 1) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * 设置对方用户名或者自已的昵称可见的方法。
         *
         * @param msgType      ChatMsgEntity中setMsgType(int)中的值
         * @param viewFromName 数据显示从控件对象
         */
        protected void setupUserNickNameVisible(int msgType, TextView viewFromName) {
            // 判断是否是群聊天类型，因为群聊天内容项的布局多一个“发送人昵称”元素而已
            boolean isGroupChattingMsgType = msgType == 2
                    || msgType == 5
                    || msgType == 7
                    || msgType == 13
                    || msgType == 18
                    || msgType == 20
                    || msgType == 22
                    || msgType == 24
                    || msgType == 25;
            // Only the listed msgType values show the sender nickname row. This set includes 25
            // but not 16, while the avatar set in setupHeadIconForGetView includes 16 but not 25,
            // so each list is edited separately.
            viewFromName.setVisibility(isGroupChattingMsgType ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void sendImageOrVoiceMessageAsyncImpl(int type, String to_user_uid, String previewFilePath) {
            // Type 4 goes to the image sender and type 6 to the voice sender. Any other type sends
            // nothing.
            if (type == 4) {
                GMessageHelper.sendImageMessageAsync((Activity) context, gidFromIntent, to_user_uid, previewFilePath, null);
            } else if (type == 6) {
                GMessageHelper.sendVoiceMessageAsync((Activity) context, gidFromIntent, to_user_uid, previewFilePath, null);
            }

        }

        @Override
        protected ArrayListObservable<ChatMsgEntity> getChattingDatas() {
            // Returns the activity's field rather than a copy held by the adapter, so replacing
            // chattingDatas in initToGroup is seen at once.
            return chattingDatas;
        }

        @Override
        protected Bitmap getLocalAvatarBitmap() {
            return avatarGetWrapper.getLocalAvatarBitmap();
        }

        @Override
        protected void setupHeadIconForGetView(final ChatMsgEntity entity, ImageView viewFromHeadIcon) {
            // The base class sets the icon first. For the listed group message types it is then
            // replaced with the sender's downloaded avatar.
            super.setupHeadIconForGetView(entity, viewFromHeadIcon);

            int msgType = entity.getMsgType();
            final boolean isGroupChattingMsgType = msgType == 2
                    || msgType == 5
                    || msgType == 7
                    || msgType == 13
                    || msgType == 16
                    || msgType == 18
                    || msgType == 20
                    || msgType == 22
                    || msgType == 24;
            if (isGroupChattingMsgType) {
                // A cached file name, if any, lets the loader skip the download.
                String previewFileName = entity.getUserAvatarFileNameForBBSCome();

                // When the loader reports a newly downloaded file name, it is stored on the entity
                // so later redraws reuse it.
                Observer observer = new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        String fileNameNewDownloaded = (String) arg;
                        // 本条消息中的用户头像文件名缓存起来，后续直接使用，避免重复从服务端下载哦
                        if (fileNameNewDownloaded != null) {
                            entity.setUserAvatarFileNameForBBSCome(fileNameNewDownloaded);
                        }
                    }
                };

                // Requests a 140 by 140 bitmap from the sender's avatar URL. The call returns a
                // bitmap at once when one is available, otherwise null, and the callback later
                // sets the image and redraws the list.
                Bitmap bitmap = asyncLoader.loadBitmap(viewFromHeadIcon
                        , AvatarHelper.getUserAvatarDownloadURL(context, entity.getUidForBBSCome())
                        , previewFileName
                        , new AsyncBitmapLoader.ImageCallBack() {
                            @Override
                            public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                                notifyDataSetChanged();
                            }
                        }, observer, 140, 140, false);

                // A null result clears the icon so that a recycled row does not keep another
                // sender's avatar while loading.
                if (bitmap == null)
                    viewFromHeadIcon.setImageDrawable(null);
                else
                    viewFromHeadIcon.setImageBitmap(bitmap);
            }
        }

        @Override
        protected boolean isPrivacyMember(int index) {
            // 世界频道等没有群信息时不做限制
            if (mGroupEntity == null) {
                return true;
            }
            // Each character of the privacy string is a flag. Index 0 fails when the first
            // character is "0". Index 1 passes for the group owner and otherwise fails with a
            // toast when the second character is "1". For example, with "01" a non-owner gets
            // false for both indexes.
            String prStr = mGroupEntity.getG_privacy();//数据库中对应的：1.是否禁止私聊,2.是否禁止群聊
            if (index == 0) {
                if (prStr.substring(0, 1).equals("0")) {
                    return false;
                }
            } else if (index == 1) {
                if (GroupsProvider.isGroupOwner(mGroupEntity.getG_owner_user_uid())) {
                    return true;
                }
                if (prStr.length() > 1 && prStr.substring(1, 2).equals("1")) {
                    WidgetUtils.showToast(context, "本群禁止发言", ToastType.INFO);
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onScrollToBottom() {
            // Reaching the bottom clears the unread balloon count.
            if (unreadMessageBallonWrapper != null) {
                unreadMessageBallonWrapper.resetUnreadCount();
            }
        }

        @Override
        protected void reSendImpl(ChatMsgEntity entity) {
            // Resends through the group helper with this screen's gid.
            GReSendHelper.reSend((Activity) context, entity, gidFromIntent);
        }
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // No server query happens here. initViews turns loading off with
        // setLoadDataOnCreate(false).
        return null;
    }

    @Override
    protected void refreshToView(Object dataFromServer) {

    }

    private boolean isWorldChat() {
        // The world-channel decision rests only on the gid from the intent.
        return GroupEntity.isWorldChat(gidFromIntent);
    }

    private void refreshTitle() {
        // A null name leaves the title set by the layout.
        if (gnameFromIntent != null) {
            viewTitle.setText(gnameFromIntent);
        }
    }

    private void hintForProhibit() {
        // Shared by the input buttons and the countdown view whenever the prohibit checker blocks
        // sending.
        WidgetUtils.showToast(this, $$(R.string.bbs_send_message_prohibit_hint)
                , ToastType.INFO);
    }

    @Override
    public void onTextAdd(String text, int offset, int length) {
        autoSwitchSendAndPlusBtn();
        // Inserts the mention text at the given offset. The keyboard is shown 100 ms later through
        // the main thread handler rather than immediately.
        txtMsg.getEditableText().insert(offset, text);
        MyApplication.getInstance2().getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ToolKits.showInputMethod(GroupChattingActivity.this, txtMsg);
            }
        }, 100);
    }

    @Override
    public void onTextDelete(int offset, int length) {
        autoSwitchSendAndPlusBtn();
        Editable s = txtMsg.getEditableText();
        // Removes the span starting at offset that the mention manager reports as deleted, after
        // the buttons have been updated.
        s.replace(offset, offset + length - 1, "");
    }

    ///////////////
    @Override
    public void onEmojiSelected(String key) {
        Editable mEditable = txtMsg.getText();
        // "/DEL" is sent as a delete key event, so the deletion goes through the same editing path
        // as the hardware key, text watcher included.
        if (key.equals("/DEL")) {
            txtMsg.dispatchKeyEvent(new KeyEvent(
                    KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {
            int start = txtMsg.getSelectionStart();
            int end = txtMsg.getSelectionEnd();
            // A negative selection start is clamped to 0 before the emoji key replaces the
            // selected range.
            start = (start < 0 ? 0 : start);
            end = (start < 0 ? 0 : end);
            mEditable.replace(start, end, key);
        }
    }

    @Override
    public void onStickerSelected(String categoryName, String stickerName) {

        // A sticker is sent at once as JSON with type, name and category keys. The message box is
        // left untouched and no callback is given.
        String result = new Gson().toJson(RestHashMap.n()
                .p("type", "expression")
                .p("name", stickerName)
                .p("category", categoryName));

        GMessageHelper.sendExpressionMessageAsync((Activity) context, gidFromIntent
                , result
                , null);
    }
}
