/*
 * Runs a login request in the background, then on the UI thread turns the server reply into saved
 * preferences, an optional app-update prompt and finally a UDP login to the IM server.
 * doInBackground builds a LoginBean from a mode string plus positional arguments and records the
 * mode in loginType; for password logins it also keeps the account, password and area, which
 * onPostExecuteImpl later persists. onPostExecuteImpl reports failures through toasts and the
 * SimpleCallback. On success it parses and saves the user, then either shows the update dialog or
 * goes straight to doLoginIMServer. doLoginIMServer's send callback registers observers for retry
 * and for the final login result, which ends in onSuccess or onFailed. The static versionCode,
 * refreshed by both constructors, is shared by all instances and feeds both the client version
 * sent and the forced-update check.
 */
package com.renvovan.rainbowchat.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.AutoUpdateDaemon;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.google.gson.Gson;
import com.welrilix.baselib.BaseLibCache;
import com.welrilix.baselib.bean.LoginBean;
import com.welrilix.baselib.tools.StringToAscii;
import com.welrilix.baselib.tools.ToastUtil;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.common.dto.AutoUpdateInfoFromServer;
import com.renvovan.rainbowchat.http.logic.dto.VerifyCodeProcessResult;
import com.renvovan.rainbowchat.logic.chat_friend.meta.BusinessIntelligence;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.logic.launch.OnLoginIMServerDialogProgress;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;

import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * The context given to this task must be an Activity, because dialogs, startActivityForResult and
 * the IM progress dialog all cast it to Activity. The install-permission flow only continues if
 * the host Activity passes its result on to onActivityResult here.
 */
public class LoginPhone$CheckUpdateAsyc extends DataLoadingAsyncTask {

    /**
     * Remaining UDP login send attempts: a first send plus up to three automatic retries happen
     * before it resets to 4 and onFailed fires.
     */
    private int loginCount = 4;
    /**
     * Set in doInBackground to 1 for phone code, 2 for ID plus password, 0 for area plus account
     * plus password and 3 for fingerprint, then persisted with saveLoginType after a successful
     * login.
     */
    private int loginType;
    /**
     * Filled only by the psw mode; onPostExecuteImpl saves each one that is non-empty, so other
     * modes leave the stored values as they were.
     */
    private String account, psw,area;
    /**
     * Request code for the unknown-app-sources settings screen; the result goes to the host
     * Activity, and the update resumes only when that result reaches this task's onActivityResult.
     */
    public static final int REQUEST_CODE_APP_INSTALL = 100;
    private static final String TAG = "Login$CheckUpdateAsyc";
    /**
     * Update info parsed from the login reply; onActivityResult and the update dialog both read
     * it, so it must be set before either runs.
     */
    AutoUpdateInfoFromServer aui;
    private static String versionName="";
    /**
     * Authenticated user parsed from authed_info, kept for the update dialog's callbacks and the
     * IM login.
     */
    UserElementEntity userAuthedInfo;
    /**
     * Static, so shared by every instance and overwritten by each constructor; a value of 0 is
     * replaced by 11 before use.
     */
    private static int versionCode;

    /**
     * @param pMessage 提示文本
     */
    public LoginPhone$CheckUpdateAsyc(Context context, String pMessage)
    {
        super(context, pMessage);
        // Each construction refreshes the shared static version fields.
        initProgrammVersion();
    }

