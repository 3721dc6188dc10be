package com.renvovan.rainbowchat.logic.chat_history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 聊天历史消息按日期分类
 */
public class ChatHistoryDateAdapter extends RecyclerView.Adapter<ChatHistoryDateAdapter.MyHolder> {
    private String TAG = ChatHistoryDateAdapter.class.getSimpleName();
    private Context context;

    public ChatHistoryDateAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // Fixed count of three rows, independent of any data.
        return 3;
    }

    @Override
    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {

    }

    /**
     * Holds only the item view; no child views are looked up.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        public MyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
