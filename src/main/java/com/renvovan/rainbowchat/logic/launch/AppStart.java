/*
 * Acts as the launch screen: after a fade-in and a storage permission request, it routes to the
 * help screen on first run, to the login screen when no login type is stored, or starts an
 * automatic login through LoginPhone$CheckUpdateAsyc. That task reports to simpleCallback, which
 * opens the portal on success and the login screen on failure. A separate path, loginIM and
 * doLoginIMServer, logs in to the IM server with the stored user's uid and token and shows a
 * progress dialog while waiting. On success it opens the portal and logs in to VVP2PProvider.
 */
package com.renvovan.rainbowchat.logic.launch;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selsatec.android.ToolKits;
import com.selsatec.android.widget.BaseActivity;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.android.x.XToolKits;
import com.welrilix.baselib.interfaces.SimpleCallback;
import com.welrilix.baselib.tools.ToastUtil;
import com.welrilix.baselib.tools.UserPreferences;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.api.LoginPhone$CheckUpdateAsyc;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.vv.VVP2PProvider;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.permission.PermissionManager;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.openmob.mobileimsdk.android.core.LocalUDPDataSender;

/**
 * App启动页。
 */
public class AppStart extends BaseActivity {

    /**
     * Name of the preferences file read in redirectTo; it holds the isFirstIn flag.
     */
    public static String SHAREDPREFERENCES_NAME = "first_pref";
    /**
     * Created in redirectTo for each automatic login and later given request code 100 results in
     * onActivityResult.
     */
    LoginPhone$CheckUpdateAsyc checkUpdateAsyc;

    /**
     * Receives the automatic login result; success and failure both finish this screen after
     * starting the next one, while an exception only shows a toast and leaves the splash screen
     * open.
     */
    SimpleCallback simpleCallback = new SimpleCallback<String>() {
        @Override
        public void onSuccess(String data) {
            startActivity(IntentFactory.createPortalIntent(AppStart.this));
            finish();
        }

        @Override
        public void onFailed(int code, @Nullable String data) {
            startActivity(IntentFactory.createLoginIntent(AppStart.this));
            finish();
        }

        @Override
        public void onException(Throwable t) {
            ToastUtil.show(AppStart.this,"exception"+t.getMessage());
        }
    };

