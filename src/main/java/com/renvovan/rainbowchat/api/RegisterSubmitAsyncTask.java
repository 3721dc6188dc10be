/*
 * Registers a new account by phone and reacts to the server's result code. doInBackground fills a
 * UserRegisterBean from seven positional strings and submits it. The password goes into the bean
 * as an MD5 hash, while the plain text is kept in psw. onPostExecuteImpl extracts the result code
 * and either shows an error dialog or hands the phone number and plain password back to the
 * calling Activity and closes it. The context must be an Activity for that path, because it is
 * cast to one.
 */
package com.renvovan.rainbowchat.api;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.MD5Util;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.bean.UserRegisterBean;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.utils.IntentFactory;

/**
 * 提交手机注册信息的AsyncTask.
 * 
 */
public class RegisterSubmitAsyncTask extends DataLoadingAsyncTask<String, Integer, DataFromServer>
{
	/**
	 * Assigned only when the constructor gets a positive value; otherwise it stays 0.
	 */
	private int action;
	private UserRegisterBean registerData = null;
	/** 密码原文（以MD5提交，注册成功后填入登录表单） */
	private String psw = null;

	/**
	 * 构造方法.
	 * 
	 * @param context 上下文

	 */
	public RegisterSubmitAsyncTask(Context context ,int action )
	{
		super(context, context.getResources().getString(R.string.general_submitting));
		if(action > 0)
			this.action  = action ;
	}
	
	@Override
	protected void onPreExecute(){
        super.onPreExecute();
    }

	@Override
	protected DataFromServer doInBackground(String... params) {
		// Created on the background step and read again in onPostExecuteImpl for the phone number.
		registerData = new UserRegisterBean();
		registerData.setNickname(params[0]);
		registerData.setUser_mail(params[1]);
		registerData.setPhone_area(params[2]);
		registerData.setUser_phone(params[3]);
		registerData.setCode(params[4]);
		// The assignment inside the call keeps the plain password for the login intent, while only
		// its MD5 hash goes into the bean. params needs at least seven entries in the order
		// nickname, mail, area, phone, code, password, sex.
		registerData.setUser_psw(MD5Util.getMD5(psw = params[5]));
		registerData.setUser_sex(params[6]);
		return HttpRestHelper.submitPhoneRegisterToServer(registerData);
	}

	@Override
    protected void onPostExecute(DataFromServer dataObject) {
	    super.onPostExecute(dataObject);
    }

	@Override
	protected void onPostExecuteImpl(Object dataObject)
	{
		String resultCode;
		// A null result or an empty parsed code shows the generic registration error dialog; the
		// cast assumes any non-null result is a String.
		if (dataObject != null && !CommonUtils.isStringEmpty(resultCode = HttpRestHelper.parseRegisterFromServer((String) dataObject)))
		{
			// Codes "0" to "4" each map to an error dialog, and "0" maps to the phone-exists
			// message.
			if (resultCode.equals("0")) {
				MaterialDialog materialDialog = new MaterialDialog.Builder(context)
						.title(R.string.general_error)
						.content(R.string.register_form_error_phone_exist)
						.positiveText(R.string.general_ok)
						.show();
			} else if (resultCode.equals("1")) {
				MaterialDialog materialDialog = new MaterialDialog.Builder(context)
						.title(R.string.general_error)
						.content("手机格式错误")
						.positiveText(R.string.general_ok)
						.show();
			} else if (resultCode.equals("2")) {
				MaterialDialog materialDialog = new MaterialDialog.Builder(context)
						.title(R.string.general_error)
						.content("没找到验证码")
						.positiveText(R.string.general_ok)
						.show();
			} else if (resultCode.equals("3")) {
				MaterialDialog materialDialog = new MaterialDialog.Builder(context)
						.title(R.string.general_error)
						.content("验证码不正确")
						.positiveText(R.string.general_ok)
						.show();
			} else if (resultCode.equals("4")) {
				MaterialDialog materialDialog = new MaterialDialog.Builder(context)
						.title(R.string.general_error)
						.content("验证码已过期")
						.positiveText(R.string.general_ok)
						.show();
			} else {
				// Any other non-empty code, such as "5", is treated as success: the task shows a
				// toast, sets RESULT_OK with a login intent carrying the phone and plain password,
				// then finishes the Activity.
				ToastUtil.show(context,R.string.register_success_title);
				((Activity) context).setResult(Activity.RESULT_OK,
						IntentFactory.createLoginIntent((Activity) context,registerData.getUser_phone(),psw));
				((Activity) context).finish();
			}
		} else {
			MaterialDialog materialDialog=new MaterialDialog.Builder(context)
					.title(R.string.general_error)
					.content(R.string.register_form_error_message)
					.positiveText(R.string.general_ok)
					.show();
		}
	}
}
