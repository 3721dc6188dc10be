/*
 * Deletes one favourite, identified by its message fingerprint, for the local user on the server
 * and reports through the simple callback. The reply is parsed as a ResultBean: code 0 gives
 * onSuccess with the result value, and anything else gives onFailed.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 删除一条收藏的ASYNC任务：参数为被收藏消息的指纹。成功时回调 onSuccess(服务端返回值)，
 * 失败时回调 onFailed(错误码, 错误信息)。
 */
public class CollectionDeleteAsync extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
    public CollectionDeleteAsync(Context context, boolean showWaitDialog) {
        super(context, showWaitDialog);
    }

    @Override
    protected DataFromServer doInBackground(String... params) {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        if (localUserInfo == null || params == null || params.length == 0)
            return null;
        // Only the first parameter is sent; extra fingerprints are ignored.
        return HttpRestHelper.submitCollectionDeleteToServer(localUserInfo.getUser_uid(), params[0]);
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        // With no callback set, the reply is not even parsed.
        if (getSimpleCallback() == null) {
            return;
        }
        // Unlike the blacklist task, a null reply is treated like an unparsable one and reported
        // with code -1.
        ResultBean result = dataObject == null ? null : new Gson().fromJson(dataObject.toString(), ResultBean.class);
        if (result == null) {
            getSimpleCallback().onFailed(-1, context.getString(R.string.roster_return_parameter_error));
        } else if (result.getResultCode() == 0) {
            getSimpleCallback().onSuccess(result.getResultValue());
        } else {
            getSimpleCallback().onFailed(result.getResultCode(), result.getErrMessage());
        }
    }
}
