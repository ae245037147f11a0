package com.ralvalor.lib.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 一级线程池
 */
public class ThreadPool {

    /**
     * Pool core and maximum sizes are equal and the queue is unbounded, so at most maxThreads
     * threads run and extra tasks wait in the queue.
     */
    private static final ThreadPool sInstance = new ThreadPool();

    // 线程池
    /**
     * 一般用于存储操作的线程池
     */
    private final ThreadPoolExecutor mStorage;
    /**
     * 一般用于处理其它业务的线程池, 如耗时的统计等
     */
    private final ThreadPoolExecutor mWorker;

    private static ThreadPoolExecutor create(int maxThreads, int keepAliveTime) {
        ThreadPoolExecutor executor =
                new ThreadPoolExecutor(maxThreads, maxThreads, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Idle core threads also exit after keepAliveTime seconds.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    private ThreadPool() {
        // Each pool has one thread, so its tasks run one at a time in submission order.
        mStorage = create(1, 500);
        mWorker = create(1, 250);
    }

    public static ExecutorService getStorage() {
        return sInstance.mStorage;
    }

    public static ExecutorService getWorker() {
        return sInstance.mWorker;
    }
}
