/*
 * Plays one short video, from a local file path or from a URL that is first downloaded into a save
 * directory and then played from the saved file. initDataFromIntent fills the source fields from
 * the launching Intent. initViews reads friendUid, so it relies on those fields already being set.
 * refreshToView picks the path by data type. NoVideoWrapper swaps the video area for a placeholder
 * panel that shows download progress or an error hint. An optional send button returns the source
 * path and duration to the caller as the activity result.
 */
package com.selsatec.android.shortvideo;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.IntentFactory;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;

import java.util.ArrayList;

/**
 * 通用的视频播放时的Activity功能实现。
 */
public class ShortVideoPlayerActivity extends DataLoadableActivity
{
	private final static String TAG = ShortVideoPlayerActivity.class.getSimpleName(); 

	/**
	 * 视频的加载方式：本地文件、网络文件等。
	 */
	public interface VideoDataType
	{
		int FILE_PATH = 0;
		/**
		 * A type matching neither constant falls to the default branch in refreshToView, so
		 * nothing plays.
		 */
		int URL = 2;
	}

	protected int mVideoDataType = VideoDataType.FILE_PATH;
	protected String mVideoDataSrc = null;
	protected String mSavedDir = null;
	/**
	 * The path actually played: a copy of mVideoDataSrc for FILE_PATH, or the downloaded file's
	 * path for URL.
	 */
	protected String mVideoFileSavedPath = null;

	private VideoPlayWrapper videoPlayWrapper = null;
	protected ViewGroup layoutVideoView = null;
	protected NoVideoWrapper noVideoWrapper = null;
	protected Button btnClose = null;
	private Button bt_send;
	private String friendUid;
	private String usedFor;

	@Override
	public void finish() {
		// The close button, the send button and any other exit all come through here, so playback
		// is always stopped before the activity ends.
		videoPlayWrapper.stop();
		super.finish();
	}

	@Override
	protected void initDataFromIntent()
	{
		// Positional list that must keep IntentFactory's order: 0 data type (int), 1 source, 2
		// save directory, 3 usedFor, 4 friendUid.
		ArrayList<Object> dics = IntentFactory.parseShortVideoPlayerActivityIntent(getIntent());
		mVideoDataType = (int) dics.get(0);
		mVideoDataSrc = (String) dics.get(1);
		mSavedDir = (String) dics.get(2);
		usedFor = (String) dics.get(3);
		friendUid = (String) dics.get(4);
	}

	@Override
	protected void initViews()
	{
		this.setContentView(R.layout.common_short_video_player_activity);

		layoutVideoView = findViewById(R.id.common_short_video_player_ac_viewVideoFL);
		btnClose = (Button) this.findViewById(R.id.common_short_video_player_ac_closeBtn);
		// Without a friendUid the send button is never looked up and bt_send stays null, which
		// initListeners checks.
		if(!TextUtils.isEmpty(friendUid)) {
			bt_send = this.findViewById(R.id.bt_send);
			bt_send.setVisibility(View.VISIBLE);
		}

		// Adds a visible error hint on top of the wrapper's own completion handling when playback
		// ends with an error.
		this.videoPlayWrapper = new VideoPlayWrapper(this){
			@Override
			protected void playComplete(boolean error) {
				super.playComplete(error);
				if(error) {
					shitHintForException("视频播放出错，请稍后再试！");
				}
			}
		};
		this.noVideoWrapper = new NoVideoWrapper();
	}

