/*
 * Submits a red packet claim. doInBackground pairs the packet id from params[0] with the logged-in
 * user's uid in a RedPacketBean and sends it. onPostExecuteImpl hands every result, null included,
 * to the listener, then shows an error dialog only when the result is null.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.RedPacketBean;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.redpacket.PostExecuteImpl;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 提交红包信息至服务器
 */
public class GetRedPacketSubmitAsyncTask extends DataLoadingAsyncTask {
    private static final String TAG = "GetRedPacketSubmitAsync";
    private PostExecuteImpl mListener;
    /**
     * Rebuilt on each doInBackground run, so it holds only the latest request.
     */
    RedPacketBean redPacketData;

    public void setmListener(PostExecuteImpl mListener) {
        this.mListener = mListener;
    }

    public GetRedPacketSubmitAsyncTask(Context context, boolean isPassive) {
        super(context, isPassive);
    }


    @Override
    protected void onPostExecuteImpl(Object result) {
        Log.d(TAG, "onPostExecuteImpl: " + result);
        // The listener runs before the null check, so it also sees failures and can react
        // alongside the dialog.
        if (mListener != null) {
            mListener.onPostExecuteImpl(result);
        }
        if (result != null) {
            //请求成功，结果已交给监听者处理
        } else {
            //请求发送失败或异常
            new MaterialDialog.Builder(context)
                    .title(R.string.general_error)
                    .content(R.string.redpacket_form_error_message)
                    .positiveText(R.string.general_ok)
                    .show();
        }
    }


    @Override
    protected DataFromServer doInBackground(Object[] params) {

        redPacketData = new RedPacketBean();

        // String.valueOf accepts any id type. A null id is sent as the text "null".
        redPacketData.setRedpack_id(String.valueOf(params[0]));

        // The local user must already be set, since its uid is read without a null check.
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        redPacketData.setUser_uid(localUserInfo.getUser_uid());


        return HttpRestHelper.submitGetRedPacketToServer(redPacketData);
    }


}
