/*
 * Uploads a short video for a chat message in two stages: first the video body through the
 * resumable big-file upload manager, then its first-frame thumbnail as a single HTTP upload.
 * processShortVideoUpload first asks the server, keyed by the file's MD5, whether the file is
 * complete, partly stored or unknown. It then either jumps straight to the success path or queues
 * a task that starts at the chunk the server reported. One listener, created per call, turns
 * upload-manager callbacks into changes on the shared ChatMsgEntity's secondary send status and
 * progress, and broadcasts each change through the manager's file-status observer. Once the body
 * succeeds, the anonymous subclass starts the thumbnail upload and then tells the optional caller
 * observer that sending may go on.
 */
package com.renvovan.rainbowchat.logic.chat_friend.sendshortvideo;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.selsatec.android.widget.DataLoadingAsyncTask;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;
import com.selsatec.framework.dto.DataFromServer;
import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.bean.UserElementEntity;
import com.renvovan.rainbowchat.logic.chat_friend.meta.ChatMsgEntity;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.HttpRestHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadManager;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTaskListener;

import java.io.File;
import java.util.HashMap;
import java.util.Observer;

/**
 * 发送短视频的轻量级封装类。包括短视频文件的上传逻辑（服务端已存在的文件不再重复上传）。
 */
public class SendShortVideoHelper
{
    /**
     * Log tag used both by the static upload method and by the inner listener's callbacks.
     */
    public static final String TAG = "SendShortVideoHelper";

    /** 用于短视频——发送时启动摄像机  */
    public static final int SHORTVIDEO_RECORD_RESULT_FROM_ACTIVITY = 997;
    /** 用于短视频——发送时本地文件选择  */
    public static final int SHORTVIDEO_LOCAL_RESULT_FROM_ACTIVITY = 998;

