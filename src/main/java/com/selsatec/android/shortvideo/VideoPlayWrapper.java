/*
 * Drives short-video playback for one activity. It binds an Android MediaPlayer to a SurfaceView
 * and to the activity's progress bar, time labels and continue-play icon, all found by id in the
 * activity's layout. Taps on the surface or icon move a three-state status (NONE, PLAYING, PAUSED)
 * through play, pause and resume. play prepares the file asynchronously and starts it from the
 * prepared callback, and while it plays a Handler-posted task refreshes the progress every 500 ms.
 * Completion, errors and surface destruction return the status to NONE, and stop also releases the
 * player, which play recreates.
 */
package com.selsatec.android.shortvideo;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.ToolKits;
import com.renvovan.rainbowchat.R;

import java.io.File;

/**
 * 封装的应用于视频播发的播放器类。
 *
 */
public class VideoPlayWrapper  {

	private final static String TAG = VideoPlayWrapper.class.getSimpleName();

	private Activity parentActivity = null; 
	
    private SurfaceView sv;
    private MediaPlayer mediaPlayer;
    private String videoFilePath = null;
    private ProgressBar seekBar;
    private TextView viewCurrentPlayedTime;
    private TextView viewVideoDuration;
    private ImageView viewContinuePlayIcon;
    
    /**
     * Built with no arguments, so the refresh task runs on the looper of the thread that
     * constructed this wrapper.
     */
    private Handler progressRefreshHandler = null;
    private Runnable progressRefreshRunnable = null;
    private boolean progressRefreshExcuting = false;
	
	/**
	 * The activity must already have a layout with all five view ids, since initViews looks them
	 * up at once and dereferences the surface and icon.
	 */
	public VideoPlayWrapper(Activity parentActivity) {
		super();
		this.parentActivity = parentActivity;
		
		initViews();
		initListeners();
	}
	
