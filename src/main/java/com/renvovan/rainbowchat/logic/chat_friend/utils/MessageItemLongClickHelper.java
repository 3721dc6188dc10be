/*
 * Builds and shows a floating long-press menu for one message in a ListView-backed chat, then
 * carries out the chosen action. The constructor only stores the adapter, the message's index in
 * the adapter's data and the conversation id. show() reads the message at that index into
 * mChatMsgEntity, which the click listener uses later, so show() must run before any action can
 * fire. Delete and revoke remove the entry from the adapter data, then delete it through the
 * single-chat or group message provider chosen by isGoupChat. Delete then asks the server to
 * delete it too, and revoke sends a notice to the other side. Forward and collect hand the message
 * to another screen or a background task.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.RestHashMap;
import com.google.gson.Gson;
import com.noober.floatmenu.FloatMenu;
import com.noober.floatmenu.MenuItem;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.CollectionAsyncTask;
import com.renvovan.rainbowchat.api.MessageDeleteAsync;
import com.renvovan.rainbowchat.logic.chat_friend.ChatListAdapter;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageItemLongClickHelper {

    /**
     * 菜单子项唯一ID。
     */
    private final int CONTEXT_MENU_ID_COPY = 1;
    /**
     * Action ids stored on each MenuItem; the click listener switches on them, so each must stay
     * distinct.
     */
    private final int CONTEXT_MENU_ID_DELECT = 2;
    private final int CONTEXT_MENU_ID_REVOKE = 3;
    private final int CONTEXT_MENU_ID_FORWARD_INDIVIDUAL = 4;
    private final int CONTEXT_MENU_ID_FORWARD_GROUP = 5;
    private final int CONTEXT_MENU_ID_COLLECTION = 6;
    /**
     * Its getListData() list holds ChatMsgEntity objects; show() casts the entry at
     * listItemPosition, and the delete and revoke actions remove that same index.
     */
    ChatListAdapter mListAdapter;
    // 触发长按的消息在列表数据中的索引位置
    int listItemPosition;
    /**
     * Conversation id passed to the provider deletes and to the revoke senders, whether the chat
     * is single or group.
     */
    String friendUIDForInit;
    /**
     * Chooses between the single-chat and group provider and sender in the delete and revoke
     * actions.
     */
    boolean isGoupChat = false;
    /**
     * Set by show() and read by the menu click listener, which runs after show() returns.
     */
    ChatMsgEntity mChatMsgEntity;
    private Context mContext;

    /**
     * Only stores its arguments; nothing is read from the adapter until show() runs.
     */
    public MessageItemLongClickHelper(Context context, ChatListAdapter listAdapter, int listItemPosition, String friendUIDForInit, boolean isGroupChat) {
        this.mContext = context;
        this.mListAdapter = listAdapter;
        this.listItemPosition = listItemPosition;
        this.friendUIDForInit = friendUIDForInit;
        this.isGoupChat = isGroupChat;
    }


    /**
     * A null entry shows no menu. Copy is offered only for types 2 and 0. Types 17, 18 and 27 to
     * 31 get delete alone. Any other type gets revoke or delete, then, unless it is type 32, both
     * forward items, plus collect for types other than 21 and 22. Example: an outgoing type-0
     * message sent 90 s ago gives copy, revoke, forward to person, forward to group, collect.
     */
    public void show(Point point) {
        mChatMsgEntity = (ChatMsgEntity) mListAdapter.getListData().get(listItemPosition);
        if (mChatMsgEntity != null) {
            List<MenuItem> menuItems = new ArrayList<>();
            if (mChatMsgEntity.getMsgType() == 2 || mChatMsgEntity.getMsgType() == 0) {
                menuItems.add(new MenuItem().setItem("\u590d\u5236\u5185\u5bb9").setItemActionId(CONTEXT_MENU_ID_COPY));
            }
            //以下几种类型只能删除
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Messages of the listed types skip the revoke, forward and collect items and fall to
            // the plain delete in the else branch.
            if (mChatMsgEntity.getMsgType() != 17 && mChatMsgEntity.getMsgType() != 18
                    && mChatMsgEntity.getMsgType() != 28
                    && mChatMsgEntity.getMsgType() != 27
                    && mChatMsgEntity.getMsgType() != 30
                    && mChatMsgEntity.getMsgType() != 29
                    && mChatMsgEntity.getMsgType() != 31) {
                // 2 * 60 * 1000 is 120000 ms; an outgoing message younger than that gets revoke,
                // while incoming or older ones get delete, so the two never appear together.
                if (currentTime - mChatMsgEntity.getDate() < 2 * 60 * 1000 && mChatMsgEntity.isOutgoing()) {
                    menuItems.add(new MenuItem().setItem("\u64a4\u56de").setItemActionId(CONTEXT_MENU_ID_REVOKE));
                }else {
                    menuItems.add(new MenuItem().setItem("\u5220\u9664").setItemActionId(CONTEXT_MENU_ID_DELECT));
                }
                // Type 32 keeps revoke or delete but gets no forward or collect items.
                if (mChatMsgEntity.getMsgType() != 32) {
                    menuItems.add(new MenuItem().setItem("\u8f6c\u53d1\u5230\u4e2a\u4eba").setItemActionId(CONTEXT_MENU_ID_FORWARD_INDIVIDUAL));
                    menuItems.add(new MenuItem().setItem("\u8f6c\u53d1\u5230\u7fa4\u804a").setItemActionId(CONTEXT_MENU_ID_FORWARD_GROUP));
                    if (mChatMsgEntity.getMsgType() != 22 && mChatMsgEntity.getMsgType() != 21)
                        menuItems.add(new MenuItem().setItem(mContext.getString(R.string.collection)).setItemActionId(CONTEXT_MENU_ID_COLLECTION));

                }
            } else {
                menuItems.add(new MenuItem().setItem("\u5220\u9664").setItemActionId(CONTEXT_MENU_ID_DELECT));
            }

            // The cast needs mContext to be an Activity; any other Context throws
            // ClassCastException here.
            FloatMenu floatMenu = new FloatMenu((Activity) mContext);
            floatMenu.items(menuItems);
            floatMenu.setOnItemClickListener((view, postion) -> {
                // The position indexes menuItems, the same list given to items(); the action is
                // read from the item's id because which action sits at a given position depends on
                // the message type.
                MenuItem menuItem = menuItems.get(postion);
                if (menuItem != null) {
                    switch (menuItem.getItemActionId()) {
                        case CONTEXT_MENU_ID_COPY:// 【菜单】复制文本内容
                            ToolKits.copyTextToClipborad((Activity) mContext, mChatMsgEntity.getText());
                            WidgetUtils.showToast(((Activity) mContext), "\u590d\u5236\u6210\u529f", WidgetUtils.ToastType.OK);
                            break;
                        case CONTEXT_MENU_ID_DELECT://【菜单】删除消息记录
                            // The row goes first and the adapter is refreshed; mChatMsgEntity
                            // still holds the message, so the local and server deletes below can
                            // use it after it has left the list.
                            mListAdapter.getListData().remove(listItemPosition);
                            mListAdapter.notifyDataSetChanged();
                            if (!isGoupChat) {
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 本地数据删除成功后，发个API到远程服务端：同步删除！
                                MessageDeleteAsync MessageDeleteAsyncTask = new MessageDeleteAsync(mContext, true);

                                // simpleCallback receives the outcome of the server-side delete.
                                MessageDeleteAsyncTask.setSimpleCallback(simpleCallback);
                                // The server delete is keyed by the message's protocol
                                // fingerprint, wrapped in a one-element String[][] as the task
                                // argument.
                                MessageDeleteAsyncTask.execute(new String[][]{{
                                        mChatMsgEntity.getFingerPrintOfProtocal()
                                }});
                            } else {
                                // 本地数据删除
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getGroupsMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 本地数据删除成功后，发个API到远程服务端：同步删除！
                                MessageDeleteAsync MessageDeleteAsyncTask = new MessageDeleteAsync(mContext, true);
                                // Group chats delete through the group provider with the group id,
                                // then issue the same fingerprint-keyed server delete.
                                MessageDeleteAsyncTask.setSimpleCallback(simpleCallback);
                                MessageDeleteAsyncTask.execute(new String[][]{{
                                        mChatMsgEntity.getFingerPrintOfProtocal()
                                }});
                            }
                            break;
                        case CONTEXT_MENU_ID_REVOKE: //【菜单】撤回消息
                            // Revoke also drops the row and the local record before the other side
                            // is told.
                            mListAdapter.getListData().remove(listItemPosition);
                            mListAdapter.notifyDataSetChanged();
                            if (!isGoupChat) {
                                // 本地数据删除
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 构建并发送代表消息撤回的系统消息
                                String notification = new Gson().toJson(RestHashMap.n()
                                        .p("fingerprint", mChatMsgEntity.getFingerPrintOfProtocal()));
                                // The notice is JSON with the single key fingerprint, which
                                // identifies the revoked message; the last argument is passed as
                                // null.
                                MessageHelper.sendRevokeMessageAsync(((Activity) mContext), friendUIDForInit, notification, null);

                            } else {
                                // 本地数据删除
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getGroupsMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 构建并发送代表消息撤回的系统消息
                                String notification = new Gson().toJson(RestHashMap.n()
                                        .p("fingerprint", mChatMsgEntity.getFingerPrintOfProtocal()));
                                // Group chats send the same fingerprint notice through
                                // GMessageHelper, addressed by the group id.
                                GMessageHelper.sendRevokeMessageAsync(((Activity) mContext), friendUIDForInit, notification, null);
                            }
                            break;
                        case CONTEXT_MENU_ID_FORWARD_INDIVIDUAL://【菜单】转发消息个人
                            Bundle bundle = new Bundle();
                            // Only msgType and text travel in the bundle; the picker is started
                            // with -1 and mode 2 here, mode 3 in the group branch.
                            bundle.putInt("msgType", mChatMsgEntity.getMsgType());
                            bundle.putString("text", mChatMsgEntity.getText());
                            ContactsSelectActivity.start(mContext, -1, 2, bundle);
                            break;
                        case CONTEXT_MENU_ID_FORWARD_GROUP://【菜单】转发消息群聊
                            Bundle gBundle = new Bundle();
                            gBundle.putInt("msgType", mChatMsgEntity.getMsgType());
                            gBundle.putString("text", mChatMsgEntity.getText());
                            ContactsSelectActivity.start(mContext, -1, 3, gBundle);
                            break;
                        case CONTEXT_MENU_ID_COLLECTION://【菜单】收藏
                            // Collection passes only the fingerprint to CollectionAsyncTask.
                            CollectionAsyncTask collectionAsyncTask = new CollectionAsyncTask(mContext);
                            collectionAsyncTask.execute(new String[]{
                                    mChatMsgEntity.getFingerPrintOfProtocal()});
                            break;
                        default:
                            break;
                    }
                }
            });
            // The menu is anchored at the point the caller supplies, typically where the long
            // press happened.
            floatMenu.show(point);
        }
    }

    /**
     * 删除消息后同步删除回调
     */
    SimpleCallback simpleCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object o) {
        }

        @Override
        public void onFailed(int i, String s) {

        }

        @Override
        public void onException(Throwable throwable) {

        }
    };

}
