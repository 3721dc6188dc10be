/*
 * Loads the local user's history with one friend or group and reduces it to distinct day strings
 * for ChatHistoryDateAdapter. findDays depends on the flag and on the friend or group set by
 * initDataFromIntent. A tapped day comes back through selectDay, and the activity closes.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import android.content.Intent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.OfflineMsgDTO;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.sqlite.ChatHistoryTable;
import com.renvovan.rainbowchat.sqlite.GroupChatHistoryTable;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

import java.util.ArrayList;

/**
 * 按日期分组查看聊天记录：列出本聊天中有（文字）消息的日期，点选的日期交回查找聊天记录界面，由它列出那天的消息。
 */
public class ChatHistoryDateActivity extends DataLoadableActivity {
    private String TAG = ChatHistoryDateActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private UserElementEntity friendInfoForInit = null;
    private GroupEntity groupInfoForInit = null;
    /**
     * Stays -1 when the intent names neither kind; findDays then runs no query and yields an empty
     * list.
     */
    private int flag = -1;

    @Override
    protected void initDataFromIntent() {
        // flag 0 is a friend's chat, 1 a group's, as ChatHistoryActivity passes them.
        flag = IntentFactory.parseOriginIntent(getIntent());
        // Only the first element of each parsed list is used.
        if (flag == 0)
            friendInfoForInit = (UserElementEntity) IntentFactory.parseFriendInfoIntent(getIntent()).get(0);
        else if (flag == 1)
            groupInfoForInit = (GroupEntity) IntentFactory.parseGroupInfoIntent(getIntent()).get(0);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.chatting_history_date);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ChatHistoryDateAdapter(this, findDays()));
    }

    /**
     * 本聊天中有消息的日期（新的在前），消息与按日期查找时列出的相同（最近60天的文字消息）。
     */
    private ArrayList<String> findDays() {
        ArrayList<String> days = new ArrayList<>();
        // Without a logged-in user the list is empty.
        UserElementEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        if (localUserInfo == null)
            return days;
        // Replaces the shared FindHistory that ChatHistoryAdapter also reads for row layouts, so
        // this query matches the one the date search runs.
        ToolKits.setFindHistory(new FindHistory(true, 5, ""));
        ArrayList<ChatMsgEntity> history = new ArrayList<>();
        if (flag == 0) {
            ChatHistoryTable cht = ChatHistoryTable.getInstance(this);
            // Each table is opened just around its single query and closed right after.
            cht.open();
            history = cht.findHistory(localUserInfo.getUser_uid(), friendInfoForInit.getUser_uid());
            cht.close();
        } else if (flag == 1) {
            GroupChatHistoryTable ght = GroupChatHistoryTable.getInstance(this);
            ght.open();
            history = ght.findHistory(localUserInfo.getUser_uid(), groupInfoForInit.getG_id());
            ght.close();
        }
        // Days keep the query's order, with repeats dropped by string equality; keys D1, D1, D2
        // give [D1, D2].
        for (ChatMsgEntity entity : history)
            if (!days.contains(dayOf(entity)))
                days.add(dayOf(entity));
        return days;
    }

    /**
     * 消息的日期（本地时间，如"2019-06-01"）。
     */
    static String dayOf(ChatMsgEntity entity) {
        // The same string serves as the row label and as the returned extra.
        return OfflineMsgDTO.getTimeString(OfflineMsgDTO.getDateTime(entity.getDate()), "yyyy-MM-dd");
    }

    /**
     * 点选了一个日期：交回查找聊天记录界面。
     */
    void selectDay(String day) {
        // The calling screen reads the chosen day under the "date" key.
        setResult(RESULT_OK, new Intent().putExtra("date", day));
        finish();
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // Data comes from the local database in initViews, so this loading path returns nothing.
        return null;
    }

    @Override
    protected void refreshToView(Object dataObject) {

    }
}
