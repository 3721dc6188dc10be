/*
 * Deletes a friend on the server and, once the server reports code 0, removes that friend locally:
 * their chat alert and history, their roster entry, any open chat screen and the current screen.
 * doInBackground stores the friend in a field that onPostExecuteImpl reads afterwards, and any
 * failure shows a warning toast.
 */
package com.renvovan.rainbowchat.api;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.android.AppManager;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.ChatActivity_Recycleview;
import com.renvovan.rainbowchat.logic.chat_friend.impl.RosterProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 删除好友的ASYNC任务：参数为要删除的好友。
 * <p>
 * 服务端删除成功后，同时在本地删除该好友的会话提醒和聊天记录、把他移出好友列表，
 * 并关闭与他的聊天界面和当前界面。
 */
public class DeleteFriendAsync extends DataLoadingAsyncTask<UserElementEntity, Integer, DataFromServer>
{
    /**
     * Set only when a request is actually sent; a null reply stops onPostExecuteImpl before this
     * field is read, so it is non-null on the success path.
     */
    private UserElementEntity friend = null;

    public DeleteFriendAsync(Context context) {
        super(context, true);
    }

    @Override
    protected DataFromServer doInBackground(UserElementEntity... params) {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        if (localUserInfo == null || params == null || params.length == 0 || params[0] == null)
            return null;
        friend = params[0];
        return HttpRestHelper.submitDeleteFriendToServer(localUserInfo.getUser_uid(), friend.getUser_uid());
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        ResultBean result = dataObject == null ? null : new Gson().fromJson(dataObject.toString(), ResultBean.class);
        if (result == null || result.getResultCode() != 0) {
            // The server's error message is shown when present, otherwise a generic failure text.
            String msg = result == null || result.getErrMessage() == null
                    ? context.getString(R.string.model_delete_friend_failed) : result.getErrMessage();
            WidgetUtils.showToast(context, msg, WidgetUtils.ToastType.WARN);
            return;
        }

        String friendUid = friend.getUser_uid();
        // 删除会话提醒及聊天记录
        int index = MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider().getChatMessageIndex(friendUid);
        MyApplication.getInstance(context).getIMClientManager().getAlarmsProvider()
                .removeAlarm(context, index, true, true, true);
        // 移出好友列表
        RosterProvider rosterProvider = MyApplication.getInstance(context).getIMClientManager().getRosterProvider();
        // The roster entry is likewise removed by its index.
        rosterProvider.remove(rosterProvider.getIndex(friendUid));

        WidgetUtils.showToast(context, context.getString(R.string.model_delete_friend_success), WidgetUtils.ToastType.OK);

        // 关闭与他的聊天界面及当前界面
        AppManager.getAppManager().finishActivity(ChatActivity_Recycleview.class);
        // The chat screen is closed by its class; the current screen is closed only when the
        // context is an Activity.
        if (context instanceof Activity)
            ((Activity) context).finish();
    }
}
