/*
 * Sends a new bank card to the server in the background, then on the main thread turns a
 * resultCode of 0 into two EventBus posts: a CardBean for the card, then CardEvent(true). Any
 * failure is only logged and posts nothing.
 */
package com.renvovan.rainbowchat.logic.more.wallet;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardBean;
import com.renvovan.rainbowchat.logic.more.wallet.dto.CardEvent;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * 添加银行卡的提交ASYNC任务。
 * <p>
 * 参数依次为：用户uid、卡号、持卡人姓名、银行名称。服务端返回 resultCode 0 时表示添加成功，
 * 随后通过EventBus发出新卡（{@link CardBean}，卡列表界面据此添加一行）和完成事件（{@link CardEvent}）。
 */
public class SubmitBankAsync extends AsyncTask<String, Integer, DataFromServer> {

    private static final String TAG = "SubmitBankAsync";

    private String cardNum = null;
    private String bankName = null;

    @Override
    protected DataFromServer doInBackground(String... strings) {
        // Card number and bank name are kept in fields for onPostExecute; the holder name at index
        // 2 is only sent. At least four parameters are needed.
        cardNum = strings[1];
        bankName = strings[3];
        return HttpRestHelper.submitBankCardToServer(strings[0], strings[1], strings[2], strings[3]);
    }

    @Override
    protected void onPostExecute(DataFromServer dataFromServer) {
        super.onPostExecute(dataFromServer);

        if (dataFromServer == null || !dataFromServer.isSuccess() || dataFromServer.getReturnValue() == null) {
            Log.w(TAG, "银行卡提交失败：服务端无有效返回");
            return;
        }

        // The return value's text is parsed as a ResultBean; any resultCode other than 0 logs
        // errMessage.
        ResultBean result = new Gson().fromJson(dataFromServer.getReturnValue().toString(), ResultBean.class);
        if (result != null && result.getResultCode() == 0) {
            // The card type is always this fixed text, whatever card was entered.
            EventBus.getDefault().post(new CardBean(cardNum, "储蓄卡", bankName));
            EventBus.getDefault().post(new CardEvent(true));
        } else {
            Log.w(TAG, "银行卡提交失败：" + (result == null ? null : result.getErrMessage()));
        }
    }
}