    public LoginPhone$CheckUpdateAsyc(Context context)
    {
        super(context);
        initProgrammVersion();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        JSONObject jsonObject = new JSONObject();


        LoginBean loginBean = new LoginBean();
        // versionCode is still 0 only if no version read has succeeded yet; 11 is then sent as the
        // client version.
        if (versionCode ==0){
            versionCode = 11;
        }
        // objects[0] picks the mode and must not be null. In phoneCode mode the login name is
        // objects[1]+"$"+objects[2], e.g. 86 and 12345 give 86$12345, and objects[3] goes into the
        // password field. An unknown mode matches no branch, so the bean is sent without any
        // setter called.
        if (objects[0].equals("phoneCode")){
            loginType = 1;
            // The bean's login type is 1 here and for fingerprint, and 0 for both password
            // variants; only the loginType field tells all four modes apart.
            loginBean.setLoginType("1");
            loginBean.setClientVersion(versionCode+"");
            loginBean.setDeviceInfo(JSON.toJSONString(new BusinessIntelligence(context), true));
            loginBean.setLoginName((String) objects[1]+"$"+(String) objects[2]);
            loginBean.setLoginPsw((String) objects[3]);
            loginBean.setOsType("0");
            loginBean.setUserFinger("");

        }else if (objects[0].equals("psw")){
            // In psw mode objects[1] is either the literal ID, which sends objects[2] alone as the
            // login name, or an area code joined as area$account.
            if ("ID".equals((String) objects[1])){
                loginType = 2;
                account= (String) objects[2];
                loginBean.setLoginName(account);
            }else {
                loginType = 0;
                area= (String) objects[1];
                account= (String) objects[2];
                loginBean.setLoginName(area+"$"+account);
            }
            // The password is kept in a field so a successful login can store it.
            psw= (String) objects[3];

            loginBean.setLoginType("0");
            loginBean.setClientVersion(versionCode+"");
            loginBean.setDeviceInfo(JSON.toJSONString(new BusinessIntelligence(context), true));
            loginBean.setLoginPsw(psw);
            loginBean.setOsType("0");
            loginBean.setUserFinger("");
        }else if (objects[0].equals("user_finger")){
            // Fingerprint login sends an empty password together with the fingerprint read from
            // UserPreferences, which onPostExecuteImpl writes from user_finger after a successful
            // login.
            loginType = 3;
            loginBean.setLoginType("1");
            loginBean.setClientVersion(versionCode+"");
            loginBean.setDeviceInfo(JSON.toJSONString(new BusinessIntelligence(context), true));
            loginBean.setLoginName((String) objects[1]+"$"+(String) objects[2]);
            loginBean.setLoginPsw("");
            loginBean.setOsType("0");
            loginBean.setUserFinger(UserPreferences.getFingerPrint());
        }

        // onPostExecuteImpl treats a String result as the JSON reply and reports any other value,
        // including null, as a server error.
        return HttpRestHelper.submitPhoneLoginToServer(loginBean);
    }

