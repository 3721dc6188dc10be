/*
 * Singleton that ties the native P2P bridge to the local camera and audio. init fetches
 * P2PController, creates a new audio manager and, once, a camera. It must run before the camera
 * methods, initAudio, startAudio or sendData. Camera start and close are queued on a thread pool
 * and run off the caller's thread. sendData drops frames shorter than one YUV420 frame and passes
 * the rest to native code with a mapped format code, while the public flags record pause and mute
 * state.
 */
package com.lx.npsdk.vc.core;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import com.lx.npsdk.ui.thread.FutureListener;
import com.lx.npsdk.ui.thread.ThreadPool;
import com.lx.npsdk.vc.audio.VcAudioManager;

/**
 * 音视频消息控制中心
 */

public class VcController {
    private static String TAG = "VcController";

    private static VcController mInstance = null;
    private P2PController p2pController;
    /**
     * One thread runs the camera tasks, so start and close tasks run one at a time in submit order.
     */
    private ThreadPool threadPool = new ThreadPool(1,1);

    private VcCamera mVcCamera = null;
    private VcAudioManager mAudioManager = null;

    private android.content.Context appContext;

    public boolean mPauseVideo = false;
    public  boolean mSound = false;
    public boolean  mMicphone = false;

    private VcController(){};
    public static VcController getInstance(){
        if (mInstance == null){
            mInstance = new VcController();
            Log.d(TAG, "【VV】VcController.getInstance|new instance succ");
        }
        return mInstance;
    }

    /**
     * Repeat calls reset the three flags and replace the audio manager, but keep any existing
     * camera.
     */
    public void init(android.content.Context context){
        Log.i(TAG, "【VV】initVcController start...");

        appContext = context;

        p2pController = P2PController.getInstance();
        mPauseVideo = false;
        mSound = false;
        mMicphone = false;

        //初始化音频
        mAudioManager = new VcAudioManager();

        if(mVcCamera==null){
            mVcCamera = new VcCamera(this);
        }

        Log.i(TAG, "【VV】initVcController end...");
    }

    /**
     * Sets all three flags to true, stops audio, then queues the camera close. The close runs on
     * the pool thread, so the camera may still be open when this returns.
     */
    public void uninit(){
        mMicphone = true;
        mSound = true;
        mPauseVideo = true;
        stopAudio();
        closeCamera();
    }

    public void startCamera(SurfaceHolder holder){
        execute(new StartCameraRunnable(holder));
    }

    public void closeCamera(){
        execute(new CloseCameraRunnable());
    }

    class StartCameraRunnable implements Runnable{

        SurfaceHolder mSurfaceHolder = null;

        public StartCameraRunnable(SurfaceHolder holder){
            mSurfaceHolder = holder;
        }

        @Override
        public void run() {
            // Raises the priority of the pool thread running this task, and it stays raised for
            // that thread afterwards.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            // startCamera is tried only after openCamera returns true. Either failure is just
            // logged, with no retry.
            if(!mVcCamera.openCamera() || !mVcCamera.startCamera(mSurfaceHolder)){
                Log.e(TAG, "【VV】SurfaceHolderListener|camera open fail,currThread="+Thread.currentThread());
            }
        }
    }

    class CloseCameraRunnable implements Runnable{

        @Override
        public void run() {
            if(mVcCamera!=null){
                mVcCamera.closeCamera();
            }
        }
    }

    private void execute(Runnable runnable){
        // The job ignores its context argument and returns true once the runnable finishes;
        // nothing here waits for it.
        threadPool.submit(context -> {
            runnable.run();
            return true;
        });
    }

    public void execute(Runnable runnable, FutureListener<Boolean> ql){
        threadPool.submit(context -> {
            runnable.run();
            return true;
        }, ql);
    }

    public VcCamera getVcCamera() {return mVcCamera;}

    Context getAppContext(){return appContext;}

    /**
     * Counts consecutive short frames. The 18th short frame in a row logs and resets the counter
     * to 0, and any full frame also resets it.
     */
    private int checkTimes = 0;
    /******************************************
     * 描述 :
     *   pixelFormat = 842094169(yuv12格式)
     ******************************************/
    public int  sendData(long account, byte[] target,int pixelFormat, int width, int height, int frameFlag, long timestemFlag, boolean encryptFlag, int roatate)
    {
        Log.i(TAG, "VcController sendData width:"+width+" height:"+height+" len:"+target.length+ "true len:"+width*height*3/2+"   **************************");
        // One YUV420 frame is width*height*3/2 bytes, e.g. 640x480 needs 460800. A shorter buffer
        // returns -3 without reaching native code.
        if(target.length<(width*height*3/2)){ //数据长度不足一帧YUV420
            if(checkTimes>16){
                Log.i(TAG, "VcController sendData checkTimes:"+checkTimes);
                checkTimes = 0;
            }else{
                checkTimes++;
            }
            return -3;
        }else {
            checkTimes = 0;
        }
        // Arguments map by position: frameFlag into frameSize, timestemFlag into allbytesize,
        // encryptFlag into keyFrame and roatate into remappingData.
        return  p2pController.sendVideoData(account, target,pixelFormat, width, height, frameFlag, timestemFlag, encryptFlag,getJNIFormat(pixelFormat),roatate,System.currentTimeMillis());
    }

    /**
     * 切换视频
     */
    public int switchVideoChat(long toAccount) {
        // Video mode clears the pause and sound flags. The native result is discarded and 0 is
        // returned.
        mPauseVideo = false;
        mSound = false;

        p2pController.switchVideoChat(toAccount);
        return 0;
    }


    /**
     * 切换音频
     */
    public int switchAudioChat(long toAccount) {
        // Audio mode marks video paused. As in switchVideoChat, the native result is ignored.
        mPauseVideo = true;
        mSound = false;

        p2pController.switchAudioChat(toAccount);
        return 0;
    }

    public void setAudioInputMute(boolean enable) {
        // Before init there is no manager, so neither the flag nor the audio state changes.
        if (mAudioManager != null) {
            Log.i(TAG, "【VV】setAudioInputMute|enable=" + enable);
            mMicphone = enable;
            mAudioManager.setAudioInputMute(enable);
        }
    }

    public void setAudioOutputMute(boolean enable) {
        if (mAudioManager != null) {
            Log.i(TAG, "【VV】setAudioOutputMute|enable=" + enable);
            mSound = enable;
            mAudioManager.setAudioOutputMute(enable);
        }
    }

    /**
     * Unlike the mute methods, this and startAudio do not check for a manager, so init must run
     * first.
     */
    public boolean initAudio(Context context, int audioType) {
        return mAudioManager.initAudio(context,audioType);
    }

    public void startAudio() {
        mAudioManager.startAudio();
    }

    public void stopAudio() {
        if (mAudioManager == null) {
            Log.w(TAG, "【VV】stopAudio|mAudioManager is null");
            return;
        }
        mAudioManager.stopAudio();
    }

    private int getJNIFormat(int nativeFormat) {
        // Maps the camera format codes named in the cases to the native code: 4 gives 7, 17 gives
        // 3 and 842094169 gives 2. Any other value falls back to 3, the same as NV21.
        int format = 3;
        switch(nativeFormat) {
            case 4:          //RGB565
                format = 7;
                break;
            case 17:         //NV21
                format = 3;
                break;
            case 842094169:   //YV12
                format = 2;
                break;
            default:
                format = 3;
        }
        return format;
    }
}
