/*
 * Phone-number and SMS-code login screen, hosted as a fragment. onCreateView inflates the layout
 * and wires four clickable views to onClick. onClick either returns to the previous screen, opens
 * the country picker, requests a code and starts a 120-second resend countdown, or runs the login
 * task. The area code starts as "+86", can be replaced through setArea, and is sent with both the
 * code request and the login. On login success it is saved, the portal opens and the host activity
 * finishes; the countdown is cancelled on code failure and in onDestroy.
 */
package com.renvovan.rainbowchat.logic.launch;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.GetPhoneCodeAsyncTask;
import com.renvovan.rainbowchat.api.LoginPhone$CheckUpdateAsyc;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 其他登录Fragment
 */

public class LoginOtherFragment extends Fragment implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_phone_code;
    private TextView tv_get_phone_code;
    private Button btn_next;
    private TextView tv_area_code;
    private Button bt_psw_login;

    /**
     * Created only when btn_next passes validation; onActivityResult forwards to it, so forwarding
     * relies on a login having been started.
     */
    LoginPhone$CheckUpdateAsyc loginCheckTask;
    private CountDownTimer timeVerifyCode;
    private String countryName;
    private String countryNumber;

    public static LoginOtherFragment newInstance() {
        return new LoginOtherFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_other, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        tv_area_code = view.findViewById(R.id.tv_area_code);
        et_phone = view.findViewById(R.id.et_phone);
        et_phone_code = view.findViewById(R.id.et_phone_code);
        tv_get_phone_code = view.findViewById(R.id.tv_get_phone_code);
        btn_next = view.findViewById(R.id.btn_next);
        bt_psw_login = view.findViewById(R.id.bt_psw_login);
        tv_area_code.setOnClickListener(this);
        tv_get_phone_code.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        bt_psw_login.setOnClickListener(this);
        // Defaults used until setArea is called; these are the values sent with the code request
        // and the login.
        countryName = "中国";
        countryNumber = "+86";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 is handed to the login task; every other result is ignored here.
        if (requestCode == 100) {
            loginCheckTask.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The country picker is started on the host activity with request code 4, so its result
     * arrives at the activity, not here; this is how the chosen name and code get pushed in. For
     * example, ("中国", "+86") displays "中国(+86)".
     */
    public void setArea(final String name, final String code) {
        this.countryName = name;
        this.countryNumber = code;
        tv_area_code.setText(name + "(" + code + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_psw_login:
                getActivity().onBackPressed();
                break;
            case R.id.tv_area_code:
                getActivity().startActivityForResult(IntentFactory.createCountryIntent(getActivity()), 4);
                break;
            case R.id.tv_get_phone_code:
                String phone = et_phone.getText().toString();
                // Unlike the btn_next check, the phone is not trimmed here, so a value of only
                // spaces passes and is sent.
                if (TextUtils.isEmpty(phone)) {
                    et_phone.setError(getString(R.string.login_form_hint_phone));
                    et_phone.requestFocus();
                    break;
                }
                // The request goes out before the countdown starts, and each tick of the countdown
                // makes this view unclickable.
                requestGetCode(phone);
                startGitCodeTime();
                break;
            case R.id.btn_next:
                // The phone is trimmed before the length test but the code field is not, so a code
                // of spaces still counts as entered.
                if (String.valueOf(et_phone.getText()).trim().length() <= 0) {
                    et_phone.setError(getString(R.string.login_form_hint_phone));
                    et_phone.requestFocus();
                    return;
                } else if (et_phone_code.getText().length() <= 0) {
                    et_phone_code.setError(getString(R.string.login_form_hint_phone_code));
                    et_phone_code.requestFocus();
                    return;
                }
                loginCheckTask = new LoginPhone$CheckUpdateAsyc(getContext());
                loginCheckTask.setSimpleCallback(loginCallback);
                // Arguments in order: login mode "phoneCode", area code, trimmed phone, untrimmed
                // code.
                loginCheckTask.execute("phoneCode", countryNumber, et_phone.getText().toString().trim(), et_phone_code.getText().toString());
                break;
        }
    }

    /**
     * Only onSuccess acts; on failure or exception the screen stays as it is.
     */
    SimpleCallback loginCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object data) {
            // Saved before the null check, so the area code is stored even if the fragment is no
            // longer attached.
            UserPreferences.saveUserAreaCode(countryNumber);
            if (getActivity() == null) {
                return;
            }
            startActivity(IntentFactory.createPortalIntent(getActivity()));
            getActivity().finish();
        }

        @Override
        public void onFailed(int errorCode, String errorMessage) {

        }

        @Override
        public void onException(Throwable t) {

        }
    };

    /**
     * 获取验证码
     */
    private void requestGetCode(String phone) {
        GetPhoneCodeAsyncTask getPhoneCodeAsyncTask = new GetPhoneCodeAsyncTask(getContext(), getString(R.string.general_send), 36);
        getPhoneCodeAsyncTask.setSimpleCallback(new SimpleCallback() {
            @Override
            public void onSuccess(Object data) {

            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                // Restores the view to the same state onFinish gives it and cancels the countdown,
                // so the user can ask again at once.
                tv_get_phone_code.setText(R.string.login_form_get_phone_code);
                tv_get_phone_code.setFocusable(true);
                tv_get_phone_code.setClickable(true);
                tv_get_phone_code.setTextColor(getResources().getColor(R.color.tx_theme_yello));
                timeVerifyCode.cancel();
            }

            @Override
            public void onException(Throwable t) {

            }
        });
        // Arguments: area code, phone as typed, and the literal "1".
        getPhoneCodeAsyncTask.execute(countryNumber, phone, "1");

    }

    /**
     * 开始获取验证码时间
     */
    private void startGitCodeTime() {
        // 120000 ms in total with a 1000 ms interval; a tick with 95400 ms left shows "(95) s"
        // because of integer division.
        timeVerifyCode = new CountDownTimer(120 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Colour and clickability are re-applied on every tick, not once at start.
                tv_get_phone_code.setTextColor(getResources().getColor(R.color.light_gray_for_text));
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


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no code was ever requested.
        if (timeVerifyCode != null) {
            timeVerifyCode.cancel();
        }
    }
}
