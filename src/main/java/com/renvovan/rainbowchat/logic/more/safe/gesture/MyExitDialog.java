/*
 * Confirmation dialog for a forgotten gesture password. Confirming turns off the "gesture" flag in
 * the "config" preferences, clears the stored pattern through LockUtil, logs the user out and then
 * opens the login screen; cancelling only closes the dialog. The view is inflated in the
 * constructor and attached in onCreate, which runs when the dialog is first shown.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.launch.LoginActivity;
import com.renvovan.rainbowchat.utils.IntentFactory;

import java.util.Observable;
import java.util.Observer;

public class MyExitDialog extends Dialog implements View.OnClickListener {
    private TextView mCancel;
    private TextView mConfirm;
    private TextView mTextView;
    private TextView mExit_Text;
    private Context mContext;
    private View mView;
    private Window mWindow;
    private WindowManager.LayoutParams wl;

    public MyExitDialog(@NonNull Context context) {
        super(context, R.style.Dialog_Fingerprint);
        mContext = context;
        initView();
    }

    private void initView() {
        // 获取Dialog的View
        mView = View.inflate(mContext, R.layout.gesture_dialog, null);
        mCancel = mView.findViewById(R.id.gs_cancel);
        mConfirm = mView.findViewById(R.id.gs_confirm);

        mCancel.setOnClickListener(this);
        mConfirm.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Dialog dialog = this;
        // 将布局设置给Dialog
        dialog.setContentView(mView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.gs_confirm:
                // The flag and the pattern are cleared before logout starts, so they are gone
                // regardless of when the logout callback runs.
                mContext.getSharedPreferences("config",Context.MODE_PRIVATE)
                        .edit().putBoolean("gesture",false).apply();
                LockUtil.clearPwd(mContext);
                // The callback starts the login screen from the application context, which is not
                // an Activity and therefore needs FLAG_ACTIVITY_NEW_TASK.
                LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        Context applicationContext = MyApplication.getInstance2();
                        Intent i = IntentFactory.createLoginIntent(applicationContext);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext.startActivity(i);
                    }
                });
            // There is no break above, so after starting logout the confirm case falls through to
            // here and dismisses the dialog as well.
            case R.id.gs_cancel:
                dismiss();
                break;
        }
    }

}
