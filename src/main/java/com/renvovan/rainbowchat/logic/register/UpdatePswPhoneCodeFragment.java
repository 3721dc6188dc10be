/*
 * Lets the user reset a password with a phone verification code. The user picks a country through
 * a picker activity, asks for an SMS code, and then submits. The picker result is stored in
 * countryNumber, and both the code request and the reset request send that value. Asking for a
 * code starts a reusable 60-second countdown that blocks the button; onDestroy cancels it. The
 * submit path checks phone, then password, then code, and sends them with PhoneUpdatePswAsyncTask;
 * the hosting activity is finished only on success.
 */
package com.renvovan.rainbowchat.logic.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selsatec.android.MD5Util;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.GetPhoneCodeAsyncTask;
import com.renvovan.rainbowchat.api.PhoneUpdatePswAsyncTask;
import com.renvovan.rainbowchat.utils.IntentFactory;

public class UpdatePswPhoneCodeFragment extends Fragment implements View.OnClickListener {
    TextView tv_area_code;
    TextView tv_get_phone_code;
    EditText et_phone, et_phone_code, et_password,et_password2;
    Button btn_submit;

    /**
     * Defaults used until the picker returns a result; countryNumber is the dialling prefix passed
     * first to both async tasks.
     */
    private String countryName = "中国";
    private String countryNumber = "+86";

    //验证码60秒计时器
    private CountDownTimer timeVerifyCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updatepsw_phone,container,false);
        init(view);
        return view;
    }

    private void init(View view) {
        tv_area_code = view.findViewById(R.id.tv_area_code);
        tv_get_phone_code = view.findViewById(R.id.tv_get_phone_code);
        et_phone = view.findViewById(R.id.et_phone);
        et_phone_code = view.findViewById(R.id.et_phone_code);
        et_password = view.findViewById(R.id.et_password);
        et_password2 = view.findViewById(R.id.et_password2);
        btn_submit = view.findViewById(R.id.btn_submit);

        tv_area_code.setOnClickListener(this);
        tv_get_phone_code.setOnClickListener(this);
        btn_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_area_code:
                Intent intent = IntentFactory.createCountryIntent(getActivity());
                // Request code 4 must match the check in onActivityResult, or the chosen country
                // is ignored.
                startActivityForResult(intent, 4);
                break;
            case R.id.tv_get_phone_code:
                String phone = et_phone.getText().toString();
                // An empty phone only shows an error if the fragment is still attached; it always
                // returns, so no request or countdown starts.
                if (TextUtils.isEmpty(phone)) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        et_phone.setError(activity.getString(R.string.register_input_phone));
                        et_phone.requestFocus();
                    }
                    return;
                }

                // The countdown starts as soon as the request is fired, without waiting for the
                // server's answer.
                requestGetCode(phone);
                startGitCodeTime();

                break;
            case R.id.btn_submit:
                if (TextUtils.isEmpty(et_phone.getText().toString())) {
                    Context context = getContext();
                    if (context != null) {
                        et_phone.setError(context.getString(R.string.register_input_phone));
                        et_phone.requestFocus();
                    }
                    return;
                }

                String pwd = et_password.getText().toString();
                // The password must be non-empty, at least 6 characters, and equal to the
                // confirmation. For example, "abc12" fails on length, and "abcdef" against
                // "abcdeg" fails on mismatch; both fields get the same error.
                if (TextUtils.isEmpty(pwd) || pwd.length() < 6 || !pwd.equals(et_password2.getText().toString())) {
                    et_password.setError(getString(R.string.general_password_error));
                    et_password2.setError(getString(R.string.general_password_error));
                    et_password2.requestFocus();
                    return;
                }

                // The code is checked last, so the phone and password errors come before it.
                if (TextUtils.isEmpty(et_phone_code.getText().toString())) {
                    et_phone_code.setError(getString(R.string.general_enter_verification_code));
                    et_phone_code.requestFocus();
                    return;
                }

                PhoneUpdatePswAsyncTask phoneReigsterAsyncTask = new PhoneUpdatePswAsyncTask(getActivity(), getString(R.string.login_form_loading_login), 0x27);
                phoneReigsterAsyncTask.setSimpleCallback(new SimpleCallback() {
                    @Override
                    public void onSuccess(Object response) {
                        // getActivity can be null if the fragment was detached before the server
                        // answered.
                        FragmentActivity activity = getActivity();
                        if(activity!=null){
                            activity.finish();
                        }
                    }

                    @Override
                    public void onFailed(int status, String msg) {

                    }

                    @Override
                    public void onException(Throwable throwable) {

                    }
                });

                // Order is prefix, trimmed phone, trimmed password passed through MD5Util.getMD5,
                // then the trimmed code. The length check above used the untrimmed text.
                phoneReigsterAsyncTask.execute(countryNumber,
                        et_phone.getText().toString().trim(),
                        MD5Util.getMD5(et_password.getText().toString().trim()),
                        et_phone_code.getText().toString().trim());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 with RESULT_OK updates the country; a cancelled picker keeps the
        // previous values. The label reads like "中国(+86)" for the defaults.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                countryName = data.getStringExtra("countryName");
                countryNumber = data.getStringExtra("countryNumber");
                tv_area_code.setText(countryName + "(" + countryNumber + ")");
            }
        }
    }

    /**
     * Sends the current prefix, the phone and a fixed "2" through GetPhoneCodeAsyncTask.
     */
    private void requestGetCode(String phone) {
        GetPhoneCodeAsyncTask getPhoneCodeAsyncTask = new GetPhoneCodeAsyncTask(getActivity(), getString(R.string.general_send), 0x27);
        getPhoneCodeAsyncTask.setSimpleCallback(new SimpleCallback() {
            @Override
            public void onSuccess(Object response) {

            }

            @Override
            public void onFailed(int status, String msg) {
                // Restores the button label, clickability and colour so the user can ask again.
                tv_get_phone_code.setText(R.string.login_form_get_phone_code);
                tv_get_phone_code.setFocusable(true);
                tv_get_phone_code.setClickable(true);
                tv_get_phone_code.setTextColor(getResources().getColor(R.color.tx_theme_yello));
            }

            @Override
            public void onException(Throwable throwable) {

            }
        });
        getPhoneCodeAsyncTask.execute(countryNumber, phone,"2");
    }

    private void startGitCodeTime() {
        // The timer is built once and reused; each call to start() restarts the full 60 seconds.
        if(timeVerifyCode == null) {
            // Runs 60000 ms with a tick every 1000 ms. A tick at 59500 ms shows "(59) s" because
            // of integer division.
            timeVerifyCode = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Every tick sets the button unclickable again, so it stays blocked for the
                    // whole countdown.
                    tv_get_phone_code.setTextColor(getResources().getColor(R.color.light_gray_for_text));
                    tv_get_phone_code.setClickable(false);
                    tv_get_phone_code.setText("(" + millisUntilFinished / 1000 + ") s");
                }

                @Override
                public void onFinish() {
                    // When the countdown ends the button returns to its original text, colour and
                    // clickable state.
                    tv_get_phone_code.setText(R.string.login_form_get_phone_code);
                    tv_get_phone_code.setFocusable(true);
                    tv_get_phone_code.setClickable(true);
                    tv_get_phone_code.setTextColor(getResources().getColor(R.color.tx_theme_yello));
                }
            };
        }
        timeVerifyCode .start();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from touching views after the fragment is gone.
        if (timeVerifyCode != null) {
            timeVerifyCode.cancel();
        }
    }
}
