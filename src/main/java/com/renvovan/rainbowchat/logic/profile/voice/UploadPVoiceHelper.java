/*
 * Static helpers for profile voice files: constants for the recording duration limits and for how
 * long local files are kept, the external-storage directory where clips are saved, and the
 * download URL for a clip's file name.
 */
package com.renvovan.rainbowchat.logic.profile.voice;

import android.content.Context;
import android.os.Environment;

import com.renvovan.rainbowchat.MyApplication;

import java.io.File;

public class UploadPVoiceHelper
{
    private static final String TAG = UploadPVoiceHelper.class.getSimpleName();

    /** 临时语音文件名前缀 */
    public static final String TEMP_VOICE_FILE_NAME_PREFIX = "temp_";

    //语音可不可以发送，最小语音时长 ，毫秒(ms)
    public static final long MIN_DURATION_FOR_SEND = 1;
    //语音最大可录制时长，毫秒(ms)
    public static final long MAX_DURATION_FOR_SEND = 60000;

    /** 发送的语音文件暂存到本地的时间，毫秒(ms) */
    public final static long MAX_TIME_FOR_OLD_VOICE_FILE = 60 * 60 *1000;

    /**
     * 获得语音文件的本地保存路径（文件名部分不被包括在内）。
     *
     * @param context
     * @return 如果返回null则表示SD卡不可用或不存在（此时应无效处理）
     */
    public static String getSendVoiceSavedDirHasSlash(Context context)
    {
        // Adds a trailing slash so that a file name can be appended directly; a null directory
        // stays null.
        String s = getSendVoiceSavedDir(context);
        return s == null ? null : s + "/";
    }

    /**
     * 获得语音文件的本地保存路径（位于SD卡上）.
     *
     * @param context
     * @return 如果返回null则表示SD卡不可用或不存在（此时应无效处理）
     *
     */
    public static String getSendVoiceSavedDir(Context context)
    {
        // The context parameter is not used; the directory depends only on the external storage
        // root.
        File sdroot = Environment.getExternalStorageDirectory();

        // null is returned when the storage root is missing, and callers must treat that as no
        // usable storage.
        if (sdroot != null && sdroot.exists())
            return sdroot.getAbsolutePath() + "/orangechatx_pro/pvoice";
        return null;
    }

    /**
     * 语音文件的下载地址.
     *
     * @param context
     * @return 本地用户信息不存在时返回null
     */
    public static String getVoiceDownloadURL(Context context, String fileName)
    {
        // The URL is the download root plus action, the logged-in user's uid and the file name as
        // query parameters; without local user info the result is null.
        if (MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo() != null)
        {
            return MyApplication.BBONERAY_DOWNLOAD_CONTROLLER_URL_ROOT + "?action=pvoice_d"
                    + "&user_uid=" + MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo().getUser_uid()
                    + "&file_name=" +fileName
                    ;
        }
        else
        {
            return null;
        }
    }
}