	private void initViews() {
    	mediaPlayer = new MediaPlayer();
    	seekBar = parentActivity.findViewById(R.id.common_short_video_player_ac_progressView);
    	sv = parentActivity.findViewById(R.id.common_short_video_player_ac_videoView);
    	viewCurrentPlayedTime = parentActivity.findViewById(R.id.common_short_video_player_ac_currentPlayTimeView);
    	viewVideoDuration = parentActivity.findViewById(R.id.common_short_video_player_ac_videoDurationView);
    	viewContinuePlayIcon = parentActivity.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
        sv.getHolder().addCallback(callback);
        sv.getHolder().setKeepScreenOn(true);
        
        progressRefreshHandler = new Handler();
        // Reposts itself every 500 ms only while the player reports playing, so pausing or
        // stopping ends the chain on its next run even without removeCallbacks.
        progressRefreshRunnable = new Runnable() {
            @Override
            public void run() {
            	// 只有在播放中时才刷新播放进度
            	if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    
                    // Positions are in milliseconds: the label gets whole seconds, so 65300 ms
                    // becomes 65 before formatting, while the bar keeps milliseconds to match
                    // setMax in onPrepared.
                    viewCurrentPlayedTime.setText(ToolKits.durationFormatToString(currentPosition/1000));
                    seekBar.setProgress(currentPosition);
                    if(!progressRefreshExcuting){
                    	progressRefreshExcuting = false;
                    	progressRefreshHandler.postDelayed(progressRefreshRunnable, 500);
                    }
            	}
            }
        };
	}

	private void initListeners() {
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	Log.d(TAG, "【视频播放器】正在点击surfaceView，当前playStatus="+String.valueOf(playStatus));
	        	// 以下代码逻辑简介如下：
	        	// 1) 当当前=正在播放中时点击就是暂停并隐藏图标，暂停时则反之
	        	switch(playStatus)
	        	{
	        		// 准备中时点击也就直接播放
	        		case NONE:{
	        			// The path is the one recorded by the last play call, so a tap after
	        			// completion or stop replays the same file.
	        			if(videoFilePath != null)
	        				play(videoFilePath);
	        			else
	        				Log.d(TAG, "【视频播放器】正在点击surfaceView，且playStatus=NONE，但videoFilePath==null，无法播放视频！");
	        			break;
	        		}
	        		case PLAYING:{
	        			pause();
	        			break;
	        		}
	        		case PAUSED:{
	        			resume();
	        			break;
	        		}
	        		default:
	        			break;
	        	}
			}
		};
		
		// Both views share one listener, so tapping the continue icon behaves exactly like tapping
		// the video.
		sv.setOnClickListener(l);
		viewContinuePlayIcon.setOnClickListener(l);
	}
	
	/**
	 * The icon is shown whenever playback is not running, so it doubles as the replay button after
	 * stop or completion.
	 */
	private void regreshUI() {
		switch(playStatus)
    	{
			case NONE:
			case PAUSED:
			{
				viewContinuePlayIcon.setVisibility(View.VISIBLE);
				break;
			}
			case PLAYING:
			{
				viewContinuePlayIcon.setVisibility(View.GONE);
				break;
			}
    	}
	}
	
	
	private SurfaceHolder.Callback callback = new SurfaceHolder.Callback () {
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被销毁【3】!");
            // Once the surface goes away the player is released, so a paused video cannot be
            // resumed afterwards; the next tap replays from the start.
            stop();
        }
        public void surfaceCreated(SurfaceHolder holder) 
        { 
        	Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 被创建【1】."); 
        }
        public void surfaceChanged(SurfaceHolder holder, int format , int width, int height)
        { 
        	Log.i(TAG, "【视频播放器】[callback]SurfaceHolder 大小被改变【2】.");
        }
    };
	
	/**
	 * 获得本视频的真实时长（单位：毫秒）
	 * 
	 * @return
	 */
	public long getDuration() {
		// Returns 0 after stop has released the player, not the last known length.
		return mediaPlayer!=null?mediaPlayer.getDuration():0L;
	}
	
	/**
	 * 当前播放器状态
	 */
   	enum PlayStatus{
   		NONE, PLAYING, PAUSED
   	};
   	private PlayStatus playStatus = PlayStatus.NONE;
	

   	/**
	 * 停止播放.
	 * 本方法将会把播放位置游标置0，然后再次播放时将从头开始，同时本方法将释放播放器资源.
	 */
   	public void stop() {
   		stop_progressRefresh();
   		
   		if((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
   		}
   		
		// Rainbow 要销毁mediaPlayer，不销毁下次屏幕再出现时会播放失败（因释放资源后必须要从新new一个出来 才能再用）
		if(mediaPlayer != null) {
			// A released MediaPlayer cannot be reused, so the field is nulled and play builds a
			// fresh one next time.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		playStatus = PlayStatus.NONE;
        regreshUI();
	}
    
    /**
	 * 暂停播放. 本方法不会将播放位置游标置0，除非stop被执行
	 */
    public void pause() {
    	// Does nothing unless the player is actually playing, so calls during preparation or after
    	// stop leave the status unchanged.
    	if((mediaPlayer != null) && mediaPlayer.isPlaying()) {
    		mediaPlayer.pause();
    		this.playStatus = PlayStatus.PAUSED;
    		stop_progressRefresh();
            regreshUI();
    		
    		Log.d(TAG, "【视频播放器】播放已被暂停。");
    	}
    }
    
    /**
     * 恢复播放。
     */
    public void resume(){
    	// Only PAUSED continues from the current position; NONE or PLAYING restarts the recorded
    	// file. If no path was ever recorded, the File constructor in play throws, and play's
    	// catch turns that into playComplete(true).
    	if(this.playStatus == PlayStatus.PAUSED) {
    		mediaPlayer.start();
    		this.playStatus = PlayStatus.PLAYING;
    		start_progressRefresh();
    		
    		Log.d(TAG, "【视频播放器】播放已被恢复。。");
    	}
    	else{
    		// 处于其它状态时，直接 重新播放
    		play(videoFilePath);
    		Log.d(TAG, "【视频播放器】播放已重新开始。。。");
    	}
    	regreshUI();
    }
    
    
    /**
	 * 播放指定视频文件。
	 * 
	 * @param videoFilePath
	 */
	public void play(final String videoFilePath) {
		// 记录 当前要播放的视频文件路径，以备中间暂停时 不用重新设置路径和mediaPlayer就可以恢复播放
		this.videoFilePath = videoFilePath;
			
		try {
			// 即将要播放的视频文件
			final File file = new File(this.videoFilePath);
			
			// A missing file goes through the outer catch, which logs it and ends with
			// playComplete(true).
			if(!file.exists())
			{
				Log.w(TAG, "【视频播放器】视频文件"+this.videoFilePath+"不存在!");
				throw new Exception("【视频播放器】[play]视频文件不存在，本次播放不能继续！(file="+file.getAbsolutePath()+")");
			}

			if(mediaPlayer == null) {
				Log.w(TAG, "【视频播放器】[play]mediaPlayer居然=null，它不是在initViews里就实例化好了吗？");
				mediaPlayer = new MediaPlayer();
			} else {
				// reset returns a reused player to its idle state so setDataSource is accepted
				// again.
				mediaPlayer.reset();
			}

			// 复位本次的播放视图（因为mediaPlayer可能是上次重新new的，所以本地也重置过去吧）
			seekBar.setProgress(0);

			// 指定按系统多媒体通道形式去播放音乐（这样android手机的音量键调节能对此起作用）
			// 否则 靠mediaPlayer.setVolume(vol/100, vol/100);方式调节音量是无效的，且android别的播放音乐会变得无法控制
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(file.getAbsolutePath());
			Log.i(TAG, "【视频播放器】[play]mediaPlayer开始装载视频文件\""+ file.getAbsolutePath()+"\"");

			// Returns at once; the listeners registered below drive the rest, with playback
			// starting from onPrepared.
			mediaPlayer.prepareAsync();
			// 监听视频文件地准备完成
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
			{
				/**
				 * 当视频文件准备完成时调用
				 */
				@Override
				public void onPrepared(MediaPlayer arg0) {
					try {
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""+ file.getAbsolutePath()+"\" 完成.");
						
						// 加好播放器绘制此帧时的呈现区域（surfaceView）
						mediaPlayer.setDisplay(sv.getHolder());
						
						Log.i(TAG, "【视频播放器】[play_onPrepared]mediaPlayer装载视频文件\""+ file.getAbsolutePath()+"\" 马上开始播放(起始位置0ms)...");
						
						// 开始正式播放视频
						mediaPlayer.start();
						playStatus = PlayStatus.PLAYING;
						regreshUI();
						
						// 移动游标到起始播放位置
						mediaPlayer.seekTo(0);
						// 设置当前总播放长度（单位：毫秒）
						seekBar.setMax(mediaPlayer.getDuration());
						Log.i(TAG, "【视频播放器】>>>>>>>>>>> mediaPlayer.getDuration()="+mediaPlayer.getDuration());

						// A non-positive duration would give the bar a useless max and the label a
						// zero time, so the run is treated as failed before any progress refresh
						// starts.
						if(mediaPlayer.getDuration() <= 0) {
							Log.e(TAG, "【视频播放器】[play_onPrepared]本次竟然mediaPlayer.getDuration()="+mediaPlayer.getDuration()
									+"！赶紧调用delayToPlayForErrorEtc()，不然视频就不往下播放了！");
							playComplete(true);
							return;
						}
						
						// 视频时长的展示
						viewVideoDuration.setText(ToolKits.durationFormatToString(mediaPlayer.getDuration()/1000));
						
						// 启动播放游标的定时更新
						start_progressRefresh();
					} 
					catch(Exception e) {
						Log.e(TAG, "【视频播放器】[play_onPrepared]出错了，", e);
						playComplete(true);
					}
				}

			});

			// 监听视频文件播发完毕事件
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer arg0) 
				{
					try{
						Log.i(TAG, "【视频播放器】[play_onCompletion]视频文件\""+ file.getAbsolutePath()+"\" 播放完毕.");
						
						if(mediaPlayer != null){
							// Leaves the player stopped; the reset in play makes it usable again
							// for a replay.
							mediaPlayer.stop();
						}
						
						playComplete(false);
					}
					catch (Exception e) 
					{
						Log.e(TAG, "【视频播放器】[play_onCompletion]出错了，", e);
						playComplete(true);
					}
				}
				
			});
			
			// 出错处理
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e(TAG, "【视频播放器】[play_onError]onError中的回调：播放出错，马上自动重播，what="+what+",extra="+extra);
					playComplete(true);
					// Returning false makes MediaPlayer also call the completion listener, so
					// playComplete runs a second time with false and the bar is filled to its max.
					return false; // 改成false，第二个回调就会被调用
				}
			});
			
        } catch(Exception e) {
        	Log.e(TAG, "【视频播放器】[play]播放视频广告时发生了未知错误，"+e.getMessage(), e);
            playComplete(true);
        }
		
	}
	
	/**
	 * This is the shared end point for success and failure: it clears the status, cancels
	 * refreshes and shows the continue icon. Only a clean finish fills the bar; an error leaves it
	 * at the last position reached.
	 */
	protected void playComplete(boolean withError) {
		Log.d(TAG, "播放完成，到这里来了吗？？？withError="+withError);
		playStatus = PlayStatus.NONE;
		stop_progressRefresh();
		
		this.regreshUI();

		if(!withError)
			seekBar.setProgress(seekBar.getMax());
	}
	
	/**
	 * 停止播放定时更新
	 */
	public void stop_progressRefresh() {
		// Removes any pending refresh, so no further updates run until start_progressRefresh posts
		// again.
		progressRefreshHandler.removeCallbacks(progressRefreshRunnable);
		progressRefreshExcuting = false;
	}
	/**
	 * 启动播放定时更新
	 */
	public void start_progressRefresh() {
		// Cancelling first keeps at most one refresh chain pending, so repeated calls cannot
		// double the update rate; the first run is posted with no delay.
		stop_progressRefresh();
		progressRefreshHandler.postDelayed(progressRefreshRunnable, 0);
	}
}
