package com.solvador.map;

import java.io.File;

/**
 * Called on CrashHandler's worker thread while the crashing thread waits.
 */
public interface CrashListener {

    /**
     * 保存错误日志后回调该方法。
     *
     * @param file 保存错误的目标文件
     */
    void afterSaveLog(File file);
}
