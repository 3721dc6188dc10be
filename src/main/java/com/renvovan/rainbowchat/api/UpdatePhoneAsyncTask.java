/*
 * Changes a user's bound phone number and, on success, logs the user out and opens the login
 * screen. doInBackground builds a UserRegisterBean from four positional strings (area code, phone,
 * verification code, uid) and submits it. onPostExecuteImpl decodes the reply with Gson into a
 * ResultBean and maps each known result code to a toast. A non-string result shows a generic error
 * dialog instead.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.google.gson.Gson;
import com.welrilix.baselib.bean.ResultBean;
import com.welrilix.baselib.bean.UserRegisterBean;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.http.logic.dto.VerifyCodeProcessResult;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.Observable;
import java.util.Observer;

/**
 * 修改手机号码
 */
public class UpdatePhoneAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
    private UserRegisterBean registerData = null;

    public UpdatePhoneAsyncTask(Context context) {
        super(context, context.getResources().getString(R.string.general_submitting));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected DataFromServer doInBackground(String... params) {
        // params needs four entries; the uid comes from the caller rather than from the local user
        // info.
        registerData = new UserRegisterBean();
        registerData.setPhone_area(params[0]);
        registerData.setUser_phone(params[1]);
        registerData.setCode(params[2]);
        registerData.setUser_uid(params[3]);
        return HttpRestHelper.submitUpdatePhoneToServer(registerData);
    }

    @Override
    protected void onPostExecute(DataFromServer dataObject) {
        super.onPostExecute(dataObject);
    }

    @Override
    protected void onPostExecuteImpl(Object dataObject) {
        if (dataObject instanceof String) {
            ResultBean resultBean = new Gson().fromJson(dataObject.toString(), ResultBean.class);
            if (resultBean.getResultCode() == 0) {
                // Logout runs without confirmation against the application context, and the
                // observer passed in opens the login screen.
                LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Context appContext = MyApplication.getInstance2();
                        Intent i = IntentFactory.createLoginIntent(appContext);
                        // NEW_TASK is needed because startActivity is called on the application
                        // context rather than on an Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(i);
                    }
                });
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_PHONE$ILLEGAL) {
                ToastUtil.show(context, "手机号码无效");
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_DB$ERROR) {
                ToastUtil.show(context, "系统错误");
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_VCODE$NOT$EXIST) {
                ToastUtil.show(context, "验证码不存在");
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_VCODE$INVALID) {
                ToastUtil.show(context, "验证码不正确");
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_VCODE$EXPIRE) {
                ToastUtil.show(context, "验证码已过期");
            } else if (resultBean.getResultCode() == VerifyCodeProcessResult.RESULT_CODE_PHONE$REUSED) {
                ToastUtil.show(context, "手机号已被绑定");
            } else {
                // Any code not listed above falls back to the generic failure toast.
                ToastUtil.show(context, "修改失败");
            }
        } else {
            // The dialog uses the general_error string for both its title and its content.
            MaterialDialog materialDialog = new MaterialDialog.Builder(context)
                    .title(R.string.general_error)
                    .content(R.string.general_error)
                    .positiveText(R.string.general_ok)
                    .show();
        }
    }
}