    /**
     * 将短视频先上传到服务器上（视频文件本体、视频第1帧预览图）.
     *
     * @param context context
     * @param shortvideoFileName 短视频文件的文件名（文件名本身不需要为全局唯一）
     * @param shortvideoFilePath 短视频文件的文件路径
     * @param shortvideoFileMd5 短视频文件的md5，根据文件内容计算，用作该文件的唯一标识
     * @param entityInChatListView 视频文件对应的聊天消息对象
     * @param observerForFileUploadProcessOK 文件上传处理完成后的通知观察者（可为null）
     */
    public static void processShortVideoUpload(final Context context
            , final String shortvideoFileName
            , final String shortvideoFilePath
            , final String shortvideoFileMd5
            , final ChatMsgEntity entityInChatListView
            , final Observer observerForFileUploadProcessOK)
    {
        // 将视频文件上传时的状态监听等处理器
        final ShortVideoUploadTaskListenerForChat utl = new ShortVideoUploadTaskListenerForChat(context, entityInChatListView)
        {
            // Runs from onUploadSuccess, so it covers both a finished upload and a file the server
            // already holds in full. Every path through it ends by setting secondary status 3 and
            // notifying, either in the finally block or in the async task's onPostExecuteImpl, but
            // not both.
            @Override
            protected void notificateFileUploaedSucessObserver() {
                // 视频本体已上传成功，接下来还需上传首帧预览图，
                // 若首帧预览图没有进入上传流程，则在finally中直接恢复状态并通知
                boolean doNotificationAtFinally = true;

                // Any exception in building paths or starting the task is logged; the finally
                // block still restores the status, and the caller observer below is still told.
                try{
                    // The server-side thumbnail name is built from the video MD5, because the
                    // server name must be globally unique. The local name is built from the file
                    // name, which only needs to match the file saved on this device.
                    String shortvideoThumbName = ReceivedShortVideoHelper.constructShortVideoThumbName_toServer(shortvideoFileMd5);
                    String shortvideoThumbNameLocalSaved = ReceivedShortVideoHelper.constructShortVideoThumbName_localSaved(shortvideoFileName);

                    // 本地首帧预览图文件的文件对象
                    final File shortvideoThumbFile = new File(ReceivedShortVideoHelper.getReceivedShortVideoSavedDirHasSlash()
                            + shortvideoThumbNameLocalSaved);

                    // The thumbnail upload is attempted only if the first-frame file was already
                    // written to the received-video directory; otherwise the code falls through to
                    // the finally block.
                    if (shortvideoThumbFile.exists())
                    {
                        Log.i(TAG, "【短视频上传-上传首帧预览图】首帧预览图已存在，马上进入上传逻辑....（位置："+shortvideoThumbFile.getAbsolutePath()+"）");

                        // uploadFile needs the local user's uid as an extra form field, so without
                        // a logged-in user the thumbnail is skipped.
                        final UserElementEntity localUserInfo = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
                        if (localUserInfo != null)
                        {
                            // The async task now owns the final status update and notification, so
                            // the finally block must not repeat them.
                            doNotificationAtFinally = false;

                            // The task is started and not awaited, so the caller observer at the
                            // end of the method fires before the thumbnail upload has finished.
                            new DataLoadingAsyncTask<Object, Integer, Boolean>(MyApplication.getInstance2(), false)
                            {
                                @Override
                                protected Boolean doInBackground(Object... params){
                                    // Extra multipart fields sent with the thumbnail: the
                                    // uploader's uid and the same globally unique file name given
                                    // to uploadFile.
                                    HashMap<String, String> aExtraFileds = new HashMap<String, String>();

                                    aExtraFileds.put("user_uid", localUserInfo.getUser_uid());
                                    aExtraFileds.put("file_name", shortvideoThumbName);

                                    boolean uploadSmallResult = HttpFileUploadHelper.uploadFile(shortvideoThumbFile.getAbsolutePath()
                                            // 服务器的存储文件名（此文件名需要全局唯一）
                                            , shortvideoThumbName
                                            , MyApplication.SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT
                                            , aExtraFileds);
                                    return uploadSmallResult;
                                }

                                // 首帧预览图上传完成后的处理
                                @Override
                                protected void onPostExecuteImpl(Object result)
                                {
                                    // A null result skips both the status change and the
                                    // notification, so the message keeps its earlier secondary
                                    // status.
                                    if (result != null)
                                    {
                                        if((Boolean) result)
                                        {
                                            Log.i(TAG, "【短视频上传-上传首帧预览图】首帧文件上传成功【OK】（"+shortvideoThumbFile.getAbsolutePath()+"）");
                                        }
                                        else
                                        {
                                            Log.w(TAG, "【短视频上传-上传首帧预览图】首帧文件上传失败【NO】（"+shortvideoThumbFile.getAbsolutePath()+"）");
                                        }

                                        // Status 3 is set whether the thumbnail upload succeeded
                                        // or failed; a failed thumbnail does not fail the message.
                                        entityInChatListView.setSendStatusSecondary(3);

                                        // Arguments are the video name, MD5 and local path,
                                        // filling the file, id and url slots of the broadcast
                                        // array.
                                        notificateStatusChangedObserver(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath);
                                    }
                                }
                            }.execute();
                        }
                        else
                        {
                            // doNotificationAtFinally is still true here, so the finally block
                            // sets status 3 and notifies.
                            Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件没有保存成功【NO】!");
                        }
                    }
                    else
                    {
                        // This path is not fatal either: the finally block still completes the
                        // status.
                        Log.w(TAG, "【短视频上传-上传首帧预览图】首帧预览图文件不存，本次上传没有明治继续【NO】!");
                    }
                }
                catch (Exception e)
                {
                    Log.w(TAG, "【短视频上传-处理首帧预览图】上传首帧逻辑时出错了【NO】，原因："+e.getMessage(), e);
                }
                finally
                {
                    // True only when the async task was never started, for example with a missing
                    // file, no local user or an exception before execute().
                    if(doNotificationAtFinally) {
                        entityInChatListView.setSendStatusSecondary(3);
                        notificateStatusChangedObserver(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath);
                    }
                }

                // 告诉调用方文件上传处理已完成，可以执行发送了
                if(observerForFileUploadProcessOK != null) {
                    // Called with two nulls on every path, even when the thumbnail was skipped or
                    // failed, and only after the body upload succeeded.
                    observerForFileUploadProcessOK.update(null, null);
                }
            }
        };


        // 将短视频文件上传至服务端
        final BigFileUploadManager um = MyApplication.getInstance(context).getBigFileUploadManager();
        // Without an upload manager nothing can be queued: the message is marked failed and the
        // user is asked to restart the app.
        if(um != null)
        {
            // 检查是否已经有完全相同的任务已经在传了（任务以文件md5为标识）
            boolean exist = um.isUploading(shortvideoFileMd5);
            // Tasks are identified by the file MD5, which is also the id given to the builder
            // below, so a second send of the same content is refused while the first is running.
            if(exist)
            {
                Log.w(TAG, "【短视频上传】要上传大文件："+shortvideoFilePath+"， 已存在相同的上传任务，本次任务没有继续！");
                // The -1 values are placeholders for error, progress and chunk count; this marks
                // this message failed even though the other task keeps running.
                utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
            }
            else
            {
                // All three values are needed: the name and path for the task, and the MD5 for the
                // server query and the task id.
                if(shortvideoFilePath != null && shortvideoFileName != null && shortvideoFileMd5 != null)
                {
                    final UserElementEntity localUser = MyApplication.getInstance(context).getIMClientManager().getLocalUserInfo();
                    if(localUser != null)
                    {
                        // 先去服务端查询此文件是否已经传过一部分了（或传过了），已传过一部分则从服务端返回的块号续传
                        new AsyncTask<String, Integer, DataFromServer>()
                        {
                            // Runs off the main thread; the trailing 1 is passed through to the
                            // server query unchanged.
                            @Override
                            protected DataFromServer doInBackground(String... params){
                                // 请求服务器端，确认大文件是否曾经已经上传过
                                return HttpRestHelper.queryBigFileInfoFromServer(shortvideoFileMd5, localUser.getUser_uid(), 1);
                            }

                            @Override
                            protected void onPostExecute(DataFromServer result){
                                // onPostExecute runs on the main thread, so the listener callbacks
                                // below touch the entity there.
                                if(result != null && result.isSuccess())
                                {
                                    if(result.getReturnValue() != null)
                                    {
                                        // The return value is treated as a JSON string; retCode
                                        // and chunkCount are read as strings, so a missing key
                                        // yields null.
                                        JSONObject json = HttpRestHelper.parseBigFileInfoFromServer((String)result.getReturnValue());
                                        // 查询结果码："1"表示已完整上传，"2"表示已上传过一部分
                                        final String retCode = json.getString("retCode");
                                        // 服务端已经存有的块个数
                                        final String chunkCountInServer = json.getString("chunkCount");

                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回，数据结果：retCode="+retCode+", chunkCountInServer="+chunkCountInServer+"（videoFilePath="+shortvideoFilePath+", videoFileName="+shortvideoFileName+", videoFileMd5="+shortvideoFileMd5+"）");

                                        // 此文件已经完整存在于服务端，无需再传
                                        if("1".equals(retCode))
                                        {
                                            Log.i(TAG, "【短视频上传】大文件："+shortvideoFilePath+"已经存在于服务器，本次不需要重复上传文件了！【END】");
                                            // The server already holds the whole file, so no task
                                            // is queued; the success callback is invoked directly,
                                            // which sets progress to 100 and still runs the
                                            // thumbnail step.
                                            utl.onUploadSuccess(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1);
                                        }
                                        else
                                        {
                                            // Any retCode other than "1" or "2", including null,
                                            // leaves the start chunk at 1, meaning a full upload
                                            // from the start.
                                            int iChunckCountInServer = 1;

                                            // 此文件有上传过但没传完，续传
                                            if("2".equals(retCode))
                                            {
                                                // 1 is passed as the default for an empty or
                                                // unparsable count; for example, a chunkCount of "5"
                                                // gives a task that starts at chunk 5.
                                                iChunckCountInServer = CommonUtils.getIntValue(chunkCountInServer, 1);
                                                Log.i(TAG, "【短视频上传】大文件："+shortvideoFilePath+"的第"+chunkCountInServer+"块已经上传，本次将从第"+iChunckCountInServer+"块续传。。。");
                                            }
                                            // 此文件无上传记录，从头开始传
                                            else
                                            {
                                                Log.d(TAG, "【短视频上传】大文件："+shortvideoFilePath+"从未上传过，本次将从第1块开始从头上传。。。。。。");
                                            }

                                            if(um != null)
                                            {
                                                Log.i(TAG, "【短视频上传】要上传的大文件路径是："+shortvideoFilePath+"， 上传马上开始.......");

                                                // Uses the MD5 as the task id, which is what
                                                // isUploading checks against for duplicates.
                                                BigFileUploadTask.Builder builder = new BigFileUploadTask.Builder();
                                                builder.setFileName(shortvideoFileName);
                                                builder.setId(shortvideoFileMd5);
                                                builder.setUrl(MyApplication.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT);    // 【注意】服务器端接收http上传的Controler的地址
                                                builder.setFilePath(shortvideoFilePath);
                                                // The start chunk is the value chosen above: 1 for a
                                                // new file, or the server's count when resuming.
                                                builder.setChunck(iChunckCountInServer);
                                                builder.setFileMd5(shortvideoFileMd5);
                                                // The same listener handles progress, success and
                                                // error for this task, so its callbacks update
                                                // entityInChatListView.
                                                builder.setListener(utl);

                                                // Queues the task; from here on the manager calls
                                                // the listener.
                                                um.addUploadTask(builder.build());
                                            }
                                            else
                                            {
                                                Log.w(TAG, "【短视频上传】UploadManager不能是null，本次上传取消!");
                                                utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Log.w(TAG, "【短视频上传】从服务端查询该文件的断点续传信息成功返回了，但返回结果为空，，本次任务没有继续！（videoFilePath="+shortvideoFilePath+", videoFileName="+shortvideoFileName+", videoFileMd5="+shortvideoFileMd5+"）");
                                        // A successful reply with no body cannot say where to
                                        // resume, so the message is failed instead of guessing.
                                        utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
                                    }
                                }
                                else
                                {
                                    Log.w(TAG, "【短视频上传】从服务端查询该文件的信息失败了，原因是："+(result != null ? result.getReturnValue() : null)+"，本次任务没有继续！（videoFilePath="+shortvideoFilePath+", videoFileName="+shortvideoFileName+", videoFileMd5="+shortvideoFileMd5+"）");
                                    // Covers both a null result and a reply whose isSuccess() is
                                    // false; the return value is logged as the reason.
                                    utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
                                }
                            }
                        }.execute();
                    }
                    else
                    {
                        // The uid is needed for the server query, so the upload cannot start
                        // without a logged-in user.
                        Log.w(TAG, "【短视频上传】上传短视频时，localUser不应为null，本次上传取消!");
                        utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
                    }
                }
                else
                {
                    Log.w(TAG, "【短视频上传】相关参数不能为空，本次上传取消（videoFilePath="+shortvideoFilePath+", videoFileName="+shortvideoFileName+", videoFileMd5="+shortvideoFileMd5+"）!");
                    utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);
                }
            }
        }
        else
        {
            // Marks the message failed before the dialog so the chat list shows the failure too.
            utl.onError(shortvideoFileName, shortvideoFileMd5, shortvideoFilePath, -1, -1, -1);

            WidgetUtils.showWithDialog(context, "提示", "短视频上传失败，请重启APP后再试！");
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////// Inner Classes

    private abstract static class ShortVideoUploadTaskListenerForChat implements BigFileUploadTaskListener
    {
        /**
         * Context is kept only to look up the application's upload manager when broadcasting a
         * status change.
         */
        protected Context context = null;
        /**
         * The chat message whose secondary status and progress these callbacks change, and on
         * error its main send status too.
         */
        protected ChatMsgEntity entityInChatListView = null;

        /**
         * Only stores references; both are needed by every callback.
         */
        public ShortVideoUploadTaskListenerForChat(Context context, ChatMsgEntity entityInChatListView)
        {
            this.context = context;
            this.entityInChatListView = entityInChatListView;
        }

        /**
         * Each progress report sets secondary status 2 and the new progress, then broadcasts, so
         * listeners receive one update per report.
         */
        @Override
        public void onUploading(final String file, final String id, final String url, final int progress, final int chunk, final int progressInUIThread)
        {
            Log.d(TAG, "【短视频上传-onUploading-["+(chunk-1)+"/"+progressInUIThread+"]-%"+progress+"】"+file+",上传进度："+progress);

            // 更新聊天消息对象的上传状态和进度
            entityInChatListView.setSendStatusSecondary(2);
            // The progress value is stored as reported, with no clamping.
            entityInChatListView.setSendStatusSecondaryProgress(progress);

            // 发出状态改变的通知
            notificateStatusChangedObserver(file, id, url);
        }

        /**
         * Also invoked directly with -1 values when the server already has the file, so the logged
         * chunk numbers can be negative.
         */
        @Override
        public void onUploadSuccess(final String file, final String id, final String url, final int progress, final int progressInUIThread)
        {
            Log.i(TAG, "【短视频上传-onUploadSuccess】"+file+", chunk/chunks="+(progress-1)+"/"+progressInUIThread);

            // Only the progress is set here; secondary status 3 is set later by the thumbnail step
            // in notificateFileUploaedSucessObserver.
            entityInChatListView.setSendStatusSecondaryProgress(100);

            // 发出状态改变的通知
            notificateStatusChangedObserver(file, id, url);

            // 通知视频文件（本体）已上传完成的监听器
            notificateFileUploaedSucessObserver();
        }

        /**
         * Used both by the upload manager and by every early exit in processShortVideoUpload,
         * which pass -1 for error, progress and chunk count.
         */
        @Override
        public void onError(final String file, final String id, final String url, final int error, final int progress, final int progressInUIThread)
        {
            Log.w(TAG, "【短视频上传-onError】errorCode="+error+",file="+file+", chunk/chunks="+(progress-1)+"/"+progressInUIThread);

            // Secondary status 4 is set together with main send status 2, so both views of the
            // message reflect the failure.
            entityInChatListView.setSendStatusSecondary(4);

            // 设置聊天消息实体的发送状态为失败
            entityInChatListView.setSendStatus(2);

            // 发出状态改变的通知
            notificateStatusChangedObserver(file, id, url);
        }

        /**
         * Pausing only logs; the entity's status and progress stay as the last onUploading left
         * them.
         */
        @Override
        public void onPause(String file, String id, String url, int progress, int progressInUIThread)
        {
            Log.i(TAG, "【短视频上传-onPause】"+file+", chunk/chunks="+(progress-1)+"/"+progressInUIThread);
        }


        ///////////////////////////////////////////////////////////// 以下是调用方自行实现的业务回调

        /**
         * 短视频文件上传成功时的处理逻辑需实现.
         */
        protected abstract void notificateFileUploaedSucessObserver();

        ///////////////////////////////////////////////////////////// 以下是回调方法的基础实现

        /**
         * 通知文件上传状态已改变.
         *
         * @param file
         * @param id
         * @param url
         */
        protected void notificateStatusChangedObserver(String file, String id, String url)
        {
            // The manager is fetched again at every call, not cached, and the observer may be
            // null, in which case the change is not broadcast.
            Observer notifyObs = MyApplication.getInstance(context).getBigFileUploadManager().getFileStatusChangedObserver();
            if(notifyObs != null)
            {
                // The observer gets a null Observable and an array of three values in file, id,
                // url order; processShortVideoUpload fills them with the video name, MD5 and local
                // path.
                notifyObs.update(null, new Object[]{file, id, url});
            }
        }
    }
}
