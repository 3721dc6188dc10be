/*
 * Runs one peer-to-peer audio or video call screen on top of VideoActivity. onCreate reads the
 * accounts and chat type from the launching Intent, logs in through the shared P2PController and
 * arms a 5 s login timeout. Login success moves to WAIT_DIALING and, on the dialing side only,
 * sends the call request and arms a 10 s answer timeout. SDK events, timer expiries and login
 * callbacks all become work on the main thread through the one Handler. That Handler switches on
 * the event id to accept a call, start audio and the call clock, or finish. The flags npStatus,
 * isInitAudio, isNetUninit and isBack are shared by these paths, and netUninit tears everything
 * down once, whichever of onPause, onStop or onDestroy reaches it first while finishing.
 */
package com.lx.npsdk.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;

import com.lx.npsdk.R;
import com.lx.npsdk.impl.TimerViewWrapper;
import com.lx.npsdk.impl.ToolKits;
import com.lx.npsdk.ui.iface.ILoginEventListener;
import com.lx.npsdk.ui.iface.IReceiveEventListener;
import com.lx.npsdk.ui.util.NetworkUtil;
import com.lx.npsdk.vc.core.P2PController;

import java.util.Timer;
import java.util.TimerTask;

public class NPMainActivity extends VideoActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, ILoginEventListener {

    /**
     * Call progress: onCreate starts at UNREGISTER, login success sets WAIT_DIALING, and events 1,
     * 2, 7 and 8 set CALLING; the timeout handlers 201 and 202 read it to decide whether to
     * finish.
     */
    public enum NPStatus {
        UNREGISTER,// 尚未注册
        DIALING,
        WAIT_DIALING,
        CALLING    // 正在通话中
        ,
    }
    private NPStatus npStatus;


    private static final String TAG = NPMainActivity.class.getSimpleName();

    protected String lxPhone;
    /**
     * Both accounts must be positive; onCreate shows a toast and finishes on 0, which is also the
     * default when the extra is missing.
     */
    protected long localAccount;
    protected long toAccount;//对端帐号
    protected String toAccountName;
    protected String packetId;
    private ImageView view_audio_avatar = null;
    private TextView view_audio_nickname = null;
    private TextView view_audio_lxphone = null;
    private TextView view_chatting_timer = null;
    /**
     * Created in initControllerBtn, started once when audio is first set up for the call, and
     * stopped in netUninit.
     */
    private TimerViewWrapper chattingTimerViewWrapper = null;

    /**
     * 1 selects the audio-only UI and 2 the video UI; onCreate finishes on any other value read
     * from the Intent.
     */
    private int chatType = 0;
    protected Context context;
    /**
     * True between onPause and onResume; while set, rel drops incoming SDK events instead of
     * queuing them, so they are not replayed on resume.
     */
    private boolean isBack = false;
    /**
     * Defaults to true when the extra is absent, so a launch without the flag is handled as the
     * answering side.
     */
    private boolean mReceive;//是否是接受别人的请求
    private boolean receiveRequest = false;

    /**
     * Keeps audioStart and the call clock from running more than once per call if several accept
     * or answer events arrive.
     */
    private boolean isInitAudio = false;

    private View layout_audio_mask;
    private ToggleButton button_audio_mute;
    private View button_audio_hang_up;
    private ToggleButton button_audio_speaker;
    private View layout_video_mask;
    private ToggleButton button_video_audio_mute, button_video_audio_speaker, button_video_camera_conversion;
    private View button_video_audio_hang_up;

