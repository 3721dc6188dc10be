/*
 * Runs one gesture-pattern flow chosen by the integer "type" extra: 0 records a new pattern, 1
 * checks the stored one and then records a replacement, 2 checks it and then clears it, and 3
 * checks it as a lock gate. initViews reads the type, sets the title and calls initContentView.
 * initContentView loads the stored pattern through LockUtil and attaches a completion listener to
 * CustomLockView. Each listener keeps its own step counter. The create, change and clear flows end
 * by writing or wiping the pattern through LockUtil, posting a GsBean event and finishing.
 */
package com.renvovan.rainbowchat.logic.more.safe.gesture;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.welrilix.baselib.tools.ToastUtil;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.more.safe.fingerprint.CommonAnimationUtil;
import com.renvovan.rainbowchat.logic.more.safe.gesture.dto.GsBean;

import org.greenrobot.eventbus.EventBus;

public class GsSettingActivity extends DataLoadableActivity implements View.OnClickListener {

    private TextView mTextView;
    private TextView text_forget;
    private CustomLockView mCustomLockView;
    /**
     * Pattern just confirmed as the new one; it is assigned right before it is written to disk.
     */
    private int[] mIndexs = null;
    /**
     * Stored pattern read in initContentView; the change, clear and verify flows compare input
     * against it only when it holds more than one point.
     */
    private int[] mLocalIndexs;
    // 0、创建  1、修改 2、清除  3、验证
    private int mType;
    private CommonAnimationUtil util;

