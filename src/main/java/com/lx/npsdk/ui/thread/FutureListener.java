package com.lx.npsdk.ui.thread;

import java.util.concurrent.Future;

/**
 * ThreadPool任务结束（完成、出错或取消）时的回调，在执行任务的线程上调用。
 */
public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
