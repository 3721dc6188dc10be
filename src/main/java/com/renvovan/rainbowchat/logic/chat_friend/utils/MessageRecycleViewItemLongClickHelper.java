/*
 * Builds and shows a floating long-press menu for one message in a RecyclerView-backed chat and
 * performs the chosen action on it. The constructor stores the adapter, the message's index in the
 * adapter's mData list and the conversation id. show() reads that entry into mChatMsgEntity, which
 * the click listener uses after show() returns. Delete and revoke remove the entry from mData and
 * notify the adapter at the index plus one, then delete the message locally through the
 * single-chat provider or, for groups, the group provider's deleteMessageByFingerPrint. Delete
 * then asks the server to delete it, and revoke sends a fingerprint notice. A multiple-choice
 * item, added for every message, switches the owning chat activity into selection mode.
 */
package com.renvovan.rainbowchat.logic.chat_friend.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.ToolKits;
import com.selsatec.android.customviews.baserecycleview.adapter.BaseRecycleAdapter;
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
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_group.GroupChattingActivity_Recyclerview;
import com.renvovan.rainbowchat.logic.chat_group.utils.GMessageHelper;
import com.renvovan.rainbowchat.selectContacts.ContactsSelectActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MessageRecycleViewItemLongClickHelper {
    /**
     * 菜单子项唯一ID。
     */
    private final int CONTEXT_MENU_ID_COPY = 1;
    /**
     * Action ids set on each MenuItem and switched on by the click listener; each must be unique.
     */
    private final int CONTEXT_MENU_ID_DELECT = 2;
    private final int CONTEXT_MENU_ID_REVOKE = 3;
    private final int CONTEXT_MENU_ID_FORWARD_INDIVIDUAL = 4;
    private final int CONTEXT_MENU_ID_FORWARD_GROUP = 5;
    private final int CONTEXT_MENU_ID_COLLECTION = 6;
    /**
     * Extra id for the multiple-choice item, which is appended after the other items for every
     * message.
     */
    private final int CONTEXT_MENU_ID_MULTIPLE_CHOICE = 7;


    /**
     * mData is read and modified directly; entries are cast to ChatMsgEntity.
     */
    BaseRecycleAdapter mRecycleViewAdapter;
    // 触发长按的消息在列表数据中的索引位置
    int listItemPosition;
    /**
     * Conversation id for the provider deletes and the revoke senders in both single and group
     * chats.
     */
    String friendUIDForInit;
    /**
     * Selects the provider, the revoke sender and the activity type to cast to in the
     * multiple-choice action.
     */
    boolean isGoupChat = false;
    /**
     * Filled by show() and used later by the click listener.
     */
    ChatMsgEntity mChatMsgEntity;
    private Context mContext;

    /**
     * Only stores its arguments; the adapter data is first read in show().
     */
    public MessageRecycleViewItemLongClickHelper(Context context, BaseRecycleAdapter adapter, int listItemPosition, String friendUIDForInit, boolean isGroupChat) {
        this.mContext = context;
        this.mRecycleViewAdapter = adapter;
        this.listItemPosition = listItemPosition;
        this.friendUIDForInit = friendUIDForInit;
        this.isGoupChat = isGroupChat;
    }


    public void show(Point point) {
        // A null entry means no menu is shown.
        mChatMsgEntity = (ChatMsgEntity) mRecycleViewAdapter.mData.get(listItemPosition);
        if (mChatMsgEntity != null) {
            List<MenuItem> menuItems = new ArrayList<>();
            // Copy is offered only for types 2 and 0, the types whose getText() it copies.
            if (mChatMsgEntity.getMsgType() == 2 || mChatMsgEntity.getMsgType() == 0) {
                menuItems.add(new MenuItem().setItem("\u590d\u5236\u5185\u5bb9").setItemActionId(CONTEXT_MENU_ID_COPY));

            }
            //以下几种类型只能删除
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Types 17, 18 and 27 to 31 get only the plain delete in the else branch, with no
            // revoke, forward or collect.
            if (mChatMsgEntity.getMsgType() != 17 && mChatMsgEntity.getMsgType() != 18
                    && mChatMsgEntity.getMsgType() != 28
                    && mChatMsgEntity.getMsgType() != 27
                    && mChatMsgEntity.getMsgType() != 30
                    && mChatMsgEntity.getMsgType() != 29
                    && mChatMsgEntity.getMsgType() != 31) {
                // 2 * 60 * 1000 = 120000 ms. Example: an outgoing message sent 150 s ago gives
                // 150000, which is not below 120000, so it gets delete instead of revoke.
                if (currentTime - mChatMsgEntity.getDate() < 2 * 60 * 1000 && mChatMsgEntity.isOutgoing()) {
                    menuItems.add(new MenuItem().setItem("\u64a4\u56de").setItemActionId(CONTEXT_MENU_ID_REVOKE));
                } else {
                    menuItems.add(new MenuItem().setItem("\u5220\u9664").setItemActionId(CONTEXT_MENU_ID_DELECT));
                }

                // Type 32 gets neither forward item nor collect; types 21 and 22 get both forward
                // items but no collect.
                if (mChatMsgEntity.getMsgType() != 32) {
                    menuItems.add(new MenuItem().setItem("\u8f6c\u53d1\u5230\u4e2a\u4eba").setItemActionId(CONTEXT_MENU_ID_FORWARD_INDIVIDUAL));
                    menuItems.add(new MenuItem().setItem("\u8f6c\u53d1\u5230\u7fa4\u804a").setItemActionId(CONTEXT_MENU_ID_FORWARD_GROUP));
                    if (mChatMsgEntity.getMsgType() != 22 && mChatMsgEntity.getMsgType() != 21)
                        menuItems.add(new MenuItem().setItem(mContext.getString(R.string.collection)).setItemActionId(CONTEXT_MENU_ID_COLLECTION));

                }

            } else {
                menuItems.add(new MenuItem().setItem("\u5220\u9664").setItemActionId(CONTEXT_MENU_ID_DELECT));
            }

            // Added after the type checks, so every shown menu ends with this item.
            menuItems.add(new MenuItem().setItem("\u591a\u9009").setItemActionId(CONTEXT_MENU_ID_MULTIPLE_CHOICE));
            // Requires mContext to be an Activity; the multiple-choice branch further requires the
            // specific chat activity class.
            FloatMenu floatMenu = new FloatMenu((Activity) mContext);
            floatMenu.items(menuItems);
            floatMenu.setOnItemClickListener((view, postion) -> {
                // The id is taken from the item at the clicked position, since the position of
                // each action shifts with the message type.
                MenuItem menuItem = menuItems.get(postion);
                if (menuItem != null) {
                    switch (menuItem.getItemActionId()) {
                        case CONTEXT_MENU_ID_COPY:// 【菜单】复制文本内容
                            ToolKits.copyTextToClipborad((Activity) mContext, mChatMsgEntity.getText());
                            WidgetUtils.showToast(((Activity) mContext), "\u590d\u5236\u6210\u529f", WidgetUtils.ToastType.OK);
                            break;
                        case CONTEXT_MENU_ID_DELECT://【菜单】删除消息记录
                            // Removing from mData before notifying keeps the adapter's count in
                            // step with the removal; mChatMsgEntity still refers to the message
                            // for the deletes that follow.
                            mRecycleViewAdapter.mData.remove(listItemPosition);
                            // The notified adapter position is the data index plus one.
                            mRecycleViewAdapter.notifyItemRemoved(listItemPosition + 1);
                            if (!isGoupChat) {
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 本地数据删除成功后，发个API到远程服务端：同步删除！
                                MessageDeleteAsync MessageDeleteAsyncTask = new MessageDeleteAsync(mContext, true);

                                // simpleCallback gets the outcome of the server-side delete.
                                MessageDeleteAsyncTask.setSimpleCallback(simpleCallback);
                                // The server delete receives the fingerprint as a one-element
                                // String[][].
                                MessageDeleteAsyncTask.execute(new String[][]{{
                                        mChatMsgEntity.getFingerPrintOfProtocal()
                                }});
                            } else {
                                // Group messages are deleted locally with
                                // deleteMessageByFingerPrint, then the same fingerprint goes to
                                // the server delete.
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getGroupsMessagesProvider()
                                        .deleteMessageByFingerPrint(mContext, friendUIDForInit, mChatMsgEntity);
                                // 本地数据删除成功后，发个API到远程服务端：同步删除！
                                MessageDeleteAsync MessageDeleteAsyncTask = new MessageDeleteAsync(mContext, true);
                                MessageDeleteAsyncTask.setSimpleCallback(simpleCallback);
                                MessageDeleteAsyncTask.execute(new String[][]{{
                                        mChatMsgEntity.getFingerPrintOfProtocal()
                                }});
                            }
                            break;
                        case CONTEXT_MENU_ID_REVOKE: //【菜单】撤回消息：移除并删除本地消息后，发一条撤回的系统消息到对方
                            // Revoke removes the row and local record the same way as delete, but
                            // then notifies the other side instead of calling the server delete.
                            mRecycleViewAdapter.mData.remove(listItemPosition);
                            mRecycleViewAdapter.notifyItemRemoved(listItemPosition + 1);
                            if (!isGoupChat) {
                                // 本地数据删除
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getMessagesProvider()
                                        .deleteMessage(mContext, friendUIDForInit, mChatMsgEntity);
                                // 构建并发送代表消息撤回的系统消息
                                String notification = new Gson().toJson(RestHashMap.n()
                                        .p("fingerprint", mChatMsgEntity.getFingerPrintOfProtocal()));
                                // The notice is JSON with the single key fingerprint, sent through
                                // MessageHelper with a null final argument.
                                MessageHelper.sendRevokeMessageAsync(((Activity) mContext), friendUIDForInit, notification, null);

                            } else {
                                // 本地数据删除
                                MyApplication.getInstance(mContext)
                                        .getIMClientManager()
                                        .getGroupsMessagesProvider()
                                        .deleteMessageByFingerPrint(mContext, friendUIDForInit, mChatMsgEntity);
                                // 构建并发送代表消息撤回的系统消息
                                String notification = new Gson().toJson(RestHashMap.n()
                                        .p("fingerprint", mChatMsgEntity.getFingerPrintOfProtocal()));
                                // Group chats send the same notice through GMessageHelper to the
                                // group id.
                                GMessageHelper.sendRevokeMessageAsync(((Activity) mContext), friendUIDForInit, notification, null);
                            }
                            break;
                        case CONTEXT_MENU_ID_FORWARD_INDIVIDUAL://【菜单】转发消息个人
                            Bundle bundle = new Bundle();
                            bundle.putInt("msgType", mChatMsgEntity.getMsgType());
                            bundle.putString("text", mChatMsgEntity.getText());
                            // Only msgType and text are forwarded; mode 2 targets a person, while
                            // the group branch below uses mode 3.
                            ContactsSelectActivity.start(mContext, -1, 2, bundle);
                            break;
                        case CONTEXT_MENU_ID_FORWARD_GROUP://【菜单】转发消息群聊
                            Bundle gBundle = new Bundle();
                            gBundle.putInt("msgType", mChatMsgEntity.getMsgType());
                            gBundle.putString("text", mChatMsgEntity.getText());
                            ContactsSelectActivity.start(mContext, -1, 3, gBundle);
                            break;
                        case CONTEXT_MENU_ID_COLLECTION://【菜单】收藏
                            CollectionAsyncTask collectionAsyncTask = new CollectionAsyncTask(mContext);
                            // Collection sends just the fingerprint to CollectionAsyncTask.
                            collectionAsyncTask.execute(new String[]{
                                    mChatMsgEntity.getFingerPrintOfProtocal()});
                            break;
                        // Hands the message index to the owning activity's setMutipleChoice.
                        case CONTEXT_MENU_ID_MULTIPLE_CHOICE:
                            if (!isGoupChat) {
                                // mContext must be a ChatActivity_Recycleview for single chats, or
                                // the cast throws ClassCastException.
                                hideSoftInput(((ChatActivity_Recycleview) mContext));
                                ((ChatActivity_Recycleview) mContext).setMutipleChoice(listItemPosition);
                            } else {
                                // For group chats mContext must be a
                                // GroupChattingActivity_Recyclerview.
                                hideSoftInput((GroupChattingActivity_Recyclerview) mContext);
                                ((GroupChattingActivity_Recyclerview) mContext).setMutipleChoice(listItemPosition);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // Shows the menu at the caller-supplied point.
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

    /**
     * 隐藏键盘
     */
    private void hideSoftInput(DataLoadableActivity activity) {
        // Takes the activity's window, its current layout params and its decor view, then
        // reapplies the params through the window manager.
        Window window = activity.getWindow();
        // The WindowManager comes from mContext, which the multiple-choice branch has already cast
        // to this same activity.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        View mView = window.getDecorView();//调用getWindow().getDecorView()
        WindowManager.LayoutParams lp = window.getAttributes();
        // Adds SOFT_INPUT_IS_FORWARD_NAVIGATION only when it is not already set; the other
        // softInputMode bits stay unchanged.
        if ((lp.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION) == 0)
        {
            lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION;
        }
        // Pushes the edited params to the decor view so the new softInputMode takes effect; this
        // runs whether or not the flag had to be added.
        wm.updateViewLayout(mView, lp);//更新View
    }
}
