/*
 * Drives a voice-message recording panel. Subclasses supply view lookup and panel closing, and
 * this base class wires the recorder, the panel widgets and the send and cancel controls. start()
 * stops any earlier recording, shows the panel and records to a "temp_"-prefixed file on a
 * background task, while a one-minute timer waits to offer send or cancel. stop() ends recording,
 * hides the panel and returns the file path, which the send path hands with the recorder's
 * duration to SendVoiceProcessor, or answers with a warning toast when it is null. Each
 * construction also starts a background sweep of "temp_" files older than one hour.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendvoice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.renvovan.rainbowchat.logic.chat_friend.utils.PromtHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 转为录音发送功能进行功能封装，以减少UI部分代码过于毛线球。
 * <p>
 * 说明：此封装基类主要用途是通过其维护的几个抽象方法，让不同的UI可以调用录音功能。
 */
public abstract class SendVoiceWrapper {
    private static final String TAG = SendVoiceWrapper.class.getSimpleName();
	
    /**
     * Kept only to be passed, together with usedFor, to SendVoiceProcessor when a recording is
     * sent.
     */
    private String friendUid = null;
    private String usedFor = "";

    private ViewGroup layoutOfRecording = null;
    private Animation animLightEfect = null;
    private ImageView viewVolumn = null;
    private ImageView viewLightEfect = null;
    private TextView viewDuration = null;
    private View layoutSend = null;
    private Button btnCancel = null;

    /**
     * Context for the recorder, the animation, string lookups and every dialog shown here.
     */
    private Activity parentActivity;

	/**
	 * 构造方法.
	 * 
	 * @param _usedFor 发送语音文件用于什么目的
	 */
	public SendVoiceWrapper(Activity parentActivity, String friendUid, String _usedFor) {
        // findViewById is abstract and is called from this constructor, so a subclass's version
        // runs before that subclass's own field initializers and constructor body have run.
        this.parentActivity = parentActivity;
        this.friendUid = friendUid;
        this.usedFor = _usedFor;

        // The recorder callbacks read viewVolumn and viewDuration only when they fire, so building
        // the recorder before initViews assigns those fields is fine.
        initVoiceRecorderWrapper();

        initViews();
        // Must follow initViews, since it dereferences layoutSend and btnCancel, which stay null
        // until initViews has looked them up.
        initListeners();

        // 准备进入录音页面前先删除上次遗留在存储卡中的临时文件（如果很久前已存在，就直接删除吧）
        SendVoiceWrapper.tryClearOldFilesAsync(parentActivity, (60 * 1000 * 60) * 1, "temp_");
	}