	@Override
	protected void initListeners()
	{
		this.btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// 发送按钮仅在传入了friendUid时存在
		if(bt_send != null) {
			bt_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Blocks further clicks so only one result is set before finishing.
					v.setClickable(false);
					Intent data = new Intent();
					data.putExtra("usedFor", usedFor);
					data.putExtra("friendUid", friendUid);
					// Returns the original source, which for URL playback is the remote address
					// rather than the downloaded file path.
					data.putExtra("path", mVideoDataSrc);
					long duration = videoPlayWrapper.getDuration();
					data.putExtra("duration", duration);
					//设置返回数据
					setResult(RESULT_OK, data);
					finish();
				}
			});
		}
	}

	@Override
	protected void refreshToView(Object refreshForDataObj)
	{
		if (this.mVideoDataSrc == null)
		{
			this.shitHintForException("参数错误，无法播放！");
		}

		try
		{
			switch (this.mVideoDataType)
			{
				// A local file needs no download and plays at once.
				case VideoDataType.FILE_PATH:
				{
					this.mVideoFileSavedPath = this.mVideoDataSrc;
					this.playVideoFromFile();
					break;
				}
				case VideoDataType.URL:
				{
					// 开始文件下载
					new HttpFileDownloadHelper.DownloadAsyncRoot(ShortVideoPlayerActivity.this, mVideoDataSrc, mSavedDir)
					{
						@Override
						protected void onPreExecute()
						{
							Log.d(TAG, "【查看视频界面】马上开始从网络加载视频" + mVideoDataSrc + "。。。。");
							// Shows the placeholder with its progress bar, hiding the video area
							// until the file is ready.
							noVideoWrapper.setVisible(true, true).setIcon(R.drawable.null_pic).setText("视频加载中 ...");
						}

						@Override
						protected void onProgressUpdate(Integer... values)
						{
							// values[0] is taken as a 0 to 100 percentage.
							noVideoWrapper.setProgress(values[0]);
						}

						@Override
						protected void onPostExecute_onSucess(String fileSavePath)
						{
							Log.i(TAG, "【查看视频界面】从网络加载视频" + mVideoDataSrc + "成功完成！【OK】");

							try
							{
								// The saved path must be stored first, because playVideoFromFile
								// reads this field rather than taking a parameter.
								mVideoFileSavedPath = fileSavePath;
								playVideoFromFile();
							}
							catch (Exception e)
							{
								Log.e(TAG, "【查看视频界面】从网络加载视频时失败：videoDataSrc=" + mVideoDataSrc + ", mSavedDir=" + mSavedDir + "：", e);
								shitHintForException("视频已失效或被移除，载入失败");
							}
						}

						@Override
						protected void onPostExecute_onException(Exception e)
						{
							Log.w(TAG, "【查看视频界面】从网络加载视频" + mVideoDataSrc + "发生了异常，原因：" + e.getMessage(), e);
							shitHintForException("视频已失效或被移除，载入失败");
						}
					}.execute();
					break;
				}

				default:
					break;
			}
		}
		catch (OutOfMemoryError e)
		{
			Log.e(TAG, e.getMessage(), e);
			// Caught apart from ordinary exceptions so that memory exhaustion gets its own hint.
			this.shitHintForException("内存不足，请重启程序后再试。");
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getMessage(), e);
			this.shitHintForException("需要打开的视频数据不正确，请关闭后再试！");
		}
	}

	/* (non-Javadoc)
	 * @see com.selsatec.android.DataLoadableActivity#queryData(java.lang.String[])
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		// notice：本Activity无数据加载需要
		return null;
	}

	/**
	 * 显示视频区域并播放已保存的视频文件。
	 */
	private void playVideoFromFile()  throws Exception
	{
		// setVisible(false) below only hides the placeholder and never restores the video area, so
		// the area is made visible here.
		this.layoutVideoView.setVisibility(View.VISIBLE);
		this.noVideoWrapper.setVisible(false);

		this.videoPlayWrapper.play(this.mVideoFileSavedPath);
	}

	protected void shitHintForException(String exceptionText)
	{
		// Passing false hides the progress bar, so a failed download does not leave a stalled bar
		// beside the error icon.
		this.noVideoWrapper.setVisible(true, false).setIcon(R.drawable.common_short_video_player_error_icon).setText(exceptionText);
	}

	/**
	 * The constructor looks up views at once, so this object must be built after setContentView,
	 * as initViews does.
	 */
	private class NoVideoWrapper
	{
		private ViewGroup layoutOfNoVideo = null;
		private ImageView viewIcon = null;
		private ProgressBar progressForDownload = null;
		private TextView viewHint = null;

		public NoVideoWrapper()
		{
			this.initViews();
		}

		private void initViews()
		{
			this.layoutOfNoVideo = findViewById(R.id.common_short_video_player_ac_noVideoLL);
			this.viewIcon = findViewById(R.id.common_short_video_player_ac_viewHintIco);
			this.progressForDownload = findViewById(R.id.common_short_video_player_ac_progressBar);
			this.viewHint = findViewById(R.id.common_short_video_player_ac_viewHintText);
		}

		public NoVideoWrapper setVisible(boolean show)
		{
			if (show)
			{
				// Showing the placeholder hides the video area. Hiding it leaves the video area as
				// it was.
				layoutVideoView.setVisibility(View.GONE);
				this.layoutOfNoVideo.setVisibility(View.VISIBLE);
			}
			else
			{
				this.layoutOfNoVideo.setVisibility(View.GONE);
			}

			return this;
		}

		public NoVideoWrapper setVisible(boolean show, boolean showProgress)
		{
			this.setVisible(show);
			if (showProgress)
			{
				this.progressForDownload.setVisibility(View.VISIBLE);
			}
			else
			{
				this.progressForDownload.setVisibility(View.GONE);
			}

			return this;
		}

		public NoVideoWrapper setProgress(int percentOf0to100)
		{
			this.progressForDownload.setProgress(percentOf0to100);
			return this;
		}

		public NoVideoWrapper setText(String text)
		{
			this.viewHint.setText(text);
			return this;
		}

		public NoVideoWrapper setIcon(int iconResid)
		{
			this.viewIcon.setImageResource(iconResid);
			return this;
		}
	}
}
