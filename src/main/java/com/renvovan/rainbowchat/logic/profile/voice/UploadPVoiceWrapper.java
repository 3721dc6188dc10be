/*
 * Drives the recording panel for a profile voice clip. start shows the panel, arms a timeout timer
 * and starts the recorder on a background thread. The send button, the cancel button or the timer
 * expiry each end the recording through stop. A recorded path then goes through sendVoiceImpl into
 * an UploadPVoiceProcessor, whose upload step is delegated to the subclass's processUploadImpl.
 * Subclasses also supply view lookup and closeUI. The timer field is cleared on every stopImpl
 * call.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DelayedHandler;
import com.selsatec.android.VoiceRecorder;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceWrapper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;

/**
 * 录制RainbowChat个人说说、状态语音的UI逻辑封装类（参考了聊天界面中语音消息录制时的UI）。
 *
 */
public abstract class UploadPVoiceWrapper
{
	// 实现调试目的
	private static final String TAG = UploadPVoiceWrapper.class.getSimpleName();

	/** UI容器的Activity对象句柄 */
	private Activity parentActivity;
	/** 语音消息录音UI相关 */
	private ViewGroup layoutOfRecording = null;
	private Animation animLightEfect = null;
	private ImageView viewVolumn = null;
	private ImageView viewLightEfect = null;
	private TextView viewDuration = null;
	private View layoutSend = null;
	private Button btnCancel = null;

	/** 录音机封装类对象 */
	private VoiceRecorder voiceRecorderWrapper = null;
	/** 最长录音时间计时器 */
	private DelayedHandler delayedHandler = null;
	
	// ------------------------------------------------------------------------ 构造方法
	UploadPVoiceWrapper(Activity parentActivity)
	{
		this.parentActivity = parentActivity;
		
		// Order matters: initListeners dereferences layoutSend and btnCancel, which stay null
		// until initViews has run. initViews calls the abstract findViewById while this
		// constructor is still running, so the subclass implementation runs before the subclass's
		// own field initializers.
		this.initVoiceRecorderWrapper();
		this.initViews();
		this.initListeners();

		// 语音文件进本录制前尝试清理1小时以前的录制的临时语音文件（确保该文件夹中的无聊语音文件定期清理，避免占用太多磁盘空间）
		// 说明：该方法为异步执行
		SendVoiceWrapper.tryClearOldFilesAsync(this.parentActivity, 1000*60*60, "temp_");
	}

