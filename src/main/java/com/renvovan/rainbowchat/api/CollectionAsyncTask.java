/*
 * Sends one or more message fingerprints to the server to be saved as favourites for the local
 * user, then shows a toast with the outcome; no callback is used.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.google.gson.Gson;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.bean.ResultBean;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 收藏聊天消息的ASYNC任务：参数为要收藏的消息的指纹（一个或多个），完成后提示收藏结果。
 */
public class CollectionAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
    public CollectionAsyncTask(Context context) {
        super(context, false);
    }

    @Override
    protected DataFromServer doInBackground(String... fingerPrints) {
        UserElementEntity localUserInfo = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
        // No request is made without a logged-in user or at least one fingerprint, and that case
        // later shows the failure toast.
        if (localUserInfo == null || fingerPrints == null || fingerPrints.length == 0)
            return null;
        return HttpRestHelper.submitCollectionToServer(localUserInfo.getUser_uid(), fingerPrints);
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        // A null reply, an unparsable reply and any non-zero result code all lead to the same
        // warning toast.
        ResultBean result = dataObject == null ? null : new Gson().fromJson(dataObject.toString(), ResultBean.class);
        if (result != null && result.getResultCode() == 0)
            WidgetUtils.showToast(context, context.getString(R.string.model_collection_success), WidgetUtils.ToastType.OK);
        else
            WidgetUtils.showToast(context, context.getString(R.string.model_collection_failed), WidgetUtils.ToastType.WARN);
    }
}