    /**
     * 异步删除指定目录下的所有语音temp文件（简单根据文件名前缀来判断）。
     *
     * @param ctx
     * @param maxCreateTime
     * @param filterPrefix
     */
    public static void tryClearOldFilesAsync(final Context ctx, final long maxCreateTime, final String filterPrefix) {
        // Runs the directory scan off the caller's thread; nothing is returned or reported back,
        // and failures are only logged inside tryClearOldFiles.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                tryClearOldFiles(ctx, maxCreateTime, filterPrefix);
                return null;
            }
        }.execute();
    }

    /**
     * 删除指定目录下的所有语音temp文件（简单根据文件名前缀来判断）。
     *
     * @param ctx
     * @param maxCreateTime
     * @param filterPrefix
     */
    private static void tryClearOldFiles(Context ctx, final long maxCreateTime, final String filterPrefix) {
        try {
            String voiceNameSavedDir = SendVoiceHelper.getSendVoiceSavedDir(ctx);
            File savedDir = new File(voiceNameSavedDir);
            if(savedDir.exists()) {
                // Keeps only names starting with filterPrefix; listFiles returns null when the
                // directory cannot be read, which the next check covers.
                File[] tempFiles = savedDir.listFiles(new TempVoiceFilter(filterPrefix));
                if (tempFiles != null && tempFiles.length > 0) {

                    for (File tempV : tempFiles) {
                        if (tempV.isFile() && tempV.exists()) {
                            // Age in milliseconds since last modification. With the constructor's
                            // limit of 3,600,000 (one hour), a file modified 90 minutes ago gives
                            // 5,400,000 and is deleted, while one modified 10 minutes ago gives
                            // 600,000 and is kept.
                            long c = System.currentTimeMillis() - tempV.lastModified();
                            if (c >= maxCreateTime) {
                                Log.d(TAG, "文件" + tempV.getAbsolutePath() + "距今已" + c + "毫秒(超过了最大生存期" + maxCreateTime + ")了，即将被删除！");
                                tempV.delete();
                            } else
                                Log.d(TAG, "文件" + tempV.getAbsolutePath() + "距今只有" + c + "毫秒(没有超过最大生存期" + maxCreateTime + ")，无需被删除.");

                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception stops the sweep for the remaining files and is only logged.
            Log.d(TAG, "清理目录" + SendVoiceHelper.getSendVoiceSavedDir(ctx) + "下的临时语音文件时出错了，" + e.getMessage(), e);
        }
    }
	
	/**
	 * 按文件名前缀过滤出录音时产生的临时语音文件。
	 */
	public static class TempVoiceFilter implements FilenameFilter
	{
        private String prefix;

		TempVoiceFilter(String prefix) {
		    this.prefix = prefix;
		}
	
		/**
		 * A null name is rejected; otherwise the match is a plain case-sensitive startsWith on the
		 * prefix.
		 */
		boolean isTemp(String fileName){
			if(fileName == null)
				return false;
			else
				return fileName.startsWith(this.prefix);
		}
	
		@Override
		public boolean accept(File dir, String filename) {
			return isTemp(filename);
		}
	}
	
	/**
	 * Created once in the constructor and reused for every recording; its duration is reset only
	 * in start(), so after stop() it still holds the last recording's length.
	 */
	private VoiceRecorder voiceRecorderWrapper = null;
	/**
	 * Non-null only while a max-time countdown is pending; startupMaxTimeDelayer and
	 * stopMaxTimeDelayer keep at most one alive.
	 */
	private DelayedHandler delayedHandler = null;
	
    private void initVoiceRecorderWrapper(){
    	
    	this.voiceRecorderWrapper = new VoiceRecorder(parentActivity)
    	{
    		@Override
    		protected void volumnCaptured(double sn) {
    			// Maps the captured level to a volume frame image; see refreshVolumnAnimationToUI
    			// for the thresholds.
    			refreshVolumnAnimationToUI(viewVolumn, sn);
    		}
    		
    		@Override
    		protected void durationChanged(long duration) {
    			refreshDurationToUI(duraionFormatter, viewDuration, duration);
    		}
    	}; 
    	
    }
    
    /**
     * Supplied by the hosting UI so the same panel logic can resolve its widgets from different
     * layouts.
     */
    protected abstract View findViewById(int resId);

    protected void initViews() {
        // 本布局容器
        this.layoutOfRecording = (ViewGroup)findViewById(R.id.chatting_list_view_record_frame_llRecording);
        this.animLightEfect = AnimationUtils.loadAnimation(parentActivity, R.anim.chatting_list_view_voice_recording_light_rotate);		// 光效动画

        this.layoutSend = findViewById(R.id.chatting_list_view_record_frame_llSend);
        this.viewVolumn = (ImageView)findViewById(R.id.chatting_list_view_record_frame_viewVolumn);
        this.viewLightEfect = (ImageView)findViewById(R.id.chatting_list_view_record_frame_viewLightEfect);
        this.viewDuration = (TextView)findViewById(R.id.chatting_list_view_record_frame_viewDuration);

        this.btnCancel = (Button)findViewById(R.id.chatting_list_view_record_frame_btnCalcel);
    }

    /**
     * Tapping the send area keeps the recorded file and sends it, while the cancel button stops
     * and deletes it.
     */
    protected void initListeners() {
        this.layoutSend.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendVoice();
                    }
                }
        );

        // 取消按钮
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelRecording(true);
                    }
                }
        );
    }

    public abstract void closeUI();

	
	public void sendVoice()
	{
		// Passing false keeps the file on disk so it can be sent; a null result means nothing was
		// recording or stopping failed.
		String tempVoicePath = stop(false);

		// 让录音布局消失
		closeUI();

		// 实时发送语音
        sendVoiceImpl(tempVoicePath);
	}

	private void sendVoiceImpl(String tempVoicePath)
	{
		if(tempVoicePath != null)
 			{
 				// getDuration is read after stop(), which resets only the on-screen text, not the
 				// recorder's own duration.
 				SendVoiceProcessor sp = new SendVoiceProcessor(parentActivity, usedFor, friendUid, tempVoicePath, voiceRecorderWrapper.getDuration());
 				sp.doSend();
 			}
 			else
 			{
				WidgetUtils.showToast(parentActivity, parentActivity.getString(R.string.chat_sendvoice_voice_file_invalid), WidgetUtils.ToastType.WARN);
 			}
 	}

    /**
     * With false, the recording must already be stopped, as in the max-time dialog; the kept
     * "temp_" file is then left for the hourly sweep.
     */
    private void cancelRecording(boolean tryDelFile) {
        if (tryDelFile) {
            stop(true);
        }
        closeUI();
    }
	
	@SuppressLint("StaticFieldLeak")
    public void start()
	{
		// onPreExecute and onPostExecute run on the UI thread, and only recorder.start runs in the
		// background.
		new AsyncTask<Object, Boolean, Boolean>()
		{
			@Override
			// 本方法内代码在UI线程中执行
			protected void onPreExecute()
			{
				// 停止录音
				stopImpl(false);
				
				// Resets both the recorder's count and the label, so the panel opens at 00:00.
				voiceRecorderWrapper.resetDuration();
				refreshDurationToUI(duraionFormatter, viewDuration, voiceRecorderWrapper.getDuration());
				
				showRecordingUI(true);
				// prompt
				PromtHelper.voiceRecordingPromt(parentActivity);
				// 启动最大录音时间计时器
				startupMaxTimeDelayer();
			}

			@Override
			protected Boolean doInBackground(Object... params)
			{
				try
				{
					// The "temp_" prefix plus current millis makes each name unique and matches
					// the prefix that tryClearOldFiles sweeps.
					String saveFileName = SendVoiceHelper.getSendVoiceSavedDirHasSlash(parentActivity)
							+ SendVoiceHelper.constructVoiceFileName("temp_" + System.currentTimeMillis());
					voiceRecorderWrapper.start(saveFileName);
					
					return true;
				}
				catch (Exception eee)
				{
					Log.e(TAG, "开启录音时出错了："+eee.getMessage(), eee);
					return false;
				}
			}

			@Override
			// 本方法内代码在UI线程中执行
			protected void onPostExecute(Boolean result)
			{
				// Only an explicit false counts as failure; a successful start leaves the panel
				// shown and the timer running.
				if(result != null && !result)
				{
					// 停止最大录音计时器
					stopMaxTimeDelayer();
					showRecordingUI(false);
					
					new MaterialDialog.Builder(parentActivity)
							.title(R.string.general_prompt)
							.content(R.string.chat_sendvoice_startup_recorder_faild)
							.positiveText(R.string.general_yes)
							.onPositive(new MaterialDialog.SingleButtonCallback() {
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
									// Deletes any partial file and closes the panel once the user
									// acknowledges the error.
									stop(true);
									closeUI();

									dialog.dismiss();
								}
							})
							.show();
				}
			}
			
		}.execute();
	}
	
	/**
	 * Unlike stopImpl, also hides the panel and shows 00:00 in the label (0 ms formatted in UTC).
	 */
	public String stop(boolean tryDelFile)
	{
		String r = stopImpl(tryDelFile);
		
		showRecordingUI(false);
		refreshDurationToUI(duraionFormatter, viewDuration, 0);
		
		return r;
	}
	
	/**
	 * Cancels the max-time timer first so it cannot fire against a recording that is already
	 * stopped.
	 */
	private String stopImpl(boolean tryDelFile)
	{
		// 停止最大录音计时器
		stopMaxTimeDelayer();

		String saveFileName = null;
		
		// When idle, nothing is stopped and null is returned, so repeated stops are harmless.
		if(voiceRecorderWrapper.isRecording())
		{
			try
			{
				saveFileName = voiceRecorderWrapper.stop();
				// The path is still returned after deletion, so callers passing true should ignore
				// the result.
				if(tryDelFile) 
				{
					try
					{
						FileHelper.deleteFile(saveFileName);
					}
					catch (Exception e2)
					{
						Log.e(TAG, e2.getMessage(), e2);
					}
				}
			}
			catch (Exception eee)
			{
				Log.e(TAG, "停止录音时出错了："+eee.getMessage()+"("+saveFileName+")", eee);
			}
		}
		
		return saveFileName;
	}
	
	/**
	 * 根据当前是否在录音，决定录音布局的显示状态，同时也做相关动画处理
	 * @param isRecording
	 */
	private void showRecordingUI(boolean isRecording)
	{
		// Showing starts the rotating light effect with a linear interpolator; hiding clears it
		// and resets the interpolator.
		if(isRecording)
		{
			viewLightEfect.startAnimation(this.animLightEfect);
            this.animLightEfect.setInterpolator(new LinearInterpolator());

            this.layoutOfRecording.setVisibility(View.VISIBLE);
		}
		else
		{
			this.layoutOfRecording.setVisibility(View.GONE);

			viewLightEfect.clearAnimation();
            this.animLightEfect.setInterpolator(null);
		}
	}
	
	/**
	 * Picks one of fourteen frames by level band, so for example 350 selects record_animate_02 and
	 * 30000 selects record_animate_14.
	 */
	public static void refreshVolumnAnimationToUI(ImageView viewVolumn, double voiceValue)
	{
    	if (voiceValue < 200.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_01);
		} 
    	else if (voiceValue > 200.0 && voiceValue < 400) {
    		viewVolumn.setImageResource(R.drawable.record_animate_02);
		} 
    	else if (voiceValue > 400.0 && voiceValue < 800) {
    		viewVolumn.setImageResource(R.drawable.record_animate_03);
		} 
    	else if (voiceValue > 800.0 && voiceValue < 1600) {
    		viewVolumn.setImageResource(R.drawable.record_animate_04);
		} 
    	else if (voiceValue > 1600.0 && voiceValue < 3200) {
    		viewVolumn.setImageResource(R.drawable.record_animate_05);
		} 
    	else if (voiceValue > 3200.0 && voiceValue < 5000) {
    		viewVolumn.setImageResource(R.drawable.record_animate_06);
		} 
    	else if (voiceValue > 5000.0 && voiceValue < 7000) {
    		viewVolumn.setImageResource(R.drawable.record_animate_07);
		} 
    	else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_08);
		} 
    	else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_09);
		} 
    	else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_10);
		} 
    	else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_11);
		} 
    	else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_12);
		} 
    	else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_13);
		} 
    	else if (voiceValue > 28000.0) {
    		viewVolumn.setImageResource(R.drawable.record_animate_14);
		}
	}
	
	/**
	 * Formats the millisecond count as minutes and seconds, so 75000 shows 01:15.
	 */
	public static void refreshDurationToUI(SimpleDateFormat duraionFormatter, TextView viewDuration, long duration)
	{
		viewDuration.setText(duraionFormatter.format(duration));
	}
	
	// 正在录音时候的时间显示
	@SuppressLint("SimpleDateFormat") 
    public static final SimpleDateFormat duraionFormatter = new SimpleDateFormat("mm:ss");
	static {
		// UTC makes the formatter treat the value as a plain elapsed span, so 0 shows 00:00
		// regardless of the device's zone offset.
		duraionFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	@SuppressLint("HandlerLeak")
    private void startupMaxTimeDelayer()
	{
		// Cancels any pending countdown so only one timer can fire per recording.
		stopMaxTimeDelayer();
		// 最长录音时间（毫秒），到时后提示用户选择发送或取消
		delayedHandler =  new DelayedHandler(60000)
		{
			@Override
			protected void fireRun()
			{
				// 录音时间到后，先停止录音，但录音文件不删除，等用户做出选择
				final String tempVoicePath = SendVoiceWrapper.this.stop(false);
				
				// The file is already stopped and kept at this point; the positive button sends
				// it, and the negative one only closes the panel.
				new MaterialDialog.Builder(parentActivity)
						.title(R.string.general_prompt)
						.content(R.string.chat_playvoice_send_for_at_max_hint)
						.positiveText(R.string.chat_playvoice_send_for_at_max)
						.negativeText(R.string.general_cancel)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// 让录音布局消失
								closeUI();

								// 实时发送语音
								sendVoiceImpl(tempVoicePath);
								dialog.dismiss();
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// 让录音布局消失
								closeUI();
								cancelRecording(false);

								dialog.dismiss();
							}
						})
						.show();
			}
		};
	}
	
	private void stopMaxTimeDelayer()
	{
		if(delayedHandler != null)
		{
			this.delayedHandler.stop();
			// Cleared after stopping so later calls skip it and the next start creates a fresh
			// handler.
			this.delayedHandler = null;
		}
	}
	
}
