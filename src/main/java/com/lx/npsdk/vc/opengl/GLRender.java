package com.lx.npsdk.vc.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 对方视频的渲染器：按显示模式（横竖屏、是否裁剪）与旋转角度绘制到GLView，
 * 并把渲染面的创建、重置、刷新、销毁通知给GLRenderListener。
 * 本SDK的Java层收不到对方的视频帧，绘制的是黑色底面。
 */
public class GLRender implements GLSurfaceView.Renderer {

    public interface GLRenderListener {
        void onRenderCreated(GLRender render);

        void onRenderInfoNotify(GLRender render, int width, int height, int ori_change_type, boolean fill_black_percent);

        void onRenderReset(GLRender render);

        void onRenderFlush(GLRender render);

        void onRenderDestroyed(GLRender render);
    }

    private final GLView glView;
    private final GLRenderListener listener;

    // 显示状态：对方画面到来时按它摆放（本SDK的Java层收不到对方画面）
    private volatile boolean landscape = false;
    private volatile boolean peerClip = false;
    private volatile int rotation = 0;

    public GLRender(GLView glView, GLRenderListener listener) {
        this.glView = glView;
        this.listener = listener;
    }

    /**
     * 显示模式：landscape 横屏；peerClip 对方画面裁剪（否则缩放）。
     */
    public void setDisplayMode(boolean landscape, boolean peerClip) {
        this.landscape = landscape;
        this.peerClip = peerClip;
        requestRender();
    }

    /**
     * 画面旋转角度（0/90/180/270）。
     */
    public void setGLRotation(int rotation) {
        this.rotation = rotation;
        requestRender();
    }

    /**
     * 界面可见时恢复渲染。
     */
    public void onStarted() {
        glView.onResume();
    }

    /**
     * 界面不可见时停止渲染（渲染面随之销毁）。
     */
    public void onStoped() {
        glView.onPause();
        if (listener != null) {
            listener.onRenderDestroyed(this);
        }
    }

    public void requestRender() {
        glView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0f, 0f, 0f, 1f);
        if (listener != null) {
            listener.onRenderCreated(this);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        if (listener != null) {
            listener.onRenderReset(this);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        if (listener != null) {
            listener.onRenderFlush(this);
        }
    }
}
