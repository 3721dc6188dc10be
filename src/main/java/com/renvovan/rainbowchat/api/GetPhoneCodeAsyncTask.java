/*
 * Requests a phone verification code. doInBackground packs the area code, phone number and code
 * type into JSON and sends them with the action number. onPostExecuteImpl reads resultCode from
 * the reply text: 0 passes the raw text to onSuccess, 1 shows an invalid-phone dialog and calls
 * onFailed, and any other code calls onFailed as unknown.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 获取验证码
 */
public class GetPhoneCodeAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {

    
    /**
     * action selects the server operation for submitPhoneCodeToServer. It replaces the field's 36,
     * because field initializers run before the constructor body.
     */
    public GetPhoneCodeAsyncTask(Context context, String tip, int action) {
        super(context, tip);
        this.action = action;
    }

    private int action = 36;
    private SimpleCallback<String> simpleCallback;

    @Override
    public void setSimpleCallback(SimpleCallback simpleCallback) {
        this.simpleCallback = simpleCallback;
    }

    @Override
    protected void onPostExecuteImpl(Object result) {
        // Results that are not a String are ignored, and no callback fires.
        if (result instanceof String) {
            String data = (String) result;
            JSONObject jsonObject = JSONObject.parseObject(data);
            if (jsonObject.getIntValue("resultCode") == 0) {
                //请求发送成功，resultCode=0

            } else if (jsonObject.getIntValue("resultCode") == 1) {
                //参数异常时resultCode=1
                new MaterialDialog.Builder(context)
                        .title(R.string.login_form_error_psw_tip)
                        .content("手机号无效")
                        .positiveText(R.string.general_ok)
                        .show();
                if (simpleCallback != null) {
                    simpleCallback.onFailed(jsonObject.getIntValue("resultCode"), "手机号无效");
                }
                // Returning here keeps onSuccess from also firing after a failure.
                return;

            } else {
                //其他错误
                if (simpleCallback != null) {
                    simpleCallback.onFailed(jsonObject.getIntValue("resultCode"), "未知错误");
                }
                return;
            }

            if (simpleCallback != null) {
                simpleCallback.onSuccess(data);
            }
        }


    }

    @Override
    protected DataFromServer doInBackground(String... params) {
        JSONObject jsonObject = new JSONObject();
        // params needs at least three entries in this order: area, phone, code type. Fewer entries
        // throw ArrayIndexOutOfBoundsException.
        jsonObject.put("phone_area", params[0]);
        jsonObject.put("user_phone", params[1]);
        jsonObject.put("code_type", params[2]);
        return HttpRestHelper.submitPhoneCodeToServer(jsonObject, action);
    }
}
