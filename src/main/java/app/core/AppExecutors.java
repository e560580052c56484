/*
 * Holds the thread pool that runs background tasks and a Handler, tied to the creating thread's
 * looper, for posting their callbacks.
 */
package app.core;

import android.os.Handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppExecutors implements ExecutorHost{

    //线程池 参数依次为核心线程数，最大线程数，空闲存活时间，时间单位，阻塞队列
    public ThreadPoolExecutor executor=new ThreadPoolExecutor(20,200,25, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(200));

    public Handler mainHandler=new Handler();
}
