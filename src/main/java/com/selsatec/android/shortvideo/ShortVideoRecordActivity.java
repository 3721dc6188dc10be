/*
 * Records a short video from the device camera into the directory passed in the intent extra
 * "__saveDir__", and returns the file path, length in milliseconds and a cap-reached flag to the
 * caller. Creating the preview surface opens the camera and starts its preview, and destroying the
 * surface cancels any recording and releases the camera. The record control toggles between
 * startRecording, which unlocks the camera and starts a MediaRecorder, and completeRecording,
 * which stops through cancelRecordingNoConfirm and sets the result. The recorder's 10-second cap
 * ends a recording through its info listener. finish is overridden so that leaving while recording
 * needs confirmation, which is why internal exits call super.finish directly.
 */
package com.selsatec.android.shortvideo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.epc.common.file.FileHelper;
import com.renvovan.rainbowchat.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 短视频录制界面。
 */
public class ShortVideoRecordActivity extends BaseActivity
{
	private final static String TAG = "ShortVideoRecordActivity";
	
	/**
	 * The file path is this text followed directly by the generated name, so "/a/b/" yields
	 * "/a/b/shortvideo_<timestamp>.mp4".
	 */
	private String saveDirFromIntent = null;
	
	private SurfaceView surfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageView mRecordControl;
	private Chronometer mRecordTime;// show record time
    private TextView mMaxTimeHint;// show max record time prompt message
    private ImageView mRecordingAnim;// define recording animation
    private Button mCloseBtn;
    
	private MediaRecorder mediaRecorder;
	private Camera mCamera;
	/**
	 * Every start, stop and cancel branch is chosen by this flag, and refreshControlUI reads it to
	 * pick the button state.
	 */
	private boolean isRecording = false;
	/**
	 * Wall-clock start time in ms; cancelRecordingNoConfirm resets it to 0, so completeRecording
	 * must read it before cancelling.
	 */
	private long startRecordingTimestamp = 0;
	private String currentVideoFilePath;

	//------------------------------------------------------------ self lifecycle methods
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.saveDirFromIntent = getIntent().getStringExtra("__saveDir__");

		setContentView(R.layout.common_short_video_record_activity);
		
