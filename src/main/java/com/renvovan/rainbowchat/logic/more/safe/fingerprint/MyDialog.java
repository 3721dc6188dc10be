/*
 * Shows the fingerprint prompt dialog built from the fingerprint_dialog layout, whose message view
 * the caller reaches through getmTextView. Its exit text logs the user out without confirmation,
 * then opens the login screen in a new task and turns the stored fingerprint switch off.
 */
package com.renvovan.rainbowchat.logic.more.safe.fingerprint;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class MyDialog extends Dialog implements View.OnClickListener {

    private TextView mTextView, mExit_Text;
    private View mView;

    private Context mContext;
    private Window mWindow;
    private WindowManager.LayoutParams wl;

    public TextView getmExit_Text() {
        return mExit_Text;
    }

    public void setmExit_Text(TextView mExit_Text) {
        this.mExit_Text = mExit_Text;
    }

    public TextView getmTextView() {
        return mTextView;
    }
    public MyDialog(@NonNull Context mContext) {
        super(mContext, R.style.Dialog_Fingerprint);
        this.mContext = mContext;
        // Views are inflated in the constructor rather than in onCreate, so callers can set text
        // before show; onCreate only attaches the built view.
        initView();}

    private void initView() {
        mView = View.inflate(mContext, R.layout.fingerprint_dialog, null);
        mTextView = (TextView) mView.findViewById(R.id.textView);
        mExit_Text = (TextView) mView.findViewById(R.id.text_exit);
        mExit_Text.setOnClickListener(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.text_exit:
                // The logout runs against the application instance, not the dialog's context, and
                // the follow-up work sits in the observer's update.
                LoginActivity.doLogoutNoConfirm(MyApplication.getInstance2(), false, new Observer()
                {
                    @Override
                    public void update(Observable observable, Object data)
                    {
                        Context ct = MyApplication.getInstance2();
                        Intent it = IntentFactory.createLoginIntent(ct);
                        // The application context is not an activity, so NEW_TASK is needed to
                        // start the login screen.
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //跳转到登陆页面
                        ct.startActivity(it);
                        // The flag is written with apply, so the change is visible in memory at
                        // once and saved to disk in the background.
                        SharedPreferences preferences =ct.getSharedPreferences("config", Context.MODE_PRIVATE);
                        //退出登陆时将指纹开关重置为关
                        preferences.edit().putBoolean("fingerprint",false).apply();
                    }
                });
                break;
            default:break;
        }
    }
}