    /**
     * Voice-call stream volume saved when the speaker is switched on and written back when it is
     * switched off.
     */
    private int currVolume = 0;
    /**
     * Builds a fresh launch Intent. Account strings go through Long.parseLong, so a non-numeric
     * value throws NumberFormatException before any Intent is returned. NEW_TASK lets a
     * non-Activity context start the screen, and NO_USER_ACTION keeps the launch from counting as
     * a user action for the activity being left. Only this builder adds serverAddr and serverPort.
     */
    public static Intent toNPMainActivity(Context context,
                                        String myAccount, String packetId,String toAccount, String toAccountName,String headUrl, String lxPhone,
                                        boolean receive, int chatType, String serverAddr, int serverPort) {
        Intent intent = new Intent(context, NPMainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("localAccount", Long.parseLong(myAccount));
        intent.putExtra("packetId", packetId);
        intent.putExtra("toAccount", Long.parseLong(toAccount));
        intent.putExtra("toAccountName", toAccountName);
        intent.putExtra("lxPhone", lxPhone);
        intent.putExtra("headUrl", headUrl);
        intent.putExtra("receive", receive);
        intent.putExtra("type", chatType);
        intent.putExtra("serverAddr", serverAddr);
        intent.putExtra("serverPort", serverPort);
        return intent;
    }

    /**
     * Writes the same account, name, phone, avatar, side and type extras into the caller's Intent;
     * it sets no component, so the caller's Intent decides which activity starts, and it adds no
     * server address or port.
     */
    public static Intent toSubNPMainActivity(Context context,Intent intent,String myAccount, String packetId ,String toAccount, String toAccountName,String headUrl, String lxPhone,
                                        boolean receive, int chatType) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("localAccount", Long.parseLong(myAccount));
        intent.putExtra("packetId", packetId);
        intent.putExtra("toAccount", Long.parseLong(toAccount));
        intent.putExtra("toAccountName", toAccountName);
        intent.putExtra("lxPhone", lxPhone);
        intent.putExtra("headUrl", headUrl);
        intent.putExtra("receive", receive);
        intent.putExtra("type", chatType);
        return intent;
    }


    /**
     * Runs on the send_request_timer thread 10 s after the dial request and only posts event 201,
     * so the timeout decision is made on the main thread.
     */
    private TimerTask checkSendRequest = new TimerTask(){
        @Override
        public void run() {
            Message message = new Message();
            message.what = 201;
            Bundle data = new Bundle();
            data.putLong("fromAccount", toAccount);
            message.setData(data);
            handler.sendMessage(message);
        }
    };

    /**
     * Each Timer is cancelled and set to null once its wait is over or on teardown; the null
     * checks before every cancel let those paths run in any order.
     */
    private Timer register_timer = new Timer();
    private Timer send_request_timer = new Timer();
    private int checkTimes = 0;
    /**
     * Guards netUninit so the controller is released only once across onPause, onStop and
     * onDestroy, and lets login callbacks posted after teardown be ignored.
     */
    private boolean isNetUninit = false;
    /**
     * Fires 5 s after onCreate unless login succeeds first and cancels register_timer; posts event
     * 202.
     */
    private TimerTask checkRegister = new TimerTask(){
        @Override
        public void run() {
            Message message = new Message();
            message.what = 202;
            Bundle data = new Bundle();
            data.putLong("fromAccount", toAccount);
            message.setData(data);
            handler.sendMessage(message);
        }
    };

    /**
     * Bridge from the SDK's event callbacks to handler: each event becomes a Message whose what is
     * the event id, with the sender account and the raw detail bytes in its data.
     */
    private IReceiveEventListener rel = new IReceiveEventListener () {
        @Override
        public void onReceiveEvent(int eventId, long fromAccount, byte[] buf) {
            if (!isBack) {
                Message message = new Message();
                message.what = eventId;
                Bundle data = new Bundle();
                data.putLong("fromAccount", fromAccount);
                data.putByteArray("detail", buf);
                message.setData(data);
                handler.sendMessage(message);
            }
        }
    };

