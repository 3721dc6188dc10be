/*
 * Changes the logged-in user's password. The title bar's right button submits and the
 * forgot-password link opens the reset screen. checkPasswordValid runs first; if it passes,
 * DataAsyncTask sends the old password, new password and uid to the server in the background. A
 * result of "1" shows success, logs out and reopens login in a fresh task; "2" reports a wrong old
 * password; anything else shows a generic error. The DataLoadableActivity data hooks are left
 * empty.
 */
package com.renvovan.rainbowchat.logic.safety;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.lang.ref.SoftReference;
import java.util.Observable;
import java.util.Observer;

public class ReChangePwdActivity extends DataLoadableActivity implements View.OnClickListener {


    /**
     * 请求执行动作标识常量：修改密码
     * */
    private static final int IS_CHANGE_PASSWORD = 1;

    //原密码
    private EditText oldPswView;
    //新密码
    private EditText newPswView;
    //再输一次新密码
    private EditText reNewPswView;

    @Override
    protected void initViews() {
        customeTitleBarResId=R.id.rechange_pwd_info_title_bar;
        setContentView(R.layout.activity_rechange_pwd);
        setTitle(R.string.rechange_pwd_title);

        oldPswView = (EditText) findViewById(R.id.user_info_update_user_psw_old_psw);
        newPswView = (EditText) findViewById(R.id.user_info_update_user_psw_new_psw);
        reNewPswView =(EditText) findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

        // The title bar's general button is reused as Save; onClick matches it by its
        // widget_title_right_generalBtn id.
        Button tmpUpdatePswSubmitBtn = this.getCustomeTitleBar().getRightGeneralButton();

        findViewById(R.id.tv_forgot_pwd).setOnClickListener(this);


        tmpUpdatePswSubmitBtn.setVisibility(View.VISIBLE);
        tmpUpdatePswSubmitBtn.setTextColor(getResources().getColor(R.color.colorAccent));
        tmpUpdatePswSubmitBtn.setText($$(R.string.general_save));
        tmpUpdatePswSubmitBtn.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_forgot_pwd://忘记密码
                startActivity(IntentFactory.createForgetPassWordIntent(this));
                break;
            case R.id.widget_title_right_generalBtn://保存提交
                if(checkPasswordValid(oldPswView, newPswView, reNewPswView))
                {
                    String newPsw = String.valueOf(newPswView.getText());
                    String oldPsw = String.valueOf(oldPswView.getText());

                    UserElementEntity localUserInfo = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();

                    // The task is taken from the SoftReference right after construction and kept
                    // by the local variable while it runs.
                    SoftReference<DataAsyncTask> softAsyckTaskRef = new SoftReference<DataAsyncTask>(new DataAsyncTask());
                    DataAsyncTask divDataAsyncTask = softAsyckTaskRef.get();//真正处理
                    // Argument order must match doInBackground: action, old password, new
                    // password, uid.
                    divDataAsyncTask.execute( IS_CHANGE_PASSWORD, oldPsw , newPsw , localUserInfo.getUser_uid() );
                }
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in this order: old empty, new empty, repeat empty, new and repeat differ, new
     * shorter than 6, old equals new. The first failure marks its field, focuses it and returns
     * false. For example, old, new and repeat all "abc123" passes the first five checks and fails
     * the last.
     */
    private boolean checkPasswordValid(TextView tmpOldPswEt, TextView tmpNewPswEt, TextView tmpRenewPswEt)
    {
        String oldPsw = String.valueOf(tmpOldPswEt.getText());
        String newPsw = String.valueOf(tmpNewPswEt.getText());
        String repeatNewPsw = String.valueOf(tmpRenewPswEt.getText());

        // null和空字符串判断
        if(CommonUtils.isStringEmpty(oldPsw))
        {
            tmpOldPswEt.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
            tmpOldPswEt.requestFocus();
            return false;
        }

        // null和空字符串判断
        if(CommonUtils.isStringEmpty(newPsw))
        {
            tmpNewPswEt.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
            tmpNewPswEt.requestFocus();
            return false;
        }

        // null和空字符串判断
        if(CommonUtils.isStringEmpty(repeatNewPsw))
        {
            tmpRenewPswEt.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
            tmpRenewPswEt.requestFocus();
            return false;
        }

        // 两次密码输入不一致
        if(!newPsw.equals(repeatNewPsw))
        {
            tmpNewPswEt.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
            tmpRenewPswEt.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
            tmpRenewPswEt.requestFocus();
            return false;
        }

        // Length is checked only after the two new entries match, so a short mismatched pair
        // reports the mismatch first.
        if(newPsw.length() < 6)
        {
            tmpNewPswEt.setError($$(R.string.user_info_update_user_psw_length));
            tmpNewPswEt.requestFocus();
            return false;
        }

        if(oldPsw.equals(newPsw))
        {
            tmpNewPswEt.setError($$(R.string.user_info_update_user_psw_old_equal_new));
            tmpNewPswEt.requestFocus();
            return false;
        }

        return true;
    }



    @SuppressLint("StaticFieldLeak")
    class DataAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {

        /**
         * Stored in the background step so onPostExecuteImpl knows which action the result belongs
         * to.
         */
        private int sysActionConst = 0;//请求执行动作标识常量：1=修改密码

        DataAsyncTask() {
            super(ReChangePwdActivity.this, $$(R.string.general_submitting));
        }

        @Override
        protected DataFromServer doInBackground(Object... params) {

            //params[0]为动作标识符
            sysActionConst = (int)params[0];

            // Any other action returns null, which falls through to the generic error toast.
            if (sysActionConst == IS_CHANGE_PASSWORD) {
                return HttpRestHelper.submitUserPasswordModifiyToServer((String) params[1],(String) params[2],(String) params[3]);
            }
            return null;
        }

        @Override
        protected void onPostExecuteImpl(Object o) {
            // The generic error is the default for any result other than "1" or "2".
            int resultForToast = R.string.general_error;

            if ("1".equals(o)) {
                resultForToast = R.string.user_info_update_success;

                // 修改密码成功，自动后台注销
                LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, new Observer(){
                    @Override
                    public void update(Observable observable, Object o) {
                        Context ctx = MyApplication.getInstance2();
                        Intent intent = IntentFactory.createLoginIntent(ctx);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ctx.startActivity(intent);
                        finish();
                    }});
            }
            if(sysActionConst == IS_CHANGE_PASSWORD)
            {
                // "2" is read as a wrong old password only for the change-password action.
                if("2".equals(o)) {
                    resultForToast = R.string.user_info_update_user_psw_old_psw_false;
                }
            }
            // The toast is shown for every outcome, including success, while the logout is in
            // progress.
            Toast.makeText(ReChangePwdActivity.this, resultForToast, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * No data is loaded through the base class; everything on this screen is driven by
     * DataAsyncTask.
     */
    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object o) {

    }



}