    @Override
    protected void onPostExecuteImpl(Object o) {
        if (o instanceof String) {
            JSONObject jsonObject = JSONObject.parseObject((String) o);

            JSONObject userJson = jsonObject.getJSONObject("resultValue");
            // A nonzero resultCode, or a zero code with no resultValue, is a failure. Each known
            // code gets its own toast, and every failure path makes exactly one onFailed(0, "")
            // call when a callback is set.
            if (jsonObject.getIntValue("resultCode") != 0 || userJson == null) {
                if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_PHONE$ILLEGAL) {
                    ToastUtil.show(context, "手机号码无效");
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_DB$ERROR) {
                    ToastUtil.show(context, "系统错误");
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_DAY$LIMIT$CONTROL) {
                    ToastUtil.show(context, "验证码发送已达到日上限");
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_FINGER$NOT$EXIST || jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_FINGER$INVAILD || jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_FINGER$EXPIRE) {
                    ToastUtil.show(context, "登录失败，请重新登录");
                    if (getSimpleCallback() != null) {
                        getSimpleCallback().onFailed(0, "");
                    }
                    return;
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$NOT$EXIST) {
                    ToastUtil.show(context, "验证码不存在");
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$INVALID) {
                    ToastUtil.show(context, "验证码不正确");
                } else if (jsonObject.getIntValue("resultCode") == VerifyCodeProcessResult.RESULT_CODE_VCODE$EXPIRE) {
                    ToastUtil.show(context, "验证码已过期");
                } else {
                    // Unknown codes, and a zero code with a missing resultValue, show the server's
                    // errMessage, or a default text when it is empty.
                    String errMsg = jsonObject.getString("errMessage");
                    if (TextUtils.isEmpty(errMsg)) {
                        errMsg = "操作失败";
                    }
                    ToastUtil.show(context, errMsg);
                }
                if (getSimpleCallback() != null) {
                    getSimpleCallback().onFailed(0, "");
                }
            } else {

                String updateInfoStr = userJson.getString("update_info");
                String authInfoStr = userJson.getString("authed_info");

                // A reply without authed_info only shows a password-error dialog; no callback
                // fires and the login goes no further. The dialog is skipped while the Activity is
                // finishing.
                if (authInfoStr == null) {
                    if (context != null && !((Activity) context).isFinishing()) {
                        new MaterialDialog.Builder(context)
                                .title(R.string.login_form_error_psw_tip)
                                .content(R.string.login_form_error_psw_message)
                                .positiveText(R.string.general_ok)
                                .show();
                    }
                } else {

                    // update_info is parsed with Gson, and authed_info is parsed twice: into
                    // UserElementEntity for typed getters and as a raw JSONObject for fields read
                    // by name.
                    aui = new Gson().fromJson(updateInfoStr, AutoUpdateInfoFromServer.class);
                    userAuthedInfo = HttpRestHelper.parseLoginFromServer(authInfoStr);
                    JSONObject userAuthedInfoJson = JSONObject.parseObject(authInfoStr);

                    // The uid goes both to the in-memory BaseLibCache and to preferences.
                    BaseLibCache.setUid(userAuthedInfo.getUser_uid());

                    UserPreferences.saveUserUid(userAuthedInfo.getUser_uid());
                    if (!TextUtils.isEmpty(userAuthedInfoJson.getString("user_snid"))) {
                        UserPreferences.saveUserSnid(userAuthedInfoJson.getString("user_snid"));
                    }
                    if (!TextUtils.isEmpty(userAuthedInfoJson.getString("user_finger"))) {
                        UserPreferences.saveFingerPrint(userAuthedInfoJson.getString("user_finger"));
                    }

                    // Only phone-code logins store the returned user_phone as the account; psw
                    // mode stores the typed account further down instead.
                    if (loginType == 1) {
                        UserPreferences.saveUserAccount(userAuthedInfoJson.getString("user_phone"));
                    }
                    if (!TextUtils.isEmpty(userAuthedInfoJson.getString("phone_area"))) {
                        UserPreferences.saveUserAreaCode(userAuthedInfoJson.getString("phone_area"));
                    }
                    UserPreferences.saveLoginType(loginType);
                    if (!TextUtils.isEmpty(account)) {
                        UserPreferences.saveUserAccount(account);
                    }
                    if (!TextUtils.isEmpty(psw)) {
                        UserPreferences.savePwd(psw);
                    }
                    // In psw mode the typed area code is written after phone_area, so it replaces
                    // the value saved from the reply.
                    if (!TextUtils.isEmpty(area)){
                        UserPreferences.saveUserAreaCode(area);
                    }
                    UserPreferences.saveEditAnnouncement(userAuthedInfoJson.getIntValue("editAnnouncement"));
                    UserPreferences.saveShowAnnouncement(userAuthedInfoJson.getIntValue("showAnnouncement"));
                    UserPreferences.saveAnnouncement(userAuthedInfoJson.getString("announcement"));
                    // An empty token in the reply falls back to the stored token, so
                    // doLoginIMServer gets the last saved token.
                    if (!TextUtils.isEmpty(userAuthedInfo.getToken())) {
                        UserPreferences.saveUserToken(userAuthedInfo.getToken());
                    } else {
                        userAuthedInfo.setToken(UserPreferences.getUserToken());
                    }
                    // A non-empty ex14 is converted by StringToAscii.string2ASCII, and the result
                    // is kept both in preferences and in BaseLibCache.
                    if (!TextUtils.isEmpty(userAuthedInfo.getEx14())) {
                        String token = StringToAscii.string2ASCII(userAuthedInfo.getEx14());
                        UserPreferences.saveEncrypToken(token);
                        BaseLibCache.setEncryp(token);
                    }

                    // The whole authed_info JSON is stored as well as the separate fields above.
                    UserPreferences.saveUser(authInfoStr);


                    // All preferences are written before this branch, so they stay saved even when
                    // the update path is taken and the IM login is never reached.
                    if (aui.isNeedUpdate()) {
                        Log.d(TAG, "isNeedUpdate?" + aui.isNeedUpdate() + "," + "getLatestClientAPKVercionCode=" + aui.getLatestClientAPKVercionCode() + "," + "getLatestClientAPKFileSize=" + aui.getLatestClientAPKFileSize() + "," + "getLatestClientAPKURL" + aui.getLatestClientAPKURL());
                        downDialogShow(aui, userAuthedInfo);

                    } else {

                        // The local user info must be set before the IM login, because
                        // afterLoginIMServerSucess reads the uid from it.
                        MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                        doLoginIMServer(userAuthedInfo.getUser_uid(), userAuthedInfo.getToken());
                    }
                }
            }
        }else {
            // Any non-String result shows a warning toast and reports failure.
            WidgetUtils.showToast(context, "服务器异常", WidgetUtils.ToastType.WARN);
            if (getSimpleCallback() != null) {
                getSimpleCallback().onFailed(0, "");
            }
        }
    }

    /**
     * Starts the update download after the install-permission screen returns, whatever the
     * arguments; aui must already hold the update info from a successful login reply.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data){
        AutoUpdateDaemon aupd = new AutoUpdateDaemon((Activity) context, aui.getLatestClientAPKVercionCode(), aui.getLatestClientAPKFileSize(), aui.getLatestClientAPKURL());
        try {
            aupd.doUpdate();
        } catch (Exception e) {
            // A failure to start the download only shows a toast and a log entry; the IM login
            // does not continue from here.
            WidgetUtils.showToast(context, context.getResources().getString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
            Log.d(TAG, "新版下载时遇到错误，" + e.getMessage(), e);
        }
    }

    /**
     * Accepting the prompt starts the download, after the install-permission check on Android 8.0
     * and later. Declining either continues to the IM login or, when the version is below the
     * mandatory one, leads the user back to this dialog.
     */
    private void downDialogShow(AutoUpdateInfoFromServer aui, UserElementEntity userAuthedInfo) {
        new MaterialDialog.Builder(context)
                .title(R.string.login_form_have_latest_version)
                .content(R.string.login_form_have_latest_version_descrption)
                .positiveText(R.string.login_form_have_latest_version_update_now)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // From Android 8.0, installing an APK needs the per-app unknown-sources
                        // permission; without it the permission prompt is shown and the download
                        // waits for onActivityResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!isHasInstallPermissionWithO(context)) {
                                startInstallPermissionSettingActivity(context);
                                return;
                            }
                        }
                        AutoUpdateDaemon aupd = new AutoUpdateDaemon((Activity) context, aui.getLatestClientAPKVercionCode(), aui.getLatestClientAPKFileSize(), aui.getLatestClientAPKURL());
                        try {
                            aupd.doUpdate();
                        } catch (Exception e) {
                            WidgetUtils.showToast(context, context.getResources().getString(R.string.login_form_version_error), WidgetUtils.ToastType.ERROR);
                            Log.d(TAG, "新版下载时遇到错误，" + e.getMessage(), e);
                        }
                    }
                })
                .negativeText(R.string.login_form_have_latest_version_ignore)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A mandatory version applies only when mustVersion4A is present. With
                        // versionCode 11, a value of 12 blocks the login and 11 lets it through,
                        // because the check is strictly less-than.
                        boolean isMustUpdate = false;
                        if (userAuthedInfo != null && userAuthedInfo.getMustVersion4A() != null) {
                            int version = CommonUtils.getIntValue(userAuthedInfo.getMustVersion4A());
                            String msg = userAuthedInfo.getMustVersionDesc4A();
                            if (versionCode==0){
                                versionCode=11;
                            }
                            if (versionCode < version) {
                                new MaterialDialog.Builder(context)
                                        .title(R.string.update_version_hint)
                                        .content(msg)
                                        .positiveText(R.string.general_got_it)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Confirming the mandatory-update notice reopens the
                                                // update dialog, so the login cannot proceed until
                                                // the user takes the update.
                                                downDialogShow(aui, userAuthedInfo);
                                            }
                                        })
                                        .show();
                                isMustUpdate = true;
                            }
                        }
                        // Without a blocking mandatory version, declining the update continues
                        // exactly as when no update is needed.
                        if (!isMustUpdate) {

                            MyApplication.getInstance(context).getIMClientManager().setLocalUserInfo(userAuthedInfo);
                            doLoginIMServer(userAuthedInfo.getUser_uid(), userAuthedInfo.getToken());

                        }
                    }
                })
                .show();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean isHasInstallPermissionWithO(Context context) {
        // A null context counts as not having the permission.
        if (context == null) {
            return false;
        }
        return context.getPackageManager().canRequestPackageInstalls();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity(final Context context) {
        if (context == null) {
            return;
        }
        // Asks before opening the system unknown-sources screen for this package;
        // startActivityForResult needs the context to be an Activity, and the result comes back
        // with REQUEST_CODE_APP_INSTALL.
        new MaterialDialog.Builder(context)
                .title(R.string.general_prompt)
                .content(R.string.request_app_install)
                .positiveText(R.string.general_yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull  MaterialDialog dialog, @NonNull  DialogAction which) {
                        Uri packageURI = Uri.parse("package:" + context.getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_APP_INSTALL);
                    }
                })
                .show();
    }


    /**
     * Reads the installed version into the static fields; on NameNotFoundException they keep their
     * previous values and a warning toast is shown.
     */
    protected void initProgrammVersion()
    {
        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            LoginPhone$CheckUpdateAsyc.versionCode = pi.versionCode;
            LoginPhone$CheckUpdateAsyc.versionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e){
            WidgetUtils.showToast(context, context.getResources().getString(R.string.login_form_version_error), WidgetUtils.ToastType.WARN);
            Log.d(TAG, "读程序版本信息时出错," + e.getMessage(), e);
        }
    }

    /**
     * 开始登录IM聊天服务器（本操作会导致通过一次UDP发送）。
     */
    @SuppressLint("StaticFieldLeak")
    protected void doLoginIMServer(final String loginUserId, final String loginToken)
    {
        // SendLoginDataAsync sends the uid and token once over UDP and reports the send outcome to
        // fireAfterSendLogin; the actual login result arrives later through the observers
        // registered below.
        new  LocalUDPDataSender.SendLoginDataAsync(context, loginUserId, loginToken) {

            @Override
            protected void fireAfterSendLogin(int code) {
                // 登陆信息发送成功
                if(code == 0)
                {
                    // 显示一个提示浮动层，告诉用户正在连接聊天服务器哦
                    OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(true);
                    // 准备好当登陆聊天服务器超时后用户可以点击"重试"按的钮时要走的流程
                    OnLoginIMServerDialogProgress.getInstance((Activity)context).setRetryObsrver(new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {

                            // On a connect timeout this dialog offers a retry, which calls
                            // doLoginIMServer again with the same uid and token, or a cancel,
                            // which hides the progress and reports failure.
                            new MaterialDialog.Builder(context)
                                    .title(R.string.login_form_connect_to_chatserver_timeout_title)
                                    .content(R.string.login_form_connect_to_chatserver_timeout_content)
                                    .positiveText(R.string.login_form_connect_to_chatserver_timeout_retry)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            doLoginIMServer(loginUserId, loginToken);
                                        }
                                    })
                                    .negativeText(R.string.general_cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            OnLoginIMServerDialogProgress.getInstance((Activity)context).showProgressDialogForPairing(false);
                                            if (getSimpleCallback()!=null){
                                                getSimpleCallback().onFailed(0,"");
                                            }
                                        }
                                    })
                                    .show();
                        }
                    });

                    // This observer receives the IM login result as an int, where 0 means the
                    // server accepted the login.
                    MyApplication.getInstance(context).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(new Observer(){

                        @Override
                        public void update(Observable o, Object arg) {
                            // 关闭等待转圈的dialog
                            OnLoginIMServerDialogProgress.getInstance((Activity) context).showProgressDialogForPairing(false);
                            int code = (int) arg;
                            if(code == 0)
                            {
                                // 登录音视频P2P服务
                                afterLoginIMServerSucess();
                                // 服务器登录成功
                                if (getSimpleCallback()!=null){
                                    // onSuccess runs after the P2P login attempt, which catches
                                    // its own exceptions, so a P2P failure does not stop it.
                                    getSimpleCallback().onSuccess("");
                                }
                            }
                            else
                            {
                                if (getSimpleCallback()!=null){
                                    getSimpleCallback().onFailed(0,"");
                                }
                                // onFailed is called before the error dialog appears, and the
                                // dialog text includes the numeric code.
                                new MaterialDialog.Builder(context)
                                        .title(R.string.general_error)
                                        .content("Connected to chat server failure("+code+")")
                                        .positiveText(R.string.general_ok)
                                        .show();
                            }
                        }
                    });

                    Log.d(TAG, "登陆IM服务器的信息已成功发出！");
                }
                else
                {
                    // 关闭等待转圈的dialog
                    OnLoginIMServerDialogProgress.getInstance((Activity) context).showProgressDialogForPairing(false);

                    // Only failed sends decrement the count. Starting at 4, failures leave 3, 2
                    // and 1, each triggering a retry, and then 0, which ends the retries, so four
                    // sends are made in total.
                    loginCount--;
                    // 递归调用自已重试，次数用完后重置计数并提示失败
                    if (loginCount > 0)
                    {
                        doLoginIMServer(loginUserId, loginToken);
                    }
                    else
                    {
                        loginCount = 4;
                        WidgetUtils.showToast(context, context.getString(R.string.login_form_error), WidgetUtils.ToastType.ERROR);
                        if (getSimpleCallback()!=null){
                            getSimpleCallback().onFailed(0,"");
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * 成功登录IM服务器后后要做的事微。
     */
    private void afterLoginIMServerSucess(){
        // Logs the local user's uid into VVP2PProvider; any exception is caught and ignored.
        try
        {
            VVP2PProvider.getInstance(MyApplication.getInstance(context.getApplicationContext())).login(MyApplication.getInstance(context.getApplicationContext()).getIMClientManager().getLocalUserInfo().getUser_uid());
        }
        catch (Exception e1){}


    }
}
