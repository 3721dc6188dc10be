/*
 * Runs the login screen. On creation it finishes the activities held by the app manager, reads the
 * installed package version into static fields, inflates the container layout and shows
 * LoginFragment. It can swap to LoginOtherFragment, which is pushed on the back stack so Back
 * returns to the first page. Results from the registration, area-code and request-code-100
 * activities are routed back into whichever fragments exist. doLoginIMServer sends the IM login
 * asynchronously, then waits on an observer from the IM client manager before opening the portal.
 * The static logout helpers notify the HTTP server, log out of the IM server, then clear
 * notifications, preferences and activities, or exit the process.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.AppManager;
import com.selsatec.android.widget.Action;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.framework.dto.LogoutInfo;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.IMClientManager;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.utils.NotificationPromptHelper;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * 登录界面。
 *
 */
public class LoginActivity extends ActivityRoot implements View.OnClickListener
{
    public static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Each tag is used twice: switchfragment uses it to pick a fragment, and the FragmentManager
     * uses it when adding that fragment.
     */
    public static final String LOGIN_TAG = "LoginFragment";
    public static final String LOGIN_OTHER_TAG = "LoginOtherFragment";
    /**
     * Request codes checked in onActivityResult; the area-code picker is actually started by the
     * fragments through getActivity(), so its result lands here first.
     */
    public static final int REQUEST_CODE_FOR_REGISTER = 3;
    public static final int REQUEST_CODE_FOR_AREACODE = 4;
    /**
     * apk当前安装版本.
     */
    private static int versionCode;
    /**
     * Static, filled by initProgrammVersion and read through the static getters; they keep 0 and
     * "" until a lookup succeeds.
     */
    private static String versionName = "";

    private FragmentManager manager;
    private FragmentTransaction transaction;
    /**
     * The fragment currently shown; onBackPressed compares it with loginFragment, and
     * switchToFragment hides it before showing another.
     */
    private Fragment lastFragment;
    /**
     * Both fragments are created lazily and reused, so their field contents survive switching back
     * and forth.
     */
    private LoginFragment loginFragment;
    private LoginOtherFragment loginOtherFragment;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any cancelled or failed result re-enables the register button, which onClick disabled
        // before launching registration, and skips reading extras from an intent that may carry
        // none.
        if(resultCode != RESULT_OK){
            getCustomeTitleBar().getRightGeneralButton().setEnabled(true);
            return;
        }

