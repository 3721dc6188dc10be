/*
 * Plays one voice message at a time against a single icon and progress bar, tracking which
 * ChatMsgEntity is playing. Callers first call setPlayingStatus, then playVoice. playVoice
 * resolves the file from the current entity's text in the voice directory: it plays a local file
 * at once, or, for a received message (type 7), downloads it first and plays it in the download's
 * success callback. Both the completion observer and stopVoice go through clearPlayingStatus,
 * which forgets the entity and puts back the static icon. Type 7 uses the left-hand drawables and
 * type 6 the right-hand ones.
 */
package com.renvovan.rainbowchat.logic.more.collection;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selsatec.android.HttpFileDownloadHelper;
import com.selsatec.android.VoicePlayer;
import com.selsatec.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.logic.chat_friend.utils.VoicePlayerEx;

import java.io.File;
import java.util.Observable;
import java.util.Observer;

/**
 * 语音播放模块的控制实现类。
 */
public class VoicePlayerImpl
{

    /** 当前正在播放录音的消息实体对象（如果当前正在播放录音的话）或者 为null（表示未播放录音 或 上一次播放录音已结束）*/
    private ChatMsgEntity _currentVoicePlayingCME = null;
    /** 录音播放器 */
    private VoicePlayer voicePlayer = null;
    /**
     * The last entity given to setPlayingStatus. It outlives _currentVoicePlayingCME so that
     * clearPlayingStatus can still redraw that entity's icon after playback state is cleared.
     */
    private ChatMsgEntity chatMsgEntity;
    private ImageView imageView;
    private ProgressBar progressBar;

    private Context context;

    public VoicePlayerImpl(Context context) {
        this.context = context;
        // The completion observer clears the playing state when the audio ends, so the animation
        // stops without any call from the caller.
        this.voicePlayer = new VoicePlayerEx(context, true);
        // 设置接收语音播放完成通知
        this.voicePlayer.setOnCompletionObserver(new Observer()
        {
            /**
             * 录音播放完成的【回调】处理方法（录音一但播放完成就会回调到此处）。
             */
            @Override
            public void update(Observable observable, Object data)
            {
                // 播放完成后，清除动画显示
                VoicePlayerImpl.this.clearPlayingStatus(true);
            }
        });
    }

