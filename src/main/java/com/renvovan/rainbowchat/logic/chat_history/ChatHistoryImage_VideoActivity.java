/*
 * Shows the stored history of one friend or group chat as a four-column grid, and lets the user
 * select items to delete, collect or forward. initDataFromIntent sets flag and loads either friend
 * or group info. initViews then runs findHistory, which fills chatHistoryData from the matching
 * SQLite table and either shows the empty notice or builds a fresh adapter. Selection mode is
 * driven by the visibility of multipleChoice: setMutipleChoice toggles it, and the item-click
 * listener keeps mAdapter's check list and the enabled state of the action buttons in step. The
 * forward, collect and delete actions all read that check list and then leave selection mode.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.customviews.baserecycleview.SuperRecyclerView;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.CollectionAsyncTask;
import com.renvovan.rainbowchat.api.MessageDeleteAsync;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChatHistoryImage_VideoActivity extends DataLoadableActivity {
    private final static String TAG = ChatHistoryActivity.class.getSimpleName();
    private GroupEntity groupInfoForInit = null;
    private UserElementEntity friendInfoForInit = null;
    private TextView mImageAndVideoTitle;
    private ImageButton btnBackToOptions = null;
    private TextView mSelect;
    private TextView mNoResults;
    private SuperRecyclerView recycleview;
    private GridLayoutManager gridLayoutManager;
    private ChatHistoryRecyclerViewAdapter mAdapter;
    /**
     * Tracks whether the forward, collect and delete buttons are currently active; entering
     * selection mode sets it to false until the first item is checked.
     */
    private boolean isMultiChoiceEnable = true;
    /**
     * Its visibility is the single source of truth for selection mode, read by setMutipleChoice
     * and onBackPressed.
     */
    public static LinearLayout multipleChoice = null;
    private LinearLayout mForward;
    private LinearLayout mCollect;
    private LinearLayout mDelete;
    private PopupWindow mPopWindow;
    /**
     * Replaced by each table query; the adapter is built on this list and item clicks index into
     * it by adapter position.
     */
    private ArrayList<ChatMsgEntity> chatHistoryData = null;
    /**
     * Message type recorded in the FindHistory criteria on every search.
     */
    private int msgType = 2;
    private int SINGLE_CHAT = 0;
    private int GROUP_CHAT = 1;
    /**
     * Holds SINGLE_CHAT or GROUP_CHAT once parsed; with any other value, neither friend nor group
     * info is loaded and no table is queried.
     */
    private int flag = -1;

    @Override
    protected void initDataFromIntent() {
       flag = IntentFactory.parseOriginIntent(getIntent());
       Log.d(TAG,"initDataFromIntent==flag=:"+flag);
        if (flag == SINGLE_CHAT) {
            // Only the first parsed entry is used.
            friendInfoForInit = (UserElementEntity) IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
        } else if(flag == GROUP_CHAT){
            // The group id from this entity is used both for querying history and for deleting
            // group messages.
            groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.chatting_history_image_video);
        mImageAndVideoTitle = findViewById(R.id.title_image_and_video);
        btnBackToOptions = findViewById(R.id.back);
        mSelect = findViewById(R.id.select);
        mNoResults = findViewById(R.id.no_results_found);
        multipleChoice = findViewById(R.id.multiple_choice);
        mForward = findViewById(R.id.forward);
        mCollect = findViewById(R.id.collection);
        mDelete = findViewById(R.id.delete);

        // The recycler must be bound before the query, because handleData and setNoResult change
        // its visibility.
        initRecycleviewAndAdapter();


        // An empty string means the initial, unfiltered load.
        findHistory("");
    }

    /**
     * Empty because the list is loaded directly by findHistory rather than through this callback.
     */
    @Override
    protected void refreshToView(Object returnedData) {

    }

    @Override
    protected void initListeners() {
        btnBackToOptions.setOnClickListener(v -> finish());
        mSelect.setOnClickListener(v -> setMutipleChoice());
        mDelete.setOnClickListener(v -> deleteChatItem());
        mCollect.setOnClickListener(v -> collectChatItem());
        mForward.setOnClickListener(v -> showForwardPop());
    }

    private void initRecycleviewAndAdapter() {
        recycleview = findViewById(R.id.recycleview);
        // Four columns; the manager is attached to the recycler only once there is data, in
        // setRecyclerView.
        gridLayoutManager = new GridLayoutManager(this, 4);
        // Pull-to-refresh is turned off, so the only reloads are findHistory calls.
        recycleview.setRefreshEnabled(false);

    }

    /**
     * The text is built from resources alone; the msg and type arguments do not change it.
     */
    private void setNoResult(String msg, int type) {
        recycleview.setVisibility(View.GONE);
        mNoResults.setVisibility(View.VISIBLE);
        // Puts the green-tagged image_and_video string into the no_results_found format
        // placeholder, so the HTML parse below can colour that word.
        String temp = String.format(getResources().getString(R.string.no_results_found),
                "<font color = '#42c958'>" +
                        getResources().getString(R.string.image_and_video)
                        + "</font>");
        Spanned result;
        // API 24 and later use the flags overload; earlier releases only have the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(temp, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(temp);
        }
        mNoResults.setText(result);
    }

    /**
     * Restores the action buttons to full opacity and makes them clickable again.
     */
    private void enableMultipleChoice(){
        isMultiChoiceEnable = true;
        mForward.setAlpha(1);
        mForward.setClickable(true);
        mCollect.setAlpha(1);
        mCollect.setClickable(true);
        mDelete.setAlpha(1);
        mDelete.setClickable(true);
    }

    /**
     * Dims the action buttons to half opacity and stops clicks while nothing is checked.
     */
    private void disableMultipleChoice(){
        isMultiChoiceEnable =false;
        mForward.setAlpha(.5f);
        mForward.setClickable(false);
        mCollect.setAlpha(.5f);
        mCollect.setClickable(false);
        mDelete.setAlpha(.5f);
        mDelete.setClickable(false);
    }


    /**
     * Deletes each checked message locally through the friend or group message provider. It then
     * starts one MessageDeleteAsync per message, each carrying a single fingerprint. Afterwards it
     * leaves selection mode and reloads the grid.
     */
    private void deleteChatItem() {
        ArrayList<ChatMsgEntity> delList = mAdapter.getCheckList();
        for (int x = 0; x < delList.size(); x++) {
            //先删除sqlite中的item数据
            Log.d(TAG, "delete:" + x + ",gidFromIntent:");
            ChatMsgEntity ci = delList.get(x);
            if (flag == SINGLE_CHAT) {
                // Single chat: the message is removed from the conversation keyed by the friend's
                // uid.
                MyApplication.getInstance(context).getIMClientManager().getMessagesProvider().deleteMessage(context, friendInfoForInit.getUser_uid(), ci);
            }else if(flag == GROUP_CHAT){
                // Group chat: the message is removed by fingerprint within the group's id.
                MyApplication.getInstance(context).getIMClientManager().getGroupsMessagesProvider().deleteMessageByFingerPrint(context ,groupInfoForInit.getG_id() ,ci);
            }
            //异步请求同步数据库
            new MessageDeleteAsync(context, true).execute(new String[][]{{ci.getFingerPrintOfProtocal()}});
        }
        // Selection mode is visible at this point, so the toggle exits it.
        setMutipleChoice();
        // The reload builds a new adapter, so the old check list and the deleted items drop out of
        // view.
        findHistory("");
    }

    //根据条件查找历史消息
    private void findHistory(String msg) {
        Log.d(TAG, "findFileHistory-2");
        // Records the search criteria through ToolKits before querying.
        ToolKits.setFindHistory(new FindHistory(true, msgType, msg));
        if (flag == SINGLE_CHAT) {
            querySingleChatData(msg);
        } else if(flag == GROUP_CHAT){
            queryGroupChatData(msg);
        }
        // Runs after whichever query matched flag, using the chatHistoryData it left.
        handleData(msg);
    }

    private void querySingleChatData(String msg) {
        Log.d(TAG, "querySingleChatData-1");
        UserElementEntity mLocalUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // Without local user info the method returns early, and chatHistoryData keeps its previous
        // value.
        if (mLocalUserInfo == null) {
            return;
        }
        ChatHistoryTable mChatHistoryTable = null;
        try {
            mChatHistoryTable = ChatHistoryTable.getInstance(context);
            // The table is opened for this query only and is closed in the finally block even if
            // the lookup throws. Errors from close are ignored.
            mChatHistoryTable.open();
            //用户聊天记录 结果
            chatHistoryData = mChatHistoryTable.findHistory(mLocalUserInfo.getUser_uid(), friendInfoForInit.getUser_uid());

        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            try {
                if (mChatHistoryTable != null)
                    mChatHistoryTable.close();
            } catch (Exception e2) {

            }
        }
    }


    private void queryGroupChatData(String msg) {
        Log.d(TAG, "queryGroupChatData-2");
        //获取本地用户信息
        UserElementEntity mLocalUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // Same early return as the single-chat query when there is no local user.
        if (mLocalUserInfo == null) {

            return;
        }
        GroupChatHistoryTable mGroupChatHistoryTable = null;
        try {
            mGroupChatHistoryTable = GroupChatHistoryTable.getInstance(context);
            mGroupChatHistoryTable.open();
            //群聊天记录 结果
            chatHistoryData = mGroupChatHistoryTable.findHistory(mLocalUserInfo.getUser_uid(), groupInfoForInit.getG_id());
        } catch (Exception e) {
            Log.w(TAG, e);
        } finally {
            try {
                if (mGroupChatHistoryTable != null)
                    mGroupChatHistoryTable.close();
            } catch (Exception e2) {

            }
        }
    }


    /**
     * An empty result shows the notice and dims and disables the select button. Otherwise it
     * enables select and builds the grid.
     */
    private void handleData(String msg) {
        Log.d(TAG,"size:"+chatHistoryData.size());
        if (chatHistoryData.size() == 0) {
            setNoResult(msg, 1);
            mSelect.setEnabled(false);
            mSelect.setAlpha(.5f);
        } else {
            mSelect.setEnabled(true);
            mSelect.setAlpha(1f);
            setRecyclerView();
        }
    }

    /**
     * Reuses ChatHistoryAdapter with null passed as its third argument.
     */
    private class ChatHistoryRecyclerViewAdapter extends ChatHistoryAdapter {
        public ChatHistoryRecyclerViewAdapter(Context context, List<ChatMsgEntity> list) {
            super(context, list, null);
        }
    }

    /**
     * Each call creates a new adapter, which resets checkbox state and the check list.
     */
    private void setRecyclerView() {
        mNoResults.setVisibility(View.GONE);
        recycleview.setVisibility(View.VISIBLE);
        recycleview.setLayoutManager(gridLayoutManager);

        mAdapter = new ChatHistoryRecyclerViewAdapter(ChatHistoryImage_VideoActivity.this, chatHistoryData);
        recycleview.setAdapter(mAdapter);
        setRecyclerViewClickListener();
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which truncates
     * to 28.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private void setRecyclerViewClickListener() {
        mAdapter.setOnItemChildClickListener(new BaseRecycleAdapter.OnRecyclerViewItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseRecycleAdapter adapter, View itemView, int position) {
                // The position indexes chatHistoryData, the same list the adapter was built on.
                ChatMsgEntity entity = chatHistoryData.get(position);

                switch (itemView.getId()) {
                    case R.id.select://item选中
                        CheckBox item = (CheckBox) itemView;
                        Log.d(TAG, "onItemChildClick,isChecked:" + item.isChecked());
                        // Checking adds the entity, and the first check activates the action
                        // buttons. Unchecking removes it, and an empty list deactivates them
                        // again.
                        if (item.isChecked()) {

                            mAdapter.getCheckList().add(entity);
                            if (!isMultiChoiceEnable) {
                                enableMultipleChoice();
                            }
                        } else {
                            mAdapter.getCheckList().remove(entity);
                            if(mAdapter.getCheckList().size() == 0){
                                disableMultipleChoice();
                            }
                        }
                        // The title shows the running count, for example 3 after three checks.
                        mImageAndVideoTitle.setText(String.format(getResources().getString(R.string.selected_itemcount),mAdapter.getCheckList().size()));
                        break;
                    case R.id.tv_chatcontent_main_layout:
                        // Taps on content go to the adapter by type: 4 or 5 to onClickImage, 12 or
                        // 13 to onClictFile, 15 or 16 to onClictShortVideo. Other types do
                        // nothing.
                        if (entity.getMsgType() == 4||
                                entity.getMsgType() == 5) {
                            mAdapter.onClickImage(entity);
                        } else if (entity.getMsgType() == 12 ||
                                entity.getMsgType() == 13) {
                            mAdapter.onClictFile(entity);
                        }else if(entity.getMsgType() == 15 ||
                                entity.getMsgType() == 16){
                            mAdapter.onClictShortVideo(entity);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //收藏图片、视频
    private void collectChatItem() {
        ArrayList<ChatMsgEntity> collectList = mAdapter.getCheckList();
        if (!isCollectable(collectList)) {
            ToastUtil.show(context, R.string.collect_warning);
            return;
        }
        // The sort is done in place, so the adapter's check list itself is reordered.
        sort(collectList);
        for (int x = 0; x < collectList.size(); x++) {
            ChatMsgEntity ci = collectList.get(x);
            new CollectionAsyncTask(context).execute(new String[]{ci.getFingerPrintOfProtocal()});
        }
        setMutipleChoice();
    }

    /**
     * Orders messages by getDate ascending, so the earliest comes first.
     */
    private void sort(ArrayList< ChatMsgEntity > list) {
        Collections.sort(list, new Comparator<ChatMsgEntity>() {
            @Override
            public  int compare(ChatMsgEntity o1, ChatMsgEntity o2) {
                if(o1.getDate() < o2.getDate()) {
                    return -1;
                }
                return 1;
            }
        });
    }

    /**
     * Returns false as soon as any message has one of the ten listed types; an empty list returns
     * true.
     */
    private boolean isCollectable(List<ChatMsgEntity> list) {
        for (int x = 0; x < list.size(); x++) {
            int type = list.get(x).getMsgType();
            if (type == 22 ||
                    type == 21 ||
                    type == 27 ||
                    type == 28 ||
                    type == 29 ||
                    type == 30 ||
                    type == 18 ||
                    type == 17 ||
                    type == 31 ||
                    type == 32) {
                return false;
            }
        }
        return true;

    }


    /**
     * Validates the selection, then shows a bottom popup with single, group and cancel choices and
     * dims the activity window while it is open.
     */
    private void showForwardPop() {
        ArrayList<ChatMsgEntity> forwardList = mAdapter.getCheckList();
        if (!isForwardable(forwardList)) {
            ToastUtil.show(context, R.string.forward_warning);
            return;
        }
        View popupView = LayoutInflater.from(context).inflate(R.layout.chatting_chose_type, null);
        popupView.findViewById(R.id.forward_to_single).setOnClickListener(v -> forward(2));
        popupView.findViewById(R.id.forward_to_group).setOnClickListener(v -> forward(3));
        popupView.findViewById(R.id.cancel).setOnClickListener(v -> dismissPop());
        // A width of -1 is MATCH_PARENT and a height of -2 is WRAP_CONTENT, giving a full-width
        // sheet.
        mPopWindow = new PopupWindow(popupView, -1, -2);
        View parent = findViewById(android.R.id.content);
        // Being outside-touchable and focusable, with a background drawable set, lets taps outside
        // or Back close the popup.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        mPopWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // Runs for every kind of dismissal, so the window is always brightened again.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                //恢复背景
                normalWindowAlpha();
            }
        });
        // Dims after the popup is shown; dismissal reverses it.
        darkWindowAlpha();
    }


    private void dismissPop() {
        mPopWindow.dismiss();
    }
    /**
     * Window alpha 0.5 dims the whole activity behind the popup.
     */
    private void darkWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
    }
    private void normalWindowAlpha() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        getWindow().setAttributes(params);
    }

    /**
     * The flag parameter shadows the field: the popup passes 2 for single and 3 for group. The
     * date-sorted check list goes to ContactsSelectActivity under the key "list".
     */
    private void forward(int flag) {
        ArrayList<ChatMsgEntity> forwardList = mAdapter.getCheckList();
        sort(forwardList);
        Bundle data = new Bundle();
        data.putParcelableArrayList("list", forwardList);
        ContactsSelectActivity.start(context, -1, flag, data);
        setMutipleChoice();
        // Dismissing here also triggers the listener that restores window alpha.
        mPopWindow.dismiss();
    }

    /**
     * Uses the same check as isCollectable, but types 21 and 22 are allowed for forwarding.
     */
    private boolean isForwardable(List<ChatMsgEntity> list) {
        for (int x = 0; x < list.size(); x++) {
            int type = list.get(x).getMsgType();
            if (type == 27 ||
                    type == 28 ||
                    type == 29 ||
                    type == 30 ||
                    type == 18 ||
                    type == 17 ||
                    type == 31 ||
                    type == 32) {
                return false;
            }
        }
        return true;
    }


    /**
     * Toggles selection mode by the visibility of multipleChoice. Entering shows a count of 0,
     * labels the button cancel, dims the actions and reveals checkboxes. Leaving restores the
     * title and label and hides the checkboxes.
     */
    public void setMutipleChoice() {
        if (multipleChoice.getVisibility() == View.GONE) {
            mImageAndVideoTitle.setText(String.format(getResources().getString(R.string.selected_itemcount),0));
            mSelect.setText(R.string.cancel);
            multipleChoice.setVisibility(View.VISIBLE);
            disableMultipleChoice();
            mAdapter.setShowCheckbox(true);
            mAdapter.notifyDataSetChanged();
        } else {
            mImageAndVideoTitle.setText(R.string.image_and_video);
            mSelect.setText(R.string.select);
            multipleChoice.setVisibility(View.GONE);
            mAdapter.setShowCheckbox(false);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // In selection mode, Back exits the mode instead of closing the screen.
        if (multipleChoice.getVisibility() == View.VISIBLE) {
            setMutipleChoice();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Always returns null; this screen loads its data through findHistory.
        return null;
    }
}
