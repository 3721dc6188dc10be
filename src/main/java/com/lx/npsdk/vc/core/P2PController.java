/*
 * Singleton bridge between the app and a native P2P audio/video library. getInstance loads the
 * library once. initNet reads the server address from an Intent, starts the native layer and
 * reports the local IPv4 address. The public action, send and switch methods log their arguments
 * and forward them to the matching native method, returning its result. Events come back through
 * three private callbacks: callbackOnEvent routes login results to the one login listener and
 * other non-TCP events to every registered receive listener, and onSendFile and onRecvFile post
 * file progress as Messages to the Handler from setFileHandler. initNet must run before listeners
 * are registered, because it creates their list.
 */
package com.lx.npsdk.vc.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lx.npsdk.ui.iface.ILoginEventListener;
import com.lx.npsdk.ui.iface.IP2PController;
import com.lx.npsdk.ui.iface.IReceiveEventListener;
import com.lx.npsdk.ui.util.NetworkUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * P2P及音视频通信消息SDK
 */

public class P2PController implements IP2PController {
    private static String TAG = "P2PController";
    private static P2PController mInstance = null;

    private Handler fileHandler;
    private static boolean soloaded;
    private ILoginEventListener    loginEventListener;
    private List<IReceiveEventListener> requestEventListenerList;

    private P2PController() {
    }

    /**
     * Creates the instance on first call and loads the library named P2PController at that moment.
     * Calling any native method below before this load throws UnsatisfiedLinkError, so get the
     * instance through here first.
     */
    public static P2PController getInstance() {
        if (mInstance == null) {
            mInstance = new P2PController();
            if (!soloaded) {
                System.loadLibrary("P2PController");
                soloaded = true;
            }
        }
        return mInstance;

    }

    private  int screanX = 0;
    private int screanY = 0;

    public void SetScreanSize(int width, int height) {
        screanX = width;
        screanY = height;
    }

    /**
     * Static, so the guard is shared across the process: once initNet has run, later calls do
     * nothing until uinit clears it.
     */
    public static boolean isInit;

    /**
     * Reads the serverAddr and serverPort extras, where a missing port becomes 0. It starts the
     * native layer with forwarding off and the 10-second timeout from VcConstants. isInit is set
     * even when no local address was found, so the address step is not retried on a later call.
     */
    public void initNet(Context context, Intent intent) {
        // Each pass creates a fresh listener list, so listeners registered before a uinit/initNet
        // cycle are dropped and must register again.
        if (!isInit) {
            Log.i(TAG, "p2pController.init begin...");
            //从intent中获取服务器ip和端口
            requestEventListenerList = new CopyOnWriteArrayList<>();
            init(intent.getStringExtra("serverAddr"), intent.getIntExtra("serverPort", 0), VcConstants.IS_FORWARD, VcConstants.CHAT_TIMEOUT);
            // getLocal32Ip signals failure with -1. Any other value is passed straight to
            // setNetIPAndPort with port 0.
            int ip= NetworkUtil.getLocal32Ip(context);
            //更新本机ip
            if(ip!=-1)
            {
                setNetIPAndPort(ip,0);
            }else{
                //没有获取到ip，就取本地ip地址
                String localIp=NetworkUtil.getLocalIPAddress();
                // Fallback: the text address is used only if isIp accepts it, and a -1 from
                // ipToInt also counts as failure. Both failure paths only log a warning.
                if(NetworkUtil.isIp(localIp))
                {
                    int number=NetworkUtil.ipToInt(localIp);
                    if(number!=-1)
                        setNetIPAndPort(number,0);
                    else Log.w(TAG,"get local ip fail...");
                }
                else
                {
                    Log.w(TAG,"get local ip fail...");
                }
            }
            isInit = true;
            Log.i(TAG, "p2pController.init end...");
        }
    }

    /**
     * Clears the flag before the native teardown so that a later initNet starts over. The listener
     * list and login listener stay in place until initNet replaces the list.
     */
    public void uinit() {
        isInit = false;
        this.uninit();
    }