		// With no directory, the dialog's OK calls super.finish to skip the override; initView and
		// initListeners still run below.
		if(this.saveDirFromIntent == null)
		{
			new MaterialDialog.Builder(ShortVideoRecordActivity.this)
				.title(R.string.general_prompt)
				.content(R.string.short_video_dir_not_prepared)
				.positiveText(R.string.general_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                    	dialog.dismiss();
    					ShortVideoRecordActivity.super.finish();
                    }
                }).show();			
		}
		
		initView();
		initListeners();
	}

	//------------------------------------------------------------ self initialization methods
	private void initView()
	{
		this.surfaceView = findViewById(R.id.common_short_video_record_ac_record_surfaceView);
		this.mRecordControl = findViewById(R.id.common_short_video_record_ac_record_control);
		this.mRecordTime = findViewById(R.id.common_short_video_record_ac_record_time);
		this.mMaxTimeHint = findViewById(R.id.common_short_video_record_ac_record_maxtime);
		this.mRecordingAnim =  findViewById(R.id.common_short_video_record_ac_record_anim);
		this.mCloseBtn = findViewById(R.id.common_short_video_record_ac_record_closeBtn);
		
		this.mMaxTimeHint.setText("(最长10秒)");
		
        this.mSurfaceHolder = this.surfaceView.getHolder();
        this.mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        //设置Surface分辨率
        this.mSurfaceHolder.setFixedSize(320, 280);
        //预览时保持屏幕常亮
        this.mSurfaceHolder.setKeepScreenOn(true);
        // The callback drives the camera's lifecycle: surfaceCreated opens it and surfaceDestroyed
        // releases it.
        this.mSurfaceHolder.addCallback(this.mSurfaceCallBack);
	}
	
	private void initListeners()
	{
		this.mRecordControl.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				// Only the record control uses this listener, so this case always matches.
				case R.id.common_short_video_record_ac_record_control:
					if (!isRecording)
					{
						// 开始录像
						startRecording();
					}
					else
					{
						// -1 tells completeRecording to measure the elapsed time itself instead of
						// using a fixed length.
						completeRecording(false, -1);
					}
					break;//end of case ...
				}
			}
		});
		
		this.mCloseBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through the overridden finish, which asks for confirmation while recording.
				finish();
			}
		});
	}
	//------------------------------------------------------------ self private methods
	private void initCamera()
    {
        try
        {
			// camera already initialized
			if (mCamera != null)
			{
				releaseCamera();
			}

			// Camera.open() with no argument opens the first back-facing camera and returns null
			// when the device has none.
			mCamera = Camera.open();// 获取相机
			if (mCamera == null)
			{
				Toast.makeText(this, "未能获取到相机！", Toast.LENGTH_SHORT).show();
				return;
			}

			mCamera.setPreviewDisplay(this.mSurfaceHolder);// 通过surfaceview显示取景画面
			this.configCameraParams();
			mCamera.startPreview();
		}
		catch (Exception e)
		{
			Log.w(TAG, "【视频录制】Error initCamera: " + e.getMessage(), e);
		}
    }

	private void configCameraParams()
	{
		Camera.Parameters params = mCamera.getParameters();
		// Any orientation other than landscape, including undefined, is treated as portrait, and
		// the preview is rotated 90 degrees.
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			params.set("orientation", "portrait");
			mCamera.setDisplayOrientation(90);
		}
		else
		{
			params.set("orientation", "landscape");
			mCamera.setDisplayOrientation(0);
		}

		// 设置聚焦模式
		if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
		{
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		// setRecordingHint needs API 14; configVideoStabilization is marked for API 15.
		if (Build.VERSION.SDK_INT >= 14)
		{
			params.setRecordingHint(true);
			configVideoStabilization(params);
		}

		mCamera.setParameters(params);
	}

	@TargetApi(15)
	private void configVideoStabilization(Camera.Parameters params)
	{
		if (params.isVideoStabilizationSupported())
		{
			params.setVideoStabilization(true);
		}
	}

	private void configMediaRecorder()
	{
		mediaRecorder = new MediaRecorder();
		mediaRecorder.reset();

		// MediaRecorder can only take the camera after Camera.unlock, which startRecord calls
		// before this method.
		mediaRecorder.setCamera(mCamera);
		mediaRecorder.setOnErrorListener(OnErrorListener);

		//set callback for Max Record Duration Reached
		mediaRecorder.setOnInfoListener(this.mMediaRecorderOnInfoListener);
		//10000 ms. then do Max Duration Callback.
		mediaRecorder.setMaxDuration(10000); //毫秒

		mediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());

		// MediaRecorder requires sources before the output format and encoders after it, so these
		// calls must stay in this order.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// set the audio and video encoding format
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		//视频尺寸
		CamcorderProfile mProfile = null;
		try
		{
			// CamcorderProfile.get throws when the quality is unsupported, and the catch falls
			// back to QUALITY_LOW.
			mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		}
		catch(Exception e)
		{
			Log.w(TAG, "【视频录制】此手机不支持QUALITY_480P录制，"
					+ "为保兼容性将使用最低质量进行录制。", e);

			mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW); //最低质量录制
		}
		Log.i(TAG, "【视频录制】预定义录制参数中，mProfile.videoFrameWidth="
				+ mProfile.videoFrameWidth
				+ ", mProfile.videoFrameHeight="
				+ mProfile.videoFrameHeight);
		mediaRecorder.setAudioEncodingBitRate(44100);
		// The profile only picks between two caps: a profile bitrate of 3,000,000 exceeds
		// 2,097,152, so 2 MiB/s is used; 1,500,000 does not, so 1 MiB/s is used.
		if(mProfile.videoBitRate > 2*1024*1024)
			mediaRecorder.setVideoEncodingBitRate(2*1024*1024);
		else
			mediaRecorder.setVideoEncodingBitRate(1024 * 1024);
		mediaRecorder.setVideoFrameRate(mProfile.videoFrameRate);
		// 解决录制视频, 播放器横向问题
		mediaRecorder.setOrientationHint(90);
		mediaRecorder.setVideoSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight);

		// The path was set by startRecording just before startRecord ran.
		mediaRecorder.setOutputFile(this.currentVideoFilePath);
	}

	private MediaRecorder.OnInfoListener mMediaRecorderOnInfoListener = new MediaRecorder.OnInfoListener()
	{
		@Override
		public void onInfo(MediaRecorder mr, int what, int extra)
		{
			// Other info codes are ignored; only reaching the 10000 ms cap set in
			// configMediaRecorder ends the recording.
			if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
			{
				Log.v(TAG, "【视频录制】到达了最大录制时长（10000ms）");
				
				// Passing the cap itself makes the reported length exactly 10000 rather than a
				// measured value.
				completeRecording(true, 10000L);
			}
		}
	};

	private void releaseCamera()
	{
		if (mCamera != null)
		{
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private boolean startRecord()
	{
		try
		{
			// If Camera.open failed, mCamera is null and this throws; the catch returns false, so
			// startRecording shows its error dialog.
			mCamera.unlock();
			configMediaRecorder();
			mediaRecorder.prepare();
			mediaRecorder.start();
			return true;
		}
		catch (Exception e)
		{
			Log.w(TAG, e);
			return false;
		}
	}

	private void stopRecord()
	{
		this.mediaRecorder.setOnErrorListener(null);
		this.mediaRecorder.setPreviewDisplay(null);
		// MediaRecorder.stop throws a RuntimeException when no valid data was recorded;
		// cancelRecordingNoConfirm's catch then deletes the file.
		this.mediaRecorder.stop();
		this.mediaRecorder.reset();
		this.mediaRecorder.release();
		this.mediaRecorder = null;
	}

	private void refreshControlUI()
	{
		if (isRecording)
		{
			// Resetting the base starts the chronometer from 00:00 on each recording.
			this.mRecordTime.setBase(SystemClock.elapsedRealtime());//计时器清零
            this.mRecordTime.start();
            this.mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_stop);
			//开始录制时，设置暂停按钮一秒钟的冷却时间，防止重复点击
            this.mRecordControl.setEnabled(false);
            this.mRecordingAnim.setImageResource(R.drawable.common_short_video_recording_animation);
            AnimationDrawable animationDrawable = (AnimationDrawable) mRecordingAnim.getDrawable();
            animationDrawable.start();
            
			// The Handler is bound to the calling thread's looper, so the control is enabled again
			// on that thread after 1000 ms.
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					mRecordControl.setEnabled(true);
				}
			}, 1000);
		}
		else
		{
            this.mRecordTime.stop();
            this.mRecordControl.setImageResource(R.drawable.common_short_video_recordvideo_start);
            this.mRecordingAnim.setImageResource(R.drawable.common_short_video_recordvideo_start_amination_normal);
		}
	}

	//------------------------------------------------------------ self public methods
	public void startRecording()
	{
		this.currentVideoFilePath = this.saveDirFromIntent + this.getTempVideoName();
		
		File saveDirFile = new File(this.saveDirFromIntent);
    	if(!saveDirFile.exists())
    	{
    		// The result of mkdirs is not checked; if the directory is still missing, prepare
    		// fails and startRecord returns false.
    		saveDirFile.mkdirs();
    	}

		if (!startRecord())
		{
			// A failed start ends the activity through super.finish, so no result is set.
			new MaterialDialog.Builder(ShortVideoRecordActivity.this)
				.title(R.string.general_prompt)
				.content("视频录制启动时出错了，请稍后再试！")
				.positiveText(R.string.general_ok)
				.onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                    	dialog.dismiss();
                    	ShortVideoRecordActivity.super.finish();
                    }
                }).show();
		}
		else
		{
			this.isRecording = true;
			// The start time is taken only after the recorder actually started.
			this.startRecordingTimestamp = System.currentTimeMillis();
			refreshControlUI();
		}
	}

	public void completeRecording(boolean reachedMaxRecordTime, long timeLengthWhenByMaxTime)
	{
		// The length is computed before cancelling because cancel zeroes startRecordingTimestamp;
		// a start at T and a stop at T+4200 gives 4200.
		long tl = (timeLengthWhenByMaxTime != -1) ? timeLengthWhenByMaxTime : (System.currentTimeMillis()-this.startRecordingTimestamp);

		// false keeps the recorded file; this call stops the recorder and releases the camera.
		cancelRecordingNoConfirm(false);

		// The path is null here only when the stop failed and the failure branch deleted the file,
		// so the activity closes without a result.
		if(this.currentVideoFilePath == null)
		{
			super.finish();
			return;
		}

		Log.i(TAG, "【视频录制】视频录制完成(时长:"+tl+"ms)，保存路径是："+this.currentVideoFilePath);

		Intent intent = new Intent();
		intent.putExtra("path", this.currentVideoFilePath);
		intent.putExtra("duration", tl); //ms
		intent.putExtra("reachedMaxRecordTime", reachedMaxRecordTime);

		this.setResult(RESULT_OK, intent);

		super.finish();
	}
	
	public void cancelRecordingNoConfirm(boolean deleteSrcFile)
	{
		if(this.isRecording)
		{
			Log.d(TAG, "【视频录制】当前正在录制中，cancelRecording时需先停止录制相关逻辑。。。");
			
			try
			{
				this.stopRecord();
				this.startRecordingTimestamp = 0;
				// The camera must be locked back from the recorder before releaseCamera can
				// release it.
				this.mCamera.lock();
				this.releaseCamera();
				this.isRecording = false;
				this.refreshControlUI();

				// The file is deleted only when the caller asks, as finish and surfaceDestroyed
				// do; completeRecording keeps it.
				if(deleteSrcFile && this.currentVideoFilePath != null)
				{
					FileHelper.deleteFile(this.currentVideoFilePath);
				}
			}
			catch(Exception e)
			{
				Log.w(TAG, "【视频录制】cancelRecording时发生异常，原因："+e.getMessage(), e);

				// The failure path cleans up as much as it can and always deletes the file,
				// whatever deleteSrcFile says.
				if(this.mediaRecorder != null)
				{
					this.mediaRecorder.release();
					this.mediaRecorder = null;
				}
				try
				{
					if(this.mCamera != null)
					{
						this.mCamera.lock();
					}
					this.releaseCamera();
				}
				catch(Exception ex)
				{
					Log.w(TAG, ex);
					// mCamera is dropped even when lock or release throws, so the next initCamera
					// opens a new camera.
					this.mCamera = null;
				}
				this.isRecording = false;
				this.refreshControlUI();
				if(this.currentVideoFilePath != null)
				{
					FileHelper.deleteFile(this.currentVideoFilePath);
					this.currentVideoFilePath = null;
				}
			}
		}
		else
		{
			Log.d(TAG, "【视频录制】当前未在录制中，cancelRecording时直接通出当前界面即可。");
		}
	}

	@Override
	public void finish()
	{
		// Only the positive button stops the recording; cancelling the dialog leaves the recording
		// running.
		if(this.isRecording)
		{
			new MaterialDialog.Builder(ShortVideoRecordActivity.this)
				.title(R.string.general_prompt)
				.content("视频正在录制中，点击\"确认\"将取消本次录制并退出当前界面。")
				.positiveText(R.string.general_ok)
				.negativeText(R.string.general_cancel)
				.onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                    	dialog.dismiss();
                    	cancelRecordingNoConfirm(true);
                    	// super.finish is needed because this override would otherwise run again.
                    	ShortVideoRecordActivity.super.finish();
                    }
                }).show();
			
		}
		else
		{
			super.finish();
		}
	}

	//------------------------------------------------------------ inner listeners
	private MediaRecorder.OnErrorListener OnErrorListener = new MediaRecorder.OnErrorListener()
	{
		@Override
		public void onError(MediaRecorder mr, int what, int extra)
		{
			try
			{
				if (mr != null)
				{
					// reset returns the recorder to its idle state, but the mediaRecorder field
					// still holds it.
					mr.reset();
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	};

	private SurfaceHolder.Callback mSurfaceCallBack = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// This runs again each time the surface is recreated, so the camera is reopened after
			// the activity returns to the foreground.
			initCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			if (mSurfaceHolder.getSurface() == null)
			{
				return;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if (isRecording)
			{
				// Losing the surface during a recording discards the partial file before the
				// camera is released.
				cancelRecordingNoConfirm(true);
			}
			releaseCamera();
		}
	};
	
	//==================== other inner method blow
	private String getTempVideoName()
	{
		// The name has one-second resolution, so the path depends on the second at which
		// startRecording ran.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String timestamp = dateFormat.format(new Date());
		return "shortvideo_" + timestamp + ".mp4";
	}
}
