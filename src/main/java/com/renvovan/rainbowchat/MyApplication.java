/*
 * Central application object that builds every HTTP endpoint address from one server root and one
 * route prefix, then wires the app's shared services together when the process starts. onCreate
 * sets up the libraries, the IM client manager, the big-file upload and download managers, the
 * mall object and a main-thread Handler. It then registers an activity lifecycle listener that
 * counts started activities, so the gesture or fingerprint lock can be shown again after the app
 * spends a minute in the background. Push receivers are added only in the main process. The
 * getters hand these singletons to the rest of the app, and most of them return null until
 * onCreate has run.
 */
package com.renvovan.rainbowchat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.selsatec.android.ApplicationRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCustomMessage;
import com.mob.pushsdk.MobPushNotifyMessage;
import com.mob.pushsdk.MobPushReceiver;
import com.welrilix.baselib.BaseLibCache;
import com.renvovan.mall.MallGlobal;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.logic.more.safe.fingerprint.FingerprintActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.GsSettingActivity;
import com.renvovan.rainbowchat.logic.more.safe.gesture.LockUtil;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.utils.ExceptionHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.openmob.mobileimsdk.android.ClientCoreSDK;

/**
 * 集中所有全局变量的声明（避免从调用跳转到目标难以查找位置）； 集中所有全局初始化方法实现。
 */
public class MyApplication extends ApplicationRoot implements MallGlobal.RobotimeMallProvider {

    static {
        // Runs once when the class loads, before any instance or onCreate, so these library-wide
        // flags are already set by the time anything else uses the libraries.
        WidgetUtils.toastTypeSurport = 31;
        ClientCoreSDK.DEBUG = false;
    }

    /**
     * 本程序的常规配置.
     */
    public final Const _const = new Const();

    /**
     * Http接口调用的工程路径。
     */
    private static String HTTP_SERVER_PROJECT_ROUTE = "/RainbowChatServer/";

    /**
     * 服务器根地址（IP:端口），注意不能含“http://”开头.
     */
    public static final String HTTP_SERVER_ROOT_URL = System.getProperty("rainbowchat.http.root", "203.0.113.10:8080");
    /*以下HTTP服务端地址均为拼接而成，无需单独设置*/
    public static final String HTTP_COMMON_CONTROLLER_URL = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE;
    public static final String AVATAR_UPLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"UserAvatarUploader";
    public static final String AVATAR_DOWNLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"UserAvatarDownloader";
    public static final String MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"MsgImageUploader";
    public static final String VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"MsgVoiceUploader";
    public static final String MY$PHOTO_UPLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"/MyPhotoUploder";
    public static final String MY$VOICE_UPLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"MyVoiceUploader";
    public static final String BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"BinaryDownloader";
    public static final String BIG_FILE_UPLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"BigFileUploader";
    public static final String BIG_FILE_DOWNLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"BigFileDownloader";
    public static final String SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"ShortVideoUploader";
    public static final String SHORTVIDEO_DOWNLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"ShortVideoDownloader";
    public static final String SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"ShortVideoThumbUploader";
    public static final String SHORTVIDEO_THUMB_DOWNLOADER_CONTROLLER_URL_ROOT = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"ShortVideoThumbDownloader";
    public static final String DIR_OF_MALL_GOODS_PICS_URL_ROOT = "http://" + HTTP_SERVER_ROOT_URL + HTTP_SERVER_PROJECT_ROUTE + "temp_for_mall/";




    // 实时音视频服务开关。true表示不提供该服务，false正常提供（默认）。
    public static final boolean NO_REAL_TIME_VOICE$VEDIO_SERVICE = false;

	/**
	 * PayPal 收款账号.
	 */
	public static final String PAYPAL_BUSINESS_SELLER_MAIL = "seller@mail.example";
	/**
	 * PayPal 快速结账地址.
	 */
	public static final String PAYPAL_EXPRESS_CHECK_OUT_ADDRESS = "https://www.paypal.com/cgi-bin/webscr";
	/**
	 * PayPal 快速结账完成后的返回地址.
	 */
	public static final String PAYPAL_EXPRESS_CHECK_OUT_RETURN_URL = "http://"+HTTP_SERVER_ROOT_URL+"/rainbowchat_pro/paypal/result.jsp";

