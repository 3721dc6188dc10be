/*
 * Sends a busy reply for an incoming voice or video call and, if the send succeeds, records a
 * missed-call item in the chat with that user. The constructor resolves the user's roster entry by
 * uid. doInBackground takes the busy type as its first argument and sends it. onPostExecute uses
 * the same type to choose an audio or a video record.
 */
package com.renvovan.rainbowchat.api;

import android.os.AsyncTask;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.ChatDataHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;

import net.openmob.mobileimsdk.server.protocal.Protocal;

/**
 * 发送音视频通话忙线消息
 */
public class SendBusyAsync extends AsyncTask<Integer, Integer, Integer> {
    private String uId;
    private Integer busyType;
    /**
     * Null when the uid is not in the roster; in that case the raw uid is the send target and the
     * app_name2 string is the display name.
     */
    private final UserElementEntity friendInfo;

    public SendBusyAsync(String uId) {
        this.uId = uId;
        // The roster provider must be available when the task is created, because it is
        // dereferenced here.
        friendInfo = MyApplication.getInstance2().getIMClientManager().getRosterProvider().getFriendInfoByUid(uId);
    }

    @Override
    protected Integer doInBackground(Integer... integers) {
        busyType = integers[0];
        return RealTimeVoiceMessageHelper.sendVideoAndVoiceBusy$Reject_to$a(MyApplication.getInstance2(), friendInfo == null ? uId : friendInfo.getUser_uid(), MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid(), busyType);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Only a zero result from the send adds a chat item; any other value leaves the chat
        // unchanged.
        if (result != 0) return;
        // A busy type of 98 records an audio item and every other value records a video item; both
        // get a freshly generated fingerprint.
        if (busyType == 98) {
            ChatDataHelper.addMsgItemToChat_COME_AUDIO(MyApplication.getInstance2(), uId, friendInfo == null ? MyApplication.getInstance2().getResources().getString(R.string.app_name2) : friendInfo.getNickname(), "语音通话:忙线未接听", 0, Protocal.genFingerPrint());
        } else
            ChatDataHelper.addMsgItemToChat_COME_VIDEO(MyApplication.getInstance2(), uId, friendInfo == null ? MyApplication.getInstance2().getResources().getString(R.string.app_name2) : friendInfo.getNickname(), "视频通话:忙线未接听", 0, Protocal.genFingerPrint());
    }
}