	/**
	 * 语音录制器的初始化。
	 */
	private void initVoiceRecorderWrapper()
	{
		// The callbacks read viewVolumn and viewDuration when they fire, not when the recorder is
		// built, so the views can be looked up afterwards.
		voiceRecorderWrapper = new VoiceRecorder(parentActivity) {
			protected void volumnCaptured(double lastValue) {
				SendVoiceWrapper.refreshVolumnAnimationToUI(viewVolumn, lastValue);
			}
			protected void durationChanged(long duration) {
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, duration);
			}
		};
	}

	/**
	 * UI控件的初始化。
	 */
	protected void initViews()
	{
		this.layoutOfRecording = (ViewGroup) findViewById(R.id.main_more_profile_pvoice_recording_popup_llRecording);
		this.animLightEfect = AnimationUtils.loadAnimation(parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);
		this.layoutSend = findViewById(R.id.main_more_profile_pvoice_recording_popup_llSend);
		this.viewVolumn = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewVolumn);
		this.viewLightEfect = (ImageView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewLightEfect);
		this.viewDuration = (TextView) findViewById(R.id.main_more_profile_pvoice_recording_popup_viewDuration);
		this.btnCancel = (Button) findViewById(R.id.main_more_profile_pvoice_recording_popup_btnCalcel);
	}
	
	protected abstract View findViewById(int resId);

	/**
	 * listeners的初始化。
	 */
	protected void initListeners()
	{
		layoutSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendVoice();
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancelRecording(true);
			}
		});
	}

	/**
	 * 发送按钮被点击时的事件处理。
	 */
	private void sendVoice()
	{
		// Stopping first makes the recorder hand back the finished path, kept because cancel is
		// false. The path is null if nothing was recording or stopping threw.
		String tempVoicePath = stop(false);  // 先停止录音
		closeUI();
		sendVoiceImpl(tempVoicePath);
	}

	/**
	 * 发送语音时的消息处理处理工具方法（仅用于sendVoice和语音录制超时后自动发送时）。
	 * @param tempVoicePath 要发送的语音文件路径
	 */
	private void sendVoiceImpl(String tempVoicePath)
	{
		// A null path means stopImpl found no active recording or failed, so a warning toast
		// replaces the upload. The duration is read after stopping; in this class resetDuration is
		// only called in start, so it still describes this clip.
		if(tempVoicePath != null)
		{
			// 发送逻辑（上传服务器并发送）
			(new UploadPVoiceProcessor(parentActivity, tempVoicePath,
					this.voiceRecorderWrapper.getDuration()) {
				@Override
				protected void processUpload(String processedFileName) {
					// 实现具体的文件上传处理
					processUploadImpl(processedFileName);
				}
			}).doSend();
		}
		else
			WidgetUtils.showToast(parentActivity, this.parentActivity.getString(R.string.main_more_profile_pvoice_upload_validpath), WidgetUtils.ToastType.WARN);
	}

	/**
	 * 实现具体的文件上传处理。
	 *
	 * @param fileName 处理后的文件名
	 */
	protected abstract void processUploadImpl(String fileName);

	/**
	 * 关闭本说说界面。
	 */
	public abstract void closeUI();

	/**
	 * 取消录制语音消息（包含停止录音、清理语音消息临时文件和关闭本UI在内的操作）。
	 *
	 * @param calcelImmediately 是否在停止录音时立即删除录音文件
	 */
	private void cancelRecording(boolean calcelImmediately)
	{
		// Only the cancel button passes true, which deletes the file. The timeout dialog passes
		// false because fireRun already stopped the recorder, so only closeUI runs and the file
		// stays on disk.
		if(calcelImmediately)
		{
			this.stop(true);
		}

		closeUI();
	}

	/**
	 * 开始个人说说语音消息的录制工作（含录音开启、录音倒计时工作启动、录音UI显示等工作）。
	 */
	@SuppressLint("StaticFieldLeak")
	public void start()
	{
		(new AsyncTask<Object, Boolean, Boolean>() {
			@Override
			protected void onPreExecute() {
				// 消除可能上次录制的残留数据
				stopImpl(false);
				// onPreExecute runs on the UI thread before doInBackground, so any leftover
				// recording is stopped without deleting its file, and the duration text is zeroed
				// before the panel appears.
				voiceRecorderWrapper.resetDuration();
				SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, voiceRecorderWrapper.getDuration());

				// The panel and the timeout timer start here, before the background recorder
				// start, so the timer counts from this point.
				showRecordingUI(true);
				PromtHelper.voiceRecordingPromt(parentActivity);

				// 启动定式器用于控制：最长录音时间到达时自动停止
				startupMaxTimeDelayer();
			}
			protected Boolean doInBackground(Object... paramsValue) {
				try
				{
					// Each attempt gets a fresh name from "temp_" plus the current milliseconds.
					// That is the same prefix the constructor passes to tryClearOldFilesAsync, so
					// these files fall under that cleanup.
					String tempVoicePath = UploadPVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity) + SendVoiceHelper.constructVoiceFileName("temp_"+System.currentTimeMillis());
					// 开启录音
					voiceRecorderWrapper.start(tempVoicePath);

					return true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "开启录音时出错了："+e.getMessage(), e);
					return false;
				}
			}
			protected void onPostExecute(Boolean result) {
				// Only an explicit false, meaning the recorder failed to start, triggers the
				// rollback: timer stopped, panel hidden, dialog shown. On success nothing else
				// happens.
				if(result != null && !result)
				{
					stopMaxTimeDelayer();
					showRecordingUI(false);
					new MaterialDialog.Builder(parentActivity)
							.title(R.string.general_prompt)
							.content(parentActivity.getString(R.string.main_more_profile_pvoice_upload_startfaild))
							.positiveText(R.string.general_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// stopImpl only touches the recorder when it reports
									// recording, so after a failed start this may just hide the
									// panel and return null.
									stop(true);// 顺便删除可能产生的缓存文件（能删多少算多少，有些可能因为未启动成功也无法删除）
									closeUI();
								}
							})
							.show();
				}
			}
		}).execute();
	}

	/**
	 * 停止本录音机的录音工作。
	 *
	 * @param cancel 是否同时取消录音，设置为true时录制的文件缓存会被删除不会加发送，否则按正常逻辑处理
	 */
	public String stop(boolean cancel)
	{
		// The panel is hidden and the duration text reset to 0 whether or not a recording was
		// active.
		String tempVoicePath = this.stopImpl(cancel);
		showRecordingUI(false);
		SendVoiceWrapper.refreshDurationToUI(SendVoiceWrapper.duraionFormatter, viewDuration, 0);

		return tempVoicePath;
	}

	/**
	 * Returns the recorder's path only when a recording was active and its stop succeeded; every
	 * other case ends in null. The timer is disarmed first, so any stop also cancels the automatic
	 * timeout.
	 */
	private String stopImpl(boolean cancel)
	{
		// 停止最大录音时间计时工作
		stopMaxTimeDelayer();

		String tempVoicePath = null;
		// 仅在录音机正在录音时停止录音
		if(this.voiceRecorderWrapper.isRecording())
		{
			try
			{
				// 停止录音
				tempVoicePath = this.voiceRecorderWrapper.stop();

				// 用户主动取消录音时
				if(cancel) {
					// 尝试删除录音产生的临时语音文件（能删除多少算多少，不影响后续逻辑）
					try {
						FileHelper.deleteFile(tempVoicePath);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}

				// With cancel true the path is still returned even though its file was just
				// deleted; both callers passing true ignore it.
				return tempVoicePath;
			}
			catch (Exception e)
			{
				Log.e(TAG, "停止录音时出错了："+e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * 显示或隐藏说说语音录制UI。
	 *
	 * @param visible true表示要显示现在UI，否则隐藏
	 */
	private void showRecordingUI(boolean visible)
	{
		// Show and hide mirror each other: the light effect rotates with a linear interpolator
		// while visible, and both animation and interpolator are cleared when hidden.
		if(visible)
		{
			// 启动光效旋转动画
			this.viewLightEfect.startAnimation(this.animLightEfect);
			// 使动画线性输出
			this.animLightEfect.setInterpolator(new LinearInterpolator());
			this.layoutOfRecording.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutOfRecording.setVisibility(View.GONE);
			// 停止光效旋转动画
			this.viewLightEfect.clearAnimation();
			this.animLightEfect.setInterpolator(null);
		}
	}

	/**
	 * 启动最大录音超时计时器（定式器）。
	 */
	@SuppressLint("HandlerLeak")
	private void startupMaxTimeDelayer() {
		// 录音最长时间到达后停止录音并提示是否发送
		stopMaxTimeDelayer();
		// Disarming any earlier timer first keeps only one live. On expiry the recording is
		// stopped but kept, and its path is captured as final so either dialog button can still
		// use it.
		delayedHandler = new DelayedHandler(1000 * 60) {
			protected void fireRun() {
				final String tempVoicePath = UploadPVoiceWrapper.this.stop(false);

				// 提示是否要发送刚刚录制的语音
				new MaterialDialog.Builder(parentActivity)
						.title(R.string.general_prompt)
						.content(parentActivity.getString(R.string.main_more_profile_pvoice_upload_timesolong_hint))
						.positiveText(R.string.main_more_profile_pvoice_upload_timesolong_send)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							// This goes through the same sendVoiceImpl as the send button, so a
							// null path still ends in the warning toast.
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// 关闭UI
								closeUI();
								// 开始发送
								sendVoiceImpl(tempVoicePath);
								// 对话框关闭
								dialog.dismiss();
							}
						})
						.negativeText(R.string.general_cancel)
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// 关闭UI
								closeUI();
								// 取消操作
								cancelRecording(false);
								// 对话框关闭
								dialog.dismiss();
							}
						})
						.show();
			}
		};
	}

	/**
	 * 停止最大录音超时计时器（定式器）。
	 */
	private void stopMaxTimeDelayer() {
		// Nulling the field after stopping makes repeated calls harmless. stopImpl,
		// startupMaxTimeDelayer and the failed-start path all call this.
		if (delayedHandler != null) {
			delayedHandler.stop();
			delayedHandler = null;
		}
	}
}
