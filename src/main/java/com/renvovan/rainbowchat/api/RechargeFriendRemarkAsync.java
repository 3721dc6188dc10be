/*
 * Sends a changed remark for one friend to the server and reports the outcome through the task's
 * callback. doInBackground takes the first UserElementEntity and sends the local user's uid, the
 * friend's uid and the entity's ex12 value. onPostExecuteImpl turns the reply into onSuccess or
 * onFailed. If no callback is set, the result is dropped.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

public class RechargeFriendRemarkAsync extends DataLoadingAsyncTask<UserElementEntity, Integer, DataFromServer>{
    public RechargeFriendRemarkAsync(Context context, boolean showWaitDialog) {
        super(context, showWaitDialog);
    }

    @Override
    protected DataFromServer doInBackground(UserElementEntity... params) {
        // With no entity the task returns null, and a null result is reported as failure 500 with
        // the empty-parameter message.
        if (params != null && params.length >0){
            return rechargeFriendRemark(params[0]);
        }

        return null;
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        if (getSimpleCallback() == null){
            return;
        }
        if (dataObject == null) {
            getSimpleCallback().onFailed(500, context.getString(R.string.roster_return_parameter_empty));
        } else {
            if (dataObject instanceof String) {
                String str = dataObject.toString();
                // resultCode is read as a string, so a JSON number 0 and the string "0" both count
                // as success; a missing key gives null and takes the failure branch.
                String resultCode = JSON.parseObject(str).getString("resultCode");
                if ("0".equals(resultCode)) {
                    getSimpleCallback().onSuccess(resultCode);
                } else {
                    getSimpleCallback().onFailed(-1, context.getString(R.string.roster_recharge_remark_return_failure));
                }
            } else {
                // A non-null result that is not a String is reported as -1 with the
                // parameter-error message.
                getSimpleCallback().onFailed(-1, context.getString(R.string.roster_return_parameter_error));
            }
        }
    }

    private DataFromServer rechargeFriendRemark(UserElementEntity param){
        DataFromServer dfsObj = null;
        // A null entity sends no request and returns null.
        if (param !=null) {
            // 提交备注修改到服务端
            dfsObj = HttpRestHelper.submitRechargeFriendRemark2Server(MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid(),
                    param.getUser_uid(), param.getEx12());
        }

        return dfsObj;
    }
}
