/*
 * Base activity for a video call screen. Subclasses set their layout, then call initGLSurfaceView
 * to give a GLView a GLRender, and initLocalSurfaceView so that the surface callbacks start and
 * close the camera through VcController. When an orientation listener is set, device orientation
 * picks matching GL and camera rotations and a clip-or-scale display mode. A headset-plug receiver
 * registered in onCreate switches the speakerphone, and release removes it and uninitialises the
 * controller. onStart and onStop use glRender, so initGLSurfaceView must run before onStart.
 */
package com.lx.npsdk.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lx.npsdk.vc.core.P2PController;
import com.lx.npsdk.vc.core.VcCamera;
import com.lx.npsdk.vc.core.VcController;
import com.lx.npsdk.vc.opengl.GLRender;
import com.lx.npsdk.vc.opengl.GLView;

public class VideoActivity extends Activity{
    private final static String TAG = VideoActivity.class.getSimpleName();

    protected GLView bigVideo;
    protected SurfaceView localSurfaceView;

    protected SurfaceHolderListener mSurfaceHolderListener;
    protected OrientationEventListener orientationListener = null;
    /**
     * Bound to the main looper so code running on other threads, such as the camera switch, can
     * post UI work like toasts.
     */
    protected Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected BroadcastsHandler mBoardcaseHandler = null;
    protected AudioManager mAudioManager = null;
    /**
     * Screen size in pixels, read once from the display metrics in onCreate; 0 before that.
     */
    protected int mScreenWidth = 0;
    protected int mScreenHeight = 0;

    protected boolean mRemoteHasCamera = false;
    protected boolean mRemoteHasVideo = false;

    protected boolean mLandscape = false;
    /**
     * Last clip flag computed by setDisplayMode, passed to the renderer together with mLandscape.
     */
    protected boolean mfPeerClip = false;
    protected int mOrientation = 0;
    /**
     * Used as the peerClip argument of setDisplayMode: 0 and 2 select one clip rule, and any other
     * value selects the reverse.
     */
    protected int mPeerAngle = 0;

    /**
     * True between surfaceCreated and surfaceDestroyed of the local preview surface.
     */
    protected boolean mSurfaceCreated = false;

    //控制类
    protected P2PController p2pController ;
    protected VcController myController;
    protected VcCamera myCamera;