	/**
	 * 即时通讯注册协议（英文版）。
	 */
	public static final String RBCHAT_REGISTER_AGREEMENT_EN_URL = "http://"+HTTP_SERVER_ROOT_URL+"/rainbowchat_pro/clause/agreement.html";
	/**
	 * 即时通讯注册协议（中文版）。
	 */
	public static final String RBCHAT_REGISTER_AGREEMENT_CN_URL = "http://"+HTTP_SERVER_ROOT_URL+HTTP_SERVER_PROJECT_ROUTE+"/clause/agreement_cn.html";
	/**
	 * 即时通讯隐私协议（英文版）。
	 */
	public static final String RBCHAT_PRIVACY_EN_URL =  HTTP_COMMON_CONTROLLER_URL + "/clause/privacy.html";
	/**
	 * 即时通讯隐私协议（中文版）。
	 */
	public static final String RBCHAT_PRIVACY_CN_URL =  HTTP_COMMON_CONTROLLER_URL + "/clause/privacy_cn.html";
	/**
	 * 即时通讯QnA（中文版）帮助网址。
	 */
	public static final String RBCHAT_QNA_CN_URL =  HTTP_COMMON_CONTROLLER_URL + "/clause/qna_cn.html";
	/**
	 * 即时通讯QnA（英文版）帮助网址。
	 */
	public static final String RBCHAT_QNA_EN_URL =  HTTP_COMMON_CONTROLLER_URL + "/clause/qna.html";
	/**
	 * 官方网站地址.
	 */
	public static final String RBCHAT_OFFICAL_WEBSITE =   "http://site.example";
	/**
	 * 官方邮箱地址.
	 */
	public static final String RBCHAT_OFFICAL_MAIL =  "support@mail.example";
	
	/**
	 * 应用心跳检查标识（默认 -1）。
	 */
	public static int appHearthCheckFlag = -1;

	/**
	 * 即时通讯应用程序顶级类对象的全局唯一引用（即Application对象的引用）。
	 */
	private static MyApplication self = null;
	/**
	 * 即时通讯应用程序专用消息循环器，用于统一UI回调操作（比如网络线程中回调UI界面，都统一使用这个主线程handler）.
	 */
	private static Handler mMainThreadHandler = null;


	// 默认版本号和版本名称
	private static int versionCode = 0;
	/**
	 * Stays at these defaults (0 and "") until initProgrammVersion succeeds, and also if the
	 * package lookup fails.
	 */
	private static String versionName = "";

	//进入后台暂停的时间戳
	public static long timeStart = 0;

	// 当前处于前台（已 started）的 Activity 数量
	public int count = 0;

	/** 全局IMClient管理类的引用 */
	private IMClientManager imClientManager = null;
	
	/** 大文件上传管理类的引用 */
	private BigFileUploadManager bigFileUploadManager = null;
	/** 大文件下载管理类的引用 */
	private BigFileDownloadManager bigFileDownloadManager = null;

	@Override
	public void onCreate() {
		// The base libraries and the push SDK get the context before any manager is built, because
		// the constructors below may rely on them.
		super.onCreate();

		// 为基础库缓存提供 Context
		BaseLibCache.setContext(this.getApplicationContext());

		// 初始化 MobSDK
		MobSDK.init(this);

        // getInstance2 returns null until this assignment, so nothing that runs earlier in
        // onCreate may call it.
        self = this;
        
       
        // * 根据APK包名获取AndroidManifest.xml文件中的versionName和versionCode
        this.initProgrammVersion();
        
        // 捕获异常
		ExceptionHelper.getInstance().init();
        
        // IMClient的初始化
        imClientManager = new IMClientManager(this);
        
        // 大文件上传（BigFile）管理者对象的初始化
        bigFileUploadManager = new BigFileUploadManager(this);
        // 大文件下载（BigFile）管理者对象的初始化
        bigFileDownloadManager = new BigFileDownloadManager(this);
        // 商城助手引用初始化
        robotimeMall = this.createRobotimeMall();
        
        // The no-argument constructor binds the Handler to the current thread's Looper, and
        // onCreate runs on the main thread, so posts to it land on the UI thread;
        // getMainThreadHandler returns null before this line.
        mMainThreadHandler = new Handler();


		// The listener keeps count equal to the number of started but not yet stopped activities.
		// A change from 1 to 0 marks the app as gone to the background, and a change from 0 to 1
		// marks its return.
		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

			}

