package com.lx.npsdk.ui.thread;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 后台任务线程池：提交Job，可选地在任务结束时通知FutureListener。
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";

    public interface JobContext {
        boolean isCancelled();
    }

    public interface Job<T> {
        T run(JobContext jc);
    }

    private final ThreadPoolExecutor executor;

    public ThreadPool(int coreThreads, int maxThreads) {
        final AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(coreThreads, maxThreads, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), runnable -> {
                    Thread t = new Thread(runnable, "npsdk-pool-" + count.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        final JobContext[] context = new JobContext[1];
        Worker<T> worker = new Worker<>(() -> {
            try {
                return job.run(context[0]);
            } catch (RuntimeException e) {
                Log.w(TAG, "job failed", e);
                throw e;
            }
        }, listener);
        context[0] = worker::isCancelled;
        executor.execute(worker);
        return worker;
    }

    private static class Worker<T> extends FutureTask<T> {
        private final FutureListener<T> listener;

        Worker(Callable<T> callable, FutureListener<T> listener) {
            super(callable);
            this.listener = listener;
        }

        @Override
        protected void done() {
            if (listener != null) {
                listener.onFutureDone(this);
            }
        }
    }
}
