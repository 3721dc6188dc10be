/*
 * Checks the user's fingerprint in one of two modes chosen by an intent flag, with verify mode as
 * the default. Each onResume builds a new FingerprintHelper and starts authentication, and onPause
 * stops and drops it, so a sensor session exists only while the screen is in front. Results come
 * back through the helper's callback. Success goes to onVerifyOk, which stores the "fingerprint"
 * flag in "config" when in opening mode and finishes in both modes. Failures, errors and
 * fingerprint changes are shown through showHint with a shake. In verify mode, hints go into a
 * non-cancelable dialog and the back key is swallowed.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

/**
 * 指纹锁界面。
 * <p>
 * 验证模式（APP启动或从后台回到前台时由 PortalActivity、MyApplication 打开）：弹出不可取消的
 * {@link MyDialog} 要求验证指纹，验证通过才关闭本界面，返回键无效，只能通过对话框上的“退出登录”离开；<br>
 * 开启模式（从“更多”界面开启指纹锁时打开）：验证一次指纹，通过后把 "config" 中的 "fingerprint" 设为 true。
 */
public class FingerprintActivity extends DataLoadableActivity
{
	/** 是否为验证模式 */
	private final static String EXTRA_IS_VERIFY = "__isVerify__";

	/** true表示验证模式，false表示开启指纹锁 */
	private boolean isVerify = true;

	private TextView viewHint = null;
	/** 验证模式下的指纹提示对话框 */
	private MyDialog verifyDialog = null;
	private FingerprintHelper fingerprintHelper = null;
	private CommonAnimationUtil animationUtil = null;

	/**
	 * 打开指纹锁界面。
	 *
	 * @param context 可为非Activity（如Application），此时以新任务打开
	 * @param isVerify true表示验证（解锁），false表示验证后开启指纹锁
	 */
	public static void jumpTo(Context context, boolean isVerify)
	{
		Intent intent = new Intent(context, FingerprintActivity.class);
		intent.putExtra(EXTRA_IS_VERIFY, isVerify);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void initDataFromIntent()
	{
		// A missing extra gives verify mode.
		isVerify = getIntent().getBooleanExtra(EXTRA_IS_VERIFY, true);
	}

	@Override
	protected void initViews()
	{
		customeTitleBarResId = R.id.screens_fingerprint_titleBar;
		setContentView(R.layout.screens_fingerprint);
		viewHint = (TextView) findViewById(R.id.screens_fingerprint_hintView);
		animationUtil = new CommonAnimationUtil(this);

		if(isVerify)
		{
			setTitle(R.string.screens_fingerprint_title_verify);
			// 验证模式下不能通过标题栏返回
			getCustomeTitleBar().setLeftBackButtonVisible(false);
			verifyDialog = new MyDialog(this);
			verifyDialog.setCancelable(false);
			verifyDialog.setCanceledOnTouchOutside(false);
			// From here on verifyDialog is non-null, so showHint writes into the dialog's text
			// view instead of viewHint.
			verifyDialog.show();
		}
		else
			setTitle(R.string.screens_fingerprint_title_open);
		setLoadDataOnCreate(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Authentication restarts on every return to the foreground, because onPause discarded the
		// previous helper.
		startAuthenticate();
	}

	@Override
	protected void onPause()
	{
		// 停止后helper不能再用，回到前台时重新创建
		if(fingerprintHelper != null)
		{
			fingerprintHelper.stopAuthenticate();
			fingerprintHelper = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing a dialog that is still showing before the activity goes away prevents a
		// leaked-window error.
		if(verifyDialog != null && verifyDialog.isShowing())
			verifyDialog.dismiss();
		super.onDestroy();
	}

	private void startAuthenticate()
	{
		// The platform fingerprint API exists only from API 23 (Android 6.0). On older versions
		// only the not-supported hint is shown and no helper is created.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			showHint(getString(R.string.screens_fingerprint_not_support), false);
			return;
		}

		fingerprintHelper = new FingerprintHelper(this, FingerprintHelper.KEY);
		if(!fingerprintHelper.isHardwareDetected())
		{
			showHint(getString(R.string.screens_fingerprint_not_support), false);
			return;
		}
		// Missing hardware and no enrolled fingerprints each show their own hint, and in both
		// cases authentication is not started.
		if(!fingerprintHelper.hasEnrolledFingerprints())
		{
			showHint(getString(R.string.screens_fingerprint_not_enrolled), false);
			return;
		}

		fingerprintHelper.setmCallBack(new FingerprintHelper.SimpleAuthenticationCallback()
		{
			@Override
			public void onAuthenticationSucceeded(String result)
			{
				onVerifyOk();
			}

			@Override
			public void onAuthenticationFail()
			{
				showHint(getString(R.string.screens_fingerprint_fail), true);
			}

			@Override
			public void onAuthenticationError(int code, CharSequence msg)
			{
				// The system's message is preferred, and a null message falls back to the generic
				// failure text.
				showHint(msg == null ? getString(R.string.screens_fingerprint_fail) : msg.toString(), true);
			}

			@Override
			public void onFingerprintChange()
			{
				showHint(getString(R.string.screens_fingerprint_changed), true);
			}
		});
		showHint(getString(R.string.screens_fingerprint_hint), false);
		// The hint set just above is replaced if authenticate reports that it could not start.
		if(!fingerprintHelper.authenticate())
			showHint(getString(R.string.screens_fingerprint_not_support), false);
	}

	/**
	 * 指纹验证通过。
	 */
	private void onVerifyOk()
	{
		// Only opening mode writes the flag and returns RESULT_OK; verify mode just finishes.
		if(!isVerify)
		{
			SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
			sp.edit().putBoolean("fingerprint", true).apply();
			WidgetUtils.showToast(this, getString(R.string.screens_fingerprint_opened), WidgetUtils.ToastType.OK);
			setResult(RESULT_OK);
		}
		finish();
	}

	/**
	 * 显示提示（验证模式下显示在对话框中）。
	 *
	 * @param shake 是否抖动提示（验证失败时）
	 */
	private void showHint(String hint, boolean shake)
	{
		TextView v = (verifyDialog != null ? verifyDialog.getmTextView() : viewHint);
		v.setText(hint);
		if(shake)
			animationUtil.setShakeAnimation(v);
	}

	/**
	 * In verify mode both the down and up events of the back key are consumed, so neither
	 * onBackPressed nor the base class sees them. Opening mode keeps normal back handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// 验证模式下屏蔽返回键，指纹锁不能被跳过
		if(isVerify && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			return true;
		return super.dispatchKeyEvent(event);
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
