package com.renvovan.rainbowchat.logic.chat_history;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * 按日期分组查看聊天记录
 */
public class ChatHistoryDateActivity extends DataLoadableActivity {
    private String TAG = ChatHistoryDateActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;

    @Override
    protected void initViews() {
        // Lists date groups vertically, using ChatHistoryDateAdapter with this activity as its
        // context.
        setContentView(R.layout.chatting_history_date);
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(new ChatHistoryDateAdapter(this));
    }

    @Override
    protected DataFromServer queryData(String... params) {
        // No server data is fetched; this returns null.
        return null;
    }

    @Override
    protected void refreshToView(Object dataObject) {

    }
}
