/*
 * Submits an update to the permission for viewing member information and shows the server's
 * message as a toast. doInBackground forwards three strings plus an integer parsed from the
 * fourth. onPostExecuteImpl shows the resultValue from the Gson-decoded reply.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.os.Build;

import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 设置查看群成员信息权限
 */
public class UpdateSeeMemberPermissionAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {

    /**
     * 构造方法.
     *
     * @param context 上下文
     */
    public UpdateSeeMemberPermissionAsyncTask(Context context) {
        super(context, context.getResources().getString(R.string.general_submitting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected DataFromServer doInBackground(String... params) {
        // params[3] must be a decimal integer, or Integer.parseInt throws NumberFormatException on
        // the worker thread.
        return HttpRestHelper.submitUpdateSeeMemberPermissionToServer(params[0], params[1], params[2], Integer.parseInt(params[3]));
    }

    @Override
    protected void onPostExecute(DataFromServer dataObject) {
        // The base post-execute step runs only on API 17 and above; on older releases this
        // override does nothing with the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.onPostExecute(dataObject);
        }
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        if (dataObject instanceof String) {
            ResultBean resultBean = new Gson().fromJson(dataObject.toString(), ResultBean.class);
            // Both outcomes show resultValue, so the message text comes entirely from the server;
            // a non-string result shows nothing.
            if (resultBean.getResultCode() == 0) {
                ToastUtil.show(context, resultBean.getResultValue());
            } else {
                ToastUtil.show(context, resultBean.getResultValue());
            }
        }
    }
}