        /**
         * Created as a field, so it binds to the looper of the thread that builds the activity,
         * and its branches run there and may touch views. Ids handled: 200 dial, 201 and 202 timer
         * expiries, 1 and 2 accepts on the answering side, 7 and 8 on the dialing side, 15 and 18
         * peer hang-ups, -2 link failure.
         */
        @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 0 when the message carried no account.
                long accountId = msg.getData().getLong("fromAccount", 0);
                switch (msg.what){
                    case 200:
                        // Only the dialing side sends requestAction; screen height and width go to
                        // the controller together with the APN and chat type.
                        if(!mReceive){
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int ret =  p2pController.requestAction(localAccount, toAccount, NetworkUtil.getApn(NPMainActivity.this), chatType, dm.heightPixels, dm.widthPixels);
                            if(ret != 0){
                                Toast.makeText(NPMainActivity.this, "拨号请求失败,错误码="+ret, Toast.LENGTH_LONG).show();
                                Log.e(TAG, "dial action fail, chatType=" + chatType);
                                finish();
                                return;
                            }
                        }
                        break;
                    case 201:
                        Log.i(TAG, "send request time out.");
                        // The timer can still fire after the call connected; only a dial that was
                        // never answered closes the screen.
                        if(npStatus != NPStatus.CALLING){
                            if(send_request_timer != null) {
                                send_request_timer.cancel();
                                send_request_timer = null;
                            }
                            Toast.makeText(NPMainActivity.this, "拨号请求超时。", Toast.LENGTH_LONG).show();
                            Log.e(TAG, "send request time out.");
                            finish();
                        }
                        break;
                    case 202:
                        Log.i(TAG, "register time out.");
                        // The toast shows on every expiry, but the screen only closes if login
                        // still has not succeeded.
                        Toast.makeText(NPMainActivity.this, "连接网络电话服务器超时。", Toast.LENGTH_LONG).show();
                        if(npStatus == NPStatus.UNREGISTER){
                            Log.e(TAG, "register action fail.");
                            finish();
                        }
                        break;
                    case 1:
                        // 接受对方的视频通话请求
                        if(mReceive){
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            // Passes 2, the same code chatType uses for the video UI, while case 2
                            // below passes 1.
                            p2pController.receiveAction(localAccount, toAccount, NetworkUtil.getApn(NPMainActivity.this), 2, 0, dm.heightPixels, dm.widthPixels);
                            npStatus = NPStatus.CALLING;
                            // isInitAudio stops a repeated accept event from restarting audio or
                            // the clock.
                            if(!isInitAudio) {
                                boolean success = audioStart();
                                if (!success) {
                                    Toast.makeText(NPMainActivity.this, "audioStart fail!", Toast.LENGTH_LONG).show();
                                    finish();
                                }

                                isInitAudio = true;
                                chattingTimerViewWrapper.start();
                                // Sizes local capture to the remote frame size with the false
                                // flag, where case 7 passes true.
                                myCamera.setPictureSize(p2pController.getRemoteWidth(),p2pController.getRemoteHeight(), false);
                            }
                        }
                        break;
                    case 2:
                        // 接受对方的语音通话请求
                        if(mReceive){
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            p2pController.receiveAction(localAccount, toAccount, NetworkUtil.getApn(NPMainActivity.this), 1, 0, dm.heightPixels, dm.widthPixels);
                            npStatus = NPStatus.CALLING;
                            if(!isInitAudio) {
                                boolean success = audioStart();
                                if (!success) {
                                    Toast.makeText(NPMainActivity.this, "audioStart fail!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                isInitAudio = true;
                                chattingTimerViewWrapper.start();
                            }
                        }
                        break;
                    // The peer ended a video call (15) or a voice call (18): media is released and
                    // the screen finishes, and netUninit then runs from the lifecycle callbacks.
                    case 15:
                        Toast.makeText(context, accountId+"关闭了视频通话！", Toast.LENGTH_LONG).show();
                        release();
                        finish();
                        break;
                    case 18:
                        Toast.makeText(context, accountId+"关闭了语音通话！", Toast.LENGTH_LONG).show();
                        release();
                        finish();
                        break;
                    // On the dialing side the answer timer is stopped first, so it cannot post 201
                    // later, before audio and the call clock start once.
                    case 7:
                        if(!mReceive){
                            if(send_request_timer != null){
                                send_request_timer.cancel();
                                send_request_timer = null;
                            }
                            npStatus = NPStatus.CALLING;
                            if(!isInitAudio) {
                                boolean success = audioStart();
                                if (!success) {
                                    Toast.makeText(NPMainActivity.this, "audioStart fail!", Toast.LENGTH_LONG)
                                            .show();
                                    finish();
                                }
                                chattingTimerViewWrapper.start();
                                isInitAudio = true;
                            }

                            Log.d(TAG, "myController="+myController);
                            // Clears the mic and sound flags that onCreate set on the dialing
                            // side.
                            myController.mMicphone=false;
                            myController.mSound=false;

                            // The remote frame size is read only after the answer and passed to
                            // the camera with the true flag.
                            int w = p2pController.getRemoteWidth();
                            int h = p2pController.getRemoteHeight();
                            myCamera.setPictureSize(w, h, true);
                        }
                        break;
                    // Voice counterpart of case 7: the same timer cancel, CALLING state and
                    // one-time audio start, but no picture size.
                    case 8:
                        if(!mReceive){
                            if(send_request_timer != null){
                                send_request_timer.cancel();
                                send_request_timer = null;
                            }
                            npStatus = NPStatus.CALLING;
                            if(!isInitAudio) {
                                boolean success = audioStart();
                                if (!success) {
                                    Toast.makeText(NPMainActivity.this, "audioStart fail!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                                isInitAudio = true;
                                chattingTimerViewWrapper.start();
                            }
                            myController.mMicphone=false;
                            myController.mSound=false;
                        }
                        break;
                    // Shows a toast only; the screen stays open.
                    case -2:
                        Toast.makeText(context, "与对方连接建立失败...", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            }
        };

    /**
     * Order matters: the controller is initialised with the launching Intent and given this
     * activity as login listener before userLogin. myController and myCamera are obtained before
     * the buttons and masks are set up, and rel plus the login timeout are registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset per instance so audio setup and teardown each run once for this call.
        isInitAudio = false;
        isNetUninit = false;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        p2pController = P2PController.getInstance();
        p2pController.initNet(this.getApplicationContext(), super.getIntent());
        p2pController.setLoginEventListener(this);
        // Height is passed before width here, the same order used in every request and receive
        // call.
        p2pController.SetScreanSize(dm.heightPixels, dm.widthPixels);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Application context is kept for the toasts shown from the handler and the buttons.
        context = getApplicationContext();
        mReceive = super.getIntent().getBooleanExtra("receive", true);
        localAccount= super.getIntent().getLongExtra("localAccount", 0);
        packetId = super.getIntent().getStringExtra("packetId");
        if(localAccount<=0){
            Toast.makeText(this, "无效的本地帐号。", Toast.LENGTH_LONG).show();
            finish();
        }
        toAccount= super.getIntent().getLongExtra("toAccount", 0);
        if(toAccount<=0){
            Toast.makeText(this, "无效的被叫帐号。", Toast.LENGTH_LONG).show();
            finish();
        }
        toAccountName = super.getIntent().getStringExtra("toAccountName");
        lxPhone = super.getIntent().getStringExtra("lxPhone");
        chatType = super.getIntent().getIntExtra("type", 0);

        Log.d(TAG, "myAccount="+localAccount+",toAccount="+toAccount+",mReceive="+mReceive+",chatType="+chatType);
        // The empty branch accepts only 1 and 2; everything else ends the screen.
        if(chatType == 1 || chatType == 2){

        }else{
            Toast.makeText(this, "无效的音视频聊天类型", Toast.LENGTH_LONG).show();
            finish();
        }

        // Initialize this activity's layout.
        setContentView(R.layout.nf_main_activity);

        // Initialize GLSurface view.
        initGLSurfaceView(R.id.remote_video_surfaceview);
        initLocalSurfaceView(R.id.local_video_surfaceview);
        if(myController == null){
            Log.e(TAG, "myController is null");
            finish();
            return;
        }
        // myController comes from the surface view setup above; the null case has already
        // returned.
        this.myCamera = myController.getVcCamera();
        npStatus = NPStatus.UNREGISTER;
        // A non-zero return is an immediate failure; otherwise the outcome arrives later through
        // onLoginSucc or onLoginFail.
        int ret = p2pController.userLogin(localAccount, "key");
        if(ret != 0){
            Toast.makeText(this, "注册失败,错误码="+ret, Toast.LENGTH_LONG).show();
            Log.e(TAG, "action fail, chatType="+chatType);
            finish();
            return;
        }
        if (this.myCamera == null) {
            Log.e(TAG, "Create video failed because camera open failed.");
            finish();
            return;
        }
        initControllerBtn();
        // The dialing side starts with the mic and sound flags set; cases 7 and 8 clear them once
        // the peer answers.
        if(!mReceive){
            myController.mMicphone=true;
            myController.mSound=true;
        }
        // 根据聊天类型显示语音或视频界面
        if(chatType == 1){
            showAudioMaskUI();
            // Audio-only calls keep the video path paused.
            myController.mPauseVideo = true;
        }else{
            showVideoMaskUI();
        }
        // SDK events only reach handler after this registration, and the login timeout is armed
        // only after every earlier check passed.
        p2pController.registryRequestEventListener(rel);
        registerOrientationListener();
        register_timer.schedule(checkRegister,5000);
        Log.d(TAG, "VideoChatActivity.onCreate...");
        // Runs after setContentView because it looks up the video containers; onWindowFocusChanged
        // relies on the views and layout params it stores.
        initVideoSwitch();
    }
    private RelativeLayout localView;
    private FrameLayout netView;
    private int smallPadding;
    private RelativeLayout.LayoutParams matchParams, smallParams;
    /**
     * True while localView is the small overlay and netView fills the screen; each swap flips it.
     */
    private boolean localViewZ;

    /**
     * Looks up the two containers and builds a full-screen params object and a small overlay
     * params object sized from local_video_width and local_video_height, with the same margin on
     * every side.
     */
    private void initVideoSwitch() {
        netView = (FrameLayout) findViewById(R.id.sharp_big_video_view);
        localView = (RelativeLayout) findViewById(R.id.sharp_small_video_view);
        int margin = (int) getResources().getDimension(R.dimen.local_video_margin);
        smallPadding = (int) getResources().getDimension(R.dimen.local_video_padding);

        matchParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        smallParams = new RelativeLayout.LayoutParams(
                (int) getResources().getDimension(R.dimen.local_video_width),
                (int) getResources().getDimension(R.dimen.local_video_height));
        smallParams.setMargins(margin, margin, margin, margin);
        localViewZ = true;
    }

    /**
     * The click listeners are set again on each focus change; setting one replaces the previous
     * listener, so only one pair is active. setZ needs API 21, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        localView.setOnClickListener(view -> {
            // Tapping the small local view swaps roles: the remote view takes the small params and
            // is raised with setZ and setZOrderOnTop, while the local view fills the screen at Z
            // 0.
            if (localViewZ) {
                bigVideo.setZOrderOnTop(true);
                netView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                netView.setLayoutParams(smallParams);
                netView.requestFocusFromTouch();
                netView.setZ(100);
                localView.setPadding(0, 0, 0, 0);
                localView.setLayoutParams(matchParams);
                localView.setZ(0);
                localViewZ = false;
            }
        });
        netView.setOnClickListener(view -> {
            // Reverse swap, only when the remote view is the small one: the local view goes back
            // into the overlay.
            if (!localViewZ) {
                bigVideo.setZOrderOnTop(false);
                localView.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
                localView.setLayoutParams(smallParams);
                localView.requestFocusFromTouch();
                localView.setZ(100);

                netView.setPadding(0, 0, 0, 0);
                netView.setLayoutParams(matchParams);
                netView.setZ(0);
                localViewZ = true;
            }
        });
    }

    /**
     * Finds both control sets, fills in the peer's name and number, rounds the layout's avatar
     * bitmap, and wires every button to this activity's click and check listeners. The avatar
     * drawable must be a BitmapDrawable, or the cast throws.
     */
    private void initControllerBtn(){
        layout_audio_mask = findViewById(R.id.layout_audio_mask);
        button_audio_mute = (ToggleButton)findViewById(R.id.button_audio_mute);
        button_audio_hang_up = findViewById(R.id.button_audio_hang_up);
        button_audio_speaker = (ToggleButton)findViewById(R.id.button_audio_speaker);
        view_audio_avatar = (ImageView)findViewById(R.id.view_audio_avatar);
        view_audio_nickname = (TextView)findViewById(R.id.view_audio_nickname);
        view_audio_nickname.setText(toAccountName);
        view_audio_lxphone = (TextView)findViewById(R.id.view_audio_lxphone);
        view_audio_lxphone.setText(lxPhone);
        BitmapDrawable bd = (BitmapDrawable)view_audio_avatar.getDrawable();
        Bitmap bitmap = bd.getBitmap();
        view_audio_avatar.setImageBitmap(ToolKits.getRoundedCornerBitmap(bitmap,10));


        layout_video_mask = findViewById(R.id.layout_video_mask);
        button_video_audio_mute = (ToggleButton) findViewById(R.id.button_video_audio_mute);
        button_video_audio_hang_up = findViewById(R.id.button_video_audio_hang_up);
        button_video_audio_speaker = (ToggleButton) findViewById(R.id.button_video_audio_speaker);
        button_video_camera_conversion = (ToggleButton) findViewById(R.id.button_video_camera_conversion);

        view_chatting_timer = (TextView)findViewById(R.id.view_audio_timer);
        // The wrapper's text goes straight into the timer label; start and stop are driven by the
        // handler and netUninit.
        chattingTimerViewWrapper = new TimerViewWrapper(this){
            @Override
            protected void timerChanged(String text){
                view_chatting_timer.setText(text);
            }
        };

        // The checked state is set before the listener is attached, so these defaults do not
        // trigger onCheckedChanged.
        button_audio_mute.setChecked(false);
        button_audio_mute.setOnCheckedChangeListener(this);
        button_audio_hang_up.setOnClickListener(this);
        button_audio_speaker.setChecked(false);
        button_audio_speaker.setOnCheckedChangeListener(this);

        button_video_audio_mute.setChecked(false);
        button_video_audio_mute.setOnCheckedChangeListener(this);
        button_video_audio_hang_up.setOnClickListener(this);
        button_video_audio_speaker.setChecked(false);
        button_video_audio_speaker.setOnCheckedChangeListener(this);
        button_video_camera_conversion.setChecked(false);
        button_video_camera_conversion.setOnCheckedChangeListener(this);
    }

    public void setChattingHint(String text){
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The video speaker button is always hidden, whatever visibility is passed.
     */
    public void visibleVideoControllerBar(int visibility){
        button_video_audio_mute.setVisibility(visibility);
        button_video_audio_hang_up.setVisibility(visibility);
        button_video_audio_speaker.setVisibility(View.GONE);
        button_video_camera_conversion.setVisibility(visibility);
    }
    public void visibleAudioControllerBar(int visibility){
        button_audio_mute.setVisibility(visibility);
        button_audio_hang_up.setVisibility(visibility);
        button_audio_speaker.setVisibility(visibility);
    }
    /**
     * The video and audio masks are mutually exclusive: each show method hides the other set and
     * its buttons.
     */
    protected void showVideoMaskUI(){
        layout_video_mask.setVisibility(View.VISIBLE);
        visibleVideoControllerBar(View.VISIBLE);
        findViewById(R.id.local_video_surfaceview).setVisibility(View.VISIBLE);
        layout_audio_mask.setVisibility(View.GONE);
        visibleAudioControllerBar(View.GONE);
    }
    protected void showAudioMaskUI(){
        layout_video_mask.setVisibility(View.GONE);
        visibleVideoControllerBar(View.GONE);
        findViewById(R.id.local_video_surfaceview).setVisibility(View.GONE);
        layout_audio_mask.setVisibility(View.VISIBLE);
        visibleAudioControllerBar(View.VISIBLE);
    }
    /**
     * Replaces the default back action: releases media, sends closeAction with the matching chat
     * type, then finishes; no close is sent for other chat types.
     */
    public void onBackPressed(){
        Toast.makeText(context, "结束通话", Toast.LENGTH_SHORT).show();
        release();
        if(chatType == 2){
            p2pController.closeAction(localAccount, toAccount, 2);
        }else if(chatType ==1){
            p2pController.closeAction(localAccount, toAccount, 1);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Both hang-up buttons take the same path as back; the controller is fetched again because
        // netUninit sets the field to null.
        int id = v.getId();
        if (id == R.id.button_audio_hang_up || id == R.id.button_video_audio_hang_up) {
            Toast.makeText(context, "结束通话", Toast.LENGTH_SHORT).show();
            release();
            if (p2pController == null) {
                p2pController = P2PController.getInstance();
            }
            if (chatType == 2) {
                p2pController.closeAction(localAccount, toAccount, 2);
            } else if (chatType == 1) {
                p2pController.closeAction(localAccount, toAccount, 1);
            }
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        // Uses the system microphone mute, which affects the whole device until it is cleared
        // again.
        if (id == R.id.button_audio_mute || id == R.id.button_video_audio_mute) {
            if (isChecked) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(true);
                    Log.d(TAG, "设置静音");
                }
            } else {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMicrophoneMute(false);
                    Log.d(TAG, "取消静音");
                }
            }
        } else if (id == R.id.button_audio_speaker || id == R.id.button_video_audio_speaker) {
            // Saves the voice-call volume, then, only if the speaker was off, switches it on at
            // the stream maximum. Example: volume 4 of max 7 is saved as 4 and raised to 7;
            // unchecking restores 4.
            if (isChecked) {
                try {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    currVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    if (!audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
                        Log.d(TAG, "设置免提");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Restores the saved volume only if the speaker was on; exceptions from the audio
                // service are printed and ignored.
                try {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        if (audioManager.isSpeakerphoneOn()) {
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currVolume, 0);
                        }
                        Log.d(TAG, "取消免提");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (id == R.id.button_video_camera_conversion) {
            // run() is called directly, so the camera switch happens synchronously on the UI
            // thread.
            SwitchCameraRunnable scamerar = new SwitchCameraRunnable(R.id.local_video_surfaceview);
            scamerar.run();
        }
    }
    /**
     * Clearing isBack lets rel forward SDK events again.
     */
    protected void onResume()
    {
        isBack = false;
        super.onResume();
    }

    /**
     * isFinishing is checked so that merely leaving the screen keeps the network session; only a
     * real exit tears it down.
     */
    protected void onPause()
    {
        isBack = true;

        super.onPause();

        if(isFinishing()){
            netUninit();
        }
    };
    protected void onStop(){
        super.onStop();
        if(isFinishing()){
            netUninit();
        }
    }

    /**
     * The flag is set right after uinit, so later calls from onStop or onDestroy do nothing.
     * Timers are cancelled, the clock stopped, the listener removed and the controller reference
     * dropped before media release.
     */
    void netUninit(){
        if(!isNetUninit) {
            if(p2pController != null)
                p2pController.uinit();
            isNetUninit = true;

            if (register_timer != null) {
                register_timer.cancel();
                register_timer = null;
            }
            if (send_request_timer != null) {
                send_request_timer.cancel();
                send_request_timer = null;
            }
            if (chattingTimerViewWrapper != null) {
                chattingTimerViewWrapper.stop();
            }
            if (p2pController != null) {
                p2pController.unRegistryRequestEventListener(rel);
                p2pController = null;
            }
            release();
        }
    }
    protected void onDestroy(){
        Log.d(TAG, "VideoChatActivity.onDestroy begin");
        // Covers a destroy that was not preceded by a finishing pause or stop.
        netUninit();
        super.onDestroy();
        Log.d(TAG, "VideoChatActivity.onDestroy end");
    };

    @Override
    public void onLoginSucc(long accountId, byte[] buf) {
        // Called on the SDK's network thread: handled on the main thread, after onCreate has
        // scheduled register_timer, and not once the screen has been torn down.
        handler.post(() -> { if (!isNetUninit) onLoginSuccOnMain(); });
    }

    /**
     * Cancels the login timeout, then on the dialing side sends the call request and arms the 10 s
     * answer timeout; a non-zero return finishes the screen without arming it.
     */
    private void onLoginSuccOnMain() {
        npStatus = NPStatus.WAIT_DIALING;
        if(register_timer  != null){
            register_timer.cancel();
            register_timer = null;
        }
        if(!mReceive){
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int ret =  p2pController.requestAction(localAccount, toAccount, NetworkUtil.getApn(this), chatType, dm.heightPixels, dm.widthPixels);
            if(ret != 0){
                Log.e(TAG, "dial action fail, chatType="+chatType);
                finish();
                return;
            }
            send_request_timer.schedule(checkSendRequest, 10000);
        }

    }

    /**
     * No state change or toast here; finishing leads to netUninit through the finishing onPause
     * and onStop.
     */
    @Override
    public void onLoginFail(long accountId, byte[] buf) {
        Log.e(TAG, "register action fail.");
        finish();

    }
}
