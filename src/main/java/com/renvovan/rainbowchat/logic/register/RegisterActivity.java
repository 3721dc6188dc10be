/*
 * Collects the registration form, requests an SMS code and submits the account. The area code
 * picked on the country screen is held in countryName and countryNumber and sent with both the
 * code request and the submit. After each code request a 60-second countdown locks the get-code
 * button, and it is stopped early if the request fails. submit checks the fields in order and
 * stops at the first bad one, putting the error and focus on it. The activity loads nothing
 * itself.
 */
package com.renvovan.rainbowchat.logic.register;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.GetPhoneCodeAsyncTask;
import com.renvovan.rainbowchat.api.RegisterSubmitAsyncTask;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 手机号注册界面（由登录界面以 {@link LoginActivity#REQUEST_CODE_FOR_REGISTER} 打开）。
 * <p>
 * 输入昵称、国家/地区区号、手机号、短信验证码（{@link GetPhoneCodeAsyncTask}，code_type "0"）、
 * 密码（两次，不少于6位，以MD5提交）、性别和邮箱（可不填），由 {@link RegisterSubmitAsyncTask} 提交；
 * 注册成功时它以登录界面的Intent（手机号、密码）作为结果关闭本界面。
 */
public class RegisterActivity extends DataLoadableActivity implements View.OnClickListener
{
	/** 国家/地区选择的请求码 */
	private final static int REQUEST_CODE_FOR_AREACODE = 4;
	/** 获取验证码的动作（与短信登录相同） */
	private final static int ACTION_GET_PHONE_CODE = 36;

	private EditText viewNickname = null;
	private TextView viewAreaCode = null;
	private EditText viewPhone = null;
	private EditText viewPhoneCode = null;
	private TextView btnGetPhoneCode = null;
	private EditText viewPsw = null;
	private EditText viewPsw2 = null;
	private RadioButton btnMale = null;
	private EditText viewMail = null;

	/**
	 * Defaults shown before any country is picked; both are replaced together in onActivityResult.
	 */
	private String countryName = "中国";
	private String countryNumber = "+86";

	/** 验证码重发倒计时 */
	private CountDownTimer timeVerifyCode = null;

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_register_titleBar;
		setContentView(R.layout.screens_register);
		setTitle(R.string.register_form_title);

		viewNickname = (EditText) findViewById(R.id.screens_register_nicknameView);
		viewAreaCode = (TextView) findViewById(R.id.screens_register_areaCodeView);
		viewPhone = (EditText) findViewById(R.id.screens_register_phoneView);
		viewPhoneCode = (EditText) findViewById(R.id.screens_register_phoneCodeView);
		btnGetPhoneCode = (TextView) findViewById(R.id.screens_register_getPhoneCodeBtn);
		viewPsw = (EditText) findViewById(R.id.screens_register_pswView);
		viewPsw2 = (EditText) findViewById(R.id.screens_register_psw2View);
		btnMale = (RadioButton) findViewById(R.id.screens_register_maleBtn);
		viewMail = (EditText) findViewById(R.id.screens_register_mailView);

		// Shows the current pair as name(number), the same format onActivityResult uses after a
		// pick.
		viewAreaCode.setText(countryName + "(" + countryNumber + ")");
		setLoadDataOnCreate(false);
	}

	@Override
	protected void initListeners()
	{
		viewAreaCode.setOnClickListener(this);
		btnGetPhoneCode.setOnClickListener(this);
		findViewById(R.id.screens_register_submitBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if(id == R.id.screens_register_areaCodeView)
			startActivityForResult(IntentFactory.createCountryIntent(this), REQUEST_CODE_FOR_AREACODE);
		else if(id == R.id.screens_register_getPhoneCodeBtn)
		{
			// Trimmed, so a phone made only of spaces counts as empty and gets the error instead
			// of a request.
			String phone = viewPhone.getText().toString().trim();
			if(TextUtils.isEmpty(phone))
			{
				viewPhone.setError($$(R.string.register_input_phone));
				viewPhone.requestFocus();
				return;
			}
			requestGetCode(phone);
		}
		else if(id == R.id.screens_register_submitBtn)
			submit();
	}

	private void requestGetCode(String phone)
	{
		GetPhoneCodeAsyncTask task = new GetPhoneCodeAsyncTask(this, $$(R.string.general_send), ACTION_GET_PHONE_CODE);
		task.setSimpleCallback(new SimpleCallback()
		{
			@Override
			public void onSuccess(Object response)
			{
			}

			@Override
			public void onFailed(int status, String msg)
			{
				stopCountDown();
			}

			@Override
			public void onException(Throwable throwable)
			{
			}
		});
		// Parameters are area code, phone and code type "0". The countdown starts at once without
		// waiting for the reply, and onFailed undoes it.
		task.execute(countryNumber, phone, "0");
		startCountDown();
	}

	private void startCountDown()
	{
		// The timer is created once and restarted on later requests; CountDownTimer.start counts
		// the full 60 s again from now.
		if(timeVerifyCode == null)
		{
			timeVerifyCode = new CountDownTimer(60 * 1000, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					btnGetPhoneCode.setEnabled(false);
					// Shows whole seconds left, e.g. 42500 ms left shows "(42) s". Disabling on
					// every tick keeps the button locked for the whole run.
					btnGetPhoneCode.setText("(" + millisUntilFinished / 1000 + ") s");
				}

				@Override
				public void onFinish()
				{
					stopCountDown();
				}
			};
		}
		timeVerifyCode.start();
	}

	private void stopCountDown()
	{
		if(timeVerifyCode != null)
			timeVerifyCode.cancel();
		// Re-enables the button and restores its label whether the timer ran out or the request
		// failed.
		btnGetPhoneCode.setEnabled(true);
		btnGetPhoneCode.setText(R.string.login_form_get_phone_code);
	}

	private void submit()
	{
		String nickname = viewNickname.getText().toString().trim();
		String phone = viewPhone.getText().toString().trim();
		String code = viewPhoneCode.getText().toString().trim();
		String psw = viewPsw.getText().toString().trim();
		String mail = viewMail.getText().toString().trim();

		if(TextUtils.isEmpty(nickname))
		{
			viewNickname.setError($$(R.string.screens_register_input_nickname));
			viewNickname.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(phone))
		{
			viewPhone.setError($$(R.string.register_input_phone));
			viewPhone.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(code))
		{
			viewPhoneCode.setError($$(R.string.general_enter_verification_code));
			viewPhoneCode.requestFocus();
			return;
		}
		// The password must be at least 6 characters after trimming and equal to the trimmed
		// confirmation. For example, "12345" typed twice still fails on length. Both fields are
		// marked because either rule may be the one that failed.
		if(psw.length() < 6 || !psw.equals(viewPsw2.getText().toString().trim()))
		{
			viewPsw.setError($$(R.string.general_password_error));
			viewPsw2.setError($$(R.string.general_password_error));
			viewPsw2.requestFocus();
			return;
		}

		// Argument order is nickname, mail (may be empty), area code, phone, code, the trimmed
		// password as typed, and then gender, "1" for male and "0" otherwise.
		new RegisterSubmitAsyncTask(this, 0).execute(nickname, mail, countryNumber, phone, code
				, psw, btnMale.isChecked() ? "1" : "0");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that returns data replaces the area code; a cancelled pick keeps
		// the previous one.
		if(requestCode == REQUEST_CODE_FOR_AREACODE && resultCode == RESULT_OK && data != null)
		{
			countryName = data.getStringExtra("countryName");
			countryNumber = data.getStringExtra("countryNumber");
			viewAreaCode.setText(countryName + "(" + countryNumber + ")");
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running countdown so its ticks no longer touch the views once the activity is
		// destroyed.
		if(timeVerifyCode != null)
			timeVerifyCode.cancel();
		super.onDestroy();
	}

	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object returnValue)
	{
	}
}
