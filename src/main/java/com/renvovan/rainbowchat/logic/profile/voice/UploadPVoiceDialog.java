/*
 * A full-screen translucent dialog that hosts the recording UI. onCreate builds an
 * UploadPVoiceWrapper that finds views in this dialog and closes it by hiding it. show starts the
 * wrapper, hide and dismiss stop it without uploading, and a finished recording goes to the
 * subclass's processUploadVoice.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.renvovan.rainbowchat.R;

public abstract class UploadPVoiceDialog extends Dialog
{
    private final static String TAG = UploadPVoiceDialog.class.getSimpleName();

    /**
     * Kept so that initViews can give the wrapper the activity rather than the dialog.
     */
    private Activity parentActivity = null;
    protected UploadPVoiceWrapper sendVoiceWrapper = null;

    public UploadPVoiceDialog(Activity context)
    {
        // Full screen effect setttings
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.parentActivity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        init();
    }

    /**
     * 框架方法：初始化.
     */
    private void init()
    {
        initViews();
        initListeners();
    }

    /**
     * 框架方法：初始化View.
     */
    protected void initViews()
    {
        // 设置要显示的自定义布局界面
        setContentView(R.layout.main_more_profile_pvoice_recording_popup);

        // 设置此gialog的touch行为
        setCanceledOnTouchOutside(false);

        // Created in onCreate, which Dialog runs on the first show; since super.show comes before
        // start in show, the wrapper exists by the time it is started.
        this.sendVoiceWrapper = new UploadPVoiceWrapper(parentActivity)
        {
            @Override
            protected View findViewById(int resId)
            {
                return UploadPVoiceDialog.this.findViewById(resId);
            }

            @Override
            public void closeUI()
            {
                // hide, and not dismiss, keeps the dialog for reuse; it also stops the wrapper
                // without uploading.
                UploadPVoiceDialog.this.hide();
            }

            @Override
            protected void processUploadImpl(final String voiceFilePath)
            {
                // 处理录制后的语音上传服务
                processUploadVoice(voiceFilePath);
            }
        };
    }

    /**
     * The subclass decides what happens to the recorded file path.
     */
    protected abstract void processUploadVoice(String voiceFilePath);

    /**
     * 框机方法：初始化事件.
     */
    protected void initListeners()
    {}



    @Override
    public void show()
    {
        super.show();

        // 启动录音界面
        this.sendVoiceWrapper.start();
    }

    @Override
    public void hide()
    {
        super.hide();

        // 停止录音（参数false：不尝试上传录音数据）
        this.sendVoiceWrapper.stop(false);
    }

    @Override
    public void dismiss()
    {
        // 停止录音（参数false：不尝试上传录音数据）
        this.sendVoiceWrapper.stop(false);
        super.dismiss();
    }
}