    public void initVIew(ImageView imageView,ProgressBar progressBar, ChatMsgEntity chatMsgEntity){
        // If something other than the given entity is playing on views already bound, it is
        // stopped before the fields are replaced, so the old icon is the one reset.
        if (this.imageView != null && _currentVoicePlayingCME != null && !isEntityVoicePlaying(chatMsgEntity)){
            this.stopVoice();
        }
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    /**
     * 界面销毁期间释放资源的处理。
     */
    public void release()
    {
        this.voicePlayer.release();
    }

    /**
     * 判断给定的消息实体在当前是否真是正在播放录音中。
     *
     * @param cme
     * @return
     */
    public boolean isEntityVoicePlaying(ChatMsgEntity cme)
    {
        // Identity comparison; null is never treated as playing.
        return this._currentVoicePlayingCME != null && this._currentVoicePlayingCME == cme;
    }

    /**
     * 清除当前的播放状态。
     *
     * @param updateBubbleView 是否同时更新语音图标的显示
     */
    public void clearPlayingStatus(boolean updateBubbleView)
    {
        // Cleared before redrawing, so setupPlayStatusForVoiceView sees "not playing" and shows
        // the static icon.
        this._currentVoicePlayingCME = null;
        if(updateBubbleView)
            setupPlayStatusForVoiceView(chatMsgEntity,imageView);
    }

    /**
     * 记录正在播放的消息实体，并设置播放语音所使用的动画。
     *
     * @param cme
     * @param updateBubbleView 是否同时更新语音图标的显示
     */
    public void setPlayingStatus(ChatMsgEntity cme, boolean updateBubbleView)
    {
        // Set before redrawing, so the view update takes the animation branch for this entity.
        this._currentVoicePlayingCME = cme;
        this.chatMsgEntity = cme;
        // ** 【设置播放声音时的语音动画】
        if (updateBubbleView)
            setupPlayStatusForVoiceView(cme, imageView);
    }

    /**
     * 开始播放录音。
     * 本地没有录音文件时，收到的语音消息会先下载再播放。
     *
     * @param cme
     * @param needDownloadMessage
     * @return
     * */
    public boolean playVoice(ChatMsgEntity cme, boolean needDownloadMessage)
    {
        // True only when a local file existed and play did not throw. It returns false when
        // nothing is marked playing, the text is null, play fails, or a download was started.
        boolean result = false;

        // 本地是否有该录音文件（只是文件名）
        if (this._currentVoicePlayingCME != null)
        {
            // The file name comes from the current playing entity, not from cme; cme only decides
            // download eligibility and holds the download status. Callers must therefore mark the
            // same entity as playing first.
            String voiceFileName = this._currentVoicePlayingCME.getText();
            if(voiceFileName != null)
            {
                // 整个完整的录音文件路径
                String file = SendVoiceHelper.getSendVoiceSavedDirHasSlash(context) + voiceFileName;

                if(new File(file).exists())
                {
                    try {
                        // 调用框架中的类进行播放
                        this.voicePlayer.play(file);
                        result = true;
                    } catch (Exception e) {
                        WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild), WidgetUtils.ToastType.WARN);
                    }
                }
                // 文件不存在，开始下载吧
                else
                {
                    // 仅收到的语音消息才能下载
                    boolean isNeedShowUpdateUI = cme.getMsgType() == 7;

                    if(!isNeedShowUpdateUI)
                    {
                        WidgetUtils.showToast(context, context.getString(R.string.chat_playvoice_play_faild2), WidgetUtils.ToastType.INFO);
                    }
                    else
                    {
                        // 调用框架中的类进行下载
                        String url = SendVoiceHelper.getVoiceDownloadURL(context, voiceFileName, needDownloadMessage);
                        // The downloader gets the directory without a trailing slash; on success
                        // it hands back the saved path, which is passed straight to play. Its
                        // callbacks set download status 1 on start, update progress as it arrives,
                        // and set 2 after successful playback.
                        String savedDir = SendVoiceHelper.getSendVoiceSavedDir(context);
                        // 开始下载
                        HttpFileDownloadHelper.DownloadAsyncRoot dw = new HttpFileDownloadHelper.DownloadAsyncRoot(((Activity)context), url, savedDir)
                        {
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            protected void onPreExecute()
                            {
                                // 开始下载时一切的ui显示效果的准备工作就可以在此处理了
                                cme.getDownloadStatus().setStatus(1);
                                // 刷新下载状态的ui显示
                                VoicePlayerImpl.this.setupDownloadStatusForVoiceView(cme, VoicePlayerImpl.this.progressBar);
                            }
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            protected void onProgressUpdate(Integer... progress)
                            {
                                // 下载时进度UI变化的效果的数据在此处进行更新
                                cme.getDownloadStatus().setProgress(progress[0]);
                                // 刷新下载状态的ui显示
                                VoicePlayerImpl.this.setupDownloadStatusForVoiceView(cme, VoicePlayerImpl.this.progressBar);
                            }
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            protected void onPostExecute_onSucess(String returnedValue)
                            {
                                // 下载成功后首先数据处理：调用播放方案，并全局记录播放中的cme哦。
                                try {
                                    // 播放这完成下载的录音吧^_^
                                    VoicePlayerImpl.this.voicePlayer.play(returnedValue);

                                    // 记下这个正在播放的消息实体
                                    VoicePlayerImpl.this.setPlayingStatus(cme, true);

                                    // 成功完成下载后的业务处理
                                    cme.getDownloadStatus().setStatus(2);
                                    // 刷新下载状态的ui显示
                                    VoicePlayerImpl.this.setupDownloadStatusForVoiceView(cme, VoicePlayerImpl.this.progressBar);
                                } catch (Exception e)
                                {
                                    // If play throws, setPlayingStatus and the status-2 update are
                                    // skipped; the toast is shown and the icon is reset.
                                    WidgetUtils.showToast(VoicePlayerImpl.this.context, VoicePlayerImpl.this.context.getString(R.string.chat_playvoice_play_faild3), WidgetUtils.ToastType.WARN);
                                    // 还原正常模式的ui效果
                                    VoicePlayerImpl.this.clearPlayingStatus(true);
                                }
                            }
                            /**
                             * {@inheritDoc}
                             */
                            @Override
                            protected void onPostExecute_onException(Exception e)
                            {
                                WidgetUtils.showToast(VoicePlayerImpl.this.context, VoicePlayerImpl.this.context.getString(R.string.chat_playvoice_play_faild4), WidgetUtils.ToastType.WARN);
                                // Status 3 marks a failed download; clearPlayingStatus resets the
                                // icon.
                                cme.getDownloadStatus().setStatus(3);
                                // 还原正常模式的ui效果
                                VoicePlayerImpl.this.clearPlayingStatus(true);
                            }
                        };
                        // Runs asynchronously, so playVoice returns false before the download
                        // finishes. The callbacks then update the shared progress bar and playing
                        // state.
                        dw.execute();
                    }
                }
            }
        }

