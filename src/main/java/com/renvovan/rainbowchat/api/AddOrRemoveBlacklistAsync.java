/*
 * Adds a user to, or removes a user from, the local user's blacklist on the server in the
 * background, then reports the outcome through the task's simple callback. doInBackground sends
 * the request with the local uid, and onPostExecuteImpl parses the reply as a ResultBean and
 * chooses success or failure.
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
 * 把用户加入或移出黑名单的ASYNC任务。
 * <p>
 * 参数依次为：对方uid、"1"（加入黑名单）或"0"（移出黑名单）。成功时回调 onSuccess(服务端返回的提示文本)，
 * 失败时回调 onFailed(错误码, 错误信息)。
 */
public class AddOrRemoveBlacklistAsync extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
    public AddOrRemoveBlacklistAsync(Context context, boolean showWaitDialog) {
        super(context, showWaitDialog);
    }

    @Override
    protected DataFromServer doInBackground(String... params) {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // Without a logged-in user or both parameters no request is sent; the null result later
        // reaches onFailed with code 500.
        if (localUserInfo == null || params == null || params.length < 2)
            return null;
        return HttpRestHelper.submitAddOrRemoveBlacklistToServer(localUserInfo.getUser_uid(), params[0], params[1]);
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        if (getSimpleCallback() == null) {
            return;
        }
        if (dataObject == null) {
            getSimpleCallback().onFailed(500, context.getString(R.string.roster_return_parameter_empty));
            return;
        }

        // Result code 0 means success and passes the result value on; any other code passes the
        // server's code and error message.
        ResultBean result = new Gson().fromJson(dataObject.toString(), ResultBean.class);
        if (result == null) {
            getSimpleCallback().onFailed(-1, context.getString(R.string.roster_return_parameter_error));
        } else if (result.getResultCode() == 0) {
            getSimpleCallback().onSuccess(result.getResultValue());
        } else {
            getSimpleCallback().onFailed(result.getResultCode(), result.getErrMessage());
        }
    }
}
