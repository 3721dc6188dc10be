/*
 * A per-Activity singleton "connecting to chat server" dialog with a retry timeout. Creating the
 * instance builds the dialog and a Handler runnable. Showing the dialog posts that runnable after
 * RETRY_DELAY ms, and when it fires it calls the retry Observer's update with two nulls. Hiding it
 * removes the pending runnable, clears the observer and dismisses the dialog, so the observer has
 * to be set after each show for the timeout to reach anyone.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.selsatec.android.widget.AProgressDialog;
import com.renvovan.rainbowchat.R;

import java.util.Observer;

public class OnLoginIMServerDialogProgress {

	private static final String TAG = OnLoginIMServerDialogProgress.class.getSimpleName();

	/**
	 * 登陆时的"连接聊天服务中..."超时时长（连接时长超过此时间即为连接失败，重试重新在线者提交登陆包到服务器）。
	 *
	 */
	public final static int RETRY_DELAY = 14000;

	/**
	 * new Handler() binds to the looper of the thread that builds the instance, so the runnable
	 * runs there.
	 */
	private Handler handler = null;
	private Runnable runnable = null;
	private Observer retryObserver = null;

	/** 单件模式的INSTANCE对象 */
	private static OnLoginIMServerDialogProgress instance;

	private AProgressDialog progressDialogForPairing = null;

	/** 登陆即chatting的Activity */
	private Activity parentActivity = null;

	/** 仅供单件模式的INSTANCE对象创建时调用 */
	private OnLoginIMServerDialogProgress(final Activity paramParentActivity){
		this.parentActivity = paramParentActivity;
		init();
	}

	public static OnLoginIMServerDialogProgress getInstance(final Activity parentActivity){
		// The instance is created again whenever a different Activity is passed, so the dialog
		// always belongs to the caller's Activity.
		if(instance == null || instance.parentActivity != parentActivity){
			instance = new OnLoginIMServerDialogProgress(parentActivity);
		}
		return instance;
	}

	private void init(){
		progressDialogForPairing = new AProgressDialog(parentActivity,
				parentActivity.getString(R.string.login_form_connect_chat_server));
		progressDialogForPairing.setTitle(R.string.general_connecting);
		// Touching outside does not close the dialog; it is closed only by
		// showProgressDialogForPairing(false).
		progressDialogForPairing.setCanceledOnTouchOutside(false);

		// 提交登陆数据给服务器后的超时判断
		handler = new Handler();
		runnable = new Runnable(){
			@Override
			public void run(){
				if (retryObserver != null)
					retryObserver.update(null, null);
			}
		};
	}

	public void showProgressDialogForPairing(final boolean isShow){
		if (isShow){
			try
			{
			if(parentActivity != null && !parentActivity.isFinishing()) {
				progressDialogForPairing.show();
		    }
			// Posted even when the activity is finishing and the dialog was not shown, so the
			// retry timeout still fires.
			handler.postDelayed(runnable, RETRY_DELAY);
			}
	    	catch (WindowManager.BadTokenException e)
			{
	    		Log.e(TAG, e.getMessage(), e);
			}
		}
		else{
			handler.removeCallbacks(runnable);
			// Cleared so that a later timeout cannot call a stale observer.
			retryObserver = null;
			if(parentActivity != null && !parentActivity.isFinishing())
			{
				progressDialogForPairing.dismiss();
			}
		}
	}

	public Observer getRetryObsrver() {
		return retryObserver;
	}

	public void setRetryObsrver(Observer retryObsrver) {
		this.retryObserver = retryObsrver;
	}



}
