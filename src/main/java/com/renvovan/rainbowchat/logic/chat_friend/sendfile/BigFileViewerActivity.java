/*
 * Shows one received file's icon, name and size with a single button that opens it, or downloads,
 * pauses or resumes it. The local copy lives at fileDir/fileName, and its on-disk length is the
 * progress measure; the file counts as complete when that length equals the expected length. The
 * shared BigFileDownloadManager has one current task, identified by md5, so each status decision
 * first asks whether that task is this file. An observer registered in onResume and cleared in
 * onPause feeds the manager's state changes into the same refreshUI that button clicks use.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendfile;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.DataLoadableActivity;
import com.selsatec.android.OpenFileUtil;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.file.FileHelper;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * “大”文件查看Activity。
 *
 * 但凡某个文件如果是要求用户启动下载才能做查看动作的，将使用这个Activity来完成。
 *
 */
public class BigFileViewerActivity extends DataLoadableActivity{
	/* 本 Activity所对应的java类简洁的类名，用于调试用 */
	private static final String TAG = "BigFileViewerActivity";
	
	/**
	 * Describes the target file as passed in the intent; fileLength is the size a complete local
	 * copy must have, and fileMd5 is the key used to match the manager's current task.
	 */
	private String fileName;
	private String fileDir;
	private String fileMd5;
	private long fileLength;

	/** true表示文件需要先下载才能打开查看，否则直接打开即查看 */
	private boolean canDownload = false;

	private ImageView mViewFileIcon = null;
	private TextView mViewFileName = null;
	private TextView mViewFileSize = null;
	private ProgressBar mDownloadProgress = null;
	private Button mBtnOpr = null;
	private TextView mViewHint = null;
	
	/**
	 * Built in initViews, handed to the manager in onResume and withdrawn in onPause, so manager
	 * callbacks reach these views only while the screen is in the foreground.
	 */
	private BigFileDownloadManager.BigFileDownloadObserver downloadObserver = null;
	
