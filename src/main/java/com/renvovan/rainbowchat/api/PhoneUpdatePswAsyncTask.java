/*
 * Submits a phone-based password change and reports the server's answer to the user.
 * doInBackground packs four positional strings (area code, phone, new password, verification code)
 * into a JSON object and posts it with the action code held by this task. onPostExecuteImpl parses
 * the reply text as JSON and shows a toast for each known resultCode. It notifies the optional
 * callback only on success, so the callback must be set before the task finishes.
 */
package com.renvovan.rainbowchat.api;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.http.logic.dto.VerifyCodeProcessResult;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

/**
 * 修改密码
 */
public class PhoneUpdatePswAsyncTask  extends DataLoadingAsyncTask<String, Integer, DataFromServer> {
	/**
	 * Default action code, kept when the constructor gets zero or a negative value: passing 0
	 * keeps 37, passing 5 replaces it with 5.
	 */
	private int action = 37;
	/**
	 * Set through setSimpleCallback; if it is never set, success only shows the toast.
	 */
	private SimpleCallback<String> simpleCallback;

	/**
	 * 构造方法（显示加载对话框）.
	 * @param context 上下文

	 */
	public PhoneUpdatePswAsyncTask(Context context, String waitDialogHit, int action)
	{
		super(context, waitDialogHit);

		if(action > 0)
			this.action = action;
	}

	@Override
	public void setSimpleCallback(SimpleCallback simpleCallback) {
		this.simpleCallback = simpleCallback;
	}

	@Override
	protected void onPostExecuteImpl(Object result)
	{
		// Non-string results, including null, are ignored, so no toast appears when the request
		// yields no reply text.
		if (result instanceof String) {
			String phone = result.toString();
			JSONObject jsonObject = JSONObject.parseObject(phone);
			// Zero means success; any code not matched by the branches below falls through to the
			// generic failure toast.
			if (jsonObject.getIntValue("resultCode") == 0) {//成功

				ToastUtil.show(context, "修改成功");
				if (simpleCallback != null) {
					// The callback receives the whole reply JSON text, not a parsed value.
					simpleCallback.onSuccess(phone);
				}

			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_PHONE$ILLEGAL) {
				ToastUtil.show(context, "手机号码无效");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_DB$ERROR) {
				ToastUtil.show(context, "系统错误");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_DAY$LIMIT$CONTROL) {
				ToastUtil.show(context, "验证码发送已达到日上限");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_FINGER$NOT$EXIST) {
				ToastUtil.show(context, "登录失败，请重新登录");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$NOT$EXIST) {
				ToastUtil.show(context, "验证码不存在");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$INVALID) {
				ToastUtil.show(context, "验证码不正确");
			} else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$EXPIRE) {
				ToastUtil.show(context, "验证码已过期");
			} else {
				ToastUtil.show(context, "修改失败");
			}
		}
	}

	@Override
	protected DataFromServer doInBackground(String... params) {
		// params must hold at least four strings in this order; fewer throws
		// ArrayIndexOutOfBoundsException on the worker thread.
		JSONObject params2 = new JSONObject();
		params2.put("phone_area", params[0]);
		params2.put("user_phone", params[1]);
		params2.put("user_psw", params[2]);
		params2.put("code", params[3]);
		return HttpRestHelper.submitPhoneUpdatePswToServer(params2, action);
	}
}