    @Override
    protected void configStatusBarTextColorDark() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the activity is not the task root and was started by the launcher's main intent,
        // the app task already exists, so this copy closes itself instead of showing the splash
        // again; super.onCreate is still called because Android requires it before returning.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                super.onCreate(savedInstanceState);
                return;
            }
        }
        MyApplication.appHearthCheckFlag = 1;
        XToolKits.setStatusBarTranslucent(this, true);
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.start, null);
        setContentView(view);
        // Fades the whole layout from 30% to full opacity over 2000 ms; the listener below does
        // nothing, so routing does not wait for the fade to end.
        AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0f);
        anim.setDuration(2000);
        view.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        // The first observer runs when storage permission is granted and routes onward; the second
        // gets the refused permissions as a List of String in arg.
        PermissionManager.requestPermission_STORAGE(this, (o, arg) -> {

            redirectTo();

        }, (o, arg) -> {

            List<String> notAgreePermissions = (List<String>) arg;

            // Fills the message pattern with the app name as the first argument and the refused
            // permission list as the second.
            String msg = MessageFormat.format(getResources().getString(R.string.rb_permission_fail_to_exite), ToolKits.getAppName(this), notAgreePermissions);

            // Not cancelable, so the only way out is the button, which closes the activity.
            new MaterialDialog.Builder(this)
                    .cancelable(false)
                    .title(R.string.general_prompt)
                    .content(msg)
                    .positiveText(R.string.general_got_it)
                    .onPositive((dialog, which) -> finish())
                    .show();
        }, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 100 is forwarded, to the login task created in
        // redirectTo.
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                checkUpdateAsyc.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /***
     * 验证是不是第一次安装App
     */
    private void redirectTo() {
        boolean flagFirstIn = false;
        SharedPreferences preferences = getSharedPreferences(SHAREDPREFERENCES_NAME, MODE_PRIVATE);

        // True unless isFirstIn is stored and false: a missing key gives true, a stored true gives
        // true, and only a stored false gives false.
        flagFirstIn = !(preferences.contains("isFirstIn") && !preferences.getBoolean("isFirstIn", true));

        if (flagFirstIn) {
            startActivity(IntentFactory.createHelpActivityIntent(this, 1, false));
            finish();
        } else {

            // A stored login type of -1 means no automatic login, so the user goes to the login
            // screen.
            if (UserPreferences.getKeyLoginType() == -1) {
                startActivity(IntentFactory.createLoginIntent(this));
                finish();
            } else {
                // 利用指纹自动登陆,或者是一键登录
                if (UserPreferences.getKeyLoginType() != 0 && UserPreferences.getKeyLoginType() != 2) {
                    // Any type other than -1, 0 and 2 sends the area code and account with no
                    // password.
                    checkUpdateAsyc = new LoginPhone$CheckUpdateAsyc(this);
                    checkUpdateAsyc.setSimpleCallback(simpleCallback);
                    checkUpdateAsyc.execute("user_finger",UserPreferences.getUserAreaCode(), UserPreferences.getUserAccount());
                } else {
                    // Types 0 and 2 log in with the saved password; type 2 passes "ID" where the
                    // area code would go, so it sends ("psw", "ID", account, password).
                    checkUpdateAsyc = new LoginPhone$CheckUpdateAsyc(this);
                    checkUpdateAsyc.setSimpleCallback(simpleCallback);
                    checkUpdateAsyc.execute("psw",UserPreferences.getKeyLoginType() == 2 ? "ID" : UserPreferences.getUserAreaCode(),
                            UserPreferences.getUserAccount(), UserPreferences.getKeyPwd());
                }
            }
        }
    }

    /**
     * 用本地保存的登录信息登录IM服务器。
     */
    private void loginIM() {
        // Rebuilds the user from the stored login string and registers it as the IM client's local
        // user, then logs in with its uid and token.
        UserElementEntity loginUserInfo = HttpRestHelper.parseLoginFromServer(UserPreferences.getKeyUser());
        MyApplication app = MyApplication.getInstance(this);
        app.getIMClientManager().setLocalUserInfo(loginUserInfo);
        doLoginIMServer(loginUserInfo.getUser_uid(), loginUserInfo.getToken());
    }

    @SuppressLint("StaticFieldLeak")
    protected void doLoginIMServer(final String loginUserId, String loginToken) {

        // Code 0 in fireAfterSendLogin means the login data was sent; the server's actual answer
        // arrives later through the login observer set below.
        new LocalUDPDataSender.SendLoginDataAsync(this, loginUserId, loginToken) {
            @Override
            protected void fireAfterSendLogin(int code) {
                if (code == 0) {
                    OnLoginIMServerDialogProgress.getInstance(AppStart.this).showProgressDialogForPairing(true);
                    // The retry dialog calls this method again with the same uid and token, which
                    // registers fresh observers; cancel only hides the progress dialog.
                    OnLoginIMServerDialogProgress.getInstance(AppStart.this).setRetryObsrver(new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            new MaterialDialog.Builder(AppStart.this)
                                    .title($$(R.string.login_form_connect_to_chatserver_timeout_title))
                                    .content($$(R.string.login_form_connect_to_chatserver_timeout_content))
                                    .positiveText(R.string.login_form_connect_to_chatserver_timeout_retry)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            doLoginIMServer(loginUserId, loginToken);
                                            dialog.dismiss();
                                        }
                                    })
                                    .negativeText(R.string.general_cancel)
                                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            OnLoginIMServerDialogProgress.getInstance(AppStart.this).showProgressDialogForPairing(false);
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });

                    // Handles the server's answer: the progress dialog is always hidden, errorCode
                    // 0 leads to afterLoginIMServerSucess, and any other code is shown in an error
                    // dialog.
                    MyApplication.getInstance(AppStart.this).getIMClientManager().getBaseEventListener().setLoginOkForLaunchObserver(new Observer() {
                        @Override
                        public void update(Observable o, Object errorCode) {
                            OnLoginIMServerDialogProgress.getInstance(AppStart.this).showProgressDialogForPairing(false);
                            if (((int) errorCode) == 0) {
                                afterLoginIMServerSucess();
                            } else {
                                new MaterialDialog.Builder(AppStart.this)
                                        .title($$(R.string.general_error))
                                        .content("Connected to chat server failure(" + errorCode + ")")
                                        .positiveText(R.string.general_ok)
                                        .show();
                            }
                        }
                    });
                } else {
                    // A nonzero send code skips registering the observers, so only this toast and
                    // hiding the progress dialog happen.
                    WidgetUtils.showToast(context, "Connect failed, please check your network.", WidgetUtils.ToastType.ERROR);
                    OnLoginIMServerDialogProgress.getInstance(AppStart.this).showProgressDialogForPairing(false);
                }
            }
        }.execute();
    }

    /**
     * Opens the portal first; the VV login after it runs in a try block whose exceptions are
     * ignored, so a failure there does not reach the caller.
     */
    private void afterLoginIMServerSucess() {
        startActivity(IntentFactory.createPortalIntent(this));

        try {
            VVP2PProvider.getInstance(MyApplication.getInstance(this))
                    .login(MyApplication.getInstance(this).getIMClientManager().getLocalUserInfo().getUser_uid());
        } catch (Exception e) {

        }

    }
}
