/*
 * Sends a request keyed by message fingerprint through HttpRestHelper in the background and
 * discards the result.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

public class MessageRevokeAsync extends DataLoadingAsyncTask<Integer[], Integer, DataFromServer> {
    /**
     * @param pMessage 提示文本
     */
    public MessageRevokeAsync(Context context, String pMessage) {
        super(context, pMessage);
    }

    public MessageRevokeAsync(Context context, boolean pIsCancelable) {
        super(context, pIsCancelable);
    }

    @Override
    protected DataFromServer doInBackground(Integer[]... params) {
        JSONObject json = new JSONObject();
        // params[0] is the first Integer[] passed to execute, and the whole array is stored under
        // fingerprint.
        json.put("fingerprint",params[0]);


        // Posts through submitMessageDeleteToServer, the same helper MessageDeleteAsync uses.
        return HttpRestHelper.submitMessageDeleteToServer(json);

    }

    @Override
    protected void onPostExecuteImpl(Object result) {

    }
}
