/*
 * Lets the logged-in user replace their phone number with a new one verified by an SMS code.
 * initViews loads the layout and the cached local user, and initListeners routes three views to
 * onClick. From there the user can open a country picker (request code 4), request a code, which
 * also starts a 120-second countdown, or submit. The chosen area code is kept in countryNumber and
 * sent as the first argument to both network tasks. onDestroy cancels the countdown.
 */
package com.renvovan.rainbowchat.logic.more;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.GetPhoneCodeAsyncTask;
import com.renvovan.rainbowchat.api.UpdatePhoneAsyncTask;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.renvovan.rainbowchat.utils.ToolKits;

/**
 * * 修改手机号码
 */
public class UpdatePhoneActivity extends DataLoadableActivity implements View.OnClickListener {
    private TextView tv_area_code = null;
    private TextView tv_get_phone_code = null;
    private Button btn_submit = null;
    UserElementEntity userElementEntity;

    /**
     * Defaults shown until the country picker returns a choice; only countryNumber is sent to the
     * server tasks.
     */
    private String countryName = "中国";
    private String countryNumber = "+86";

    private EditText et_phone;
    private EditText et_phone_code;


    //验证倒计时
    private CountDownTimer timeVerifyCode;

    @Override
    protected void initViews() {
        customeTitleBarResId = R.id.register_form_titleBar;
        setContentView(R.layout.activity_update_phone);
        // The local user is read once here; onClick compares against its phone and fireSave sends
        // its uid.
        userElementEntity = MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo();
        setTitle(R.string.account_security);

        // Nothing is loaded through queryData, which returns null, and refreshToView does nothing.
        setLoadDataOnCreate(false);
        tv_area_code = (TextView) findViewById(R.id.tv_area_code);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_phone_code = (EditText) findViewById(R.id.et_phone_code);
        tv_get_phone_code = (TextView) findViewById(R.id.tv_get_phone_code);
        btn_submit = (Button) findViewById(R.id.btn_submit);
    }


    @Override
    protected void initListeners() {
        tv_area_code.setOnClickListener(this);
        tv_get_phone_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_area_code:
                // Request code 4 is matched by the area-code branch in onActivityResult.
                startActivityForResult(IntentFactory.createCountryIntent((Activity) context), 4);
                break;
            case R.id.tv_get_phone_code:
                String username = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    et_phone.setError($$(R.string.register_input_phone));
                    return;
                }
                // Refuses to request a code when the entered number equals the user's current
                // phone, e.g. typing the same number shows the both-numbers error.
                if (userElementEntity.getUser_phone().equals(username)) {
                    et_phone.setError($$(R.string.register_both_phone_number));
                    return;
                }
                requestGetCode(username);
                // The countdown starts as soon as the asynchronous request is launched, without
                // waiting for its outcome.
                startGitCodeTime();
                break;
            case R.id.btn_submit:
                fireSave();
                break;
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped here, so the check inside case 3 always
        // passes once reached.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            //修改手机号码成功后，并验证成功，则关闭本界面
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                break;
            // 选择国家/地区区号后返回
            case 4:
                // Reads the picker's extras; with the defaults the label reads "中国(+86)".
                countryName = data.getStringExtra("countryName");
                countryNumber = data.getStringExtra("countryNumber");
                tv_area_code.setText(countryName + "(" + countryNumber + ")");
                break;
            default:
                break;
        }
    }


    private void requestGetCode(String phoneNumber) {
        // Sends area code, number and the literal "3" as task parameters, alongside the
        // constructor's message and 36.
        new GetPhoneCodeAsyncTask(context, $$(R.string.general_send), 36).execute(countryNumber, phoneNumber, "3");
    }


    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    protected void refreshToView(Object returnValue) {
    }

    private void startGitCodeTime() {
        // 120000 ms total with a 1000 ms tick, so the label counts down from about "(119) s" to
        // "(0) s".
        timeVerifyCode = new CountDownTimer(1000 * 120, 1000) { // 倒计时120秒，每秒刷新一次
            @Override
            public void onTick(long millisUntilFinished) {
                tv_get_phone_code.setTextColor(getResources().getColor(R.color.light_gray_for_text));
                // Keeping the view unclickable for the whole countdown stops a second tap from
                // sending another code and starting a second timer.
                tv_get_phone_code.setClickable(false);
                tv_get_phone_code.setText("(" + millisUntilFinished / 1000 + ") s");
            }
            @Override
            public void onFinish() {
                tv_get_phone_code.setText(R.string.login_form_get_phone_code);
                tv_get_phone_code.setFocusable(true);
                tv_get_phone_code.setClickable(true);
                tv_get_phone_code.setTextColor(getResources().getColor(R.color.tx_theme_yello));
            }
        };
        timeVerifyCode.start();
    }


    private void fireSave() {
        // Checks run in order: input that ToolKits.isEmail accepts is rejected first, then an
        // empty code; only if both pass does the update task run.
        if (ToolKits.isEmail(String.valueOf(et_phone.getText()).trim())) {
            et_phone.setError($$(R.string.login_form_hint_phone));
            return;
        } else if (TextUtils.isEmpty(String.valueOf(et_phone_code.getText()).trim())) {
            et_phone_code.setError($$(R.string.login_form_hint_phone_code_empty));
            return;
        } else {
            UpdatePhoneAsyncTask updatePhoneAsyncTask = new UpdatePhoneAsyncTask(context);
            String phoneNumber = et_phone.getText().toString().trim();
            String emailCode = et_phone_code.getText().toString().trim();
            // Task arguments are area code, new number, the entered code and the user's uid, in
            // that order.
            updatePhoneAsyncTask.execute(countryNumber, phoneNumber, emailCode, userElementEntity.getUser_uid());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //销毁内部计时器
        if (null != timeVerifyCode) {
            // Cancelling stops later ticks from touching views of a destroyed screen; the null
            // check covers a screen where no code was ever requested.
            timeVerifyCode.cancel();
        }
    }
}
