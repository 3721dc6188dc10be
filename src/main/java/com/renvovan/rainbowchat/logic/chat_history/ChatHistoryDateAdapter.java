/*
 * Shows each day string as a one-line platform list row and forwards taps to the hosting
 * ChatHistoryDateActivity's selectDay. The list is held by reference, not copied, so later changes
 * to it show only after a notify call.
 */
package com.renvovan.rainbowchat.logic.chat_history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 聊天历史消息按日期分类
 */
public class ChatHistoryDateAdapter extends RecyclerView.Adapter<ChatHistoryDateAdapter.MyHolder> {
    private String TAG = ChatHistoryDateAdapter.class.getSimpleName();
    private ChatHistoryDateActivity context;
    private List<String> days;

    public ChatHistoryDateAdapter(ChatHistoryDateActivity context, List<String> days) {
        this.context = context;
        this.days = days;
    }

    @Override
    public int getItemCount() {
        // One row per date that has messages.
        return days.size();
    }

    @Override
    @NonNull
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of simple_list_item_1 is a TextView, which is why onBindViewHolder can cast
        // itemView to one.
        return new MyHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
        final String day = days.get(position);
        ((TextView) holder.itemView).setText(day);
        // day is captured on each bind, so a recycled row's listener is replaced with its new day.
        holder.itemView.setOnClickListener(v -> context.selectDay(day));
    }

    /**
     * Holds no fields of its own; the row view is itself the text view.
     */
    class MyHolder extends RecyclerView.ViewHolder {

        public MyHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
