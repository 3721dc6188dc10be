/*
 * Runs BigFileUploadTask jobs on a fixed pool of 20 threads, all sharing one OkHttpClient. Tasks
 * are stored by id, and the Future returned by each submit is stored under the same id. The int
 * upload status has these meanings here: 0 is set when a task is queued, 2 is set by pause, and 1
 * counts as uploading. resume sends a stored task back through addUploadTask. getUploadTask never
 * returns null, because it creates and stores a placeholder task for an unknown id.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 大文件上传管理器。
 */
public class BigFileUploadManager {
    private OkHttpClient mClient;
    private ExecutorService mExecutor;
    /**
     * Read only once in the constructor, so changing it later does not resize the pool.
     */
    private int mPoolSize = 20;
    /**
     * Static, so each new manager replaces the context for all instances.
     */
    private static Context mContext;
    private Map<String, Future> mFutureMap;
    private Map<String, BigFileUploadTask> mCurrentTaskList;
    private Observer fileStatusChangedObserver = null;

    public BigFileUploadManager(Context context) {
        mContext = context;
        initOkhttpClient();
        mExecutor = Executors.newFixedThreadPool(mPoolSize);
        mFutureMap = new HashMap<>();
        mCurrentTaskList = new HashMap<>();
    }

    private void initOkhttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Each of the three timeouts is 1000 seconds.
        builder.connectTimeout(1000, TimeUnit.SECONDS);//设置连接超时时间
        builder.readTimeout(1000, TimeUnit.SECONDS);//设置读取超时时间
        builder.writeTimeout(1000, TimeUnit.SECONDS);//设置写的超时时间
        mClient = builder.build();
    }

    /**
     * 将上传任务添加加入队列中
     *
     * @param task
     */
    public void addUploadTask(BigFileUploadTask task) {
        // Skips null tasks and tasks whose status is 1, so a running task is never submitted
        // twice.
        if (task == null || isUploading(task)) {
            return;
        }
        task.setClient(mClient);
        // A paused task with status 2 is reset to 0 here before it is submitted again.
        task.setUploadStatus(0);
        // 放在队列中
        mCurrentTaskList.put(task.getId(), task);
        Future future = mExecutor.submit(task);
        // Resubmitting the same id replaces the earlier Future in the map.
        mFutureMap.put(task.getId(), future);
    }

    /**
     * 是否正在上传
     *
     * @param task 上传任务
     * @return
     */
    private boolean isUploading(BigFileUploadTask task) {
        return task != null && task.getUploadStatus() == 1;
    }

    /**
     * 是否正在上传
     * @param taskId 任务记录ID
     * @return
     */
    public boolean isUploading(String taskId) {
        // Looking up an unknown id also adds a placeholder task to the map.
        return isUploading(getUploadTask(taskId));
    }

    /**
     * 暂停上传文件
     * @param taskId
     */
    public void pause(String taskId) {
        BigFileUploadTask task = getUploadTask(taskId);
        if (task != null) {
            task.setUploadStatus(2);
        }
    }

    /**
     * 恢复上传
     * @param taskId
     */
    public void resume(String taskId, BigFileUploadTaskListener listener) {
        BigFileUploadTask task = getUploadTask(taskId);
        if (task != null) {
            addUploadTask(task);
        }
    }

    /**
     * 更新队列中的上传任务
     *
     * @param task
     */
    public void updateUploadTask(BigFileUploadTask task) {
        // Because getUploadTask inserts a placeholder for an unknown id, the put below then
        // replaces that placeholder.
        if (task == null || getUploadTask(task.getId()) == null)
            return;
        mCurrentTaskList.put(task.getId(), task);
    }

    /**
     * 根据任务ID获得上传任务（不存在时新建一个）
     *
     * @param taskId
     * @return
     */
    public BigFileUploadTask getUploadTask(String taskId) {
        BigFileUploadTask uploadTask = mCurrentTaskList.get(taskId);
        if (uploadTask == null) {
            // The placeholder comes from an empty Builder and is stored under taskId.
            uploadTask = new BigFileUploadTask.Builder().build();
            uploadTask = parseEntity2Task(uploadTask);
            mCurrentTaskList.put(taskId, uploadTask);
        }
        return uploadTask;
    }


    /**
     * 用任务自身的信息为其重新设置Builder
     *
     * @param task
     * @return
     */
    private BigFileUploadTask parseEntity2Task(BigFileUploadTask task) {
        // Copies the task's status, file name, URL and id into a new Builder, which is then
        // attached to the same task.
        BigFileUploadTask.Builder builder = new BigFileUploadTask.Builder()
                .setUploadStatus(task.getUploadStatus())
                .setFileName(task.getFileName())
                .setUrl(task.getUrl())
                .setId(task.getId());
        task.setBuilder(builder);
        return task;
    }

    public void setFileStatusChangedObserver(Observer o) {
        fileStatusChangedObserver = o;
    }

    public Observer getFileStatusChangedObserver() {
        return fileStatusChangedObserver;
    }
}