			// The lock check runs only when the first activity starts after count was 0, and it
			// runs before count is incremented.
			@Override
			public void onActivityStarted(Activity activity) {
				//每次进入后台60秒后重新打开手势密码和指纹识别
				if(count == 0){
					long timeEnd = new Date().getTime();
					// timeStart is 0 until the app has been in the background once, so a cold
					// start never triggers the lock. Example: stopped at 100000 ms and restarted
					// at 170000 ms gives 70000 ms, which is at least 60000, so the lock is shown;
					// a restart at 150000 ms is not.
					if(timeStart != 0 && timeEnd - timeStart >= 1000 * 60){
						SharedPreferences sp= MyApplication.this.getSharedPreferences("config", Context.MODE_PRIVATE);
						boolean isUseGesture = sp.getBoolean("gesture",false);
						boolean isUseFingerprint = sp.getBoolean("fingerprint", false);
						// The gesture screen opens only when it is enabled and a pattern has
						// already been saved. The fingerprint check below is separate, so both
						// screens can be launched on the same return.
						if(isUseGesture && LockUtil.isPwdCreated(self)){
							GsSettingActivity.jumpTo2(self ,3);
						}
						if(isUseFingerprint){
							FingerprintActivity.jumpTo(self,true);
						}
					}
				}
				// The increment comes after the check, so only the first started activity sees
				// count equal to 0.
				count++;
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {
				//当程序进入后台时，记录进入后台的时间
				count--;
				// The background timestamp is recorded only when the last started activity stops,
				// so moving between activities leaves timeStart unchanged.
				if(count == 0){
					timeStart = new Date().getTime();
				}
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {

			}
		});

