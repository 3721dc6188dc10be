/*
 * Tests register a new account and reset a forgotten password with SMS codes, then log in with the
 * result against the stub server's store. smsCode() polls the store until the server has issued a
 * code for App.AREA and the phone, then returns it. After registering, the register screen's
 * result is passed back to the login screen by hand, and the login screen fills in the phone and
 * password from it.
 */
package com.renvovan.rainbowchat.logic.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.launch.PortalActivity;
import com.renvovan.rainbowchat.testing.App;
import com.renvovan.rainbowchat.testing.Ui;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;

/** 用短信验证码注册新帐号、重设忘记的密码，然后用它登录。 */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest
{
	@After
	public void stop()
	{
		App.stop();
	}

	/** 等服务端发出短信验证码（写在它的日志里），返回它。 */
	static String smsCode(String phone)
	{
		Store store = App.server().store;
		// The code is issued after the request reaches the server, so the test polls instead of
		// reading once.
		Ui.waitUntil("the SMS code for " + phone, () -> store.smsCode(App.AREA, phone) != null);
		return store.smsCode(App.AREA, phone);
	}

	@Test
	public void registerWithSmsCodeThenLogIn()
	{
		LoginActivity login = App.toLogin();
		Ui.clickText(login, "注册");
		// The request intent is captured before following it, so receiveResult can later match the
		// login screen's pending request.
		Intent started = shadowOf(login).peekNextStartedActivityForResult().intent;
		RegisterActivity reg = Ui.follow(login, RegisterActivity.class);

		Ui.type(reg, R.id.screens_register_nicknameView, "新用户");
		Ui.type(reg, R.id.screens_register_phoneView, "13900010401");
		reg.findViewById(R.id.screens_register_getPhoneCodeBtn).performClick();
		Ui.type(reg, R.id.screens_register_phoneCodeView, smsCode("13900010401"));
		Ui.type(reg, R.id.screens_register_pswView, "abc123");
		Ui.type(reg, R.id.screens_register_psw2View, "abc123");
		reg.findViewById(R.id.screens_register_submitBtn).performClick();
		Ui.waitUntil("the register screen to close", reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The account exists on the server with the nickname typed.
		Store.User u = App.server().store.userByPhone(App.AREA, "13900010401");
		assertEquals("新用户", u.nickname);

		// 注册结果填入登录表单，直接点登录
		shadowOf(login).receiveResult(started, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		assertEquals("13900010401", ((TextView)login.findViewById(R.id.et_phone)).getText().toString());
		assertEquals("abc123", ((TextView)login.findViewById(R.id.et_password)).getText().toString());
		// The form is already filled from the result, so login needs only the button.
		login.findViewById(R.id.btn_next).performClick();
		Ui.follow(login, PortalActivity.class);
		// online is set on the server's user once login succeeds.
		assertTrue(u.online);
	}

	@Test
	public void forgottenPasswordIsResetBySmsCodeThenLogIn()
	{
		Store.User u = App.account("13900010501", "忘记密码");
		LoginActivity login = App.toLogin();
		Ui.clickText(login, "忘记密码？");
		Activity forget = Ui.follow(login, ForgetPasswordActivity.class);
		// The reset form lives in a fragment, so its fields are found through the fragment's view,
		// not the activity's.
		View form = ((ForgetPasswordActivity)forget).getSupportFragmentManager()
				.findFragmentById(R.id.screens_forget_password_content).getView();

		((TextView)form.findViewById(R.id.et_phone)).setText("13900010501");
		form.findViewById(R.id.tv_get_phone_code).performClick();
		((TextView)form.findViewById(R.id.et_phone_code)).setText(smsCode("13900010501"));
		((TextView)form.findViewById(R.id.et_password)).setText("xyz789");
		((TextView)form.findViewById(R.id.et_password2)).setText("xyz789");
		form.findViewById(R.id.btn_submit).performClick();
		Ui.waitUntil("the reset screen to close", forget::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// Logging in with the new password proves the reset reached the server.
		App.submitLogin(login, "13900010501", "xyz789");
		Ui.follow(login, PortalActivity.class);
		assertTrue(u.online);
	}
}
