/*
 * Records uncaught exceptions by appending them to crash.log, lets an optional CrashListener
 * react, then passes the exception on to the handler that was the default when this class was
 * loaded. uncaughtException writes the report on the crashing thread. It then runs the listener on
 * a single-thread executor shared by all instances, waits for it, and only then calls the saved
 * handler. writeLog creates the directory and file when missing. It appends a header with device,
 * Android release, time, thread and message, followed by the stack trace and an end marker.
 */
package com.solvador.map;

import android.os.Build;
import android.support.annotation.NonNull;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String LOG_NAME = "crash.log"; //日志名称
    /**
     * Captured once in the static block. Because App loads this class just before installing it,
     * this holds the handler that was the default before that.
     */
    private static final Thread.UncaughtExceptionHandler sDefaultHandler;
    private static final ExecutorService THREAD_POOL;

    private final File mLogFile;
    private CrashListener mListener;

    static {
        sDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        THREAD_POOL = Executors.newSingleThreadExecutor();
    }

    /**
     * 构造一个新的CrashHandler对象
     *
     * @param logDir 用于保存错误日志文件的目录
     */
    public CrashHandler(@NonNull File logDir) {
        this(logDir, null);
    }

    /**
     * 构造一个新的CrashHandler对象
     * <p>
     * 错误日志名称固定为“crash.log”，位于logDir指定的目录下。logDir为null时抛出
     * IllegalArgumentException，该目录不可写将导致保存日志失败。
     * <p>
     * listener用于在保存日志后做出响应，可以根据需求自行决定。
     *
     * @param logDir   用于保存错误日志文件的目录
     * @param listener 用于在保存日志后做出响应的回调对象
     */
    public CrashHandler(File logDir, CrashListener listener) {
        // Both constructors reach this check; the one-argument form leaves the listener null, in
        // which case the submitted task does nothing.
        if (logDir == null) {
            throw new IllegalArgumentException("crash log directory can not be null!");
        }
        mLogFile = new File(logDir, LOG_NAME);
        mListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // 将错误日志写入文件
        writeLog(thread, ex);
        // 在后台线程中通知回调对象，并等待其完成
        Future<?> future = THREAD_POOL.submit(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.afterSaveLog(mLogFile);
                }
            }
        });
        // Blocking here makes the listener finish before the previous handler runs. An exception
        // from the listener is printed and swallowed, so that handler is still called.
        if (!future.isDone()) {
            try {
                future.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 通知系统默认的错误处理句柄处理异常
        sDefaultHandler.uncaughtException(thread, ex);
    }

    /**
     * 将错误信息写入日志文件。
     *
     * @param thread 产生错误的线程
     * @param ex     未捕获的异常
     */
    private void writeLog(Thread thread, Throwable ex) {
        File dir = mLogFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!mLogFile.exists()) {
            try {
                mLogFile.createNewFile();
            } catch (IOException e) {
                // If the file can't be created, no report is written, but uncaughtException still
                // runs the listener and the previous handler.
                return;
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        String time = sdf.format(Calendar.getInstance().getTime());
        // Locks this handler's file object, so crashes on several threads append whole reports one
        // at a time.
        synchronized (mLogFile) {
            FileWriter fileWriter = null; //文件写入流对象
            BufferedWriter bufdWriter = null; //缓冲写入流对象
            PrintWriter printWriter = null; //打印输出流
            try {
                // Opened in append mode, so reports from earlier crashes are kept.
                fileWriter = new FileWriter(mLogFile, true);
                bufdWriter = new BufferedWriter(fileWriter);
                printWriter = new PrintWriter(fileWriter);

                bufdWriter.append("\n==========  Crash Report  ==========")
                        .append("\nDevice: ").append(Build.MANUFACTURER).append(" ")
                        .append(Build.DEVICE)
                        .append("\nModel: ").append(Build.MODEL)
                        .append("\nAndroid SDK: ").append(Build.VERSION.RELEASE)
                        .append("\nTime: ").append(time).append("\n------------------------------------\n")
                        .append("Thread: ").append(thread.toString())
                        .append("\nError: ").append(ex.getMessage()).append("\n\n");
                // The buffered writer and the PrintWriter both write to the same FileWriter. The
                // header is flushed before the stack trace is printed so the two come out in
                // order; the same holds for the closing line.
                bufdWriter.flush();
                ex.printStackTrace(printWriter);
                bufdWriter.append("\n===============  end  ===============\n\n");
                bufdWriter.flush();
                printWriter.flush();
                fileWriter.flush();
            } catch (IOException e) { /* 出现异常，写日志失败 */ }
            close(fileWriter);
            close(bufdWriter);
            close(printWriter);
        }
    }

    /**
     * 关闭Closeable对象。
     *
     * @param closeable 要关闭对象
     */
    public static void close(Closeable closeable) {
        // Ignores null, and prints a close failure instead of throwing it.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