		// 注册推送消息监听
		addPushReceiver();
	}
	
	/**
	 * 获得即时通讯应用程序专用消息循环器，用于统一UI回调操作（比如网络线程中回调UI界面，都统一使用这个主线程handler）.
	 */
	@Override
	public Handler getMainThreadHandler()
	{
		return mMainThreadHandler;
	}
	
	/**
	 * 获得大文件上传管理器对象.
	 * 
	 * @return {@link BigFileUploadManager}
	 */
	public BigFileUploadManager getBigFileUploadManager() {
		return bigFileUploadManager;
	}

	/**
	 * 获得大文件下载管理器对象.
	 * 
	 * @return {@link BigFileDownloadManager}
	 */
	public BigFileDownloadManager getBigFileDownloadManager() {
		return bigFileDownloadManager;
	}
	
	
	/**
	 * 获得全局IMClient管理类的引用.
	 * 
	 * @return {@link IMClientManager}
	 */
	public IMClientManager getIMClientManager() 
	{
		return imClientManager;
	}
	
	/**
	 * 是否需要刷新照片列表。
	 */
	private boolean needRefreshPhotoListForUpdate = false;
	/**
	 * Plain flag kept on the application object so it outlives single activities; it starts false,
	 * and the code shown only changes it through the setter, so whoever reads it must clear it.
	 */
	public boolean isNeedRefreshPhotoListForUpdate()
	{
		return needRefreshPhotoListForUpdate;
	}

	public void setNeedRefreshPhotoListForUpdate(boolean needRefreshPhotoListForUpdate) {
		this.needRefreshPhotoListForUpdate = needRefreshPhotoListForUpdate;
	}
	
	
	/**
	 * Robotime商城全局对象。
	 */
    private MallGlobal robotimeMall = null;
	
	/**
	 * Builds the mall object with the common controller URL and the goods-picture directory URL.
	 * Its callbacks read imClientManager when they are called, not when the object is built, so
	 * they follow the current login state.
	 */
	private MallGlobal createRobotimeMall()
	{
		return new MallGlobal(MyApplication.HTTP_COMMON_CONTROLLER_URL, MyApplication.DIR_OF_MALL_GOODS_PICS_URL_ROOT)
		{
			@Override
			public String getLoginedUserUid()
			// * :商城登录，获取用户ID
			{
				// Returns null when no local user is held, which is the case before login or after
				// logout.
				if(MyApplication.this.imClientManager.getLocalUserInfo()!= null)
					return MyApplication.this.imClientManager.getLocalUserInfo().getUser_uid();
				return null;
			}
			@Override
			public String getLoginedUserMail()
			// * :商城登录，获取用户邮箱
			{
				if(MyApplication.this.imClientManager.getLocalUserInfo()!= null)
					return MyApplication.this.imClientManager.getLocalUserInfo().getUser_mail();
				return null;
			}
			@Override
			public Map<String, String> getPayPalExpressCheckOutConfig() {
				// A new map is built on each call, so callers can change it without affecting
				// later calls.
				Map<String, String> config = new HashMap<String, String>();
				config.put("__seller_acount__", PAYPAL_BUSINESS_SELLER_MAIL);
				config.put("__express_check_out_url__", PAYPAL_EXPRESS_CHECK_OUT_ADDRESS);
				config.put("__express_check_out_return_url__", PAYPAL_EXPRESS_CHECK_OUT_RETURN_URL);
				return config;
			}
			@Override
			public void doExit(Activity activity) {
				// 商城注销，执行注销方法
				LoginActivity.doLogout(activity,true,null);
			}
			@Override
			public String getGoodPicsCachedDirPath()
			{
				// Returns the mall cache directory under the external storage root, or null when
				// that root is missing. The directory itself is not created here.
				File goodPicsSDCardfile = Environment.getExternalStorageDirectory();
				return ((goodPicsSDCardfile != null && goodPicsSDCardfile.exists())?goodPicsSDCardfile.getAbsolutePath() +"/orangechatx_pro/mall/":null);
			}
		};
	}
	
	/**
	 * 直接返回robotimeMall对象。
	 * @see MallGlobal.RobotimeMallProvider
	 */
	@Override
	public MallGlobal getRobotimeMall() {
		return robotimeMall;
	}


	/**
	 * <b>功能说明：</b>通过上下文对象获得全局唯一的即时通讯 Application 对象的引用。<br>
	 * 代码调用示例：
	 * MyApplication.getInstance(this);
	 *
	 * @return {@link MyApplication}
	 * @param context 上下文对象
	 */
	public static MyApplication getInstance(Context context){
		// Casts the application context, so it works from any Context of this app, and unlike
		// getInstance2 it does not depend on onCreate having assigned self.
		return (MyApplication)context.getApplicationContext();
	}

	/**
	 * <b>功能说明：</b>获得全局唯一的 Application 对象的引用。<br>
	 *
	 * @return {@link MyApplication}
	 */
	public static MyApplication getInstance2(){
		return self;
	}

    /**
     * 方法功能：根据APK包名获取AndroidManifest.xml文件中的versionName和versionCode
     */
    protected void initProgrammVersion() {
        try {
        	// Flag 0 asks for the basic package info, which is all that is needed to read the
        	// version fields.
        	PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionCode = info.versionCode;
            versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version fields keep their defaults (0 and ""), and the user sees a
			// warning toast.
			WidgetUtils.showToast(this, getText(R.string.login_form_version_error), WidgetUtils.ToastType.WARN);
		}
    }
    /**
     * 获得从AndroidManifest.xml文件中的读取的APK版本号（用于判断是否有新版本）.
     */
    public static int getAPKVersionCode() {
		// Returns 0 before onCreate or when the lookup failed, so any version comparison must
		// allow for 0.
		return versionCode;
	}
    /**
     * 获得从AndroidManifest.xml文件中的读取的APK版本名字（用于显示友好的版本字眼）.
     */
    public static String getAPKVersionName() {
		return versionName;
	}


	/**
	 * 添加MobPush用户推送监听
	 */
	private void addPushReceiver(){
		// Application.onCreate runs in every process of the app, so receivers are added only where
		// the process name equals the package name. That is the main process. A null name (lookup
		// failed) never matches, so nothing is registered in that case.
		String processName = getProcessName(this);
		if (getPackageName().equals(processName)) {
			MobPush.addPushReceiver(new MobPushReceiver() {

				@Override
				public void onCustomMessageReceive(Context context, MobPushCustomMessage message) {
					// Custom messages are only logged to stdout; no other handling is done here.
					System.out.println("MobPush onCustomMessageReceive:" + message.toString());
				}

				@Override
				public void onNotifyMessageReceive(Context context, MobPushNotifyMessage message) {
					System.out.println("MobPush onNotifyMessageReceive:" + message.toString());

					Message message2 = new Message();
					message2.what = 1;
					message2.obj = "Message Receive:" +message.toString();


				}

				@Override
				public void onNotifyMessageOpenedReceive(Context context, MobPushNotifyMessage message) {
					System.out.println("MobPush onNotifyMessageOpenedReceive:" + message.toString());
					Message message2 = new Message();
					message2.what = 1;
					message2.obj = "Click Message:" + message.toString();

				}

				@Override
				public void onTagsCallback(Context context, String[] tags, int operation, int errorCode) {
					// Results of tag and alias operations are logged with their operation and
					// error codes; nothing here retries on an error code.
					System.out.println("MobPush onTagsCallback:" + operation + "  " + errorCode);
				}

				@Override
				public void onAliasCallback(Context context, String alias, int operation, int errorCode) {
					System.out.println("MobPush onAliasCallback:" + alias + "  " + operation + "  " + errorCode);
				}
			});
		}
	}

	/**
	 * Finds the name of the calling process by matching its pid against the list of running
	 * processes. Returns null if that list is null, if no entry matches, or if the matching entry
	 * has no name.
	 */
	private String getProcessName(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
		if (runningProcesses == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo procInfo : runningProcesses) {
			if (procInfo.pid == android.os.Process.myPid()) {
				if (procInfo.processName != null) {
					return procInfo.processName;
				}
			}
		}
		return null;
	}
}
