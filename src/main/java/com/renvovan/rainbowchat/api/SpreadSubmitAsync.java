/*
 * Submits spread information for the logged-in user and passes the server's verdict to the
 * callback. doInBackground expects a String and then an Integer as its two arguments.
 * onPostExecuteImpl decodes the reply with Gson into a ResultBean.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.text.TextUtils;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 推广信息提交
 */
public class SpreadSubmitAsync extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {

    /**
     * 构造方法.
     *
     * @param context 上下文
     */
    public SpreadSubmitAsync(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        if (dataObject instanceof String) {
            ResultBean resultBean = new Gson().fromJson(dataObject.toString(), ResultBean.class);

            if (resultBean.getResultCode() == 0) {
                if (getSimpleCallback() != null) {
                    // On success the callback gets resultValue, or errMessage when resultValue is
                    // null or empty.
                    getSimpleCallback().onSuccess(TextUtils.isEmpty(resultBean.getResultValue()) ? resultBean.getErrMessage() : resultBean.getResultValue());
                }
            } else {
                if (getSimpleCallback() != null) {
                    // Every non-zero code is reported as 403 with the server's errMessage; a
                    // non-string result reaches no callback.
                    getSimpleCallback().onFailed(403, resultBean.getErrMessage());
                }
            }
        }
    }

    @Override
    protected DataFromServer doInBackground(Object... params) {

        // The casts throw ClassCastException if the arguments have other types, and fewer than two
        // arguments throws on index access.
        return HttpRestHelper.submitSpreadToServer(MyApplication.getInstance2().getIMClientManager().getLocalUserInfo().getUser_uid(), (String) params[0], (Integer) params[1]);
    }
}