	@Override
	protected void onResume() {
		super.onResume();
		// 每次本界面恢复时都要重新设置观察者（onPause中会将其释放）
		MyApplication.getInstance(this).getBigFileDownloadManager()
					.setDownloadObserver(downloadObserver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 释放
		MyApplication.getInstance(this).getBigFileDownloadManager().setDownloadObserver(null);
	}

	@Override
	protected void initDataFromIntent() {
		// The list is read by position: name, directory, md5, length, then the needs-download
		// flag; the casts fail if the intent was built with another order or other types.
		ArrayList datas= IntentFactory.parseBigFileViewerIntent(getIntent());
		fileName = (String)datas.get(0);	  
		fileDir = (String)datas.get(1);
		fileMd5 = (String)datas.get(2);
		fileLength = (Long)datas.get(3);
		canDownload = (Boolean)datas.get(4);
		Log.w(TAG, "【文件查看】Intent传进来的参数：fileName=" + fileName 
				+ ", fileDir=" + fileDir + ", fileMd5=" +fileMd5 + ", fileLen=" +fileLength);
		
		// A negative length is clamped to 0, which checkInitParams then rejects because it
		// requires a length above zero.
		if(fileLength < 0)
			fileLength = 0;
	}

	@Override
	protected void initViews() {
		customeTitleBarResId = R.id.big_file_viewer_activity_titleBar;
		setContentView(R.layout.big_file_viewer_activity);

		mViewFileIcon = (ImageView) this.findViewById(R.id.big_file_viewer_activity_fileiconView);
		mViewFileName = (TextView) this.findViewById(R.id.big_file_viewer_activity_filenameView);
		mViewFileSize = (TextView) this.findViewById(R.id.big_file_viewer_activity_filesizeView);
		mDownloadProgress = (ProgressBar) this.findViewById(R.id.big_file_viewer_activity_downloadbar);
		mBtnOpr = (Button) this.findViewById(R.id.big_file_viewer_activity_oprBtn);
		mViewHint = (TextView) this.findViewById(R.id.big_file_viewer_activity_hintView);
		
		// Both start hidden; refreshUI, showDownloadPregress and showHint reveal them as the
		// file's state requires.
		mDownloadProgress.setVisibility(View.GONE);
		mViewHint.setVisibility(View.GONE);
		
		// 搞定titleBar
		setTitle("文件信息");
		
		if(!checkInitParams())
		{
			// 没有必要参数就不做显示
			this.finish();
		}
		
		mViewFileIcon.setImageDrawable(this.getResources().getDrawable(BigFileViewerActivity.getFileIconDrawableId(fileName)));
		mViewFileName.setText(fileName);
		
		// 初始化观察者实现类
		this.initObservers();
		
		// 根据文件当前状态初始化UI显示
		this.initFileStatusForUI();
	}

	@Override
	protected void initListeners() {
		// The button's action depends on state. With no download needed it opens the file.
		// Otherwise a complete local file opens. An incomplete file is started, paused or resumed
		// according to the manager's status when the manager's task is this file, and is started
		// when the task belongs to another file.
		mBtnOpr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(canDownload) {  // 需要下载
					BigFileDownloadManager bfdm = MyApplication.getInstance(BigFileViewerActivity.this).getBigFileDownloadManager();
					
					if(bfdm.isCurrentFile(fileMd5)) {  // 下载管理器当前的任务恰好就是本文件，则需要检测详细信息
						
						if(isLocalFileCompelte()) {  // 只有当文件数据已100%下载完成后
							// 则我们不用关心是否需要“暂停”“启动”等了，可直接执行“打开文件”
							Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
							doOpen();
						} else {  // 文件下载未完成时，检查文件当前的下载状态
							Log.d(TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()="+bfdm.getFileStatus()+")");
							
							// Example: FILE_DOWNLOADING pauses the task, and refreshUI then reads
							// the status again so the button switches to the resume label.
							switch(bfdm.getFileStatus()) {
								case FILE_COMPLETE:  doOpen(); break;  // donwload完成
								case FILE_NOT_COMPLETE: doDownload(); break;  // bfdm.getFileStatus()==FILE_NOT_COMPLETE表示未开始下载
								case FILE_DOWNLOADING: doPause(); break;  // bfdm.getFileStatus()==FILE_DOWNLOADING表示正在下载中
								case FILE_DOWNLOAD_PAUSE: doDownload(); break;
								default:
									break;
							}
							// 刷新UI
							refreshUI(bfdm.getFileStatus());
						}
					} else {  // 当前bfdm管理器中的任务不是本文件的下载任务
						
						if(isLocalFileCompelte()) {  // 文件已经下载完成了，可直接打开
							Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
							doOpen();
						} else {
							Log.d(TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
							doDownload();
						}
					}
				} else {  // 不需要下载（可直接查看）
					doOpen();
				}
			}
		});
	}
	
	/**
	 * 将监听下载者的变化，并同步更新UI上的显示
	 */
	private void initObservers() {
		// Every callback first checks that the manager's current task matches this file's md5,
		// because the manager reports events for whatever file it is handling and this screen must
		// not show another file's progress.
		this.downloadObserver = new BigFileDownloadManager.BigFileDownloadObserver()
		{
			/** 文件下载管理器对象 */
			BigFileDownloadManager bfdm = MyApplication.getInstance(BigFileViewerActivity.this).getBigFileDownloadManager();
			
			@Override
			protected void onPreExecute(String dataContent4Fingerprint) {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5)) {
					Log.d(TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					// On start, the button and bar are refreshed, the bar is set from the bytes
					// already on disk, and any earlier error hint is cleared.
					_refreshUI();
					// 显示下载进度条
					showDownloadPregress(true);
					// 隐藏提示
					showHint(null);
				} else {
					Log.d(TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
				}
			}
			
			@Override
			protected void onProgressUpdate(String dataContent4Fingerprint, Integer... values) {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5)) {
					_refreshUI();
					// values[0] goes straight into the bar, on the same scale that
					// showDownloadPregress computes; the size text is then re-read from the file
					// on disk.
					mDownloadProgress.setProgress(values[0]);
					
					// 显示当前下载文件的实际进度大小
					showLocalFileSize();
				}
			}
			
			@Override
			protected void onPostExecute_onException(String dataContent4Fingerprint, Exception result) {
				
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5)) {
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
					_refreshUI();
					
					// A failed download is shown to the user only through this hint; the exception
					// message goes to the log.
					showHint("文件下载无法继续，请检查您的网络.");
					Log.d(TAG, "【文件查看】文件下载停止了，原因是：" + result.getMessage());
				} else {
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
				}
			}
			
			@Override
			protected void onPostExecute_onSucess(String dataContent4Fingerprint, String result) {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					_refreshUI();
				} else {
					Log.d(TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
				}
			}
			
			@Override
			protected void onCancel(String dataContent4Fingerprint) {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					_refreshUI();
				} else {
					Log.d(TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
				}
			}

			@Override
			protected void onPause(String dataContent4Fingerprint) {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5))
				{
					Log.d(TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					_refreshUI();
				} else {
					Log.d(TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
				}
			}
			
			private void _refreshUI() {
				// 只有bfdm当前处理的是本文件时才需要刷新显示
				if(bfdm.isCurrentFile(fileMd5))
					refreshUI(bfdm.getFileStatus());
			}
		};
	}
	

	/**
	 * 本方法根据当前文件任务的状态来初始化UI显示，
	 * 状态包括：是否是当前任务、是否就绪（即直接可以查看）、若就绪的话查看按钮的显示，
	 * 若未就绪的话，将重新开始下载或暂停下载按钮的显示等。
	 */
	private void initFileStatusForUI() {
		// 首先，只需要下载的文件才检查其状态
		if(canDownload) {
			// There are three cases when a download is needed. A complete file shows the open
			// button. If this file is the manager's task, the manager's status is mirrored and the
			// bar is shown while downloading or paused. If another file is the task, the download
			// button is shown, with the bar only when partial data exists, e.g. 300 of 1000 bytes
			// shows 30.
			File f = getLocalFilePath();
			if(isLocalFileCompelte()) {  // 检查本地文件是否已下载完整
				// 文件已下载完整，按钮直接显示为“打开”
				refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
			} else {  // 文件未下载完整（可能从未下载过，也可能正在下载中）

				Log.i(TAG, f.getAbsolutePath()+" 未下载完成。。。");
				
				BigFileDownloadManager bfdm = MyApplication.getInstance(BigFileViewerActivity.this).getBigFileDownloadManager();
				
				// 用文件md5判断下载管理器当前的任务是否属于本文件
				if(bfdm.isCurrentFile(fileMd5))
				{
					// 1) 当前任务属于本文件时的ui处理
					
					// 当前文件一定是非就绪状态，所以直接显示bfdm所对应的状态即可
					refreshUI(bfdm.getFileStatus());
					
					// 要显示ProgressBar的得先判断下是否真的需要
					if(bfdm.isDownloading() || bfdm.isPause()) {
						// 显示下载进度条
						showDownloadPregress(true);
					}
				} else {
					// 2) 当前任务不属于本文件时的ui处理
					
					// 直接显示“下载文件”按钮
					refreshUI(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);
					
					// 已下载过部分数据时才显示进度条
					if(getLocalFileCurrentLength() > 0)
						// 显示下载进度条
						showDownloadPregress(true);
				}
			}
		} else {  // 不需要下载（可直接查看）
			// 只有单纯显示“打开文件”按钮
			refreshUI(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
		}
	}
	
	/**
	 * 刷界面上的“启动/暂停下载”按钮。
	 * 
	 * @param fs 文件当前的下载状态
	 */
	private void refreshUI(BigFileDownloadManager.FileStatus fs) {
		// Each status sets the label, background and bar visibility: complete and not-started hide
		// the bar, while downloading and paused show it. Every call then refreshes the size text.
		switch(fs) {
			case FILE_COMPLETE:  // donwload完成
				mBtnOpr.setText("打开文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
				// 下载完成之后就不需要显示下载状态了
				mDownloadProgress.setVisibility(View.GONE);
				break;
			case FILE_NOT_COMPLETE:  // 没有下载正在进行，因此就显示“下载文件”
				mBtnOpr.setText("下载文件");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.GONE);
				break;
			case FILE_DOWNLOADING:  // 显示“暂停下载”
				mBtnOpr.setText("暂停下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
			case FILE_DOWNLOAD_PAUSE:  // 显示“继续下载”
				mBtnOpr.setText("点击继续下载");
				mBtnOpr.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				mDownloadProgress.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		
		showLocalFileSize();
	}

	/**
	 * 给界面的“提示文本区域”显示一段文本信息。
	 * 
	 * @param hintMsg 本参数不为空时会被显示，否则此提示文本区域隐藏不显示。
	 */
	private void showHint(String hintMsg) {
		// The visibility follows CommonUtils.isStringEmpty, but the text is set in both branches,
		// so a null message also clears the old text.
		if (!CommonUtils.isStringEmpty(hintMsg, true)) {
			mViewHint.setVisibility(View.VISIBLE);
		} else {
			mViewHint.setVisibility(View.GONE);
		}
		mViewHint.setText(hintMsg);
	}

	/**
	 * 显示本地文件的当前文件大小，显示形式如：“完整大小”或“当前进度大小/完整大小”。
	 */
	private void showLocalFileSize() {
		// 本地文件当前已下载的大小
		long currentLength = getLocalFileCurrentLength();

		// Example with fileLength 2048: a missing or empty file, or one of exactly 2048 bytes,
		// shows the full size alone; 1024 bytes on disk shows current/full, both formatted by
		// CommonUtils.getConvenientFileSize.
		if (currentLength <= 0 || currentLength == fileLength) {
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(fileLength, 2));
		} else {
			mViewFileSize.setText(CommonUtils.getConvenientFileSize(currentLength, 2) + "/" + CommonUtils.getConvenientFileSize(fileLength, 2));
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------------文件下载相关方法

	private boolean checkInitParams()
	{
		// Accepts only a non-empty name and directory, a positive length, and a name that resolves
		// inside fileDir; fileMd5 is not checked. doDownloadImpl runs this check again before each
		// download.
		if(!CommonUtils.isStringEmpty(fileName)
				&& !CommonUtils.isStringEmpty(fileDir)
				&& fileLength > 0
				&& isLocalFilePathInFileDir())
		{
			return true;
		}
		else
		{
			WidgetUtils.showToastLong(this, "无效的文件信息参数！");
			Log.w(TAG, "【文件查看】fileName=" + fileName 
					+ ", fileDir=" + fileDir + ", fileMd5=" +fileMd5 + ", fileLen=" +fileLength);
			return false;
		}
	}
	
	/**
	 * 返回本地文件此次下载的目标文件绝对路径。
	 * 
	 * @return The {@link File} who mapped to this big file
	 */
	private File getLocalFilePath() {
		// A plain string join, so a name that contains path segments can point outside fileDir;
		// isLocalFilePathInFileDir tests for this.
		return new File(fileDir + File.separator + fileName);
	}

	/**
	 * 检查本地文件路径是否位于fileDir目录之内。
	 */
	private boolean isLocalFilePathInFileDir() {
		try {
			// Canonical paths resolve '..' and symbolic links before the comparison. A separator
			// is appended so that a sibling with the same prefix fails: with base /a/files,
			// /a/files2/x is rejected and /a/files/x passes. An I/O error while resolving also
			// rejects the path.
			String base = new File(fileDir).getCanonicalPath();
			String target = this.getLocalFilePath().getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			Log.w(TAG, "【文件查看】文件路径解析失败：" + e.getMessage());
			return false;
		}
	}
	
	/**
	 * 返回本地当前文件目前已下载的进度文件大小。
	 */
	private long getLocalFileCurrentLength() {
		// File.length() returns 0 for a file that does not exist, so a file that was never
		// downloaded reads as 0 bytes.
		return this.getLocalFilePath().length();
	}
	
	/**
	 * 检查本地文件是否已下载完整。<br>
	 * <b>说明：</b>判断标准只有一个，就是文件存在且大小等于服务器上的文件大小（跟md5文件完整性无关）。
	 * 
	 * @return true表示已存在且完整，否则表示不存在或不完整
	 */
	private boolean isLocalFileCompelte() {
		File f = this.getLocalFilePath();
		// A local file longer than fileLength also counts as incomplete.
		return (f.exists() && (f.length()==fileLength));
	}
	
	/**
	 * 此方法仅显示下载进度条。<b>注意</b>：此方法的显示控制不与<code>isLocalFileCompelte()</code>
	 * 值有任何关系，为了在界面加载初始化时提供正在下载进度的显示。
	 * 
	 * @param show true时表示显示进度条
	 */
	private void showDownloadPregress(boolean show) {
		if(show) {
			mDownloadProgress.setVisibility(View.VISIBLE);
			
			long localFileCurLength = this.getLocalFileCurrentLength();
			
			// 设置上次下载进度到进度条上
			int progressValue = (localFileCurLength >= fileLength)?100:(int)((localFileCurLength*100)/fileLength);
			mDownloadProgress.setProgress(progressValue);
		}
		else {
			mDownloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 执行大文件的下载。<br>
	 * 若下载管理器中正在下载其它文件，会先询问用户是否停止该下载。
	 */
	private void doDownload() {
		BigFileDownloadManager bfdm = MyApplication.getInstance(this).getBigFileDownloadManager();
		Log.d(TAG, "【文件查看】[doDownload] bfdm=" + bfdm + ", bfdm.fileStatus="+bfdm.getFileStatus());
		bfdm.printDebug();
		
		// 下载管理器同时只处理一个下载任务，若另一个文件正在下载中，须先由用户确认停止它
		if(!bfdm.isCurrentFile(fileMd5) && bfdm.isDownloading()) {
			
			Log.d(TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");
			// Declining only closes the dialog and leaves the other download running; accepting
			// cancels that download and then starts this one.
			new MaterialDialog.Builder(this)
				.title(R.string.general_prompt)
				.content("\""+bfdm.getFileName()+"\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？")
				.positiveText(R.string.general_yes).onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// The other task is cancelled before doDownloadImpl, so the new task is
						// requested only after the old one has been told to stop.
						bfdm.cancelTask(true);
						
						// 开始下载之
						doDownloadImpl(bfdm);
						
						dialog.dismiss();
					}
				})
				.negativeText(R.string.general_no).show();
				
		} else {
			
			// 开始下载之
			doDownloadImpl(bfdm);
		}
	}
	
	/**
	 * 本方法中不包含UI显示，也不包括下载任务产生前的逻辑检查与提示，只包含下载任务的构造与发出（交给下载任务管理器处理）。
	 * 
	 * @param bfdm 待处理的大文件下载任务管理器
	 */
	private void doDownloadImpl(BigFileDownloadManager bfdm)
	{
		// 参数异常检查
		if(!checkInitParams() || bfdm == null)
			return;
		
		/* 准备下载参数。*/
		long currentLength = getLocalFileCurrentLength();
		// 当前文件下载的起始位置（值>0时就表示本地文件存在且不完整）
		if(currentLength <=0)
			currentLength = 0;
		
		// The local length is the resume offset: with 400 of 1000 bytes already present, the
		// download restarts at byte 400. A local file longer than fileLength cannot be resumed, so
		// only a hint is shown and no task starts.
		if(currentLength > fileLength)
		{
			// 尽量做提示
			this.showHint("下载无法完成，原因是：文件大小异常.");
			// 记录具体的错误日志信息
			Log.w(TAG, "【文件查看】文下载无法完成，原因是：currentLength="+currentLength
					+" > fileLength="+fileLength);
			return;
		}
		
		// 交给文件下载管理器启动下载任务
		bfdm.startTask(fileMd5, currentLength, fileDir, fileName, fileLength);
	}
	
	/**
	 * 本方法将通知下载管理器“暂停”当前的下载任务。
	 */
	private void doPause() {
		BigFileDownloadManager bfdm = MyApplication.getInstance(this).getBigFileDownloadManager();
		// The status is read back right after the pause request, so the button shows whatever the
		// manager reports at that moment.
		bfdm.pauseTask();
		
		// 刷UI显示
		refreshUI(bfdm.getFileStatus());
	}
	
	/**
	 * 本方法用来执行本地文件的打开动作，调用后的效果是启动用户可以打开本文件类型的app。
	 */
	private void doOpen() {
		File f = this.getLocalFilePath();
		// Opens any existing file without checking its length; a missing handler app and a missing
		// file each get their own dialog.
		if(f.exists()) {
			if(!OpenFileUtil.openFile(this, f.getAbsolutePath())) {
				WidgetUtils.showWithDialog(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
			}
		} else {
			WidgetUtils.showWithDialog(this, "友情提示", "文件不存在，请稍后再试！");
		}
	}
	
	// -------------------------------------------------------------------------------------------------------------------文件下载相关方法

	@Override
	protected void refreshToView(Object newData) {
		// 本方法未用作显示数据
		
	}

	@Override
	protected DataFromServer queryData(String... params) {
		// 本方法未用作获取数据
		return null;
	}
	
	
	// ------------------------------------------------------------------------------------------------------------------------------ 文件图标配置
	
	public static int getFileIconDrawableId(String fileName) {
		// The extension is compared in lower case, so an extension read as PDF maps to the PDF
		// icon; a missing or unlisted extension gets the unknown-type icon.
		String exName = FileHelper.getFileExName(fileName);
		
		if(exName != null) {
			exName = exName.toLowerCase();
			if("xls".equals(exName) || "xlsx".equals(exName)) {
				return R.drawable.file_type_excel_big;
			} else if("gif".equals(exName)) {
				return R.drawable.file_type_gif_big;
			} else if("html".equals(exName) || "htm".equals(exName)) {
				return R.drawable.file_type_html_big;
			} else if("jpg".equals(exName) || "jpeg".equals(exName)) {
				return R.drawable.file_type_jpg_big;
			} else if("mp4".equals(exName)) {
				return R.drawable.file_type_mp4_big;
			} else if("pdf".equals(exName)) {
				return R.drawable.file_type_pdf_big;
			} else if("png".equals(exName)) {
				return R.drawable.file_type_png_big;
			} else if("ppt".equals(exName) || "pptx".equals(exName)) {
				return R.drawable.file_type_ppt_big;
			} else if("rar".equals(exName)) {
				return R.drawable.file_type_rar_big;
			} else if("txt".equals(exName)) {
				return R.drawable.file_type_txt_big;
			} else if("apk".equals(exName)) {
				return R.drawable.file_type_apk_big;
			} else if("doc".equals(exName) || "docx".equals(exName)) {
				return R.drawable.file_type_word_big;
			} else if("zip".equals(exName) || "7z".equals(exName)
						|| "gz".equals(exName) || "tar".equals(exName)) {
				return R.drawable.file_type_zip_big;
			}
		}
		
		return R.drawable.file_type_unknow_big;
	}
	
	// ------------------------------------------------------------------------------------------------------------------------------ 文件图标配置
}
