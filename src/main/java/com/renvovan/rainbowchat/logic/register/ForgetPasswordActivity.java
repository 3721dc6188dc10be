/*
 * Hosts the phone-code password reset screen by placing UpdatePswPhoneCodeFragment in the content
 * container under a custom title bar. The activity loads no data itself, so queryData and
 * refreshToView are empty.
 */
package com.renvovan.rainbowchat.logic.register;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * 忘记密码界面：承载通过手机验证码重设密码的 {@link UpdatePswPhoneCodeFragment}
 * （重设成功后由该Fragment关闭本界面）。
 */
public class ForgetPasswordActivity extends DataLoadableActivity
{
	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_forget_password_titleBar;
		setContentView(R.layout.screens_forget_password);
		setTitle(R.string.screens_forget_password_title);

		// Adds the fragment only when none is present, so a re-created activity keeps the restored
		// fragment instead of stacking a second one.
		if(getSupportFragmentManager().findFragmentById(R.id.screens_forget_password_content) == null)
		{
			getSupportFragmentManager().beginTransaction()
					.add(R.id.screens_forget_password_content, new UpdatePswPhoneCodeFragment())
					.commit();
		}
		setLoadDataOnCreate(false);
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