    protected boolean isMute = false;
    protected GLRender glRender = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager) super.getSystemService(Context.AUDIO_SERVICE);

        //必须在setContentView之前调用
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the call screen show over the lock screen, keep the display on and hide
        // the status bar.
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //初始化
        myController = VcController.getInstance();
        // The controller is initialised with the application context before audio, camera or
        // release code uses it.
        myController.init(getApplicationContext());
        p2pController = P2PController.getInstance();

        //初始化广播接收器
        mBoardcaseHandler = new BroadcastsHandler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The receiver stays registered for the activity's life; only release unregisters it.
        super.registerReceiver(mBoardcaseHandler, filter);

        // 获取屏幕宽度和高度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

    }


    // 为适应不同场景需求，可动态设置GL显示模式(缩放/裁剪[拉伸])
    protected void setDisplayMode(int mapOri, int peerClip) {
        // Portrait (mapOri 0 or 180) gives no clip for peerClip 0 or 2 and clip otherwise, and any
        // other mapOri reverses this. Example: mapOri 90 with peerClip 0 takes the landscape
        // branch and sets fPeerClip true. glRender must already be set.
        boolean fPeerClip = false;
        if (mapOri == 0 || mapOri == 180)//　设备竖放(纵模式)
        {
            if (peerClip == 0 || peerClip == 2) {
                fPeerClip = false;
            } else {
                fPeerClip = true;
            }
        } else // 设备横放(横模式)
        {
            if (peerClip == 0 || peerClip == 2) {
                fPeerClip = true;
            } else {
                fPeerClip = false;
            }
        }

        mfPeerClip = fPeerClip;
        glRender.setDisplayMode(mLandscape, mfPeerClip);
    }

    /**
     * Applies the fixed upright mapping: GL rotation 90, camera rotation 0 when a camera is set,
     * and the display mode for orientation 0.
     */
    protected void registerOrientationListener() {
        glRender.setGLRotation(90);

        if (myCamera != null) {
            myCamera.setRotation(0);
        }

        setDisplayMode(0, mPeerAngle);
    }

    /**
     * Both methods do nothing while orientationListener is null; onResume and onPause call them so
     * sensor updates run only while the activity is in the foreground.
     */
    protected void startOrientationListener() {
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    protected void stopOrientationListener() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }



    /**
     * Splits sensor degrees into four ranges, and in each one the GL rotation is the camera
     * rotation plus 90, modulo 360. glRender and myCamera are used without null checks, so both
     * must be set before the listener is enabled.
     */
    private class MyOrientationEventListener extends OrientationEventListener {

        public MyOrientationEventListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // ORIENTATION_UNKNOWN (-1) is below 45, so an undetermined orientation is handled as
            // upright portrait.
            if (orientation > 314 || orientation < 45)//设备竖放
            {
                glRender.setGLRotation(90);

                myCamera.setRotation(0);
                setDisplayMode(0, mPeerAngle);
            } else {
                // 设备转到侧边
                if (orientation > 44 && orientation < 135)//正侧方
                {
                    // Example: 100 degrees falls in 45..134 and gives GL rotation 180, camera
                    // rotation 90 and the landscape clip rules.
                    glRender.setGLRotation(180);
                    myCamera.setRotation(90);
                    setDisplayMode(90, mPeerAngle);
                } else if (orientation > 134 && orientation < 225)//竖倒放
                {
                    glRender.setGLRotation(270);
                    myCamera.setRotation(180);
                    setDisplayMode(180, mPeerAngle);
                } else //逆正侧方(225<= and <=314)
                {
                    glRender.setGLRotation(0);
                    myCamera.setRotation(270);
                    setDisplayMode(270, mPeerAngle);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "【VV】onResume...");

        startOrientationListener();

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "【VV】onPause...");

        stopOrientationListener();

        super.onPause();
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "【VV】onStart...");
        // glRender is dereferenced without a check, so initGLSurfaceView must already have run,
        // normally in the subclass onCreate.
        glRender.onStarted();
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "【VV】onStop...");
        // Paired with onStarted in onStart, and it likewise needs glRender to be set.
        glRender.onStoped();
        super.onStop();
    }

    /**
     * Not called by any lifecycle method here, so subclasses must call it themselves to unregister
     * the receiver and uninitialise the controller.
     */
    protected void release(){
        Log.i(TAG, "【VV】VideoActivity.release begin...");

        if (mBoardcaseHandler != null) {
            super.unregisterReceiver(mBoardcaseHandler);
            // Nulling the field makes a repeat call skip unregisterReceiver, which throws
            // IllegalArgumentException for a receiver that is no longer registered.
            mBoardcaseHandler = null;
        }

        if (myController != null){
            myController.uninit();
        }

        Log.i(TAG, "【VV】VideoActivity.release end...");
    }

    /**
     * Only the create and info-notify callbacks act; reset, flush and destroy are empty.
     */
    public class GLRenderListener_impl implements GLRender.GLRenderListener{
        @Override
        public void onRenderCreated(GLRender render) {
            // In RENDERMODE_WHEN_DIRTY nothing is drawn until a render is requested, so the first
            // frame is requested as soon as the renderer exists.
            render.requestRender();
        }
        @Override
        public void onRenderInfoNotify(GLRender render, int w, int h, int ori_change_type, boolean fill_black_percent) {
            // A false fill_black_percent turns the render to 180 degrees; a true one leaves the
            // rotation unchanged.
            if (!fill_black_percent) {
                render.setGLRotation(180);
            }

        }
        @Override
        public void onRenderReset(GLRender render) { }
        @Override
        public void onRenderFlush(GLRender render) { }
        @Override
        public void onRenderDestroyed(GLRender render) { }
    }


    /**
     * Call this after setContentView so findViewById finds the GLView. The GLRender created here
     * is the one used by onStart, onStop and the display-mode calls.
     */
    protected void initGLSurfaceView(int glSurfaceViewId){
        bigVideo = (GLView)findViewById(glSurfaceViewId);
        GLRenderListener_impl glRenderListener = new GLRenderListener_impl();

        glRender = new GLRender(bigVideo, glRenderListener);

        bigVideo.setRenderer(glRender);
        // GLSurfaceView accepts setRenderMode only after setRenderer, so this order must be kept;
        // from then on frames draw only when requestRender is called.
        bigVideo.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        bigVideo.setZOrderMediaOverlay(true);
    }

    protected void initLocalSurfaceView(int surfaceViewId){
        Log.i(TAG, "【VV】initCameraPreview...");
        localSurfaceView = (SurfaceView)findViewById(surfaceViewId);
        mSurfaceHolderListener = new SurfaceHolderListener();
        SurfaceHolder holder = localSurfaceView.getHolder();
        //回调接口
        holder.addCallback(mSurfaceHolderListener);

        // The push-buffer type matters only to camera preview on older Android versions; newer
        // ones set it automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        localSurfaceView.setZOrderMediaOverlay(true);
    }


    protected boolean audioStart(){
        boolean ret = false;
        if (myController != null) {
            // Audio starts only when initAudio returns true; the method returns false when the
            // controller is null or initialisation fails.
            ret = myController.initAudio(getApplicationContext(), 0);
            if (ret == true) {
                myController.startAudio();
            }

        } else {
            Log.e(TAG, "【VV】audioStart fail,myController is null");
        }

        return ret;
    }

    public class SurfaceHolderListener implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A callback that arrives without a surface is ignored.
            if (holder.getSurface() == null) {
                return;
            }
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceChanged... format=" + format + ",width=" + width + ",height=" + height);
            // Locks the buffer to the size the surface reports.
            holder.setFixedSize(width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceCreated...");
            mSurfaceCreated = true;
            // The controller starts the camera on this holder, so preview begins once the surface
            // exists.
            if (myController != null){
                myController.startCamera(holder);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "【VV】SurfaceHolderListener.surfaceDestroyed...");
            // The camera is closed only when myCamera is also set, while the created flag is
            // cleared in every case.
            if (myController != null && myCamera != null){
                myController.closeCamera();
            }
            mSurfaceCreated = false;
        }
    }

    public class BroadcastsHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equalsIgnoreCase(intent.getAction())) {
                // State 1 means a headset was plugged in, so the speakerphone is switched off; 0
                // or a missing extra switches it on.
                int state = intent.getIntExtra("state", 0);
                if (state == 1) {
                    Log.d(TAG, "【VV】broadcasts speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);
                } else {
                    Log.d(TAG, "【VV】broadcasts speakerphone on");
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        }
    }
    /**
     * Switches cameras on whatever thread runs it. On success it looks up the surface view by the
     * stored id and restarts the camera on its holder.
     */
    public class SwitchCameraRunnable implements Runnable {
        int surfaceViewId;
        public SwitchCameraRunnable(int surfaceViewId) {
            this.surfaceViewId = surfaceViewId;
        }
        @Override
        public void run() {
            Log.i(TAG, "【VV】switch camera run begin...");

            boolean result = myCamera.switchCamera();
            if (result){
                SurfaceView holdCamera = (SurfaceView) findViewById(surfaceViewId);
                SurfaceHolder holder = holdCamera.getHolder();
                holder.addCallback(mSurfaceHolderListener);
                if (!myCamera.startCamera(holder)) {
                    // Toasts must be shown from the main thread, so the failure message is posted
                    // through mMainHandler.
                    mMainHandler.post(() -> Toast.makeText(VideoActivity.this,"未获取到摄像头信息",Toast.LENGTH_SHORT).show());
                    Log.e(TAG, "【VV】SwitchCameraRunnable|camera open fail,currThread=" + Thread.currentThread());
                }
            }

            Log.i(TAG, "【VV】switch camera run end...result=" + result);
        }
    }

}