        switch (requestCode){
            case REQUEST_CODE_FOR_REGISTER:
                getCustomeTitleBar().getRightGeneralButton().setEnabled(true);
                if (resultCode == RESULT_OK) {
                    // 从注册结果intent中自动填充登录表单的登录名和密码框
                    ArrayList<String> loginForm = IntentFactory.parseLoginFormIntent(intent);
                    // The parsed list holds the login name at index 0 and the password at index 1.
                    loginFragment.setLoginForm(loginForm.get(0), loginForm.get(1));
                }
                break;
            case REQUEST_CODE_FOR_AREACODE:{
                String countryName = intent.getStringExtra("countryName");
                String countryNumber = intent.getStringExtra("countryNumber");
                // Either fragment may have opened the picker and each keeps its own area copy, so
                // both get the chosen country if they exist.
                if(null != loginFragment){
                    loginFragment.setArea(countryName,countryNumber);
                }
                if(null != loginOtherFragment){
                    loginOtherFragment.setArea(countryName,countryNumber);
                }
            }break;
            case 100:
                // Request 100 goes to both fragments; each checks for itself whether the request
                // concerns it.
                if (null != loginFragment) {
                    loginFragment.onActivityResult(requestCode,resultCode,intent);
                }
                if(null != loginOtherFragment){
                    loginOtherFragment.onActivityResult(requestCode,resultCode,intent);
                }
                break;
            default:
                break;
        }

    }

    /**
     * 初始化Activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before this screen is set up, so activities left from an earlier session are closed
        // first.
        AppManager.getAppManager().finishAllActivity();
        super.onCreate(savedInstanceState);
        init();

        // Intent中code==10086时，表示因需重新登录而启动，提示用户
        if(getIntent().getIntExtra("code", 0) == 10086){
            String message = getIntent().getStringExtra("message");
            new MaterialDialog.Builder(context)
                    .title(R.string.general_prompt)
                    .content(R.string.re_login_reminder)
                    .positiveText(R.string.general_got_it)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .show();
        }
        // Camera permission is requested at startup with an observer that does nothing, so the
        // outcome is not acted on here.
        PermissionManager.requestPermission_CARMERA((AppCompatActivity) context,new Observer(){
            @Override
            public void update(Observable o, Object arg){} // dummy obs
        }, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 处理login与login_other的fragment切换逻辑
     */
    @Override
    public void onBackPressed() {
        // While the other-login page shows, Back pops the entry that switchToLoginOtherFragment
        // pushed, marks the login page as current again and hides the back button and title; on
        // the login page itself, Back leaves the activity.
        if (lastFragment != loginFragment){
            popBackStack();
            lastFragment = loginFragment;
            setLoginFragmentShowStyle();
        }else{
            super.onBackPressed();
        }
    }

    public void popBackStack(){
        manager.popBackStack();
    }

    @Override
    protected void configStatusBarTextColorDark() {
    }

    protected void init()
    {
        initProgrammVersion();
        initViews();
        initListeners();
    }

    protected void initProgrammVersion() {
        // If the package lookup fails, a warning toast is shown and the static version fields keep
        // whatever values they already had.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WidgetUtils.showToast(LoginActivity.this,
                    $$(R.string.login_form_version_error),
                    WidgetUtils.ToastType.WARN);
            Log.d(TAG, "读程序版本信息时出错,"+e.getMessage(), e);
        }
    }

    protected void initViews() {
        // This must be set before switchfragment below, because showing the first fragment already
        // touches the title bar.
        customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_content); // 直接使用xml设置显示内容
        setTitle(getText(R.string.app_name2));
        // The manager must be assigned before switchfragment, which commits transactions through
        // it.
        manager = getSupportFragmentManager();
        switchfragment( LOGIN_TAG);
    }

    protected void initListeners() {
        // The right title button becomes the register entry; its clicks go to onClick.
        getCustomeTitleBar().getRightGeneralButton().setTextColor(getResources().getColor(R.color.tx_theme_yello));
        getCustomeTitleBar().getRightGeneralButton().setVisibility(View.VISIBLE);
        getCustomeTitleBar().getRightGeneralButton().setText(getText(R.string.register_form_title));
        getCustomeTitleBar().getRightGeneralButton().setOnClickListener(this);
    }

    public void switchfragment(String fragmentTag){
        // A tag other than the two constants does nothing.
        switch (fragmentTag){
            case LOGIN_TAG:
                switchToLoginFragment();
                break;
            case LOGIN_OTHER_TAG:
                switchToLoginOtherFragment();
                break;
            default:
                break;
        }
    }

    private void switchToLoginFragment(){
        if (loginFragment == null) loginFragment = LoginFragment.newInstance();

        setLoginFragmentShowStyle();

        // The login page is not put on the back stack because it is the root page that Back exits
        // from.
        switchToFragment(loginFragment,LOGIN_TAG,false);
    }

    private void switchToLoginOtherFragment(){
        if (loginOtherFragment == null) loginOtherFragment = LoginOtherFragment.newInstance();

        // The back button is made visible and wired to onClick, which routes it to onBackPressed.
        getCustomeTitleBar().getLeftBackButton().setVisibility(View.VISIBLE);
        getCustomeTitleBar().getLeftBackButton().setOnClickListener(this);
        getCustomeTitleBar().getTitleLayout().setVisibility(View.VISIBLE);
        setTitle(getText(R.string.login_form_btn_login));

        switchToFragment(loginOtherFragment,LOGIN_OTHER_TAG,true);
    }

    private void switchToFragment(Fragment fragment,String tag,boolean isAddStack){
        // A fragment that was added before is only hidden and shown again; in that case the
        // transaction hides lastFragment and returns here.
        if (fragment.isAdded()){
            manager.beginTransaction()
                    .hide(lastFragment)
                    .show(fragment)
                    .commit();
            return;
        }
        transaction = manager.beginTransaction();
        // On the very first switch nothing is shown yet, so lastFragment is null and there is
        // nothing to hide.
        if (lastFragment != null) transaction.hide(lastFragment);
        transaction.add(R.id.fl_content,fragment,tag);
        // Only the other-login page is pushed, so a single popBackStack returns to the login page.
        if (isAddStack) transaction.addToBackStack(null);
        transaction.commit();

        // Recorded so the next switch hides it and onBackPressed knows which page is showing.
        lastFragment = fragment;
    }

    /**
     * The login page shows neither the back button nor the title; onBackPressed and
     * switchToLoginFragment both apply this style.
     */
    private void setLoginFragmentShowStyle(){
        getCustomeTitleBar().getLeftBackButton().setVisibility(View.GONE);
        getCustomeTitleBar().getTitleLayout().setVisibility(View.GONE);
    }

    /** 实际开始登录到IM服务器 */
    @SuppressLint("StaticFieldLeak")
    protected void doLoginIMServer(String uid, String token)
    {
        // The task sends the login; fireAfterSendLogin gets 0 when the data went out. On 0, a
        // pairing progress dialog is shown, a retry observer is attached to it and a login-result
        // observer is registered with the IM client manager. Any other code shows a network toast
        // and hides the progress.
        new LocalUDPDataSender.SendLoginDataAsync(this, uid, token){
            @Override
            protected void fireAfterSendLogin(int code)
            {
                if(code == 0)
                {
                    // 弹出"连接聊天服务器"的进度条
                    OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(true);

                    // When the progress dialog fires its retry observer, the user is asked whether
                    // to retry or cancel.
                    OnLoginIMServerDialogProgress.getInstance((Activity)context).setRetryObsrver(new Observer()
                    {
                        @Override
                        public void update(Observable arg0, Object arg1)
                        {
                            new MaterialDialog.Builder(context)
                                    .title(R.string.login_form_connect_to_chatserver_timeout_title)
                                    .content(R.string.login_form_connect_to_chatserver_timeout_content)
                                    .positiveText(R.string.login_form_connect_to_chatserver_timeout_retry)
                                    .onPositive(new MaterialDialog.SingleButtonCallback(){
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                            // Retry runs the whole flow again with the uid and
                                            // token stored on this task, and re-registers both
                                            // observers.
                                            LoginActivity.this.doLoginIMServer(loginUserId, loginToken);
                                        }})
                                    .negativeText(R.string.general_cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback(){
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                                            // 隐藏"连接聊天服务器"的进度条
                                            OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(false);}})
                                    .show();
                        }
                    });

                    // The IM server's login answer arrives later through this observer, not
                    // through fireAfterSendLogin.
                    MyApplication.getInstance(context).getIMClientManager()
                            // IM服务器登录结果回调
                            .getBaseEventListener().setLoginOkForLaunchObserver(new Observer()
                    {
                        @Override
                        public void update(Observable observable, Object data)
                        {
                            // 隐藏"连接聊天服务器"的进度条
                            OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(false);

                            // A non-zero result is shown in the error dialog; for example, code 5
                            // gives "Connected to chat server failure(5)".
                            int code = (Integer)data;
                            // 登录成功了
                            if(code == 0)
                            {
                                // 跳转到功能主界面
                                LoginActivity.this.afterLoginIMServerSucess();
                            }
                            // 登录未成功
                            else
                            {
                                new MaterialDialog.Builder(context).title(R.string.general_error)
                                        .content("Connected to chat server failure(" + code +")")
                                        .positiveText(R.string.general_ok)
                                        .show();
                            }
                        }
                    });

                    Log.d(LoginActivity.TAG, "登陆IM服务器的信息已成功发出！");
                }
                // 登录信息没有成功发出
                else
                {
                    // On this branch no observers are registered, so only the toast and the hidden
                    // progress remain.
                    WidgetUtils.showToast(context,
                    "Connect failed, please check your network."
                    , WidgetUtils.ToastType.ERROR);

                    // 隐藏"连接聊天服务器"的进度条
                    OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(false);
                }
            }
        }.execute();
    }

    /**
     * 成功发起登陆信息后，成功收到服务器操作结果后的事后处理。
     */
    protected void afterLoginIMServerSucess()
    {
        // 跳转到功能主界面
        startActivity(IntentFactory.createPortalIntent(context));
        try {
            // Any exception from the VVP2P login is caught, so the portal still opens and this
            // activity still finishes.
            VVP2PProvider.getInstance(MyApplication.getInstance(this))
                    .login(MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid());
        } catch (Exception e) {
        }
        // Finishing after starting the portal means that Back from the portal does not return to
        // the login screen.
        finish();
    }

    public static int getAPKVersionCode()
    {
        // Returns 0 until initProgrammVersion has succeeded at least once in this process.
        return versionCode;
    }

    public static String getAPKVersionName()
    {
        return versionName;
    }

    public static void doLogout(final Activity activity, boolean needManuallyDoLogin
            , final Observer obsAfterLogoutIMServer)
    {
        // Delegates to the four-argument overload with a null action.
        doLogout(activity, null, needManuallyDoLogin, obsAfterLogoutIMServer);
    }

    public static void doLogout(final Activity activity, Action action, boolean needManuallyDoLogin
            , final Observer obsAfterLogoutIMServer)
    {
        // Asks for confirmation first; logout runs only on the positive button.
        // needManuallyDoLogin is passed on as the needExitJVM flag.
        new MaterialDialog.Builder(activity)
                .title(R.string.general_prompt)
                .content(R.string.login_form_exit_app_tip)
                .positiveText(R.string.general_ok)
                .negativeText(R.string.general_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        doLogoutNoConfirm(activity, needManuallyDoLogin, obsAfterLogoutIMServer);
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 完整实现聊天程序层的注销逻辑，
     * 同时设置是否要退出应用程序所在的JVM（进程）.
     *
     * @param ctx
     * @param needExitJVM 传true表示要注销后，同时退出本聊天程序所在的JVM进程
     *
     * @see IMClientManager#doLogoutIMServer(Context, Observer)
     */
    public static void doLogoutNoConfirm(final Context ctx, final boolean needExitJVM
        , final Observer obsAfterLogoutIMServer)
    {
        // 异步向服务器提交注销信息
        AsyncTask.execute(new Runnable()
        {
            // Runs on an AsyncTask background thread, so the HTTP logout does not block the
            // caller; it is skipped when no local user is known.
            @Override
            public void run()
            {
                UserElementEntity emp = MyApplication.getInstance(ctx).getIMClientManager().getLocalUserInfo();
                if(emp != null)
                {
                    LogoutInfo li = new LogoutInfo();
                    li.setUid(emp.getUser_uid());
                    li.setDeviceInfo("just in android!");// 设备信息
                    li.setOsType("0");// 0表示Android
                    HttpRestHelper.submitLogoutToServer(li);

                    // Resets the stored day tag to 0 after the logout has been submitted.
                    UserPreferences.setTag4TodayDate(0L);
                }
            }
        });

        // 注销IM服务器，完成后再处理退出
        IMClientManager.doLogoutIMServer(ctx, new Observer()
        {
            @Override
            public void update(Observable source, Object arg0)
            {
                // 退出APP的JVM（进程）或关闭所有界面
                LoginActivity.systemExit(ctx, needExitJVM, true);

                // The caller's observer is optional and is called only after systemExit has run.
                if(obsAfterLogoutIMServer != null)
                    obsAfterLogoutIMServer.update(null, null);
            }
        });

        // 清空大文件（下载）队列
        MyApplication.getInstance(ctx).getBigFileDownloadManager().clear();
    }

    /**
     * 退出聊天SDK的JVM。
     *
     * @param ctx
     * @param needExitJVM
     * @param clearPreferences 是否需要从硬盘（SharedPreferences）里删除掉个人的用户名等信息
     */
    public static void systemExit(final Context ctx, final boolean needExitJVM, boolean clearPreferences)
    {
        // 清理所有通知
        NotificationPromptHelper.cancalAllNotification(ctx);

        // 从磁盘清空个人的登陆名和密码信息
        if(clearPreferences) {
            // Clears the stored login name and password, so the next launch starts with an empty
            // form.
            UserPreferences.clearSharedPreferences();
        }

        // 退出进程
        if (needExitJVM)
        {
            Log.d(TAG, "systemExit:=== " + needExitJVM);
            AppManager.getAppManager().AppExit(ctx);
        }else {
            Log.d(TAG, "systemExit:===== " + needExitJVM);
            try {
                AppManager.getAppManager().finishAllActivity();
            } catch (Exception e) {
                Log.w(MyApplication.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    // ============================================================ Button click listener methods 【begin】
    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.widget_title_left_backBtn://返回上一级
                onBackPressed();
                break;
            case R.id.widget_title_right_generalBtn:
                // The button is disabled so repeated taps cannot launch registration twice;
                // onActivityResult enables it again for every result.
                getCustomeTitleBar().getRightGeneralButton().setEnabled(false);
                startActivityForResult(IntentFactory.createRegisterIntent((Activity)context),REQUEST_CODE_FOR_REGISTER);
                break;
        }
    }
    // ============================================================ Button click listener methods 【end】


}