    /**
     * Starts the screen for the given flow type (0-3) without a new-task flag, so the context
     * passed should be an Activity.
     */
    public static void jumpTo(Context context,int type) {
        Intent intent = new Intent(context, GsSettingActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Same as jumpTo but adds FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-Activity
     * context such as the application.
     */
    public static void jumpTo2(Context context,int type) {
        Intent intent = new Intent(context, GsSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // 设置标题栏组件
        customeTitleBarResId = R.id.forget_password_title_bar;

        setContentView(R.layout.activity_gs_setting);
        mTextView =  findViewById(R.id.gs_text);
        mCustomLockView = findViewById(R.id.lockView);
        text_forget = findViewById(R.id.text_forget);
        // A missing extra defaults to 0, the create flow; values outside 0-3 get no title and no
        // listener.
        mType = getIntent().getIntExtra("type", 0);
        if (mType == 0) {
            setTitle("创建手势密码");
        } else if (mType == 1) {
            setTitle("修改手势密码");
        } else if (mType == 2) {
            setTitle("清除手势密码");
        } else if (mType == 3) {
            setTitle("手势密码验证");
            // In verify mode the title bar back button is disarmed, and dispatchKeyEvent blocks
            // the back key, so the visible forget link is the offered way out besides a correct
            // pattern.
            getCustomeTitleBar().getLeftBackButton().setOnClickListener(null);
            text_forget.setVisibility(View.VISIBLE);
        }
        util = new CommonAnimationUtil(this);
        initContentView();
    }

    protected void initContentView() {
        mCustomLockView.setShow(true);
        mLocalIndexs = LockUtil.getPwd(this);
        if (mType == 0) {
            mTextView.setText("创建手势密码");
            mCustomLockView.setOnCompleteListener(new CustomLockView.OnCompleteListener() {
                // The second pattern is checked against the first (status 1): a different one
                // goes to onError and nothing is saved; a matching one is saved.
                int times = 0; //已完成的输入次数
                @Override
                public void onComplete(int[] indexs) {
                    // Step 0: the first drawing becomes the target for the second, e.g. drawing
                    // 0-4-8 twice saves it, while 0-4-8 then 2-4-6 lands in onError and the
                    // counter stays at 1.
                    if (times == 0) {
                        mTextView.setText("请再次输入手势密码");
                        mCustomLockView.clearCurrent();
                        mCustomLockView.setIndexs(indexs);
                        mCustomLockView.setStatus(1);
                        times++;
                    } else if (times == 1) {
                        // Reaching step 1 means the view accepted the second drawing as equal to
                        // the first; the status flag marks the gesture password as set.
                        mIndexs = indexs;
                        LockUtil.setPwdToDisk(GsSettingActivity.this, mIndexs);
                        LockUtil.setPwdStatus(GsSettingActivity.this, true);
                        ToastUtil.show(context, "设置成功");
                        EventBus.getDefault().post(new GsBean("event_create_gesture_lock"));
                        finish();
                    }
                }

                @Override
                public void onError() {
                    mTextView.setText("请输入正确的手势");
                    util.setShakeAnimation(mTextView);
                }
            });
        } else if (mType == 1) {
            mTextView.setText("请输入密码");
            // With fewer than two stored points no listener is attached, so completions here
            // trigger none of these steps.
            if (mLocalIndexs.length > 1) {
                mCustomLockView.setIndexs(mLocalIndexs);
                mCustomLockView.setStatus(1);
                mCustomLockView.setErrorTimes(5);
                mCustomLockView.setOnCompleteListener(new CustomLockView.OnCompleteListener() {
                    int times = 0; //已完成的输入次数
                    @Override
                    public void onComplete(int[] indexs) {
                        // Step 0 follows a drawing that matched the old pattern; status 0, the
                        // mode the create flow starts in, lets the next drawing be recorded
                        // instead of compared.
                        if (times == 0) {
                            mTextView.setText("请输入新的手势密码");
                            mCustomLockView.clearCurrent();
                            mCustomLockView.setStatus(0);
                            times++;
                        } else if (times == 1) {
                            // The confirmation is checked against the new pattern (status 1): a
                            // different one goes to onError and nothing is saved.
                            mTextView.setText("请再次输入新的手势密码");
                            mCustomLockView.clearCurrent();
                            mCustomLockView.setIndexs(indexs);
                            mCustomLockView.setStatus(1);
                            times++;
                        } else if (times == 2) {
                            // Posts the same event name as the create flow, so receivers cannot
                            // tell a change from a creation.
                            mIndexs = indexs;
                            LockUtil.setPwdToDisk(GsSettingActivity.this, mIndexs);
                            LockUtil.setPwdStatus(GsSettingActivity.this, true);
                            ToastUtil.show(context, "修改成功");
                            EventBus.getDefault().post(new GsBean("event_create_gesture_lock"));
                            finish();
                        }
                    }

                    @Override
                    public void onError() {
                        mTextView.setText("请输入正确的手势");
                        util.setShakeAnimation(mTextView);
                    }
                });
            }
        } else if (mType == 2) {
            mTextView.setText("请输入密码");
            if (mLocalIndexs.length > 1) {
                mCustomLockView.setIndexs(mLocalIndexs);
                mCustomLockView.setStatus(1);
                mCustomLockView.setErrorTimes(5);
                mCustomLockView.setOnCompleteListener(new CustomLockView.OnCompleteListener() {
                    @Override
                    public void onComplete(int[] indexs) {
                        // Any completion here follows a drawing that matched the stored pattern,
                        // so the pattern is wiped and a clear event is posted.
                        LockUtil.clearPwd(context);
                        ToastUtil.show(context, "清除手势密码成功");
                        EventBus.getDefault().post(new GsBean("event_clear_gesture_lock"));
                        finish();
                    }

                    @Override
                    public void onError() {
                        mTextView.setText("请输入正确的手势密码");
                        util.setShakeAnimation(mTextView);
                    }
                });
            }
        } else if (mType == 3) {
            // Unlike the change and clear flows, the prompt text is set only when a stored pattern
            // exists.
            if (mLocalIndexs.length > 1) {
                mTextView.setText("请输入密码");
                mCustomLockView.setIndexs(mLocalIndexs);
                mCustomLockView.setStatus(1);
                mCustomLockView.setErrorTimes(5);
                mCustomLockView.setOnCompleteListener(new CustomLockView.OnCompleteListener() {
                    @Override
                    public void onComplete(int[] indexs) {
                        // A successful check only closes the screen; nothing is saved and no event
                        // is posted.
                        ToastUtil.show(context, "验证手势密码成功");
                        finish();
                    }

                    @Override
                    public void onError() {
                        mTextView.setText("请输入正确的手势密码");
                        util.setShakeAnimation(mTextView);
                    }
                });
            }
        }
    }

    @Override
    protected void initListeners() {
        // The forget link gets its listener in every mode but is made visible only in verify mode.
        text_forget.setOnClickListener(this);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows the back key in verify mode so the lock screen cannot be left with it; other
        // keys, and all keys in other modes, get default handling.
        if (mType == 3 && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * The screen loads nothing from the server: refresh does nothing and queryData returns null.
     */
    @Override
    protected void refreshToView(Object dataToFresh) {

    }

    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.text_forget) {
            // Opens the confirmation dialog that clears the gesture and logs the user out.
            new MyExitDialog(this).show();
        }
    }
}
