/*
 * Shared numeric codes for the P2P layer: event ids handled by P2PController.callbackOnEvent,
 * network types checked by onApnChanged, media types and Message.what values for file progress. It
 * also holds the default server address and port, read from system properties with fallbacks.
 * Event ids share one value space, and every negative one names a failure, so a new id must not
 * reuse an existing value.
 */
package com.lx.npsdk.vc.core;

/**
 * 音视频通信消息SDK常量
 */

public class VcConstants {

    /*
     * 音视频消息
     * ************************************************************************
     */

    //默认不转发视频
    public static final boolean IS_FORWARD = false;

    //初始化连接超时
    public static final int CHAT_TIMEOUT = 10;

    public static final boolean isColorLog         = false;
    public static final int     TYPE_ERROR         = -1;
    /**
     * Friend-initiated ids run 1 to 3 as video, audio and file. Cancel uses 4 to 6, accept 7 to 9
     * and reject 10 to 12, in the same order.
     */
    public static final int     TYPE_REQUEST_VIDEO_BY_FRIEND = 1;    //好友发起视频请求
    public static final int     TYPE_REQUEST_AUDIO_BY_FRIEND = 2;    //好友发起音频请求
    public static final int     TYPE_REQUEST_FILE_BY_FRIEND  = 3;    //好友发起文件请求
    /**
     * 服务器IP
     */
    public static String SERVER_IP = System.getProperty("npsdk.server.ip", "203.0.113.10");

    /**
     * 服务器端口
     */
    public static int SERVER_PORT = Integer.getInteger("npsdk.server.port", 10000);

    /**
     * 音频视频消息，好友取消视频请求
     */
    public static final int TYPE_CANCEL_REQUEST_VIDEO_BY_FRIEND = 4;
    /**
     * 音频视频消息，好友取消语音请求
     */
    public static final int TYPE_CANCEL_REQUEST_AUDIO_BY_FRIEND = 5;

    /**
     * 好友取消文件请求
     */
    public static final int TYPE_CANCEL_REQUEST_FILE_BY_FRIEND  = 6;
    public static final int TYPE_ACCEPT_VIDEO_BY_FRIEND         = 7;    //接听视频
    public static final int TYPE_ACCEPT_AUDIO_BY_FRIEND         = 8;    //接听音频
    public static final int TYPE_ACCEPT_FILE_BY_FRIEND          = 9;    //接听文件
    public static final int TYPE_REJECT_VIDEO_BY_FRIEND         = 10;   //拒绝接听视频
    public static final int TYPE_REJECT_AUDIO_BY_FRIEND         = 11;   //拒绝接听语音
    public static final int TYPE_REJECT_FILE_BY_FRIEND          = 12;   //拒绝接听文件
    public static final int TYPE_PAUSE_VIDEO_BY_FRIEND          = 13;   //暂停
    public static final int TYPE_RESUME_VIDEO_BY_FRIEND         = 14;   //恢复
    public static final int TYPE_CLOSED_VIDEO_BY_FRIEND         = 15;   //关闭
    public static final int TYPE_CONNECT_P2P_FAILED             = -2;
    public static final int TYPE_REQUEST_TIMEOUT                = -3;
    public static final int TYPE_CONNECT_P2P_SUCC               = 20;
    public static final int TYPE_CLOSED_AUDIO_BY_FRIEND         = 18;
    public static final int TYPE_CLOSED_FILE_BY_FRIEND          = 21;
    public static final int TYPE_SDK_NOT_SUPPORT_BY_FRIEND      = 19;   //好友不兼容SDK
    /**
     * These are the values onApnChanged tests: 1 and 2 are forwarded to native code and NET_NONE
     * is not.
     */
    public static final int NET_NONE                            = 0;    //无网络
    public static final int NET_WIFI                            = 1;
    public static final int NET_MOBILE                          = 2;    //手机网络
    public static final int TYPE_CAMERA_ERRO                    = -4;
    /**
     * These two, together with TYPE_TCP_CONN_SUCC and TYPE_CONNECT_TCP_FAILED, are handled inside
     * callbackOnEvent and never reach receive listeners.
     */
    public static final int TYPE_REPORT_FAIL                    = -9;   //登录失败
    public static final int TYPE_REPORT_SUCC                    = 23;   //登录成功
    public static final int TYPE_TCP_CONN_SUCC                  = 24;   //TCP连接成功

    public static final int TYPE_MSG_FRIEND = 22;

    public static final int TYPE_SWITCH_AUDIO_FRIEND = 29;//音频转换发送出去的标识
    public static final int TYPE_SWITCH_VIDIO_FRIEND = 30;//视频转换发送出去的标识

    public static final int TYPE_CONNECT_SERVER_FAILED = -5;

    public static final int TYPE_RESEND_REQUEST = 200;
    public static final int TYPE_REGISTER_TIMEOUT = 202;     //注册超时
    public static final int TYPE_SEND_REQUEST_TIMEOUT = 201;  //发送请求超时

    /**
     * Media type codes, separate from NET_*: VIDEO is 2, the same value as NET_MOBILE, so the two
     * sets must not be mixed.
     */
    public static final int VIDEO = 2;  //视频
    public static final int AUDIO = 1;    //音频
    public static final int FILE  = 3;    //文件

    public static final int TYPE_CONNECT_TCP_FAILED = -6;


    /**
     * Used as Message.what for posts to the file Handler, not as callbackOnEvent ids.
     */
    public static final int TYPE_FILE_SEND_ING = 100; //文件在发送
    public static final int TYPE_FILE_RECV_ING = 102; //文件在接收中

    public static final int FILE_PACKET_LEN = 1024;// 文件包大小
}
