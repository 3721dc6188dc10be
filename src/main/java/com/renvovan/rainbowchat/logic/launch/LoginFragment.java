/*
 * Collects a phone number or account id and a password, checks them and passes them to
 * LoginPhone$CheckUpdateAsyc. On success it saves the area code, opens the portal and finishes the
 * host activity. The area code starts as +86 and changes through setArea when LoginActivity
 * forwards the country picker's result. LoginActivity also fills the form after registration
 * through setLoginForm and forwards install results to the running check task. The other-login
 * button opens a BottomDialog that is given the area-code view and the phone field.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selsatec.android.MD5Util;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.LoginPhone$CheckUpdateAsyc;
import com.renvovan.rainbowchat.utils.IntentFactory;

public class LoginFragment extends Fragment implements View.OnClickListener{

    private View view;

    private TextView tv_area_code;
    private EditText et_phone;
    private EditText et_password;
    private Button btn_forgotPsw;
    private Button btn_next;
    private Button bt_other_login;

    private BottomDialog bottomDialog;

    /**
     * The selected country; countryNumber is sent as the area code and saved on successful login.
     */
    private String countryName;
    private String countryNumber;
    /**
     * Kept so that onActivityResult can forward install results to the task that is still running.
     */
    LoginPhone$CheckUpdateAsyc loginCheckTask;

    public static LoginFragment newInstance(){
        Bundle bundle = new Bundle();

        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_login, container, false);
        init(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the area-code view, which onClick disables when it opens the picker, so
        // returning from the picker allows another choice.
        tv_area_code.setEnabled(true);
    }

    private void init(View v){
        tv_area_code = v.findViewById(R.id.tv_area_code);
        et_phone = v.findViewById(R.id.et_phone);
        et_password = v.findViewById(R.id.et_password);
        btn_forgotPsw = v.findViewById(R.id.btn_forgotPsw);
        btn_next = v.findViewById(R.id.btn_next);
        bt_other_login = v.findViewById(R.id.bt_other_login);

        tv_area_code.setOnClickListener(this);
        btn_forgotPsw.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        bt_other_login.setOnClickListener(this);

        // Defaults used until setArea is called.
        countryName = "中国";
        countryNumber = "+86";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_area_code:
                tv_area_code.setEnabled(false);
                // Started through the activity, so the result arrives in
                // LoginActivity.onActivityResult, which calls setArea here.
                getActivity().startActivityForResult(IntentFactory.createCountryIntent(getActivity()),
                        LoginActivity.REQUEST_CODE_FOR_AREACODE);
                break;

            case R.id.btn_forgotPsw:
                startActivity(IntentFactory.createForgetPassWordIntent(getContext()));
                break;

            case R.id.btn_next:
                String areaCode ;
                // While the area-code view is visible, its country number is sent; once it is
                // hidden, the literal "ID" is sent, and the empty-field error uses the account
                // hint instead of the phone hint.
                if (tv_area_code.getVisibility() == View.VISIBLE){
                    areaCode = countryNumber;
                }else{
                    areaCode = "ID";
                }
                if (String.valueOf(et_phone.getText()).trim().length() <= 0) {
                    et_phone.setError(getString(areaCode.equals("ID") ? R.string.login_form_account :
                            R.string.login_form_hint_phone));
                    et_phone.requestFocus();
                    return;
                }
                // 密码不能少于6位
                if (et_password.getText().length() < 6) {
                    et_password.setError(getString(R.string.login_form_validate_login_psw_length_less_six));
                    et_password.requestFocus();
                    return;
                }

                loginCheckTask = new LoginPhone$CheckUpdateAsyc(getContext());
                loginCheckTask.setSimpleCallback(loginCallback);
                // The arguments are the mode "psw", the area code, the trimmed number and the MD5
                // of the untrimmed password.
                loginCheckTask.execute("psw", areaCode,
                        et_phone.getText().toString().trim(), MD5Util.getMD5(et_password.getText().toString()));
                break;
            case R.id.bt_other_login:
                // The dialog is created once, bound to the area-code view and the phone field, and
                // reused on later taps.
                if (bottomDialog == null){
                    bottomDialog = new BottomDialog(getActivity());
                    bottomDialog.setView(tv_area_code,et_phone);
                }
                bottomDialog.show();
                break;
        }
    }

    public void setArea(String countryName,String countryNumber){
        this.countryName = countryName;
        this.countryNumber = countryNumber;
        // The label is built as name followed by number in brackets, for example "Japan(+81)".
        tv_area_code.setText(countryName + "(" + countryNumber +")");
    }

    public void setLoginForm(String loginName,String loginPsw){
        et_phone.setText(loginName);
        et_password.setText(loginPsw);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only install results are forwarded, and only when a check task has been started.
        if (requestCode == LoginPhone$CheckUpdateAsyc.REQUEST_CODE_APP_INSTALL && loginCheckTask != null){
            loginCheckTask.onActivityResult(requestCode,resultCode,intent);
        }
    }

    SimpleCallback loginCallback = new SimpleCallback() {
        @Override
        public void onSuccess(Object result) {
            // The area code is saved before the activity check, so it is stored even if the
            // fragment is already detached.
            UserPreferences.saveUserAreaCode(countryNumber);
            if (getActivity() == null) {
                return;
            }
            startActivity(IntentFactory.createPortalIntent(getActivity()));
            getActivity().finish();
        }

        @Override
        public void onFailed(int code, String msg) {
        }


        @Override
        public void onException(Throwable e) {
        }
    };
}
