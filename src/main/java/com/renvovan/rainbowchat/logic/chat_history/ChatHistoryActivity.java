/*
 * Lets the user search the stored history of one single or group chat and shows the matches in a
 * list. The intent decides the chat kind, and every later branch follows `flag`. Typing, the
 * option buttons and a date picked on another screen all set `msgType` and end in `findHistory` or
 * an in-memory filter. `findHistory` reads the whole history from the local database, trims it by
 * day or by link, and copies the result into `commonBackupData`. Later keystrokes filter that
 * copy, and clearing the text shows it again.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.android.widget.AsyncBitmapLoader;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.tools.DESEncryptUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.FileMeta;
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapperJustLocal;
import com.renvovan.rainbowchat.logic.chat_friend.utils.WrapContentLinearLayoutManager;
import com.renvovan.rainbowchat.logic.more.avatar.AvatarHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatHistoryActivity extends DataLoadableActivity {
    private static final String TAG = "ChatHistoryActivity";
    private TextView mOption;
    private EditText mEditMsg;
    private TextView mCancel;
    private ImageView mClear;
    private TextView mNoResults;
    private TextView mDate;
    private TextView mBtnFile;
    private TextView mTransaction;
    private TextView mImageAndVideo;
    private TextView mLink;
    private SuperRecyclerView recycleview;
    private RelativeLayout mCommonTitlebar;
    private RelativeLayout mOptions;
    private ChatHistoryRecyclerViewAdapter mAdapter;
    private LinearLayoutManager layoutManager;
    private GroupEntity groupInfoForInit = null;
    private UserElementEntity friendInfoForInit = null;
    private AvatarGetWrapperJustLocal groupAvatarGetWrapper = null;
    private AvatarGetWrapper singleAvatarGetWrapper = null;
    /**
     * Search mode read by every path: 0 means no option is chosen, 1 is set by the file button, 4
     * by the link button and 5 after a date is picked. `setOptionClick`, `setSelectedData` and
     * `setContent` also handle 3.
     */
    private int msgType = 0; // 查询语句条件
    /**
     * Replaced by each database query. `restoreRecyclerview` refills it in place and then notifies
     * `mAdapter`, which was constructed with it in `setRecyclerView`.
     */
    private ArrayList<ChatMsgEntity> chatHistoryData = null;// 聊天历史数据
    /**
     * Reused list of the messages in which `judgeString` finds a URL. It becomes `chatHistoryData`
     * in link mode when it is not empty.
     */
    private ArrayList<ChatMsgEntity> linkData;
    /**
     * Result of the last option or date query. In-memory text filtering reads it, and clearing the
     * search text shows it again.
     */
    private ArrayList<ChatMsgEntity> commonBackupData = null;// 聊天历史数据备份
    /**
     * Passed to `setNoResult` so `setContent` names the option instead of the typed text.
     */
    private int QUERY_ACCORDING_TO_TYPE = 1; // 根据查询语句条件，取得满足条件的全部数据
    private int QUERY_ACCORDING_TO_EDIT = 2; // 根据输入框输入的内容筛选数据
    /**
     * Reused output of `setSelectedData`. It is kept apart from `chatHistoryData` because
     * `restoreRecyclerview` clears that list before copying.
     */
    private ArrayList<ChatMsgEntity> selectedData = null;
    private int SINGLE_CHAT = 0;
    private int GROUP_CHAT = 1;
    /**
     * Stays -1 until `initDataFromIntent` runs. With any value other than `SINGLE_CHAT` or
     * `GROUP_CHAT`, no chat entity is loaded and no query runs.
     */
    private int flag = -1;
    private ImageButton btnBackToOptions = null;
    private int REQUEST_CODE_FOR_DATE = 1; // 按日期查找：选日期界面
    /**
     * Compared with `ChatHistoryDateActivity.dayOf` for each message when `msgType` is 5.
     */
    private String day = null; // 按日期查找时所选的日期

    @Override
    protected void initDataFromIntent() {
        // Only the first element of the parsed list is used, and it is cast to the entity type for
        // the chosen chat kind.
        flag = IntentFactory.parseOriginIntent(this.getIntent());
        Log.d(TAG, "initDataFromIntent==flag=:" + flag);
        if (flag == SINGLE_CHAT)
            friendInfoForInit = (UserElementEntity) IntentFactory.parseFriendInfoIntent(this.getIntent()).get(0);
        else if (flag == GROUP_CHAT)
            groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(this.getIntent()).get(0);
    }

    @Override
    protected DataFromServer queryData(String... tag) {
        // No result is produced here; history is read directly in `findHistory`.
        return null;
    }

    @Override
    protected void refreshToView(Object results) {
    }

    @Override
    protected void initViews() {
        // Uses `flag` and `friendInfoForInit`, so it needs `initDataFromIntent` to have run first.
        setContentView(R.layout.chatting_history);
        mCommonTitlebar = findViewById(R.id.common_titlebar);
        btnBackToOptions = findViewById(R.id.back);

        mOption = findViewById(R.id.option);
        mEditMsg = findViewById(R.id.search);
        mCancel = findViewById(R.id.cancel);
        mClear = findViewById(R.id.clear);
        mOptions = findViewById(R.id.options);
        mBtnFile = findViewById(R.id.file);
        mImageAndVideo = findViewById(R.id.image_and_video);
        mLink = findViewById(R.id.link);
        mDate = findViewById(R.id.date);
        mNoResults = findViewById(R.id.no_results_found);
        initRecycleviewAndAdapter();

        if (flag == SINGLE_CHAT) {
            // A single chat needs both the local and the friend avatar. A group chat only loads
            // the local one here, and senders' avatars are fetched per row by the adapter.
            singleAvatarGetWrapper = new com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapper(this, friendInfoForInit.getUser_uid());
            singleAvatarGetWrapper.refreshAvatar(true);
        } else if (flag == GROUP_CHAT) {
            groupAvatarGetWrapper = new com.renvovan.rainbowchat.logic.chat_friend.utils.AvatarGetWrapperJustLocal(this);
            groupAvatarGetWrapper.refreshAvatar(true);
        }
    }
    private void initRecycleviewAndAdapter() {
        recycleview = findViewById(R.id.recycleview);
        // Created here but only attached to the list in `setRecyclerView`, once there is data.
        layoutManager = new WrapContentLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //不需要上拉加载更多
        recycleview.setRefreshEnabled(false);
    }

    @Override
    protected void initListeners() {
        mEditMsg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "afterTextChanged==s:" + s);
                String searchText = s.toString();
                // Empty text, from deleting or from `mClear`, leaves the filter. Any other text
                // filters again on each change.
                if (searchText.length() == 0) {
                    restoreUI();
                } else {
                    restoreData(searchText);
                }
            }
        });

        mClear.setOnClickListener(v -> {
            // Setting empty text fires `afterTextChanged`, which then runs `restoreUI`.
            mEditMsg.setText("");
        });
        mCancel.setOnClickListener(v -> {
            // A visible option label means a file, link or date mode is active, so cancel leaves
            // that mode; otherwise it closes the screen.
            if (mOption.getVisibility() == View.VISIBLE) {
                restoreOptionsUI();
            } else {
                finish();
            }
        });
        mDate.setOnClickListener(v -> {
            Intent intent = new Intent(ChatHistoryActivity.this, ChatHistoryDateActivity.class);
            intent.putExtra("flag", flag);
            if (flag == SINGLE_CHAT) {
                intent.putExtra("__friendInfo__", friendInfoForInit);
            } else if (flag == GROUP_CHAT) {
                intent.putExtra("__groupInfo__", groupInfoForInit);
            }
            // The chosen day comes back in `onActivityResult`.
            startActivityForResult(intent, REQUEST_CODE_FOR_DATE);
        });
        mBtnFile.setOnClickListener(v -> {
            msgType = 1;
            setOptionClick(msgType);
        });
        mImageAndVideo.setOnClickListener(v -> {
            Intent intent = new Intent(ChatHistoryActivity.this, ChatHistoryImage_VideoActivity.class);
            intent.putExtra("flag", flag);
            if (flag == SINGLE_CHAT) {
                intent.putExtra("__friendInfo__", friendInfoForInit);
            } else if (flag == GROUP_CHAT) {
                intent.putExtra("__groupInfo__", groupInfoForInit);
            }
            // Opens a separate screen; `msgType` and the current list are left unchanged.
            startActivity(intent);
        });
        mLink.setOnClickListener(v -> {
            msgType = 4;
            setOptionClick(msgType);
        });

        btnBackToOptions.setOnClickListener(v -> restoreOptionsUI());
    }

    //筛选数据
    private void restoreData(String searchText) {
        // In mode 0 each keystroke runs the full database query again. In any other mode only
        // `commonBackupData` is filtered in memory.
        mClear.setVisibility(View.VISIBLE);
        if (msgType == 0)
            findHistory(searchText);
        else setSelectedData(searchText);
    }

    //还原Ui
    private void restoreUI() {
        mClear.setVisibility(View.GONE);
        mNoResults.setVisibility(View.GONE);
        // In an option mode the unfiltered option results come back; otherwise the option panel is
        // shown again.
        if (msgType != 0) {
            restoreRecyclerview(commonBackupData);
        } else {
            restoreOptionsUI();
        }
    }

    //还原数据
    private void restoreRecyclerview(ArrayList<ChatMsgEntity> newData) {
        Log.d(TAG, "restoreRecyclerview==newData.size():" + newData.size());
        // An empty list changes nothing, so whatever is on screen stays.
        if (newData.size() != 0) {
            recycleview.setVisibility(View.VISIBLE);
            mNoResults.setVisibility(View.GONE);
            // `newData` must not be `chatHistoryData` itself, since clearing first would empty it
            // too. Callers pass `commonBackupData` or `selectedData`.
            chatHistoryData.clear();
            chatHistoryData.addAll(newData);
            mAdapter.setTimeSelectionMap(newData);
            mAdapter.notifyDataSetChanged();
        }
    }

    private void restoreOptionsUI() {
        if (mOption.getVisibility() == View.VISIBLE) {
            // `msgType` and the label are reset before `setText`. Otherwise the watcher's nested
            // call into `restoreUI` would re-enter this method while it still looked active; this
            // way that call takes the else branch.
            msgType = 0;
            mOption.setVisibility(View.GONE);
            mEditMsg.setText("");
            mEditMsg.setHint(R.string.search);
            mClear.setVisibility(View.GONE);
            mOptions.setVisibility(View.VISIBLE);
            recycleview.setVisibility(View.GONE);
            mNoResults.setVisibility(View.GONE);
        } else {
            mClear.setVisibility(View.GONE);
            mOptions.setVisibility(View.VISIBLE);
            recycleview.setVisibility(View.GONE);
        }
    }

    private void setOptionClick(int msgType) {
        // A mode outside 1, 3 and 4 leaves -1. For example, mode 4 sets the hint label to
        // `R.string.link`.
        int stringRes = -1;
        switch (msgType) {
            case 1:
                stringRes = R.string.general_bigfile_desc;
                break;
            case 3:
                stringRes = R.string.transaction;
                break;
            case 4:
                stringRes = R.string.link;
                break;
        }
        mEditMsg.setHint("");
        mOption.setVisibility(View.VISIBLE);
        mOption.setText(stringRes);
        // An empty search text loads every message of the chosen kind.
        findHistory("");
    }

    //根据编辑内容筛选数据
    private void setSelectedData(String searchText) {
        if (selectedData == null) selectedData = new ArrayList<>();
        else selectedData.clear();
        // Example: in mode 1 with the text "rep", a file named "Report.pdf" matches, because its
        // lowercased name without the extension is "report".
        for (ChatMsgEntity entity : commonBackupData) {
            switch (msgType) {
                case 1:
                    setSelectedFileData(searchText, entity);
                    break;
                case 3:
                    setSelectedTransaction(searchText, entity);
                    break;
                case 4:
                // Date mode uses the same plain case-insensitive substring match on the raw
                // message text as link mode.
                case 5:
                    setSelectedLinkData(searchText, entity);
                    break;
            }
        }
        Log.d(TAG, "selectedData.size():" + selectedData.size());
        if (selectedData.size() > 0) {
            restoreRecyclerview(selectedData);
        } else {
            // No match shows the typed text in the no-results message.
            setNoResult(searchText, QUERY_ACCORDING_TO_EDIT);
        }
    }

    private void setSelectedTransaction(String searchText, ChatMsgEntity entity) {
        // The message text is parsed as JSON, and the match is a case-insensitive substring search
        // of its description.
        RedPacketBean redPacketBean = new Gson().fromJson(entity.getText(), RedPacketBean.class);
        if (redPacketBean.getDesc().toLowerCase().contains(searchText.toLowerCase())) selectedData.add(entity);
    }

    private void setSelectedLinkData(String searchText, ChatMsgEntity entity) {
        String lowerText = entity.getText().toLowerCase();
        String lowerEditMsg = searchText.toLowerCase();
        Log.d(TAG, "setSelectedLinkData:" + lowerText + "," + lowerEditMsg);
        if (lowerText.contains(lowerEditMsg)) selectedData.add(entity);
    }

    private void setSelectedFileData(String searchText, ChatMsgEntity entity) {
        String text = entity.getText();
        FileMeta fileMeta = null;
        try {
            // The text is first read as plain JSON. If that fails, it is decoded with the cached
            // key and parsed again, falling back to the raw text when decoding yields nothing. A
            // second failure leaves `fileMeta` null, so the message is skipped.
            fileMeta = FileMeta.fromJSON(text);
        } catch (JsonSyntaxException e) {
            String des = DESEncryptUtil.decode(BaseLibCache.getEncryp(), text);
            try {
                fileMeta = FileMeta.fromJSON(!TextUtils.isEmpty(des) ? des : text);
            } catch (JsonSyntaxException ex) {
            }
        }
        if (fileMeta != null) {
            String fileName = fileMeta.getFileName();
            String lowerFileName = null;
            if (fileName != null) {
                int lastIndex = fileName.lastIndexOf(".");
                Log.d(TAG, "fileName:" + fileName + ",length:" + fileName.length() + ",lastIndex:" + lastIndex);
                // The part after the last dot is dropped: "Report.final.pdf" becomes
                // "report.final", and a name with no dot is kept whole.
                lowerFileName = lastIndex == -1 ? fileName.toLowerCase() : fileName.toLowerCase().substring(0, (lastIndex));
            }
            String lowerEditMsg = searchText.toLowerCase();
            Log.d(TAG, "lowerFileName:" + lowerFileName + ",lowerEditMsg:" + lowerEditMsg);
            if (lowerFileName != null && lowerFileName.contains(lowerEditMsg)) selectedData.add(entity);
        }
    }

    //查询记录
    private void findHistory(String searchText) {
        // Publishes the current mode and text through `ToolKits` before querying; `onDestroy` sets
        // it back to null.
        ToolKits.setFindHistory(new FindHistory(true, msgType, searchText));
        // Any other `flag` leaves `chatHistoryData` as it was.
        if (flag == SINGLE_CHAT) {
            querySingleChatData();
        } else if (flag == GROUP_CHAT) {
            queryGroupChatData();
        }
        // 按日期查找时只留下所选那一天的消息
        if (msgType == 5) {
            // Removal goes through the iterator, which allows deleting while walking the list.
            for (Iterator<ChatMsgEntity> it = chatHistoryData.iterator(); it.hasNext(); )
                if (!day.equals(ChatHistoryDateActivity.dayOf(it.next()))) it.remove();
        }
        handleData(searchText);
    }

    //查所有单人聊天历史记录
    private void querySingleChatData() {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // Without a logged-in user nothing is read, and `chatHistoryData` keeps its previous
        // value.
        if (localUserInfo == null) {
            return;
        }
        com.renvovan.rainbowchat.sqlite.ChatHistoryTable cht = null;
        try {
            cht = com.renvovan.rainbowchat.sqlite.ChatHistoryTable.getInstance(context);
            // The table is opened before the query and closed in `finally`. Query errors are only
            // logged, and close errors are ignored.
            cht.open();
            chatHistoryData = cht.findHistory(localUserInfo.getUser_uid(), friendInfoForInit.getUser_uid());
        } catch (Exception eee) {
            android.util.Log.w(TAG, eee);
        } finally {
            if (cht != null) {
                try {
                    cht.close();
                } catch (Exception eeeee) {
                }
            }
        }
    }

    //查群组聊天历史记录
    private void queryGroupChatData() {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        if (localUserInfo == null) {
            return;
        }
        com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable ght = null;
        try {
            ght = com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable.getInstance(context);
            // Same open, query and close pattern as the single chat query, keyed by the group id
            // instead of the friend's uid.
            ght.open();
            chatHistoryData = ght.findHistory(localUserInfo.getUser_uid(), groupInfoForInit.getG_id());
        } catch (Exception eee) {
            android.util.Log.w(TAG, eee);
        } finally {
            if (ght != null) {
                try {
                    ght.close();
                } catch (Exception eeeee) {
                }
            }
        }
    }

    //取得根据查询语句条件，取得满足条件的全部数据
    private void handleData(String searchText) {
        //查询结果大小
        int resultSize = chatHistoryData.size();
        // Reset first, so every no-result path leaves an empty backup and later filtering finds
        // nothing.
        commonBackupData = new ArrayList<>();
        Log.d(TAG, "handleData=1=chatHistoryData.size():" + chatHistoryData.size());
        if (resultSize == 0) {
            setNoResult(searchText, QUERY_ACCORDING_TO_TYPE);
        } else {
            // Link mode keeps only messages in which `judgeString` finds a URL. With none, the
            // no-result message is shown and the backup stays empty.
            if (msgType == 4) {
                setLinkData(searchText);
                if (linkData.size() > 0) chatHistoryData = linkData;
                else {
                    setNoResult(searchText, QUERY_ACCORDING_TO_TYPE);
                    return;
                }
            }
            commonBackupData = new ArrayList<>();
            commonBackupData.addAll(chatHistoryData);
            Log.d(TAG, "handleData=2=commonBackupData.size():" + commonBackupData.size());
            setRecyclerView();
        }
    }

    private void setLinkData(String searchText) {
        // Created once and cleared on each call, so it holds only the last query's links.
        if (linkData == null)
            linkData = new ArrayList<>();
        linkData.clear();
        for (ChatMsgEntity entity : chatHistoryData) {
            String[] url = judgeString(entity.getText());
            if (url != null) {
                Log.d(TAG, "setLinkData-url:" + entity.getText());
                linkData.add(entity);
            }
        }
        Log.d(TAG, "linkData.size():" + linkData.size());
    }

    //没有结果
    private void setNoResult(String searchText, int flag) {
        mOptions.setVisibility(View.GONE);
        recycleview.setVisibility(View.GONE);
        mNoResults.setVisibility(View.VISIBLE);
        // The label is wrapped in a green font tag and put into the no-results string, then parsed
        // as HTML.
        String strFilterFormat = String.format(getResources().getString(R.string.no_results_found), "<font color = '#42c958'>" + setContent(searchText, flag) + "</font>");
        // From API 24 the `fromHtml` overload with a mode flag is used; older versions use the
        // single-argument form.
        Spanned result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(strFilterFormat, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(strFilterFormat);
        mNoResults.setText(result);
    }

    private String setContent(String searchText, int flag) {
        // The `flag` parameter hides the field of the same name. For type queries the label is the
        // option name, with mode 0 keeping the typed text and mode 5 or any unlisted mode giving
        // null. For edit queries the typed text is returned unchanged.
        if (flag == QUERY_ACCORDING_TO_TYPE) {
            switch (msgType) {
                case 0:
                    break;
                case 1:
                    searchText = getResources().getString(R.string.general_bigfile_desc);
                    break;
                case 3:
                    searchText = getResources().getString(R.string.transaction);
                    break;
                case 4:
                    searchText = getResources().getString(R.string.link);
                    break;
                default:
                    searchText = null;
                    break;
            }
        }
        return searchText;
    }

    private void setRecyclerView() {
        mOptions.setVisibility(View.GONE);
        mNoResults.setVisibility(View.GONE);
        recycleview.setVisibility(View.VISIBLE);
        recycleview.setLayoutManager(layoutManager);
        // A new adapter is built over the current `chatHistoryData` on every query, and its click
        // listener is attached again.
        mAdapter = new ChatHistoryRecyclerViewAdapter(this, chatHistoryData);
        recycleview.setAdapter(mAdapter);
        setRecyclerViewClickListener();
    }

    private void setRecyclerViewClickListener() {
        mAdapter.setOnItemChildClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseRecycleAdapter adapter, View view, int position) {
                // `position` indexes `chatHistoryData`, which is the list the adapter was built
                // with.
                ChatMsgEntity chatMsgEntity = chatHistoryData.get(position);
                int id = view.getId();
                if (id == R.id.tv_chatcontent_main_layout) {
                    int msgType = chatMsgEntity.getMsgType();
                    switch (msgType) {
                        // Only message types 12 and 13 react to a tap on the content, by handing
                        // the message to the adapter's file handler.
                        case 12:
                        case 13:
                            mAdapter.onClictFile(chatMsgEntity);
                            break;
                    }
                }
            }
        });
    }

    //对聊天消息里URL地址处理
    public static String[] judgeString(String msg) {
        // The pattern is compiled on each call, and only the first match is kept.
        String judgeurl = "(((https|http)?://)?([a-z0-9]+[.])|(www.))" + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";//设置正则表达式
        Pattern pat = Pattern.compile(judgeurl);
        Matcher mat = pat.matcher(msg);
        // Sized at one slot per five characters but never fewer than two. For example, a
        // 7-character message gets 2 slots, so index 1 always fits.
        String totalurl[] = new String[Math.max(msg.length() / 5, 2)];//缓存http地址
        int i = 0;//总数
        if (mat.find()) {//判断是否有地址产生
            // The pre-increment stores the match at index 1 and leaves index 0 null. Callers here
            // only check whether the result is null.
            totalurl[++i] = mat.group();//执行一次正则对比后，把url保存在总数组当中去了
            Log.d(TAG, "count:" + i + "," + mat.group());
            return totalurl;
        }
        return null;
    }


    /**
     * Supplies avatars to the shared history adapter, choosing the wrapper that `flag` selected in
     * `initViews`.
     */
    private class ChatHistoryRecyclerViewAdapter extends ChatHistoryAdapter {

        public ChatHistoryRecyclerViewAdapter(Context context, List<ChatMsgEntity> list) {
            super(context, list, null);
        }

        @Override
        protected Bitmap getLocalAvatarBitmap() {
            // Any other `flag` yields no bitmap.
            if (flag == SINGLE_CHAT)
                return singleAvatarGetWrapper.getLocalAvatarBitmap();
            else if (flag == GROUP_CHAT)
                return groupAvatarGetWrapper.getLocalAvatarBitmap();
            return null;
        }

        @Override
        protected Bitmap getFriendAvatarBitmap() {
            if (flag == SINGLE_CHAT)
                return singleAvatarGetWrapper.getFriendAvatarBitmap();
            return null;
        }

        @Override
        protected void setupHeadIconForGetView(final ChatMsgEntity entity, final ImageView icon) {
            super.setupHeadIconForGetView(entity, icon);

            // In group chats, rows of the listed message types get the sender's avatar loaded
            // individually.
            if (flag == GROUP_CHAT) {
                int contentType = entity.getMsgType();
                if (contentType == 2 || contentType == 5 || contentType == 7
                        || contentType == 13 || contentType == 16 || contentType == 18
                        || contentType == 20 || contentType == 22 || contentType == 24) {

                    // Starts from the avatar file name stored on the message and replaces it with
                    // the `ToolKits` icon-map entry whose key equals the sender's uid, if one
                    // exists.
                    String fileName = entity.getUserAvatarFileNameForBBSCome();
                    HashMap<String, String> iconMap = ToolKits.getIconMap();
                    for (String key : iconMap.keySet()) {
                        if (key.equals(entity.getUidForBBSCome())) {
                            fileName = iconMap.get(key);
                            break;
                        }
                    }

                    // 创建并准备用于接收下载后通知的观察者
                    Observer observer = new Observer() {
                        // Receives the avatar file name once it is downloaded and stores it on the
                        // message, so later binds use it.
                        public void update(Observable o, Object arg) {
                            final String fileName = (String) arg;
                            if (fileName != null)
                                entity.setUserAvatarFileNameForBBSCome(fileName);
                        }
                    };

                    // 开始加载头像
                    Bitmap bitmap = asyncLoader.loadBitmap(
                            icon, AvatarHelper.getUserAvatarDownloadURL(context, entity.getUidForBBSCome()), fileName, new AsyncBitmapLoader.ImageCallBack() {
                                public void imageLoad(ImageView imageView, Bitmap bitmap) {
                                    imageView.setImageBitmap(bitmap);
                                    ChatHistoryRecyclerViewAdapter.this.notifyDataSetChanged();
                                }
                            }, observer, 140, 140, false);

                    // With no bitmap available yet the icon is cleared, so a reused row does not
                    // keep another sender's avatar.
                    if (bitmap == null) {
                        icon.setImageDrawable(null);
                    } else {
                        icon.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 选好了日期：列出那天的消息（输入内容时在其中筛选）
        if (requestCode == REQUEST_CODE_FOR_DATE && resultCode == RESULT_OK) {
            // Mode 5 makes `findHistory` keep only messages from `day`, and later typing filters
            // those messages as text.
            msgType = 5;
            day = data.getStringExtra("date");
            mEditMsg.setHint("");
            mOption.setVisibility(View.VISIBLE);
            mOption.setText(day);
            findHistory("");
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the avatar bitmaps held by the wrapper matching `flag`.
        if (flag == SINGLE_CHAT) {
            singleAvatarGetWrapper.releaseAvatarBitmap();
        } else if (flag == GROUP_CHAT) {
            groupAvatarGetWrapper.releaseAvatarBitmap();
        }
        // Clears the search state published in `findHistory`.
        ToolKits.setFindHistory(null);
        super.onDestroy();
    }
    private boolean isSoftShowing() {
        //获取当前界面可视部分
        int screenHigh = this.getWindow().getDecorView().getHeight();//当前setContentView所占高度
        Rect r = new Rect();
        this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);//当前可见高度
        Log.i(TAG, "screenHigh: " + screenHigh + " rectViewBom : " + r.bottom);
        // The keyboard counts as shown when the visible frame ends above two-thirds of the window
        // height. For example, with a height of 1800 and a frame bottom of 1000, 1200 > 1000 gives
        // true.
        return screenHigh * 2 / 3 > r.bottom;
    }

    @Override
    public void onBackPressed() {
        // With the keyboard up, the default back action runs. Otherwise back first leaves an
        // active option or date mode, and only then acts as usual.
        if (isSoftShowing()){
            super.onBackPressed();
        } else {
            if (mOption.getVisibility() == View.VISIBLE){
                restoreOptionsUI();
            } else {
                super.onBackPressed();
            }
        }
    }
}
