/*
 * Sends a message-delete request to the server in the background and only logs the returned result
 * on the UI thread.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

public class MessageDeleteAsync extends DataLoadingAsyncTask<String[], Integer, DataFromServer> {

    private static final String TAG = "MessageDeleteAsync";


    /**
     * @param pMessage 提示文本
     */
    public MessageDeleteAsync(Context context, String pMessage) {
        super(context, pMessage);
    }

    public MessageDeleteAsync(Context context, boolean pIsCancelable) {
        super(context, pIsCancelable);
    }

    @Override
    protected void onPostExecuteImpl(Object result) {
        Log.d(TAG,"onPostExecuteImpl: "+result);
    }

    @Override
    protected DataFromServer doInBackground(String[]... params) {
        JSONObject json = new JSONObject();
        // params[0] is the first String[] passed to execute, and the whole array is placed under
        // the fingerprint key.
        json.put("fingerprint",params[0]);


        return HttpRestHelper.submitMessageDeleteToServer(json);
    }
}