    public void setLoginEventListener(ILoginEventListener loginEventListener) {
        this.loginEventListener = loginEventListener;
    }

    public void setFileHandler(Handler handlers) {
        this.fileHandler = handlers;
    }

    //消息接口
    public void registryRequestEventListener(IReceiveEventListener requestEventListener) {
        // Requires initNet first, because the list is null until then. Null and duplicate
        // listeners are ignored, so each listener gets each event at most once.
        if (requestEventListener != null && !requestEventListenerList.contains(requestEventListener)) {
            requestEventListenerList.add(requestEventListener);
        }
    }

    //移除接口
    public void unRegistryRequestEventListener(IReceiveEventListener requestEventListener) {
        // Removing a null or unregistered listener does nothing.
        if (requestEventListener != null && requestEventListenerList.contains(requestEventListener)) {
            requestEventListenerList.remove(requestEventListener);
        }
    }

    public int getRemoteWidth() {
        return GetRemoteWidth();
    }

    public int getRemoteHeight() {
        return GetRemoteHeight();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    @Override
    public int userLogin(long account, String key) {
        int resp1 = login(account, key);
        Log.i(TAG, "userLogin|account=" + account + ",result=" + resp1);
        return resp1;
    }

    @Override
    public int userLogOut(long account) {
        Log.i(TAG, "userLogOut|account=" + account);
        return logout(account);
    }

    @Override
    public int setNetIPAndPort(int ip, int port) {
        Log.i(TAG, "setNetIPAndPort|ip=" + NetworkUtil.intToIp(ip) + ",port=" + port);
        // Only an ip of -1 stops the call. In that case 0 is returned without reaching native
        // code, e.g. passing -1 from a failed lookup yields 0.
        if (!"".equals(ip) && ip != -1) {
            return setIpAndPort(ip, port);
        }
        return 0;
    }


    @Override
    public int requestAction(long myAccount, long toAccount, int apn, int code, int port, int extra1) {
        // The caller's port goes into the native extra1 slot and extra1 into extra2. The log line
        // is written after the native call returns.
        int requestResult = request(myAccount, toAccount, apn, code, port, extra1);
        Log.i(TAG, "requestAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",apn=" + apn + ",type=" + code);
        return requestResult;
    }

    /*
     * 函数名: cancelAction
     * 功  能: 取消主动发出的各种请求(视频、音频、文件)
     * 参  数: myAccount-自己账号ID；
     *            toAccount-接收方账号ID；
     *            type-请求类型。
     */
    @Override
    public int cancelAction(long myAccount, long toAccount, int type) {
        Log.i(TAG, "cancelAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",type=" + type);
        return cancelRequest(myAccount, toAccount, type);
    }


    /*
     * 函数名: receiveAction
     * 功  能: 接受各种请求(视频、音频、文件)
     * 参  数: myAccount-自己账号ID；
     *            toAccount-接收方账号ID；
     *            net-网络类型；
     *            type-请求类型；
     *            cmd-接受与否参数；
     *            port、extra-额外参数。
     */
    @Override
    public int receiveAction(long myAccount, long toAccount, int net, int type, int cmd, int port, int extra) {
        Log.i(TAG, "receiveAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",apn=" + net + ",type=" + type + ",cmd=" + cmd);
        return receive(myAccount, toAccount, net, type, cmd, port, extra);
    }

    /**
     * 主动关闭
     */
    @Override
    public int closeAction(long myAccount, long toAccount, int type) {
        Log.i(TAG, "closeAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",type=" + type);
        return close(myAccount, toAccount, type);
    }

    /**
     * 暂停
     */
    @Override
    public int pauseAction(long myAccount, long toAccount, int type) {
        Log.i(TAG, "pauseAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",type=" + type);
        return pause(myAccount, toAccount, type);
    }

    /**
     * 恢复
     */
    @Override
    public int resumeAction(long myAccount, long toAccount, int type) {
        Log.i(TAG, "resumeAction|myAccount=" + myAccount + ",toAccount=" + toAccount + ",type=" + type);
        return resume(myAccount, toAccount, type);
    }

    @Override
    public int onApnChanged(int net) {
        Log.i(TAG, "onApnChanged|net=" + net);
        // Only NET_WIFI (1) and NET_MOBILE (2) reach native code. NET_NONE (0) or any other value
        // returns 0 without a call.
        if (net == VcConstants.NET_MOBILE || net == VcConstants.NET_WIFI) {
            return apnChanged(net);
        }
        return 0;
    }


    @Override
    public int switchAudioChat(long toAccount) {
        Log.i(TAG, "switchAudioChat|toAccount" + toAccount);
        return switchToAudio(toAccount);
    }

    @Override
    public int switchVideoChat(long toAccount) {
        Log.i(TAG, "switchVideoChat|toAccount" + toAccount);
        return switchToVideo(toAccount);
    }


    @Override
    public void setCameraAngle(int type, int angle) {
        Log.i(TAG, "setCameraAngle|cameraId" + type + ",angle=" + angle);
        setCameraAngleFix(type, angle);
    }


    @Override
    public int sendMsg(long fromAccount, long toAccount, String senMsg) {
        Log.i(TAG, "sendMsg|fromAccount=" + fromAccount + ",toAccount=" + toAccount + ",msg=" + senMsg);
        return sendText(fromAccount, toAccount, senMsg);
    }

    @Override
    public int sendFileToFriend(long fromAccount, long toAccount, int fileType, String fileName, byte[] fileData) {
        return sendFile(fromAccount, toAccount, fileType, fileName, fileData);
    }


    /**
     * Implemented by the library loaded in getInstance. These methods are package-private, so
     * VcController in the same package calls sendVideoData directly.
     */
    native byte[] AudioDataEncode(byte[] data);

    native byte[] AudioDataDecode(byte[] data);

    native byte[] DownAudioSample(byte[] data);


    native int login(long accountId, String accountSecret);

    native int logout(long accountId);

    native int setIpAndPort(int ipAddress, int ipPort);

    native int request(long fromAccount, long toAccount, int apn, int code, int extra1, int extra2);
    //取消请求

    native int cancelRequest(long fromAccount, long toAccount, int code);

    native int receive(long fromAccount, long toAccount, int apn, int type, int cmd, int extra1, int extra2);

    native int close(long fromAccount, long toAccount, int code);

    native int pause(long fromAccount, long toAccount, int code);

    native int resume(long fromAccount, long toAccount, int code);

    native int apnChanged(int net);

    native int sendFile(long fromAccount, long toAccount, int fileType, String accountName, byte[] fileData);

    native int sendText(long fromAccount, long toAccount, String msg);

    /**
     * VcController.sendData fills jniFormat from its getJNIFormat mapping, passes its rotation in
     * remappingData and passes the current wall-clock milliseconds in timeVlue.
     */
    native int sendVideoData(long fromAccount, byte[] data, int dataformat, int width, int heigth, int frameSize, long allbytesize, boolean keyFrame, int jniFormat, int remappingData, long timeVlue);

    native int switchToAudio(long toAccount);

    native int switchToVideo(long toAccount);

    native int setCameraAngleFix(int type, int angle);

    native int init(String ipAddr, int port, boolean isProxy, int requestTimeoutSec);

    native int uninit();

    native int GetRemoteWidth();

    native int GetRemoteHeight();

    native int p2pRequest(long toAccount);
    //---------------------------------------------------------调用Java的回调函数---------------------------------------------

    /***************************************
     * 描述 : 事件回调
     *
     * @param eventId 事件ID
     **************************************/
    private void callbackOnEvent(int eventId, final long eventCode, byte[] data) {
        Log.i(TAG, "callbackOnEvent|begin|eventId=" + eventId + ",fromAccount=" + eventCode + ",detail=" + (data != null ? data.length : "empty"));
        // Login results (23 success, -9 failure) go only to the login listener and are dropped if
        // none is set. TCP connect success (24) and failure (-6) are only logged.
        if (eventId == VcConstants.TYPE_REPORT_SUCC) {        //登录成功
            if (loginEventListener != null) {
                loginEventListener.onLoginSucc(eventCode, data);
            }
        } else if (eventId == VcConstants.TYPE_REPORT_FAIL) {    //登录失败
            if (loginEventListener != null) {
                loginEventListener.onLoginFail(eventCode, data);
            }
        } else if (eventId == VcConstants.TYPE_CONNECT_TCP_FAILED) {    //TCP连接失败
            Log.i(TAG, "tcp connect fail");
        } else if (eventId == VcConstants.TYPE_TCP_CONN_SUCC) {    //TCP连接成功
            Log.i(TAG, "tcp connect succ");
        } else {
            // Every other id, such as 1 for a friend's video request, goes to all registered
            // listeners in registration order. Before initNet the list is null and the event is
            // dropped.
            if (requestEventListenerList != null) {
                Log.d(TAG, "callbackOnEvent|reqEventListenerList.size=" + requestEventListenerList.size());
                // The list is copied on write, so a listener that registers or unregisters during
                // this loop does not disturb the iteration.
                for (IReceiveEventListener listener : requestEventListenerList) {
                    if (listener != null) {
                        listener.onReceiveEvent(eventId, eventCode, data);
                    }
                }
            }
        }
        Log.i(TAG, "callbackOnEvent|end");
    }

    /***************************************
     * 描述 : 发送文件进度回调
     *
     * @param fileLength 总包数
     * @param currLength 当前进度包
     **************************************/
    private void onSendFile(long eventCode, int fileNameLength, byte[] file_path, int fileLength, int currLength) {
        // Posts a TYPE_FILE_SEND_ING (100) Message carrying only the total and current packet
        // counts; the account and file-name arguments are not forwarded. Without a Handler, the
        // progress is logged and lost.
        try {
            if (null != fileHandler) {
                Message msg = new Message();
                msg.what = VcConstants.TYPE_FILE_SEND_ING;
                Bundle data = new Bundle();
                data.putInt("count_packet", fileLength);
                data.putInt("curr_packet", currLength);
                msg.setData(data);
                fileHandler.sendMessage(msg);

            } else {
                Log.w(TAG, "onSendFile|handlers is null");
            }

        } catch (Exception e) {
            // Any failure while building or posting the Message is printed and swallowed, so it
            // does not propagate back to the caller.
            e.printStackTrace();
        }
    }

    /***************************************
     * 描述 : 接收文件回调
     *
     * @param eventCode  发送方账号
     * @param fileName   文件类型
     * @param file_path  文件名字节
     * @param file_size  数据长度
     * @param packet     数据包
     * @param count_pack 总包数
     * @param curr_pack  当前进度包
     **************************************/
    private void onRecvFile(final long eventCode, int fileName, final byte[] file_path,
                            int file_size, byte[] packet, int count_pack, final int curr_pack) {
        // Posts a TYPE_FILE_RECV_ING (102) Message with the sender account, type, length,
        // file-name bytes, packet bytes and both packet counters. The Handler must read them back
        // under these Bundle keys.
        try {
            if (null != fileHandler) {
                Message msg = new Message();
                msg.what = VcConstants.TYPE_FILE_RECV_ING;
                Bundle data = new Bundle();
                data.putLong("fromAccount", eventCode);
                // The int parameter fileName is stored under the key type, while the file-name
                // bytes go under fileNameByte.
                data.putInt("type", fileName);
                data.putInt("len", file_size);
                data.putByteArray("fileNameByte", file_path);
                data.putByteArray("packet_data", packet);
                data.putInt("curr_packet", curr_pack);
                data.putInt("count_packet", count_pack);
                msg.setData(data);
                fileHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "onSendFile|handlers is null");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
