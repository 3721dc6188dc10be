/*
 * Shows one collected message: text is shown as is, and a voice message shows its duration and
 * plays or stops on tap. initDataFromIntent stores the parcelable "data" bean, which initViews
 * reads to pick the layout by msg_type. For type 2 it wraps the voice file name in a ChatMsgEntity
 * and binds the icon and progress views to a VoicePlayerImpl. onClick toggles playback through
 * that player, and onDestroy releases it; queryData and refreshToView do no work.
 */
package com.renvovan.rainbowchat.logic.more.collection;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selsatec.android.DataLoadableActivity;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.bean.CollectionBean;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.logic.chat_friend.sendvoice.SendVoiceHelper;

/**
 * 收藏消息详情界面实现类。
 */
public class MsgDesActivity extends DataLoadableActivity implements View.OnClickListener {

    /** 语音播放实现类 */
    private VoicePlayerImpl voicePlayerWrapper = null;
    CollectionBean collectionBean;
    private TextView tv_content;
    private ImageView iv_content;
    private LinearLayout ll_content;
    private ProgressBar tv_chatcontent_Progress;
    /**
     * Shared by initViews and onClick. VoicePlayerImpl compares entities by identity, so the same
     * instance must be passed each time for the play/stop toggle to work.
     */
    ChatMsgEntity chatMsgEntity;

    @Override
    protected void initDataFromIntent()
    {
        super.initDataFromIntent();
        // initViews reads this field; if the extra is missing it stays null and no content is set
        // up.
        collectionBean = getIntent().getParcelableExtra("data");
    }

    @Override
    protected void initViews() {
        this.customeTitleBarResId = R.id.activity_titleBar;
        setContentView(R.layout.activity_msg_details);
        setTitle(R.string.detail);

        tv_content = findViewById(R.id.tv_content);
        iv_content = findViewById(R.id.iv_content);
        ll_content = findViewById(R.id.ll_content);
        tv_chatcontent_Progress = findViewById(R.id.tv_chatcontent_Progress);
        if(collectionBean != null && collectionBean.getMsg_content() != null){
            // 如果当前聊天消息是语音消息
            if(collectionBean.getMsg_type() == 2)
            {
                iv_content.setVisibility(View.VISIBLE);
                // This text is immediately replaced by the duration below; for example, a duration
                // of 5 displays as 5''.
                tv_content.setText(collectionBean.getMsg_content());
                // 显示语音时长
                int duration = SendVoiceHelper.getDurationFromVoiceFileName(collectionBean.getMsg_content());
                tv_content.setText(String.valueOf(duration)+"''");

                // The click listener is registered only for voice messages, so onClick can only
                // reach the player when voicePlayerWrapper has been created.
                ll_content.setOnClickListener(this);
                // VoicePlayerImpl reads the voice file name from the entity's text and chooses
                // download behaviour and icons from its message type.
                chatMsgEntity = ChatMsgEntity.createChatMsgEntity_COME_VOICE(null, collectionBean.getMsg_content(),0L);
                voicePlayerWrapper = new VoicePlayerImpl(context);
                voicePlayerWrapper.initVIew(iv_content,tv_chatcontent_Progress,chatMsgEntity);
            }
            // 文本消息
            else if(collectionBean.getMsg_type() == 0){
                // Text messages get no click listener, so tapping the content does nothing.
                iv_content.setVisibility(View.GONE);
                tv_content.setText(collectionBean.getMsg_content());
                ll_content.setBackgroundResource(R.color.transparent);
            }
        }
    }

    @Override
    protected void refreshToView(Object data) {

    }

    @Override
    protected DataFromServer queryData(String... params) {
        return null;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.ll_content){
            // ** 播放点击的项对应的录音文件
            //
            if(voicePlayerWrapper.isEntityVoicePlaying(chatMsgEntity))
            {
                // 要播放的录音在此之前其实已经播放过了，
                // 那再次触发播放的动作就是停止播放喽
                voicePlayerWrapper.stopVoice();
            }
            else {
                //**非第2次及以后触发的播放则是一次全新的播放动作
                // 显示语音播放时的动画效果
                voicePlayerWrapper.setPlayingStatus(chatMsgEntity, true);
                // 开始录音播放
                boolean playResult = voicePlayerWrapper.playVoice(chatMsgEntity, true);
                // False also comes back when a download was started instead of playback; clearing
                // here resets the icon, and the download's success callback marks the entity as
                // playing again.
                if (!playResult) {
                    // 录音播放失败，
                    voicePlayerWrapper.clearPlayingStatus(true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 语音播放资源销毁
        if(this.voicePlayerWrapper != null)
            this.voicePlayerWrapper.release();
    }

}
