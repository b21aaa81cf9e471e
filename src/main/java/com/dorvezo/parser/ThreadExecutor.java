/*
 * Offers one shared static thread pool to which runTask hands work. It keeps 5 core threads and
 * grows toward 50 only once its 50-slot queue is full. Threads beyond the core count end after 10
 * idle seconds. Every worker runs at background priority. When both the queue and the pool are
 * full, execute throws RejectedExecutionException under the default policy.
 */
package com.dorvezo.parser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadExecutor {

    private static final String TAG
            = "YTMovies: " + ThreadExecutor.class.toString();

    private static final int CORE_POOL_SIZE = 5;

    private static final int MAXIMUM_POOL_SIZE = 50;

    private static final int KEEP_ALIVE = 10;

    /**
     * Because the queue is bounded, threads 6 to 50 start only after 50 tasks are waiting, so at
     * most 100 tasks can be queued or running before the next one is rejected.
     */
    private static final BlockingQueue<Runnable>
    sWorkQueue = new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {

        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable r) {
            // Thread numbers start at 1 and rise with each thread created, e.g. "YTMovies #1".
            String threadName
            = new StringBuilder("YTMovies").append(" #")
            .append(mCount.getAndIncrement()).toString();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // setThreadPriority affects the calling thread, so it must run inside the new
                    // thread before the task.
                    android.os.Process.setThreadPriority(
                    		android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    r.run();
                }
            }, threadName);

            return thread;
        }

    };

    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE, TimeUnit.SECONDS,
                sWorkQueue, sThreadFactory);

    public static void runTask(final Runnable r) {
        sExecutor.execute(r);
    }

}