        return result;
    }

    /**
     * 停止正在播放的语音动画处理。
     * <p>
     * 本方法是由外界调用的（从界面代码中触发）。
     */
    public void stopVoice() {
        // ** 【界面还原】停止当前的语音播放动画
        clearPlayingStatus(true);
        //** 【录音停止】停止实际的声音播放
        try{
            // Playing state and icon are reset before stop is called, so the UI is restored even
            // if stop throws; any such exception is ignored.
            this.voicePlayer.stop();
        } catch (Exception e)
		{}
    }

    /**
     * 更新语音图标的显示。
     * 正在播放时显示播放动画，否则显示非播放状态的图标。
     *
     * @param cme 需要处理显示的语音消息实体
     * @param iv 展示该语音聊天Item 的录音按钮ImageView控件
     */
    protected void setupPlayStatusForVoiceView(ChatMsgEntity cme, ImageView iv)
    {
        // Type 7 gets the left animation and type 6 the right one; any other type keeps sourceId
        // at -1, leaving the icon untouched.
        if(isEntityVoicePlaying(cme))
        {
            // 按【来、去】语音选择对应的播放动画
            int sourceId = -1;
            if (cme.getMsgType() == 7)
                sourceId = R.drawable.chatting_voice_playing_anim_l;
            else if (cme.getMsgType() == 6)
                sourceId = R.drawable.chatting_voice_playing_anim_r;

            if (sourceId != -1) {
                iv.setImageResource(sourceId);

                // 拿到当前应该改变显示状态的ImageView的AnimationDrawable就可以显示动画了
                AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
                animationDrawable.start();
            }
        }
        // 将其设置回非播放状态的默认图标
        else
        {
            setNoPlayStatusForView(cme, iv);
        }
    }

    /**
     * 设置该语音聊天Item的显示状态（非播放状态的效果）。
     *
     * @param cme 需要处理显示的语音消息实体
     * @param iv 展示该语音聊天Item 的录音按钮ImageView控件
     */
    private void setNoPlayStatusForView(ChatMsgEntity cme, ImageView iv) {
        // Any type other than 7 or 6 gets resource 0, which leaves the ImageView without an image.
        iv.setImageResource(cme.getMsgType() == 7 ? R.drawable.chatting_voice_normal_l
                : cme.getMsgType() == 6 ? R.drawable.chatting_voice_normal_r
                : 0);
    }


    protected void setupDownloadStatusForVoiceView(ChatMsgEntity cme,ProgressBar progressBar)
    {
        // 非收到的语音消息，不处理
        if(cme.getMsgType() != 7)
             return ;

        // Status 0 is not downloaded, 1 downloading, 2 done and 3 failed; any other value leaves
        // the bar as it is.
        int status = cme.getDownloadStatus().getStatus();

        // 下载中：显示下载进度
        if(status == 1)
        {
            progressBar.setVisibility(View.VISIBLE);
            // The stored progress goes to the bar unchanged, so it must already be in the bar's
            // range.
            progressBar.setProgress(cme.getDownloadStatus().getProgress());
        }
        // 未下载、下载完成或下载失败后隐藏进度
        else if(status == 0
                || status == 2
                || status == 3)
        {
            progressBar.setVisibility(View.GONE);
        }
    }
}
